/*
 * Fetches client commands through the REST service and dispatches each one by its operation name.
 * Profile install and removal go to the profile controller, four notification commands go to the
 * notification controller, and three derived-credential commands go to the credential manager,
 * each with its own action string. Each handler returns an ack built by RequestUtils with
 * Acknowledged or Failure. Any exception while handling becomes a Failure ack, and a name that
 * matches no ClientCommand constant gets UnknownCommand. After a run that received operations, the
 * policy is reloaded once.
 */
package com.telravio.directcontrol.command;

import android.support.annotation.NonNull;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.TelravioHttpException;
import com.telravio.android.rest.TelravioRestService;
import com.telravio.android.rest.RestServiceFactory;
import com.telravio.directcontrol.ProfileController;
import com.telravio.directcontrol.certauth.DerivedCredentialManager;
import com.telravio.directcontrol.command.notification.NotificationController;
import com.telravio.directcontrol.command.payload.BaseOperation;
import com.telravio.directcontrol.command.payload.ClientProfileParser;
import com.telravio.directcontrol.profile.ProfileManager;
import com.telravio.directcontrol.utilities.ProfileUtils;
import com.dd.plist.JSONPropertyListParser;
import com.dd.plist.NSDictionary;
import com.dd.plist.PListUtils;

import java.io.IOException;

