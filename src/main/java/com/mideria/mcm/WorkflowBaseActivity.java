package com.mideria.mcm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

import com.mideria.ChangePinCallback;
import com.mideria.CollectUpdatesResponseCallback;
import com.mideria.EnableFingerprintResponseCallback;
import com.mideria.ProvisionResponseCallback;
import com.mideria.UnlockResponseCallback;
import com.mideria.i18n.TranslateHelper;
import com.mideria.logging.LoggerAndroid;
import com.mideria.mcm_framework.R;
import com.mideria.smartcard.ILogger;
import com.mideria.util.StringUtils2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the workflow screens. It gives them the host thread, the cancel and exit handling, the
 * hand-back to WorkflowControlActivity and the reporting of outcomes to the callbacks stored in
 * the HostThreadWrapper. Each callback is told once and then cleared.
 */
public class WorkflowBaseActivity extends Activity
{
	/**
	 * Names of the alert title and message, both as bundle keys and as android ids.
	 */
	public static final String alertTitleIdName = "alertTitle";
	public static final String messageIdName = "message";

	private static final String StartModeExtra = "com.mideria.mcm.WorkflowControlActivity.StartMode";
	private static final String CollectUpdatesExtra = "com.mideria.mcm.WorkflowControlActivity.intentExtraCollectUpdatesParam1";

	private final List<Dialog> dialogs = new ArrayList<Dialog>();

	protected HostThread getHostThread()
	{
		return HostThreadWrapper.getInstance().getHostThread();
	}

	protected ILogger getLogger()
	{
		return HostThreadWrapper.getInstance().getLogger();
	}

	protected WorkflowType getWorkflowType()
	{
		return HostThreadWrapper.getInstance().getWorkflowProperties().getWorkflowType();
	}

	/**
	 * Keeps a shown dialog so it is dismissed with this activity.
	 */
	protected void registerDialog(Dialog dialog)
	{
		dialogs.add(dialog);
	}

	@Override
	protected void onDestroy()
	{
		for (Dialog dialog : dialogs)
		{
			if (dialog.isShowing())
				dialog.dismiss();
		}
		dialogs.clear();
		super.onDestroy();
	}

	protected void centerDialogText(AlertDialog dialog)
	{
		TextView message = (TextView) dialog.findViewById(android.R.id.message);
		if (message != null)
			message.setGravity(Gravity.CENTER);
	}

