/*
 * Takes a name and PKCS#12 bytes from its launching intent, starts KeyChain's install intent with
 * them, and when that returns clears any password it put on the clipboard, passes the result code
 * to the workflow listener held by HostThreadWrapper, and finishes. The static flags outlive any
 * one instance, so a recreated activity does not launch a second installer.
 */
package com.mideria.mcm;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.security.KeyChain;

import com.mideria.mcm_framework.R;

/**
 * Launches the system installer for a PKCS#12 credential and reports
 * the installer's result code to the workflow listener.
 */
public class HeadlessDialogActivity extends Activity
{
	private static boolean installInProgress = false;
	/**
	 * Records that the clipboard holds the password and must be emptied once the installer
	 * returns.
	 */
	private static boolean passwordOnClipboard = false;

	@Override
	protected void onActivityResult(int requestCode, int result, Intent data)
	{
		installInProgress = false;

		if (passwordOnClipboard) {
			ClipboardManager clipboard =
					(ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			if (clipboard != null) {
				// Replaces the password clip with empty text.
				clipboard.setPrimaryClip(ClipData.newPlainText("", ""));
			}
			passwordOnClipboard = false;
		}

		InstallationListener workflowListener =
				HostThreadWrapper.getInstance().getWorkflowListener();

		if(workflowListener != null) {
			workflowListener.installationActivityFinished(result);
		}

		super.onActivityResult(requestCode, result, data);
		finish();
	}


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_headless_dialog);

		if (!installInProgress) {
			Intent intent = getIntent();
			String name = intent.getStringExtra("name");
			byte[] pfx = intent.getByteArrayExtra("PKCS12");
			String pin = intent.getStringExtra("PKCS12_PASSWORD");

			if (name != null && pfx != null) {
				Intent installIntent = KeyChain.createInstallIntent();
				installIntent.putExtra("PKCS12", pfx);
				installIntent.putExtra("name", name);

				// A null or empty password leaves the clipboard untouched.
				if( (pin != null) && (pin.length() != 0)) {
					// Offer the password to the installer via the clipboard.
					ClipboardManager clipboard =
							(ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
					ClipData clip = ClipData.newPlainText("Password", pin);
					clipboard.setPrimaryClip(clip);
					passwordOnClipboard = true;
				}

				startActivityForResult(installIntent, 0);
				installInProgress = true;
			}
		}
	}
}
