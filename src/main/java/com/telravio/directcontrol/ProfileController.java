package com.telravio.directcontrol;

import android.content.Context;

import com.telravio.agent.samsung.KnoxVersionUtil;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.utils.AfwUtils;
import com.telravio.android.utils.MDMUtils;
import com.telravio.directcontrol.policy.AbstractPolicyController;
import com.telravio.directcontrol.profile.ProfileProvider;
import com.telravio.directcontrol.utilities.DateTimeUtil;
import com.telravio.directcontrol.utilities.ProfileUtils;
import com.dd.plist.NSDictionary;
import com.dd.plist.PListUtils;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hands each profile id to the policy controller that the ProfileProvider registered for it, and
 * runs load, reset, compliance and reporting across all registered controllers.
 */
public class ProfileController {

    private static final String TAG = ProfileController.class.getSimpleName();

    private static final String REPORT_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    private final Context mContext;
    private final ProfileProvider mProfileProvider;

    public ProfileController(Context context, ProfileProvider profileProvider) {
        mContext = context;
        mProfileProvider = profileProvider;
    }

    /**
     * Builds the controllers for the device's current mode and lets each one fill its cache,
     * passing it the locally stored profile it serves, or null when none is stored.
     */
    public synchronized void init() {
        mProfileProvider.init(mContext);
        Map<AbstractPolicyController, File> savedProfiles = new HashMap<>();
        File[] files = ProfileUtils.getProfileFile(mContext);
        if (files != null) {
            for (File file : files) {
                AbstractPolicyController controller = mProfileProvider.getPolicyController(
                        ProfileUtils.decodeBase64(file.getName()));
                if (controller != null) {
                    savedProfiles.put(controller, file);
                }
            }
        }
        for (AbstractPolicyController controller : mProfileProvider.getPolicyControllers().values()) {
            controller.initialize(savedProfiles.get(controller));
        }
        LogUtil.info(TAG, "initialized controllers: " + mProfileProvider.getPolicyControllers().keySet());
    }

    /**
     * Rebuilds the controllers, e.g. after unenrollment changed the device's mode.
     */
    public void resetProvider() {
        init();
    }

    /**
     * @return the controller registered for the profile id, or null if none is.
     */
    public AbstractPolicyController getPolicyController(String profileId) {
        if (profileId == null) {
            return null;
        }
        return mProfileProvider.getPolicyController(profileId);
    }

    /**
     * Applies the stored policies of every controller, then has each check its compliance (what
     * doesPolicyExist and getNonCompliantPolicyNumber read, e.g. on the setup page).
     */
    public void loadPolicy() {
        for (AbstractPolicyController controller : mProfileProvider.getPolicyControllers().values()) {
            if (!isOverriddenByDependProfile(controller)) {
                controller.loadPolicy();
            }
            controller.checkPolicyCompliance();
        }
    }

    /**
     * Applies the stored policies of the controllers serving the given profile ids, then has each
     * check its compliance. Unknown ids are skipped.
     */
    public void loadPolicy(String... profileIds) {
        for (String profileId : profileIds) {
            AbstractPolicyController controller = getPolicyController(profileId);
            if (controller == null) {
                LogUtil.debug(TAG, "no controller for " + profileId);
            } else {
                if (!isOverriddenByDependProfile(controller)) {
                    controller.loadPolicy();
                }
                controller.checkPolicyCompliance();
            }
        }
    }

    /**
     * Saves the profile with its controller. The profile that a controller depends on is handled
     * first when this one takes precedence; when the depend profile takes precedence and holds a
     * policy, this profile is not saved.
     *
     * @return true if a controller serves the profile id, false if the id is not recognized.
     */
    public boolean savePolicy(String profileId, NSDictionary profile) {
        AbstractPolicyController controller = getPolicyController(profileId);
        if (controller == null) {
            LogUtil.info(TAG, "no controller for profile " + profileId);
            return false;
        }
        String dependId = controller.getDependProfileId();
        AbstractPolicyController dependController = getPolicyController(dependId);
        if (dependController != null && controller.takePrecedenceToDependProfile(dependId)) {
            dependController.handleProfileIfDependExist();
        } else if (isOverriddenByDependProfile(controller)) {
            LogUtil.info(TAG, "profile " + profileId + " is overridden by " + dependId + ", not saved");
            return true;
        }
        boolean saved = controller.savePolicy(profile);
        LogUtil.info(TAG, "profile " + profileId + " saved: " + saved);
        return true;
    }

