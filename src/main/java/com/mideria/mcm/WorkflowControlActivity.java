/*
 * Runs one step of a provisioning, unlock or collect-updates workflow, chosen by an integer start
 * mode in the launching intent, both on creation and when a new intent reaches the running
 * activity. Provisioning modes copy job, GUID, secondary id, URL and carrier id from the intent
 * into the shared WorkflowProperties from HostThreadWrapper, reset the host thread and wait for a
 * valid client. Exit modes mark the workflow done, set the activity result, finish and log the
 * outcome to the provision, unlock and collect-updates callbacks. Child activities report back
 * through onActivityResult by request code. provisionViaQRCode survives recreation through the
 * saved instance state and decides which path StartProvision takes.
 */
package com.mideria.mcm;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;

import com.mideria.CollectUpdatesResponseCallback;
import com.mideria.ProvisionResponseCallback;
import com.mideria.UnlockResponseCallback;
import com.mideria.dialog.ChangePinActivity;
import com.mideria.dialog.EnableFingerprintActivity;
import com.mideria.dialog.ErrorActivity;
import com.mideria.dialog.QRCodeActivity;
import com.mideria.i18n.TranslateHelper;
import com.mideria.mcm_framework.R;
import com.mideria.util.StringUtils2;

public class WorkflowControlActivity extends WorkflowBaseActivity 
{
	// Intent extra passed to this activity
	private final static String ExtraParam1 = "com.mideria.mcm.WorkflowControlActivity.StartMode";
	/**
	 * Mode read from the current intent; 0 means none, and then handleStartMode starts nothing.
	 */
	private int _startMode;
	
	/**
	 * Key of the collect-updates parameter; both the incoming start intent and the confirm result
	 * carry it.
	 */
	private final static String ExtraParam2 = "com.mideria.mcm.WorkflowControlActivity.intentExtraCollectUpdatesParam1";
	
	// Activities called and the mapping to requestcode
	private final static int RequestCodeReadQRCode = 1;
	private final static int RequestCodeConfirmCollectUpdates = 7;
	private final static int RequestCodeConfirmUnlock = 8;
	
	private final static int RequestCodeConfirmProvisionDevice = 6;
	
	// Result code used by the called activities to report an error
	private final static int RESULT_ERROR = 2;
	
	// Start modes
	public final static int StartProvisionDeviceviaQRCode = 1;
	/**
	 * Modes 2 to 5 finish this activity, and modes 2, 4 and 5 also mark the workflow done. Modes
	 * 10, 11 and 13 start a screen or a spinner and leave this activity running.
	 */
	public final static int StartProvisionViaExitError = 2;
	public final static int StartProvisionViaExitExit = 3;
	public final static int StartProvisionViaExitSuccess = 4;
	public final static int StartProvisionViaExitCancel = 5;
	public final static int StartProvisionDeviceNoQRCode = 6;
	public final static int StartCollectUpdates = 7;
	public final static int StartUnlockExit = 8;
	public final static int StartProvisionViaExitEnableBio = 10;
	public final static int StartProvisionViaExitChangePin = 11;
	/**
	 * Never handled directly: handleStartMode turns it into mode 1 or 6, depending on
	 * provisionViaQRCode.
	 */
	private final static int StartProvision = 12;
	public final static int StartProvisionViaExitDisplaySpinner = 13;
	
	// Flag to indicate if a workflow was started via QRCode
	private boolean provisionViaQRCode = false;
	
	private final int InitialState = 1;
	// Message shown when a permission rationale has to be displayed
	private String dialogMessage;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{		
		super.onCreate(savedInstanceState);

		// A fresh start clears the QR flag, while recreation restores the value written in
		// onSaveInstanceState.
		if (null == savedInstanceState) 
			provisionViaQRCode = false;
		else
			provisionViaQRCode = savedInstanceState.getBoolean("provisionViaQRCode");
		
		_startMode = 0;
		handleStartMode(getIntent());	
	}
	
