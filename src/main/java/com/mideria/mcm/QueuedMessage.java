package com.mideria.mcm;

/**
 * A message waiting in the host thread queue: the workflow to run and its parameters.
 */
class QueuedMessage
{
	private final WorkflowType messageId;
	private final String param1;
	private final String param2;
	private final String param3;

	QueuedMessage(WorkflowType messageId, String param1, String param2, String param3)
	{
		this.messageId = messageId;
		this.param1 = param1;
		this.param2 = param2;
		this.param3 = param3;
	}

	WorkflowType getMessageId()
	{
		return messageId;
	}

	String getParam1()
	{
		return param1;
	}

	String getParam2()
	{
		return param2;
	}

	String getParam3()
	{
		return param3;
	}
}
