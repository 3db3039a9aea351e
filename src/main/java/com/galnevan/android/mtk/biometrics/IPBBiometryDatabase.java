/*
 * Carries fingerprint template database calls across a Binder boundary. A client calls
 * Stub.asInterface, which returns the local object when the service is in the same process, or
 * otherwise a Proxy that writes the arguments into a Parcel and calls transact. On the serving
 * side, Stub.onTransact reads the same fields in the same order, calls the subclass's method with
 * a new BiometryErrorCode, and writes the result followed by that error object. The Proxy then
 * copies the returned error into the caller's BiometryErrorCode, so the error argument works as an
 * output. Each method maps to one fixed transaction code that both sides must share.
 */
package com.galnevan.android.mtk.biometrics;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.List;

/**
 * Each method returns its result and fills the passed BiometryErrorCode with error detail from the
 * serving side; RemoteException covers failure of the transport itself.
 */
public interface IPBBiometryDatabase extends IInterface {
	public List<com.galnevan.android.mtk.biometrics.PBBiometryFinger> getEnrolledFingers(com.galnevan.android.mtk.biometrics.BiometryErrorCode error) throws RemoteException;
	public boolean isTemplateEnrolled(com.galnevan.android.mtk.biometrics.PBBiometryFinger finger, com.galnevan.android.mtk.biometrics.BiometryErrorCode error) throws RemoteException;
	public com.galnevan.android.mtk.biometrics.PBBiometryTemplate getTemplate(com.galnevan.android.mtk.biometrics.PBBiometryFinger referenceFinger, com.galnevan.android.mtk.biometrics.BiometryErrorCode error) throws RemoteException;
	public boolean insertTemplate(com.galnevan.android.mtk.biometrics.PBBiometryTemplate reference, com.galnevan.android.mtk.biometrics.PBBiometryFinger referenceFinger, com.galnevan.android.mtk.biometrics.BiometryErrorCode error) throws RemoteException;
	public boolean deleteTemplate(com.galnevan.android.mtk.biometrics.PBBiometryFinger referenceFinger, com.galnevan.android.mtk.biometrics.BiometryErrorCode error) throws RemoteException;

	/**
	 * Serving-side base: a subclass implements the five methods, and incoming transactions reach
	 * them through onTransact, which dispatches by code.
	 */
	public static abstract class Stub extends Binder implements IPBBiometryDatabase {
		private static final String DESCRIPTOR = "com.galnevan.android.mtk.biometrics.IPBBiometryDatabase";

