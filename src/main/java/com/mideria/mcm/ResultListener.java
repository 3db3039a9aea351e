package com.mideria.mcm;

/**
 * Receives the text decoded by {@link CameraCapture}.
 */
public interface ResultListener
{
	void onResult(String result);
}
