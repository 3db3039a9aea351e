package com.telravio.directcontrol;

/**
 * Implemented by parts of the client that need to react when enrollment ends.
 */
public interface ClientStateAware {
	/**
	 * Callback function which is invoked after client state is changed from enrolled to unenrolled 
	 */
	public void afterUnenrolled();
}
