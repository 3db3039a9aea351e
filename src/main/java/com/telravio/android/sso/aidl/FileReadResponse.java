/*
 * Parcelable response that holds the raw bytes of a read file after the shared response code and
 * message. On the wire the bytes follow an explicit length int, and reading allocates an array of
 * that length before filling it.
 */
package com.telravio.android.sso.aidl;

import android.os.Parcel;
import android.os.Parcelable;

public class FileReadResponse extends ServiceResponseBase implements Parcelable {
    private byte[] fileData;

    public FileReadResponse() {
    }

    public FileReadResponse(Parcel in) {
        readFromParcel(in);
    }

    protected void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        // The length int written by writeToParcel sizes the array first, then readByteArray fills
        // it, so writer and reader must keep this int-then-array order.
        fileData = new byte[in.readInt()];
        if (null != fileData) {
            in.readByteArray(fileData);
        }
    }

    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        if (null != fileData) {
            dest.writeInt(fileData.length);
            dest.writeByteArray(fileData);
        } else {
            // No data goes out as an empty array, the form every reader already takes, so the
            // length and the bytes are always there to read.
            dest.writeInt(0);
            dest.writeByteArray(new byte[0]);
        }
    }

    public static final Parcelable.Creator<FileReadResponse> CREATOR = new Creator<FileReadResponse>() {
        public FileReadResponse createFromParcel(Parcel in) {
            return new FileReadResponse(in);
        }

        public FileReadResponse[] newArray(int size) {
            return new FileReadResponse[size];
        }
    };

    /**
     * Returns the stored array itself, so changes the caller makes show in this response.
     */
    public byte[] getFileData() {
        return fileData;
    }

    public void setFileData(byte[] fileData) {
        this.fileData = fileData;
    }
}
