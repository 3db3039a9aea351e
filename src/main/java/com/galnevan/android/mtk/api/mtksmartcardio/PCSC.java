package com.galnevan.android.mtk.api.mtksmartcardio;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.galnevan.android.mtk.PBLog;
import com.galnevan.android.mtk.api.PBInitializedCallback;
import com.galnevan.android.mtk.api.PBSecurity;
import com.galnevan.android.mtk.api.smartcardio.CardException;
import com.galnevan.android.mtk.biometrics.IPBClientAlive;
import com.galnevan.android.mtk.smartcard.ISmartCard;
import com.galnevan.android.mtk.smartcard.SmartCardError;

import java.util.ArrayList;

/**
 * Interface to the smart card service. It hides the setup of intents, bindService() etc.
 * For documentation of the methods, check the ISmartCard interface or the documentation on the
 * SCardXXX calls.
 */
public final class PCSC {

	/**
	 * Passed to establishContext once the service binds.
	 */
	public static int SCOPE_SYSTEM = 0x00000002;

	private Context context = null;
	private int scope = 0; // Use PCSCService constant

	protected long pcscContext = 0;
	private ISmartCard smartCardService = null;

	/**
	 * CONNECTING until the bind completes, ONLINE once a context is established, and OFFLINE after
	 * a disconnect. DEAD follows a bind failure, a context failure or close().
	 */
	protected enum State {
		OFFLINE, CONNECTING, ONLINE, DEAD;
	}
	protected volatile State state = State.OFFLINE;

	private ArrayList<PBInitializedCallback> callbacks = new ArrayList<PBInitializedCallback>();

	/**
	 * Register to get notifications about when the connection is established or lost.
	 *
	 * @param callback The callback containing the methods to execute
	 */
	void registerCallback(PBInitializedCallback callback ) {
		callbacks.add(callback);
	}

	/**
	 * Unregister from getting notifications about when the connection is established or lost.
	 *
	 * @param callback The callback containing the methods which were executed
	 */
	void unregisterCallback(PBInitializedCallback callback) {
		if (callback != null)
			callbacks.remove(callback);
	}

	/**
	 * Guards the wait and notify between waitConnected() and the service connection callbacks.
	 */
	private transient Object serviceConnectionLock = new Object();

	IPBClientAlive clientAliveCallback = new IPBClientAlive.Stub() {
	};

	public PCSC(Context applicationContext, int establishContextScope) {
		this(applicationContext, establishContextScope, null);
	}

	/**
	 * Construction of the PCSC object. This object will be used when connecting to the smart card service, i.e. the {@link MTKTerminals} object.
	 *
	 * @param applicationContext The Android application context.
	 * @param establishContextScope The scope which will be used when calling {@link PCSC#establishContext()} once the connection to the smart card service is established.
	 * @param callback The callback containing the methods which will be called with the status of establishing a connection to the smart card service
	 */
	public PCSC(Context applicationContext, int establishContextScope, PBInitializedCallback callback) {
		context = applicationContext;
		scope = establishContextScope;

		if (callback != null) {
			registerCallback(callback);
		}

		state = State.CONNECTING;

		// Setup the Smart Card connection
		try {
			// If no service matches, resolveService returns null. The resulting exception is
			// caught below and marks the object DEAD.
			Intent intent = new Intent("com.galnevan.android.intent.SmartCardService");
			ResolveInfo resolveInfo = applicationContext.getPackageManager().resolveService(intent, 0);
			intent.setComponent(new ComponentName(resolveInfo.serviceInfo.packageName, resolveInfo.serviceInfo.name));
			boolean success = applicationContext.bindService(intent, connection, Context.BIND_AUTO_CREATE);
			if (!success) {
				PBLog.logE("MTKA API", "PCSC:Failed to bind service!");
				state = State.DEAD;
			}
		} catch (Exception e) {
			PBLog.logE("MTKA API", "PCSC:Failed to bind service!", e);
			state = State.DEAD;
		}

		// On failure every registered callback hears initializationFailed, then only the one
		// passed here is removed.
		if (state == State.DEAD) {
			for (PBInitializedCallback pbInitializedCallback : callbacks) {
				pbInitializedCallback.initializationFailed();
			}
			unregisterCallback(callback);
		}
	}

	/**
	 * Use to validate a PCSC connection to the smart card service.
	 *
	 * @param pcsc PCSC connection object to use.
	 * @throws CardException
	 */
	static void validatePCSC(PCSC pcsc) throws CardException {
		if (null == pcsc) {
			throw new CardException("MTKTerminals not properly initialized / service handler object is null", 0x8010001d);
		} else if (pcsc.state == State.CONNECTING) {
			try {
				pcsc.waitConnected();
			} catch (PCSCException e) {
				throw new CardException("Failed while waiting for service", e, e.code);
			}
		} else if (pcsc.state != State.ONLINE) {
			throw new CardException("The client is no longer connected to the smart card service", 0x8010001d);
		}
	}

