/*
 * Parcelable record of one device's state, plus groups of int constants for device type,
 * connection status, light mode, motion, mode and security labels. Fields are public and written
 * directly. The no-arg constructor gives defaults for a newly found unit. The Parcel constructor
 * and writeToParcel copy all fifteen fields in one fixed order, so an item can travel between
 * Android components.
 */
package galvabex.com.maxsmarthome;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

public class ItemMAX implements Parcelable {
    // status
    public static final int status_OFF = 0;
    public static final int status_ON = 1;
    // Device type
    public static final int DEVICE_MAX_V3 = 100;
    public static final int DEVICE_MAX_SPEAKER = 101;
    public static final int DEVICE_MAX_RELAY = 102;
    public static final int DEVICE_MAX_WIFI = 103;
    // color
    public static final int LIGHTMODE_CUSTOM = 0;
    public static final int LIGHTMODE_RED = 1;
    public static final int LIGHTMODE_GREEN = 2;
    public static final int LIGHTMODE_CANDLE = 3;
    public static final int LIGHTMODE_FOREST = 4;
    public static final int LIGHTMODE_OCEAN = 5;
    public static final int LIGHTMODE_MOTION = 6;
    // motion
    public static final int MOTION_HOME_ON = 201;
    public static final int MOTION_HOME_OFF = 202;
    public static final int MOTION_AWAY_ON = 203;
    public static final int MOTION_AWAY_OFF = 204;

    // device connection
    public static final int DEVICE_CONNECTED = 10;
    public static final int DEVICE_NOT_CONNECTED = 11;
    public static final int DEVICE_CONNECTING = 12;
    public static final int DEVICE_ERROR = 13;
    public static final int DEVICE_SELECTED_CONNECTED = 14;



    // mode constant
    public static final int MODE_NONE= 0;
    public static final int MODE_HOME = 1;
    public static final int MODE_AWAY = 2;

    // security mode
    public static final String security_state_none = "Disarm";
    public static final String security_state_home = "Home";
    public static final String security_state_away = "Away";

    public int iDeviceType;

    public int iStatus;

    public int currentSoundLevel;

    public int currentHomeMode;
    public int currentAwayMode;

    public int currentColor;

    public String sName;

    public String sDeviceId;

    public int currentPIR;

    public int currentMusicStatus;
    public int currentMusicVolume;
    public int currentMusicNumber;

    public int currentMode;

    public int currentRelay;
    public int currentStat;

    public ItemMAX() {
        iDeviceType = DEVICE_MAX_V3;
        // Starts with DEVICE_NOT_CONNECTED from the connection group, not a value from the on/off
        // status group.
        iStatus = DEVICE_NOT_CONNECTED;
        currentSoundLevel = 1;
        currentHomeMode = MOTION_HOME_OFF;
        currentAwayMode = MOTION_AWAY_OFF;
        // Color.WHITE is opaque white as an ARGB int, 0xFFFFFFFF.
        currentColor = Color.WHITE;
        sName = "New MAX Discovered";
        sDeviceId = "";
        currentPIR = 0;
        currentMusicStatus = 0;
        currentMusicVolume = 3;
        currentMusicNumber = 0;
        currentMode = MODE_NONE;
        currentRelay = 1;
        currentStat = 0;
    }

    /**
     * Reads must match writeToParcel in both order and type. A new field has to be added at the
     * same position in both methods, or every later field is read shifted.
     */
    protected ItemMAX(Parcel in) {
        iDeviceType = in.readInt();
        iStatus = in.readInt();
        currentSoundLevel = in.readInt();
        currentHomeMode = in.readInt();
        currentAwayMode = in.readInt();
        currentColor = in.readInt();
        sName = in.readString();
        sDeviceId = in.readString();
        currentPIR = in.readInt();
        currentMusicStatus = in.readInt();
        currentMusicVolume = in.readInt();
        currentMusicNumber = in.readInt();
        currentMode = in.readInt();
        currentRelay = in.readInt();
        currentStat = in.readInt();
    }

    /**
     * Returns 0 because no file descriptors are written.
     */
    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // same order as the Parcel constructor reads
        dest.writeInt(iDeviceType);
        dest.writeInt(iStatus);
        dest.writeInt(currentSoundLevel);
        dest.writeInt(currentHomeMode);
        dest.writeInt(currentAwayMode);
        dest.writeInt(currentColor);
        dest.writeString(sName);
        dest.writeString(sDeviceId);
        dest.writeInt(currentPIR);
        dest.writeInt(currentMusicStatus);
        dest.writeInt(currentMusicVolume);
        dest.writeInt(currentMusicNumber);
        dest.writeInt(currentMode);
        dest.writeInt(currentRelay);
        dest.writeInt(currentStat);
    }

    /**
     * Android looks up this field by the name CREATOR to rebuild items, and arrays of them, from a
     * Parcel.
     */
    public static final Creator<ItemMAX> CREATOR = new Creator<ItemMAX>() {
        @Override
        public ItemMAX createFromParcel(Parcel in) { return new ItemMAX(in); }

        // Returns an array of nulls for the Parcel code to fill.
        @Override
        public ItemMAX[] newArray(int size) { return new ItemMAX[size]; }
    };
}
