/*
 * Finds supported ACS smart card readers on USB, asks the user for permission to use them, and
 * hands each granted device to the library as an identity source. Readers arrive by two paths:
 * attach broadcasts, and a one-time background scan of devices that were already plugged in. Both
 * paths share one synchronized set of device names, so each reader gets only one permission
 * request. A granted permission starts a background task that wraps the device and registers it.
 * Detaching that same device closes the source on another background task.
 */
package com.mideria.myIDSecurityLibrary;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.util.Log;

import com.acs.smartcard.Reader;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

class ACR38Monitor {
    /**
     * Used both in the filter and in each permission PendingIntent, so the user's answer comes
     * back to this receiver as a broadcast.
     */
    private static final String ACTION_USB_PERMISSION = "com.mideria.myIDSecurityLibrary.USB_PERMISSION";

    private Context _context;
    private BroadcastReceiver _broadcastReceiver;
    private MyIDSecurityLibraryPrivate _myIDSecurityLibraryPrivate;
    /**
     * Written by the scan thread and by the receiver; each permission request replaces it.
     */
    private PendingIntent _permissionIntent;
    private UsbManager _usbManager;

    public ACR38Monitor(Context context, MyIDSecurityLibraryPrivate myIDSecurityLibraryPrivate) {

        _context = context;
        _myIDSecurityLibraryPrivate = myIDSecurityLibraryPrivate;
        _usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);

        // One Reader instance is shared by the receiver, the scan and every DeviceTask, so the
        // reader that gets opened is this same object.
        Reader acsReader = new Reader(_usbManager);
        // Holds names of devices that have a pending or granted permission request. It is
        // synchronized because the scan thread and the receiver both use it. A name is removed on
        // refusal or on detach of the granted device, so a later attach can ask again.
        Set<String> devicesFound = Collections.synchronizedSet(new HashSet<String>());

        // register the broadcast receiver to be informed about the attaching
        // and detaching of the ACR3x device, as well as any permission to use it
        //
        _broadcastReceiver = new ACR38BroadcastReceiver(acsReader, devicesFound);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        // The receiver is registered before the scan thread starts, so an attach during the scan
        // is not missed. The set's add check stops the two paths from both asking for the same
        // device.
        context.registerReceiver(_broadcastReceiver, filter);

