/*
 * Turns a profile's content array into a policy set, where each dictionary entry contributes one
 * ClientPolicy per key left once its common header keys are stripped. The set is created empty in
 * the constructor with the given profile ID, filled by parse and read through getPolicySet.
 */
package com.telravio.directcontrol.command.payload;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.command.Policy.ClientPolicy;
import com.telravio.directcontrol.command.Policy.ClientPolicySet;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PListUtils;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientPolicySetParser extends  ClientProfileParser{
    static final String TAG = "ClientPolicySetParser";
    ClientPolicySet mPolicySet;

    public ClientPolicySetParser(String profileID) {
        this.mPolicySet = new ClientPolicySet(profileID, new HashMap<String, ClientPolicy>());
    }

    @Override
    public ClientPolicySetParser parse(NSDictionary object) {
        super.parse(object);
        if(getContent() != null) {
            for(NSObject payLoadContent : getContent()) {
                // Non-dictionary entries in the content array are skipped silently.
                if(payLoadContent instanceof NSDictionary) {
                    NSDictionary con = (NSDictionary) payLoadContent;
                    // The header must be read before removeCommonKey, which deletes those keys
                    // from the profile's own dictionary; payLoad keeps the entry's id for each
                    // policy.
                    CommonParser payLoad = new CommonParser().parse(con);
                    payLoad.removeCommonKey(con);
                    String json = PListUtils.toJSONPropertyList(con);
                    try {
                        JSONObject o = new JSONObject(json);
                        Iterator<String> keys = o.keys();
                        while(keys.hasNext()) {
                            String key = keys.next();
                            // For example, an entry with id p1 plus keys A and B yields two
                            // policies: (profile id, p1, A, A's value) and (profile id, p1, B, B's
                            // value).
                            mPolicySet.addPolicy(new ClientPolicy(this.getId(), payLoad.getId(), key, o.opt(key)));
                        }
                    } catch (JSONException e) {
                        // A failed JSON conversion drops only this entry; the loop goes on with
                        // the next one.
                        LogUtil.error(TAG, "parse " + e);
                    }
                }
            }
        }
        return this;
    }

    public ClientPolicySet getPolicySet() {
        return this.mPolicySet;
    }
}
