/*
 * Declares a Binder contract with two template verification calls, each returning a boolean and
 * filling a caller-supplied BiometryErrorCode. On the service side, Stub.onTransact unpacks each
 * call from a Parcel, runs the abstract method and writes the result and error code back. On the
 * client side, Proxy packs the same arguments in the same order, blocks on transact and reads the
 * reply. asInterface decides which path a caller gets. The transaction codes, the descriptor and
 * the field order in each Parcel must match exactly between Proxy and onTransact.
 */
package com.galnevan.android.mtk.biometrics;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * The internal Biometry Verifier interface for IPC.
 */
public interface IPBBiometryVerifier extends IInterface {

  /**
   * Local-side IPC implementation stub class.
   */
  public static abstract class Stub extends Binder implements IPBBiometryVerifier {

    /**
     * Interface token: Proxy writes it first in every request, enforceInterface rejects a request
     * carrying any other token, and asInterface looks up a local implementation by it.
     */
    private static final String DESCRIPTOR = "com.galnevan.android.mtk.biometrics.IPBBiometryVerifier";

    /**
     * Codes are offsets from FIRST_CALL_TRANSACTION; the Proxy and the onTransact switch must use
     * the same value for each method.
     */
    static final int TRANSACTION_verifyTemplate = (IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_verifyTemplateSmartcard = (IBinder.FIRST_CALL_TRANSACTION + 1);

    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    /**
     * Cast an IBinder object into an com.galnevan.android.mtk.biometrics.IPBBiometryVerifier interface, generating a proxy if
     * needed.
     */
    public static IPBBiometryVerifier asInterface(IBinder obj) {
      if ((obj == null)) {
        return null;
      }
      // When the binder belongs to a Stub in this process, the object attached in the constructor
      // comes back, and calls skip Parcel marshalling entirely; otherwise a Proxy is built.
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin != null) && (iin instanceof IPBBiometryVerifier))) {
        return ((IPBBiometryVerifier) iin);
      }
      return new Proxy(obj);
    }

    @Override
    public IBinder asBinder() {
      return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      switch (code) {
        case INTERFACE_TRANSACTION: {
          reply.writeString(DESCRIPTOR);
          return true;
        }
        case TRANSACTION_verifyTemplate: {
          // Rejects the request if its interface token is not DESCRIPTOR, before any argument is
          // read.
          data.enforceInterface(DESCRIPTOR);
          PBBiometryTemplate _arg0;
          // Each nullable Parcelable is preceded by an int flag: 0 means null with nothing
          // following, and nonzero means the object's fields follow.
          if ((0 != data.readInt())) {
            _arg0 = PBBiometryTemplate.CREATOR.createFromParcel(data);
          } else {
            _arg0 = null;
          }
          PBBiometryTemplate _arg1;
          if ((0 != data.readInt())) {
            _arg1 = PBBiometryTemplate.CREATOR.createFromParcel(data);
          } else {
            _arg1 = null;
          }
          java.lang.String _arg2;
          _arg2 = data.readString();
          BiometryErrorCode _arg3;
          // errorCode is output only: a fresh object is created here, so nothing the caller put in
          // its BiometryErrorCode reaches the implementation.
          _arg3 = new BiometryErrorCode();
          boolean _result = this.verifyTemplate(_arg0, _arg1, _arg2, _arg3);
          // Reply layout is: exception marker, result as 0 or 1, presence flag, error code. Proxy
          // reads the fields in this same order.
          reply.writeNoException();
          reply.writeInt(((_result) ? (1) : (0)));
          // _arg3 was just assigned a new object, so this branch always writes flag 1 followed by
          // the error code.
          if ((_arg3 != null)) {
            reply.writeInt(1);
            _arg3.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          } else {
            reply.writeInt(0);
          }
          return true;
        }
        case TRANSACTION_verifyTemplateSmartcard: {
          data.enforceInterface(DESCRIPTOR);
          PBBiometryTemplate _arg0;
          if ((0 != data.readInt())) {
            _arg0 = PBBiometryTemplate.CREATOR.createFromParcel(data);
          } else {
            _arg0 = null;
          }
          PBBiometryFinger _arg1;
          if ((0 != data.readInt())) {
            _arg1 = PBBiometryFinger.CREATOR.createFromParcel(data);
          } else {
            _arg1 = null;
          }
          java.lang.String _arg2;
          _arg2 = data.readString();
          BiometryErrorCode _arg3;
          _arg3 = new BiometryErrorCode();
          boolean _result = this.verifyTemplateSmartcard(_arg0, _arg1, _arg2, _arg3);
          reply.writeNoException();
          reply.writeInt(((_result) ? (1) : (0)));
          if ((_arg3 != null)) {
            reply.writeInt(1);
            _arg3.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          } else {
            reply.writeInt(0);
          }
          return (true);
        }
      }
      // Codes not handled above, such as unknown numbers, go to the Binder default handling.
      return super.onTransact(code, data, reply, flags);
    }

    private static class Proxy implements IPBBiometryVerifier {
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
      public boolean verifyTemplate(PBBiometryTemplate enrolledTemplate, PBBiometryTemplate toVerifyTemplate, java.lang.String privatePassword, BiometryErrorCode errorCode) throws RemoteException {
        // Both parcels come from the pool and are recycled in finally, even when transact or
        // readException throws.
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          if ((enrolledTemplate != null)) {
            _data.writeInt(1);
            enrolledTemplate.writeToParcel(_data, 0);
          } else {
            _data.writeInt(0);
          }
          if ((toVerifyTemplate != null)) {
            _data.writeInt(1);
            toVerifyTemplate.writeToParcel(_data, 0);
          } else {
            _data.writeInt(0);
          }
          _data.writeString(privatePassword);
          mRemote.transact(Stub.TRANSACTION_verifyTemplate, _data, _reply, 0);
          // Rethrows an exception the service recorded in the reply before any result field is
          // read.
          _reply.readException();
          _result = (0 != _reply.readInt());
          if ((0 != _reply.readInt())) {
            // The caller's errorCode is updated in place; a null errorCode throws
            // NullPointerException here once the service sends the flag.
            errorCode.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      @Override
      public boolean verifyTemplateSmartcard(PBBiometryTemplate toVerifyTemplate, PBBiometryFinger finger, java.lang.String privatePassword, BiometryErrorCode errorCode) throws RemoteException {
        final Parcel _data = Parcel.obtain();
        final Parcel _reply = Parcel.obtain();
        final boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);

          if (toVerifyTemplate != null) {
            _data.writeInt(1);
            toVerifyTemplate.writeToParcel(_data, 0);
          } else {
            _data.writeInt(0);
          }

          if (finger != null) {
            _data.writeInt(1);
            finger.writeToParcel(_data, 0);
          } else {
            _data.writeInt(0);
          }

          _data.writeString(privatePassword);

          // Flags 0 makes this a two-way call that blocks until the service writes the reply.
          mRemote.transact(TRANSACTION_verifyTemplateSmartcard, _data, _reply, 0);
          _reply.readException();
          _result = (0 != _reply.readInt());
          if ((0 != _reply.readInt())) {
            errorCode.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }

        return _result;
      }
    }
  }

  @SuppressWarnings("javadoc")
  public boolean verifyTemplate(PBBiometryTemplate enrolledTemplate, PBBiometryTemplate toVerifyTemplate, java.lang.String privatePassword, BiometryErrorCode errorCode)
      throws RemoteException;

  @SuppressWarnings("javadoc")
  public boolean verifyTemplateSmartcard(PBBiometryTemplate toVerifyTemplate, PBBiometryFinger finger, java.lang.String privatePassword, BiometryErrorCode errorCode)
      throws RemoteException;
}
