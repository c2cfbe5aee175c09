package ads.identifier;

import android.os.Parcel;

/**
 * Writes and reads a boolean in a parcel as an int (1 true, 0 false).
 */
final class ParcelBooleans {

    static void writeBoolean(Parcel data, boolean value) {
        data.writeInt(value ? 1 : 0);
    }

    static boolean readBoolean(Parcel data) {
        return data.readInt() != 0;
    }
}
