package com.galnevan.android.mtk.manager;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.List;

/**
 * The public interface definition for the manager service.
 * 
 *
 */
public interface IPBManager extends IInterface {
	
	/**
	 * List all connected devices.
	 * @param errorCode return parameter set to error code on failure
	 * @return a List of PBDeviceType:s
	 * @throws RemoteException 
	 */
	public List<PBDeviceType> listConnectedDevices(ManagerErrorCode errorCode) throws RemoteException;
	
	
	/**
	 * A stub implementation providing local call access for implementers. Use asInterface()
	 * to retrieve an IPBManager instance hiding any IBinder internals. 
	 * 
	 *
	 */
	public static abstract class Stub extends Binder implements IPBManager {

		private static final String DESCRIPTOR = "com.galnevan.android.mtk.manager.IPBManager";
		
		/**
		 * Codes must start at FIRST_CALL_TRANSACTION and be identical in Stub and Proxy, since
		 * onTransact dispatches on them.
		 */
		static final int TRANSACTION_listConnectedDevices    = IBinder.FIRST_CALL_TRANSACTION;
		
		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}
		
		public static IPBManager asInterface(IBinder binder) {
			if( binder == null ) {
				return null;
			}
			
			// In the same process this returns the Stub itself, so calls skip parceling; otherwise
			// calls go through a Proxy.
			IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
			if( iInterface != null && iInterface instanceof IPBManager ) {
				return (IPBManager)iInterface;
			}
			
			return new Proxy(binder);
		}
		
		/* (non-Javadoc)
		 * @see android.os.IInterface#asBinder()
		 */
		@Override
		public IBinder asBinder() {
			return this;
		}
		
		/* (non-Javadoc)
		 * @see android.os.Binder#onTransact(int, android.os.Parcel, android.os.Parcel, int)
		 */
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {

			switch( code ) {
			
			// Answers the platform's descriptor query with the same string used for the interface
			// token.
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;

			case TRANSACTION_listConnectedDevices:
				// Checks the token written by Proxy's writeInterfaceToken; a mismatch throws
				// SecurityException.
				data.enforceInterface(DESCRIPTOR);
				// The caller's error code object cannot cross the binder, so a fresh one is filled
				// here and sent back for the proxy to copy into the caller's object.
				ManagerErrorCode errorCode = new ManagerErrorCode();
				List<PBDeviceType> devices = listConnectedDevices(errorCode);
				// Reply layout is: exception header, device list, 1/0 marker, error code. Proxy
				// reads it in exactly this order.
				reply.writeNoException();
				reply.writeTypedList(devices);
				if( errorCode != null ) {
					reply.writeInt(1); // NOTE: deserialize not null, write 1
					errorCode.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				} else {
					reply.writeInt(0); // NOTE: deserialize null, write 0
				}
				return true;
			}

			return super.onTransact(code, data, reply, flags);
		}
		
		/**
		 * Client side proxy forwarding calls to the remote binder.
		 * 
		 *
		 */
		private static class Proxy implements IPBManager  {

			private IBinder mRemote;
			
			Proxy(IBinder remote) {
				mRemote = remote;
			}
			
			@Override
			public IBinder asBinder() {
				return mRemote;
			}
			
			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}
			
			@Override
			public List<PBDeviceType> listConnectedDevices(ManagerErrorCode errorCode) throws RemoteException {
				Parcel data 		= Parcel.obtain();
				Parcel reply 		= Parcel.obtain();
				List<PBDeviceType> devices;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_listConnectedDevices, data, reply, 0);
					// Rethrows an exception the remote side wrote into the reply.
					reply.readException();
					devices = reply.createTypedArrayList(PBDeviceType.CREATOR);
					// errorCode must be non-null when the marker is nonzero; it is filled in
					// place.
					if( reply.readInt() != 0 ) { // NOTE: if not null a value follow
						errorCode.readFromParcel(reply);
					}
				} finally {
					// Both parcels are recycled even when transact or a read throws.
					reply.recycle();
					data.recycle();
				}
				return devices;
			}		
		}
	} // Stub
}
