/*
 * Declares a Binder interface with no methods of its own. Its Stub answers only the descriptor
 * query, so a Stub instance works as a bare binder object that can be passed between processes and
 * wrapped by asInterface.
 */
package com.galnevan.android.mtk.biometrics;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The internal Client Alive interface for IPC.
 */
public interface IPBClientAlive extends IInterface {
	
	/**
	 * Local-side IPC implementation stub class.
	 */
	public static abstract class Stub extends Binder implements IPBClientAlive {
			
		private static final String DESCRIPTOR = "com.galnevan.android.mtk.biometrics.IPBClientAlive";
        
		public Stub() {
			// attaches the stub to the interface.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an com.galnevan.android.mtk.biometrics.IPBClientAlive interface, generating a proxy if needed.
		 */
		public static IPBClientAlive asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			// Returns the same-process Stub itself when it is attached under DESCRIPTOR; otherwise
			// the returned Proxy only carries the remote binder.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof IPBClientAlive))) {
				return ((IPBClientAlive) iin);
			}
			return new Stub.Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch(code)
			{
				// The descriptor query is the only transaction code this interface handles.
				case INTERFACE_TRANSACTION:
				{
					reply.writeString(DESCRIPTOR);
					return true;
				}
			}
			// Any other code goes to the default Binder handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IPBClientAlive {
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

		}
	}
}
