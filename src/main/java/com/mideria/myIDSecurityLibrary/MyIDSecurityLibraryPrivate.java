/*
 * Tracks which identity sources the device can offer and owns their reader objects, monitors and
 * UICC scan task. The constructor records USB host and UICC capability. scanUSB creates monitors
 * that are given this object, the register methods store readers and open the USB ones, and
 * scanForUicc starts a scan on the main looper. onStop closes each registered reader and stops the
 * monitors. Static helpers sanitise log messages and filter them against a level mapped from the
 * SDK's own numbering.
 */
package com.mideria.myIDSecurityLibrary;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

final class MyIDSecurityLibraryPrivate
{
	private final static String tag = "myIDSecurityLibrary";
	/**
	 * Starts at ASSERT, so until setSecurityLibraryLoggingLevel lowers it, log passes only
	 * ASSERT-level messages.
	 */
	private static int securityLibraryLoggingLevel = Log.ASSERT;

	private Context _context;
	private boolean _deviceHasUsbHostFeature;
	private boolean _deviceSupportsUICC;

	private ACR38Monitor _acr38Monitor;
	private USBReader _acr38IdentitySource;

	private TactivoMonitor _tactivoMonitor;
	private USBReader _tactivoIdentitySource;

	private UiccIdentitySource _uiccIdentitySource;

	private ScanForUiccTask _scanForUiccTask;

	public MyIDSecurityLibraryPrivate ( Context context ) 
	{
		_context = context;

		_deviceHasUsbHostFeature = _context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST);
		if ( _deviceHasUsbHostFeature )
		{
		    log(Log.INFO, "This device supports USB Host mode scanning for recognized readers");
		    log(Log.DEBUG, "Precise Biometrics library version: PBVERSION_R1H00");
		}
		else
		{
		    log(Log.INFO, "USB Host mode is not available on this device");
		}

