/*
 * Carries the details of one ANR event as public fields, and implements Parcelable so an instance
 * can be written to and rebuilt from a Parcel. The device brand, model and API level are filled
 * from Build when the object is constructed, while the other fields start empty and are set by
 * whoever reports the event. The Parcel constructor reads the fields in exactly the order and
 * types that writeToParcel writes them, and the two must be changed together.
 */
package com.lanvavo.diguogameshow.anr;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Details of a detected ANR event.
 */
public class AnrData implements Parcelable {

    // ===== Event identity =====

    public String eventId;

    /**
     * Time of the ANR in milliseconds.
     */
    public long timestamp;

    /**
     * Defaults to UNKNOWN; writeToParcel also substitutes UNKNOWN when this is null.
     */
    public AnrType type = AnrType.UNKNOWN;

    // ===== Thread info =====

    public int mainThreadId;

    public String mainThreadName;

    public String stackTrace;

    // ===== App info =====

    public int pid;

    public String packageName;

    public String appVersion;

    // ===== Device info =====

    public int apiLevel = Build.VERSION.SDK_INT;

    /**
     * Brand and model come from the running device at construction; reading from a Parcel
     * overwrites them with the writer's values.
     */
    public String deviceBrand = Build.BRAND;

    public String deviceModel = Build.MODEL;

    /**
     * Has no default and stays null unless set.
     */
    public String buildCodename;

    // ===== ANR details =====

    /**
     * Blocking duration in milliseconds.
     */
    public long duration;

    public String anrReason;

    public boolean isPerceivable;

    public AnrData() {
    }

    // ===== Parcelable =====

    protected AnrData(Parcel in) {
        // Each read must match the type and position of the corresponding write; inserting a field
        // on only one side shifts every later field onto the wrong data.
        eventId = in.readString();
        timestamp = in.readLong();
        // The type travels as the int from getValue and is mapped back through fromValue.
        type = AnrType.fromValue(in.readInt());
        mainThreadId = in.readInt();
        mainThreadName = in.readString();
        stackTrace = in.readString();
        pid = in.readInt();
        packageName = in.readString();
        appVersion = in.readString();
        apiLevel = in.readInt();
        deviceBrand = in.readString();
        deviceModel = in.readString();
        buildCodename = in.readString();
        duration = in.readLong();
        anrReason = in.readString();
        // The boolean travels as one byte; any nonzero byte is read as true.
        isPerceivable = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(eventId);
        dest.writeLong(timestamp);
        // A null type is written as UNKNOWN's value, so the reader always finds an int at this
        // position.
        dest.writeInt((type != null ? type : AnrType.UNKNOWN).getValue());
        dest.writeInt(mainThreadId);
        dest.writeString(mainThreadName);
        dest.writeString(stackTrace);
        dest.writeInt(pid);
        dest.writeString(packageName);
        dest.writeString(appVersion);
        dest.writeInt(apiLevel);
        dest.writeString(deviceBrand);
        dest.writeString(deviceModel);
        dest.writeString(buildCodename);
        dest.writeLong(duration);
        dest.writeString(anrReason);
        dest.writeByte((byte) (isPerceivable ? 1 : 0));
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, hence zero.
        return 0;
    }

    /**
     * Parcelable requires this static CREATOR to rebuild instances and arrays from a Parcel.
     */
    public static final Creator<AnrData> CREATOR = new Creator<AnrData>() {
        @Override
        public AnrData createFromParcel(Parcel in) {
            return new AnrData(in);
        }

        @Override
        public AnrData[] newArray(int size) {
            return new AnrData[size];
        }
    };

    @Override
    public String toString() {
        // Leaves out stackTrace, pid, buildCodename and isPerceivable.
        return "AnrData{" +
                "eventId='" + eventId + '\'' +
                ", timestamp=" + timestamp +
                ", type=" + type +
                ", mainThreadId=" + mainThreadId +
                ", mainThreadName='" + mainThreadName + '\'' +
                ", packageName='" + packageName + '\'' +
                ", appVersion='" + appVersion + '\'' +
                ", apiLevel=" + apiLevel +
                ", deviceBrand='" + deviceBrand + '\'' +
                ", deviceModel='" + deviceModel + '\'' +
                ", duration=" + duration +
                ", anrReason='" + anrReason + '\'' +
                '}';
    }
}
