/*
 * Declares the passcode and lock-screen operations that callers use without knowing the device
 * type. PasscodeManagerFactory returns the SAFE implementation on SAFE devices and
 * PasscodeManagerNative on all others. Setters report success as a boolean, and getters return the
 * current policy value. Each implementation decides which operations it supports. The native one
 * returns false, 0 or null for operations it cannot carry out, so these results may mean
 * "unsupported" rather than a real setting.
 */
package com.telravio.directcontrol.passcode;

import java.util.List;
import java.util.Map;

public interface PasscodeManager {

    /**
     * The native implementation returns true on every path, so the result does not confirm that
     * the screen locked.
     */
    boolean lockNow();

    boolean resetPassword();

    /**
     * Token-based reset in the native implementation works only on Android O and later. Below that
     * it returns false, and isResetPasswordTokenActive also returns false.
     */
    boolean setResetPasswordToken(byte[] token);

    boolean resetPasswordWithToken(String password, byte[] token, int flags);

    boolean isResetPasswordTokenActive();

    boolean enforcePwdChange();
    
    boolean setMaximumTimeToLock(long milliseconds);

    long getMaximumTimeToLock();

    boolean setPasswordQuality(int quality);

    int getPasswordQuality();

    boolean setPasswordMinimumLength(int length);

    int getPasswordMinimumLength();

    boolean setMaximumFailedPasswordsForWipe(int num);

    int getMaximumFailedPasswordsForWipe();

    long getPasswordExpiration();

    boolean setPasswordExpirationTimeout(long timeout);

    long getPasswordExpirationTimeout();

    boolean setPasswordHistoryLength(int length);

    int getPasswordHistoryLength();

    boolean setPasswordMinimumLetters(int length);

    boolean setPasswordMinimumLowerCase(int length);

    boolean setPasswordMinimumNonLetter(int length);

    boolean setPasswordMinimumNumeric(int length);

    boolean setPasswordMinimumSymbols(int length);

    int getPasswordMinimumSymbols();

    boolean setPasswordMinimumUpperCase(int length);

    boolean isActivePasswordSufficient();

    boolean setPasswordChangeTimeout(int timeout);

    int getPasswordChangeTimeout();

    boolean reboot();

    boolean setRequiredPasswordPattern(String regex);

    boolean deleteAllRestrictions();

    String getRequiredPwdPatternRestrictions(boolean isRestrictedByAll);

    boolean setMaximumCharacterOccurrences(int value);

    int getMaximumCharacterOccurences();

    boolean setMaximumNumericSequenceLength(int length);

    int getMaximumNumericSequenceLength();

    boolean setForbiddenStrings(List<String> list);

    List<String> getForbiddenStrings(boolean isRestrictedByAll);

    boolean setScreenLockPatternVisibilityEnabled(boolean enable);

    boolean isScreenLockPatternVisibilityEnabled();

    boolean setMaximumFailedPasswordsForDeviceDisable(int num);

    int getMaximumFailedPasswordsForDeviceDisable();

    boolean setMaximumCharacterSequenceLength(int length);

    int getMaximumCharacterSequenceLength();

    boolean setMinimumCharacterChangeLength(int length);

    int getMinimumCharacterChangeLength();

    boolean setPasswordVisibilityEnabled(boolean allow);

    boolean isPasswordVisibilityEnabled();

    boolean excludeExternalStorageForFailedPasswordsWipe(boolean exclude);

    boolean isExternalStorageForFailedPasswordsWipeExcluded();

    /**
     * The native implementation returns false if the password has expired. Otherwise it returns
     * whether the active password meets the current requirements.
     */
    boolean checkPasswordCompliance();

    boolean setBiometricAuthenticationEnabled(int bioAuth, boolean enable);

    boolean isBiometricAuthenticationEnabled(int bioAuth);

    /**
     * The native implementation returns null here rather than an empty map, so callers must check
     * for null.
     */
    Map<Integer, String> getSupportedBiometricAuthentications();
}
