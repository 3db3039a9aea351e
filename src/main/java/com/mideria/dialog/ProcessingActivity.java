/*
 * Spinner screen shown while a workflow runs. It closes itself when the local
 * "ProcessingActivity.finish" broadcast arrives, and it starts the system credential installer
 * when a new intent brings PKCS#12 data and a name. If a password comes with the data, it is put
 * on the clipboard and a one-time dialog explains pasting it. onActivityResult clears that
 * clipboard entry and forwards the installer's result code to the workflow's InstallationListener.
 * The receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.mideria.dialog;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.security.KeyChain;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.mideria.i18n.TranslateHelper;
import com.mideria.mcm.HostThreadWrapper;
import com.mideria.mcm.InstallationListener;
import com.mideria.mcm_framework.R;

public class ProcessingActivity extends SpinnerActivity
		implements View.OnClickListener
{
	/**
	 * Limits the paste-password dialog to once per activity instance; later install intents start
	 * the installer directly.
	 */
	private boolean passwordDialogShown = false;
	/**
	 * Set when a password is copied, so onActivityResult knows to overwrite the clipboard once the
	 * installer returns.
	 */
	private boolean passwordOnClipboard = false;
	private BroadcastReceiver finishReceiver;
	
	/**
	 * Finishes on any intent it receives; the action filter used at registration limits which
	 * broadcasts reach it.
	 */
	private class FinishReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			finish();					
		}
	};
	
	@Override
	public void cancelAndExit()
	{
		// Only asks the host application to cancel; the screen itself stays until finished some
		// other way, such as the finish broadcast.
		getHostThread().getApplication().cancel();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{   	
		if (passwordOnClipboard)
		{
			passwordOnClipboard = false;
			final ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
			// Replacing the clip with an empty one takes the password off the clipboard.
			clipboard.setPrimaryClip(ClipData.newPlainText("", ""));
		}
		
		InstallationListener listener = HostThreadWrapper.getInstance().getWorkflowListener();
		if (listener != null)
		{
			// Only the result code is forwarded; the request code is not checked, and every
			// installer launch here uses 0.
			listener.installationActivityFinished(resultCode);
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed()
	{
		showErrorAndExit("891204", false);
	}
	
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.backToMenuBtn:
			showErrorAndExitQuietly("891204", false);
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_processing);
		
		ImageView img = (ImageView)findViewById(R.id.imageToRotate);
		setRotatingView(img);
		
		finishReceiver = new FinishReceiver();
		
		// Uses LocalBroadcastManager, so only senders in the same process can close the screen.
		LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver,
			      new IntentFilter("com.mideria.dialog.ProcessingActivity.finish"));
		
		getActionBar().hide();
		
		ImageButton backToMenuBtn = (ImageButton) findViewById(R.id.backToMenuBtn);
		backToMenuBtn.setOnClickListener(this);		
		backToMenuBtn.setContentDescription(TranslateHelper.getTranslationOrDefault(getHostThread(), "2000038"));
		
		TextView header = (TextView)findViewById(R.id.headerText);
		header.setText(TranslateHelper.getFormattedTranslation(getHostThread(), "891321", R.string.text_please_wait));
		
	    Bundle bundle = getIntent().getExtras();
		String workflow_title = bundle.getString("workflow_title");
		header = (TextView)findViewById(R.id.subHeaderText);
		header.setText(workflow_title);
		
		passwordDialogShown = false;
	}
	
	@Override
	public View onCreateView(View parent, String name, Context context, AttributeSet attrs)
	{				
		return super.onCreateView(parent, name, context, attrs);
	}
	
	@Override
	protected void onDestroy()
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
		
		super.onDestroy();
	}
	
	@Override
	protected void onNewIntent(final Intent intent)
	{						
		super.onNewIntent(intent);
		
		final String name = intent.getStringExtra("name");
		final byte[] p12data = intent.getByteArrayExtra("PKCS12");
		final String password = intent.getStringExtra("PKCS12_PASSWORD");
				
		// Intents that lack the name or the PKCS#12 data are ignored after the base class handles
		// them.
		if (name ==  null || p12data == null)
			return;

		final Intent installIntent = KeyChain.createInstallIntent();
		installIntent.putExtra(KeyChain.EXTRA_PKCS12, p12data);
		installIntent.putExtra(KeyChain.EXTRA_NAME, name);
		
		// An empty or missing password is not copied, and the clipboard is left alone.
		if (password != null && password.length() != 0)
		{
			final ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
			final String label = "Password";
			clipboard.setPrimaryClip(ClipData.newPlainText(label, password));
			passwordOnClipboard = true;
		}
		
		if (!passwordDialogShown)
		{	
			passwordDialogShown = true;
			
			final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

			final String msg = TranslateHelper.getFormattedTranslation(getHostThread(), "891454", R.string.help_paste_password);
			final String title = TranslateHelper.getFormattedTranslation(getHostThread(), "891455", R.string.installing_identity);
			final String okCaption = TranslateHelper.getFormattedTranslation(getHostThread(), "891507", R.string.btn_ok);
			
			alertDialogBuilder.setTitle(title);
			// Not cancelable, so the only way out is the button, and that button is what starts
			// the installer. The user therefore sees the paste instructions before the installer
			// opens.
			alertDialogBuilder.setMessage(msg).setCancelable(false);

			alertDialogBuilder.setNegativeButton(okCaption, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();					
					startActivityForResult(installIntent, 0); 
				}
			});						

			alertDialogBuilder.create().show();
		}
		else
		{
		   // The dialog has already been shown once, so the installer starts directly.
		   startActivityForResult(installIntent, 0); 			
		}
	}
}
