/*
 * Runs the photo-editing step of a shared posting session whose paths and flags live in the static
 * ResourceTaker.checkList. onCreate decodes the cropped or original photo, rotates landscape
 * images by their EXIF angle, and shows the result in a square GPUImageView. Tapping a filter
 * renders it once on a worker thread and caches it in one of six bitmap fields; rotating clears
 * that cache. The fields origin, filtered, usingFilters and selectedFilterImg are shared by every
 * handler and always describe the current choice. Next saves or picks an image path, writes it
 * back into checkList and moves to PhotoTagsActivity; back follows the intent extras to one of
 * several screens.
 */
package com.drameto.snack;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.pelrinor.util.CustomPopupDialog;
import com.pelrinor.util._AbstractActivity;
import com.jp.co.cyberagent.android.gpuimage.GPUImage;
import com.jp.co.cyberagent.android.gpuimage.GPUImageBrightnessFilter;
import com.jp.co.cyberagent.android.gpuimage.GPUImageColorDodgeBlendFilter;
import com.jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import com.jp.co.cyberagent.android.gpuimage.GPUImageNormalBlendFilter;
import com.jp.co.cyberagent.android.gpuimage.GPUImageOverlayBlendFilter;
import com.jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;
import com.jp.co.cyberagent.android.gpuimage.GPUImageSoftLightBlendFilter;
import com.jp.co.cyberagent.android.gpuimage.GPUImageToneCurveFilter;
import com.jp.co.cyberagent.android.gpuimage.GPUImageView;
import com.drameto.snack.taker.ResourceTaker;
import com.drameto.snack.tools.Utils;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PhotoEditV2Activity extends _AbstractActivity
{
	public static final String TAG = "PhotoEditActivity";
	private GPUImageView mGPUImageView;
	/**
	 * Base image for every filter pass and for the press-to-compare view; rotating replaces it
	 * with a new bitmap.
	 */
	private Bitmap origin;
	/**
	 * The six filter caches start null, and each one holds a rendered result only for the current
	 * orientation. A null value makes the next tap on that filter render it again from origin.
	 */
	private Bitmap bmpGrilled;
	private Bitmap bmpColdLight;
	private Bitmap bmpHighContrast;
	private Bitmap bmpTasty;
	private Bitmap bmpWarm;
	private Bitmap bmpRich;
	/**
	 * Set on the first Next tap and never cleared, because the activity finishes in the same
	 * handler; it keeps a double tap from saving twice.
	 */
	private boolean isSaving = false;
	/**
	 * Stays 0 unless EXIF reports a 90, 180 or 270 degree orientation.
	 */
	private int rotationAngle = 0;
	/**
	 * Replaced with a fresh instance for every pass, so each chained step renders only the output
	 * of the step before it.
	 */
	private GPUImage gpuImage;
	private GPUImageToneCurveFilter toneCurveFilter;
	/**
	 * The check-mark view that is currently visible; each selection hides it, then points it at
	 * the new filter's mark.
	 */
	private View selectedFilterImg;
	private String originPicPath;
	private String cropPicpath;
	/**
	 * True only while filtered holds a filter's output; Next uses it to decide whether a new file
	 * must be written.
	 */
	private boolean usingFilters = false;
	/**
	 * The image shown when a touch is released and the one saved by Next when a filter is active.
	 */
	private Bitmap filtered;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_photo_edit_v2);
		// A null checkList means the session data is gone, for example after the process was
		// reclaimed. The early return stops every later step from dereferencing it; the dialog's
		// button then closes the screen.
		if (ResourceTaker.checkList == null)
		{
			new CustomPopupDialog(this)
					.setContent("抱歉，应用内存被回收，将退出此次晒美食！")
					.setFirstButton(R.string.ok, new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							finish();
						}
					}).show();
			return;
		}

		Log.i(getLocalClassName(), "start to load pic into memory");
		if (ResourceTaker.checkList.originPicPath!=null) {
			originPicPath = ResourceTaker.checkList.originPicPath;
		}
		if (ResourceTaker.checkList.uesrPicPath!=null) {
			cropPicpath = ResourceTaker.checkList.uesrPicPath;
		}

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// An empty or null crop path falls back to the original path, so a cropped image always
		// takes priority.
		if (cropPicpath != null && !cropPicpath.equals("")) {
			origin = BitmapFactory.decodeFile(cropPicpath);
		}else
			origin = BitmapFactory.decodeFile(originPicPath);
		Log.i(getLocalClassName(),"width="+origin.getWidth()+", height="+origin.getHeight());
		if (originPicPath != null && !originPicPath.equals(""))
		{
			ExifInterface exif;
			// Starts at 1, the EXIF value for normal orientation.
			int orientation = 1;
			try
			{
				exif = new ExifInterface(originPicPath);
				String orienString = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
				// A missing tag counts as normal. Any value other than the three rotations, such
				// as the mirrored ones, leaves the angle at 0.
				orientation = orienString != null ? Integer.parseInt(orienString) : ExifInterface.ORIENTATION_NORMAL;
				if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
				{
					rotationAngle = 90;
				}
				if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
				{
					rotationAngle = 180;
				}
				if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
				{
					rotationAngle = 270;
				}
				Log.i(getClass().getName(), "roatation:" + rotationAngle);
			}
			catch (IOException e)
			{
				// On a read error rotationAngle keeps its value of 0, so the image is shown as
				// decoded.
				e.printStackTrace();
			}
		}
		int w = origin.getWidth();
		int h = origin.getHeight();
		// Only wider-than-tall bitmaps are rotated. With ROTATE_90, a 4000x3000 decode becomes
		// 3000x4000, while a square crop or a portrait decode is left unchanged.
		if (w > h)
		{
			// 横向的图片按EXIF方向旋转
			Matrix m = new Matrix();
			m.reset();
			m.setRotate(rotationAngle);
			// The final true turns on bilinear filtering while the bitmap is rotated.
			origin = Bitmap.createBitmap(origin, 0, 0, origin.getWidth(), origin.getHeight(), m, true);
		}
		Log.i(getLocalClassName(), "loaded pic into memory");

		// Gives the preview a square size equal to the screen width; on a 1080-pixel-wide display
		// it is 1080x1080.
		cQuery.id(R.id.imgDish).getView().setLayoutParams(new RelativeLayout.LayoutParams(dm.widthPixels, dm.widthPixels));

		mGPUImageView = (GPUImageView) findViewById(R.id.imgDish);
		mGPUImageView.setImage(origin);

		// 按住显示原图，松开显示滤镜效果
		mGPUImageView.setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				// Returning true on ACTION_DOWN is what delivers the later ACTION_UP to this
				// listener. Other actions, such as moves, return false and leave the image as it
				// is.
				switch (event.getAction())
				{
				case MotionEvent.ACTION_DOWN:
					mGPUImageView.setImage(origin);
					return true;
				case MotionEvent.ACTION_UP:
					mGPUImageView.setImage(filtered);
					return true;
				}

				return false;
			}
		});

		// Until a filter is chosen, filtered and origin are the same bitmap, so releasing a touch
		// shows the plain image.
		filtered = origin;
		cQuery.id(R.id.edit_back_btn).text("返回").clicked(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				UmengLog("post_edit_back");
				onBackPressed();
			}
		});
		cQuery.id(R.id.next_btn).clicked(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				UmengLog("post_edit_next");
				if (!isSaving)
				{
				    isSaving = true;
					final Intent intent = new Intent(PhotoEditV2Activity.this, PhotoTagsActivity.class);
					// There are three outcomes. With a filter active, the filtered bitmap is saved
					// as a quality-100 JPEG named IMG plus a yyyyMMdd_HHmmss timestamp plus
					// _origin.jpg. With no filter and a crop path, that path is reused. Otherwise
					// getbitmap saves a square cut of origin.
					if (usingFilters) {
						SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
						
						String imgName = "IMG" + sdf.format(new Date()) + "_origin.jpg";

						String cropdP = null;
						try
						{
							// If saving throws, cropdP stays null, and that null is what goes into
							// both the extra and checkList.
							cropdP = Utils.savePicToSdCard(filtered, imgName, Bitmap.CompressFormat.JPEG, 100);
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}
						intent.putExtra("crop_pic", cropdP);
						ResourceTaker.checkList.uesrPicPath = cropdP;
					}else if (cropPicpath != null && !cropPicpath.equals("")) {
						ResourceTaker.checkList.uesrPicPath = cropPicpath;
					}else {
						ResourceTaker.checkList.uesrPicPath = getbitmap(origin);
					}
					// Copies the entry-mode flags forward so the next screen can tell how this one
					// was reached.
					if (getIntent().getBooleanExtra("sel_photosel_photo", false)) {
						intent.putExtra("sel_photosel_photo", true);
					}
					if (getIntent().getBooleanExtra("from_cardcomment", false)) {
						intent.putExtra("from_cardcomment", true);
					}
					startActivity(intent);
					// Finishing after the start removes this screen from the back stack, so Back
					// on the tags screen does not return here.
					PhotoEditV2Activity.this.finish();
				}
			}
		});

		cQuery.id(R.id.btnCorp).clicked(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				UmengLog("post_edit_cut");
				Log.i(getClass().getName(), "corp clicked");
				// Forwards every extra this screen received, so the crop screen can later rebuild
				// the same state when it returns here.
				Intent intent = new Intent(PhotoEditV2Activity.this, PhotoCropActivity.class).putExtras(getIntent().getExtras());
				startActivity(intent);
				PhotoEditV2Activity.this.finish();
			}
		});
		
		
		cQuery.id(R.id.btnRotate).clicked(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				UmengLog("post_edit_rotate");
				// Shows the busy indicator while the worker thread rotates the bitmaps.
				cQuery.id(R.id.imgChrysanthemum).visible();
				new Thread(){
					public void run() {
						Matrix matrix = new Matrix();
						// Each tap turns the image a further 90 degrees clockwise; four taps bring
						// it back to its starting orientation.
						matrix.postRotate(90);
						origin = Bitmap.createBitmap(origin, 0,0, origin.getWidth(), origin.getHeight(), matrix, true);
						// The shown result is rotated as well, so Next can save it without
						// rendering the filter again. When no filter is active, filtered still
						// points at the old origin and gets its own rotated copy.
						if (filtered != null) {
							filtered = Bitmap.createBitmap(filtered, 0,0, filtered.getWidth(), filtered.getHeight(), matrix, true);
						}
						// Every cached filter was rendered from the old orientation, so all six
						// are dropped and will be rendered again from the rotated origin on their
						// next tap.
						bmpGrilled = bmpColdLight = bmpHighContrast = bmpTasty = bmpWarm = bmpRich = null;
						// View updates are posted back to the main thread, since Android views may
						// only be changed there.
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								if (usingFilters) {
									mGPUImageView.setImage(filtered);
								}else {
									mGPUImageView.setImage(origin);
								}
								
								cQuery.id(R.id.imgChrysanthemum).gone();
							}
						});
					};
				}.start();
			}
		});
		
		selectedFilterImg = cQuery.id(R.id.imgOriginSelected).getView();
		
		// Choosing the original drops the filter state, so Next will not write a new file unless
		// another filter is picked.
		cQuery.id(R.id.layoutOrigin).clicked(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Log.i(getClass().getName(), "origin clicked");
				mGPUImageView.setImage(origin);
				usingFilters = false;
				filtered = origin;
				selectedFilterImg.setVisibility(View.GONE);
				selectedFilterImg = cQuery.id(R.id.imgOriginSelected).getView();
				selectedFilterImg.setVisibility(View.VISIBLE);
			}
		});
		// Grilled chains four GPU passes, each reading the previous output: normal blend with a
		// mask, color-dodge blend, soft-light blend, and then the tone curve from grilled.acv. The
		// first tap renders in the background; later taps reuse bmpGrilled.
		cQuery.id(R.id.layoutGrilled).clicked(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				UmengLog("post_edit_filter_grilled");
				if (bmpGrilled == null)
				{
					showLoadingDialog();
					new Thread()
					{
						public void run()
						{

							gpuImage = new GPUImage(PhotoEditV2Activity.this);
							gpuImage.setImage(origin);
							GPUImageNormalBlendFilter normalBlendFilter = new GPUImageNormalBlendFilter();
							// Blend filters take their second input from a drawable resource; the
							// mask is combined with the current image by that filter's blend mode.
							normalBlendFilter.setBitmap(((BitmapDrawable)getResources().getDrawable(R.drawable.grilled_mask_20)).getBitmap());
							gpuImage.setFilter(normalBlendFilter);
							bmpGrilled = gpuImage.getBitmapWithFilterApplied();
							gpuImage = new GPUImage(PhotoEditV2Activity.this);
							gpuImage.setImage(bmpGrilled);
							GPUImageColorDodgeBlendFilter colorDodgeBlendFilter = new GPUImageColorDodgeBlendFilter();
							colorDodgeBlendFilter.setBitmap(((BitmapDrawable)getResources().getDrawable(R.drawable.grilled_mask_color_dodge)).getBitmap());
							gpuImage.setFilter(colorDodgeBlendFilter);
							bmpGrilled = gpuImage.getBitmapWithFilterApplied();
							// Releases the filter's GPU resources once its result has been read
							// back into a bitmap.
							colorDodgeBlendFilter.destroy();

							gpuImage = new GPUImage(PhotoEditV2Activity.this);
							gpuImage.setImage(bmpGrilled);
							GPUImageSoftLightBlendFilter softLightBlendFilter = new GPUImageSoftLightBlendFilter();
							softLightBlendFilter.setBitmap(((BitmapDrawable)getResources().getDrawable(R.drawable.grilled_mask_soft_line)).getBitmap());
							gpuImage.setFilter(softLightBlendFilter);
							bmpGrilled = gpuImage.getBitmapWithFilterApplied();
							softLightBlendFilter.destroy();
							toneCurveFilter = new GPUImageToneCurveFilter();
							try
							{
								// If the curve asset cannot be read, the filter keeps its default
								// state and the pass still runs.
								InputStream is = getAssets().open("grilled.acv");
								toneCurveFilter.setFromCurveFileInputStream(is);
								is.close();
							}
							catch (IOException e)
							{
								e.printStackTrace();
							}
							gpuImage = new GPUImage(PhotoEditV2Activity.this);
							gpuImage.setImage(bmpGrilled);
							gpuImage.setFilter(toneCurveFilter);
							bmpGrilled = gpuImage.getBitmapWithFilterApplied();
							
							runOnUiThread(new Runnable()
							{

								@Override
								public void run()
								{
									// Updates the same shared state as the cached branch below, so
									// the screen looks the same whichever branch ran.
									usingFilters = true;
									mGPUImageView.setImage(bmpGrilled);
									filtered = bmpGrilled;
									selectedFilterImg.setVisibility(View.GONE);
									selectedFilterImg = cQuery.id(R.id.imgGrilledSelected).getView();
									selectedFilterImg.setVisibility(View.VISIBLE);
								}
							});
							hideLoadingDialog();
						}
					}.start();
				}
				else
				{
					usingFilters = true;
					mGPUImageView.setImage(bmpGrilled);
					filtered = bmpGrilled;
					selectedFilterImg.setVisibility(View.GONE);
					selectedFilterImg = cQuery.id(R.id.imgGrilledSelected).getView();
					selectedFilterImg.setVisibility(View.VISIBLE);
				}
			}
		});

		// Cold light uses an overlay blend with a mask, followed by the curve from cold_light.acv.
		cQuery.id(R.id.layoutColdLight).clicked(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				UmengLog("post_edit_filter_freash");
				Log.i(getClass().getName(), "ColdLight clicked");
				if (bmpColdLight == null)
				{
					showLoadingDialog();

					new Thread()
					{
						public void run()
						{
							gpuImage = new GPUImage(PhotoEditV2Activity.this);
							gpuImage.setImage(origin);
							GPUImageOverlayBlendFilter overlayBlendFilter = new GPUImageOverlayBlendFilter();
							overlayBlendFilter.setBitmap(((BitmapDrawable)getResources().getDrawable(R.drawable.cold_light_mask_added)).getBitmap());
							gpuImage.setFilter(overlayBlendFilter);
							bmpColdLight = gpuImage.getBitmapWithFilterApplied();
							overlayBlendFilter.destroy();
							toneCurveFilter = new GPUImageToneCurveFilter();
							try
							{
								InputStream is = getAssets().open("cold_light.acv");
								toneCurveFilter.setFromCurveFileInputStream(is);
								is.close();
							}
							catch (IOException e)
							{
								e.printStackTrace();
							}
							gpuImage = new GPUImage(PhotoEditV2Activity.this);
							gpuImage.setImage(bmpColdLight);
							gpuImage.setFilter(toneCurveFilter);
							bmpColdLight = gpuImage.getBitmapWithFilterApplied();
							runOnUiThread(new Runnable()
							{

								@Override
								public void run()
								{
									usingFilters = true;
									mGPUImageView.setImage(bmpColdLight);
									filtered = bmpColdLight;
									selectedFilterImg.setVisibility(View.GONE);
									selectedFilterImg = cQuery.id(R.id.imgColdLightSelected).getView();
									selectedFilterImg.setVisibility(View.VISIBLE);
								}
							});

							hideLoadingDialog();
						}
					}.start();
				}
				else
				{
					usingFilters = true;
					mGPUImageView.setImage(bmpColdLight);
					filtered = bmpColdLight;
					selectedFilterImg.setVisibility(View.GONE);
					selectedFilterImg = cQuery.id(R.id.imgColdLightSelected).getView();
					selectedFilterImg.setVisibility(View.VISIBLE);
				}
			}
		});

		// High contrast applies the curve from high_contrast.acv to origin, then raises
		// saturation. In GPUImage a saturation of 1.0 leaves the image unchanged, so 1.065 is a
		// boost of about 6.5 percent.
		cQuery.id(R.id.layoutHighContrast).clicked(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				UmengLog("post_edit_filter_HighContrast");
				Log.i(getClass().getName(), "HighContrast clicked");
				if (bmpHighContrast == null)
				{
					showLoadingDialog();
					new Thread()
					{
						public void run()
						{

							toneCurveFilter = new GPUImageToneCurveFilter();
							try
							{
								InputStream is = getAssets().open("high_contrast.acv");
								toneCurveFilter.setFromCurveFileInputStream(is);
								is.close();
							}
							catch (IOException e)
							{
								e.printStackTrace();
							}

							gpuImage = new GPUImage(PhotoEditV2Activity.this);
							gpuImage.setImage(origin);
							gpuImage.setFilter(toneCurveFilter);
							bmpHighContrast = gpuImage.getBitmapWithFilterApplied();
							gpuImage = new GPUImage(PhotoEditV2Activity.this);
							gpuImage.setImage(bmpHighContrast);
							GPUImageSaturationFilter saturationBlendFilter = new GPUImageSaturationFilter();
							saturationBlendFilter.setSaturation(1.065f);
							gpuImage.setFilter(saturationBlendFilter);
							bmpHighContrast = gpuImage.getBitmapWithFilterApplied();
							saturationBlendFilter.destroy();
							runOnUiThread(new Runnable()
							{

								@Override
								public void run()
								{
									usingFilters = true;
									mGPUImageView.setImage(bmpHighContrast);
									filtered = bmpHighContrast;
									selectedFilterImg.setVisibility(View.GONE);
									selectedFilterImg = cQuery.id(R.id.imgHighContrastSelected).getView();
									selectedFilterImg.setVisibility(View.VISIBLE);
								}
							});
							hideLoadingDialog();

						}
					}.start();
				}
				else
				{
					usingFilters = true;
					mGPUImageView.setImage(bmpHighContrast);
					filtered = bmpHighContrast;
					selectedFilterImg.setVisibility(View.GONE);
					selectedFilterImg = cQuery.id(R.id.imgHighContrastSelected).getView();
					selectedFilterImg.setVisibility(View.VISIBLE);
				}
			}
		});

		// Tasty needs no asset, because its curves are built inline from normalized (input,
		// output) points.
		cQuery.id(R.id.layoutTasty).clicked(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				UmengLog("post_edit_filter_light");
				Log.i(getClass().getName(), "light clicked");
				if (bmpTasty == null)
				{
					showLoadingDialog();
					new Thread()
					{
						public void run()
						{
							toneCurveFilter = new GPUImageToneCurveFilter();
							// Every curve keeps its ends at (0,0) and (1,1) and bends the values
							// between them. On the blue channel, for example, an input of 0.25
							// comes out at 0.30, which lifts the darker blues.
							toneCurveFilter.setBlueControlPoints(new PointF[] { new PointF(0, 0), new PointF(.25f, .30f), new PointF(.63f, .73f), new PointF(1, 1) });
							toneCurveFilter.setGreenControlPoints(new PointF[] { new PointF(0, 0), new PointF(.18f, .21f), new PointF(.45f, .50f), new PointF(.68f, .71f),
									new PointF(1, 1) });
							toneCurveFilter.setRedControlPoints(new PointF[] { new PointF(0, 0), new PointF(.24f, .26f), new PointF(.75f, .75f), new PointF(1, 1) });
							// The composite curve is applied across all channels after the
							// per-channel ones. It maps 0.223 to 0.207, which deepens shadows
							// slightly, and 0.52 to 0.62, which brightens midtones.
							toneCurveFilter.setRgbCompositeControlPoints(new PointF[] { new PointF(0, 0), new PointF(.223f, .207f), new PointF(.52f, .62f), new PointF(.75f, .82f),
									new PointF(1, 1) });

							gpuImage = new GPUImage(PhotoEditV2Activity.this);
							gpuImage.setImage(origin);
							gpuImage.setFilter(toneCurveFilter);
							bmpTasty = gpuImage.getBitmapWithFilterApplied();
							runOnUiThread(new Runnable()
							{

								@Override
								public void run()
								{
									usingFilters = true;
									mGPUImageView.setImage(bmpTasty);
									filtered = bmpTasty;
									selectedFilterImg.setVisibility(View.GONE);
									selectedFilterImg = cQuery.id(R.id.imgTastySelected).getView();
									selectedFilterImg.setVisibility(View.VISIBLE);
								}
							});
							hideLoadingDialog();
						}
					}.start();
				}
				else
				{
					usingFilters = true;
					mGPUImageView.setImage(bmpTasty);
					filtered = bmpTasty;
					selectedFilterImg.setVisibility(View.GONE);
					selectedFilterImg = cQuery.id(R.id.imgTastySelected).getView();
					selectedFilterImg.setVisibility(View.VISIBLE);
				}
			}
		});

		// Warm applies a normal blend mask, then a soft-light mask, then the curve from warm.acv.
		cQuery.id(R.id.layoutWarm).clicked(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				UmengLog("post_edit_filter_warm");
				Log.i(getClass().getName(), "warm clicked");
				if (bmpWarm == null)
				{
					showLoadingDialog();
					new Thread()
					{
						public void run()
						{
							gpuImage = new GPUImage(PhotoEditV2Activity.this);
							gpuImage.setImage(origin);
							GPUImageNormalBlendFilter normalBlendFilter = new GPUImageNormalBlendFilter();
							normalBlendFilter.setBitmap(((BitmapDrawable)getResources().getDrawable(R.drawable.warm_mask_normal)).getBitmap());
							gpuImage.setFilter(normalBlendFilter);
							bmpWarm = gpuImage.getBitmapWithFilterApplied();
							gpuImage = new GPUImage(PhotoEditV2Activity.this);
							gpuImage.setImage(bmpWarm);
							GPUImageSoftLightBlendFilter softLightBlendFilter = new GPUImageSoftLightBlendFilter();
							softLightBlendFilter.setBitmap(((BitmapDrawable)getResources().getDrawable(R.drawable.warm_mask_soft_light)).getBitmap());
							gpuImage.setFilter(softLightBlendFilter);
							bmpWarm = gpuImage.getBitmapWithFilterApplied();
							toneCurveFilter = new GPUImageToneCurveFilter();
							try
							{
								InputStream is = getAssets().open("warm.acv");
								toneCurveFilter.setFromCurveFileInputStream(is);
								is.close();
							}
							catch (IOException e)
							{
								e.printStackTrace();
							}
							gpuImage = new GPUImage(PhotoEditV2Activity.this);
							gpuImage.setImage(bmpWarm);
							gpuImage.setFilter(toneCurveFilter);
							bmpWarm = gpuImage.getBitmapWithFilterApplied();
							runOnUiThread(new Runnable()
							{

								@Override
								public void run()
								{
									usingFilters = true;
									mGPUImageView.setImage(bmpWarm);
									filtered = bmpWarm;
									selectedFilterImg.setVisibility(View.GONE);
									selectedFilterImg = cQuery.id(R.id.imgWarmSelected).getView();
									selectedFilterImg.setVisibility(View.VISIBLE);
								}
							});
							hideLoadingDialog();
						}
					}.start();
				}
				else
				{
					usingFilters = true;
					mGPUImageView.setImage(bmpWarm);
					filtered = bmpWarm;
					selectedFilterImg.setVisibility(View.GONE);
					selectedFilterImg = cQuery.id(R.id.imgWarmSelected).getView();
					selectedFilterImg.setVisibility(View.VISIBLE);
				}
			}
		});

		// Rich uses three parameter filters in sequence. In GPUImage, brightness is neutral at 0
		// and saturation and contrast are neutral at 1, so the values here give a small lift, a 20
		// percent saturation boost and a 30 percent contrast boost.
		cQuery.id(R.id.layoutRich).clicked(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				UmengLog("post_edit_filter_warm");
				Log.i(getClass().getName(), "warm clicked");
				if (bmpRich == null)
				{
					showLoadingDialog();
					new Thread()
					{
						public void run()
						{
							gpuImage = new GPUImage(PhotoEditV2Activity.this);
							gpuImage.setImage(origin);
							gpuImage.setFilter(new GPUImageBrightnessFilter(0.05f));
							bmpRich = gpuImage.getBitmapWithFilterApplied();
							gpuImage = new GPUImage(PhotoEditV2Activity.this);
							gpuImage.setImage(bmpRich);
							gpuImage.setFilter(new GPUImageSaturationFilter(1.2f));
							bmpRich = gpuImage.getBitmapWithFilterApplied();
							gpuImage = new GPUImage(PhotoEditV2Activity.this);
							gpuImage.setImage(bmpRich);
							gpuImage.setFilter(new GPUImageContrastFilter(1.3f));
							bmpRich = gpuImage.getBitmapWithFilterApplied();
							runOnUiThread(new Runnable()
							{

								@Override
								public void run()
								{
									usingFilters = true;
									mGPUImageView.setImage(bmpRich);
									filtered = bmpRich;
									selectedFilterImg.setVisibility(View.GONE);
									selectedFilterImg = cQuery.id(R.id.imgRichSelected).getView();
									selectedFilterImg.setVisibility(View.VISIBLE);
								}
							});
							hideLoadingDialog();
						}
					}.start();
				}
				else
				{
					usingFilters = true;
					mGPUImageView.setImage(bmpRich);
					filtered = bmpRich;
					selectedFilterImg.setVisibility(View.GONE);
					selectedFilterImg = cQuery.id(R.id.imgRichSelected).getView();
					selectedFilterImg.setVisibility(View.VISIBLE);
				}
			}
		});
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Only origin is released here; the null check covers a rotation thread that has not yet
		// produced a bitmap.
		if (origin != null) {
			origin.recycle();
		}
	}

	@Override
	public void onBackPressed()
	{
		if (this.getIntent().hasExtra("pic_id")) {
			startActivity(new Intent(PhotoEditV2Activity.this, CardEditActivity.class).putExtras(getIntent().getExtras()));
			finish();
		}else if(getIntent().getBooleanExtra("sel_business_photo", false)){
			startActivity(new Intent(PhotoEditV2Activity.this, AlbumV2Activity.class).putExtra("sel_business_photo", true).putExtras(getIntent().getExtras()));
			finish();
		}else if(getIntent().getBooleanExtra("sel_userinfo_photo", false)){
			startActivity(new Intent(PhotoEditV2Activity.this, UserInfoActivity.class).putExtras(getIntent().getExtras()));
			finish();
		}
		else if ((ResourceTaker.checkList.creadCardType != 2) && (ResourceTaker.checkList.creadCardType != 4))
		{
			MobclickAgent.onEvent(this, "EditRecapture");
			startActivity(new Intent(PhotoEditV2Activity.this, CaptureActivity.class));
			finish();
		}
		else if (Utils.hasDraft(PhotoEditV2Activity.this))
		{
			// The first button's listener does nothing, which leaves the user on this screen. The
			// second deletes the draft and ends the session.
			new CustomPopupDialog(this).setContent(R.string.cancel_card_edit_des).setFirstButton(R.string.edit_go_on, new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
				}
			}).setSecondButton(R.string.text_not_save_draft, new View.OnClickListener()
			{
				public void onClick(View v)
				{
					MobclickAgent.onEvent(PhotoEditV2Activity.this, "PreviewCancel");
					Utils.clearDraft(PhotoEditV2Activity.this);
					// Clearing the static checkList ends the posting session for every screen that
					// reads it.
					ResourceTaker.checkList = null;
					finish();
				}
			}).setCancel(true).show();
		}
		else
		{
			ResourceTaker.checkList = null;
			finish();
		}
	}
	
	/**
	 * Cuts a square whose side is the shorter dimension, offset along the longer one by the title
	 * bar height, capped at the spare length. For example, 1200x900 with a 48-pixel bar gives x
	 * offset min(48, 300) = 48 and a 900x900 cut. A square input is saved as it is.
	 */
	private String getbitmap(Bitmap bitmap){
		
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		if (w > h) {
			bitmap = Bitmap.createBitmap(bitmap, Math.min(getResources().getDimensionPixelSize(R.dimen.title_bar_height), w - h), 0, h,h);
		} else if (h > w) {
			bitmap = Bitmap.createBitmap(bitmap, 0, Math.min(getResources().getDimensionPixelSize(R.dimen.title_bar_height), h - w), w,w);
		}
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
		String imgName = "IMG" + sdf.format(new Date()) + "_origin.jpg";

		String cropdP = null;
		try
		{
			// Saved the same way as a filtered image: a quality-100 JPEG named from the current
			// timestamp.
			cropdP = Utils.savePicToSdCard(bitmap, imgName, Bitmap.CompressFormat.JPEG, 100);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		// Recycles whatever bitmap was saved; for a square input that is the bitmap passed in.
		bitmap.recycle();
		// Returns the saved file path, or null when writing failed.
		return cropdP;
	}
	
}
