/*
 * Indexes a list of Operation objects by command type so callers can fetch every command of one
 * kind without scanning the whole list. setOperations stores the list and builds the index in the
 * same call, so both getters return null until it has run once.
 */
package com.telravio.directcontrol.core;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.MdmRetrieveService.MDMCommand;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Operations {

    private static final String TAG = "Operations";
    List<Operation> operations;

    HashMap<MDMCommand, List<Operation>> operationMap;

    public Operations() {
        super();
    }

    public List<Operation> getOperations() {
        return operations;
    }

    public HashMap<MDMCommand, List<Operation>> getOperationsMap() {
        return operationMap;
    }

    /**
     * Each call replaces the whole index. Within a type, operations keep their input order: types
     * P, Q, P give P → [first, third] and Q → [second].
     */
    public void setOperations(List<Operation> operations) {
        this.operations = operations;
        operationMap = new HashMap<>();
        //We should try to transform the commands into their own hashmap by type so we don't have to parse
        //them each time to get a given command
        for (Operation operation : operations) {

            String commandType = operation.getOperation();
            MDMCommand thisCommand;
            // Starts as Unknown so that a name with no matching constant is still indexed, under
            // Unknown, rather than dropped.
            thisCommand = MDMCommand.Unknown;
            try {
                // valueOf needs an exact, case-sensitive match with a constant name.
                thisCommand = MDMCommand.valueOf(commandType.toString());
            } catch (IllegalArgumentException e) {
                LogUtil.warning(TAG, "Unknown command type:" + commandType.toString());
            }
            if (operationMap.containsKey(thisCommand)) {
                List<Operation> operationList = operationMap.get(thisCommand);
                operationList.add(operation);
            } else {
                List<Operation> operationList = new ArrayList<Operation>();
                operationList.add(operation);
                operationMap.put(thisCommand, operationList);
            }


        }
    }

}
