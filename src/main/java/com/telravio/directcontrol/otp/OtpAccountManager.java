package com.telravio.directcontrol.otp;

import android.database.sqlite.SQLiteDatabase;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.db.DBAdapter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * this class is used to add or remove the otp account from the system
 */

public class OtpAccountManager {
    /**
     * Third-party accounts keyed by uuid, kept in the order they were added or loaded. The
     * MOBILE_AUTHENTICATOR account is held separately.
     */
    private LinkedHashMap<String, OtpAccount> mThirdPartyAccounts;
    private OtpAccount mTelravioAccount;
    private final String TAG = "OtpAccountManager";
    /**
     * False until a cloud sync or database load, and getThirdPartyAccounts returns an empty list
     * until then.
     */
    private boolean isInit;
    public OtpAccountManager() {
        mThirdPartyAccounts = new LinkedHashMap<>();
    }

    /**
     * add the new account to the manager. If the account is new or updated, we will save it to the db
     * @param newAccount the account needs to be saved
     * @throws OtpException if the account cannot be saved to the db, we will throw an exception
     */
    public synchronized void addThirdPartyAccount(OtpAccount newAccount) throws OtpException {
        // An unknown uuid is always saved. The database is written before the map, so a failed
        // save leaves the map unchanged.
        OtpAccount existed = mThirdPartyAccounts.get(newAccount.getUuid());
        boolean isUpdated = existed == null || existed.isUpdated(newAccount);
        boolean shouldUpdate = isUpdated;
        if (shouldUpdate) {
            saveToDb(newAccount);
            mThirdPartyAccounts.put(newAccount.getUuid(), newAccount);
        }
    }

    /**
     * Sync the account from cloud, if the account is telravio account, we will set it into mTelravioAccount. Otherwise, it is third party account, we will add it to otp account list
     * @param newAccounts the accounts from cloud
     */
    public synchronized void syncWithCloud(List<OtpAccount> newAccounts) {
        // A null or empty list leaves memory and the database untouched but still marks the
        // manager initialised.
        if (newAccounts != null && newAccounts.size() > 0) {
            mThirdPartyAccounts.clear();
            // The table is cleared before re-saving, so an account whose save fails is logged and
            // dropped from both.
            DBAdapter.getDBInstance().clear("otp_accounts");
            for (OtpAccount newAccount : newAccounts) {
                try {
                    // MOBILE_AUTHENTICATOR accounts skip the third-party map. If several arrive,
                    // the last one is kept.
                    if (newAccount.getOtpAccountCma() == OtpAccount.MOBILE_AUTHENTICATOR) {
                        saveToDb(newAccount);
                        mTelravioAccount = newAccount;
                    } else {
                        addThirdPartyAccount(newAccount);
                    }
                } catch (OtpException e) {
                    LogUtil.error(TAG, e);
                }
            }
        }
        isInit = true;
    }

    /**
     * Clears memory only; database rows remain for initializeAccountsFromDb.
     */
    public synchronized void removeAllAccount() {
        mTelravioAccount = null;
        mThirdPartyAccounts.clear();
        isInit = false;
    }

    /**
     * remove the account from the list, the account will be also removed from database
     * @param accountBeingDeleted will be deleted
     * @throws OtpException get exception when the account is null, cannot be found in the list or cannot be removed from database
     * @throws JSONException declared for callers, not thrown here
     */
    public synchronized void removeAccount(OtpAccount accountBeingDeleted) throws OtpException, JSONException {
        if (accountBeingDeleted == null) {
            throw new OtpException("failed to remove account from DB");
        }
        String uuid = accountBeingDeleted.getUuid();
        // Only third-party accounts can be removed. The telravio account's uuid throws here.
        if (mThirdPartyAccounts.get(uuid) == null) {
            throw new OtpException("trying to remove an account which doesn't exist. The uuid is: " + uuid);
        }

        String where = "otp_uuid" + "=?";
        String[] whereArgs = {uuid};
        int result = DBAdapter.getDBInstance().delete("otp_accounts", where, whereArgs);
        // If no row is deleted, the map is left unchanged.
        if (result == 0) {
            throw new OtpException("failed to remove account from DB and its uuid is: " + uuid);
        }

        mThirdPartyAccounts.remove(uuid);
    }

    public OtpAccount getAccount(String uuid) {
        return mTelravioAccount != null && StringUtils.equals(mTelravioAccount.getUuid(), uuid) ? mTelravioAccount : mThirdPartyAccounts.get(uuid);
    }

    public synchronized List<OtpAccount> getThirdPartyAccounts() {
        // Returns a copy, so callers cannot change the map.
        return isInit ? new ArrayList<>(mThirdPartyAccounts.values()) : new ArrayList<OtpAccount>();
    }

    public OtpAccount getTelravioAccount() {
        return mTelravioAccount;
    }