	private void handleStartMode(Intent intent)
	{
		_startMode = intent.getIntExtra(ExtraParam1, 0);
		// Removing the mode and storing the intent back means that a later run of handleStartMode
		// on getIntent() reads 0 and does not repeat the step.
		intent.removeExtra(ExtraParam1);
		this.setIntent(intent);
		
		WorkflowProperties WFProp = HostThreadWrapper.getInstance().getWorkflowProperties();		
		
		if (_startMode != 0)
		{
			int startMode = _startMode;
			
			// Example: StartProvision after an earlier QR scan gives mode 1, so the QR code is
			// read again; without a scan it gives mode 6 and provisioning starts from the intent
			// extras.
			if (startMode == StartProvision) {
				if (this.provisionViaQRCode) 
					startMode = StartProvisionDeviceviaQRCode;
				else
					startMode = StartProvisionDeviceNoQRCode;
			}
			
			switch (startMode)
			{
			case StartProvisionDeviceviaQRCode:
				Intent qrIntent = new Intent(this, QRCodeActivity.class);
				// The provisioner name is chosen from the start intent before scanning, because
				// the QR result goes to startProvisioning and may not carry the export extra.
				applyProvisionerName(intent.getBooleanExtra("com.interecede.mcm.WorkflowControlActivity.ProvisionForExport", false));
				startActivityForResult(qrIntent, RequestCodeReadQRCode);
				break;
				
			case StartProvisionDeviceNoQRCode:
				provisionViaQRCode = false;
				startProvisioning(intent);
				break;

			// A single activity serves all three workflows, so each outcome is logged to all three
			// callbacks. The host thread is reset only if a SOAP send has failed.
			case StartProvisionViaExitError:
				WFProp.setWorkflowType(WorkflowType.eDone);
				setResult(RESULT_ERROR, intent);
				finish();
				log(ProvisionResponseCallback.ResponseStatus.Error);
				log(UnlockResponseCallback.ResponseStatus.Error);
				log(CollectUpdatesResponseCallback.ResponseStatus.Error);
				if (HostThreadWrapper.getInstance().getHostThread().hasAtLeastOneSendSoapRequestFailure())
					HostThreadWrapper.getInstance().resetHostThread();
				break;

			case StartProvisionViaExitExit:
				finish();
				break;
				
			case StartProvisionViaExitSuccess:
				WFProp.setWorkflowType(WorkflowType.eDone);
				setResult(RESULT_OK, intent);
				finish();
				log(ProvisionResponseCallback.ResponseStatus.Success);
				log(UnlockResponseCallback.ResponseStatus.Success);
				log(CollectUpdatesResponseCallback.ResponseStatus.Success);
				break;
				
			case StartProvisionViaExitCancel:
				WFProp.setWorkflowType(WorkflowType.eDone);
				setResult(RESULT_CANCELED, intent);
				finish();
				
				log(ProvisionResponseCallback.ResponseStatus.UserAborted);
				log(UnlockResponseCallback.ResponseStatus.UserAborted);
				log(CollectUpdatesResponseCallback.ResponseStatus.UserAborted);
				
				break;
				
			case StartCollectUpdates:
				WFProp.setProvisionForExport(false);
				String p1 = intent.getStringExtra(ExtraParam2);

				// "email" asks the host thread for jobs at once. Any other value resets the host
				// thread and waits for a valid client first.
				if (p1.equals("email"))
					getHostThread().startGetJobs(p1);
				else
					showConfirmDialog(p1);
				break;		
				
			case StartUnlockExit:
				WFProp.setProvisionForExport(false);
				startUnlock();
				break;
				
			// Value 9 has no named constant here; it starts the remote unlock PIN flow.
			case 9:
				WFProp.setProvisionForExport(false);
				getHostThread().startRemoteUnlockPin();
				break;
				
			// Started without a request code, so no result comes back to onActivityResult.
			case StartProvisionViaExitEnableBio:
				Intent enableBioIntent = new Intent(this, EnableFingerprintActivity.class);
				WFProp.setProvisionForExport(false);
				startActivity(enableBioIntent);
				break;
				
			case StartProvisionViaExitChangePin:
				Intent changePinIntent = new Intent(this, ChangePinActivity.class);
				WFProp.setProvisionForExport(false);
				startActivity(changePinIntent);
				break;
				
			// Only shows the progress view; the activity is neither finished nor given a result.
			case StartProvisionViaExitDisplaySpinner:
				getHostThread().getApplication().showProgressView();				
			}
		}
	}
	
