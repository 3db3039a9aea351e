/*
 * Checked exception with no state beyond Exception's.
 */
package com.telravio.directcontrol.sso;

public class NotEnrolledException extends Exception {
	private static final long serialVersionUID = 1L;
}
