/*
 * Base Parcelable response for the service: an int response code, one of the constants below, and
 * a message string, written and read in that order. The shown subclasses call super.writeToParcel
 * and super.readFromParcel first and then append their own fields, so this pair heads each of
 * their parcels.
 */
package com.telravio.android.sso.aidl;

import android.os.Parcel;
import android.os.Parcelable;

public class ServiceResponseBase implements Parcelable {
	/**
	 * 0 means success and 1 through 14 name failure causes. Because an int field starts at 0, a
	 * response whose code was never set reads as SUCCESS.
	 */
	public static final int SUCCESS = 0;
	public static final int FAILURE = 1;
	public static final int FAILURE_NOT_AUTHENTICATED = 2;
	public static final int FAILURE_CALLER_NOT_ALLOWED = 3;
	public static final int FAILURE_CUSTOMER_ID_NOT_SET = 4;
	public static final int FAILURE_TARGET_APPLICATION_NOT_SUPPORTED = 5;
	public static final int FAILURE_SECURITY_TOKEN_INVALID = 6;
	public static final int FAILURE_SSO_IS_DISABLED = 7;
	public static final int FAILURE_DEVICE_NOT_FOUND = 8;
	public static final int FAILURE_INTERNAL_SERVER_ERROR = 9;
	public static final int FAILURE_NETWORK_ERROR = 10;
    public static final int FAILURE_USER_DISABLED = 11;
    public static final int FAILURE_DEVICE_NOT_ACTIVE = 12;
	public static final int FAILURE_USER_LOCKED = 13;
	public static final int FAILURE_FILE_NOT_FOUND_EXCEPTION = 14;
	
    protected int responseCode;
    protected String message;
    
    public ServiceResponseBase() {
    	
    }
    public ServiceResponseBase(Parcel in) {
    	readFromParcel(in);
    }
    
    /**
     * Protected and overridable. The Parcel constructor calls it, so a subclass override runs in
     * its place and must call super to consume these two fields.
     */
    protected void readFromParcel(Parcel in) {
    	this.responseCode = in.readInt();
    	this.message = in.readString();
    }
    
    @Override
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.responseCode);
		dest.writeString(this.message);
	}
	
	public static final Parcelable.Creator<ServiceResponseBase> CREATOR = new Creator<ServiceResponseBase>() {
		public ServiceResponseBase createFromParcel(Parcel in) {
			return new ServiceResponseBase(in);
		}
		public ServiceResponseBase[] newArray(int size) {
			return new ServiceResponseBase[size];
		}
	};
    
	public int getResponseCode() {
		return responseCode;
	}
	
	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}
	
	public String getMessage() {
		return message;
	}
	
	public void setMessage(String message) {
		this.message = message;
	}
  
}
