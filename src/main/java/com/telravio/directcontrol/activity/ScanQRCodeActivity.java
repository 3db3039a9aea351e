package com.telravio.directcontrol.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.app.activity.TelravioFragmentActivity;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Scans an otpauth:// QR code from the camera preview. Returns RESULT_OK with the code's text in
 * the "uri" extra, or RESULT_SWITCH_TO_EDIT when the user chooses to type the key instead.
 */
public class ScanQRCodeActivity extends TelravioFragmentActivity implements SurfaceHolder.Callback,
        Camera.PreviewCallback {
    private static final String TAG = "ScanQRCodeActivity";
    public static final int RESULT_SWITCH_TO_EDIT = 1;
    private static final int REQUEST_CAMERA_PERMISSION = 1;
    private static final String OTP_URI_PREFIX = "otpauth://";

    private Camera mCamera;
    private SurfaceHolder mHolder;
    private final MultiFormatReader mReader = new MultiFormatReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scan_qr_code_activity);
        initToolBar();
        setToolBarTitle(getString(R.string.scan_qr_code_title));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        mReader.setHints(hints);

        ((SurfaceView) findViewById(R.id.scan_preview)).getHolder().addCallback(this);
        findViewById(R.id.enter_key_button).setOnClickListener(v -> {
            setResult(RESULT_SWITCH_TO_EDIT);
            finish();
        });
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCamera();
            } else {
                Toast.makeText(this, R.string.scan_qr_camera_permission_denied, Toast.LENGTH_LONG).show();
                finish();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onPause() {
        stopCamera();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        startCamera();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mHolder = holder;
        startCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mHolder = null;
        stopCamera();
    }

    /**
     * Starts the preview once the surface exists and the permission is granted.
     */
    private void startCamera() {
        if (mCamera != null || mHolder == null
                || ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            mCamera = Camera.open();
            if (mCamera == null) {
                LogUtil.error(TAG, "No back-facing camera");
                return;
            }
            mCamera.setPreviewDisplay(mHolder);
            mCamera.setPreviewCallback(this);
            mCamera.startPreview();
        } catch (IOException | RuntimeException e) {
            LogUtil.error(TAG, e);
            stopCamera();
        }
    }

    private void stopCamera() {
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        onFrame(data, size.width, size.height);
    }

    /**
     * Handles one preview frame in the camera's default NV21 format. The first otpauth:// code
     * found ends the scan.
     */
    void onFrame(byte[] data, int width, int height) {
        String text = decodeFrame(mReader, data, width, height);
        if (text != null && StringUtils.startsWithIgnoreCase(text, OTP_URI_PREFIX)) {
            stopCamera();
            setResult(RESULT_OK, new Intent().putExtra("uri", text));
            finish();
        }
    }

    /**
     * @return the text of the QR code in the frame's luminance plane, or null when none is found
     */
    static String decodeFrame(MultiFormatReader reader, byte[] data, int width, int height) {
        String text = null;
        try {
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height,
                    0, 0, width, height, false);
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            text = result.getText();
        } catch (NotFoundException | IllegalArgumentException e) {
            // No code in this frame.
        } finally {
            reader.reset();
        }
        return text;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
