/*
 * Keeps the acknowledgement for each handled command as a JSON string in a private
 * SharedPreferences file, keyed by command id, so acks outlive one service run. The stored entries
 * are turned into one bulk request, and retainCommandIds drops ids the server no longer lists.
 */
package com.telravio.directcontrol.command;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.telravio.agent.samsung.utils.LogUtil;

import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class AcknowledgeHelper {
    static  final String TAG = "AcknowledgeHelper";
    SharedPreferences mPref;
    Context mContext;

    public AcknowledgeHelper(Context context, String preferenceName) {
        mContext = context;
        mPref = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
    }

    @NonNull
    public boolean saveHandledCommandAck(String commandId, JSONObject ack) {
        boolean result = false;
        // A blank id or a null ack is not stored, so doesExist stays false for that command.
        if (StringUtils.isBlank(commandId) || ack== null) {
            LogUtil.error(TAG, "the commandId or ack jsonobjec is null which should be wrong");
        } else {
            // commit() writes synchronously and returns whether the write succeeded.
            result = mPref.edit().putString(commandId, ack.toString()).commit();
            LogUtil.debug(TAG, "Save commandId: " + commandId + " success: " + result);
        }
        return result;
    }

    public boolean doesExist(String commandId)
    {
        return mPref.contains(commandId);
    }

    public JSONObject createAckPayLoad() {
        // Returns null when nothing is stored, because an empty ack array produces no payload.
        return RequestUtils.createAcknowledgedPayLoad(mPref.getAll());
    }

    public boolean removeAllAckCommands() {
        boolean result = mPref.edit().clear().commit();
        LogUtil.debug(TAG, "remove all acknowledge commands " + result);
        return result;
    }

    public boolean retainCommandIds(Set<String> commandIds) {
        SharedPreferences.Editor editor = mPref.edit();
        Map<String, ?> oldEntries = mPref.getAll();
        Set<String> oldCommans = oldEntries.keySet();
        for (String oldCommand : oldCommans) {
            // Removals are only staged in the editor and are applied together by the single
            // commit, so the map from getAll is not changed while it is being iterated.
            if (!commandIds.contains(oldCommand)) {
                editor.remove(oldCommand);
            }
        }
        return editor.commit();
    }
}
