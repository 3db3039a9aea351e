/*
 * Receives incoming SMS on Android 6.0 and later and looks for two fixed formats: a one-time code
 * with a sign-in link, and an enrollment invite link. Each body is tried against the MFA pattern
 * first and the invite pattern second. A match is acted on only if the link's host belongs to the
 * domain_url resource's domain. An MFA match opens the link directly when authenticated, or
 * otherwise hands the code and link to LoginMfaActivity. An invite match opens the link only when
 * not authenticated.
 */
package com.telravio.directcontrol.sms;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.activity.LoginMfaActivity;
import com.telravio.directcontrol.utilities.AppUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang3.StringUtils;

/**
 * SMS receiver for MFA or enrollment through invite.
 */
public class SmsReceiver extends BroadcastReceiver {
    static final String TAG = "SmsReceiver";

    public static final String EXTRA_SMS_CODE = "com.telravio.directcontrol.activity.extra.SMS_CODE";
    public static final String ExTRA_SMS_LINK = "com.telravio.directcontrol.activity.extra.SMS_LINK";

    public static final String ACTION_RECEIVED_TELRAVIO_SMS = "com.telravio.directcontrol.activity.action.RECEIVED_TELRAVIO_SMS";

    /**
     * Must match from the start of the body. Group 1 is an alphanumeric code after "Code:". Group
     * 2 is an https link whose path contains /s/oob?answer= followed by non-space characters.
     */
    static final String TELRAVIO_MFA_PATTERN = "^Code:\\s?([A-Za-z0-9]*)\\.?\\s?Link:\\s?(https://.*/s/oob\\?answer=[^\\s]*)\\s?\\.?";
    /**
     * After a leading "To enroll:", group 1 is an https link containing /AppLoad?sid= up to the
     * next whitespace.
     */
    static final String TELRAVIO_INVITE_ENROLLMENT_PATTERN = "^To enroll:\\s?(https://.*/AppLoad\\?sid=[^\\s]*)\\s?\\.?";
    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtil.info(TAG,"received new sms");
        // Lower API levels are only logged.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            received(context,intent);
        }else {
            LogUtil.info(TAG,"Don't handle the sms as we don't support it.");
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void received(Context cxt,Intent intent){
        // Each SmsMessage is matched on its own body; bodies are not joined before matching.
        SmsMessage[] msgs = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        if(msgs != null){
            int len =  msgs.length;
            LogUtil.info(TAG,"message number : " + len);
            for(int i=0;i<len;i++){
                SmsMessage msg = msgs[i];
                // Stops at the first handled message, so one broadcast launches at most one
                // activity.
                if (handleTelravioSms(cxt, msg)) {
                    return;
                }
            }
        }else {
            LogUtil.info(TAG,"Message is null");
        }

    }

    private boolean handleTelravioSms(Context cxt, SmsMessage smsMessage){
        String mes = smsMessage.getMessageBody();
        LogUtil.info(TAG,"message length:[" + (mes == null ? 0 : mes.length()) + "]");
        // isNoneBlank with one argument rejects null, empty and whitespace-only bodies. The ||
        // short-circuits, so the invite pattern is tried only when the MFA pattern did not act.
        if(StringUtils.isNoneBlank(mes)) {
            boolean isMFASMS = handleMFASMS(cxt,mes);
            isMFASMS  = isMFASMS || handleSMSInviteEnrollment(cxt,mes);
            if (isMFASMS) {
                return true;
            }
        }
        LogUtil.debug(TAG, "Not a telravio SMS message, ignore it");
        return false;
    }

    private boolean handleMFASMS(Context cxt, String mes) {
        try {
            Pattern mfa_pattern = Pattern.compile(TELRAVIO_MFA_PATTERN);
            Matcher urlMatcher = mfa_pattern.matcher(mes);
            boolean found = urlMatcher.find();
            // groupCount reports the groups defined in the pattern, not matched ones, so it is 2
            // here whatever the body.
            int count = urlMatcher.groupCount();
            LogUtil.info(TAG, "handleMFASMS found: " + found + " groupCount: " + count);
            if(found && count == 2) {
                String code = urlMatcher.group(1);
                String url = urlMatcher.group(2);
                LogUtil.info(TAG, "handleMFASMS code and link matched");
                if (checkDomain(cxt,url)) {
                    Intent intent;
                    // When authenticated, the link goes to whatever handles VIEW. Otherwise the
                    // login activity gets the code and link, and CLEAR_TOP with SINGLE_TOP lets a
                    // running instance receive them instead of a new one being stacked. NEW_TASK
                    // is needed because a receiver's context is not an activity.
                    if (AppUtils.isAuthenticated()) {
                        intent = new Intent(Intent.ACTION_VIEW)
                                .setData(Uri.parse(url)).
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    } else {
                        intent = new Intent(cxt, LoginMfaActivity.class).
                                setAction(ACTION_RECEIVED_TELRAVIO_SMS).
                                putExtra(EXTRA_SMS_CODE, code).
                                putExtra(ExTRA_SMS_LINK, url).
                                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).
                                addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP).
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    startActivity(cxt,intent);
                    return true;
                }
            }
        } catch (PatternSyntaxException e) {
            LogUtil.error(TAG,"handleMFASMS " + e);
        }
        return false;
    }

    private boolean handleSMSInviteEnrollment(Context cxt, String mes) {
        try {
            Pattern mfa_pattern = Pattern.compile(TELRAVIO_INVITE_ENROLLMENT_PATTERN);
            Matcher urlMatcher = mfa_pattern.matcher(mes);
            boolean found = urlMatcher.find();
            int count = urlMatcher.groupCount();
            LogUtil.info(TAG, "handleSMSInviteEnrollment found: " + found + " groupCount: " + count);
            if(found && count == 1) {
                String url = urlMatcher.group(1);
                LogUtil.info(TAG, "handleSMSInviteEnrollment link matched");
                if (checkDomain(cxt,url)) {
                    if(!AppUtils.isAuthenticated()){
                        Intent intent = new Intent(Intent.ACTION_VIEW)
                                .setData(Uri.parse(url))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(cxt,intent);
                    }
                    // Returns true even when authenticated and nothing is launched, so the message
                    // still counts as handled and the loop stops.
                    return true;
                }
            }
        } catch (PatternSyntaxException e) {
            LogUtil.error(TAG,"handleSMSInviteEnrollment " + e);
        }
        return false;
    }

    /**
     * A missing handler for the intent is logged instead of thrown, and the caller still reports
     * the SMS as handled.
     */
    private void startActivity(Context cxt, Intent it){
        try {
            cxt.startActivity(it);
        }catch (ActivityNotFoundException e) {
            LogUtil.error(TAG,"startActivity " + e);
        }
    }

    /**
     * Accepts a host equal to the domain resource with any leading dot removed, or ending with a
     * dot plus it. Example with domain d: d and a.d pass, while xd and d.other fail. A link
     * without a host fails.
     */
    private boolean checkDomain(Context cxt,String link){
        Uri uri = Uri.parse(link);
        if(uri != null) {
            String host = uri.getHost();
            LogUtil.info(TAG, "checkDomain host: " + host);
            String domain = StringUtils.removeStart(cxt.getString(R.string.domain_url), ".");
            if (host != null && (host.equals(domain) || host.endsWith("." + domain))) {
                return true;
            }
        }
        return false;
    }

}
