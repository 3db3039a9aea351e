/*
 * Camera lifetime follows the activity: onCreate asks for permission once, onResume or the grant
 * callback starts capture, and onPause stops it. Decoded codes are posted to the UI thread, where
 * resultDelivered allows only one delivery.
 */
package com.mideria.dialog;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.mideria.mcm.CameraCapture;
import com.mideria.mcm.IntentUriParser;
import com.mideria.mcm.ResultListener;
import com.mideria.mcm.WorkflowBaseActivity;
import com.mideria.mcm_framework.R;

/**
 * Scans a provisioning QR code with the rear camera. The code holds a provisioning link, whose
 * parameters are returned as the extras WorkflowControlActivity reads, with RESULT_OK. An
 * unreadable link keeps the scanner running; back, a refused camera permission or no usable camera
 * end with RESULT_CANCELED.
 */
public class QRCodeActivity extends WorkflowBaseActivity implements ResultListener
{
	private static final int RequestCodeCameraPermission = 1;

	private FrameLayout preview;
	private CameraCapture cameraCapture;
	private boolean resultDelivered;

	/**
	 * Runtime permissions exist only from Android M; earlier versions grant the camera at install,
	 * so the check passes.
	 */
	private boolean hasCameraPermission()
	{
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
				|| checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
	}

	private void startCamera()
	{
		// Guards against a second capture when onResume and onRequestPermissionsResult both call
		// this.
		if (cameraCapture == null)
		{
			cameraCapture = CameraCapture.create(this, preview, this);
			// A null return means capture could not start, so the user is told before the activity
			// ends cancelled.
			if (cameraCapture == null)
			{
				Toast.makeText(this, R.string.camera_disabled, Toast.LENGTH_LONG).show();
				cancel();
			}
		}
	}

	private void stopCamera()
	{
		if (cameraCapture != null)
		{
			cameraCapture.release();
			// Clearing the field lets startCamera create a fresh capture on the next resume.
			cameraCapture = null;
		}
	}

	private void cancel()
	{
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void onBackPressed()
	{
		cancel();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qrcode);
		getActionBar().hide();

		preview = (FrameLayout) findViewById(R.id.camera_preview);
		resultDelivered = false;

		// On a refusal onRequestPermissionsResult cancels; meanwhile onResume skips the camera
		// until permission is held.
		if (!hasCameraPermission())
			requestPermissions(new String[] { Manifest.permission.CAMERA }, RequestCodeCameraPermission);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// resultDelivered stops the camera restarting if the activity resumes between delivering
		// its result and finishing.
		if (hasCameraPermission() && !resultDelivered)
			startCamera();
	}

	@Override
	protected void onPause()
	{
		// Releasing on every pause means the camera is never held while in the background.
		stopCamera();
		super.onPause();
	}

	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		if (requestCode == RequestCodeCameraPermission)
		{
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				startCamera();
			else
				cancel();
		}
	}

	/**
	 * Called by the camera's decoding thread for each code read.
	 */
	@Override
	public void onResult(final String result)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Several decodes may be queued before the camera stops; only the first parsable
				// one is used.
				if (resultDelivered || isFinishing())
					return;

				Intent data = new Intent();
				try
				{
					new IntentUriParser(result).putParametersInto(data);
				}
				catch (RuntimeException e)
				{
					Toast.makeText(QRCodeActivity.this, R.string.qr_code_invalid, Toast.LENGTH_SHORT).show();
					return;
				}

				// Set before stopping and finishing, so results still queued return early.
				resultDelivered = true;
				stopCamera();
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}
}
