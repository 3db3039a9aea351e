/*
 * Carries display callbacks for images, chosen images, events and quality updates across a Binder
 * boundary with a Stub and Proxy pair. A Proxy writes the interface token and arguments into a
 * Parcel and makes a blocking transact call with one of four codes. It then copies the returned
 * error object into the caller's BiometryErrorCode. Stub.onTransact reads the arguments back in
 * the same order, passes a new BiometryErrorCode to the subclass's display method, and returns it
 * after the no-exception marker. None of the methods returns a value, so the error object is their
 * only output.
 */
package com.galnevan.android.mtk.biometrics;

import android.os.IBinder;
import android.os.Parcelable;

public interface IPBBiometryGUI extends android.os.IInterface
{

	public void displayImage(com.galnevan.android.mtk.biometrics.PBBiometryImage image, com.galnevan.android.mtk.biometrics.BiometryErrorCode err) throws android.os.RemoteException;

	public void displayChosenImage(com.galnevan.android.mtk.biometrics.PBBiometryImage image, BiometryErrorCode error) throws android.os.RemoteException;

	public void displayEvent(int evnt, PBBiometryFinger finger, BiometryErrorCode error) throws android.os.RemoteException;

	public void displayQuality(int quality, int progress, int rotate, int zoom, BiometryErrorCode error) throws android.os.RemoteException;

	/**
	 * Serving-side base: subclasses implement the four display methods and receive calls through
	 * onTransact.
	 */
	public static abstract class Stub extends android.os.Binder implements IPBBiometryGUI
	{
		private static final String DESCRIPTOR = "com.galnevan.android.mtk.biometrics.IPBBiometryGUI";

