/*
 * Holds two whole numbers and a double as a value that Android can write to a Parcel and rebuild
 * from one.
 */
package com.melteno.common.model.event

import android.os.Parcel
import android.os.Parcelable

data class LgData(
    val ltvInFirstDay: Int,
    val timeWindow: Int,
    val multiple: Double
) : Parcelable {

    /**
     * The write order of int, int, double must match the read order in createFromParcel, because a
     * Parcel stores values without names.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(ltvInFirstDay)
        out.writeInt(timeWindow)
        out.writeDouble(multiple)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<LgData> = object : Parcelable.Creator<LgData> {
            override fun createFromParcel(parcel: Parcel): LgData =
                LgData(parcel.readInt(), parcel.readInt(), parcel.readDouble())

            override fun newArray(size: Int): Array<LgData?> = arrayOfNulls(size)
        }
    }
}
