/*
 * Sends SOAP bodies as UTF-8 HTTP POSTs through HttpURLConnection, reporting each request and
 * response to native code, which also supplies a sequence number. Each call records whether
 * communication succeeded, turns failures into error codes (SSL handshake, no network) and, unless
 * told to yield, then blocks until no other thread holds the busy flag. The constructor installs
 * one CookieManager as the process-wide cookie handler, so every HttpURLConnection in the process
 * shares its cookies. cancel() may run on another thread: it disconnects the connection in use and
 * releases any blocked sender. Retry callbacks are passed through to the host application.
 */
package com.mideria.mcm;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.mideria.i18n.TranslateHelper;
import com.mideria.logging.LoggerAndroid;
import com.mideria.smartcard.ILogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.SSLHandshakeException;

public class HostHttp
{
	private CookieManager cookieManager;

	/**
	 * lastStatus follows commsStatus after every request except GetSettingsAndPolicies ones,
	 * because the guarded assignment is a no-op when the two already match.
	 */
	private HostThread.CommsState lastStatus = HostThread.CommsState.CommsFail;
	private HostThread.CommsState commsStatus = HostThread.CommsState.CommsFail;

	private Lock lock = new ReentrantLock();
	private Condition busyCondition = lock.newCondition();
	/**
	 * Guarded by lock; busyCondition is signalled when busy is cleared.
	 */
	private boolean busy = false;

	// The connection of the request being sent, so cancel() can abort it from another thread
	private volatile HttpURLConnection activeConnection;

	private HostThread hostThread;
	private ILogger logger;
	private Context context;

	public HostHttp(HostThread hostThread, ILogger logger, Context context)
	{
		this.hostThread = hostThread;
		this.logger = logger;
		this.context = context;

	    // A null store means CookieManager uses its own in-memory store, and ACCEPT_ALL keeps
	    // every cookie that servers send.
	    cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
	    CookieHandler.setDefault(cookieManager);
	}
	
    /**
     * Uses the host thread from HostThreadWrapper, not the one passed to the constructor.
     */
    private void logException(Exception ex)
    {
    	LoggerAndroid androidLogger = HostThreadWrapper.getInstance().getHostThread().getAndroidLogger();
    	androidLogger.logToDiagnosticLog(androidLogger.getTimeStamp() + "\tException caught in networking code: " + ex.getMessage() + "\n");
    }

	private boolean isSuccessCode(int code)
	{
		// Any status from 200 to 299 inclusive counts as success.
		return (code >= HttpURLConnection.HTTP_OK) && (code <= 299);
	}

	/**
	 * Only SSL handshake failures are broadcast, as a local "NetworkExceptionNotification" intent
	 * with a fixed code, translated texts and HTTP status "0"; other exceptions send nothing.
	 */
	private void broadcastSslError(Exception ex)
	{
		Intent intent = null;
		if (ex instanceof SSLHandshakeException)
		{
			intent = new Intent("NetworkExceptionNotification");
			intent.putExtra("ErrorCode", "IA10046");
			intent.putExtra("CaptionText", TranslateHelper.getTranslationOrDefault(HostThreadWrapper.getInstance().getHostThread(), "2000031"));
			intent.putExtra("DetailMessage", TranslateHelper.getTranslationOrDefault(HostThreadWrapper.getInstance().getHostThread(), "2000030"));
			intent.putExtra("HTTPStatus", "0");
		}
		if (intent != null)
		{
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		}
	}
	
