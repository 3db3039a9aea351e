/*
 * Holds the passcode settings received for a Knox container, as read by the passcode policy
 * manager. Integer limits start at -1, meaning not set, which the manager turns into a no-limit
 * value, while the list and Boolean settings start as null. The applied state is not kept in the
 * object: it is the inverse of a passcode-changed flag held by KnoxProviderUtils, so every
 * instance reports the same state.
 */
package com.telravio.agent.samsung.knox.passcode;

import com.telravio.agent.samsung.knox.AbstractKnoxPolicy;
import com.telravio.agent.samsung.knox.KnoxProviderUtils;

import java.util.List;

/**
 * Passcode policy for a Knox container.
 * - password expires is kept in days
 * - password history is the history length
 */
public class KnoxPasscodePolicy extends AbstractKnoxPolicy {
    /**
     * Marker for an unset limit; the manager maps it to 0, or to 1 for history, so only values of
     * 0 or more reach the container as given.
     */
    public static final int DEFAULT_VALUE = -1; // marks a value that is not set
    public static final int PASSWORD_MINIMUM_LENGTH = 6; // default length
	/**
	 * Null or true enables fingerprint when the device supports it; only false disables it.
	 */
	private Boolean enableFingerprint;

    @Override
    public boolean isPolicyApplied() {
    	// Applied means no pending passcode change; a new policy counts as applied until the
    	// changed flag is set elsewhere.
    	return !KnoxProviderUtils.isPasscodePolicyChanged();
    }
    
    @Override
    public void setPolicyApplied(boolean applied) {
    	// Setting applied to true clears the changed flag, which is what the manager does after a
    	// run without a SecurityException.
    	KnoxProviderUtils.setPasscodePolicyChanged(!applied);
    }

    // forbidden strings
    private List<String> forbiddenStrings;
    // maxCharOccurance - max number of same characters
    private int maxCharOccurance = DEFAULT_VALUE;

    // maxCharSequenceLength
    private int maxCharSequenceLength = DEFAULT_VALUE;

    // maxFailedPasswordAttempts
    private int maxFailedPasswordAttempts = DEFAULT_VALUE;

    // maxNumericalSequenceLength
    private int maxNumericalSequenceLength = DEFAULT_VALUE;
    // minPasswordComplexChars
    private int minPasswordComplexChars = DEFAULT_VALUE;

    // minPasswordChangeLength
    private int minPasswordChangeLength = DEFAULT_VALUE;
    // passwordExpires in days
    private int passwordExpireDays = DEFAULT_VALUE;

    // passwordHistory
    private int passwordHistory = DEFAULT_VALUE;

    // passwordLockDelay --mapping to maximumTimeToLock
    private int passwordLockDelaySeconds = DEFAULT_VALUE;

    // passwordvisibility
    private Boolean enablePasswordVisibility;

    // passwordQuality
    private int passwordQuality = DEFAULT_VALUE;
    // Password minimum length
    private int minPasswordLength = DEFAULT_VALUE;
    
    /**
     * Starts at 0 rather than DEFAULT_VALUE, unlike the other integer limits in this class.
     */
    private int minLowerCase;
    
    private int minUpperCase;
    /**
     * Null when never set; the manager forces a password change only when a non-empty list is
     * written.
     */
    public List<String> getForbiddenStrings() {
    	return forbiddenStrings;
    }

    public void setForbiddenStrings(List<String> forbiddenStrings) {
        this.forbiddenStrings = forbiddenStrings;
    }

    public int getMaxCharOccurance() {
    	return maxCharOccurance;
    }

    public void setMaxCharOccurance(int maxCharOccurance) {
        this.maxCharOccurance = maxCharOccurance;
    }

    public int getMaxCharSequenceLength() {
    	return maxCharSequenceLength;
    }

    public void setMaxCharSequenceLength(int maxCharSequenceLength) {
        this.maxCharSequenceLength = maxCharSequenceLength;
    }

    public int getMaxFailedPasswordAttempts() {
    	return maxFailedPasswordAttempts;
    }

    public void setMaxFailedPasswordAttempts(int maxFailedPasswordAttempts) {
        this.maxFailedPasswordAttempts = maxFailedPasswordAttempts;
    }

    public int getMaxNumericalSequenceLength() {
    	return maxNumericalSequenceLength;
    }

    public void setMaxNumericalSequenceLength(int maxNumericalSequenceLength) {
        this.maxNumericalSequenceLength = maxNumericalSequenceLength;
    }

    public int getMinPasswordComplexChars() {
    	return minPasswordComplexChars;
    }

    public void setMinPasswordComplexChars(int minPasswordComplexChars) {
        this.minPasswordComplexChars = minPasswordComplexChars;
    }

    public int getMinPasswordChangeLength() {
    	return minPasswordChangeLength;
    }

    public void setMinPasswordChangeLength(int minPasswordChangeLength) {
        this.minPasswordChangeLength = minPasswordChangeLength;
    }

    /**
     * Kept in days; the manager converts it to milliseconds for the expiration timeout, with unset
     * meaning no expiry.
     */
    public int getPasswordExpireDays() {
    	return passwordExpireDays;
    }

    public void setPasswordExpireDays(int passwordExpireDays) {
        this.passwordExpireDays = passwordExpireDays;
    }

    public int getPasswordHistory() {
    	return passwordHistory;
    }

    public void setPasswordHistory(int passwordHistory) {
        this.passwordHistory = passwordHistory;
    }

    /**
     * Kept in seconds; the manager multiplies by 1000 for the maximum time to lock.
     */
    public int getPasswordLockDelaySeconds() {
    	return passwordLockDelaySeconds;
    }

    public void setPasswordLockDelaySeconds(int passwordLockDelaySeconds) {
        this.passwordLockDelaySeconds = passwordLockDelaySeconds;
    }

    /**
     * May return null, which the manager treats as visibility enabled.
     */
    public Boolean isEnablePasswordVisibility() {
    	return enablePasswordVisibility;
    }

    public void setEnablePasswordVisibility(Boolean enablePasswordVisibility) {
        this.enablePasswordVisibility = enablePasswordVisibility;
    }

    /**
     * Compared with DevicePolicyManager quality constants; a value below the COMPLEX floor is
     * skipped when complex characters are required.
     */
    public int getPasswordQuality() {
    	return passwordQuality;
    }

    public void setPasswordQuality(int passwordQuality) {
        this.passwordQuality = passwordQuality;
    }

    /**
     * Returns minPasswordLength; an unset value makes the manager set the container minimum to 0.
     */
    public int getPasswordMinLength() {
    	return minPasswordLength;
    }

    public void setPasswordMinLength(int minPasswordLength) {
        this.minPasswordLength = minPasswordLength;
    }
    
    public int getMinLowerCase() {
    	return minLowerCase;
    }

    public void setMinLowerCase(int minLowerCase) {
        this.minLowerCase = minLowerCase;
    }

    public int getMinUpperCase() {
    	return minUpperCase;
    }

    public void setMinUpperCase(int minUpperCase) {
        this.minUpperCase = minUpperCase;
    }

	/**
	 * Returns the raw Boolean, so callers must handle null.
	 */
	public Boolean getEnableFingerprint() {
		return enableFingerprint;
	}

	public void setEnableFingerprint(Boolean enableFingerprint) {
		this.enableFingerprint = enableFingerprint;
	}
}
