/*
 * Reads base status and, for a failed response, a challenge id. The static helper fills any
 * ChallengeResult, so other parsers call it on their own result types, and parse wraps it for a
 * plain ChallengeResult.
 */
package com.telravio.android.rest.parser;

import android.support.annotation.NonNull;

import com.telravio.android.TelravioHttpException;
import com.telravio.android.rest.data.ChallengeResult;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ChallengeResultParser implements RestResultParser<ChallengeResult> {

    public static void parseChallengeResult(@NonNull ChallengeResult challengeResult, @NonNull JSONObject obj) {
        DefaultResultParser.parseBaseResult(challengeResult, obj);
        if (!challengeResult.success) {
            String errorId = obj.optString("ErrorID");
            // The challenge id is read only when ErrorID is exactly ChallengeRequired; a missing
            // ErrorID gives an empty string, which does not match.
            if (StringUtils.equals(errorId, "ChallengeRequired")) {
                JSONObject result = obj.optJSONObject("Result");

                // A failure without a Result object leaves mChallengeId unchanged.
                if (null != result) {
                    challengeResult.mChallengeId = result.optString("ChallengeId");
                }
            }
        }
    }

    @Override
    public ChallengeResult parse(JSONObject obj) throws JSONException, TelravioHttpException {
        ChallengeResult challengeResult = new ChallengeResult();
        parseChallengeResult(challengeResult, obj);
        return challengeResult;
    }
}
