/*
 * Tracks the smartcard terminal exposed by the MTK terminal library and keeps one TactivoUSBReader
 * registered with MyIDSecurityLibraryPrivate while such a terminal is attached. The constructor
 * checks that the manager package is installed and starts library initialisation. The initialized
 * callback then launches a background scan and registers a receiver for attach and detach
 * broadcasts. Attach broadcasts restart the scan when no reader is held, and detach broadcasts run
 * a task that clears the held name and closes the identity source. The held terminal name is
 * shared between tasks and written under a one-permit semaphore, and stop() keeps a later callback
 * from registering the receiver.
 */
package com.mideria.myIDSecurityLibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.galnevan.android.mtk.api.PBInitializedCallback;
import com.galnevan.android.mtk.api.mtksmartcardio.MTKTerminals;
import com.galnevan.android.mtk.api.smartcardio.CardException;
import com.galnevan.android.mtk.api.smartcardio.CardTerminal;
import com.galnevan.android.mtk.api.smartcardio.CardTerminals;
import com.galnevan.android.mtk.api.smartcardio.TerminalFactory;

import java.util.List;
import java.util.concurrent.Semaphore;

class TactivoMonitor implements PBInitializedCallback
{
	private BroadcastReceiver _broadcastReceiver;
	private Context _context;
	/**
	 * False when the manager package lookup fails. In that case initialisation is never started,
	 * and stop() skips the receiver and terminal cleanup.
	 */
	private boolean _tactivoManagerPresent;
	/**
	 * Cleared by stop(). An initialized() callback that arrives afterwards closes the terminals
	 * instead of scanning or registering.
	 */
	private boolean _performInitialisation;
	/**
	 * Set only once the receiver is registered. stop() closes the terminals only when this is
	 * true.
	 */
	private boolean _completedInitialisation;
	private MyIDSecurityLibraryPrivate _myIDSecurityLibraryPrivate;
	/**
	 * Fair, single-permit lock around writes of _tactivoDeviceName. It is created in
	 * initialized(), so a DeviceTask must not run before that callback.
	 */
	private Semaphore _semaphore;
	/**
	 * Name of the terminal whose reader is registered, or null when none is held. While it is
	 * non-null, no scan registers another reader.
	 */
	private String _tactivoDeviceName;
	private DeviceTask _scanTask;

	private void unregisterReceiver()
	{
		if (this._broadcastReceiver != null)
		{
			MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Unregistering Tactivo's BroadcastReceiver");
			this._context.unregisterReceiver(this._broadcastReceiver);
			// Cleared so that a later call from stop() or uninitialized() only logs, instead of
			// unregistering the same receiver again, which Android rejects with an
			// IllegalArgumentException.
			this._broadcastReceiver = null;
		}
		else
			MyIDSecurityLibraryPrivate.log(Log.DEBUG, "No Tactivo's BroadcastReceiver to unregister");
	}

	public TactivoMonitor(Context contextValue, MyIDSecurityLibraryPrivate myIDSecurityLibraryPrivateValue)
	{
		this._context = contextValue;
		this._myIDSecurityLibraryPrivate = myIDSecurityLibraryPrivateValue;
		this._tactivoManagerPresent = true;
		this._performInitialisation = true;
		this._completedInitialisation = false;

		PackageManager packageManager = this._context.getPackageManager ();
		try
		{
			// Only the NameNotFoundException matters here; the returned package info is discarded.
			packageManager.getPackageInfo ("com.galnevan.android.mtk.manager", PackageManager.GET_ACTIVITIES);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			MyIDSecurityLibraryPrivate.log (Log.INFO, "Check Tactivo Manager is installed");
			this._tactivoManagerPresent = false;
		}

		if (this._tactivoManagerPresent)
		{
			MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Started Tactivo initialisation");
			// Asynchronous: the library reports the outcome through the PBInitializedCallback
			// methods of this object.
			MTKTerminals.initialize (this._context, this);
		}
	}

	/**
	 * Background job whose single Boolean argument selects the action: true scans for a terminal,
	 * false releases the held one. cancel(false) only sets a flag, which the scan checks between
	 * steps.
	 */
	private class DeviceTask extends AsyncTask<Object, Void, Void> 
	{
		private void doCloseDevice ()
		{
			try {
				TactivoMonitor.this._semaphore.acquire ();
				TactivoMonitor.this._tactivoDeviceName = null;
				TactivoMonitor.this._semaphore.release ();
			}
			catch (InterruptedException e) 
			{
				MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Interrupted whilst waiting on semaphore[3]");
			}
			// Runs even if the wait was interrupted, so the identity source is closed whether or
			// not the name was cleared.
			TactivoMonitor.this._myIDSecurityLibraryPrivate.closeTactivoIdentitySource ();
		}

