/*
 * Displays the HTTP status and diagnostic code passed in the starting intent's extras, with
 * translated labels that fall back to string resources, and offers a back button and a send-logs
 * button. Sending composes an email to the admin address with a diagnostic body and attaches a log
 * zip. It prefers the zip that LoggerAndroid last created and otherwise asks MCMLogAdapter for the
 * current log's zip.
 */
package com.mideria.logging;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.mideria.i18n.TranslateHelper;
import com.mideria.mcm.HostThreadWrapper;
import com.mideria.mcm.WorkflowBaseActivity;
import com.mideria.mcm_framework.R;

import java.util.ArrayList;
import java.util.List;

/**
 *  An activity showing the HTTP status and diagnostic code of an error,
 *  from which the diagnostic logs can be sent
 */
public class MoreDetailsActivity extends WorkflowBaseActivity implements View.OnClickListener
{
    private String httpStatus;
    private String diagnosticCode;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_details);

        ActionBar bar = getActionBar();
        // getActionBar returns null when the theme has no action bar, so this layout relies on one
        // being present.
        bar.hide();

        // Setup the back button
        ImageButton backButton = (ImageButton) findViewById(R.id.backToMenuBtn);
        backButton.setOnClickListener(this);
        backButton.setContentDescription(TranslateHelper.getTranslationOrDefault(getHostThread(), "2000038"));

        // get http status and diagnostic code
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // Both extras must be supplied by whoever starts this activity; they are shown as-is and
        // also go into the email body.
        httpStatus = extras.getString("HttpStatus");
        diagnosticCode = extras.getString("DiagnosticCode");

        String headerText = TranslateHelper.getFormattedTranslation(getHostThread(), "891376", R.string.more_details_header);
        String translatedHttpStatusStr = TranslateHelper.getFormattedTranslation(getHostThread(), "891377", R.string.http_status);
        String translatedDiagnosticCodeStr = TranslateHelper.getFormattedTranslation(getHostThread(), "891378", R.string.diagnostic_code);
        // With labels "HTTP status" and "Diagnostic code", a 500 status and code X give two lines:
        // "HTTP status: 500" and "Diagnostic code: X".
        String subHeaderText = (new StringBuilder(translatedHttpStatusStr)).append(": ").append(httpStatus).append("\n").append(translatedDiagnosticCodeStr).append(": ").append(diagnosticCode).toString();

        ((TextView) findViewById(R.id.headerText)).setText(headerText);
        ((TextView) findViewById(R.id.subHeaderText)).setText(subHeaderText);

        Button sendDiagnostics = (Button) findViewById(R.id.sendDiagnosticsLogButton);
        sendDiagnostics.setOnClickListener(this);
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs)
    {
        return super.onCreateView(parent, name, context, attrs);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onClick(View view)
    {
        // A single listener serves both buttons, so onClick dispatches on the view id.
        int i = view.getId();

        if (i == R.id.backToMenuBtn)
        {
            // Back opens the workflow intent rather than finishing, whereas the hardware back key
            // (onBackPressed) simply finishes.
            Intent intent  = buildWorkflowIntent();
            startActivity(intent);
        }
        else if (i == R.id.sendDiagnosticsLogButton)
        {
            PackageManager manager = getPackageManager();

            String emailAddress = getAdminEmail();
            String emailBody = "";
            // Used only when the package lookup below fails; otherwise the installed versionName
            // replaces it.
            String appVersion = "3.0";

            // Get device guid
            String deviceGUID = HostThreadWrapper.getInstance().getWorkflowProperties().getDeviceGuid();

            // Get SDK version
            String SDKVersion = getSdkVersionString();

            try
            {
                PackageInfo packageInfo =
                                            manager.getPackageInfo(getPackageName(), 0);
                appVersion = packageInfo.versionName;
            }
            catch (PackageManager.NameNotFoundException e)
            {
                e.printStackTrace();
            }

            String emailSubject = "MyID Identity Agent v" + appVersion + " diagnostic logs";
            String contentType = "vnd.android.cursor.dir/email";

            emailBody = buildDiagnosticText(deviceGUID, "256", SDKVersion, httpStatus, diagnosticCode);

            List<String> files = new ArrayList<String>();

            LoggerAndroid logger = getHostThread().getAndroidLogger();

            // A name recorded by a previous endLogging call takes priority over asking
            // MCMLogAdapter.
            String logZipFile = logger.getLastZipFileName();

            if (logZipFile == null || logZipFile.length() == 0) {
                MCMLogAdapter adapter = new MCMLogAdapter();

                int currentLogIndex = adapter.getCurrentLogIndex();
                String logZipFilePath = adapter.getLogFilePath(currentLogIndex);

                // An index of -1 means no current log; an empty path means no zip name was found.
                if (currentLogIndex != -1 && !logZipFilePath.isEmpty())
                    files.add(logZipFilePath);
            }
            else {
                ApplicationFile appLogZipFile = new ApplicationFile(logZipFile);
                logZipFile = "";

                // The zip is attached only when it has content; getLength is checked first so that
                // getAbsolutePath does not create an empty file for a missing zip.
                if(appLogZipFile.getLength() != 0) logZipFile = appLogZipFile.getAbsolutePath();

                if (logZipFile != null && logZipFile.length() != 0)
                    files.add(logZipFile);
            }

            // The third argument is left empty; files may be empty, in which case the email goes
            // out with no attachment.
            sendDiagnosticEmail(this,
                                emailAddress,
                                "",
                                emailSubject,
                                emailBody,
                                contentType,
                                files);
        }
    }
}
