package com.mideria.mcm;

import android.content.Intent;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads the parameters of a provisioning link, for example
 * "https://server/path?JobID=12&amp;GUID=...&amp;OTP=...&amp;ServerAddress=https://server/".
 */
public class IntentUriParser
{
	private final Map<String, String> parameters = new HashMap<String, String>();

	/**
	 * @throws IllegalArgumentException if the link is not a hierarchical URI with parameters
	 */
	public IntentUriParser(String url)
	{
		Uri uri = Uri.parse(url);
		if (!uri.isHierarchical() || uri.getQueryParameterNames().isEmpty())
			throw new IllegalArgumentException("The link carries no parameters: " + url);

		for (String name : uri.getQueryParameterNames())
			parameters.put(name, uri.getQueryParameter(name));
	}

	public Map<String, String> getParameters()
	{
		return parameters;
	}

	/**
	 * Adds the provisioning parameters as the extras WorkflowControlActivity reads.
	 */
	public void putParametersInto(Intent intent)
	{
		intent.putExtra(IntentExtras.eJob, parameters.get(IntentExtras.EXTRA_JOB_ID));
		intent.putExtra(IntentExtras.eGuid, parameters.get(IntentExtras.EXTRA_GUID));
		intent.putExtra(IntentExtras.eSecondaryId, parameters.get(IntentExtras.EXTRA_OTP));
		intent.putExtra(IntentExtras.eUrl, parameters.get(IntentExtras.EXTRA_SERVER_ADDRESS));
	}
}