		// UICC counts as supported only up to API level 21 (Lollipop); later releases report it
		// unavailable.
		_deviceSupportsUICC = (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP);
		if ( _deviceSupportsUICC )
		{
		    log(Log.INFO, "This device supports UICC");
		}
		else
		{
		    log(Log.INFO, "UICC is not available on this device");
		}
	}

	private static void approvedLogMessage(final int level, final String message)
	{
		// Drops carriage returns and turns newlines into spaces, so each message prints as a
		// single logcat line.
		String sanitisedMessage = message.replaceAll("\r","").replace('\n', ' ');
		switch (level)
		{
			case Log.ASSERT:
			{
				Log.wtf(tag, sanitisedMessage);
				break;
			}
			default:
				Log.println(level, tag, sanitisedMessage);
				break;
		}
	}

	public static void log(final int level, final String message)
	{
		// Android levels rise with severity, so >= keeps messages at or above the threshold. With
		// a WARN threshold, an ERROR message passes and a DEBUG message is dropped.
		if (level >= securityLibraryLoggingLevel)
		{
			approvedLogMessage(level, message);
		}
	}

	/**
	 * Skips the log threshold entirely and only converts the SDK level before printing.
	 */
	private static void approvedLogMessageFromJNI( final int logLevel, final String message )
	{
		int androidLogLevel = sdkLoggingLevelToAndroidLoggingLevel(logLevel);
		approvedLogMessage(androidLogLevel, message);
	}

	/**
	 * Example: 3 maps to INFO, while 5 and any unlisted number fall to ASSERT.
	 */
	private static int sdkLoggingLevelToAndroidLoggingLevel(int sdkLogLevel)
	{
		int androidLogLevel;
		switch (sdkLogLevel)
		{
			case 0:
			case 1: androidLogLevel = Log.ERROR; break;
			case 2: androidLogLevel = Log.WARN; break;
			case 3: androidLogLevel = Log.INFO; break;
			case 4: androidLogLevel = Log.DEBUG; break;
			case 6: androidLogLevel = Log.VERBOSE; break;
			default: androidLogLevel = Log.ASSERT;
		}
		return androidLogLevel;
	}

	public static void setSecurityLibraryLoggingLevel(int logLevel)
	{
		securityLibraryLoggingLevel = sdkLoggingLevelToAndroidLoggingLevel(logLevel);
	}
	
	private static int buildVersion()
	{
		return Build.VERSION.SDK_INT;
	}

	public void closeACR38IdentitySource ()
	{
		if (null != _acr38IdentitySource)
		{
			_acr38IdentitySource.closeReader();
			_acr38IdentitySource = null;
		}
	}
	
	public void closeTactivoIdentitySource ()
	{
		if (null != _tactivoIdentitySource)
		{
			_tactivoIdentitySource.closeReader();
			_tactivoIdentitySource = null;
		}
	}
	
	public void closeUiccIdentitySource ()
	{
		// Cancels only a task in RUNNING state; a pending or finished task is left alone.
		if ( (null != _scanForUiccTask) && (AsyncTask.Status.RUNNING == _scanForUiccTask.getStatus()) )
		{
			log ( Log.DEBUG, "Calling cancel on scan for UICC" );
			_scanForUiccTask.doCancel();
		}
		else
		{
			log( Log.DEBUG, "Scan for UICC not present or not running" );
		}

		if (null != _uiccIdentitySource)
		{
			_uiccIdentitySource.closeReader();
			_uiccIdentitySource = null;
		}		
	}

	/**
	 * Readers are closed before the monitors stop. Each close method nulls its field, so a
	 * repeated onStop skips the readers already closed.
	 */
	public void onStop()
	{
		log( Log.DEBUG, "Entering onStop" );

		closeACR38IdentitySource();
		closeTactivoIdentitySource();
		closeUiccIdentitySource();

		if ( null != _acr38Monitor )
		{
			_acr38Monitor.stop();
		}

		if ( null != _tactivoMonitor )
		{
			_tactivoMonitor.stop();
		}

		log( Log.DEBUG, "Exiting onStop" );
	}

	/**
	 * The reader is stored before it is opened, so closeACR38IdentitySource can reach it. ACR38
	 * opens with the device, while Tactivo opens with null.
	 */
	public void registerACR38IdentitySource(ACR38USBReader reader, UsbDevice device )
	{
		_acr38IdentitySource = reader;
		_acr38IdentitySource.openReader(device);
	}

	public void registerTactivoIdentitySource(TactivoUSBReader reader )
	{
		_tactivoIdentitySource = reader;
		_tactivoIdentitySource.openReader(null);
	}

	public void registerUiccIdentitySource(UiccIdentitySource source ) 	    	
	{
		// Drops the scan task reference once a UICC source is registered.
		_scanForUiccTask = null;
		_uiccIdentitySource = source;
	}

	private void scanForUicc()
	{
		_scanForUiccTask = null;

		if ( true == _deviceSupportsUICC )
		{
			// Posts to the main looper, so the AsyncTask is created and started on the main thread
			// whichever thread calls scanForUicc. Nothing is posted when UICC is unsupported.
			new Handler(Looper.getMainLooper()).post( new ScanForUiccRunnable ( this ) );
		}
	}

	private void scanUSB ()
	{
		if ( true == _deviceHasUsbHostFeature )
		{
			_acr38Monitor = new ACR38Monitor ( _context, this );
			_tactivoMonitor = new TactivoMonitor ( _context, this );
		}
	}    

	private class ScanForUiccRunnable implements Runnable
	{
		private MyIDSecurityLibraryPrivate _myIDSecurityLibraryPrivate;

		ScanForUiccRunnable ( MyIDSecurityLibraryPrivate myIDSecurityLibraryPrivate )
		{
			_myIDSecurityLibraryPrivate = myIDSecurityLibraryPrivate;
		}

		public void run()
		{
			_scanForUiccTask = new ScanForUiccTask ();
			// Runs on the thread pool executor rather than the default serial one, so the scan
			// does not queue behind other AsyncTasks.
			_scanForUiccTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, _context, _myIDSecurityLibraryPrivate);
		}
	}
}
