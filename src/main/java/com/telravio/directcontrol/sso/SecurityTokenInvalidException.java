/*
 * Checked exception with an optional message and no other state; both constructors defer to
 * Exception.
 */
package com.telravio.directcontrol.sso;

public class SecurityTokenInvalidException extends Exception {
	private static final long serialVersionUID = 1L;
	
	public SecurityTokenInvalidException(){
		super();
	}
	
	public SecurityTokenInvalidException(String message){
		super(message);
	}

}
