/*
 * Drives one android.hardware.Camera for a portrait shooting screen. It owns the SurfaceView the
 * preview draws into, opens and releases the camera, keeps the flash mode, focuses on a tapped
 * point and hands JPEG bytes to a listener. The preview starts only when the camera is open and
 * the surface exists: surfaceCreated and resume both call startPreview, but open does not. So
 * either open before the preview view is shown or follow open with resume. Pause releases the
 * camera, and resume reopens the last camera id and restarts the preview.
 */
package com.drameto.snack.manager;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.media.MediaActionSound;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 拍照用的相机(android.hardware.Camera, 竖屏): 提供预览的SurfaceView, 闪光灯, 点击对焦, 拍照后回调JPEG数据
 */
public class DishCameraManagerV2 {

	private static final String TAG = "DishCameraManagerV2";

	private Camera camera;
	private int cameraId;
	/**
	 * Sensor orientation of the opened camera in degrees; it is the preview rotation and also
	 * turns tap points into focus areas.
	 */
	private int displayOrientation;
	/**
	 * Last requested flash mode, kept while the camera is closed so open can apply it again.
	 */
	private String flashModel;
	private SurfaceView preview;
	/**
	 * True between surfaceCreated and surfaceDestroyed; startPreview waits for it.
	 */
	private boolean surfaceReady;
	private MediaActionSound sound;
	private OnPictureTakeListener pictureTakeListener;

	public interface OnPictureTakeListener {
		public void onPictureTake(byte[] data);
	}

