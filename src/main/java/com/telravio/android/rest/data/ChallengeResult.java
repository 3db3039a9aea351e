/*
 * REST result that adds a challenge id string, which OtpSaveProfilerResult inherits.
 */
package com.telravio.android.rest.data;

public class ChallengeResult extends RestResult {
    public String mChallengeId;
}
