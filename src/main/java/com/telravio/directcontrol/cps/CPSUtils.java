/*
 * Static helpers for the CPS resource screens: they fetch resource pages and search results from
 * the REST service, turn computer class, reachability and session type values into display strings
 * and icons, and keep the cps_resource SQLite table in step with the in-memory ResourceItemList.
 * updateCPSAccountCacheAndDB updates the cache first and then persists the resource that update
 * returns. That resource is written only if the cache still holds it. Every database method is
 * static synchronized, so saves, clearing and page loads share the class lock and never overlap.
 */
package com.telravio.directcontrol.cps;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.TelravioHttpException;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.android.rest.TelravioRestService;
import com.telravio.android.rest.RestServiceFactory;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.db.DBAdapter;
import com.telravio.directcontrol.db.ParserUtils;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;

public class CPSUtils {
    private static final String TAG = "CPSUtils";

    public static int PAGE_SIZE = 200;
    /**
     * Holds the same 200 as PAGE_SIZE, written as an SQLite LIMIT clause in offset,count form, so
     * passing it to loadCPSResourcesFromDatabase reads rows 0 to 199. Both fields are public and
     * not final, so keep them in step if either changes.
     */
    public static String PAGE_PRE_LOAD = "0,200";

    /**
     * Resolves the string resource only when resid is positive. Zero or below, such as the -1 the
     * callers start from, returns defaultString unchanged, even if it is null or empty.
     */
    private static String getString(int resid, String defaultString){
        TelravioApplication context = TelravioApplication.getAppInstance();
        return resid > 0 ? context.getString(resid) : defaultString;
    }

    //CPS Utils
    public static JSONArray getServerList(int pageNumber, int pageSize) throws TelravioHttpException, IOException, JSONException {
        // A new REST service is built on each call. The user ID comes from preferences and may be
        // null, and HTTP, I/O and JSON failures pass straight to the caller.
        TelravioRestService restService = RestServiceFactory.createRestService(TelravioApplication.getAppInstance());
        JSONArray resources = restService.getCpsResourceList(getUserID(), pageNumber, pageSize);
        LogUtil.debug(TAG, "getCpsResourceList " + resources.toString());
        return resources;
    }

    /**
     * Takes the same paging arguments as getServerList but sends no user ID.
     */
    public static JSONArray searchCpsResource(String keyword, int pageNumber, int pageSize) throws TelravioHttpException, IOException, JSONException {
        TelravioRestService restService = RestServiceFactory.createRestService(TelravioApplication.getAppInstance());
        JSONArray resources = restService.searchCpsResource(keyword, pageNumber, pageSize);
        LogUtil.debug(TAG, "searchCpsResource " + resources.toString());
        return resources;
    }

    /**
     * Matches ignoring case, so "windows" and "WINDOWS" both map to the Windows label. An
     * unmatched value leaves resId at -1, and getString then returns the input itself: "Solaris"
     * comes back as "Solaris", and null comes back as null.
     */
    public static String getComputerClassString(String computerClass)
    {
        int resId = -1;
        if (StringUtils.equalsIgnoreCase(ResourceItem.COMPUTER_CLASS_WINDOWS, computerClass)){
            resId = R.string.cps_type_window;
        }
        else if(StringUtils.equalsIgnoreCase(ResourceItem.COMPUTER_CLASS_UNIX, computerClass)){
            resId = R.string.cps_type_unix;
        }
        else if(StringUtils.equalsIgnoreCase(ResourceItem.COMPUTER_CLASS_GENERIC_SSH, computerClass)) {
            resId = R.string.cps_type_generic_ssh;
        }
        else if(StringUtils.equalsIgnoreCase(ResourceItem.COMPUTER_CLASS_CISCO_IOS, computerClass)) {
            resId = R.string.cps_type_cisco_ios;
        }
        else if(StringUtils.equalsIgnoreCase(ResourceItem.COMPUTER_CLASS_CISCO_NXOS, computerClass)) {
            resId = R.string.cps_type_cisco_nxos;
        }
        else if(StringUtils.equalsIgnoreCase(ResourceItem.COMPUTER_CLASS_CISCO_ASYNC_OS, computerClass)) {
            resId = R.string.cps_type_cisco_async;
        }
        else if(StringUtils.equalsIgnoreCase(ResourceItem.COMPUTER_CLASS_JUNIPER_JUNOS_OS, computerClass)) {
            resId = R.string.cps_type_juniper_junos_os;
        }
        else if(StringUtils.equalsIgnoreCase(ResourceItem.COMPUTER_CLASS_HP_NONSTOP_OS, computerClass)) {
            resId = R.string.cps_type_hp_nonstop_os;
        }
        else if(StringUtils.equalsIgnoreCase(ResourceItem.COMPUTER_CLASS_CHECK_POINT_GAIA, computerClass)) {
            resId = R.string.cps_type_check_point_gaia;
        }
        else if(StringUtils.equalsIgnoreCase(ResourceItem.COMPUTER_CLASS_IBMI, computerClass)) {
            resId = R.string.cps_type_ibm_i;
        }
        else if(StringUtils.equalsIgnoreCase(ResourceItem.COMPUTER_CLASS_F5_NETWORK, computerClass)) {
            resId = R.string.cps_type_f5_networks;
        }
        else if(StringUtils.equalsIgnoreCase(ResourceItem.COMPUTER_CLASS_PALO_ALTO_NETWORKS_PANOS, computerClass)) {
            resId = R.string.cps_type_palo_alto_networks;
        }

        return  getString(resId, computerClass);
    }