	/**
	 * Only builds the preview view and its callbacks; no camera is opened until open or resume.
	 */
	public DishCameraManagerV2(Context context) {
		preview = new SurfaceView(context);
		preview.getHolder().addCallback(new SurfaceHolder.Callback() {
			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				// The camera may not be open yet; startPreview then returns at once and waits for
				// resume.
				surfaceReady = true;
				startPreview();
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				surfaceReady = false;
				// Stops the preview but keeps the camera; only pause releases it.
				if (camera != null)
					camera.stopPreview();
			}
		});
		// MediaActionSound needs API 16; below that sound stays null and both play methods do
		// nothing.
		if (Build.VERSION.SDK_INT >= 16)
			sound = new MediaActionSound();
	}

	public void open(int cameraId) {
		this.cameraId = cameraId;
		try {
			// Camera.open throws a RuntimeException when the camera is busy or missing. The
			// manager then stays closed, and every other call returns early on the null camera.
			camera = Camera.open(cameraId);
		} catch (RuntimeException e) {
			Log.e(TAG, "open camera " + cameraId + " failed", e);
			camera = null;
			return;
		}
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		// The preview rotation is the sensor orientation as it is, with no term for the display's
		// own rotation.
		displayOrientation = info.orientation;
		camera.setDisplayOrientation(displayOrientation);
		// Reapplies a flash mode chosen while the camera was closed.
		if (flashModel != null)
			setFlashModel(flashModel);
	}

	public void setPictureTakeListener(OnPictureTakeListener listener) {
		pictureTakeListener = listener;
	}

	public SurfaceView getPreview() {
		return preview;
	}

	/**
	 * Needs both an open camera and a created surface; an IOException from setPreviewDisplay is
	 * only logged.
	 */
	private void startPreview() {
		if (camera == null || !surfaceReady)
			return;
		try {
			camera.setPreviewDisplay(preview.getHolder());
			camera.startPreview();
		} catch (IOException e) {
			Log.e(TAG, "start preview failed", e);
		}
	}

	/** 放开相机(页面暂停时) */
	public void pause() {
		if (camera != null) {
			camera.stopPreview();
			// Releasing frees the camera for other apps; nulling it tells resume to reopen.
			camera.release();
			camera = null;
		}
	}

	/** 重新打开相机并预览 */
	public void resume() {
		// Reopens the camera id last passed to open, or 0 if open was never called.
		if (camera == null)
			open(cameraId);
		// Starts the preview now if the surface still exists; otherwise surfaceCreated does it
		// later.
		startPreview();
	}

	public void setFlashModel(String model) {
		// The mode is stored first so it survives a closed camera. An unsupported mode, or a
		// camera with no flash (a null list), leaves the parameters unchanged.
		flashModel = model;
		if (camera == null)
			return;
		Parameters parameters = camera.getParameters();
		List<String> modes = parameters.getSupportedFlashModes();
		if (modes != null && modes.contains(model)) {
			parameters.setFlashMode(model);
			camera.setParameters(parameters);
		}
	}

	/** 对焦到预览上的点(x, y) */
	public void setFocusPoint(int x, int y, Camera.AutoFocusCallback callback) {
		if (camera == null)
			return;
		Parameters parameters = camera.getParameters();
		// Focus areas are set only when the camera supports them and the preview has been laid
		// out; otherwise autofocus runs with no area.
		if (parameters.getMaxNumFocusAreas() > 0 && preview.getWidth() > 0 && preview.getHeight() > 0) {
			// 相机坐标(-1000..1000, 传感器方向) -> 预览坐标, 再取逆
			Matrix matrix = new Matrix();
			// For a 1080×1920 preview and orientation 90, a tap at the centre (540, 960) maps back
			// to (0, 0). Its 100 px box becomes about (-52, -93, 52, 93): ±50 px divided by 0.54
			// and 0.96, then swapped by the rotation.
			matrix.setScale(cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT ? -1 : 1, 1);
			matrix.postRotate(displayOrientation);
			matrix.postScale(preview.getWidth() / 2000f, preview.getHeight() / 2000f);
			matrix.postTranslate(preview.getWidth() / 2f, preview.getHeight() / 2f);
			matrix.invert(matrix);
			// A 100×100 pixel box around the tap.
			RectF rect = new RectF(x - 50, y - 50, x + 50, y + 50);
			matrix.mapRect(rect);
			// Taps near an edge map partly outside -1000..1000, so each side is clamped into that
			// range.
			Rect area = new Rect(Math.max(-1000, Math.round(rect.left)), Math.max(-1000, Math.round(rect.top)),
					Math.min(1000, Math.round(rect.right)), Math.min(1000, Math.round(rect.bottom)));
			List<Camera.Area> areas = new ArrayList<Camera.Area>();
			// One area with the highest weight, 1000.
			areas.add(new Camera.Area(area, 1000));
			parameters.setFocusAreas(areas);
		}
		// Auto mode is chosen when supported, since autoFocus works in that mode.
		if (parameters.getSupportedFocusModes().contains(Parameters.FOCUS_MODE_AUTO))
			parameters.setFocusMode(Parameters.FOCUS_MODE_AUTO);
		camera.setParameters(parameters);
		// The callback gets the result; stopAutoFocus cancels a focus still running.
		camera.autoFocus(callback);
	}

	public void stopAutoFocus() {
		if (camera != null)
			camera.cancelAutoFocus();
	}

	public void playFocusSound() {
		if (sound != null)
			sound.play(MediaActionSound.FOCUS_COMPLETE);
	}

	public void playCaptureSound() {
		if (sound != null)
			sound.play(MediaActionSound.SHUTTER_CLICK);
	}

	/** 拍照, JPEG数据交给OnPictureTakeListener */
	public void capture() {
		if (camera == null)
			return;
		// Only the JPEG callback is set. The camera stops its preview after takePicture, so the
		// caller must restart it, for example through resume, which calls startPreview while the
		// camera is still open.
		camera.takePicture(null, null, new Camera.PictureCallback() {
			@Override
			public void onPictureTaken(byte[] data, Camera camera) {
				// The bytes are dropped when no listener is set.
				if (pictureTakeListener != null)
					pictureTakeListener.onPictureTake(data);
			}
		});
	}
}
