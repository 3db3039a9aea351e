// Stand-in for the Exchange agent app's MDM interface (another app's AIDL, not served): the service the agent exposes to this client.
package com.mdm.android.aidl;

import com.mdm.android.aidl.RegisterRequest;
import com.mdm.android.aidl.ServiceResponse;

interface IMDMAgentService {
    ServiceResponse doRegister(in RegisterRequest request);
    ServiceResponse doCommand(String command);
}
