/*
 * Shows a spinner while waiting for the host thread to report an established client, then finishes
 * with a result. The result is RESULT_OK (forwarding the handoff extra when one is present) if the
 * client is valid, 2 if it is established but not valid, 3 with the received intent on a network
 * exception broadcast, or RESULT_CANCELED when the user confirms cancel. statusReceiver handles
 * local broadcasts registered in onStart. While the client is not yet established, each broadcast
 * switches to the connection message and schedules a host thread reset ten seconds later. The
 * active, cancelled and retryPending flags tie this to the lifecycle: work that arrives while the
 * screen is stopped is deferred to the next onStart.
 */
package com.mideria.dialog;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.mideria.i18n.TranslateHelper;
import com.mideria.mcm.HostThread;
import com.mideria.mcm.HostThreadWrapper;
import com.mideria.mcm_framework.R;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class WaitingForValidClientActivity extends SpinnerActivity implements View.OnClickListener
{
    private TextView headerView;
    private TextView subHeaderView;
    private Button cancelButton;
    /**
     * Set when a broadcast or a retry arrives while the screen is stopped. onStart consumes it by
     * resetting the host thread.
     */
    private boolean retryPending;
    /**
     * True from each onStart until the first "not established" broadcast. It selects which status
     * texts updateStatusText shows.
     */
    private boolean initializing;
    /**
     * True only between onStart and onStop. It decides whether work runs now or is deferred.
     */
    private boolean active;
    /**
     * Set once the user confirms cancel, so receiver calls and retry runs already in flight do
     * nothing.
     */
    private boolean cancelled;
    /**
     * Created in onStart when none is running, and shut down by the cancel confirmation or onDestroy.
     */
    private ScheduledThreadPoolExecutor executor;

    /**
     * Posts runnable to check connectivity after a small delay - e.g. 10 seconds
     */
    private void scheduleRetry(final Context context)
    {
        // The task runs once, ten seconds after scheduling, on the executor's thread. If cancelled
        // was set in the meantime, it does nothing.
        executor.schedule(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (!cancelled)
                        {
                            if (active)
                            {
                                Log.d("com.mideria.mcm", "Waited ten seconds, now trying again");

                                // While the screen is active, it asks HostThreadWrapper to reset
                                // the host thread immediately.
                                HostThreadWrapper.getInstance().resetHostThread();
                            }
                            else
                            {
                                // While stopped, the reset waits for onStart, and the receiver is
                                // unregistered so no more broadcasts are handled until then.
                                retryPending = true;
                                LocalBroadcastManager.getInstance(context).unregisterReceiver(statusReceiver);
                            }
                        }
                    }
                },
                10,
                TimeUnit.SECONDS
        );
    }

    private void updateStatusText()
    {
        // While initializing, the "please wait" and "initializing" texts show and the cancel
        // button is hidden. Afterwards, the connectivity prompt shows with the cancel button
        // visible.
        if (initializing)
        {
            headerView.setText(TranslateHelper.getTranslationOrDefault(getHostThread(), "891321", R.string.text_please_wait));
            subHeaderView.setText(TranslateHelper.getTranslationOrDefault(getHostThread(), "891066", R.string.initializing));
            cancelButton.setVisibility(View.GONE);
        }
        else
        {
            headerView.setText(TranslateHelper.getTranslationOrDefault(getHostThread(), "891442", R.string.ensureNetworkConnectivity));
            subHeaderView.setText(TranslateHelper.getTranslationOrDefault(getHostThread(), "2000022", R.string.attemptingToConnect));
            cancelButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called when the cancel or back button is clicked
     */
    private void showCancelDialog()
    {
        final String title = TranslateHelper.getTranslationOrDefault(getHostThread(), "891505", R.string.btn_cancel);
        final String message = TranslateHelper.getTranslationOrDefault(getHostThread(), "891204", R.string.default_cancel_prompt);

        final String yesBtn = TranslateHelper.getTranslationOrDefault(getHostThread(), "891508", R.string.btn_yes);
        final String noBtn = TranslateHelper.getTranslationOrDefault(getHostThread(), "891509", R.string.btn_no);


        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);

        // One listener serves both buttons; only the positive button acts, and either button
        // closes the dialog.
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (which == DialogInterface.BUTTON_POSITIVE)
                {
                    // cancelled is set before shutdownNow, so a retry or broadcast that is already
                    // running sees it and stops. shutdownNow also drops any retry still waiting.
                    cancelled = true;
                    executor.shutdownNow();
                    // Signal that we need to cancel whatever we're doing
                    setResult(RESULT_CANCELED);
                    finish();
                }
                dialog.cancel();
            }
        };

        AlertDialog dialog = builder.setMessage(message).setPositiveButton(yesBtn, dialogClickListener).setNegativeButton(noBtn, dialogClickListener).show();

        // The dialog is shown before its text is centred through the base class helper.
        centerDialogText(dialog);
    }

    /**
     * See if the client is ready every time the initialisation state changes
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(final Context context, Intent intent)
        {
            if (!cancelled)
            {
                if (active)
                {
                    // Both registered filters match on action, so the action is never null here. A
                    // network exception finishes with result 3 and passes the broadcast intent
                    // back as data.
                    if (intent.getAction().equals("NetworkExceptionNotification"))
                    {
                        WaitingForValidClientActivity.this.setResult(3, intent);
                        LocalBroadcastManager.getInstance(context).unregisterReceiver(statusReceiver);
                        finish();
                    }
                    else
                    {
                        // Once the client is established the wait ends either way. A valid client
                        // gives RESULT_OK; an invalid one gives result 2.
                        if (HostThread.isClientEstablished())
                        {
                            if (HostThread.isClientValidNow())
                            {
                                Intent collectionIntent = null;
                                // The handoff key is read from the intent that started the
                                // activity, and it is forwarded only when it is non-null and
                                // non-empty; otherwise the result carries no data.
                                String handoffKey = getIntent().getStringExtra("com.mideria.mcm.WorkflowControlActivity.intentExtraCollectUpdatesParam1");
                                if (handoffKey != null && handoffKey.isEmpty() == false)
                                {
                                    collectionIntent = new Intent();
                                    collectionIntent.putExtra("com.mideria.mcm.WorkflowControlActivity.intentExtraCollectUpdatesParam1", handoffKey);
                                }
                                WaitingForValidClientActivity.this.setResult(RESULT_OK, collectionIntent);
                            }
                            else
                            {
                                WaitingForValidClientActivity.this.setResult(2);
                            }
                            // The receiver is unregistered before finishing, so later broadcasts
                            // do not reach a finishing activity.
                            LocalBroadcastManager.getInstance(context).unregisterReceiver(statusReceiver);
                            finish();

                        }
                        else
                        {
                            Log.d("com.mideria.mcm", "Waiting for ten seconds");
                            // Each "not established" broadcast leaves the initializing display and
                            // schedules one more retry, so retries are driven by the broadcasts
                            // that follow each reset.
                            initializing = false;
                            updateStatusText();
                            scheduleRetry(context);
                        }

                    }
                }
                else
                {
                    // Just register that we need to do a retry in onStart
                    retryPending = true;
                    // The receiver stays unregistered until onStart registers it again.
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(statusReceiver);
                }
            }
        }
    };


    @Override
    public void onBackPressed() { showCancelDialog(); }


    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        // the back button does the same as cancel
        if (id == R.id.backToMenuBtn || id == R.id.cancelBtn)
        {
            showCancelDialog();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_waiting_for_valid_client);

        getActionBar().hide();

        headerView = (TextView) findViewById(R.id.headerText);
        // These texts are replaced by updateStatusText when onStart runs.
        String header = TranslateHelper.getTranslationOrDefault(getHostThread(), "891442", R.string.ensureNetworkConnectivity);
        headerView.setText(header);

        subHeaderView = (TextView) findViewById(R.id.subHeaderText);
        String subheader = TranslateHelper.getTranslationOrDefault(getHostThread(), "891443", R.string.attemptingReconnect);
        subHeaderView.setText(subheader);

        final ImageButton backToMenuBtn = (ImageButton) findViewById(R.id.backToMenuBtn);
        backToMenuBtn.setOnClickListener(this);

        backToMenuBtn.setContentDescription(TranslateHelper.getTranslationOrDefault(getHostThread(), "2000038"));

        cancelButton = (Button) findViewById(R.id.cancelBtn);
        String cancelText = TranslateHelper.getTranslationOrDefault(getHostThread(), "891505", R.string.btn_cancel);
        cancelButton.setText(cancelText);
        cancelButton.setOnClickListener(this);

        ImageView iv = (ImageView) findViewById(R.id.imageToRotate);
        // The view is set here so the spinner already has it when its onResume schedules the
        // ticker.
        setRotatingView(iv);

        retryPending = false;
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        // getIntent is not updated here, so the receiver keeps reading the handoff key from the
        // first intent.
        super.onNewIntent(intent);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        cancelled = false;
        // A new executor is needed on first start and after a confirmed cancel has shut the old
        // one down.
        if (executor == null || executor.isShutdown())
        {
            executor = new ScheduledThreadPoolExecutor(1);
        }

        active = true;
        // Any registration left from an earlier start is cleared first, because registering again
        // would add duplicate filters and deliver each broadcast more than once.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, new IntentFilter("CommandThreadInitialisationStateChange"));
        // The same receiver is registered under two filters, one for state changes and one for
        // network exceptions.
        LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, new IntentFilter("NetworkExceptionNotification"));

        if (retryPending)
        {
            // The reset deferred while the screen was stopped runs now, after the receiver is
            // listening again.
            HostThreadWrapper.getInstance().resetHostThread();
            retryPending = false;
        }

        // Every start goes back to the initializing display until the next "not established"
        // broadcast.
        initializing = true;
        updateStatusText();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // The receiver stays registered after stop. The next broadcast or retry run sees active as
        // false, unregisters, and sets retryPending.
        active = false;
        initializing = false;
    }

    @Override
    protected void onDestroy()
    {
        // Unregistering again is harmless if the receiver is already off. shutdownNow drops any
        // retry still pending.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
        if (executor != null)
        {
            executor.shutdownNow();
        }
        super.onDestroy();
    }

}
