package com.mideria.dialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mideria.i18n.TranslateHelper;
import com.mideria.mcm.HostThreadWrapper;
import com.mideria.mcm.WorkflowBaseActivity;
import com.mideria.mcm_framework.R;
import com.mideria.util.StringUtils2;

/**
 * Shown while the network connection is being retried. It tells the waiting workflow thread once it
 * is visible, shows each reconnection attempt, and lets the user abort the retries. When the
 * retries end, the processing screen is brought back over it.
 */
public class RetryingNetworkConnectionActivity extends WorkflowBaseActivity implements View.OnClickListener
{
	private TextView attemptLabel;

	/**
	 * RetryCount is the attempt in progress and RetryLimit the number of attempts allowed.
	 */
	private final BroadcastReceiver updateReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			int attempt = intent.getIntExtra("RetryCount", 0);
			int limit = intent.getIntExtra("RetryLimit", 0);
			attemptLabel.setText(StringUtils2.format(getString(R.string.reconnectionAttemptXofY), attempt, limit));
			attemptLabel.setVisibility(View.VISIBLE);
		}
	};

	private void abortRetries()
	{
		HostThreadWrapper.getInstance().abortNetworkRetry();
		finish();
	}

	@Override
	public void onBackPressed()
	{
		abortRetries();
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.cancelBtn)
			abortRetries();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_retrying_network_connection);
		getActionBar().hide();

		TextView header = (TextView) findViewById(R.id.headerText);
		header.setText(TranslateHelper.getTranslationOrDefault(getHostThread(), "891442", R.string.ensureNetworkConnectivity));
		TextView subHeader = (TextView) findViewById(R.id.subHeaderText);
		subHeader.setText(TranslateHelper.getTranslationOrDefault(getHostThread(), "891443", R.string.attemptingReconnect));

		// Hidden until the first attempt is reported
		attemptLabel = (TextView) findViewById(R.id.reconnectionAttemptLabel);
		attemptLabel.setVisibility(View.INVISIBLE);

		Button cancelButton = (Button) findViewById(R.id.cancelBtn);
		cancelButton.setText(TranslateHelper.getFormattedTranslation(getHostThread(), "891505", R.string.btn_cancel));
		cancelButton.setOnClickListener(this);

		LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver,
				new IntentFilter("RetryingNetworkConnectionUpdateNotification"));
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// HostApplicationUI.startingRetries waits for this before retrying
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("RetryingNetworkConnectionBecameVisibleNotification"));
	}

	@Override
	protected void onDestroy()
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
		super.onDestroy();
	}
}
