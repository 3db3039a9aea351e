/*
 * Static helpers that pass a stored ExchangeAccount's fields to the SAFE agent's
 * addNewExchangeAccount remote call and return the long it yields. Both helpers use the display
 * name as the account name and fall back to the user ID when it is empty. The plain variant sends
 * an empty certificate byte array and a null certificate password. The certificate variant reads
 * the client certificate file into bytes and sends its stored password. RemoteException and
 * IOException go to the caller.
 */
package com.telravio.directcontrol.exchange.samsung;

import android.os.RemoteException;
import android.text.TextUtils;

import com.telravio.agent.samsung.aidl.ISAFEAgentService;
import com.telravio.directcontrol.exchange.ExchangeAccount;
import com.telravio.directcontrol.utilities.FileUltility;

import java.io.IOException;

public final class ExchangeManagerSAFEHelper {
    /**
     * Private constructor: the class only holds static methods and has no instances.
     */
    private ExchangeManagerSAFEHelper(){}
    public static long addNewExchangeAccount(ISAFEAgentService agentService, ExchangeAccount accountInDB) throws RemoteException, IOException {
        return  agentService.addNewExchangeAccount(
                TextUtils.isEmpty(accountInDB.mPayloadDisplayName) ? accountInDB.mUserID : accountInDB.mPayloadDisplayName,
                accountInDB.mEmail,accountInDB.mUserID,
                accountInDB.mDomain, accountInDB.mMailNumberOfPastDaysToSync, accountInDB.mPeakSyncSchedule, accountInDB.mActive, accountInDB.mUserID, accountInDB.mProtocolVersion, accountInDB.mSignature,accountInDB.mEmailNotificationVibrateAlways,accountInDB.mEmailNotificationVibrateWhenSilent,accountInDB.mServer,accountInDB.mSSL,accountInDB.mTLS,accountInDB.mAcceptAllCertificates,accountInDB.mPassowrd,null,accountInDB.mPeakStartMinute,accountInDB.mPeakEndMinute,accountInDB.mPeakDays,
                accountInDB.mOffPeakSyncSchedule,accountInDB.mRoamingSyncSchedul,0,accountInDB.mRetrivalSize,accountInDB.mPeriodCalendar,
                accountInDB.mIsNotify, accountInDB.mSyncContacts, accountInDB.mSyncCalendar, new byte[0],null);
    }
    public static long addNewExchangeAccountByCert(ISAFEAgentService agentService, ExchangeAccount accountInDB) throws RemoteException, IOException {
        String accountName = TextUtils.isEmpty(accountInDB.mPayloadDisplayName) ? accountInDB.mUserID : accountInDB.mPayloadDisplayName;
        // The file is read before the remote call, so a read failure throws before anything is
        // sent to the agent.
        byte[] certData = FileUltility.read2array(accountInDB.mClientCertPath);
        return  agentService.addNewExchangeAccount(
                accountName,
                accountInDB.mEmail,accountInDB.mUserID,
                accountInDB.mDomain, accountInDB.mMailNumberOfPastDaysToSync, accountInDB.mPeakSyncSchedule, accountInDB.mActive, accountInDB.mUserID, accountInDB.mProtocolVersion, accountInDB.mSignature,accountInDB.mEmailNotificationVibrateAlways,accountInDB.mEmailNotificationVibrateWhenSilent,accountInDB.mServer,accountInDB.mSSL,accountInDB.mTLS,accountInDB.mAcceptAllCertificates,accountInDB.mPassowrd,null,accountInDB.mPeakStartMinute,accountInDB.mPeakEndMinute,accountInDB.mPeakDays,
                accountInDB.mOffPeakSyncSchedule,accountInDB.mRoamingSyncSchedul,0,accountInDB.mRetrivalSize,accountInDB.mPeriodCalendar,
                accountInDB.mIsNotify, accountInDB.mSyncContacts, accountInDB.mSyncCalendar, certData,accountInDB.mClientCertPassword);
    }
}