        // If a supported, ACR38 ACS reader has already been plugged in,
        // we wouldn't receive a USB attached event for it, therefore
        // we need to scan the current USB bus configuration in order to
        // identify any such devices. This is done through a background
        // thread.
        //
        (new Thread(new ScanUsbBusRunnable(acsReader, devicesFound))).start();
    }

    /**
     * A second call does nothing because of the null check. It neither stops a running scan nor
     * closes an open identity source.
     */
    public void stop() {
        if (_broadcastReceiver != null) {
            _context.unregisterReceiver(_broadcastReceiver);
            _broadcastReceiver = null;
        }
    }

    private class ACR38BroadcastReceiver extends BroadcastReceiver {
        /**
         * Name of the device whose permission was last granted. Only a detach of this device
         * closes the source. If two readers are granted, only the later one is tracked.
         */
        private String _usbReaderDeviceName;
        private Set<String> _devicesFound;
        private Reader _receiversAcsReader;

        ACR38BroadcastReceiver(Reader acsReader, Set<String> devicesFound) {
            _devicesFound = devicesFound;
            _receiversAcsReader = acsReader;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Entering ACR-38's BroadcastReceiver's onReceive");

            String action = intent.getAction();
            if(ACTION_USB_PERMISSION.equals(action)) {
                synchronized(this) {
                    // The permission result carries the device and the grant flag as extras.
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    String deviceName = device.getDeviceName();

                    // The task parameters (true, device, reader) must match the order and casts in
                    // doInBackground.
                    if(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        // Get the USB device name
                        _usbReaderDeviceName = deviceName;
                        MyIDSecurityLibraryPrivate.log(Log.INFO, "Permission to use USB reader " + _usbReaderDeviceName + " granted");

                        // Create a new reader-implementation that uses this now accessible device
                        new DeviceTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true, device, _receiversAcsReader);

                    } else {
                        MyIDSecurityLibraryPrivate.log(Log.WARN, "Permission to use USB reader " + deviceName + " refused");
                        _devicesFound.remove(deviceName);
                    }
                }
            } else if(UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Device has been attached");
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                String deviceName = device.getDeviceName();

                // Devices already in the set are skipped. The add return value also guards against
                // the scan adding the same name between the check and the add.
                if (_devicesFound.contains(deviceName)) {
                    // Ignore it...
                    MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Ignoring attached device " + deviceName);

                } else if (_receiversAcsReader.isSupported(device) && _devicesFound.add(deviceName)) {
                    // Request permission to access the device
                    _permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
                    _usbManager.requestPermission(device, _permissionIntent);
                }
            } else if(UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Device has been detached");
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                // Detaches of any other device, or of a reader that was never granted, are
                // ignored.
                if ((_usbReaderDeviceName != null) && (_usbReaderDeviceName.equals(device.getDeviceName()))) {
                    // The name is removed before the field is cleared, so re-attaching the reader
                    // is treated as a new device and asks for permission again.
                    _devicesFound.remove(_usbReaderDeviceName);
                    _usbReaderDeviceName = null;
                    // Do the close on a background thread
                    new DeviceTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false);
                }
            }
        }
    }

    // Class used to open or close the ACS reader and to carry out the accompanying identity source management.
    private class DeviceTask extends AsyncTask<Object, Void, Exception> {

        /**
         * params[0] is the opening flag. When it is true, params[1] is the UsbDevice and params[2]
         * the Reader; closing needs no further parameters. Any exception, including a cast failure
         * from mismatched parameters, is caught, logged and returned. A null device returns a
         * creation-failure exception without logging it.
         */
        @Override
        protected Exception doInBackground(Object... params) {
            Exception exception = null;

            try {
                boolean opening = (boolean)params[0];
                if (opening) {
                    UsbDevice device = (UsbDevice)params[1];
                    Reader acsReader = (Reader)params[2];
                    if (device == null) {
                        exception = new USBReaderCreationFailureException();
                    } else {
                        // Create the ACR38USBReader wrapper for the ACS reader and register it as the current
                        // identity source
                        ACR38USBReader acs38USBReader = new ACR38USBReader(_context, acsReader, device.getDeviceName());
                        _myIDSecurityLibraryPrivate.registerACR38IdentitySource(acs38USBReader, device);
                    }
                } else {
                    _myIDSecurityLibraryPrivate.closeACR38IdentitySource();
                }
            } catch (Exception e) {
                exception = e;
                MyIDSecurityLibraryPrivate.log(Log.ERROR, "DeviceTask: " + exception.toString());
            }

            return exception;
        }
    }

    /**
     * Runs once on its own thread from the constructor and applies the same filtering as the
     * attach handler.
     */
    private class ScanUsbBusRunnable implements Runnable {

        private Reader _acsReader;
        private Set<String> _devicesFound;

        public ScanUsbBusRunnable(Reader acsReader, Set<String> devicesFound) {
            _acsReader = acsReader;
            _devicesFound = devicesFound;
        }

        public void run() {

            try {
                // An exception in any step ends the whole loop, so devices after the failing one
                // are not examined.
                for (UsbDevice device : _usbManager.getDeviceList().values()) {
                    String deviceName = device.getDeviceName();
                    MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Scan found a USB device called " + deviceName);

                    // Firstly check to see if it's a device we've already considered
                    if (_devicesFound.contains(deviceName)) {
                        MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Ignoring " + deviceName);
                    } else {
                        // Only devices the ACS reader reports as supported are added. If add
                        // returns false, the other path already claimed the name and has asked for
                        // permission.
                        if (_acsReader.isSupported(device) && _devicesFound.add(deviceName)) {
                            // Request permission to access the device
                            _permissionIntent = PendingIntent.getBroadcast(_context, 0, new Intent(ACTION_USB_PERMISSION), 0);
                            _usbManager.requestPermission(device, _permissionIntent);
                        }
                    }
                }
            } catch (Exception e) {
                MyIDSecurityLibraryPrivate.log(Log.ERROR, "openReader: " + e.toString());
            }
        }
    }
}
