/*
 * Exposes the IMDMClientService binder to a bound mail client and turns each callback into a
 * broadcast limited to this app, which ExchangeReceiver then handles. Registration,
 * configuration-complete and config-request calls return their ServiceResponse at once, before the
 * receiver has acted on the broadcast. doCommand is not handled and returns null.
 */
package com.telravio.directcontrol.exchange;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.telravio.agent.samsung.utils.LogUtil;
import com.mdm.android.aidl.IMDMClientService;
import com.mdm.android.aidl.RegisterRequest;
import com.mdm.android.aidl.ServiceResponse;

public final class ExchangeService extends Service {
	
	private static final String TAG = "ExchangeService";

    public ExchangeService() {
		LogUtil.debug(TAG, "ExchangeService-Begin");
		LogUtil.debug(TAG, "ExchangeService-End");
    }

    @Override
    public IBinder onBind(Intent intent) {
        LogUtil.debug(TAG, "Received Client service BIND request");
        // Every bind receives the same stub instance held in mBinder.
        return mBinder;
    }

    private final IMDMClientService.Stub mBinder = new IMDMClientService.Stub() {

        @Override
        public ServiceResponse doRegister(RegisterRequest request) throws RemoteException {
            LogUtil.debug(TAG, "doRegister-Begin");
            LogUtil.debug(TAG, request.agentPackageName);
            ServiceResponse resp = null;
            // The result code is 0 when isResponse equals 1 and 1 otherwise. The broadcast below
            // is sent in both cases, so the receiver always gets the raw request.
            if (1 == request.isResponse) {
                resp = new ServiceResponse(0, "Registration done");
            } else {
                resp = new ServiceResponse(1, "Signature check failed");
            }
			Intent intent = new Intent(ExchangeReceiver.REGISTRATION);
			intent.putExtra(ExchangeReceiver.RESULT, request);
			// setPackage restricts delivery to this app's own receivers.
			intent.setPackage(getPackageName());
			sendBroadcast(intent);
			
			LogUtil.debug(TAG, "doRegister-End");
            return resp;
        }

        @Override
        public ServiceResponse configComplete(String configCorrelationID)
                throws RemoteException {
            ServiceResponse resp = null;
            // A null correlation ID gives code 3 instead of 0. The ACCOUNT_CREATED broadcast is
            // still sent, carrying the null extra.
            if (configCorrelationID != null) {
                resp = new ServiceResponse(0, "Configuration complete request");
            } else {
                resp = new ServiceResponse(3, "Configuration complete request");
            }
            Intent intent = new Intent(ExchangeReceiver.ACCOUNT_CREATED);
			intent.putExtra(ExchangeReceiver.RESULT, configCorrelationID);
			intent.setPackage(getPackageName());
			sendBroadcast(intent);
            return resp;
        }

        @Override
        public ServiceResponse doCommand(String command)
                throws RemoteException {
            return null;
        }

        @Override
        public ServiceResponse requestConfig() throws RemoteException {
        	// This always reports 0; configuration only starts later, when the receiver handles
        	// REQUEST_CONFIG.
        	ServiceResponse resp = new ServiceResponse(0, "success");
            Intent intent = new Intent(ExchangeReceiver.REQUEST_CONFIG);
			intent.setPackage(getPackageName());
			sendBroadcast(intent);
        	return resp;
        }
    };
}