		public Stub()
		{
			// Registering this object under DESCRIPTOR lets queryLocalInterface in asInterface
			// find it when caller and service share a process, so no marshalling happens.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an IPBBiometryDatabase interface,
		 * generating a proxy if needed.
		 */
		public static IPBBiometryDatabase asInterface(IBinder obj)
		{
			if((obj == null))
			{
				return null;
			}
			// Yields the attached local object only when obj lives in this process; for a remote
			// binder it is null and a Proxy wraps obj instead.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if(((iin != null) && (iin instanceof IPBBiometryDatabase)))
			{
				return ((IPBBiometryDatabase)iin);
			}
			return new Proxy(obj);
		}

		public IBinder asBinder()
		{
			return this;
		}

		/**
		 * Codes start at FIRST_CALL_TRANSACTION (1), giving insertTemplate 1 through
		 * getEnrolledFingers 5, in an order that differs from the declarations. Renumbering breaks
		 * any peer built with the old values.
		 */
		static final int TRANSACTION_insertTemplate = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_getTemplate = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_deleteTemplate = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_isTemplateEnrolled = (IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_getEnrolledFingers = (IBinder.FIRST_CALL_TRANSACTION + 4);

		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
		{
			switch(code)
			{
			// Answers the framework's descriptor query so a peer can check which interface this
			// binder serves.
			case INTERFACE_TRANSACTION:
			{
				reply.writeString(DESCRIPTOR);
				return true;
			}

			case TRANSACTION_insertTemplate:
			{
				// Rejects the call unless the Parcel starts with the token that the Proxy wrote
				// with writeInterfaceToken.
				data.enforceInterface(DESCRIPTOR);
				com.galnevan.android.mtk.biometrics.PBBiometryTemplate template;
				// Each object argument is preceded by an int flag. A nonzero flag means the object
				// follows; 0 means the caller passed null, and the implementation then receives
				// null.
				if(0 != data.readInt())
				{
					template = com.galnevan.android.mtk.biometrics.PBBiometryTemplate.CREATOR.createFromParcel(data);
				}
				else
				{
					template = null;
				}
				com.galnevan.android.mtk.biometrics.PBBiometryFinger finger;
				if(0 != data.readInt())
				{
					finger = com.galnevan.android.mtk.biometrics.PBBiometryFinger.CREATOR.createFromParcel(data);
				}
				else
				{
					finger = null;
				}
				// The caller's error object never travels in the request. A new one is filled by
				// the implementation and sent back, so any state the caller's object held
				// beforehand does not reach the service.
				com.galnevan.android.mtk.biometrics.BiometryErrorCode err = new com.galnevan.android.mtk.biometrics.BiometryErrorCode();
				boolean _result = this.insertTemplate(template, finger, err);
				// Reply layout, which Proxy.insertTemplate reads back in this exact order: the
				// no-exception marker, the result as 1 or 0, then the error flag and error body.
				reply.writeNoException();
				reply.writeInt(((_result) ? (1) : (0)));
				// err was just created with new, so this branch always runs and the flag written
				// is 1.
				if(err != null)
				{
					reply.writeInt(1);
					err.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				}
				else
				{
					reply.writeInt(0);
				}
				return true;
			}

			case TRANSACTION_getTemplate:
			{
				data.enforceInterface(DESCRIPTOR);
				com.galnevan.android.mtk.biometrics.PBBiometryFinger finger;
				if(0 != data.readInt())
				{
					finger = com.galnevan.android.mtk.biometrics.PBBiometryFinger.CREATOR.createFromParcel(data);
				}
				else
				{
					finger = null;
				}
				com.galnevan.android.mtk.biometrics.BiometryErrorCode err = new com.galnevan.android.mtk.biometrics.BiometryErrorCode();
				com.galnevan.android.mtk.biometrics.PBBiometryTemplate _result = this.getTemplate(finger, err);
				reply.writeNoException();
				// A null template is sent as a single 0, and the Proxy turns that back into null.
				if(_result != null)
				{
					reply.writeInt(1);
					_result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				}
				else
				{
					reply.writeInt(0);
				}
				if(err != null)
				{
					reply.writeInt(1);
					err.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				}
				else
				{
					reply.writeInt(0);
				}
				return true;
			}

			case TRANSACTION_deleteTemplate:
			{
				data.enforceInterface(DESCRIPTOR);
				com.galnevan.android.mtk.biometrics.PBBiometryFinger finger;
				if(0 != data.readInt())
				{
					finger = com.galnevan.android.mtk.biometrics.PBBiometryFinger.CREATOR.createFromParcel(data);
				}
				else
				{
					finger = null;
				}
				com.galnevan.android.mtk.biometrics.BiometryErrorCode err = new com.galnevan.android.mtk.biometrics.BiometryErrorCode();
				boolean _result = this.deleteTemplate(finger, err);
				reply.writeNoException();
				reply.writeInt(((_result) ? (1) : (0)));
				if(err != null)
				{
					reply.writeInt(1);
					err.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				}
				else
				{
					reply.writeInt(0);
				}
				return true;
			}

			case TRANSACTION_isTemplateEnrolled:
			{
				data.enforceInterface(DESCRIPTOR);
				com.galnevan.android.mtk.biometrics.PBBiometryFinger finger;
				if(0 != data.readInt())
				{
					finger = com.galnevan.android.mtk.biometrics.PBBiometryFinger.CREATOR.createFromParcel(data);
				}
				else
				{
					finger = null;
				}
				com.galnevan.android.mtk.biometrics.BiometryErrorCode err = new com.galnevan.android.mtk.biometrics.BiometryErrorCode();
				boolean _result = this.isTemplateEnrolled(finger, err);
				reply.writeNoException();
				reply.writeInt(((_result) ? (1) : (0)));
				if(err != null)
				{
					reply.writeInt(1);
					err.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				}
				else
				{
					reply.writeInt(0);
				}
				return true;
			}

			case TRANSACTION_getEnrolledFingers:
			{
				data.enforceInterface(DESCRIPTOR);
				com.galnevan.android.mtk.biometrics.BiometryErrorCode err = new com.galnevan.android.mtk.biometrics.BiometryErrorCode();
				List<com.galnevan.android.mtk.biometrics.PBBiometryFinger> _result = this.getEnrolledFingers(err);
				reply.writeNoException();
				// No presence flag precedes the list. A null list is written as length -1, and
				// createTypedArrayList on the Proxy side turns it back into null rather than an
				// empty list.
				reply.writeTypedList(_result);
				if(err != null)
				{
					reply.writeInt(1);
					err.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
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
		 * Client side: holds the remote binder and turns each call into one synchronous
		 * transaction.
		 */
		private static class Proxy implements IPBBiometryDatabase {
			private IBinder mRemote;

			Proxy(IBinder remote)
			{
				mRemote = remote;
			}

			public IBinder asBinder()
			{
				return mRemote;
			}

			public String getInterfaceDescriptor()
			{
				return DESCRIPTOR;
			}

			public List<com.galnevan.android.mtk.biometrics.PBBiometryFinger> getEnrolledFingers(com.galnevan.android.mtk.biometrics.BiometryErrorCode error) throws RemoteException
			{
				// Both Parcels come from a shared pool and are returned in the finally block, even
				// when transact or readException throws.
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				List<com.galnevan.android.mtk.biometrics.PBBiometryFinger> _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Flags 0 make this a blocking call that waits for the service's reply.
					mRemote.transact(Stub.TRANSACTION_getEnrolledFingers, _data, _reply, 0);
					// Rethrows an exception the service reported; on success it consumes the
					// marker written by writeNoException.
					_reply.readException();
					_result = _reply.createTypedArrayList(com.galnevan.android.mtk.biometrics.PBBiometryFinger.CREATOR);
					// The Stub always sends flag 1 here, so a null error argument leads to a
					// NullPointerException in readFromParcel.
					if(0 != _reply.readInt())
					{
						error.readFromParcel(_reply);
					}
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			public boolean isTemplateEnrolled(com.galnevan.android.mtk.biometrics.PBBiometryFinger finger, com.galnevan.android.mtk.biometrics.BiometryErrorCode error) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// The finger body follows its presence flag, in the same order the Stub reads
					// them.
					if(finger != null)
					{
						_data.writeInt(1);
						finger.writeToParcel(_data, 0);
					}
					else
					{
						_data.writeInt(0);
					}
					mRemote.transact(Stub.TRANSACTION_isTemplateEnrolled, _data, _reply, 0);
					_reply.readException();
					// The boolean travels as an int; any nonzero value reads as true.
					_result = (0 != _reply.readInt());
					if(0 != _reply.readInt())
					{
						error.readFromParcel(_reply);
					}
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			public com.galnevan.android.mtk.biometrics.PBBiometryTemplate getTemplate(
				com.galnevan.android.mtk.biometrics.PBBiometryFinger referenceFinger,
				com.galnevan.android.mtk.biometrics.BiometryErrorCode error) throws RemoteException
				{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				com.galnevan.android.mtk.biometrics.PBBiometryTemplate _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					if(referenceFinger != null)
					{
						_data.writeInt(1);
						referenceFinger.writeToParcel(_data, 0);
					}
					else
					{
						_data.writeInt(0);
					}
					mRemote.transact(Stub.TRANSACTION_getTemplate, _data, _reply, 0);
					_reply.readException();
					// A flag of 0 means the service returned no template, so the caller gets null.
					if(0 != _reply.readInt())
					{
						_result = com.galnevan.android.mtk.biometrics.PBBiometryTemplate.CREATOR.createFromParcel(_reply);
					}
					else
					{
						_result = null;
					}
					if(0 != _reply.readInt())
					{
						error.readFromParcel(_reply);
					}
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			public boolean insertTemplate(com.galnevan.android.mtk.biometrics.PBBiometryTemplate reference, com.galnevan.android.mtk.biometrics.PBBiometryFinger referenceFinger, com.galnevan.android.mtk.biometrics.BiometryErrorCode error) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// The template is written before the finger to match the order in which the
					// Stub's insertTemplate case reads them; swapping these blocks would make the
					// Stub decode each object with the wrong creator.
					if(reference != null)
					{
						_data.writeInt(1);
						reference.writeToParcel(_data, 0);
					}
					else
					{
						_data.writeInt(0);
					}
					if(referenceFinger != null)
					{
						_data.writeInt(1);
						referenceFinger.writeToParcel(_data, 0);
					}
					else
					{
						_data.writeInt(0);
					}
					mRemote.transact(Stub.TRANSACTION_insertTemplate, _data, _reply, 0);
					_reply.readException();
					// The result is read before the error flag because the Stub writes them in
					// that order.
					_result = (0 != _reply.readInt());
					if(0 != _reply.readInt())
					{
						error.readFromParcel(_reply);
					}
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			public boolean deleteTemplate(com.galnevan.android.mtk.biometrics.PBBiometryFinger referencefinger, com.galnevan.android.mtk.biometrics.BiometryErrorCode error) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					if(referencefinger != null)
					{
						_data.writeInt(1);
						referencefinger.writeToParcel(_data, 0);
					}
					else
					{
						_data.writeInt(0);
					}
					mRemote.transact(Stub.TRANSACTION_deleteTemplate, _data, _reply, 0);
					_reply.readException();
					// Same reply layout as isTemplateEnrolled: the boolean as an int, then the
					// optional error.
					_result = (0 != _reply.readInt());
					if(0 != _reply.readInt())
					{
						error.readFromParcel(_reply);
					}
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
		}
	}
}