	/**
	 * Intent that brings the existing WorkflowControlActivity back to the front.
	 */
	protected Intent buildWorkflowIntent()
	{
		Intent intent = new Intent(this, WorkflowControlActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return intent;
	}

	/**
	 * Hands control back to WorkflowControlActivity and closes this screen.
	 */
	protected void startWorkflowControlActivity()
	{
		startActivity(buildWorkflowIntent());
		finish();
	}

	/**
	 * Waits for a valid client; the result comes back to onActivityResult with the start mode as
	 * request code.
	 */
	protected void startWaitingForValidClient(int startMode)
	{
		startWaitingForValidClientWithUpdates(startMode, null);
	}

	protected void startWaitingForValidClientWithUpdates(int startMode, String collectUpdatesParam)
	{
		Intent intent = new Intent(this, com.mideria.dialog.WaitingForValidClientActivity.class);
		intent.putExtra(StartModeExtra, startMode);
		if (collectUpdatesParam != null)
			intent.putExtra(CollectUpdatesExtra, collectUpdatesParam);
		startActivityForResult(intent, startMode);
	}

	/**
	 * Releases the waiting workflow thread and closes this screen.
	 */
	protected void unlockAndFinish()
	{
		HostThread hostThread = getHostThread();
		if (hostThread != null)
			hostThread.getApplication().unlock();
		finish();
	}

	/**
	 * Cancels the running workflow. Screens with their own outcome override this.
	 */
	public void cancelAndExit()
	{
		HostThread hostThread = getHostThread();
		if (hostThread != null)
			hostThread.getApplication().cancel();
		unlockAndFinish();
	}

	/**
	 * Asks whether to cancel, with the translated prompt, and cancels the workflow on yes.
	 *
	 * @param promptKey translation number of the prompt
	 * @param isError whether the workflow is left after an error, which is recorded as the last
	 *                error
	 */
	protected void showErrorAndExit(final String promptKey, final boolean isError)
	{
		final String title = TranslateHelper.getFormattedTranslation(getHostThread(), "891505", R.string.btn_cancel);
		final String message = TranslateHelper.getFormattedTranslation(getHostThread(), promptKey, R.string.default_cancel_prompt);
		final String yesBtn = TranslateHelper.getFormattedTranslation(getHostThread(), "891508", R.string.btn_yes);
		final String noBtn = TranslateHelper.getFormattedTranslation(getHostThread(), "891509", R.string.btn_no);

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				if (which == DialogInterface.BUTTON_POSITIVE)
					showErrorAndExitQuietly(promptKey, isError);
			}
		};

		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(yesBtn, listener)
				.setNegativeButton(noBtn, listener)
				.show();
		centerDialogText(dialog);
		registerDialog(dialog);
	}

	/**
	 * Cancels the workflow without asking.
	 */
	protected void showErrorAndExitQuietly(String promptKey, boolean isError)
	{
		HostThread hostThread = getHostThread();
		if (isError && hostThread != null)
			hostThread.getApplication().setLastError(TranslateHelper.getTranslationOrDefault(hostThread, promptKey));
		cancelAndExit();
	}

	/*
	 * Outcome reporting. Each stored callback hears one outcome and is then cleared, so a later
	 * workflow does not report to it again.
	 */

	protected void log(ProvisionResponseCallback.ResponseStatus status)
	{
		HostThreadWrapper wrapper = HostThreadWrapper.getInstance();
		ProvisionResponseCallback callback = wrapper.getProvisionCallback();
		Log.d("com.mideria.mcm", "Provision outcome: " + status);
		if (callback != null)
		{
			wrapper.setProvisionCallback(null);
			callback.OnProvisionFinished(status);
		}
	}

	protected void log(UnlockResponseCallback.ResponseStatus status)
	{
		notifyUnlockResult(status);
	}

	protected void log(CollectUpdatesResponseCallback.ResponseStatus status)
	{
		HostThreadWrapper wrapper = HostThreadWrapper.getInstance();
		CollectUpdatesResponseCallback callback = wrapper.getCollectUpdatesCallback();
		Log.d("com.mideria.mcm", "Collect updates outcome: " + status);
		if (callback != null)
		{
			wrapper.setCollectUpdatesCallback(null);
			callback.onCollectUpdatesComplete(status);
		}
	}

	protected void notifyUnlockResult(UnlockResponseCallback.ResponseStatus status)
	{
		HostThreadWrapper wrapper = HostThreadWrapper.getInstance();
		UnlockResponseCallback callback = wrapper.getUnlockCallback();
		Log.d("com.mideria.mcm", "Unlock outcome: " + status);
		if (callback != null)
		{
			wrapper.setUnlockCallback(null);
			callback.OnUnlockFinished(status);
		}
	}

	protected void notifyChangePinResult(ChangePinCallback.ResponseStatus status)
	{
		HostThreadWrapper wrapper = HostThreadWrapper.getInstance();
		ChangePinCallback callback = wrapper.getChangePinCallback();
		Log.d("com.mideria.mcm", "Change PIN outcome: " + status);
		if (callback != null)
		{
			wrapper.setChangePinCallback(null);
			callback.onComplete(status);
		}
	}

	protected void notifyEnableFingerprintResult(EnableFingerprintResponseCallback.ResponseStatus status)
	{
		HostThreadWrapper wrapper = HostThreadWrapper.getInstance();
		EnableFingerprintResponseCallback callback = wrapper.getEnableFingerprintCallback();
		Log.d("com.mideria.mcm", "Enable fingerprint outcome: " + status);
		if (callback != null)
		{
			wrapper.setEnableFingerprintCallback(null);
			callback.OnEnableFingerprintFinished(status);
		}
	}

	/*
	 * Diagnostics
	 */

	/**
	 * @return the administrator address the diagnostic logs go to, "" when none is configured
	 */
	protected String getAdminEmail()
	{
		String address = LoggerAndroid.getAdminEmailAddress("");
		return (address != null) ? address : "";
	}

	protected String getSdkVersionString()
	{
		return "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
	}

	protected String buildDiagnosticText(String deviceGuid, String keySize, String sdkVersion, String httpStatus, String diagnosticCode)
	{
		return StringUtils2.format("Device ID: {0}\nKey size: {1}\nOS: {2}\nHTTP status: {3}\nDiagnostic code: {4}\n",
				deviceGuid, keySize, sdkVersion, httpStatus, diagnosticCode);
	}

	/**
	 * Opens the user's mail application with the given message and files attached.
	 */
	protected void sendDiagnosticEmail(Context context, String to, String cc, String subject, String body, String contentType, List<String> files)
	{
		Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		intent.setType(contentType);
		intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
		if (StringUtils2.isNotBlank(cc))
			intent.putExtra(Intent.EXTRA_CC, new String[]{cc});
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);

		ArrayList<Uri> uris = new ArrayList<Uri>();
		for (String file : files)
		{
			uris.add(FileProvider.getUriForFile(context, "com.samsung.knoxemm.mdm.provider", new File(file)));
		}
		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		context.startActivity(Intent.createChooser(intent, subject));
	}
}
