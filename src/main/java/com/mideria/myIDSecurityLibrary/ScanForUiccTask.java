package com.mideria.myIDSecurityLibrary;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import org.a.a.b;
import org.a.a.d;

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
		d seService = new d(context, executor, new d.a()
		{
			@Override
			public void a(d service)
			{
				_connected.countDown();
			}
		});

		try
		{
			_connected.await(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
		}
		catch (InterruptedException e)
		{
			MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Interrupted whilst waiting for the secure element service");
		}

		if (isCancelled() || !seService.b())
		{
			MyIDSecurityLibraryPrivate.log(Log.INFO, "Secure element service not connected");
			seService.c();
			executor.shutdown();
			return null;
		}

		b[] readers = seService.a();
		if (readers.length == 0)
		{
			MyIDSecurityLibraryPrivate.log(Log.INFO, "No UICC reader found");
			seService.c();
			executor.shutdown();
			return null;
		}

		MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Found UICC reader called: " + readers[0].a());
		myIDSecurityLibraryPrivate.registerUiccIdentitySource(new UiccIdentitySource(new SecureElementAPI(seService, readers[0])));
		return null;
	}

	/**
	 * Stops the scan, including a wait for the service connection.
	 */
	void doCancel()
	{
		cancel(true);
		_connected.countDown();
	}
}