    /**
     * Uses the same case-insensitive matching. The three Cisco classes share one icon, and
     * anything unmatched, including null, falls to cps_unknown.
     */
    public static int getComputerClassIcon(String computerClass) {
        int icon = R.drawable.cps_cisco;

        if(StringUtils.equalsIgnoreCase(ResourceItem.COMPUTER_CLASS_WINDOWS, computerClass)){
            icon = R.drawable.cps_window;
        }
        else if(StringUtils.equalsIgnoreCase(ResourceItem.COMPUTER_CLASS_UNIX, computerClass)){
            icon = R.drawable.cps_unix;
        }
        else if(StringUtils.equalsIgnoreCase(ResourceItem.COMPUTER_CLASS_GENERIC_SSH, computerClass)) {
            icon = R.drawable.cps_generic_ssh;
        }
        else if(StringUtils.equalsIgnoreCase(ResourceItem.COMPUTER_CLASS_CISCO_IOS, computerClass) ||
                StringUtils.equalsIgnoreCase(ResourceItem.COMPUTER_CLASS_CISCO_NXOS, computerClass) ||
                StringUtils.equalsIgnoreCase(ResourceItem.COMPUTER_CLASS_CISCO_ASYNC_OS, computerClass)) {
            icon = R.drawable.cps_cisco;
        }
        else if(StringUtils.equalsIgnoreCase(ResourceItem.COMPUTER_CLASS_JUNIPER_JUNOS_OS, computerClass)) {
            icon = R.drawable.cps_juniper;
        }
        else if(StringUtils.equalsIgnoreCase(ResourceItem.COMPUTER_CLASS_HP_NONSTOP_OS, computerClass)) {
            icon = R.drawable.cps_hp_nonstop_os;
        }
        else if(StringUtils.equalsIgnoreCase(ResourceItem.COMPUTER_CLASS_CHECK_POINT_GAIA, computerClass)) {
            icon = R.drawable.cps_check_point_gaia;
        }
        else if(StringUtils.equalsIgnoreCase(ResourceItem.COMPUTER_CLASS_IBMI, computerClass)) {
            icon = R.drawable.cps_ibmi;
        }
        else if(StringUtils.equalsIgnoreCase(ResourceItem.COMPUTER_CLASS_F5_NETWORK, computerClass)) {
            icon = R.drawable.cps_f5_networks;
        }
        else if(StringUtils.equalsIgnoreCase(ResourceItem.COMPUTER_CLASS_PALO_ALTO_NETWORKS_PANOS, computerClass)) {
            icon = R.drawable.cps_palo_alto_networks;
        }
        else{
            icon = R.drawable.cps_unknown;
        }

        return icon;
    }

