package com.mideria.mcm;

import com.mideria.i18n.TranslateHelper;
import com.mideria.mcm_framework.R;
import com.mideria.util.StringUtils2;

/**
 * Texts that depend on the workflow being run: its title, its completion caption and any
 * workflow-specific error text.
 */
class WorkflowMessages
{
	/**
	 * @return the title of the workflow, or the text of defaultResId for other workflows
	 */
	static String getMessageForWorkflow(WorkflowType workflowType, int defaultResId)
	{
		int resId = defaultResId;

		if (workflowType != null)
		{
			switch (workflowType)
			{
				case eProvisionDevice: resId = R.string.provision_mobile_identity; break;
				case eGetJobs: resId = R.string.collect_identity_updates; break;
				case ePinUnblock:
				case eRemotePinUnlock: resId = R.string.action_list_UnlockPin; break;
				default: break;
			}
		}

		return TranslateHelper.formatTranslation("", resId);
	}

	/**
	 * @return the caption shown when a workflow step has completed; "{0}" in the text is replaced
	 * by the user name
	 */
	static String getMessageForWorkflowStep(WorkflowType workflowType, String userName, HostThread.HomeMode homeMode)
	{
		int resId = R.string.provisioning_done;

		if (workflowType == WorkflowType.eGetJobs || homeMode == HostThread.HomeMode.eRenewCertMode)
			resId = R.string.get_jobs_done;

		return StringUtils2.format(TranslateHelper.formatTranslation("", resId), (userName != null) ? userName : "");
	}

	/**
	 * Workflow-specific replacement for an error text. None is defined for the current workflows,
	 * so "" is returned and callers use the translation of the error code.
	 */
	static String getMessageForErrorDetails(WorkflowType workflowType, String exceptionType, String message, String code)
	{
		return "";
	}
}
