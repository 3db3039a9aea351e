package com.mideria.mcm;

/**
 * Told when a certificate installation screen started by the workflow has closed.
 */
public interface InstallationListener
{
	/**
	 * @param resultCode the result code of the installation activity
	 */
	void installationActivityFinished(int resultCode);
}