	// Start collectUpdates procedure
	private void showConfirmDialog(String s) {
		// No dialog is shown here: the host thread is reset and then waits for a valid client
		// under StartCollectUpdates, with s passed along.
		Log.d("com.mideria.mcm", "Calling reset before starting waiting for valid client");
		HostThreadWrapper.getInstance().resetHostThread();
		startWaitingForValidClientWithUpdates(WorkflowControlActivity.StartCollectUpdates, s);
	}
	
	private void applyProvisionerName(boolean exportCredentials) {
		// Sets one of two provisioner names on HostJavaSecureKeystore, based on the export flag.
		if (exportCredentials)
			HostJavaSecureKeystore.setProvisionerName("MideriaSoftProvisionerWithoutUserPinName");
		else
			HostJavaSecureKeystore.setProvisionerName("MideriaSoftProvisionerName");
	}
	
	// Start the unlock procedure
	private void startUnlock()
	{
		// Resetting before waiting keeps an earlier workflow's host thread state out of the
		// unlock.
		HostThreadWrapper.getInstance().resetHostThread();
		startWaitingForValidClient(WorkflowControlActivity.StartUnlockExit);
	}

	private void startProvisioning(Intent data)
	{
		WorkflowProperties WFProp = HostThreadWrapper.getInstance().getWorkflowProperties();	
		
		// Only non-blank extras overwrite the shared properties; missing or blank ones keep values
		// set earlier on the same instance.
		String s = data.getStringExtra(IntentExtras.eJob);
		if (StringUtils2.isNotBlank(s))
			WFProp.setJob(s);
		
		s = data.getStringExtra(IntentExtras.eGuid);
		if (StringUtils2.isNotBlank(s))
			WFProp.setGuid(s);
		
		s = data.getStringExtra(IntentExtras.eSecondaryId);
		if (StringUtils2.isNotBlank(s))
			WFProp.setSecondaryId(s);
		
		s = data.getStringExtra(IntentExtras.eUrl);
		if (StringUtils2.isNotBlank(s))
			WFProp.setUrl(s);
		
		s = data.getStringExtra("com.mideria.mcm.EXTRA_CARRIER_ID");
		if (null != s && !s.isEmpty())
		{
			// If the keystore rejects the carrier id, the method returns before the reset, so no
			// workflow starts and the activity is left open.
			if (!HostJavaSecureKeystore.setNonAndroidIdDeviceIdentifier(s))
			{
				Log.w("com.mideria.mcm.WCA", "Failed to set the non-Android ID device identifier");
				return;
			}		
			
			WFProp.setCarrierId(s);
		}
		
		if (data.hasExtra("com.interecede.mcm.WorkflowControlActivity.ProvisionForExport"))
			applyProvisionerName(data.getBooleanExtra("com.interecede.mcm.WorkflowControlActivity.ProvisionForExport", false));

		WFProp.setWorkflowType(WorkflowType.eProvisionDevice);
		// Export is true only when provisioning came from a QR scan, because onActivityResult sets
		// the flag just before calling this method.
		WFProp.setProvisionForExport(provisionViaQRCode);
		
		Log.d("com.mideria.mcm", "Calling reset before starting waiting for valid client");
		// All properties are set before the reset and wait, so the workflow starts with the full
		// set of values.
		HostThreadWrapper.getInstance().resetHostThread();
		startWaitingForValidClient(WorkflowControlActivity.StartProvisionDeviceNoQRCode);
	}
	
