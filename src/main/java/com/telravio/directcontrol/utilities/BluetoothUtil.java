/*
 * Switches Bluetooth on and then off again, blocking the caller until the adapter reports a final
 * state or three seconds pass. flipBluetooth registers the shared static receiver, enables the
 * adapter and waits on mWaitObj. On ON, OFF or ERROR, the receiver unregisters itself, disables
 * the adapter and wakes the waiter. The receiver and lock are static, so overlapping calls share
 * them.
 */
package com.telravio.directcontrol.utilities;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.telravio.agent.samsung.utils.LogUtil;

public final class BluetoothUtil {
    private static final String TAG = "BluetoothUtil";
    private static final int BLUETOOTH_TIMEOUT = 3000;//3 seconds
    private BluetoothUtil() {
    }

    private static Object mWaitObj = new Object();
    /**
     * Intermediate states, such as turning on, are ignored; only a final state ends the wait.
     */
    private static BroadcastReceiver mReceiver =  new  BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtil.debug(TAG,"BroadcastReceiver, action =" + action);

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state =
                        intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                LogUtil.debug(TAG,"BroadcastReceiver, state =" + state);
                switch (state) {
                    case BluetoothAdapter.STATE_ON:
                    case BluetoothAdapter.ERROR:
                    // Turning on can fall back to off; that also ends the wait.
                    case BluetoothAdapter.STATE_OFF:
                        // Unregistering before disabling keeps the receiver from handling the OFF
                        // broadcast that the disable call below causes.
                        context.unregisterReceiver(mReceiver);
                        disbaleBluetooth(context);
                        synchronized (mWaitObj){
                            mWaitObj.notifyAll();
                        }
                        break;
                }
            }
        }
    };
    
    private static void disbaleBluetooth(Context context){
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter != null){
            boolean result = btAdapter.disable();
            LogUtil.debug(TAG,"disbaleBluetooth, result =" + result);
        }
    }
    
    
    public static void flipBluetooth(Context context)  {
        //make sure bluetooth is  on.
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter btAdapter = bluetoothManager.getAdapter();
        // With no adapter, or with the adapter already on, the method returns at once and does not
        // turn Bluetooth off.
        if ((btAdapter != null) && !btAdapter.isEnabled()) {
            IntentFilter filter =  new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            context.registerReceiver(mReceiver,filter);

            boolean result = btAdapter.enable();  //make sure turn on bluetooth
            LogUtil.debug(TAG,"enableBluetooth, result =" + result);
            if (!result){
                // enable() returned false, so no state broadcast is expected. The receiver is
                // removed now and the method returns without waiting.
                context.unregisterReceiver(mReceiver);
            }
            else{
                synchronized (mWaitObj){
                    try {
                        LogUtil.debug(TAG,"wait to turn bluetooth on");
                        // Waits at most 3000 ms. If no final state arrives in time, the method
                        // returns with the receiver still registered.
                        mWaitObj.wait(BLUETOOTH_TIMEOUT);
                    } catch (InterruptedException e) {
                        LogUtil.error(TAG,e);
                    }
                }
            }
        }
    }
}