    /**
     * @return true if a controller serves the profile id and reset it, false if the id is not
     * recognized.
     */
    public boolean resetPolicy(String profileId) {
        AbstractPolicyController controller = getPolicyController(profileId);
        if (controller == null) {
            LogUtil.info(TAG, "no controller for profile " + profileId);
            return false;
        }
        controller.resetPolicy(profileId);
        return true;
    }

    public void resetAll() {
        for (AbstractPolicyController controller : mProfileProvider.getPolicyControllers().values()) {
            controller.resetAll();
        }
    }

    /**
     * Rechecks every controller's compliance and adds up their non-compliant policies.
     */
    public int getNonCompliantPolicyNumber() {
        int number = 0;
        for (AbstractPolicyController controller : mProfileProvider.getPolicyControllers().values()) {
            controller.checkPolicyCompliance();
            number += controller.getNonCompliantPolicyNumber();
        }
        return number;
    }

    /**
     * Reports every locally stored profile, keyed by its identifier. A profile is reported by the
     * controller serving it for the device's mode, with the time it was stored as its timestamp;
     * one no controller serves is reported NotSupported when its id is known and NotRecognized
     * otherwise. Controllers that give no report are left out.
     */
    public JSONObject getProfileToReport() {
        JSONObject report = new JSONObject();
        File[] files = ProfileUtils.getProfileFile(mContext);
        if (files == null) {
            return report;
        }
        for (File file : files) {
            NSDictionary profile = ProfileUtils.readFile(file.getAbsolutePath());
            if (profile == null) {
                continue;
            }
            String profileId = PListUtils.getString(profile, "id");
            if (profileId == null) {
                continue;
            }
            try {
                JSONObject profileReport;
                AbstractPolicyController controller = getReportingController(profileId);
                if (controller != null) {
                    String timestamp = DateTimeUtil.getSimpleDateFormatUTC(REPORT_TIME_FORMAT)
                            .format(new Date(file.lastModified()));
                    profileReport = controller.getProfileToReport(profile, timestamp);
                } else if (mProfileProvider.isRecognizedProfile(profileId)) {
                    profileReport = AbstractPolicyController.getNotSupportedProfileReport(profileId);
                } else {
                    profileReport = AbstractPolicyController.getNotRecognizedProfileReport(profileId);
                }
                if (profileReport != null) {
                    report.put(profileId, profileReport);
                }
            } catch (JSONException e) {
                LogUtil.warning(TAG, "failed to report profile " + profileId, e);
            }
        }
        return report;
    }

    /**
     * Knox profiles have no registered controller; on a Knox device outside AFW mode they are
     * served by the provider's Knox controllers.
     */
    private AbstractPolicyController getReportingController(String profileId) {
        AbstractPolicyController controller = getPolicyController(profileId);
        if (controller == null && MDMUtils.isMDMEnabled() && KnoxVersionUtil.isKnox10OrPlus()
                && !AfwUtils.isInAfwMode(mContext)) {
            controller = mProfileProvider.getKnoxPolicyController(profileId);
        }
        return controller;
    }

    /**
     * True when the profile this controller depends on holds a policy and takes precedence.
     */
    private boolean isOverriddenByDependProfile(AbstractPolicyController controller) {
        String dependId = controller.getDependProfileId();
        AbstractPolicyController dependController = getPolicyController(dependId);
        return dependController != null && !controller.takePrecedenceToDependProfile(dependId)
                && dependController.doesPolicyExist();
    }
}