	/**
	 * Returns 0 when any network reports connected, or when the API level is below Lollipop so no
	 * check runs; otherwise it returns -1009. A NullPointerException while scanning, such as a
	 * network with no info, counts as not connected.
	 */
	private int checkNetwork()
	{
		int retVal = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			boolean connected = false;
			try
			{
				Network networks[] = manager.getAllNetworks();
				for (Network net : networks)
				{
					if (manager.getNetworkInfo(net).isConnected())
					{
						connected = true;
						break;
					}
				}
			}
			catch (NullPointerException e)
			{
				connected = false;
			}

			if (connected)
			{
				retVal = 0;
			}
			else
			{
				retVal = -1009;
				Log.i("com.mideria.mcm", "No active network connection (maybe check WiFi?)");
				HostThreadWrapper.getInstance().getHostThread().getAndroidLogger().logToDiagnosticLog("No active network connection (maybe check WiFi?)");
			}
		}
		return retVal;
	}

	// SendRequest entry point
    public SendSoapResult sendSoapRequest(String soapRequest, String serviceURL)
    {
    	SendSoapResult result = new SendSoapResult();
    	
    	boolean doSendError = true;
    	String logMsg = null;
    	String incomingHeaders = null;
    	HttpURLConnection connection = null;
    	boolean yield = false;
    	boolean getSettings =  false;
    	
    	try
    	{
    		URL url = new URL(serviceURL);
    		connection = (HttpURLConnection) url.openConnection();
    		activeConnection = connection;
    		connection.setConnectTimeout(20000);
    		connection.setReadTimeout(20000);
    		connection.setDoOutput(true);

    		// Request types are found by substring search of the SOAP text, so any body containing
    		// these words matches.
    		getSettings = soapRequest.indexOf("GetSettingsAndPolicies") != -1;
    		yield = soapRequest.indexOf("GetJobs") != -1; // Don't wait for initialisation to complete.

    		connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
    		// The length is counted in UTF-8 bytes, not chars; a body of "é" gives 2.
    		connection.setRequestProperty("Content-Length", Integer.toString(soapRequest.getBytes(Charset.forName("UTF-8")).length));
    		connection.setRequestProperty("User-Agent", "MyID Identity Agent Android/" + hostThread.getClientName());

    		connection.setRequestProperty("X-MyID-SequenceNumber", String.valueOf(getMessageNumber()));

    		connection.setRequestMethod("POST");

    		String outgoingHeaders = connection.getRequestProperties().entrySet().toString();
    		// Native code is told of the request before the body is written, with headers and
    		// cookies as they stand at that moment.
    		notifySentMessage(serviceURL, cookieManager.getCookieStore().getCookies().toString(), outgoingHeaders, soapRequest);

    		OutputStream os = connection.getOutputStream();
    		OutputStreamWriter writer = new OutputStreamWriter(os, Charset.forName("UTF-8"));
    		writer.write(soapRequest);
    		writer.flush();
    		writer.close();

    		result.responseStatusCode = connection.getResponseCode();

    		incomingHeaders = connection.getHeaderFields().toString();

    		if (isSuccessCode(result.responseStatusCode))
    		{
    			InputStream inputStream = connection.getInputStream();
    			InputStreamReader inputStreamReader = new InputStreamReader(inputStream, Charset.forName("UTF-8"));
    			BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

    			StringBuilder sb = new StringBuilder();
    			String line;

    			while ((line = bufferedReader.readLine()) != null)
    			{
    				sb.append(line);
    				sb.append("\n");
    			}
    			result.response = sb.toString();

    			inputStreamReader.close();
    			bufferedReader.close();
    			commsStatus = HostThread.CommsState.CommsOk;
    		}
    		else
    		{
    			commsStatus = HostThread.CommsState.CommsFail;
    		}

    		doSendError = false;
    	}
    	catch (SSLHandshakeException ex)
    	{
    		logMsg = ex.getMessage();
    		commsStatus = HostThread.CommsState.CommsFail;
    		logException(ex);
    		broadcastSslError(ex);
    		result.responseErrorCode = -1202;
    		doSendError = false;
    	}
    	catch (IOException ex)
    	{
    		logMsg = ex.getMessage();
    		commsStatus = HostThread.CommsState.CommsFail;
    		logException(ex);
    	}
    	finally
    	{
    		if (connection != null)
    		{
    			connection.disconnect();
    		}
    	}

    	// After this point cancel() finds no connection and only clears busy.
    	activeConnection = null;

    	// Send response message to C
    	notifyReceivedMessage(String.valueOf(result.responseStatusCode), incomingHeaders, result.response);

    	if (doSendError)
    	{
    		result.responseErrorCode = checkNetwork();
    	}

    	if (!getSettings && (lastStatus != commsStatus || commsStatus == HostThread.CommsState.CommsFail))
    	{
    		lastStatus = commsStatus;
    	}

		boolean isInitialised = HostThreadWrapper.getInstance().isInitialised();

    	// Equivalent to isInitialised || !yield, so only a GetJobs request sent before
    	// initialisation returns without waiting.
    	if (isInitialised || (!isInitialised && yield == false))
    	{
    		awaitNotBusy();
    	}

    	return result;
    }

	/**
	 * Does not signal; waiters are woken only by clearBusy.
	 */
	public void markBusy()
	{
		lock.lock();
		try
		{
			busy = true;
		}
		finally
		{
			lock.unlock();
		}
	}

	public void clearBusy()
	{
		lock.lock();
		try
		{
			busy = false;
			// signal() wakes a single waiting thread.
			busyCondition.signal();
		}
		finally
		{
			lock.unlock();
		}
	}

	/**
	 * Returns at once when not busy, and the loop re-checks busy after each wake-up. An interrupt
	 * restores the thread's interrupt flag and returns even while still busy.
	 */
	public void awaitNotBusy()
	{
		lock.lock();
		try
		{
			while (busy)
			{
			    busyCondition.await();
			}
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		finally
		{
			lock.unlock();
		}
	}

	/**
	 * Aborts the request in progress, which then fails with an IOException, and releases a sender
	 * held by markBusy().
	 */
	public void cancel()
	{
		HttpURLConnection connection = activeConnection;
		if (connection != null)
		{
			connection.disconnect();
		}
		clearBusy();
	}

	public void endingRetries()
	{
		hostThread.getApplication().endingRetries();
	}

	public final native boolean init();

	public native void notifySentMessage(String url, String cookies, String headers, String body);

	public native void notifyReceivedMessage(String httpStatus, String headers, String body);

	public native int getMessageNumber();

	public void startingRetries()
	{
		hostThread.getApplication().startingRetries();
	}

	public void updateRetryCount(int activeRetry, int maxRetry)
	{
		hostThread.getApplication().updateRetryCount(activeRetry, maxRetry);
	}
	
    /**
     * The session cookie's value is blanked rather than removed, and other cookies are left as
     * they are.
     */
    public void clearSessionCookie()
    {
        if (cookieManager != null)
        {
            java.net.CookieStore store = cookieManager.getCookieStore();
            List<java.net.HttpCookie> myCookies = store.getCookies();
            for (int i = 0; i < myCookies.size(); i++)
            {
                HttpCookie cookie = myCookies.get(i);
                if (cookie.getName().equals("ASP.NET_SessionId"))
                {
                    cookie.setValue("");
                }
            }
        }
    }

    /**
     * responseStatusCode stays 0 when no response arrived. responseErrorCode is 0, -1202 or -1009,
     * and response is non-null only for a 2xx reply.
     */
    private static class SendSoapResult
    {
    	int responseStatusCode = 0;
    	int responseErrorCode = 0;
    	String response;
    }
}
