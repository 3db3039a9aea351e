/*
 * REST result holding a user id, display name, picture and customer name.
 */
package com.telravio.android.rest.data;

public class CustomerInfo extends RestResult{
	public String userId;

	public String displayName;
	public String userPicture;
	public String customerName;
}
