// Stand-in for the Exchange agent app's MDM interface (another app's AIDL, not served): the callback service a registered client exposes to the agent.
package com.mdm.android.aidl;

import com.mdm.android.aidl.RegisterRequest;
import com.mdm.android.aidl.ServiceResponse;

interface IMDMClientService {
    ServiceResponse doRegister(in RegisterRequest request);
    ServiceResponse configComplete(String configCorrelationID);
    ServiceResponse doCommand(String command);
    ServiceResponse requestConfig();
}
