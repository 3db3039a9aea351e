/*
 * Holds one certificate-authority entry: a host name, a port and an authority name, plus three
 * integer policy statuses, each in its own slot. An entry is built either from a profile payload
 * dictionary or from a database cursor. toContentValues writes the same column names the cursor
 * constructor reads, so a stored row can be read back into an equal entry. Callers pick a slot by
 * a type number in setPolicyStatus and getPolicyStatus, and isApplied and isInstalled judge those
 * statuses. isZsoCertMatch checks whether a URL points at this entry's host and port.
 */
package com.telravio.directcontrol.certauth.zso;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.certauth.BaseCert;
import com.telravio.directcontrol.db.DBUtils;
import com.dd.plist.NSDictionary;
import com.dd.plist.PListUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class ZsoCert extends BaseCert
{
    private static final String TAG = ZsoCert.class.getSimpleName();
    public final String zsoHostName; //ZsoHostName in profile
    public final int    zsoPort;     //ZsoPort in profile
    public final String zsoAuthorityName;  //ZsoAuthorityName in profile
    private int         policyStatusOnSAFE;
    private int         policyStatusOnContainer;
    private int         policyStatusOnAfw;

    public ZsoCert(NSDictionary payloadDict)
    {
        super(payloadDict);

        // Missing keys fall back to an empty host and authority name and to port -1; with port -1
        // only a URL ending in ":-1" can pass isZsoCertMatch.
        zsoHostName = PListUtils.getString(payloadDict, "ZsoHostName", "");
        zsoPort = PListUtils.getInt(payloadDict, "ZsoPort", -1);
        zsoAuthorityName =  PListUtils.getString(payloadDict, "ZsoAuthorityName", "");
        // With these start values isApplied stays false until the SAFE status is set to 1, 4 or
        // 21, because container and AFW already hold 4.
        policyStatusOnSAFE = 0;
        policyStatusOnContainer = 4;
        policyStatusOnAfw = 4;
    }

    public ZsoCert(Cursor c)
    {
        this(c, false);
    }

    public ZsoCert(Cursor c, boolean isMigrate)
    {
        super(c);
        zsoHostName = c.getString(DBUtils.getDBColumnIndex(c, "zso_host"));
        zsoPort = c.getInt(DBUtils.getDBColumnIndex(c, "zso_port"));
        zsoAuthorityName = c.getString(DBUtils.getDBColumnIndex(c, "zso_authority_name"));

        // In migrate mode the status columns are not read, so all three statuses keep Java's
        // default of 0.
        if(!isMigrate)
        {
            policyStatusOnSAFE = c.getInt(DBUtils.getDBColumnIndex(c, "safe_status"));
            policyStatusOnContainer = c.getInt(DBUtils.getDBColumnIndex(c, "container_status"));
            policyStatusOnAfw = c.getInt(DBUtils.getDBColumnIndex(c, "afw_status"));
        }
    }

    public void setPolicyStatus(int type, int policyStatus)
    {
        // Types 1 and 4 share the SAFE slot, 2 and 5 share the container slot, and 3 uses the AFW
        // slot; any other type is ignored without error.
        switch(type)
        {
            case 1:
            case 4:
                policyStatusOnSAFE = policyStatus;
                break;
            case 2:
            case 5:
                policyStatusOnContainer = policyStatus;
                break;
            case 3:
                policyStatusOnAfw = policyStatus;
                break;
            default:
                break;
        }
    }

    public int getPolicyStatus(int type)
    {
        int result = 0;
        switch(type)
        {
            case 1:
            case 4:
                result = policyStatusOnSAFE;
                break;
            case 2:
            case 5:
                result = policyStatusOnContainer;
                break;
            case 3:
                result = policyStatusOnAfw;
                break;
            default:
                // An unknown type, e.g. 7, reads as 3, so isInstalled(7) falls to its default
                // branch and returns false.
                result = 3;
                break;
        }
        return result;
    }

    public boolean isZsoCertMatch(Uri url) {
        if (url != null) {
            try {
                // Decoding first lets a percent-escaped URL compare against the plain host; a
                // malformed escape throws IllegalArgumentException, which is caught below and
                // gives false.
                String zsoUrl = URLDecoder.decode(url.toString(), "UTF-8");
                LogUtil.debug(TAG, "isZsoCertMatch url: " + zsoUrl);
                // The host must match exactly. KeyChain turns a host and port into "//host:port",
                // so both the scheme and the "//" are optional.
                Pattern zsoUrlPattern = Pattern.compile("(([^/]*:)?//)?(" + Pattern.quote(zsoHostName) + ")(:" + zsoPort + "$)");
                return zsoUrlPattern.matcher(zsoUrl).matches();
            }
            catch (UnsupportedEncodingException | IllegalArgumentException e)
            {
                LogUtil.error(TAG, "isZsoCertMatch", e);
            }
        }
        return false;
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder(super.toString());
        builder.append(" ,zsoHostName: ").append(zsoHostName).append(", zsoPort: ").append(zsoPort).append(", zsoAuthorityName: ").append(zsoAuthorityName);
        builder.append(", stateSAFE: ").append(policyStatusOnSAFE).append(", stateContainer: ").append(policyStatusOnContainer).append(", stateAFW: ").append(policyStatusOnAfw);
        return builder.toString();
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = super.toContentValues();
        values.put("zso_host", zsoHostName);
        values.put("zso_port", zsoPort);
        values.put("zso_authority_name", zsoAuthorityName);
        values.put("safe_status", policyStatusOnSAFE);
        values.put("container_status", policyStatusOnContainer);
        values.put("afw_status", policyStatusOnAfw);
        return values;
    }

    @Override
    public boolean equals(Object obj) {
        // Only host, port and authority name are compared; the policy statuses and the base class
        // fields play no part.
        if (obj != null && obj instanceof ZsoCert) {
            ZsoCert item = (ZsoCert)obj;
            return StringUtils.equals(this.zsoHostName, item.zsoHostName) &&
                this.zsoPort == item.zsoPort &&
                StringUtils.equals(this.zsoAuthorityName, item.zsoAuthorityName);
        }
        return false;
    }

    public boolean isApplied()
    {
        // SAFE and container count as applied at status 1, 4 or 21, but AFW only at 1 or 4, so an
        // AFW status of 21 keeps this false.
        return (1 == policyStatusOnSAFE || 4 == policyStatusOnSAFE || 21 == policyStatusOnSAFE) &&
               (1 == policyStatusOnContainer || 4 == policyStatusOnContainer || 21 == policyStatusOnContainer) &&
               (1 == policyStatusOnAfw || 4 == policyStatusOnAfw);
    }

    public boolean isInstalled(int type)
    {
        int state = getPolicyStatus(type);
        // Status 1 counts for types other than 4 and 5, and status 21 counts for types other than
        // 1 and 2. For example, with a SAFE status of 21, type 4 is installed and type 1 is not.
        switch(state)
        {
            case 1:
                return (type != 4 && type != 5);
            case 21:
                return (type != 1 && type != 2);
            default:
                return false;
        }
    }
}
