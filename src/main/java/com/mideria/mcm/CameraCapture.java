/*
 * Shows the rear camera's preview inside a FrameLayout and repeatedly passes a centred crop of
 * each NV21 frame's luminance bytes to a native decoder, reporting non-empty results to a
 * ResultListener. create opens the camera, and the private constructor picks the preview format,
 * size, focus modes and orientation, then adds the view to the container.
 * onSurfaceTextureAvailable starts the preview, sizes the frame buffer, adds an aiming overlay and
 * triggers auto-focus. Frames then run in a loop: requestPreviewFrame hands the single buffer to
 * the camera, onPreviewFrame starts a DecodeTask, and the task requests the next frame when it
 * finishes. The stopped flag pauses this loop during focusing and release, and a ReentrantLock
 * guards the camera and decode buffer, which a timer task also touches.
 */
package com.mideria.mcm;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Provides live camera image capture.
 */
public class CameraCapture extends TextureView
    implements TextureView.SurfaceTextureListener, Camera.AutoFocusCallback,  Camera.PreviewCallback
{
	/**
	 * Receives this view and the overlay; release removes all of its children.
	 */
	private FrameLayout container;
	private ResultListener resultListener;
	/**
	 * Ratio of the preferred video aspect to the chosen preview aspect, forced to 1.0 unless
	 * needsPixelAspectAdjustment is true; it stretches the on-screen preview and narrows the
	 * decoded crop.
	 */
	private double correctionFactor;
	private Camera camera;
	/**
	 * The only buffer ever queued with the camera; onPreviewFrame skips frames delivered in any
	 * other array.
	 */
	private byte[] previewBuffer;
	/**
	 * When true, no new frame is requested and a running copy in DecodeTask stops early; it is set
	 * during auto-focus and by release.
	 */
	private boolean stopped;
	private Timer focusTimer;
	/**
	 * Index 0 is applied by the constructor, and FocusCycleTask rotates through the rest.
	 */
	private List<String> focusModes;
	/**
	 * Direct buffer reused by every decode; FocusCycleTask sets it to null so the next decode
	 * allocates a fresh one.
	 */
	private ByteBuffer decodeBuffer;
	/**
	 * Set by getPreviewAspectRatio from the camera's parameters; the constructor's local of the
	 * same name does not set it.
	 */
	private Camera.Size previewSize;
	private Lock lock;
	/**
	 * yStride is the Y row length rounded up to a multiple of 16, e.g. width 1000 gives 1008;
	 * uvStride is half of that, rounded up the same way.
	 */
	private int yStride, uvStride;
	private Context context;

	/**
	 * A simple overlay to draw a square on the camera preview to help the user aim.
	 */
	private static class PreviewOverlay extends View
	{
		private final Paint paint;
		private final float strokeWidth;
		private final int squareSize;
		private final int squareLeft;
		private final int squareTop;
		private final float cornerLength;


		/**
		 * The square's side is squareFrac of the smaller dimension, centred; e.g. 1080 x 1920 with
		 * 0.75 gives side 810, left 135, top 555.
		 */
		public PreviewOverlay(Context context, float squareFrac, int displayWidth, int displayHeight)
		{
			super(context);

			paint = new Paint();
			paint.setColor(Color.WHITE);
			float scale = context.getResources().getDisplayMetrics().density;
			// Stroke width and corner length are scaled by density so they keep the same physical
			// size on any screen.
			strokeWidth = 4.0f * scale;
			paint.setStrokeWidth(strokeWidth);

			int size = displayWidth < displayHeight ? displayWidth : displayHeight;
			squareSize = (int) (size * squareFrac);
			squareLeft = (displayWidth - squareSize) / 2;
			squareTop = (displayHeight - squareSize) / 2;
			cornerLength = 30.0f * scale;
		}


		@Override
		protected void onDraw(Canvas canvas)
		{
			super.onDraw(canvas);
			// Draws two segments per corner, each cornerLength long; the horizontal ones reach
			// outward by half the stroke width so they cover the ends of the vertical strokes.
			float extra = strokeWidth / 2.0f;

			canvas.drawLine(squareLeft - extra, squareTop,
					squareLeft + cornerLength, squareTop, paint);
			canvas.drawLine(squareLeft + squareSize + extra, squareTop,
					squareLeft + squareSize - cornerLength, squareTop, paint);
			canvas.drawLine(squareLeft + squareSize, squareTop,
					squareLeft + squareSize, squareTop + cornerLength, paint);
			canvas.drawLine(squareLeft + squareSize, squareTop + squareSize,
					squareLeft + squareSize, squareTop + squareSize - cornerLength, paint);
			canvas.drawLine(squareLeft + squareSize + extra, squareTop + squareSize,
					squareLeft + squareSize - cornerLength, squareTop + squareSize, paint);
			canvas.drawLine(squareLeft - extra, squareTop + squareSize,
					squareLeft + cornerLength, squareTop + squareSize, paint);
			canvas.drawLine(squareLeft, squareTop + squareSize,
					squareLeft, squareTop + squareSize - cornerLength, paint);
			canvas.drawLine(squareLeft, squareTop,
					squareLeft, squareTop + cornerLength, paint);
		}
	}


	/**
	 * Switches between auto-focus modes to ensure a valid focus mode is employed.
	 */
	private class FocusCycleTask extends TimerTask
	{
		/**
		 * Starts at 1 because the constructor already applied mode 0, and wraps to 0 after the
		 * last mode.
		 */
		private int focusIndex = 1;


		@Override
		public void run() {
			String focusMode = focusModes.get(focusIndex);

			Log.d("CameraCapture", "Switching to focus mode: " + focusMode);
			lock.lock();
			try {
				// The camera is null after release; holding the lock keeps it from being released
				// while its parameters change.
				if (camera == null)
					return;
				Camera.Parameters params = camera.getParameters();
				params.setFocusMode(focusMode);
				camera.setParameters(params);
				if (++focusIndex >= focusModes.size())
					focusIndex = 0;
				decodeBuffer = null;
			}
			finally {
				lock.unlock();
			}
		}
	}


	/**
	 * Decodes the current frame and requests the next one, whilst not paused.
	 */
	private class DecodeTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... params)
		{
			// Crop height is 75% of the preview height, and width also divides by
			// correctionFactor; e.g. 1280 x 720 with factor 1.0 gives a 540 x 540 crop at xStart
			// 370, yStart 90.
			final float CROP_FACTOR = 0.75f;
			int width = (int) (previewSize.height * CROP_FACTOR / correctionFactor);
			int height = (int) (previewSize.height * CROP_FACTOR);  // No need to multiply by correctionFactor
			int xStart = (yStride - width) / 2;
			int yStart = (previewSize.height - height) / 2;
			int y, yEnd = yStart + height;
			// Index of the crop's top-left byte in the Y plane, which NV21 stores at the start of
			// the buffer.
			int offset = xStart + yStart * yStride;
			String result;

			lock.lock();
			try {
				// Only the first decode, or the first after a focus-mode change, allocates; later
				// ones clear the buffer back to position 0 and overwrite it.
				if (decodeBuffer == null) {
					Log.d("CameraCapture", "Calling allocateDirect");
					decodeBuffer = ByteBuffer.allocateDirect(width * height);
				}
				else
					((Buffer) decodeBuffer).clear();

				// Copies one crop row per pass and steps a whole stride to the next row; checking
				// stopped lets release, which waits on this lock, get it sooner.
				for (y = yStart; y < yEnd && !stopped; y++) {
					decodeBuffer.put(previewBuffer, offset, width);
					offset += yStride;
				}
				if (stopped)
					return null;
				// Runs under the lock, so release and focus cycling wait until decoding ends.
				result = decodeImage(decodeBuffer, width, height);
			}
			finally {
				lock.unlock();
			}

			// A null or empty result means nothing was found; the listener is called on the
			// AsyncTask worker thread, outside the lock.
			if (result != null && !result.isEmpty()) {
				Log.i("CameraCapture", "Found result: " + result);
				if (resultListener != null)
					resultListener.onResult(result);
			}

			// The buffer goes back to the camera only after the copy and decode, so a new frame is
			// not written into it while this task copies it.
			if (!stopped)
				requestPreviewFrame();
			return null;
		}
	}

	/**
	 * Constructs camera capture.
	 */
	private CameraCapture(Context context, Camera camera, FrameLayout container, ResultListener resultListener)
	{
		super(context);
		this.context = context;
		this.camera = camera;
		this.container = container;
		this.resultListener = resultListener;
		this.lock = new ReentrantLock();
		setSurfaceTextureListener(this);

		// The preferred video size gives the reference aspect; if it is missing, the
		// "preview-size" parameter is parsed as WIDTHxHEIGHT, e.g. "1280x720".
		Camera.Parameters params = this.camera.getParameters();
		Camera.Size videoSize = params.getPreferredPreviewSizeForVideo();

		if (videoSize == null || videoSize.height == 0) {
			String defaultSize = params.get("preview-size");

			if (defaultSize == null) {
				Log.e("CameraCapture", "This device's camera doesn't report a preferred video size, and there is no default");
				// Each failure path releases the camera and nulls the field, which create checks
				// in order to return null.
				this.camera.release();
				this.camera = null;
				return;
			}
			String[] parts = defaultSize.split("x");
			int width = Integer.parseInt(parts[0]);
			int height = Integer.parseInt(parts[1]);
			videoSize = this.camera.new Size(width, height);
		}
		double videoAspect = (double) videoSize.width / (double) videoSize.height;

		List<String> sceneModes = params.getSupportedSceneModes();
		if (sceneModes != null && sceneModes.contains(Camera.Parameters.SCENE_MODE_BARCODE))
			params.setSceneMode(Camera.Parameters.SCENE_MODE_BARCODE);

		List<Integer> formats = params.getSupportedPreviewFormats();
		// DecodeTask reads the frame as a leading Y plane, which NV21 provides.
		if (formats.contains(ImageFormat.NV21)) {
			params.setPreviewFormat(ImageFormat.NV21);
		}
		else {
			Log.e("CameraCapture", "This device's camera doesn't support YV12");
			this.camera.release();
			this.camera = null;
			return;
		}

		//  Pick the narrowest preview size that is wider than our minimum width,
		//  preferring the lower height when widths are equal.
		final int MIN_PREVIEW_WIDTH = 700;

		// E.g. sizes 640x480, 800x600, 800x480 and 1280x720 choose 800x480: 640 is too narrow,
		// 800x480 beats 800x600 on height, and 1280 is wider. The height tie-break only runs after
		// a size was picked, so previewSize is not null there.
		List<Camera.Size> previewSizes = params.getSupportedPreviewSizes();
		int croppedWidth = Integer.MAX_VALUE;
		Camera.Size previewSize = null;

		for (Camera.Size candidateSize : previewSizes) {
			float candidateAspect = (float) candidateSize.width / (float) candidateSize.height;
			Log.d("CameraCapture", "Considering " + candidateSize.width + ", " + candidateSize.height + " aspect: " + candidateAspect);
			if (candidateSize.width > MIN_PREVIEW_WIDTH &&
					(candidateSize.width < croppedWidth ||
							(candidateSize.width == croppedWidth && candidateSize.height < previewSize.height)))
			{
				previewSize = candidateSize;
				croppedWidth = candidateSize.width;
				// A typical example is a 480p display with 720 x 480 active pixels, but a 4:3 aspect ratio.
				// In this case the pixel aspect ration is (4/3) / (720/480) which is 8:9.
				correctionFactor = videoAspect / candidateAspect;
				if (Math.abs(1.0 - correctionFactor) < 0.001)
					correctionFactor = 1.0;
			}
		}

		if (previewSize == null) {
			Log.e("CameraCapture", "This device's camera has no preview size wider than " + MIN_PREVIEW_WIDTH);
			this.camera.release();
			this.camera = null;
			return;
		}

		// Only models matched by needsPixelAspectAdjustment keep the computed factor.
		if (needsPixelAspectAdjustment()) {
			Log.i("CameraCapture", "Applying adjustment for differing pixel aspect ratios");
		}
		else
			correctionFactor = 1.0;

		Log.i("CameraCapture", "Using frame size width: " + previewSize.width +
				", height: " + previewSize.height +
				", correction-factor: " + correctionFactor);
		params.setPreviewSize(previewSize.width, previewSize.height);

		focusModes = new ArrayList<String>();
		List<String> supportedFocusModes = params.getSupportedFocusModes();
		if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_MACRO))
			focusModes.add(Camera.Parameters.FOCUS_MODE_MACRO);

		// Macro comes first when supported; models matched by needsMacroFocusWorkaround get only
		// macro if it exists, and others also get continuous-picture or, failing that, auto.
		if (!needsMacroFocusWorkaround() || focusModes.isEmpty()) {
			if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
				focusModes.add(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			else if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
				focusModes.add(Camera.Parameters.FOCUS_MODE_AUTO);
		}

		if (focusModes.isEmpty())
			Log.i("CameraCapture", "Failed to select a prefered focus mode");
		else
			params.setFocusMode(focusModes.get(0));

		params.setRecordingHint(true);

		Camera.CameraInfo info = new Camera.CameraInfo();
		// Orientation comes from the rear camera's sensor, the same camera that create opened.
		Camera.getCameraInfo(getIndexOfRearFacingCamera(), info);
		params.setRotation(computeDisplayOrientation(info));
		this.camera.setParameters(params);
		this.camera.setDisplayOrientation(computeDisplayOrientation(info));
		// Adding the view to the container leads to onSurfaceTextureAvailable once its surface
		// exists.
		container.addView(this);
	}


	private int computeDisplayOrientation(Camera.CameraInfo info)
	{
		int degrees = 0;
		int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getRotation();

		switch (rotation) {
			default:
			case Surface.ROTATION_0:
				degrees = 0;
				break;
			case Surface.ROTATION_90:
				degrees = 90;
				break;
			case Surface.ROTATION_180:
				degrees = 180;
				break;
			case Surface.ROTATION_270:
				degrees = 270;
				break;
		}
		// Adding 360 keeps the result non-negative; e.g. sensor 90 with display rotation 270 gives
		// (90 - 270 + 360) % 360 = 180.
		return (info.orientation - degrees + 360) % 360;
	}


	/**
	 * Opens the back-facing camera, if any.
	 */
	@Nullable
	public static CameraCapture create(	Context context,
										FrameLayout container,
										ResultListener resultListener)
	{
		// Every failure returns null after logging; Camera.open throws a RuntimeException when the
		// camera cannot be opened.
		if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
			Log.e("CameraCapture", "This device does not feature a camera");
			return null;
		}

		if (getIndexOfRearFacingCamera() == -1) {
			Log.e("CameraCapture", "Failed to locate the camera on the back of the device");
			return null;
		}

		Camera camera;
		try {
			camera = Camera.open(getIndexOfRearFacingCamera());
		}
		catch (RuntimeException re) {
			Log.e("CameraCapture", "Failed to get exclusive access to camera");
			return null;
		}
		if (camera == null) {
			Log.e("CameraCapture", "No camera detected on the back of the device");
			return null;
		}

		CameraCapture capture = new CameraCapture(context, camera, container, resultListener);
		// The constructor nulls camera when configuration fails.
		if (capture.camera == null)
			return null;
		return capture;
	}


	/**
	 * Returns the aspect ratio of the preview as seen on screen, accounting for orientation:
	 * in portrait the preview's width and height are swapped.
	 */
	private double getPreviewAspectRatio()
	{
		Camera.Parameters params = camera.getParameters();
		// This sets the previewSize field, which the rest of onSurfaceTextureAvailable and
		// DecodeTask read, so this method must run first.
		previewSize = params.getPreviewSize();

		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(metrics);

		int w = metrics.widthPixels;
		int h = metrics.heightPixels;

		int widthOnScreen;	// Width as seen on screen, i.e. whether portrait or landscape
		int heightOnScreen;	// Height as seen on screen, i.e. whether portrait or landscape

		if (h > w) {	// We are displaying in portrait mode, i.e. height is greater than width
			widthOnScreen = previewSize.height;
			heightOnScreen = previewSize.width;
		}
		else {	// We are displaying in landscape mode, i.e. width is greater than height
			widthOnScreen = previewSize.width;
			heightOnScreen = previewSize.height;
		}
		return (double) widthOnScreen / (double) heightOnScreen;
	}


	/**
	 * Receives the cropped luminance bytes as a width x height direct buffer.
	 */
	private native String decodeImage(ByteBuffer prefDecodeImage, int width, int height);


	/**
	 * Determines whether or not a pixel aspect ratio adjustment is required.
	 */
	private boolean needsPixelAspectAdjustment()
	{
		// True only for a fixed list of model strings, compared without regard to case.
		boolean requiresFix = false;
		String model = Build.MODEL;
		Log.i("CameraCapture", "Model number is " + model);

		if (model.equalsIgnoreCase("SM-G900F") || model.equalsIgnoreCase("SAMSUNG-SM-G900A"))
			requiresFix = true;

		return requiresFix;
	}


	/**
	 * True for a fixed list of model strings; these skip the continuous or auto focus mode when
	 * macro is available.
	 */
	private boolean needsMacroFocusWorkaround()
	{
		String model = Build.MODEL;
		return model.equalsIgnoreCase("SM-N9005") || model.equalsIgnoreCase("GT-I9500") ||
				model.equalsIgnoreCase("SM-G900F") || model.equalsIgnoreCase("SGH-I317M");
	}


	/**
	 * Returns the first back-facing camera's index, or -1 if there is none.
	 */
	private static int getIndexOfRearFacingCamera()
	{
		Camera.CameraInfo cameraInfo;
		int cameraCount = Camera.getNumberOfCameras();

		for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
			cameraInfo = new Camera.CameraInfo();
			Camera.getCameraInfo(camIdx, cameraInfo);
			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
				return camIdx;
		}
		return -1;
	}


	public void release()
	{
		// The timer is cancelled first so FocusCycleTask stops changing modes; stopped is set
		// before taking the lock so a running decode ends its copy and frees the lock.
		if (focusTimer != null)
			focusTimer.cancel();

		stopped = true;
		container.removeAllViews();

		lock.lock();
		try {
			// A second call finds camera null and skips the release.
			if (camera != null) {
				camera.release();
				camera = null;
			}
		}
		finally {
			lock.unlock();
		}
	}


	protected void triggerAutoFocus() {
		// Detaching the callback and setting stopped pause the frame loop until onAutoFocus
		// resumes it.
		camera.setPreviewCallbackWithBuffer(null);
		stopped = true;
		try {
			camera.autoFocus(this);
		}
		catch (RuntimeException e) {
			// Carry on scanning without focusing
			stopped = false;
			// If auto-focus throws, scanning resumes at once.
			requestPreviewFrame();
		}
	}

	protected void requestPreviewFrame() {
		if (!stopped) {
			// Queues the single buffer and registers the callback, so the camera fills it with one
			// frame.
			camera.addCallbackBuffer(previewBuffer);
			camera.setPreviewCallbackWithBuffer(this);
		}
	}


	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		stopped = false;
		requestPreviewFrame();
	}


	@Override
	public void onPreviewFrame(byte[] frame, Camera camera) {
		if (stopped)
			return;
		// A frame in another array is dropped, and the buffer is queued again.
		if (frame != previewBuffer) {
			requestPreviewFrame();
			return;
		}
		// Decoding runs on the thread pool so the camera callback thread is not blocked.
		new DecodeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}


	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int currentWidth, int currentHeight)
	{
		double previewAspectRatio = getPreviewAspectRatio();
		double surfaceAspectRatio = (double) currentWidth / (double) currentHeight;

		// Scales one axis so the preview keeps its aspect; e.g. a portrait 1080 x 1800 surface
		// (0.6) with a 1280 x 720 preview seen as 0.5625 gives scaleY = 1080 / (0.5625 x 1800) =
		// 1.067 with factor 1.
		if (previewAspectRatio < surfaceAspectRatio)
			setScaleY((float) (currentWidth / (previewAspectRatio * currentHeight) * correctionFactor));
		else
			setScaleX((float) (previewAspectRatio * currentHeight / (double) currentWidth / correctionFactor));

		try {
			camera.setPreviewTexture(surface);
			camera.startPreview();
		} catch (Exception exception) {
			Log.e("CameraCapture", "Error starting camera preview: " + exception.getMessage());
		}

		int width = previewSize.width;
		int height = previewSize.height;
		// Sizes the buffer as a Y plane plus two chroma planes; e.g. 1280 x 720 gives yStride
		// 1280, uvStride 640, and 921600 + 2 x 230400 = 1382400 bytes.
		yStride = (int) (Math.ceil((double) width / 16.0) * 16.0);
		uvStride = (int) (Math.ceil((double) (yStride / 2) / 16.0) * 16.0);
		int ySize = yStride * height;
		int uvSize = uvStride * (height / 2);
		previewBuffer = new byte[ySize + 2 * uvSize];

		PreviewOverlay previewOverlay = new PreviewOverlay(context, 0.75f, container.getWidth(), container.getHeight());
		container.addView(previewOverlay);

		// The first frame is requested only when focusing ends.
		triggerAutoFocus();

		// With more than one mode, the timer switches modes every 4 seconds, starting 4 seconds
		// from now.
		if (focusModes.size() > 1) {
			focusTimer = new Timer("FocusModeTimer");
			focusTimer.scheduleAtFixedRate(new FocusCycleTask(), 4000, 4000);
		}
	}


	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height)
	{
	}


	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
	{
		try {
			camera.stopPreview();
			camera.setPreviewTexture(null);
		} catch (Exception exception) {
			Log.e("CameraCapture", "Error stopping camera preview: " + exception.getMessage());
		}
		// Returning true tells TextureView to release the SurfaceTexture.
		return true;
	}


	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface)
	{
	}


	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// A touch starts a new focus unless one is already pausing the loop; the event is always
		// consumed.
		if (!stopped)
			triggerAutoFocus();
		return true;
	}
}
