/*
 * Runs a full-screen camera screen. It opens the back camera through DishCameraManagerV2, lets the
 * user tap to focus, cycle the flash mode and take a picture, then crops, rotates, scales and
 * saves the JPEG on a background task and passes the saved path to the next screen. An orientation
 * sensor listener keeps degree at 0, 90 or -90 and rotates the capture and flash buttons to match;
 * the value at shutter time is copied to currentDegree and used to rotate the saved bitmap. When
 * the draft has no coordinates, onResume starts a one-shot location request, and its fix is
 * reverse-geocoded into the draft's city, address and coordinates. Flags in the launch intent
 * (retake, card edit, business card, date detail, publish date) decide where both the back button
 * and a finished capture lead, and onPause releases the sensor, camera and location resources that
 * onResume acquires.
 */
package com.drameto.snack;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.location.LocationProviderProxy;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.GeocodeSearch.OnGeocodeSearchListener;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.androidquery.AQuery;
import com.pelrinor.util.CustomPopupDialog;
import com.pelrinor.util._AbstractActivity;
import com.drameto.snack.db.Draft;
import com.drameto.snack.manager.DishCameraManagerV2;
import com.drameto.snack.manager.DishCameraManagerV2.OnPictureTakeListener;
import com.drameto.snack.service.UploadService;
import com.drameto.snack.taker.ResourceTaker;
import com.drameto.snack.tools.Utils;
import com.drameto.snack.ui.EditorPreviewFrame;
import com.drameto.snack.ui.EditorPreviewFrame.OnSingleTapsListener;
import com.drameto.snack.ui.FocusHudRing;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CaptureActivity extends _AbstractActivity {
	public static final String TAG = "CaptureActivity";

	/**
	 * Receives the final rotation matrix when a button rotation animation ends; the clickable
	 * shutter is capture_icon, whose touches are also forwarded to this button.
	 */
	private ImageButton capBtn;
	private TextView textView;
	/**
	 * Thirteen shooting tips, one shown per visit by showIntro, which stores the next index and
	 * wraps from 12 back to 0.
	 */
	private String[] capturehint = { "0°拍照：突出美食层次感最好的方式",
			"45°拍照：最常用拍美食方式", "90°拍照：突出美食的秩序感",
			"靠近美食，拍出细节，会更有创意",
			"拍照前，站好位置是最重要的" ,
			"少用闪关灯，自然光下的美食最诱人",
			"巧用餐具，打破食物的常规，更显活力",
			"若光线不足，让小伙伴打开手机电筒补充光线",
			"拍照时，背景越干净，越能够突出美食",
			"在美食旁边放一些小摆件，可避免过于单调",
			"摆拍美食，让光线从侧面照入会更有立体感",
			"长形碟盘，用斜侧拍摄会让照片更饱满",
			"美食出炉后的10分钟是拍照黄金时间" };

	/**
	 * Title bar height in pixels, reused by PicSaveTask as the offset along the long edge where
	 * the square crop starts.
	 */
	private int topHeight;

	private EditorPreviewFrame frame;
	private FocusHudRing focusHudRing;
	private DishCameraManagerV2 cameraManager;

	/**
	 * True while a tap-to-focus request is pending; it blocks further taps and the shutter until
	 * the focus callback clears it.
	 */
	private boolean isAutoFocus = false;
	/**
	 * Cleared on each shutter press and set again only by the ENABLE_CAPTURE message, which
	 * onResume posts after 500 ms.
	 */
	private boolean isCapture = true;

	private boolean takeBusinessCard = false;
	private Draft draft;

	/**
	 * Cycle order for the flash button; currentPos is the index where the next switch starts
	 * searching.
	 */
	private String[] flashModels = { Parameters.FLASH_MODE_AUTO,
			Parameters.FLASH_MODE_OFF, Parameters.FLASH_MODE_ON };
	private int currentPos = 0;

	private SensorManager sensorManager;
	private Sensor sensor;

	/**
	 * Orientation bucket from the sensor (0, 90 or -90); currentDegree freezes it at shutter time,
	 * and lastDegree is where the next button rotation animation starts.
	 */
	private int degree;
	private int currentDegree = 0;
	private int lastDegree = 0;
	private int densityInt;

	/**
	 * Flash mode in effect, restored from preferences in setFlashUI and skipped over when
	 * switching.
	 */
	private String currentModel = Parameters.FLASH_MODE_AUTO;

	/**
	 * Called by the camera manager with the JPEG bytes; the loading dialog stays up until
	 * PicSaveTask's onPostExecute hides it.
	 */
	private DishCameraManagerV2.OnPictureTakeListener listener = new OnPictureTakeListener() {

		@Override
		public void onPictureTake(byte[] data) {
			showLoadingDialog(R.string.photo_edit_des);
			new PicSaveTask(data).execute();
		}
	};
	private static final int START_ANIMA = 21;
	private static final int HIDE_FOCUS_RING = 1314;
	private static final int ENABLE_CAPTURE = 233;
	/**
	 * Main-thread handler for delayed UI work: hiding the focus ring 300 ms after focusing ends,
	 * and re-enabling the shutter after a resume.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == HIDE_FOCUS_RING) {
				focusHudRing.setVisibility(View.GONE);
			} else if (msg.what == ENABLE_CAPTURE) {
				isCapture = true;
			}
		}
	};

	private boolean isRetake;
	private boolean isEdit;

	private GeocodeSearch geocodeSearch;

	private OnGeocodeSearchListener geocodeSearchListener = new OnGeocodeSearchListener() {

		@Override
		public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
			// Result code 0 counts as success; only then are the address and the stored fix's
			// coordinates written and the draft saved, which also persists the city set earlier.
			if (rCode == 0 && result != null && result.getRegeocodeAddress() != null
					&& result.getRegeocodeAddress().getFormatAddress() != null) {
				draft.address = result.getRegeocodeAddress().getFormatAddress();
				draft.lat = location.getLatitude();
				draft.lng = location.getLongitude();
				Utils.saveDraft(CaptureActivity.this, draft);
			}

		}

		@Override
		public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode) {
		}
	};
	private LocationManagerProxy locationManager;
	private AMapLocation location;
	/**
	 * One-shot listener: after the first callback, with or without a fix, it unregisters, destroys
	 * the manager and nulls the field, so onPause does not release it again.
	 */
	private AMapLocationListener locationListener = new AMapLocationListener() {
		@Override
		public void onLocationChanged(AMapLocation aLocation) {
			if (aLocation != null) {
				String city = aLocation.getCity();
				// Falls back to the province when the fix has no city name.
				if (city == null || city.equals("")) {
					city = aLocation.getProvince();
				}
				draft.city = city;

				// Reverse geocode around the fix with a 200 radius; the result arrives in
				// geocodeSearchListener, which reads the location field assigned just after this
				// request.
				RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(
						aLocation.getLatitude(), aLocation.getLongitude()),
						200, GeocodeSearch.AMAP);
				geocodeSearch.getFromLocationAsyn(query);
				location = aLocation;
			}
			locationManager.removeUpdates(locationListener);
			locationManager.destory();
			locationManager = null;
		}

		@Override
		public void onLocationChanged(Location location) {

		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}
	};

	/**
	 * When a button rotation ends, the same angle is set on capBtn's image matrix so its drawn
	 * content matches degree.
	 */
	private AnimationListener animationListener = new AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {

		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {
			Matrix matrix = new Matrix();
			matrix.setRotate(degree);
			capBtn.setImageMatrix(matrix);
		}
	};

	/**
	 * Result of the hardware check in onCreate; when false, no camera manager is created and
	 * onResume skips preview and flash setup.
	 */
	private boolean isCameraSupport = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		aQuery = new AQuery(this);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_main);
		capBtn = (ImageButton) findViewById(R.id.capture_btn);

		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

		sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);

		densityInt = displayMetrics.densityDpi;

		// Loaded once here; the location callbacks update and save this same instance.
		draft = Utils.getDraft(this);

		topHeight = getResources().getDimensionPixelSize(
				R.dimen.title_bar_height);

		// Launch flags are read once; they choose both the destination after a capture and the
		// target of onBackPressed.
		takeBusinessCard = getIntent().getBooleanExtra("get_business_card",
				false);

		isRetake = getIntent().getBooleanExtra("is_retake", false);
		isEdit = getIntent().getBooleanExtra("from_card_edit", false);

		findViewById(R.id.back_btn).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						onBackPressed();
					}
				});

		isCameraSupport = Utils.checkCameraHardware(this);
		frame = (EditorPreviewFrame) findViewById(R.id.edit_preview_frame);
		textView = (TextView) findViewById(R.id.capture_text);
		if (isCameraSupport) {
			setupCamera();

			focusHudRing = (FocusHudRing) findViewById(R.id.camera_focus_ring);

			/***************************** 聚焦效果处理 *******************************/
			frame.setEditerModel(true);
			frame.setTapListener(new OnSingleTapsListener() {

				@Override
				public void onSingleTap(int x, int y) {
					// Ignores taps while a focus is running, so a second focus request is not sent
					// while one is pending.
					if (!isAutoFocus) {
						isAutoFocus = true;
						showFocusRing(x, y);
						cameraManager.playFocusSound();
						cameraManager.setFocusPoint(x, y,
								new AutoFocusCallback() {

									@Override
									public void onAutoFocus(boolean success,
											Camera camera) {
										if (success) {
											focusHudRing
													.setFocusImage(1);
										} else {
											focusHudRing
													.setFocusImage(-1);
										}
										// After either result the focus is stopped, the ring
										// (shown as success 1 or failure -1) is hidden 300 ms
										// later, and taps and the shutter work again.
										cameraManager.stopAutoFocus();
										handler.sendEmptyMessageDelayed(
												HIDE_FOCUS_RING, 300);
										isAutoFocus = false;
									}
								});
					}
				}
			});
			// Forwards every touch on the icon to capture_btn as well; returning false lets the
			// icon's own click listener still fire.
			findViewById(R.id.capture_icon).setOnTouchListener(
					new View.OnTouchListener() {

						@Override
						public boolean onTouch(View v, MotionEvent event) {
							findViewById(R.id.capture_btn).dispatchTouchEvent(
									event);
							return false;
						}
					});
			aQuery.id(R.id.capture_icon).clicked(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The shutter works only when enabled and no focus is pending; the orientation
					// at this moment is kept for rotating the picture.
					if (isCapture && !isAutoFocus) {
						MobclickAgent.onEvent(CaptureActivity.this, "TakePhoto");
						currentDegree = degree;
						Log.w(TAG, "currentDegree = " + currentDegree);
						// The capture sound is played only on API levels above 10.
						if (Build.VERSION.SDK_INT > 10) {
							cameraManager.playCaptureSound();
						}

						cameraManager.capture();
						isCapture = false;
					}
				}
			});

			aQuery.id(R.id.camera_flash_btn).clicked(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							switchCameraFlashModel();
						}
					});
		} else {
			// Without a camera only a notice is shown; showIntro still runs below.
			new CustomPopupDialog(this).setContent(R.string.camera_not_support)
					.setFirstButton(R.string.text_yes, null).show();
		}
		showIntro(displayMetrics);
	}

	/**
	 * Shows a tip only when enough room is left. The preview is treated as a square as tall as the
	 * screen is wide, so delta is the screen height minus the title bar, a 132 dp bottom area and
	 * that square. Example: 1080×1920 at density 3 with a 144 px title bar gives buttomHeight 396
	 * and delta 300, and the bottom margin becomes (int)(396 + (300 − 45) / 2) = 523, centring the
	 * hint in the gap.
	 */
	private void showIntro(DisplayMetrics metrics) {
		int top = getResources().getDimensionPixelSize(R.dimen.title_bar_height);
		int screenHeight = metrics.widthPixels;
		int buttomHeight = (int) (132 * metrics.density);
		int delta = metrics.heightPixels - top - buttomHeight- screenHeight;
		Log.w(TAG, "text delta = " + delta);
		if (delta > 70) {// 剩余空间大于70像素才显示提示
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.BOTTOM;
			params.setMargins(0, 0, 0, (int) (buttomHeight + (delta - 15 * metrics.density) / 2));
			textView.setLayoutParams(params);
			textView.setVisibility(View.VISIBLE);
			// Index of the tip to show now; it is advanced after display so the next visit shows
			// the following tip.
			int hintindex = sharedPreferences.getInt("capture_hint", 0);

			String txthint = capturehint[hintindex];
			textView.setText(txthint);

			// Runs 0 through 12 and then wraps to 0, staying inside the 13 hints.
			if (hintindex < 12) {
				hintindex++;
			} else {
				hintindex = 0;
			}

			SharedPreferences.Editor ed = getSharedPreferences("DishCamera", Context.MODE_PRIVATE)
					.edit();
			ed.putInt("capture_hint", hintindex);
			ed.commit();
		} else {
			textView.setVisibility(View.GONE);
		}
		
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.w(TAG, "change orien " + newConfig.orientation);
	}

	/**
	 * 显示聚焦框
	 */
	private void showFocusRing(int x, int y) {
		// Sets the ring's top-left margin back by half its measured size so the ring is centred on
		// the tap point; the ring is reset to the neutral image (0) and animated before the new
		// layout is applied.
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) focusHudRing
				.getLayoutParams();
		if (params != null) {
			params.setMargins(x - focusHudRing.getMeasuredWidth() / 2, y
					- focusHudRing.getMeasuredHeight() / 2, 0, 0);
		}
		focusHudRing.setVisibility(View.VISIBLE);
		focusHudRing.setFocusImage(0);
		focusHudRing.startAnimate();

		focusHudRing.setLayoutParams(params);
		focusHudRing.postInvalidate();
	}

	/**
	 * Moves through flashModels, skipping the current mode, so presses cycle auto → off → on →
	 * auto. Example: current auto with currentPos 0 skips index 0 and picks off at 1; the next
	 * press skips off and picks on at 2; the next wraps past index 2 to 0 and picks auto. If
	 * currentModel is not in the array, the entry at currentPos is taken at once.
	 */
	private void switchCameraFlashModel() {
		String model = flashModels[currentPos];
		while (model.equals(currentModel)
				|| model.equals(Parameters.FLASH_MODE_RED_EYE)
				|| model.equals(Parameters.FLASH_MODE_TORCH)) {
			currentPos++;
			if (currentPos > flashModels.length - 1) {
				currentPos = 0;
			}
			model = flashModels[currentPos];
		}
		currentModel = model;
		if (model.equals(Parameters.FLASH_MODE_AUTO)) {
			aQuery.id(R.id.camera_flash_btn)
					.image(R.drawable.flash_btn_auto);
		} else if (model.equals(Parameters.FLASH_MODE_OFF)) {
			aQuery.id(R.id.camera_flash_btn)
					.image(R.drawable.flash_btn_off);
		} else if (model.equals(Parameters.FLASH_MODE_ON)) {
			aQuery.id(R.id.camera_flash_btn)
					.image(R.drawable.flash_btn_on);
		}
		// The choice is persisted so setFlashUI restores it on the next resume, then applied to
		// the camera.
		sharedPreferences.edit().putString("flash_model", model).commit();
		cameraManager.setFlashModel(model);
	}

	private void setupCamera() {
		cameraManager = new DishCameraManagerV2(this);

		// Opens the back camera; below API 10, camera id 0 is used.
		if (Build.VERSION.SDK_INT > 9) {
			cameraManager.open(CameraInfo.CAMERA_FACING_BACK);
		} else {
			cameraManager.open(0);
		}
		// Registered before any capture so the picture data reaches PicSaveTask.
		cameraManager.setPictureTakeListener(listener);
	}

	/**
	 * Replaces whatever is in the preview container with the manager's surface view; onResume
	 * calls it on every resume.
	 */
	public void setPreview(SurfaceView surfaceView) {
		ViewGroup frame = (ViewGroup) findViewById(R.id.camera_preview_container);
		frame.removeAllViews();
		frame.addView(surfaceView);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (isAutoFocus) {
			focusHudRing.setVisibility(View.GONE);
			cameraManager.stopAutoFocus();
		}
		sensorManager.unregisterListener(sensorEventListener);
		if (cameraManager != null) {
			cameraManager.pause();
		}
		handler.removeMessages(START_ANIMA);
		if (locationManager != null) {
			locationManager.removeUpdates(locationListener);
			locationManager.destory();
			locationManager = null;
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// The third argument, 360, is passed straight to registerListener as the sensor rate.
		sensorManager.registerListener(sensorEventListener, sensor, 360);
		// The shutter is re-enabled 500 ms after a resume; this message is the only thing that
		// sets isCapture back to true after a capture.
		handler.sendEmptyMessageDelayed(ENABLE_CAPTURE, 500);
		if (isCameraSupport) {
			setPreview(cameraManager.getPreview());
			setFlashUI();
		}

		if (cameraManager != null) {
			cameraManager.resume();
		}
		frame.setClicked(true);

		// -1 marks a draft with no coordinates yet; only then is a location request started, on
		// the network provider with a 2000 ms interval and a 20 m distance.
		if (draft.lat == -1 || draft.lng == -1) {
			if (locationManager == null) {
				locationManager = LocationManagerProxy.getInstance(this);
			}
			locationManager.setGpsEnable(true);
			geocodeSearch = new GeocodeSearch(this);
			geocodeSearch.setOnGeocodeSearchListener(geocodeSearchListener);
			locationManager.requestLocationUpdates(
					LocationProviderProxy.AMapNetwork, 2000, 20, locationListener);
		}
	}

	/**
	 * Restores the saved flash mode, defaulting to auto and saving that on first run, updates the
	 * button image and applies the mode to the camera. It needs cameraManager, so it runs only
	 * when the camera is supported.
	 */
	private void setFlashUI() {
		String flashModel = sharedPreferences.getString("flash_model", null);
		if (flashModel == null) {
			flashModel = "auto";
			sharedPreferences.edit().putString("flash_model", flashModel)
					.commit();
		}

		currentModel = flashModel;
		if (flashModel.equals(Parameters.FLASH_MODE_AUTO)) {
			aQuery.id(R.id.camera_flash_btn).image(
					R.drawable.flash_btn_auto);
		} else if (flashModel.equals(Parameters.FLASH_MODE_OFF)) {
			aQuery.id(R.id.camera_flash_btn).image(R.drawable.flash_btn_off);
		} else if (flashModel.equals(Parameters.FLASH_MODE_ON)) {
			aQuery.id(R.id.camera_flash_btn).image(R.drawable.flash_btn_on);
		}

		cameraManager.setFlashModel(currentModel);
	}

	/**
	 * Maps orientation sensor angles to a button rotation of 0, 90 or -90. The Y and Z values
	 * tested are the ones stored from the previous event, because the new ones are read only at
	 * the end. isHorizontal means Y is within 15 of 0 or beyond ±175. Example: Z = 60 with Y = 5
	 * gives 90; Z = 10 with Y = 80 gives 0; a reading that matches no case leaves degree
	 * unchanged.
	 */
	private SensorEventListener sensorEventListener = new SensorEventListener() {
		float axisY = 0;
		float axisZ = 0;

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			boolean isHorizontal = false;
			if (Math.abs(axisY) > 175 || Math.abs(axisY) < 15) {
				isHorizontal = true;
			}
			if ((Math.abs(axisZ) < 40) && !isHorizontal) {
				degree = 0;
				// Both buttons animate from the last angle to the new one only when it changes;
				// fillAfter keeps them at the end angle, and the capture icon's listener then
				// updates capBtn.
				if (lastDegree != degree) {
					RotateAnimation rotate = new RotateAnimation(lastDegree,
							degree, Animation.RELATIVE_TO_SELF, 0.5f,
							Animation.RELATIVE_TO_SELF, 0.5f);
					rotate.setDuration(500);
					rotate.setFillAfter(true);
					rotate.setAnimationListener(animationListener);
					aQuery.id(R.id.capture_icon).animate(rotate);

					RotateAnimation rotateAnima = new RotateAnimation(
							lastDegree, degree, Animation.RELATIVE_TO_SELF,
							0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
					rotateAnima.setDuration(500);
					rotateAnima.setFillAfter(true);
					aQuery.id(R.id.camera_flash_btn).animate(rotateAnima);
				}
				lastDegree = 0;
			}
			if (axisZ > 40 && axisZ < 90 && isHorizontal) {
				degree = 90;
				if (lastDegree != degree) {
					RotateAnimation rotate = new RotateAnimation(lastDegree,
							degree, Animation.RELATIVE_TO_SELF, 0.5f,
							Animation.RELATIVE_TO_SELF, 0.5f);
					rotate.setDuration(500);
					rotate.setFillAfter(true);
					rotate.setAnimationListener(animationListener);
					aQuery.id(R.id.capture_icon).animate(rotate);

					RotateAnimation rotateAnima = new RotateAnimation(
							lastDegree, degree, Animation.RELATIVE_TO_SELF,
							0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
					rotateAnima.setDuration(500);
					rotateAnima.setFillAfter(true);
					aQuery.id(R.id.camera_flash_btn).animate(rotateAnima);
				}
				lastDegree = degree;
			}
			if (axisZ > -90 && axisZ < -40 && isHorizontal) {
				degree = -90;
				if (lastDegree != degree) {
					RotateAnimation rotate = new RotateAnimation(lastDegree,
							degree, Animation.RELATIVE_TO_SELF, 0.5f,
							Animation.RELATIVE_TO_SELF, 0.5f);
					rotate.setDuration(500);
					rotate.setFillAfter(true);
					rotate.setAnimationListener(animationListener);
					aQuery.id(R.id.capture_icon).animate(rotate);

					RotateAnimation rotateAnima = new RotateAnimation(
							lastDegree, degree, Animation.RELATIVE_TO_SELF,
							0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
					rotateAnima.setDuration(500);
					rotateAnima.setFillAfter(true);
					aQuery.id(R.id.camera_flash_btn).animate(rotateAnima);
				}
				lastDegree = degree;
			}
			// Stored for the next event's checks.
			axisZ = event.values[SensorManager.DATA_Z];
			axisY = event.values[SensorManager.DATA_Y];
		}
	};

	@Override
	public void onBackPressed() {
		if (isRetake) {
			Intent intent = new Intent(this, PhotoEditV2Activity.class);
			if (getIntent().getExtras() != null) {
				intent.putExtras(getIntent().getExtras());
			}
			startActivity(intent);
			finish();
		} else if(isEdit) {
			Intent intent = new Intent(this, CardEditActivity.class);
			if (getIntent().getExtras() != null) {
				intent.putExtras(getIntent().getExtras());
			}
			startActivity(intent);
			finish();
		} else if (takeBusinessCard) {
			Intent intent = new Intent(this, LocationSelActivityV2.class);
			if(getIntent().getExtras() != null){
				intent.putExtras(getIntent().getExtras());
			}
			startActivity(intent);
			finish();
		} else {
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 120 is the request code used for the publish-date preview; its OK result and data are
		// passed straight back to this activity's caller.
		if (requestCode == 120 && resultCode == RESULT_OK) {
			setResult(RESULT_OK, data);
			finish();
		}
	}

	/**
	 * Turns the captured JPEG bytes into a saved square image off the main thread, then routes the
	 * saved path, or null on failure, to the next screen.
	 */
	private class PicSaveTask extends AsyncTask<Void, Void, String> {

		private byte[] mData;

		public PicSaveTask(byte[] data) {
			mData = data;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			hideLoadingDialog();
			if (result == null) {
				new CustomPopupDialog(CaptureActivity.this)
						.setContent(R.string.save_pic_failed_text)
						.setFirstButton(R.string.ok, null).show();
			} else {
				if (takeBusinessCard) {
					Draft draft = Utils.getDraft(CaptureActivity.this);
					draft.businesscard = result;
					Utils.saveDraft(CaptureActivity.this, draft);
					Intent i1 = new Intent(CaptureActivity.this,
							UploadService.class);
					i1.putExtra("task_type", UploadService.TASK_UPLOAD_BUSSINESS_CARD);
					startService(i1);
					
					Intent intent = new Intent(CaptureActivity.this,
							LocationSelActivityV2.class);
					if (getIntent().getExtras() != null) {
						intent.putExtras(getIntent().getExtras());
					}
					startActivity(intent);
					CaptureActivity.this.finish();
				} else {
					if (getIntent().getBooleanExtra("from_date_detail", false)) {
						Intent intent = new Intent(CaptureActivity.this,
								DatePhotoPreviewActivity.class);
						intent.putExtra("origin_pic", result);
						intent.putExtra("id", getIntent().getIntExtra("id", 0));
						startActivity(intent);
						CaptureActivity.this.finish();
						overridePendingTransition(android.R.anim.fade_in,
								android.R.anim.fade_out);
					} else if (getIntent().getBooleanExtra("from_publish_date", false)){
						Intent intent = new Intent(CaptureActivity.this,
								DatePhotoPreviewActivity.class);
						intent.putExtra("from_publish_date",true);
						intent.putExtra("origin_pic", result);
						// Started for result with code 120, and this activity is left open, so
						// onActivityResult can forward the outcome.
						startActivityForResult(intent, 120);
						overridePendingTransition(android.R.anim.fade_in,
								android.R.anim.fade_out);
					} else {
						Intent intent = new Intent(CaptureActivity.this,
								PhotoEditV2Activity.class);
						if (getIntent().getExtras() != null) {
							intent.putExtras(getIntent().getExtras());
						}
						
						// For a retake, the extras of the launching intent are copied in a second
						// time.
						if (isRetake) {
							intent.putExtras(getIntent());
						}
						
						if (getIntent().getBooleanExtra("from_cardcomment", false)) {
							intent.putExtra("from_cardcomment", true);
						}
						
						// For card types 1, 3 and 5, the shared check list takes this path as the
						// original picture and its user picture is cleared.
						if (ResourceTaker.checkList.creadCardType == 1 || ResourceTaker.checkList.creadCardType == 3 || ResourceTaker.checkList.creadCardType == 5) {
							ResourceTaker.checkList.originPicPath = result;
							ResourceTaker.checkList.uesrPicPath = null;
						}
						
						intent.putExtra("origin_pic", result);
						startActivity(intent);
						CaptureActivity.this.finish();
						overridePendingTransition(android.R.anim.fade_in,
								android.R.anim.fade_out);
					}
				}
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			String path = null;
			// When storage cannot hold the data, a notice is shown on the UI thread and path stays
			// null, so onPostExecute also shows the save-failed dialog.
			if (!Utils.checkSavable(mData.length)) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						new CustomPopupDialog(CaptureActivity.this)
								.setContent(R.string.save_sdcard_full_text)
								.setFirstButton(R.string.ok, null).show();
					}
				});
			} else {
				Bitmap bitmap = BitmapFactory.decodeByteArray(mData, 0,
						mData.length);
				int width = bitmap.getWidth();
				int height = bitmap.getHeight();
				// Crops a square whose side is the short edge, offset by topHeight along the long
				// edge; topHeight plus the short edge must not exceed the long edge, or
				// createBitmap throws. Example: 1920×1080 becomes a 1080×1080 square starting at x
				// = topHeight.
				if (width > height) {
					bitmap = Bitmap.createBitmap(bitmap, topHeight, 0, height,
							height);
				} else if (height > width) {
					bitmap = Bitmap
							.createBitmap(bitmap, 0, topHeight, width, width);
				}
				// Landscape sensor output is rotated 90° into portrait; width and height still
				// hold the uncropped size.
				if (width > height) {
					Matrix matrix = new Matrix();
					matrix.reset();
					matrix.setRotate(90);
					bitmap = Bitmap.createBitmap(bitmap, 0, 0,
							bitmap.getWidth(), bitmap.getHeight(), matrix, true);
				}
				// Business cards are scaled to 500×500, rotated by the shutter-time angle and
				// saved at JPEG quality 80.
				if (takeBusinessCard) {
					Canvas canvas = new Canvas(bitmap);
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inDensity = densityInt;
					bitmap = Bitmap.createScaledBitmap(bitmap, 500, 500, false);
					if (currentDegree != 0) {
						Matrix matrix = new Matrix();
						matrix.setRotate(currentDegree);
						bitmap = Bitmap.createBitmap(bitmap, 0, 0,
								bitmap.getWidth(), bitmap.getHeight(), matrix,
								false);
					}
					
					String name;
					// Reuses the draft's existing card file name unless it is missing or starts
					// with http; in those cases a timestamped name is made.
					if (draft.businesscard != null) {
						if (draft.businesscard.startsWith("http")) {
							SimpleDateFormat f = new SimpleDateFormat(
									"yyyyMMdd_HHmmss");
							name = "IMG" + f.format(new Date())
									+ "_business.jpg";
						} else {
							name = draft.businesscard;
						}
					} else {
						SimpleDateFormat f = new SimpleDateFormat(
								"yyyyMMdd_HHmmss");
						name = "IMG" + f.format(new Date()) + "_business.jpg";
					}
					
					try {
						path = Utils.savePicToSdCard(bitmap, name,
								CompressFormat.JPEG, 80);
					} catch (IOException e) {
						path = null;
						e.printStackTrace();
					}
				} else {
					// Other photos are rotated by the negative shutter-time angle, scaled by 1080
					// over the original height and saved at quality 100. Example: a 3264×2448
					// capture is cropped to 2448 and scaled by 1080/2448 to 1080×1080.
					if (currentDegree != 0) {
						Matrix matrix = new Matrix();
						matrix.setRotate(-currentDegree);
						bitmap = Bitmap.createBitmap(bitmap, 0, 0,
								bitmap.getWidth(), bitmap.getHeight(), matrix,
								false);
					}
					Matrix m2 = new Matrix();
					float scl = 1080f / height;
					m2.postScale(scl, scl);
					bitmap = Bitmap.createBitmap(bitmap, 0, 0,
							bitmap.getWidth(), bitmap.getHeight(), m2, true);
					SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd_HHmmss");
					String name = "IMG" + f.format(new Date()) + "_origin.jpg";
					try {
						path = Utils.savePicToSdCard(bitmap, name,
								CompressFormat.JPEG, 100);
					} catch (IOException e) {
						path = null;
						e.printStackTrace();
					}
				}
			}
			return path;
		}
	}

}