		/**
		 * Construct the stub and attach it to the interface.
		 */
		public Stub()
		{
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an IPBBiometryGUI interface,
		 * generating a proxy if needed.
		 */
		public static IPBBiometryGUI asInterface(android.os.IBinder obj)
		{
			if((obj == null))
			{
				return null;
			}
			// Finds this Stub directly when the binder is in the same process; a remote binder
			// gets wrapped in a Proxy instead.
			android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if(((iin != null) && (iin instanceof IPBBiometryGUI)))
			{
				return ((IPBBiometryGUI)iin);
			}
			return new Proxy(obj);
		}

		public android.os.IBinder asBinder()
		{
			return this;
		}

		/**
		 * Values run from FIRST_CALL_TRANSACTION (1) for displayEvent up to 4 for displayQuality;
		 * both ends must use the same numbering.
		 */
		static final int TRANSACTION_displayEvent =		(IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_displayImage =		(IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_displayChosenImage = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_displayQuality =	(IBinder.FIRST_CALL_TRANSACTION + 3);

		@Override
		public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
		{
			switch(code)
			{
			case INTERFACE_TRANSACTION:
			{
				reply.writeString(DESCRIPTOR);
				return true;
			}

			case TRANSACTION_displayImage:
			{
				data.enforceInterface(DESCRIPTOR);
				// The image stays null when the presence flag is 0, so implementations must accept
				// a null image.
				com.galnevan.android.mtk.biometrics.PBBiometryImage image = null;
				if(0 != data.readInt())
				{
					image = com.galnevan.android.mtk.biometrics.PBBiometryImage.CREATOR.createFromParcel(data);
				}
				// A fresh error object for each call; the implementation fills it and it is sent
				// back to the caller.
				BiometryErrorCode error = new BiometryErrorCode();
				this.displayImage(image, error);
				reply.writeNoException();
				// error was just constructed, so this branch always runs and the flag written is
				// 1.
				if(error != null)
				{
					reply.writeInt(1);
					error.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				}
				else
				{
					reply.writeInt(0);
				}
				return true;
			}

			case TRANSACTION_displayChosenImage:
			{
				data.enforceInterface(DESCRIPTOR);
				com.galnevan.android.mtk.biometrics.PBBiometryImage image = null;
				if(0 != data.readInt())
				{
					image = com.galnevan.android.mtk.biometrics.PBBiometryImage.CREATOR.createFromParcel(data);
				}
				BiometryErrorCode error = new BiometryErrorCode();
				this.displayChosenImage(image, error);
				reply.writeNoException();
				if(error != null)
				{
					reply.writeInt(1);
					error.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				}
				else
				{
					reply.writeInt(0);
				}
				return true;
			}

			case TRANSACTION_displayEvent:
			{
				data.enforceInterface(DESCRIPTOR);
				// evnt is read before the finger flag because Proxy.displayEvent writes it first.
				int evnt = data.readInt();
				PBBiometryFinger finger = null;
				if(0 != data.readInt())
				{
					finger = PBBiometryFinger.CREATOR.createFromParcel(data);
				}
				BiometryErrorCode error = new BiometryErrorCode();
				this.displayEvent(evnt, finger, error);
				reply.writeNoException();
				if(error != null)
				{
					reply.writeInt(1);
					error.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				}
				else
				{
					reply.writeInt(0);
				}
				return true;
			}

			case TRANSACTION_displayQuality:
			{
				data.enforceInterface(DESCRIPTOR);
				// The four ints carry no tags, so the order quality, progress, rotate, zoom must
				// match the Proxy's writes exactly. Swapping two reads would silently exchange
				// their values.
				int quality = data.readInt();
				int progress = data.readInt();
				int rotate= data.readInt();
				int zoom = data.readInt();
				BiometryErrorCode error = new BiometryErrorCode();
				this.displayQuality(quality, progress, rotate, zoom, error);
				reply.writeNoException();
				if(error != null)
				{
					reply.writeInt(1);
					error.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				}
				else
				{
					reply.writeInt(0);
				}
				return true;
			}
			}
			// Codes not matched above go to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Client side: each method is one synchronous transaction on mRemote.
		 */
		private static class Proxy implements IPBBiometryGUI
		{
			private android.os.IBinder mRemote;

			Proxy(android.os.IBinder remote)
			{
				mRemote = remote;
			}

			public android.os.IBinder asBinder()
			{
				return mRemote;
			}

			public String getInterfaceDescriptor()
			{
				return DESCRIPTOR;
			}

			public void displayImage(PBBiometryImage image,	BiometryErrorCode error) throws android.os.RemoteException
			{
				// Both Parcels come from a pool and go back in the finally block, whether or not
				// transact throws.
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					if(image != null)
					{
						_data.writeInt(1);
						image.writeToParcel(_data, 0);
					}
					else
					{
						_data.writeInt(0);
					}
					mRemote.transact(Stub.TRANSACTION_displayImage, _data, _reply, 0);
					_reply.readException();
					// The Stub always sends flag 1, so the error argument must be non-null or
					// readFromParcel fails.
					if(0 != _reply.readInt())
					{
						error.readFromParcel(_reply);
					}
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void displayChosenImage(PBBiometryImage image, BiometryErrorCode error) throws android.os.RemoteException
			{
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					if(image != null)
					{
						_data.writeInt(1);
						image.writeToParcel(_data, 0);
					}
					else
					{
						_data.writeInt(0);
					}
					mRemote.transact(Stub.TRANSACTION_displayChosenImage, _data, _reply, 0);
					_reply.readException();
					if(0 != _reply.readInt())
					{
						error.readFromParcel(_reply);
					}
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void displayEvent(int evnt, PBBiometryFinger finger, BiometryErrorCode error) throws android.os.RemoteException
			{
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// evnt goes first and has no flag, since an int cannot be null.
					_data.writeInt(evnt);
					if(finger != null)
					{
						_data.writeInt(1);
						finger.writeToParcel(_data, 0);
					}
					else
					{
						_data.writeInt(0);
					}
					mRemote.transact(Stub.TRANSACTION_displayEvent, _data, _reply, 0);
					_reply.readException();
					if(0 != _reply.readInt())
					{
						error.readFromParcel(_reply);
					}
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void displayQuality(int quality, int progress, int rotate, int zoom, BiometryErrorCode error) throws android.os.RemoteException
			{
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Written in the order the Stub reads them; for example, quality 80 and
					// progress 50 arrive as 80 and 50 only while both sides keep this order.
					_data.writeInt(quality);
					_data.writeInt(progress);
					_data.writeInt(rotate);
					_data.writeInt(zoom);
					mRemote.transact(Stub.TRANSACTION_displayQuality, _data, _reply, 0);
					// Rethrows an exception reported by the service before the error flag is read.
					_reply.readException();
					if(0 != _reply.readInt())
					{
						error.readFromParcel(_reply);
					}
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}
}
