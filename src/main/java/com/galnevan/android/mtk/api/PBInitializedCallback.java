package com.galnevan.android.mtk.api;

/**
 * Receives the state of the connection to the smart card service.
 */
public interface PBInitializedCallback {

	/**
	 * The connection is established and a context has been created.
	 */
	void initialized();

	/**
	 * The service could not be bound, or no context could be established with it.
	 */
	void initializationFailed();

	/**
	 * The connection was lost or closed.
	 */
	void uninitialized();
}
