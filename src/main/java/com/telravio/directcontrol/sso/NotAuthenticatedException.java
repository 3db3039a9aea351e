/*
 * Checked exception carrying an int response code, which is 1 unless the two-argument constructor
 * sets it.
 */
package com.telravio.directcontrol.sso;

public class NotAuthenticatedException extends Exception {
	private static final long serialVersionUID = 1L;
	protected int responseCode = 1;
	
	public NotAuthenticatedException(){
	}
	
	public NotAuthenticatedException(int code, String message){
		super(message);
		this.responseCode = code;
	}
	
	public NotAuthenticatedException(String message){
		super(message);
	}
	
	public int getResponseCode(){
		return this.responseCode;
	}
}