		private void doOpenDeviceScan ()
		{
			TerminalFactory tf = TerminalFactory.getDefault ();
			CardTerminals ct = tf.terminals ();

			if (!isCancelled ())
			{
				List<CardTerminal> list;

				try
				{
					list = ct.list ();
				}
				catch (CardException e)
				{
					MyIDSecurityLibraryPrivate.log(Log.ERROR, "Listing terminals threw exception: " + e.getMessage ());
					return;
				}

				// At most one terminal is registered per scan, because once the name is set the
				// next pass returns. With terminals A and B listed and nothing held, A is
				// registered and the loop exits on reaching B.
				for (CardTerminal terminal : list)
				{
					if (isCancelled ())
						return;

					// Unlocked pre-check that skips the lock when a reader is already held. The
					// same check is repeated under the lock below.
					if (TactivoMonitor.this._tactivoDeviceName != null)
					{
						MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Already got reader called: " + terminal.getName());
						return;
					}

					try 
					{
						TactivoMonitor.this._semaphore.acquire ();
					}
					catch (InterruptedException e) 
					{
						MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Interrupted whilst waiting on semaphore[2]");
						return;
					}

					// Rechecked because another task may have set the name while this one waited
					// for the permit.
					if (TactivoMonitor.this._tactivoDeviceName == null)
					{
						MyIDSecurityLibraryPrivate.log (Log.DEBUG, "Found reader called: " + terminal.getName ());
						TactivoMonitor.this._tactivoDeviceName = terminal.getName();
						TactivoUSBReader newReader = new TactivoUSBReader (TactivoMonitor.this._context, terminal, TactivoMonitor.this._tactivoDeviceName);
						TactivoMonitor.this._myIDSecurityLibraryPrivate.registerTactivoIdentitySource (newReader);
					}
					else
						MyIDSecurityLibraryPrivate.log (Log.DEBUG, "Reader instance got set whilst we were waiting");

					TactivoMonitor.this._semaphore.release ();
				}
			}
		}

		@Override
		public Void doInBackground(Object... params)
		{
			if (!isCancelled ())
			{
				// Unboxing params[0] assumes that the caller passes exactly one Boolean, as every
				// executeOnExecutor call in this class does.
				if ((Boolean)params[0])
					doOpenDeviceScan ();
				else
					doCloseDevice ();
			}

			return null;
		}
	}

	@Override
	public void initializationFailed ()
	{
		MyIDSecurityLibraryPrivate.log (Log.INFO, "Initialization of the Tactivo Manager failed - check its app is installed");
		// Initialisation failed, so the library is closed at once and neither a scan nor a
		// receiver is set up.
		MTKTerminals.close ();
	}

	@Override
	public void initialized ()
	{
		this._tactivoDeviceName = null;
		this._semaphore = new Semaphore (1, true);

		if (this._performInitialisation)
		{
			this._scanTask = new DeviceTask ();
			// The initial scan picks up a terminal that was already attached before any broadcast
			// arrives.
			this._scanTask.executeOnExecutor (AsyncTask.THREAD_POOL_EXECUTOR, true);

			BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent)
				{
					MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Entering Tactivo's BroadcastReceiver's onReceive");
					String action = intent.getAction();
					if (action.equals("com.galnevan.android.mtk.DEVICE_ATTACHED"))
					{
						// Only act on Tactivo smartcard devices
						int deviceType = intent.getIntExtra("type", -1);
						if (deviceType == 1 || deviceType == 3)
						{
							MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Attached Tactivo smartcard device ID: " + intent.getIntExtra("id", -1));
							if (TactivoMonitor.this._tactivoDeviceName == null)
							{
								// The previous scan is cancelled before its replacement is stored,
								// so _scanTask always refers to the newest scan.
								TactivoMonitor.this._scanTask.cancel(false);
								TactivoMonitor.this._scanTask = new DeviceTask();
								TactivoMonitor.this._scanTask.executeOnExecutor (AsyncTask.THREAD_POOL_EXECUTOR, true);
							}
						}
					}
					else if (action.equals("com.galnevan.android.mtk.DEVICE_DETACHED"))
					{
						int deviceType = intent.getIntExtra("type", -1);
						if (deviceType == 1 || deviceType == 3)
						{
							MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Detached Tactivo smartcard device ID: " + intent.getIntExtra("id", -1));
							// The scan stops at its next isCancelled check. The close runs as a
							// separate task and is not stored in _scanTask, so a later attach
							// cancels only scans.
							TactivoMonitor.this._scanTask.cancel(false);
							// Always close regardless of whether _tactivoDeviceName is set
							DeviceTask upToDateTask = new DeviceTask();
							upToDateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false);
						}
					}
				}
			};

			IntentFilter attachedIntentFilter = new IntentFilter();
			attachedIntentFilter.addAction("com.galnevan.android.mtk.DEVICE_DETACHED");
			attachedIntentFilter.addAction("com.galnevan.android.mtk.DEVICE_ATTACHED");

			// The _performInitialisation check stops us registering a BroadcastReceiver after stop()
			if (this._performInitialisation)
			{
				this._context.registerReceiver (broadcastReceiver, attachedIntentFilter);
				// The field is set only after registration, so unregisterReceiver only acts on a
				// receiver that was actually registered.
				this._broadcastReceiver = broadcastReceiver;
				if (this._performInitialisation)
				{
					this._completedInitialisation = true;
					MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Tactivo's completed initialisation");
				}
			}
		}
		else
			MTKTerminals.close ();
	}

	/**
	 * Can run before or after initialized(). It releases the receiver if one is present and closes
	 * the terminals only when initialisation completed. It then clears _performInitialisation so
	 * that a later callback closes the library instead.
	 */
	public void stop()
	{
		if (this._tactivoManagerPresent)
		{
			unregisterReceiver();
			if (this._completedInitialisation)
				MTKTerminals.close();
		}
		this._performInitialisation = false;
	}

	@Override
	public void uninitialized()
	{
		MyIDSecurityLibraryPrivate.log(Log.DEBUG, "The Tactivo Manager has become uninitialized");
		// Only the receiver is dropped; the held name and any registered reader stay as they are.
		unregisterReceiver ();
	}
}
