/*
 * Binder plumbing between an app and the smart card service. A caller turns the service's IBinder
 * into an ISmartCard with Stub.asInterface, getting the local object when caller and service share
 * a process and a Proxy otherwise. Each Proxy method writes the interface token and its arguments
 * into a Parcel, makes one blocking transact with that method's code, and reads the reply.
 * Stub.onTransact decodes the same layout, calls the implementation with a new SmartCardError, and
 * writes the result and that error back. Context-level calls take the long context, and per-card
 * calls take the long cardHandle.
 */
package com.galnevan.android.mtk.smartcard;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.galnevan.android.mtk.biometrics.IPBClientAlive;

/**
 * The IPC interface of the smart card service: the PC/SC SCardXXX calls. Every call reports its
 * outcome through the SmartCardError out-parameter.
 */
public interface ISmartCard extends IInterface {

	/**
	 * The clientAlive object crosses the process boundary as a strong binder, or as null when
	 * absent, so the service gets a handle to a binder living in the caller rather than a copy of
	 * it.
	 */
	public long establishContext(int scope, IPBClientAlive clientAlive, SmartCardError error) throws RemoteException;
	public void releaseContext(long context, SmartCardError error) throws RemoteException;
	public void cancel(long context, SmartCardError error) throws RemoteException;
	public String[] listReaders(long context, SmartCardError error) throws RemoteException;
	/**
	 * readerStates and readerNames travel to the service only. The updated states come back solely
	 * as the returned array and are never written into readerStates.
	 */
	public int[] getStatusChange(long context, long timeout, int[] readerStates, String[] readerNames, SmartCardError error) throws RemoteException;
	/**
	 * preferredProtocols is in/out: after the call, the service's version of the array is copied
	 * back into the caller's array element by element, so it must come back with the same length.
	 */
	public long connect(long context, String readerName, int shareMode, int[] preferredProtocols, SmartCardError error) throws RemoteException;
	/**
	 * Same wire layout as connect, with a card handle in place of the context and the same
	 * write-back of preferredProtocols.
	 */
	public long reconnect(long cardHandle, String readerName, int shareMode, int[] preferredProtocols, SmartCardError error) throws RemoteException;
	public void disconnect(long cardHandle, int disposition, SmartCardError error) throws RemoteException;
	public void beginTransaction(long cardHandle, SmartCardError error) throws RemoteException;
	public void endTransaction(long cardHandle, int disposition, SmartCardError error) throws RemoteException;
	public byte[] status(long cardHandle, SmartCardError error) throws RemoteException;
	public byte[] transmit(long cardHandle, byte[] send, SmartCardError error) throws RemoteException;
	public byte[] control(long cardHandle, int controlCode, byte[] send, SmartCardError error) throws RemoteException;
	public byte[] getAttribute(long cardHandle, int attrId, SmartCardError error) throws RemoteException;
	public void setAttribute(long cardHandle, int attrId, byte[] data, SmartCardError error) throws RemoteException;

	/**
	 * Local-side IPC implementation stub class.
	 */
	public static abstract class Stub extends Binder implements ISmartCard {

		/**
		 * Interface token written first by every Proxy call and checked by enforceInterface in
		 * each onTransact case. asInterface also uses it as the key for queryLocalInterface, so
		 * both ends must hold the identical string.
		 */
		private static final String DESCRIPTOR = "com.galnevan.android.mtk.smartcard.ISmartCard";

