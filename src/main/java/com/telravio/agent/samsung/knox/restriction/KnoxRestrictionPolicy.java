/*
 * Holds the desired restriction settings that the Knox 1.x and 2.x restriction managers read and
 * apply to a container. Apart from its applied flag it is a plain value holder. The applied state
 * is not kept in the instance; it is stored inverted as a restriction-changed flag through
 * KnoxProviderUtils.
 */
package com.telravio.agent.samsung.knox.restriction;

import com.telravio.agent.samsung.knox.AbstractKnoxPolicy;
import com.telravio.agent.samsung.knox.KnoxProviderUtils;
import com.telravio.agent.samsung.knox.KnoxSubValueItem;

import java.util.ArrayList;
import java.util.List;

public class KnoxRestrictionPolicy extends AbstractKnoxPolicy {
    /**
     * Share list, camera, moving files into the container, Bluetooth, NFC, USB access, contacts
     * sharing and other admin installs start allowed. Secure keypad, moving files to the owner and
     * screen capture start off.
     */
    private boolean allowShareList = true;
    private boolean allowCamera = true;
    private boolean useSecureKeypad;
    private boolean mAllowMoveFilesToContainer=true;
    private boolean mAllowMoveFilesToOwner;
    /**
     * Both data sync lists start null, which the Knox 2.x manager treats as nothing to apply and
     * reports as success.
     */
    private List<KnoxSubValueItem> mDisallowChnageDataSync;
    private List<KnoxSubValueItem> mAllowChangeDataSync;
    private boolean mScreenCaptureEnabled;
    private boolean enableBluetooth = true;
    private boolean enableNFC = true;
    /**
     * Starts empty, which makes the Knox 2.x manager turn SD card access off and clear the device
     * whitelist. That manager reads the size of this list, so it expects a non-null list.
     */
    private List<String> allowSDAccessWhiteList = new ArrayList<>();
    private boolean enableUsbAccess = true;
    private boolean enableContactsSharing = true;
    /**
     * The Knox 2.x manager compares this with the device's new admin installation state and passes
     * its inverse to the call that prevents such installs.
     */
    private boolean mIsAllowOtherAdminAppInstallation = true;

    @Override
    public boolean isPolicyApplied() {
        // Applied means no restriction change is pending, so this returns the inverse of the
        // stored changed flag.
        return !KnoxProviderUtils.isRestrictionPolicyChanged();
    }

    @Override
    public void setPolicyApplied(boolean applied) {
        // Marking the policy applied clears the changed flag, and passing false sets it so the
        // policy counts as pending again.
        KnoxProviderUtils.setRestrictionPolicyChanged(!applied);
    }

    public boolean isAllowShareList() {
        return allowShareList;
    }

    public void setAllowShareList(boolean allowShareList) {
        this.allowShareList = allowShareList;
    }

    public boolean isAllowCamera() {
        return allowCamera;
    }

    public void setAllowCamera(boolean allowCamera) {
        this.allowCamera = allowCamera;
    }

    public boolean isUseSecureKeypad() {
        return useSecureKeypad;
    }

    public void setUseSecureKeypad(boolean useSecureKeypad) {
        this.useSecureKeypad = useSecureKeypad;
    }

    public boolean isScreenCaptureEnabled() {
        return mScreenCaptureEnabled;
    }

    public void setScreenCapture(boolean enabled) { this.mScreenCaptureEnabled = enabled;}

    public boolean isAllowMoveFilesToContainerEnabled() {
        return mAllowMoveFilesToContainer;
    }
    public void setAllowMoveFilesToContainer(boolean enabled) {this.mAllowMoveFilesToContainer = enabled;}

    public boolean isAllowMoveFilesToOwnerEnabled() {
        return mAllowMoveFilesToOwner;
    }
    public void setAllowMoveFilesToOwner(boolean enabled) {this.mAllowMoveFilesToOwner = enabled;}

    public List<KnoxSubValueItem>  getAllowChangeDataSync() { return mAllowChangeDataSync;}
    public void setAllowChangeDataSync (List<KnoxSubValueItem> list) { mAllowChangeDataSync = list;}
    public List<KnoxSubValueItem> getDisallowChangeDataSync() {return mDisallowChnageDataSync;}
    public void setDisallowChangeDataSync(List<KnoxSubValueItem> list) { mDisallowChnageDataSync = list;}

    public boolean isBluetoothEnabled() { return enableBluetooth;}
    public void setEnableBluetooth (boolean enable) { this.enableBluetooth = enable; }

    public boolean isNFCEnabled() { return enableNFC; }
    public void setEnableNFC(boolean enable) { this.enableNFC = enable; }

    public List<String> getAllowSDAccessWhiteList() { return allowSDAccessWhiteList;}

    public void setAllowSDAccessWhiteList(List<String> list) { allowSDAccessWhiteList = list;}

    public boolean isUsbAccessEnabled() { return enableUsbAccess;}

    public void enableUsbAccess(boolean enable) { enableUsbAccess = enable;}

    public boolean isEnableContactsSharing() { return enableContactsSharing; }

    public void setEnableContactsSharing (boolean enable) { enableContactsSharing = enable;}

    public boolean isAllowOtherAdminAppInstallation() { return mIsAllowOtherAdminAppInstallation; }

    public void setAllowOtherAdminAppInstallation(boolean allow) { mIsAllowOtherAdminAppInstallation = allow;}
}
