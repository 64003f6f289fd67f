/*
 * Flattens two day counts and a multiplier into an Android Parcel and rebuilds them through the
 * nested creator.
 */
package com.melteno.common.model.event

import android.os.Parcel
import android.os.Parcelable

data class LgrData(
    val startDay: Int,
    val targetDay: Int,
    val multiple: Double
) : Parcelable {

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(startDay)
        out.writeInt(targetDay)
        out.writeDouble(multiple)
    }

    override fun describeContents(): Int {
        return 0
    }

    class Creator : Parcelable.Creator<LgrData> {
        /**
         * Reads int, int, double in the exact order writeToParcel writes them; any mismatch puts
         * values into the wrong fields.
         */
        override fun createFromParcel(parcel: Parcel): LgrData {
            return LgrData(
                parcel.readInt(),
                parcel.readInt(),
                parcel.readDouble()
            )
        }

        override fun newArray(size: Int): Array<LgrData?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        /**
         * JvmField exposes CREATOR as a static field, which Android looks up by reflection when
         * unparceling.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<LgrData> = Creator()
    }
}
