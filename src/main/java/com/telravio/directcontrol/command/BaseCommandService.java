/*
 * Runs a request loop with a server. It sends an Idle request first, parses the reply into
 * operations, handles each one through the subclass, and sends the stored acknowledgements as the
 * next request. The loop ends when a request is null, when the reply is missing or unreadable or
 * has a false status, or when no operation list comes back; only in that last case are the stored
 * acks cleared. AcknowledgeHelper keeps acks across runs, so an operation the server sends again
 * is not run twice. postHandleOperations runs once at the end if any operation list arrived.
 */
package com.telravio.directcontrol.command;

import android.content.Intent;
import android.support.annotation.NonNull;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.AbstractWakefulIntentService;
import com.telravio.directcontrol.command.payload.BaseOperation;
import com.telravio.directcontrol.command.payload.BaseOperations;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONObject;

abstract public class BaseCommandService extends AbstractWakefulIntentService {

    static final String TAG = BaseCommandService.class.getSimpleName();
    /**
     * Created afresh on each run from the subclass's preference file name and used by
     * handleOperations.
     */
    AcknowledgeHelper ackHelper;

    abstract String retrieveInfo(JSONObject requestJson);

    abstract @NonNull JSONObject handleOperation(@NonNull BaseOperation baseOperation);

    //need overwrite in child service
    abstract String getAcknowledgeFilesName();

    @Override
    protected void doWakefulWork(Intent i) {
        LogUtil.debug(TAG, "Start BaseCommandService service");
        boolean hasNewOPeraion = false;
        ackHelper = new AcknowledgeHelper(this, getAcknowledgeFilesName());
        JSONObject request = RequestUtils.createRequestPayLoad();
        while(request != null) {
            String response = retrieveInfo(request);
            // Cleared before parsing, so every branch that does not set a new request ends the
            // loop.
            request = null;
            BaseOperations operations = getOperations(response);
            if (operations != null ) {
                if (operations.getStatus()) {
                    List<BaseOperation> pendingList = operations.getOperations();
                    if (pendingList != null) {
                        hasNewOPeraion = true;
                        // The next request carries the acks; it is null when none are stored,
                        // which also ends the loop.
                        request = handleOperations(pendingList);
                    } else {
                        LogUtil.debug(TAG, "aborted as there is no more operations need to handle and clear the command cache");
                        //clear acknowledge commands
                        ackHelper.removeAllAckCommands();
                    }
                } else {
                    LogUtil.debug(TAG, "aborted as the status is false");
                }
            }
        }
        LogUtil.debug(TAG, "Has new Operation: "+hasNewOPeraion);
        if (hasNewOPeraion) {
            postHandleOperations();
        }
        LogUtil.debug(TAG, "End BaseCommandService service");
    }

    private JSONObject handleOperations(List<BaseOperation> operations) {
        Set<String> handledCommands = new HashSet<String>();
        for (BaseOperation operation : operations) {
            String commandId = operation.getCmdUid();
            handledCommands.add(commandId);
            // A command whose ack is already stored is skipped, so a repeat delivery resends the
            // old ack instead of running the command again.
            if (!ackHelper.doesExist(commandId)) {
                JSONObject ackMessage = handleOperation(operation);
                // If the returned ack is null, nothing is stored, and the command runs again the
                // next time it arrives.
                ackHelper.saveHandledCommandAck(commandId, ackMessage);
            } else {
                LogUtil.debug(TAG, "command " + commandId + " already handled but not acknowledged");
            }
        }

        //remove unused ack in cache
        ackHelper.retainCommandIds(handledCommands);
        // Holds every ack still stored for the listed ids, not only the ones handled in this pass.
        return ackHelper.createAckPayLoad();
    }

    BaseOperations getOperations(String responseData) {
        BaseOperations baseOperations = null;
        if (responseData != null) {
            ObjectMapper objectMapper = new ObjectMapper();
            // Comments in the reply are allowed and unknown properties are ignored, so extra
            // fields from the server do not make parsing fail.
            objectMapper.configure(JsonParser.Feature.ALLOW_COMMENTS, true);
            objectMapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            try {
                 baseOperations= objectMapper.readValue(responseData, BaseOperations.class);
            } catch(IOException exception) {
                LogUtil.error(TAG, "Failed to read the response", exception);
            }
        }else {
            LogUtil.warning(TAG, "The response data is null");
        }
        // null on a null reply or a read failure, which ends the caller's loop.
        return baseOperations;
    }

    /**
     * Hook for subclasses; returns true by default.
     */
    protected boolean preHandleOperations(List<BaseOperation> operations) {
        return true;
    }

    /**
     * Called after new operations were handled; returns true by default.
     */
    protected boolean postHandleOperations() {
        return true;
    }
}