	private void showErrorScreen(Intent data)
	{								
		// Renames the result keys for ErrorActivity; for example DetailMessage becomes errorText
		// and ErrorCode becomes DiagnosticCode.
		Intent i = new Intent(this, ErrorActivity.class);
		i.putExtra("CaptionText", data.getStringExtra("CaptionText"));
		i.putExtra("errorText", data.getStringExtra("DetailMessage"));
		i.putExtra("HttpStatus", data.getStringExtra("HTTPStatus"));
		i.putExtra("DiagnosticCode", data.getStringExtra("ErrorCode"));								
		i.putExtra("StayOnThisActivity", false);
		i.putExtra("RetryVisbility", true);
		startActivity(i);	
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		switch(requestCode)
		{
		case RequestCodeConfirmCollectUpdates:
			if (resultCode == RESULT_OK)
			{
				// "viaIdentityAgentInterface" leads to the "email" job request; any other value,
				// null included, sends "yes".
				String v = data.getStringExtra(ExtraParam2);
				
				if ((v != null) && (v.equalsIgnoreCase("viaIdentityAgentInterface")))
					getHostThread().startGetJobs("email");
				else
					getHostThread().startGetJobs("yes");
			}
			else
				finish();
			
			break;
			
		case RequestCodeConfirmUnlock:
			if (resultCode == RESULT_OK)
				getHostThread().startUnblockPin();
			else {
				finish();
				UnlockResponseCallback.ResponseStatus s;
				// RESULT_ERROR is logged as Error. Any other non-OK code, such as RESULT_CANCELED
				// (0), is logged as UserAborted.
				if (resultCode == RESULT_ERROR)
					s = UnlockResponseCallback.ResponseStatus.Error;
				else
					s = UnlockResponseCallback.ResponseStatus.UserAborted;
					
				log(s);
			}
			break;
			
		case RequestCodeReadQRCode:
			if (resultCode == RESULT_OK) {
				// The flag is set before startProvisioning, which copies it into
				// provisionForExport.
				provisionViaQRCode = true;
				startProvisioning(data);
			} else {
				finish();
				log(ProvisionResponseCallback.ResponseStatus.UserAborted);
			}
			break;
			
		case RequestCodeConfirmProvisionDevice:
			if (resultCode == RESULT_OK)
			{
				HostThreadWrapper.getInstance().startProvisionDevice();
				break;
			} else {
				// Result code 3 shows the error screen and does not finish this activity, so
				// provisioning can be retried from there.
				if (resultCode == 3) {
					showErrorScreen(data);
					break;
				} else {
					finish();
					// RESULT_ERROR becomes Error; every other code becomes UserAborted.
					log((resultCode == RESULT_ERROR)? ProvisionResponseCallback.ResponseStatus.Error : ProvisionResponseCallback.ResponseStatus.UserAborted);
				}
			}
			break;	

		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	@Override
	protected void onDestroy() {
		provisionViaQRCode = false;
		super.onDestroy();
	}

	/*
	 * Handles a start mode delivered to the already running activity
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// The intent is stored before handleStartMode runs, so its removal of the mode extra
		// applies to the new intent.
		this.setIntent(intent);
		
		handleStartMode(intent);	
	}

	@Override
	protected void onSaveInstanceState(Bundle outputBundle) {
		super.onSaveInstanceState(outputBundle);
		outputBundle.putBoolean("provisionViaQRCode", provisionViaQRCode);
	}

	// On devices running API level 23+, permissions are requested at runtime
	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onRequestPermissionsResult(
			int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Only request code 1 is handled; other codes are ignored.
		if (requestCode == 1) {
			boolean permissionWasDenied = false;
			// Empty or mismatched arrays set no result and do not finish the activity.
			if (permissions.length != 0 && grantResults.length != 0 && permissions.length == grantResults.length) {
				AlertDialog.Builder dialogBuilder = null;
				for (int i = 0; i < permissions.length; i++) {
					if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
						permissionWasDenied = true;
						// The dialog is built for the first denied permission whose rationale
						// should be shown; later denials only set the flag.
						if (null == dialogBuilder) {
							if (shouldShowRequestPermissionRationale(
									permissions[i])) {
								String okButton = TranslateHelper.getFormattedTranslation(getHostThread(), "891507", R.string.btn_ok);
								String myidContactAdmin = TranslateHelper.getFormattedTranslation(getHostThread(), "891331", R.string.myid_contact_admin);
								dialogBuilder = new AlertDialog.Builder(this);
								dialogBuilder.setTitle(myidContactAdmin);
								dialogBuilder.setMessage(dialogMessage);
								dialogBuilder.setPositiveButton(okButton, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.cancel();
										setResult(RESULT_CANCELED);
										finish();
									}
								});
							}
						}
					}
				}
				// Cleared after use; a dialog that was already built keeps the message it was
				// given.
				dialogMessage = null;
				if (null == dialogBuilder) {
					// Example: two permissions, both granted, give RESULT_OK. One denied with no
					// rationale to show gives RESULT_CANCELED.
					setResult(permissionWasDenied ? RESULT_CANCELED : RESULT_OK);
					finish();
				} else {
					// The dialog's OK button later sets RESULT_CANCELED and finishes.
					registerDialog(dialogBuilder.show());
				}
			}
		}
	}

}
