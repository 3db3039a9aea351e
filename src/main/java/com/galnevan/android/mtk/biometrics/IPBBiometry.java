/*
 * Exposes a fingerprint biometry service across processes over Android Binder, covering owner
 * trust enrollment, listing and removal, owner and finger verification, finger enrollment, image
 * capture and cancellation. A caller gets an IPBBiometry from Stub.asInterface: in the same
 * process that is the service object itself, otherwise a Proxy that writes each call into a Parcel
 * and sends it with a numeric transaction code. Stub.onTransact on the service side reads the
 * arguments back in the same order, calls the concrete implementation, and writes the result and a
 * BiometryErrorCode into the reply. Every method reports status through that error argument rather
 * than a return value, so write order in Proxy and read order in Stub must stay identical.
 */
package com.galnevan.android.mtk.biometrics;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.List;

/**
 * Each method takes a BiometryErrorCode that the service fills in and the proxy copies back into
 * the caller's object. Callers must pass a non-null error, because the stub always sends one back
 * and the proxy reads it straight into that object.
 */
public interface IPBBiometry extends IInterface {

	/**
	 * The slot, user name, raw image bytes and format string travel as int, string, byte array and
	 * string, in that order.
	 */
	public void enrollOwnerTrust(int slot, String userName, byte[] image,
			String format, BiometryErrorCode error) throws RemoteException;

	public List<PBBiometryTrustInternal> getEnrolledTrusts(
			BiometryErrorCode error) throws RemoteException;

	public void removeOwnerTrust(int Owner, BiometryErrorCode error)
			throws RemoteException;

	/**
	 * The client-alive and GUI arguments are Binder callbacks, so the service can call back into
	 * the client while verification runs. The matched trusts come back as a list.
	 */
	public List<PBBiometryTrustInternal> verifyOwner(IPBClientAlive clientAlive,
			IPBBiometryGUI GUI, PBBiometryVerifyConfig config,
			Bundle parameters, BiometryErrorCode error) throws RemoteException;

	public List<PBBiometryTrustInternal> verifyOwnerForApprove(
			IPBClientAlive clientAlive, IPBBiometryGUI GUI,
			PBBiometryVerifyConfig config, Bundle parameters,
			BiometryErrorCode error) throws RemoteException;

	/**
	 * Verifies the given finger list against the supplied database and verifier callbacks and
	 * returns one finger, or null when the reply carries none.
	 */
	public PBBiometryFinger verifyFingers(IPBClientAlive clientAlive,
			List<PBBiometryFinger> fingers, IPBBiometryDatabase database,
			IPBBiometryGUI GUI, IPBBiometryVerifier verifier,
			PBBiometryVerifyConfig config, Bundle parameters,
			BiometryErrorCode error) throws RemoteException;

	public void enrollFinger(IPBClientAlive clientAlive,
			PBBiometryFinger finger, IPBBiometryDatabase database,
			IPBBiometryGUI GUI, int minLevel,
			PBBiometryEnrollConfig config, Bundle parameters,
			BiometryErrorCode error) throws RemoteException;

	public void captureImages(IPBClientAlive clientAlive, IPBBiometryGUI GUI,
			Bundle parameters, BiometryErrorCode error) throws RemoteException;

	public void captureImagesWithMinValues(IPBClientAlive clientAlive,
			IPBBiometryGUI GUI, int minResult, int minFingerImages,
			Bundle parameters, BiometryErrorCode error) throws RemoteException;

	/**
	 * Takes only the error argument; no other data goes to the service.
	 */
	public void cancel(BiometryErrorCode error) throws RemoteException;

	/**
	 * Local-side IPC implementation stub class.
	 */
	public static abstract class Stub extends Binder implements IPBBiometry {
		/**
		 * Written as the interface token on every outgoing call and checked by enforceInterface on
		 * every incoming one, so both processes must use the same string.
		 */
		private static final String DESCRIPTOR = "com.galnevan.android.mtk.biometrics.IPBBiometry";

