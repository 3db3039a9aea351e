// Stand-in for the Exchange agent app's MDM interface (another app's AIDL, not served): a client's registration with the agent.
package com.mdm.android.aidl;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class RegisterRequest implements Parcelable {

    public String agentPackageName;
    public String agentServiceClassName;
    public String clientPackageName;
    public String clientServiceClassName;
    public String clientName;
    /**
     * 0 for a request; in the agent's answer, 1 when it accepted the registration.
     */
    public int isResponse;

    public RegisterRequest() {
    }

    /**
     * From a row of the client's registration table, which keeps the agent's package and service.
     */
    public RegisterRequest(Cursor cursor) {
        agentPackageName = cursor.getString(cursor.getColumnIndex("agentpackname"));
        agentServiceClassName = cursor.getString(cursor.getColumnIndex("agentservicename"));
    }

    protected RegisterRequest(Parcel in) {
        agentPackageName = in.readString();
        agentServiceClassName = in.readString();
        clientPackageName = in.readString();
        clientServiceClassName = in.readString();
        clientName = in.readString();
        isResponse = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(agentPackageName);
        dest.writeString(agentServiceClassName);
        dest.writeString(clientPackageName);
        dest.writeString(clientServiceClassName);
        dest.writeString(clientName);
        dest.writeInt(isResponse);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "RegisterRequest{agent=" + agentPackageName + "/" + agentServiceClassName + ", client="
                + clientPackageName + "/" + clientServiceClassName + ", clientName=" + clientName
                + ", isResponse=" + isResponse + "}";
    }

    public static final Creator<RegisterRequest> CREATOR = new Creator<RegisterRequest>() {
        @Override
        public RegisterRequest createFromParcel(Parcel in) {
            return new RegisterRequest(in);
        }

        @Override
        public RegisterRequest[] newArray(int size) {
            return new RegisterRequest[size];
        }
    };
}