	private ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Security check on the bound service
			// If it is declared genuine, proceed to establish the smart card context
			if (!PBSecurity.isServiceGenuine(context, className)) {
				// A service that fails the check is treated as a disconnect: it is unbound,
				// listeners are told uninitialized and cleared, waiters are woken, and the binder
				// is never stored.
				onServiceDisconnected(className);
				return;
			}

			smartCardService = ISmartCard.Stub.asInterface(service);

			PBLog.logD("MTKA API", "PCSC:onServiceConnected()");

			try {
				pcscContext = establishContext();
			} catch (PCSCException e) {
				// Waiters are woken so waitConnected() sees DEAD and throws; listeners hear
				// initializationFailed.
				state = State.DEAD;
				synchronized(serviceConnectionLock){
					serviceConnectionLock.notifyAll();
				}
                e.printStackTrace();
				for (PBInitializedCallback pbInitializedCallback : new ArrayList<PBInitializedCallback>(callbacks)) {
					pbInitializedCallback.initializationFailed();
				}
                return;
			}

			// ONLINE must be set before notifyAll so woken waiters pass the recheck in
			// waitConnected().
			state = State.ONLINE;
			synchronized(serviceConnectionLock){
				serviceConnectionLock.notifyAll();
			}
			// Notify the listeners on this thread; a copy, as a listener may close this object
			for (PBInitializedCallback pbInitializedCallback : new ArrayList<PBInitializedCallback>(callbacks)) {
				pbInitializedCallback.initialized();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Listeners are cleared below, so a later reconnect notifies none registered before.
			state = State.OFFLINE;
			smartCardService = null;
			synchronized(serviceConnectionLock){
				serviceConnectionLock.notifyAll();
			}
			context.unbindService(connection);
			PBLog.logD("MTKA API", "PCSC:onServiceDisconnected()");
			for (PBInitializedCallback pbInitializedCallback : callbacks) {
				pbInitializedCallback.uninitialized();
			}

			callbacks.clear();
			pcscContext = 0;
		}
	};

	/**
	 * @see ISmartCard
	 */
	void beginTransaction(long cardHandle) throws PCSCException {
		// Each wrapper turns a RemoteException, or an error reported through SmartCardError, into
		// a PCSCException.
		SmartCardError error = new SmartCardError();
		try {
			smartCardService.beginTransaction(cardHandle, error);
		} catch (RemoteException e) {
			PCSCException.throwIt(e);
		}
		PCSCException.throwIf(error);
	}

	/**
	 * @see ISmartCard
	 */
	void cancel() throws PCSCException {
		SmartCardError error = new SmartCardError();
		try {
			smartCardService.cancel(pcscContext, error);
		} catch (RemoteException e) {
			PCSCException.throwIt(e);
		}
		PCSCException.throwIf(error);
	}

	/**
	 * Closes the connection to the smart card service.
	 */
	public void close() {
		try {
			// Any error releasing the context is ignored so unbinding and notification still
			// happen.
			releaseContext();
		} catch (Exception e) {
			// Releasing the context is best effort
		}

		try {
			// unbindService throws if the connection is not bound, e.g. after
			// onServiceDisconnected has already unbound it.
			context.unbindService(connection);
		} catch (Exception e) {
			PBLog.logD("MTKA API", "unbindService failed", e);
		}

		// DEAD makes validatePCSC reject every later call on this object.
		state = State.DEAD;
		synchronized(serviceConnectionLock){
			serviceConnectionLock.notifyAll();
		}

		for (PBInitializedCallback pbInitializedCallback : callbacks) {
			pbInitializedCallback.uninitialized();
		}
		callbacks.clear();
	}

	/**
	 * @see ISmartCard
	 */
	long connect(String cardName, int shareMode, int[] preferredProtocols) throws PCSCException {
		SmartCardError error = new SmartCardError();
		long rc = 0;
		try {
			rc = smartCardService.connect(pcscContext, cardName, shareMode, preferredProtocols, error);
		} catch (RemoteException e) {
			PCSCException.throwIt(e);
		}
		PCSCException.throwIf(error);
		return rc;
	}

	/**
	 * @see ISmartCard
	 */
	byte[] control(long cardHandle, int ioControlCode, byte[] sendBuffer) throws PCSCException {
		SmartCardError error = new SmartCardError();
		byte[] rc = null;
		try {
			rc = smartCardService.control(cardHandle, ioControlCode, sendBuffer, error);
		} catch (RemoteException e) {
			PCSCException.throwIt(e);
		}
		PCSCException.throwIf(error);
		return rc;
	}

	/**
	 * @see ISmartCard
	 */
	void disconnect(long cardHandle, int disposition) throws PCSCException {
		SmartCardError error = new SmartCardError();
		try {
			smartCardService.disconnect(cardHandle, disposition, error);
		} catch (RemoteException e) {
			PCSCException.throwIt(e);
		}
		PCSCException.throwIf(error);
	}

	/**
	 * @see ISmartCard
	 */
	void endTransaction(long cardHandle, int disposition) throws PCSCException {
		SmartCardError error = new SmartCardError();
		try {
			smartCardService.endTransaction(cardHandle, disposition, error);
		} catch (RemoteException e) {
			PCSCException.throwIt(e);
		}
		PCSCException.throwIf(error);
	}

	/**
	 * @see ISmartCard
	 */
	protected long establishContext() throws PCSCException {
		SmartCardError error = new SmartCardError();
		long rc = 0;
		try {
			rc = smartCardService.establishContext(scope, clientAliveCallback, error);
		} catch (RemoteException e) {
			PCSCException.throwIt(e);
		}
		PCSCException.throwIf(error);
		PBLog.logD("MTKA API", String.format("CONTEXT ID 0x%08x", rc));
		return rc;
	}

	/**
	 * @see ISmartCard
	 */
	byte[] getAttribute(long cardHandle, int attrId) throws PCSCException {
		SmartCardError error = new SmartCardError();
		byte[] rc = null;
		try {
			rc = smartCardService.getAttribute(cardHandle, attrId, error);
		} catch (RemoteException e) {
			PCSCException.throwIt(e);
		}
		PCSCException.throwIf(error);
		return rc;
	}

	/**
	 * @see ISmartCard
	 */
	int[] getStatusChange(long timeout, int[] nfcStates, String[] nfcName) throws PCSCException {
		SmartCardError error = new SmartCardError();
		int[] rc = null;
		try {
			rc = smartCardService.getStatusChange(pcscContext, timeout, nfcStates, nfcName, error);
		} catch (RemoteException e) {
			PCSCException.throwIt(e);
		}
		PCSCException.throwIf(error);
		return rc;
	}

	public boolean isConnected() {
		return (state == State.ONLINE);
	}

	/**
	 * @see ISmartCard
	 */
	String[] listReaders() throws PCSCException {
		SmartCardError error = new SmartCardError();
		String[] rc = null;
		try {
			rc = smartCardService.listReaders(pcscContext, error);
		} catch (RemoteException e) {
			PCSCException.throwIt(e);
		}
		PCSCException.throwIf(error);
		return rc;
	}

	/**
	 * @see ISmartCard
	 */
	long reconnect(long cardHandle, String nfcName, int mode, int[] preferredProtocol) throws PCSCException {
		SmartCardError error = new SmartCardError();
		long rc = 0;
		try {
			rc = smartCardService.reconnect(cardHandle, nfcName, mode, preferredProtocol, error);
		} catch (RemoteException e) {
			PCSCException.throwIt(e);
		}
		PCSCException.throwIf(error);
		return rc;
	}

	/**
	 * @see ISmartCard
	 */
	protected void releaseContext() throws PCSCException {
		SmartCardError error = new SmartCardError();
		try {
			smartCardService.releaseContext(pcscContext, error);
		} catch (RemoteException e) {
			PCSCException.throwIt(e);
		}
		PCSCException.throwIf(error);
	}

	/**
	 * @see ISmartCard
	 */
	void setAttribute(long cardHandle, int attrId, byte[] data) throws PCSCException {
		SmartCardError error = new SmartCardError();
		try {
			smartCardService.setAttribute(cardHandle, attrId, data, error);
		} catch (RemoteException e) {
			PCSCException.throwIt(e);
		}
		PCSCException.throwIf(error);
	}

	/**
	 * @see ISmartCard
	 */
	byte[] status(long cardHandle) throws PCSCException {
		SmartCardError error = new SmartCardError();
		byte[] rc = null;
		try {
			rc = smartCardService.status(cardHandle, error);
		} catch (RemoteException e) {
			PCSCException.throwIt(e);
		}
		PCSCException.throwIf(error);
		return rc;
	}

	/**
	 * @see ISmartCard
	 */
	byte[] transmit(long cardHandle, byte[] send) throws PCSCException {
		SmartCardError error = new SmartCardError();
		byte[] rc = null;
		try {
			rc = smartCardService.transmit(cardHandle, send, error);
		} catch (RemoteException e) {
			PCSCException.throwIt(e);
		}
		PCSCException.throwIf(error);
		return rc;
	}

	/**
	 * Wait for a connection to the connection service to be established successfully
	 *
	 * @throws PCSCException if the service is already in a dead state
	 */
	public void waitConnected() throws PCSCException {

		// Service connection callbacks arrive on the main thread, so blocking it here would keep
		// the connection from ever completing.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			PBLog.logI("MTKA API", "waitConnected() was called on the main/UI thread!");
			throw new IllegalThreadStateException("waitConnected() cannot be called on the main thread!");
		}
		if (state != State.ONLINE) {
			if (state == State.DEAD) {
				throw new PCSCException(0x8010001d);
			}
			synchronized(serviceConnectionLock){
				try {
					// Woken by either connection outcome or close(); the state is checked under
					// the lock so a notify sent before the wait is not missed.
					while (state == State.CONNECTING) {
						serviceConnectionLock.wait();
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if (state != State.ONLINE) {
				throw new PCSCException(0x8010001d);
			}
		}
	}
}
