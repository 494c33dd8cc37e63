package com.zennobex.pcm;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows the camera's preview. The camera is opened when the view's surface is created and released
 * when it is destroyed.
 */
public class CameraView extends SurfaceView implements SurfaceHolder.Callback
{
	private Camera oCamera = null;

	public CameraView(Context context)
	{
		super(context);
		// Camera lifetime follows the surface: it is opened in surfaceCreated and released in
		// surfaceDestroyed.
		getHolder().addCallback(this);
	}

	public void surfaceCreated(SurfaceHolder holder)
	{
		oCamera = Camera.open();
		try
		{
			oCamera.setPreviewDisplay(holder);
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		// Runs even when the display could not be set, since that exception is only printed.
		oCamera.startPreview();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
	}

	public void surfaceDestroyed(SurfaceHolder holder)
	{
		oCamera.stopPreview();
		oCamera.release();
		// Null marks that no camera is held until the next surfaceCreated.
		oCamera = null;
	}

	/**
	 * Takes a picture and hands its JPEG data to the callback.
	 */
	public void takePhoto(Camera.PictureCallback callback)
	{
		// Valid only between surfaceCreated and surfaceDestroyed, while oCamera is set.
		oCamera.takePicture(null, null, callback);
	}
}