		/**
		 * Wire codes; they must be identical on both ends.
		 */
		static final int TRANSACTION_establishContext = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_releaseContext = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_cancel = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_listReaders = (IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_getStatusChange = (IBinder.FIRST_CALL_TRANSACTION + 4);
		static final int TRANSACTION_connect = (IBinder.FIRST_CALL_TRANSACTION + 5);
		static final int TRANSACTION_reconnect = (IBinder.FIRST_CALL_TRANSACTION + 6);
		static final int TRANSACTION_disconnect = (IBinder.FIRST_CALL_TRANSACTION + 7);
		static final int TRANSACTION_beginTransaction = (IBinder.FIRST_CALL_TRANSACTION + 8);
		static final int TRANSACTION_endTransaction = (IBinder.FIRST_CALL_TRANSACTION + 9);
		static final int TRANSACTION_status = (IBinder.FIRST_CALL_TRANSACTION + 10);
		static final int TRANSACTION_transmit = (IBinder.FIRST_CALL_TRANSACTION + 11);
		static final int TRANSACTION_control = (IBinder.FIRST_CALL_TRANSACTION + 12);
		static final int TRANSACTION_getAttribute = (IBinder.FIRST_CALL_TRANSACTION + 13);
		/**
		 * Codes are consecutive offsets from FIRST_CALL_TRANSACTION, so inserting a method in the
		 * middle would shift every later code and mismatch a peer built with the old numbering;
		 * new methods take the next free offset at the end.
		 */
		static final int TRANSACTION_setAttribute = (IBinder.FIRST_CALL_TRANSACTION + 14);

		public Stub() {
			// Registering under DESCRIPTOR is what lets queryLocalInterface in asInterface hand
			// this object directly to callers in the same process.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an ISmartCard interface, generating a proxy if needed.
		 */
		public static ISmartCard asInterface(IBinder obj) {
			// A null binder yields null instead of a proxy, so a caller must check the result
			// before use.
			if ((obj == null)) {
				return null;
			}
			// queryLocalInterface finds the attached Stub only in the process that created it.
			// Elsewhere it returns null, and every call goes through a Proxy.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof ISmartCard))) {
				return ((ISmartCard) iin);
			}
			return new Stub.Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			// The Stub is itself the binder, whereas Proxy.asBinder returns the remote binder it
			// wraps.
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			// Each case reads the arguments in the order the matching proxy method writes them and
			// writes the reply in the order it reads them back.
			switch (code) {
			// INTERFACE_TRANSACTION is the platform's descriptor query; answering with DESCRIPTOR
			// tells the peer which interface this binder serves.
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_establishContext: {
				// Reads and checks the token the Proxy wrote first; a mismatch throws
				// SecurityException before any argument is read.
				data.enforceInterface(DESCRIPTOR);
				int scope = data.readInt();
				// asInterface on the received binder gives a proxy to the caller's IPBClientAlive,
				// or null when the caller sent none.
				IPBClientAlive clientAlive = IPBClientAlive.Stub.asInterface(data.readStrongBinder());
				// The caller's SmartCardError never crosses to the service. Each case creates a
				// new one here, and only its state travels back in the reply.
				SmartCardError error = new SmartCardError();
				long _result = this.establishContext(scope, clientAlive, error);
				// Every Proxy method calls readException before reading anything else, so the
				// no-exception header must come first.
				reply.writeNoException();
				reply.writeLong(_result);
				// Result before error: the Proxy reads them in this order, and swapping them would
				// misread both.
				writeError(reply, error);
				return true;
			}
			case TRANSACTION_releaseContext: {
				data.enforceInterface(DESCRIPTOR);
				long context = data.readLong();
				SmartCardError error = new SmartCardError();
				this.releaseContext(context, error);
				reply.writeNoException();
				writeError(reply, error);
				return true;
			}
			case TRANSACTION_cancel: {
				data.enforceInterface(DESCRIPTOR);
				long context = data.readLong();
				SmartCardError error = new SmartCardError();
				this.cancel(context, error);
				reply.writeNoException();
				writeError(reply, error);
				return true;
			}
			case TRANSACTION_listReaders: {
				data.enforceInterface(DESCRIPTOR);
				long context = data.readLong();
				SmartCardError error = new SmartCardError();
				String[] _result = this.listReaders(context, error);
				reply.writeNoException();
				reply.writeStringArray(_result);
				writeError(reply, error);
				return true;
			}
			case TRANSACTION_getStatusChange: {
				data.enforceInterface(DESCRIPTOR);
				long context = data.readLong();
				long timeout = data.readLong();
				// createIntArray and createStringArray allocate new arrays from the parcel, giving
				// null where the Proxy wrote a null array.
				int[] readerStates = data.createIntArray();
				String[] readerNames = data.createStringArray();
				SmartCardError error = new SmartCardError();
				int[] _result = this.getStatusChange(context, timeout, readerStates, readerNames, error);
				reply.writeNoException();
				// Only the returned array is written. readerStates itself is not, so any changes
				// the implementation makes to it stay in the service.
				reply.writeIntArray(_result);
				writeError(reply, error);
				return true;
			}
			case TRANSACTION_connect: {
				data.enforceInterface(DESCRIPTOR);
				long context = data.readLong();
				String readerName = data.readString();
				int shareMode = data.readInt();
				int[] preferredProtocols = data.createIntArray();
				SmartCardError error = new SmartCardError();
				long _result = this.connect(context, readerName, shareMode, preferredProtocols, error);
				reply.writeNoException();
				reply.writeLong(_result);
				// preferredProtocols goes back after the handle, carrying any changes the
				// implementation made in place; the Proxy copies these values into the caller's
				// array.
				reply.writeIntArray(preferredProtocols);
				writeError(reply, error);
				return true;
			}
			case TRANSACTION_reconnect: {
				data.enforceInterface(DESCRIPTOR);
				long cardHandle = data.readLong();
				String readerName = data.readString();
				int shareMode = data.readInt();
				int[] preferredProtocols = data.createIntArray();
				SmartCardError error = new SmartCardError();
				long _result = this.reconnect(cardHandle, readerName, shareMode, preferredProtocols, error);
				reply.writeNoException();
				reply.writeLong(_result);
				// Same echo of preferredProtocols as in connect; the Proxy reads it right after
				// the handle.
				reply.writeIntArray(preferredProtocols);
				writeError(reply, error);
				return true;
			}
			case TRANSACTION_disconnect: {
				data.enforceInterface(DESCRIPTOR);
				long cardHandle = data.readLong();
				int disposition = data.readInt();
				SmartCardError error = new SmartCardError();
				this.disconnect(cardHandle, disposition, error);
				reply.writeNoException();
				writeError(reply, error);
				return true;
			}
			case TRANSACTION_beginTransaction: {
				data.enforceInterface(DESCRIPTOR);
				long cardHandle = data.readLong();
				SmartCardError error = new SmartCardError();
				this.beginTransaction(cardHandle, error);
				reply.writeNoException();
				writeError(reply, error);
				return true;
			}
			case TRANSACTION_endTransaction: {
				data.enforceInterface(DESCRIPTOR);
				long cardHandle = data.readLong();
				int disposition = data.readInt();
				SmartCardError error = new SmartCardError();
				this.endTransaction(cardHandle, disposition, error);
				reply.writeNoException();
				writeError(reply, error);
				return true;
			}
			case TRANSACTION_status: {
				data.enforceInterface(DESCRIPTOR);
				long cardHandle = data.readLong();
				SmartCardError error = new SmartCardError();
				byte[] _result = this.status(cardHandle, error);
				reply.writeNoException();
				reply.writeByteArray(_result);
				writeError(reply, error);
				return true;
			}
			case TRANSACTION_transmit: {
				data.enforceInterface(DESCRIPTOR);
				long cardHandle = data.readLong();
				// createByteArray yields a new array, or null where the Proxy wrote a null one.
				byte[] send = data.createByteArray();
				SmartCardError error = new SmartCardError();
				byte[] _result = this.transmit(cardHandle, send, error);
				reply.writeNoException();
				// A null result is written as a negative length, which the Proxy's createByteArray
				// turns back into null.
				reply.writeByteArray(_result);
				writeError(reply, error);
				return true;
			}
			case TRANSACTION_control: {
				data.enforceInterface(DESCRIPTOR);
				long cardHandle = data.readLong();
				int controlCode = data.readInt();
				byte[] send = data.createByteArray();
				SmartCardError error = new SmartCardError();
				byte[] _result = this.control(cardHandle, controlCode, send, error);
				reply.writeNoException();
				reply.writeByteArray(_result);
				writeError(reply, error);
				return true;
			}
			case TRANSACTION_getAttribute: {
				data.enforceInterface(DESCRIPTOR);
				long cardHandle = data.readLong();
				int attrId = data.readInt();
				SmartCardError error = new SmartCardError();
				byte[] _result = this.getAttribute(cardHandle, attrId, error);
				reply.writeNoException();
				reply.writeByteArray(_result);
				writeError(reply, error);
				return true;
			}
			case TRANSACTION_setAttribute: {
				data.enforceInterface(DESCRIPTOR);
				long cardHandle = data.readLong();
				int attrId = data.readInt();
				// Named attrData because a local called data would clash with the incoming Parcel
				// parameter.
				byte[] attrData = data.createByteArray();
				SmartCardError error = new SmartCardError();
				this.setAttribute(cardHandle, attrId, attrData, error);
				reply.writeNoException();
				writeError(reply, error);
				return true;
			}
			}
			// Codes outside this switch go to Binder.onTransact, which handles the platform's own
			// transactions and returns false for the rest.
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Writes the 1 marker and the error that every proxy method reads last.
		 */
		private static void writeError(Parcel reply, SmartCardError error) {
			// The Stub always writes 1, so the Proxy's nonzero test always passes and the error is
			// always read back.
			reply.writeInt(1);
			// Nothing follows the error, so the bytes written here must be exactly what
			// SmartCardError.readFromParcel consumes on the Proxy side.
			error.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
		}

		/**
		 * Client side proxy forwarding calls to the service. The reply holds the exception
		 * header, the result, the in/out protocol array where there is one, then the 1/0 marker
		 * and the error.
		 */
		private static class Proxy implements ISmartCard {
			/**
			 * Binder of the service; each call is one synchronous transact on it.
			 */
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			/**
			 * Not declared by ISmartCard; reports the token that every call writes first.
			 */
			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public long establishContext(int scope, IPBClientAlive clientAlive, SmartCardError error) throws RemoteException {
				// Both parcels come from the platform pool and go back in the finally block, even
				// when transact or readException throws.
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				long _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(scope);
					// Sends the binder of clientAlive, or null, for the Stub to rebuild with
					// IPBClientAlive.Stub.asInterface.
					_data.writeStrongBinder(((clientAlive != null)) ? (clientAlive.asBinder()) : (null));
					// Flags 0 make this a two-way call: the thread blocks until the service's
					// onTransact returns, and a dead service surfaces as RemoteException.
					mRemote.transact(Stub.TRANSACTION_establishContext, _data, _reply, 0);
					// Rethrows an exception the service reported in the reply header before any
					// result is read.
					_reply.readException();
					_result = _reply.readLong();
					// The error is read only when the marker is nonzero; otherwise the caller's
					// SmartCardError keeps whatever it held before the call.
					if (0 != _reply.readInt()) {
						error.readFromParcel(_reply);
					}
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public void releaseContext(long context, SmartCardError error) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeLong(context);
					// Void calls still wait for the reply, since the error arrives only in it.
					mRemote.transact(Stub.TRANSACTION_releaseContext, _data, _reply, 0);
					_reply.readException();
					if (0 != _reply.readInt()) {
						error.readFromParcel(_reply);
					}
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void cancel(long context, SmartCardError error) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeLong(context);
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

			@Override
			public String[] listReaders(long context, SmartCardError error) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				String[] _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeLong(context);
					mRemote.transact(Stub.TRANSACTION_listReaders, _data, _reply, 0);
					_reply.readException();
					// createStringArray gives null when the service wrote a null list, so callers
					// can receive null rather than an empty array.
					_result = _reply.createStringArray();
					if (0 != _reply.readInt()) {
						error.readFromParcel(_reply);
					}
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public int[] getStatusChange(long context, long timeout, int[] readerStates, String[] readerNames, SmartCardError error) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				int[] _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeLong(context);
					_data.writeLong(timeout);
					// Written as a copy. The Proxy never reads readerStates back, so the caller's
					// array is left as it was.
					_data.writeIntArray(readerStates);
					_data.writeStringArray(readerNames);
					mRemote.transact(Stub.TRANSACTION_getStatusChange, _data, _reply, 0);
					_reply.readException();
					// The new states arrive in a separate array that the service allocates.
					_result = _reply.createIntArray();
					if (0 != _reply.readInt()) {
						error.readFromParcel(_reply);
					}
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public long connect(long context, String readerName, int shareMode, int[] preferredProtocols, SmartCardError error) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				long _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeLong(context);
					_data.writeString(readerName);
					_data.writeInt(shareMode);
					_data.writeIntArray(preferredProtocols);
					mRemote.transact(Stub.TRANSACTION_connect, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readLong();
					// readIntArray overwrites preferredProtocols in place and throws a
					// RuntimeException when the echoed array's length differs from the caller's.
					_reply.readIntArray(preferredProtocols);
					if (0 != _reply.readInt()) {
						error.readFromParcel(_reply);
					}
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public long reconnect(long cardHandle, String readerName, int shareMode, int[] preferredProtocols, SmartCardError error) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				long _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeLong(cardHandle);
					_data.writeString(readerName);
					_data.writeInt(shareMode);
					_data.writeIntArray(preferredProtocols);
					mRemote.transact(Stub.TRANSACTION_reconnect, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readLong();
					// Same in-place overwrite of preferredProtocols as in connect.
					_reply.readIntArray(preferredProtocols);
					if (0 != _reply.readInt()) {
						error.readFromParcel(_reply);
					}
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public void disconnect(long cardHandle, int disposition, SmartCardError error) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeLong(cardHandle);
					// disposition is passed through unchanged; its meaning is left to the service.
					_data.writeInt(disposition);
					mRemote.transact(Stub.TRANSACTION_disconnect, _data, _reply, 0);
					_reply.readException();
					if (0 != _reply.readInt()) {
						error.readFromParcel(_reply);
					}
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void beginTransaction(long cardHandle, SmartCardError error) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeLong(cardHandle);
					mRemote.transact(Stub.TRANSACTION_beginTransaction, _data, _reply, 0);
					_reply.readException();
					if (0 != _reply.readInt()) {
						error.readFromParcel(_reply);
					}
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void endTransaction(long cardHandle, int disposition, SmartCardError error) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeLong(cardHandle);
					_data.writeInt(disposition);
					mRemote.transact(Stub.TRANSACTION_endTransaction, _data, _reply, 0);
					_reply.readException();
					if (0 != _reply.readInt()) {
						error.readFromParcel(_reply);
					}
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public byte[] status(long cardHandle, SmartCardError error) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				byte[] _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeLong(cardHandle);
					mRemote.transact(Stub.TRANSACTION_status, _data, _reply, 0);
					_reply.readException();
					// The status bytes come back as a new array, or as null if the service wrote
					// none.
					_result = _reply.createByteArray();
					if (0 != _reply.readInt()) {
						error.readFromParcel(_reply);
					}
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public byte[] transmit(long cardHandle, byte[] send, SmartCardError error) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				byte[] _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeLong(cardHandle);
					// A null send is written as a negative length and arrives in the service as
					// null.
					_data.writeByteArray(send);
					mRemote.transact(Stub.TRANSACTION_transmit, _data, _reply, 0);
					_reply.readException();
					_result = _reply.createByteArray();
					if (0 != _reply.readInt()) {
						error.readFromParcel(_reply);
					}
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public byte[] control(long cardHandle, int controlCode, byte[] send, SmartCardError error) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				byte[] _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeLong(cardHandle);
					// The control code is written before the payload, the order in which the Stub
					// reads them.
					_data.writeInt(controlCode);
					_data.writeByteArray(send);
					mRemote.transact(Stub.TRANSACTION_control, _data, _reply, 0);
					_reply.readException();
					_result = _reply.createByteArray();
					if (0 != _reply.readInt()) {
						error.readFromParcel(_reply);
					}
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public byte[] getAttribute(long cardHandle, int attrId, SmartCardError error) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				byte[] _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeLong(cardHandle);
					_data.writeInt(attrId);
					mRemote.transact(Stub.TRANSACTION_getAttribute, _data, _reply, 0);
					_reply.readException();
					_result = _reply.createByteArray();
					if (0 != _reply.readInt()) {
						error.readFromParcel(_reply);
					}
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public void setAttribute(long cardHandle, int attrId, byte[] data, SmartCardError error) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeLong(cardHandle);
					_data.writeInt(attrId);
					// data here holds the attribute bytes and is separate from the _data parcel.
					_data.writeByteArray(data);
					mRemote.transact(Stub.TRANSACTION_setAttribute, _data, _reply, 0);
					_reply.readException();
					// With no result to read, the marker follows the reply header directly.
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