import org.apache.commons.lang3.EnumUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientCommandService extends BaseCommandService {
    static final String TAG = ClientCommandService.class.getSimpleName();
    /**
     * Preference file for this service's stored acks, named after the fully qualified class name.
     */
    public static final String CLIENT_ACK_FILE = ClientCommandService.class.getName()+"_preference";
    private ProfileController mProfileController;
    private NotificationController mNotificationController;

    public ClientCommandService(){
        // Both controllers come from shared accessors and are taken once, when the service is
        // built.
        mProfileController = ProfileManager.getProfileController();
        mNotificationController  = NotificationController.getInstance();
    }

    @Override
    String getAcknowledgeFilesName() {
        return CLIENT_ACK_FILE;
    }

    @Override
    String retrieveInfo(JSONObject requestJson) {
        // A new REST service is made for each call, and every request in the base loop goes
        // through here.
        TelravioRestService restService = RestServiceFactory.createRestService(this);
        String result = null;
        try {
            result = restService.handleClientAppCommands(requestJson);
        } catch (TelravioHttpException e) {
            LogUtil.error(TAG, "retrieveInfo ", e);
        } catch (JSONException e) {
            LogUtil.error(TAG, "retrieveInfo ", e);
        } catch (IOException e) {
            LogUtil.error(TAG, "retrieveInfo ", e);
        }
        // Returns null after an HTTP, JSON or I/O failure, which ends the base class's request
        // loop.
        return result;
    }

    @NonNull
    @Override
    JSONObject handleOperation(@NonNull BaseOperation clientCommand) {
        JSONObject acknowledge;
        // EnumUtils.getEnum returns null instead of throwing when the operation string is not an
        // exact constant name, for example when only the letter case differs.
        ClientCommand command = EnumUtils.getEnum(ClientCommand.class,clientCommand.getOperation());
        if (command!= null) {
            try {
                switch (command) {
                    case InstallClientAppProfile:
                        acknowledge =  installClientAppProfile(clientCommand);
                        break;
                    case RemoveClientAppProfile:
                        acknowledge = removeClientAppProfile(clientCommand);
                        break;
                    case SendCmaChallenge:
                    case SendMessageNotification:
                    case EnrollmentAnnouncement:
                    case GenericNotificationMessage:
                        // deal with these four commands in the same logic
                        acknowledge = addPendingNotification(clientCommand);
                        break;
                    case RemoveClientNotification:
                        acknowledge = remotelyDeleteNotification(clientCommand);
                        break;
                    case FetchDerivedCredential:
                        acknowledge = handleDerivedCredential("com.telravio.directcontrol.action.FETCH_DERIVED_CREDENTIAL", clientCommand);
                        break;
                    case SendPublicKeyForDerivedCreds:
                        acknowledge = handleDerivedCredential("com.telravio.directcontrol.action.SEND_DC_PUBLICKEY", clientCommand);
                        break;
                    case SendCsrForDerivedCreds:
                        acknowledge = handleDerivedCredential("com.telravio.directcontrol.action.SEND_DC_CSR", clientCommand);
                        break;
                    default:
                        LogUtil.warning(TAG, "Unknown command: " + command);
                        acknowledge = RequestUtils.makeAcknowledge(clientCommand.getCmdUid(), ActStatus.UnknownCommand);
                        break;
                }
            } catch(Exception e) {
                // Exceptions from parsing content or from a controller land here, so the command
                // still gets a Failure ack that is stored like any other.
                LogUtil.warning(TAG, "failed to handle: "+ command + " with: " + e);
                acknowledge = RequestUtils.makeAcknowledge(clientCommand.getCmdUid(), ActStatus.Failure);
            }
        } else {
            LogUtil.error(TAG, "Unknown command: " + command);
            acknowledge = RequestUtils.makeAcknowledge(clientCommand.getCmdUid(), ActStatus.UnknownCommand);
        }
        return acknowledge;
    }

    @Override
    protected boolean postHandleOperations() {
        // Runs once per service run, after every operation list was handled, not once per profile
        // change.
        mProfileController.loadPolicy();
        return super.postHandleOperations();
    }

    JSONObject installClientAppProfile(BaseOperation clientCommand) {
        ActStatus status = ActStatus.Failure;
        // The command content is a JSON property list; a parse failure throws into
        // handleOperation's catch and yields Failure.
        NSDictionary profileDict = JSONPropertyListParser.parse(clientCommand.getContent().getBytes());
        // The profile is saved before savePolicy is tried, so it stays saved even when the policy
        // is not recognized.
        ProfileUtils.saveProfile(this, profileDict);
        LogUtil.debug(TAG, "installClientAppProfile: "+PListUtils.toJSONPropertyList(profileDict));
        ClientProfileParser clientProfile = new ClientProfileParser().parse(profileDict);
        String id = clientProfile.getId();
        // The outcome of savePolicy alone decides between Acknowledged and Failure.
        if (mProfileController.savePolicy(id, profileDict)) {
            status = ActStatus.Acknowledged;
        } else {
            LogUtil.warning(TAG,"profile "+id+" is Not Recognized");
        }
        return RequestUtils.makeAcknowledge(clientCommand.getCmdUid(), status);
    }

    JSONObject addPendingNotification(BaseOperation clientCommand) {
        ActStatus status = ActStatus.Failure;
        // A non-null result from the controller is the only case that yields Acknowledged.
        if (NotificationController.getInstance().addNotification(clientCommand) != null) {
            status = ActStatus.Acknowledged;
        }
        return RequestUtils.makeAcknowledge(clientCommand.getCmdUid(), status);
    }

    JSONObject remotelyDeleteNotification(BaseOperation clientCommand) {
        ActStatus status = ActStatus.Failure;
        if (NotificationController.getInstance().remotelyDeleteNotification(clientCommand) != null) {
            status = ActStatus.Acknowledged;
        }
        return RequestUtils.makeAcknowledge(clientCommand.getCmdUid(), status);
    }

    JSONObject removeClientAppProfile(BaseOperation clientCommand) {
        String id = clientCommand.getIdentifier();
        LogUtil.debug(TAG, "remove Client App Profile "+ id);
        // The stored profile is removed first; the ack reflects only whether resetPolicy
        // succeeded.
        ProfileUtils.removeProfile(this, id);
        ActStatus status;
        boolean result = mProfileController.resetPolicy(id);
        if (result) {
            status = ActStatus.Acknowledged;
        } else {
            status = ActStatus.Failure;
        }
        return RequestUtils.makeAcknowledge(clientCommand.getCmdUid(), status);
    }

    JSONObject handleDerivedCredential(String intentType, BaseOperation clientCommand) {
        String uid = clientCommand.getCmdUid();
        // The action string picks the derived-credential step, and the command content is passed
        // on as received.
        boolean succeed = DerivedCredentialManager.getInstance().handleDerivedCredentialAction(intentType, clientCommand.getContent());
        ActStatus status;
        if (succeed) {
            status = ActStatus.Acknowledged;
        } else {
            status = ActStatus.Failure;
        }
        return RequestUtils.makeAcknowledge(uid, status);
    }

    /**
     * Constant names must equal the operation strings from the server exactly, because
     * handleOperation looks them up by name.
     */
    enum ClientCommand{
        InstallClientAppProfile,

        SendCmaChallenge,

        SendMessageNotification,

        EnrollmentAnnouncement,

        RemoveClientAppProfile,

        GenericNotificationMessage,

        RemoveClientNotification,

        FetchDerivedCredential,

        SendPublicKeyForDerivedCreds,

        SendCsrForDerivedCreds;
    }
}