		/** Construct the stub at attach it to the interface. */
		public Stub() {
			// Registering the descriptor lets queryLocalInterface in asInterface find this object
			// when the caller is in the same process.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an IPBBiometry interface, generating a
		 * proxy if needed.
		 */
		public static IPBBiometry asInterface(IBinder obj) {
			// A null binder yields a null interface rather than a proxy around nothing.
			if (obj == null) {
				return null;
			}
			// A non-null local interface means the service lives in this process, so calls go to
			// it directly with no parceling.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof IPBBiometry))) {
				return ((IPBBiometry) iin);
			}
			// Otherwise every call is marshalled through a Proxy that wraps the remote binder.
			return new IPBBiometry.Stub.Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		/**
		 * Codes run from FIRST_CALL_TRANSACTION upward, one per method. Proxy and Stub must agree
		 * on each offset, so renumbering or reordering breaks any peer built against the old
		 * numbers.
		 */
		static final int TRANSACTION_enrollOwnerTrust = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_getEnrolledTrusts = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_removeOwnerTrust = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_verifyOwner = (IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_verifyOwnerForApprove = (IBinder.FIRST_CALL_TRANSACTION + 4);
		static final int TRANSACTION_verifyFingers = (IBinder.FIRST_CALL_TRANSACTION + 5);
		static final int TRANSACTION_enrollFinger = (IBinder.FIRST_CALL_TRANSACTION + 6);
		static final int TRANSACTION_captureImages = (IBinder.FIRST_CALL_TRANSACTION + 7);
		static final int TRANSACTION_captureImagesWithMinValues = (IBinder.FIRST_CALL_TRANSACTION + 8);
		static final int TRANSACTION_cancel = (IBinder.FIRST_CALL_TRANSACTION + 9);

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			// Each case reads arguments in exactly the order the matching Proxy method wrote them.
			// A mismatch misreads every later field.
			switch (code) {
			// Answers a request for the interface name with the descriptor, as the Binder
			// framework expects.
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_enrollOwnerTrust: {
				// Throws SecurityException if the caller's interface token is not this descriptor,
				// which stops a parcel meant for another interface from being read as this one.
				data.enforceInterface(DESCRIPTOR);
				int ownerSlot = data.readInt();
				String userName = data.readString();
				byte[] image = data.createByteArray();
				String format = data.readString();
				// A fresh error object is created for each call; the implementation fills it in,
				// and it is then sent back to the caller.
				BiometryErrorCode error = new BiometryErrorCode();
				this.enrollOwnerTrust(ownerSlot, userName, image, format,
						error);
				// Writes the "no exception" header that Proxy's readException consumes before any
				// result data.
				reply.writeNoException();
				// The int before the error is a presence flag that Proxy reads to decide whether
				// an error parcel follows.
				if (error != null) {
					reply.writeInt(1);
					error.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				} else {
					reply.writeInt(0);
				}
				return true;
			}
			case TRANSACTION_getEnrolledTrusts: {
				data.enforceInterface(DESCRIPTOR);
				BiometryErrorCode error = new BiometryErrorCode();
				List<PBBiometryTrustInternal> _result = this
						.getEnrolledTrusts(error);
				reply.writeNoException();
				// A null list is written as length -1, which createTypedArrayList on the proxy
				// side turns back into null.
				reply.writeTypedList(_result);
				if (error != null) {
					reply.writeInt(1);
					error.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				} else {
					reply.writeInt(0);
				}
				return true;
			}
			case TRANSACTION_removeOwnerTrust: {
				data.enforceInterface(DESCRIPTOR);
				int ownerSlot = data.readInt();
				BiometryErrorCode error = new BiometryErrorCode();
				this.removeOwnerTrust(ownerSlot, error);
				reply.writeNoException();
				if (error != null) {
					reply.writeInt(1);
					error.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				} else {
					reply.writeInt(0);
				}
				return true;
			}
			case TRANSACTION_verifyOwner: {
				data.enforceInterface(DESCRIPTOR);
				// Callback interfaces arrive as binders and are turned back into interfaces here.
				// A null binder gives a null interface.
				IPBClientAlive clientAlive = IPBClientAlive.Stub.asInterface(data
						.readStrongBinder());
				IPBBiometryGUI GUI = IPBBiometryGUI.Stub
						.asInterface(data.readStrongBinder());
				PBBiometryVerifyConfig config = null;
				// A nonzero int means the proxy wrote a config after it. Zero means it passed null
				// and nothing follows.
				if ((0 != data.readInt())) {
					config = (PBBiometryVerifyConfig.CREATOR)
							.createFromParcel(data);
				} else {
					config = null;
				}
				Bundle parameters = null;
				if ((0 != data.readInt())) {
					parameters = (Bundle.CREATOR).createFromParcel(data);
				} else {
					parameters = null;
				}
				BiometryErrorCode error = new BiometryErrorCode();
				List<PBBiometryTrustInternal> _result = this.verifyOwner(
						clientAlive, GUI, config, parameters, error);
				reply.writeNoException();
				reply.writeTypedList(_result);
				if (error != null) {
					reply.writeInt(1);
					error.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				} else {
					reply.writeInt(0);
				}
				return true;
			}
			case TRANSACTION_verifyOwnerForApprove: {
				data.enforceInterface(DESCRIPTOR);
				IPBClientAlive clientAlive = IPBClientAlive.Stub.asInterface(data
						.readStrongBinder());
				IPBBiometryGUI GUI = IPBBiometryGUI.Stub
						.asInterface(data.readStrongBinder());
				PBBiometryVerifyConfig config = null;
				if ((0 != data.readInt())) {
					config = (PBBiometryVerifyConfig.CREATOR)
							.createFromParcel(data);
				} else {
					config = null;
				}
				Bundle parameters = null;
				if ((0 != data.readInt())) {
					parameters = (Bundle.CREATOR).createFromParcel(data);
				} else {
					parameters = null;
				}
				BiometryErrorCode error = new BiometryErrorCode();
				List<PBBiometryTrustInternal> _result = this
						.verifyOwnerForApprove(clientAlive, GUI, config,
								parameters, error);
				reply.writeNoException();
				reply.writeTypedList(_result);
				if (error != null) {
					reply.writeInt(1);
					error.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				} else {
					reply.writeInt(0);
				}
				return true;
			}
			case TRANSACTION_verifyFingers: {
				data.enforceInterface(DESCRIPTOR);
				IPBClientAlive clientAlive = IPBClientAlive.Stub.asInterface(data
						.readStrongBinder());
				// The finger list is read with PBBiometryFinger.CREATOR, matching the proxy's
				// writeTypedList.
				List<PBBiometryFinger> fingers = data
						.createTypedArrayList(PBBiometryFinger.CREATOR);
				IPBBiometryDatabase database = IPBBiometryDatabase.Stub
						.asInterface(data.readStrongBinder());
				IPBBiometryGUI GUI = IPBBiometryGUI.Stub
						.asInterface(data.readStrongBinder());
				IPBBiometryVerifier verifier = IPBBiometryVerifier.Stub
						.asInterface(data.readStrongBinder());
				PBBiometryVerifyConfig config = null;
				if ((0 != data.readInt())) {
					config = (PBBiometryVerifyConfig.CREATOR)
							.createFromParcel(data);
				} else {
					config = null;
				}
				Bundle parameters = null;
				if ((0 != data.readInt())) {
					parameters = (Bundle.CREATOR).createFromParcel(data);
				} else {
					parameters = null;
				}
				BiometryErrorCode error = new BiometryErrorCode();
				PBBiometryFinger _result = this.verifyFingers(clientAlive,
						fingers, database, GUI, verifier, config, parameters,
						error);
				reply.writeNoException();
				// The result and its presence flag go first and the error flag second, the order
				// verifyFingers in Proxy reads them.
				if (_result != null) {
					reply.writeInt(1);
					_result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				} else {
					reply.writeInt(0);
				}
				if (error != null) {
					reply.writeInt(1);
					error.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				} else {
					reply.writeInt(0);
				}
				return true;
			}
			case TRANSACTION_enrollFinger: {
				data.enforceInterface(DESCRIPTOR);
				IPBClientAlive clientAlive = IPBClientAlive.Stub.asInterface(data
						.readStrongBinder());
				PBBiometryFinger finger = null;
				if ((0 != data.readInt())) {
					finger = (PBBiometryFinger.CREATOR).createFromParcel(data);
				} else {
					finger = null;
				}
				IPBBiometryDatabase database = IPBBiometryDatabase.Stub
						.asInterface(data.readStrongBinder());
				IPBBiometryGUI GUI = IPBBiometryGUI.Stub
						.asInterface(data.readStrongBinder());
				// minLevel is a plain int between the GUI binder and the config flag, matching the
				// proxy's write order.
				int minLevel = data.readInt();
				PBBiometryEnrollConfig config = null;
				if ((0 != data.readInt())) {
					config = (PBBiometryEnrollConfig.CREATOR)
							.createFromParcel(data);
				} else {
					config = null;
				}
				Bundle parameters = null;
				if ((0 != data.readInt())) {
					parameters = (Bundle.CREATOR).createFromParcel(data);
				} else {
					parameters = null;
				}
				BiometryErrorCode error = new BiometryErrorCode();
				this.enrollFinger(clientAlive, finger, database, GUI, minLevel,
						config, parameters, error);
				reply.writeNoException();
				if (error != null) {
					reply.writeInt(1);
					error.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				} else {
					reply.writeInt(0);
				}
				return true;
			}
			case TRANSACTION_captureImages: {
				data.enforceInterface(DESCRIPTOR);
				IPBClientAlive clientAlive = IPBClientAlive.Stub.asInterface(data
						.readStrongBinder());
				IPBBiometryGUI GUI = IPBBiometryGUI.Stub
						.asInterface(data.readStrongBinder());
				Bundle parameters = null;
				if ((0 != data.readInt())) {
					parameters = (Bundle.CREATOR).createFromParcel(data);
				} else {
					parameters = null;
				}
				BiometryErrorCode error = new BiometryErrorCode();
				this.captureImages(clientAlive, GUI, parameters, error);
				reply.writeNoException();
				if (error != null) {
					reply.writeInt(1);
					error.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				} else {
					reply.writeInt(0);
				}
				return true;
			}
			case TRANSACTION_captureImagesWithMinValues: {
				data.enforceInterface(DESCRIPTOR);
				IPBClientAlive clientAlive = IPBClientAlive.Stub.asInterface(data
						.readStrongBinder());
				IPBBiometryGUI GUI = IPBBiometryGUI.Stub
						.asInterface(data.readStrongBinder());
				// Two raw ints come before the parameters flag. Swapping them on either side would
				// silently exchange minResult and minFingerImages.
				int minResult = data.readInt();
				int minFingerImages = data.readInt();
				Bundle parameters = null;
				if ((0 != data.readInt())) {
					parameters = (Bundle.CREATOR).createFromParcel(data);
				} else {
					parameters = null;
				}
				BiometryErrorCode error = new BiometryErrorCode();
				this.captureImagesWithMinValues(clientAlive, GUI, minResult,
						minFingerImages, parameters, error);
				reply.writeNoException();
				if (error != null) {
					reply.writeInt(1);
					error.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				} else {
					reply.writeInt(0);
				}
				return true;
			}
			case TRANSACTION_cancel: {
				data.enforceInterface(DESCRIPTOR);
				BiometryErrorCode error = new BiometryErrorCode();
				// Cancel carries no input, only the error written back in the reply.
				this.cancel(error);
				reply.writeNoException();
				if (error != null) {
					reply.writeInt(1);
					error.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				} else {
					reply.writeInt(0);
				}
				return true;
			}
			}
			// Unknown codes go to Binder's default handling, which does not dispatch them to any
			// method here.
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Remote-side IPC proxy class.
		 */
		private static class Proxy implements IPBBiometry {
			/**
			 * Binder of the remote service; every call is sent through it.
			 */
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				// Returns the remote binder, so passing this proxy to another call sends the
				// original service reference rather than a new object.
				return mRemote;
			}

			/**
			 * Same string the stub registered, so it matches the remote side's interface name.
			 */
			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			/** Enroll an owner trust. */
			@Override
			public void enrollOwnerTrust(int slot, String userName,
					byte[] image, String format, BiometryErrorCode error)
					throws RemoteException {
				// Parcels come from Android's pool and are returned in the finally block, even
				// when transact or readException throws.
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					// Must be written first, because the stub's enforceInterface reads it before
					// any argument.
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(slot);
					_data.writeString(userName);
					_data.writeByteArray(image);
					_data.writeString(format);
					// Flags of 0 make this a two-way call that blocks until the service has run
					// the method and filled the reply.
					mRemote.transact(Stub.TRANSACTION_enrollOwnerTrust, _data,
							_reply, 0);
					// Rethrows any exception the service wrote into the reply. The stub writes no
					// exception, so this normally returns and leaves the read position at the
					// result data.
					_reply.readException();
					// The stub always sends flag 1 followed by the error, which is read into the
					// caller's object in place.
					if (0 != _reply.readInt()) {
							error.readFromParcel(_reply);
					}
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			/** The currently enrolled owner trusts. */
			@Override
			public List<PBBiometryTrustInternal> getEnrolledTrusts(
					BiometryErrorCode error) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				List<PBBiometryTrustInternal> _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getEnrolledTrusts, _data,
							_reply, 0);
					_reply.readException();
					// Reads the list the stub wrote with writeTypedList. A length of -1 gives
					// null, so callers must handle a null result as well as an empty one.
					_result = _reply
							.createTypedArrayList(PBBiometryTrustInternal.CREATOR);
					if (0 != _reply.readInt()) {
							error.readFromParcel(_reply);
					}
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			/** Remove an owner trust. */
			@Override
			public void removeOwnerTrust(int Owner, BiometryErrorCode error)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(Owner);
					mRemote.transact(Stub.TRANSACTION_removeOwnerTrust, _data,
							_reply, 0);
					_reply.readException();
					if (0 != _reply.readInt()) {
							error.readFromParcel(_reply);
					}
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			/** Verify Owner. */
			@Override
			public List<PBBiometryTrustInternal> verifyOwner(
					IPBClientAlive clientAlive, IPBBiometryGUI GUI,
					PBBiometryVerifyConfig config, Bundle parameters,
					BiometryErrorCode error) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				List<PBBiometryTrustInternal> _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// A null callback is sent as a null binder, which the stub turns back into a
					// null interface.
					_data.writeStrongBinder((clientAlive != null) ? clientAlive
							.asBinder() : null);
					_data.writeStrongBinder((GUI != null) ? GUI.asBinder()
							: null);
					// Nullable parcelables are preceded by 1 or 0 so the stub knows whether an
					// object follows. Here config is written with flags 0.
					if ((config != null)) {
						_data.writeInt(1);
						config.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					// Parameters follow the same flag-then-bundle pattern and must stay last,
					// after config, as the stub reads them.
					if ((parameters != null)) {
						_data.writeInt(1);
						parameters.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					mRemote.transact(Stub.TRANSACTION_verifyOwner, _data,
							_reply, 0);
					_reply.readException();
					_result = _reply
							.createTypedArrayList(PBBiometryTrustInternal.CREATOR);
					if (0 != _reply.readInt()) {
							error.readFromParcel(_reply);
					}
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			/** Verify Owner for approve. */
			@Override
			public List<PBBiometryTrustInternal> verifyOwnerForApprove(
					IPBClientAlive clientAlive, IPBBiometryGUI GUI,
					PBBiometryVerifyConfig config, Bundle parameters,
					BiometryErrorCode error) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				List<PBBiometryTrustInternal> _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeStrongBinder((clientAlive != null) ? clientAlive
							.asBinder() : null);
					_data.writeStrongBinder((GUI != null) ? GUI.asBinder()
							: null);
					if ((config != null)) {
						_data.writeInt(1);
						config.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					if ((parameters != null)) {
						_data.writeInt(1);
						parameters.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					// Uses its own code, so the service dispatches this call to
					// verifyOwnerForApprove even though the arguments match verifyOwner.
					mRemote.transact(
							Stub.TRANSACTION_verifyOwnerForApprove, _data,
							_reply, 0);
					_reply.readException();
					_result = _reply
							.createTypedArrayList(PBBiometryTrustInternal.CREATOR);
					if (0 != _reply.readInt()) {
						error.readFromParcel(_reply);
					}
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			/** Verify Fingers. */
			@Override
			public PBBiometryFinger verifyFingers(IPBClientAlive clientAlive,
					List<PBBiometryFinger> fingers,
					IPBBiometryDatabase database, IPBBiometryGUI GUI,
					IPBBiometryVerifier verifier, PBBiometryVerifyConfig config,
					Bundle parameters, BiometryErrorCode error)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				PBBiometryFinger _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeStrongBinder((clientAlive != null) ? clientAlive
							.asBinder() : null);
					// The finger list goes right after the client-alive binder and before the
					// database, GUI and verifier binders, in the order the stub reads them.
					_data.writeTypedList(fingers);
					_data.writeStrongBinder((database != null) ? database
							.asBinder() : null);
					_data.writeStrongBinder((GUI != null) ? GUI.asBinder()
							: null);
					_data.writeStrongBinder((verifier != null) ? verifier
							.asBinder() : null);
					if ((config != null)) {
						_data.writeInt(1);
						config.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					if ((parameters != null)) {
						_data.writeInt(1);
						parameters.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					mRemote.transact(Stub.TRANSACTION_verifyFingers, _data,
							_reply, 0);
					_reply.readException();
					// A zero flag means the service returned no finger, and the method returns
					// null.
					if (0 != _reply.readInt()) {
						_result = PBBiometryFinger.CREATOR
								.createFromParcel(_reply);
					} else {
						_result = null;
					}
					// The error flag comes after the finger, so it can only be read once the
					// finger parcel, if any, has been consumed.
					if (0 != _reply.readInt()) {
						error.readFromParcel(_reply);
					}
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			/** Enroll Finger. */
			@Override
			public void enrollFinger(IPBClientAlive clientAlive,
					PBBiometryFinger finger, IPBBiometryDatabase database,
					IPBBiometryGUI GUI, int minLevel,
					PBBiometryEnrollConfig config, Bundle parameters,
					BiometryErrorCode error) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeStrongBinder((clientAlive != null) ? clientAlive
							.asBinder() : null);
					// The finger is nullable and gets the same presence flag as the config and
					// parameters.
					if ((finger != null)) {
						_data.writeInt(1);
						finger.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					_data.writeStrongBinder((database != null) ? database
							.asBinder() : null);
					_data.writeStrongBinder((GUI != null) ? GUI.asBinder()
							: null);
					// minLevel is written between the GUI binder and the config flag, where the
					// stub reads it.
					_data.writeInt(minLevel);
					if ((config != null)) {
						_data.writeInt(1);
						config.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					if ((parameters != null)) {
						_data.writeInt(1);
						parameters.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					mRemote.transact(Stub.TRANSACTION_enrollFinger, _data,
							_reply, 0);
					_reply.readException();
					if (0 != _reply.readInt()) {
							error.readFromParcel(_reply);
					}
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			/** Capture fingerprint images. */
			@Override
			public void captureImages(IPBClientAlive clientAlive,
					IPBBiometryGUI GUI, Bundle parameters,
					BiometryErrorCode error) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeStrongBinder((clientAlive != null) ? clientAlive
							.asBinder() : null);
					_data.writeStrongBinder((GUI != null) ? GUI.asBinder()
							: null);
					if ((parameters != null)) {
						_data.writeInt(1);
						parameters.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					mRemote.transact(Stub.TRANSACTION_captureImages, _data,
							_reply, 0);
					_reply.readException();
					if (0 != _reply.readInt()) {
							error.readFromParcel(_reply);
					}
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			/** Capture fingerprint images. */
			@Override
			public void captureImagesWithMinValues(IPBClientAlive clientAlive,
					IPBBiometryGUI GUI, int minResult, int minFingerImages,
					Bundle parameters, BiometryErrorCode error)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeStrongBinder((clientAlive != null) ? clientAlive
							.asBinder() : null);
					_data.writeStrongBinder((GUI != null) ? GUI.asBinder()
							: null);
					// minResult goes before minFingerImages; the stub reads them in this order.
					_data.writeInt(minResult);
					_data.writeInt(minFingerImages);
					if ((parameters != null)) {
						_data.writeInt(1);
						parameters.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					mRemote.transact(
							Stub.TRANSACTION_captureImagesWithMinValues, _data,
							_reply, 0);
					_reply.readException();
					if (0 != _reply.readInt()) {
							error.readFromParcel(_reply);
					}
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			/** Cancel outstanding action. */
			@Override
			public void cancel(BiometryErrorCode error) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Sends only the interface token; the reply still carries the exception header
					// and the error flag.
					mRemote.transact(Stub.TRANSACTION_cancel, _data, _reply, 0);
					_reply.readException();
					if (0 != _reply.readInt()) {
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