    /**
     * Only an unreachable resource gets a label. A reachable one yields the empty string, so
     * callers can display the result without checking it first.
     */
    public static String getStatusString(boolean isReachable){
        int resid = -1;
        if(!isReachable)
        {
            resid = R.string.cps_status_unreachable;
        }

        return getString(resid, "");
    }

    /**
     * Localizes Rdp and SSH, ignoring case. Any other value, including null, is returned as given.
     */
    public static String getSessionType(String sessionType){
        int resid = -1;
        if(StringUtils.equalsIgnoreCase(ResourceItem.SESSION_TYPE_RDP, sessionType))
            resid = R.string.cps_session_rdp;
        else if(StringUtils.equalsIgnoreCase(ResourceItem.SESSION_TYPE_SSH, sessionType))
            resid = R.string.cps_session_ssh;

        return getString(resid, sessionType);
        
    }

    /**
     * Finds the cached resource whose ID equals the account's host field. A result of 0 means
     * either that getResourceByResourceId found nothing or that the resource's own value is 0.
     */
    public static int getServerDefaultCheckoutTime(AccountItem item) {
        int defaultCheckoutTime = 0;
        ResourceItem resourceItem = ResourceItemList.getInstance().getResourceByResourceId(item.host);
        if (resourceItem != null) {
            defaultCheckoutTime = resourceItem.defaultCheckoutTime;
        }
        return defaultCheckoutTime;
    }

    public static ResourceItem updateCPSAccountCache(AccountItem item) {
        ResourceItemList resourceItemList = ResourceItemList.getInstance();
        return resourceItemList.updateAccount(item);
    }

    /**
     * The order matters: the cache update supplies the resource to persist, and saveToDatabase
     * writes it only if it is non-null and still in the cache.
     */
    public static void updateCPSAccountCacheAndDB(AccountItem item) {
        ResourceItem resItem = updateCPSAccountCache(item);
        saveToDatabase(resItem);
    }

    /**
     * Replaces any row that conflicts on a unique key. A null resource, or one whose id is not in
     * ResourceItemList, is skipped without notice.
     */
    public static synchronized void saveToDatabase(ResourceItem resources) {
        if (resources != null && ResourceItemList.getInstance().isInResourceCache(resources.id)) {
            DBAdapter adapter = DBAdapter.getDBInstance();
            ContentValues cv = ParserUtils.getContentValuesFromResourceItem(resources);
            adapter.insertWithOnConflict("cps_resource", cv, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /**
     * Unlike the single-item overload, this writes each item without checking the cache. An empty
     * list writes nothing, and a null list throws NullPointerException.
     */
    public static synchronized void saveToDatabase(List<ResourceItem> resources) {
        DBAdapter adapter = DBAdapter.getDBInstance();
        for (ResourceItem item : resources) {
            ContentValues cv = ParserUtils.getContentValuesFromResourceItem(item);
            adapter.insertWithOnConflict("cps_resource", cv, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /**
     * Empties the table only; the in-memory ResourceItemList is left as it is.
     */
    public static synchronized void cleanCpsDB() {
        DBAdapter adapter = DBAdapter.getDBInstance();
        adapter.clear("cps_resource");
    }

    /**
     * Returns one page ordered by name, ignoring case. start_limit is passed as the query limit:
     * "0,200" reads the first 200 rows and "200,200" reads the next 200. The null projection,
     * selection and arguments go unchanged to DBAdapter.query.
     */
    public static synchronized LinkedHashMap<String, ResourceItem> loadCPSResourcesFromDatabase(String start_limit) {
        String[] projection = null;
        String selection = null;
        String[] selectionArgs = null;
        String orderBy = "name COLLATE NOCASE";
        DBAdapter dbAdapter = DBAdapter.getDBInstance();
        Cursor cursor = dbAdapter.query("cps_resource", projection, selection, selectionArgs, null, null, orderBy, start_limit);
        LinkedHashMap<String,ResourceItem> resourceItems = ParserUtils.getResourceItemsFromCursor(cursor);
        return resourceItems;
    }

    /**
     * Reads preference key LI_USERID and returns null when nothing is stored under it.
     */
    public static String getUserID() {
       return TelravioPreferenceUtils.getString("LI_USERID", null);
    }
}
