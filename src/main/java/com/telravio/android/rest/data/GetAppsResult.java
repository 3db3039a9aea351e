/*
 * Holds app and tag lists as JSON arrays. The constructor sets success to false, so it stays false
 * until other code sets it.
 */
package com.telravio.android.rest.data;

import org.json.JSONArray;

public class GetAppsResult extends RestResult{

	public GetAppsResult(){
		this.success = false;
	}
	
	public JSONArray appList;
	public JSONArray appTags;
	public String defaultTag;
	public String preferredTenantCName;
	public boolean allowPasswordView;
}
