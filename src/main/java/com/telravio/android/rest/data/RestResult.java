/*
 * Base type for REST responses: an error code, a message, a message id, the raw Result text and a
 * success flag that defaults to true.
 */
package com.telravio.android.rest.data;

public class RestResult {
	
	public String errorCode;
	public String message;
	public boolean success = true;
	public String messageId;
	public String plainResult;
    
    public RestResult(){
    }
    
    /**
     * Building a result with an error code marks it as failed at once.
     */
    public RestResult(String errorCode, String message){
    	success = false;
    	this.errorCode = errorCode;
    	this.message = message;
    }
}
