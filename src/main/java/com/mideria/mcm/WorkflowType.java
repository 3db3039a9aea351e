package com.mideria.mcm;

/**
 * The workflows and control messages of the host thread. The native workflow engine refers to
 * them by ordinal, so the order must stay in step with it.
 */
public enum WorkflowType
{
	eProvisionDevice,
	eGetJobs,
	ePinUnblock,
	eRemotePinUnlock,
	eReset,
	eAbort,
	eDone,
	eMaxEvents
}
