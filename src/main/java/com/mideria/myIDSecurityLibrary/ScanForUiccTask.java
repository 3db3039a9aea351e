/*
 * Runs on the AsyncTask worker thread. It creates an SEService whose callbacks run on its own
 * single-thread executor, then blocks on a latch until onConnected fires or ten seconds pass. On
 * success it wraps the first reader named with a "SIM" prefix and registers it. When the task is
 * cancelled, the service is not connected or no reader matches, it shuts down both the service and
 * the executor. doCancel opens the latch so the wait ends early.
 */
package com.mideria.myIDSecurityLibrary;

import android.content.Context;
import android.os.AsyncTask;
import android.se.omapi.Reader;
import android.se.omapi.SEService;
import android.util.Log;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Connects to the secure element service and registers the first UICC reader as an identity
 * source. Parameters: the context and the MyIDSecurityLibraryPrivate to register with.
 */
class ScanForUiccTask extends AsyncTask<Object, Void, Void>
{
	private static final long CONNECT_TIMEOUT_SECONDS = 10;

	private final CountDownLatch _connected = new CountDownLatch(1);

	@Override
	protected Void doInBackground(Object... params)
	{
		Context context = (Context) params[0];
		MyIDSecurityLibraryPrivate myIDSecurityLibraryPrivate = (MyIDSecurityLibraryPrivate) params[1];

		ExecutorService executor = Executors.newSingleThreadExecutor();
		SEService seService = new SEService(context, executor, new SEService.OnConnectedListener()
		{
			@Override
			public void onConnected()
			{
				_connected.countDown();
			}
		});

		try
		{
			// The await result is ignored: a timeout falls through to the isConnected check below,
			// which decides.
			_connected.await(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
		}
		catch (InterruptedException e)
		{
			// cancel(true) interrupts this thread, so doCancel can also land here; the checks
			// below still run.
			MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Interrupted whilst waiting for the secure element service");
		}

		if (isCancelled() || !seService.isConnected())
		{
			MyIDSecurityLibraryPrivate.log(Log.INFO, "Secure element service not connected");
			seService.shutdown();
			executor.shutdown();
			return null;
		}

		Reader uiccReader = null;
		for (Reader reader : seService.getReaders())
		{
			// The first matching reader in the order getReaders returns is used; any others are
			// ignored.
			if (reader.getName().startsWith("SIM"))
			{
				uiccReader = reader;
				break;
			}
		}
		if (uiccReader == null)
		{
			MyIDSecurityLibraryPrivate.log(Log.INFO, "No UICC reader found");
			seService.shutdown();
			executor.shutdown();
			return null;
		}

		MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Found UICC reader called: " + uiccReader.getName());
		// The service and executor are not shut down here, because the registered source keeps
		// using the service through SecureElementAPI.
		myIDSecurityLibraryPrivate.registerUiccIdentitySource(new UiccIdentitySource(new SecureElementAPI(seService, uiccReader)));
		return null;
	}

	/**
	 * Stops the scan, including a wait for the service connection.
	 */
	void doCancel()
	{
		cancel(true);
		// Counting down after cancel wakes a thread blocked in await at once. The latch starts at
		// 1, so any extra countDown has no effect.
		_connected.countDown();
	}
}