    /**
     * Initialize the account list from database
     */
    public synchronized void initializeAccountsFromDb() {
        List<OtpAccountDto> otpAccountDtos = DBAdapter.getDBInstance().getOtpAccounts();

        // The telravio account is not cleared here. Rows that fail to parse are logged and
        // skipped.
        mThirdPartyAccounts.clear();
        for (OtpAccountDto otpAccountDto : otpAccountDtos) {
            try {
                OtpAccount otpAccount = new OtpAccount(otpAccountDto);
                if (otpAccount.getOtpAccountCma() == OtpAccount.MOBILE_AUTHENTICATOR) {
                    mTelravioAccount = otpAccount;
                } else {
                    mThirdPartyAccounts.put(otpAccount.getUuid(), otpAccount);
                }
            } catch (JSONException e) {
                LogUtil.error(TAG, "failed to get otp account from db");
            }
        }
        isInit = true;
    }

    /**
     * Every field in the server response must match the local account before it is stored. After
     * each check the response's value replaces the local one, so stored letter case follows the
     * server.
     */
    public void verifyAddAccount(OtpAccount accountBeingAdded, JSONObject accountResponse) throws OtpException, JSONException {
        if (accountBeingAdded == null || StringUtils.isBlank(accountBeingAdded.getBase32Secret())) {
            throw new OtpException("cannot save the account");
        }
        //to verify the response matches the account before adding the account
        String issuer = accountResponse.getString("Issuer");
        if (!StringUtils.equalsIgnoreCase(issuer, accountBeingAdded.getIssuer())) {
            throw new OtpException("cannot save the account");
        }
        accountBeingAdded.setIssuer(issuer);

        String AccountName =  accountResponse.getString("AccountName");
        if (!StringUtils.equalsIgnoreCase(AccountName, accountBeingAdded.getAccountName())) {
            throw new OtpException("cannot save the account");
        }
        accountBeingAdded.setAccountName(AccountName);

        int period = accountResponse.getInt("Period");
        if (period != accountBeingAdded.getPeriod()) {
            throw new OtpException("cannot save the account");
        }
        accountBeingAdded.setPeriod(period);

        int digits = accountResponse.getInt("Digits");
        if (digits != accountBeingAdded.getDigits()) {
            throw new OtpException("cannot save the account");
        }
        accountBeingAdded.setDigits(digits);

        String HmacAlgorithm = accountResponse.getString("Algorithm");
        if (!StringUtils.equalsIgnoreCase(HmacAlgorithm, accountBeingAdded.getHmacAlgorithm())) {
            throw new OtpException("cannot save the account");
        }
        accountBeingAdded.setHmacAlgorithm(HmacAlgorithm);

        String type = accountResponse.getString("Type");
        if (!StringUtils.equalsIgnoreCase(type, accountBeingAdded.getOathType())) {
            throw new OtpException("unknown account");
        }
        accountBeingAdded.setOathType(type);

        // The uuid is taken from the response without comparison.
        accountBeingAdded.setUuid(accountResponse.getString("Uuid"));

        //after the verification, add it to the db
        addThirdPartyAccount(accountBeingAdded);
    }

    private void saveToDb(OtpAccount account) throws OtpException {
        // CONFLICT_REPLACE overwrites a conflicting row. A return of -1 means the insert failed.
        if (DBAdapter.getDBInstance().insertWithOnConflict("otp_accounts",
                account.toContentValues(), SQLiteDatabase.CONFLICT_REPLACE) == -1) {
            throw new OtpException("failed to add account to database");
        }
    }

    /**
     * Each row is decrypted and re-encrypted through convertToString. The in-memory accounts are
     * not touched.
     */
    public synchronized void upgradeEncryptedType() {
        LogUtil.info(TAG, "upgrade account");
        // re-save every account so its secrets are stored with the current encryption
        List<OtpAccountDto> otpAccountDtoss = DBAdapter.getDBInstance().getOtpAccounts();
        for (OtpAccountDto otpAccountDto : otpAccountDtoss) {
            try {
                OtpAccount otpAccount = new OtpAccount(otpAccountDto);
                saveToDb(otpAccount);
            } catch (OtpException e) {
                LogUtil.error(TAG, "upgrade", e);
            } catch (JSONException e) {
                LogUtil.error(TAG, "failed to get otp account from db");
            }
        }

        LogUtil.info(TAG, "upgrade account END");
    }

    /**
     * This class is used to wrap up the information needs to save to database
     */
    static public class OtpAccountDto {
        public final String uuid;
        public final String accountJsonStr;
        public final String qrCode;

        public OtpAccountDto(String uuid, String accountJsonStr, String qrCode) {
            this.uuid = uuid;
            this.accountJsonStr = accountJsonStr;
            this.qrCode = qrCode;
        }
    }
}
