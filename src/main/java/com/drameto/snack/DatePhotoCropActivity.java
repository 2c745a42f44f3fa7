/*
 * Loads the image at the "origin_pic" path and rotates it by its Exif orientation if it decodes
 * landscape. It then builds a screen-width preview (origin), screen-width square letterboxed
 * previews (full, fullchange) and 1080-pixel counterparts (defule, defulefull, defulefullchange)
 * for output. The switch button moves between free cropping of origin and the letterboxed view,
 * and a tap on the cover view swaps the bar colour. On done, the intent extras pick one of two
 * paths. One saves a 1080x1080 JPEG, uploads it and posts its URL with the appointment id. The
 * other saves the view's own crop and returns its path as the result.
 */
package com.drameto.snack;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.pelrinor.util.PelrinorQuery;
import com.pelrinor.util.CustomPopupNoButton;
import com.pelrinor.util._AbstractActivity;
import com.pelrinor.util.util.UpYun;
import com.drameto.snack.taker.ResourceTaker;
import com.drameto.snack.tools.Utils;
import com.drameto.snack.tools.crop.CropImageView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DatePhotoCropActivity extends _AbstractActivity {
	
	/**
	 * full and fullchange are screen-width squares for display, and defulefull and
	 * defulefullchange are 1080x1080 for upload. The plain variants get white bars for portrait
	 * and black for landscape, and the change variants get the opposite. Square images get white
	 * in both.
	 */
	private Bitmap full,fullchange,origin,defulefull,defulefullchange,defule;
	
	private String originPicPath;
	
	/**
	 * Set only for the Exif values ROTATE_90, ROTATE_180 and ROTATE_270; any other orientation
	 * value leaves it at 0.
	 */
	private int rotationAngle = 0;
	
	private boolean isPhotoSel;
	
	/**
	 * True while origin is shown for free cropping (the initial state), false while the
	 * letterboxed full view is shown; the done handler uses this to choose between cropping and
	 * taking a letterboxed bitmap whole.
	 */
	private boolean isFull = true;
	/**
	 * Only picks which icon the switch button shows; it is false when the decoded image was wider
	 * than tall.
	 */
	private boolean isHorizontal = true;
	/**
	 * True while fullchange is on screen; the done handler then uploads defulefullchange instead
	 * of defulefull.
	 */
	private boolean ischange = false;
	
	private String filePath;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_date_photo_crop);
		originPicPath = getIntent().getStringExtra("origin_pic");
		
		// Decides which screen onBackPressed reopens.
		isPhotoSel = getIntent().getBooleanExtra("sel_photosel_photo", false);
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Config.ARGB_8888;
		origin = BitmapFactory.decodeFile(originPicPath,options);
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int hight = dm.heightPixels;
		int witch = dm.widthPixels;
		
		// The cover view is a square of the screen width, the same size as full and fullchange, so
		// it overlays them exactly.
		cQuery.id(R.id.vCover).getView().setLayoutParams(new LinearLayout.LayoutParams(witch,witch));
		
		// These dimensions are refreshed after rotation and later decide whether the 1080 variants
		// must be built and whether they alias the screen-size ones.
		int width = origin.getWidth(),height = origin.getHeight();
		
		try {
			ExifInterface exif = new ExifInterface(originPicPath);
		    String rotationString = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
		    // A missing orientation tag counts as normal, so the angle stays 0.
		    int rotationName = rotationString == null ? ExifInterface.ORIENTATION_NORMAL :
		        Integer.parseInt(rotationString); 
		    if(rotationName == ExifInterface.ORIENTATION_ROTATE_90)
		    	rotationAngle = 90; 
		    if(rotationName == ExifInterface.ORIENTATION_ROTATE_180)
		    	rotationAngle = 180;
		    if(rotationName == ExifInterface.ORIENTATION_ROTATE_270)
		    	rotationAngle = 270;
		    Log.i(getClass().getName(),"roatation:"+rotationAngle);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Rotation is applied only when the decoded bitmap is landscape. For example, 4000x3000
		// tagged ROTATE_90 becomes 3000x4000. A bitmap that decodes portrait keeps its pixels as
		// stored whatever its tag says.
		if(width > height){
			// apply the Exif rotation to landscape images
			Matrix matrix = new Matrix();
			matrix.reset();
			matrix.setRotate(rotationAngle);
			origin = Bitmap.createBitmap(origin, 0, 0, width, height, matrix, true);
			width = origin.getWidth();
			height = origin.getHeight();
			isHorizontal = false;
			cQuery.id(R.id.btnSwitchImage).background(R.drawable.crop_horizontal);
		}else{
			isHorizontal = true;
			cQuery.id(R.id.btnSwitchImage).background(R.drawable.crop_vertical);
		}
		
		// build the 1080x1080 letterboxed variants used for upload
		if(width!=1080||height!=1080){
			defulefull=Bitmap.createBitmap(1080, 1080, Config.ARGB_8888);
			Canvas canvas=new Canvas(defulefull);
			defulefullchange=Bitmap.createBitmap(1080, 1080, Config.ARGB_8888);
			Canvas changecanvas=new Canvas(defulefullchange);
			
			// Portrait example, 3000x4000: newhight = 4000/(3000/1080) = 1440, so the first defule
			// is 1080x1440. temp is then 810x1080 and ww = 135, giving 135-pixel bars on each
			// side. defule is then rebuilt from origin scaled by 1080/3000, still 1080x1440, with
			// filtering.
			if(width<height){
				canvas.drawColor(Color.WHITE);
				int newhight=(int) (height/(width/1080f));
				defule=Bitmap.createScaledBitmap(origin, 1080, newhight, false);
				Bitmap temp=Bitmap.createScaledBitmap(defule, (int)(defule.getWidth()/(defule.getHeight()/1080f)), 1080, false);
				float ww = (1080-temp.getWidth())/2f;
				
				canvas.drawBitmap(temp, ww,0, new Paint());
				
				changecanvas.drawColor(Color.BLACK);
				changecanvas.drawBitmap(temp, ww,0, new Paint());
				
				Matrix matrix = new Matrix();
				float scale = 1080.0f/width;
				matrix.postScale(scale, scale);
				defule = Bitmap.createBitmap(origin, 0, 0, origin.getWidth(), origin.getHeight(), matrix, true);		
			}else if(height<width){
				canvas.drawColor(Color.BLACK);
				
				int newwidth =  (int) (origin.getWidth()/((float)origin.getHeight()/1080));
				defule=Bitmap.createScaledBitmap(origin, newwidth, 1080, false);
				Bitmap temp=Bitmap.createScaledBitmap(defule,1080, (int)(defule.getHeight()/((float)defule.getWidth()/1080)), false);
				float hh = (1080-temp.getHeight())/2f;
				
				canvas.drawBitmap(temp,0,hh,new Paint());
				
				changecanvas.drawColor(Color.WHITE);	
				changecanvas.drawBitmap(temp,0,hh,new Paint());
				
				Matrix matrix = new Matrix();
				float scale = 1080.0f/height;
				matrix.postScale(scale, scale);
				defule = Bitmap.createBitmap(origin, 0, 0, origin.getWidth(), origin.getHeight(), matrix, true);		
				
			}else{
				canvas.drawColor(Color.WHITE);
				Bitmap temp=Bitmap.createScaledBitmap(origin, 1080, (int)(origin.getHeight()/(origin.getWidth()/1080f)), false);
				float hh = (1080-temp.getHeight())/2f;
				canvas.drawBitmap(temp,0,hh, new Paint());
				changecanvas.drawColor(Color.WHITE);
				changecanvas.drawBitmap(temp,0,hh,new Paint());
				Matrix matrix = new Matrix();
				float scale = 1080.0f/height;
				matrix.postScale(scale, scale);
				defule = Bitmap.createBitmap(origin, 0, 0, origin.getWidth(), origin.getHeight(), matrix, true);		
			}
			
		}else{
			// The source is already 1080x1080; the letterbox variants for this case are assigned
			// after the screen-size ones exist.
			defule=origin;
		}
		
		// Exact squares go straight to screen width, so the equal-sides branch below draws them
		// without bars.
		if((float)origin.getWidth()/origin.getHeight() == 1)
			origin = Bitmap.createScaledBitmap(origin,witch, witch,false);
		
		// build the screen-sized letterboxed variants used for preview
		full=Bitmap.createBitmap(witch, witch, Config.ARGB_8888);
		Canvas canvas=new Canvas(full); 
		fullchange=Bitmap.createBitmap(witch, witch, Config.ARGB_8888);
		Canvas changecanvas=new Canvas(fullchange);
		 
		if(origin.getWidth() < origin.getHeight()){
			canvas.drawColor(Color.WHITE);
			int newhight=(int) (origin.getHeight()/((float)origin.getWidth()/witch));
			origin=Bitmap.createScaledBitmap(origin, witch, newhight, false);
			Bitmap temp=Bitmap.createScaledBitmap(origin, (int)(origin.getWidth()/((float)origin.getHeight()/witch)), witch, false);
			float ww = (witch-temp.getWidth())/2f;
			canvas.drawBitmap(temp, ww,0, new Paint());

			changecanvas.drawColor(Color.BLACK);
			changecanvas.drawBitmap(temp, ww,0, new Paint());
		}
		else if(origin.getWidth() > origin.getHeight()){
			canvas.drawColor(Color.BLACK);
			
			int newwidth = (int) (origin.getWidth()/((float)origin.getHeight()/witch)); 
			origin=Bitmap.createScaledBitmap(origin, newwidth, witch, false);
			Bitmap temp=Bitmap.createScaledBitmap(origin, witch, (int)(origin.getHeight()/((float)origin.getWidth()/witch)), false);
			float hh = (witch-temp.getHeight())/2f;
			canvas.drawBitmap(temp, 0, hh, new Paint());
			
			changecanvas.drawColor(Color.WHITE);
			changecanvas.drawBitmap(temp, 0, hh, new Paint());
		}else{
			canvas.drawColor(Color.WHITE);
			Bitmap temp=Bitmap.createScaledBitmap(origin, witch
					, (int)(origin.getHeight()/((float)origin.getWidth()/witch)), false);
			float hh = (witch-temp.getHeight())/2f;
			canvas.drawBitmap(temp, 0, hh, new Paint());
			
			changecanvas.drawColor(Color.WHITE);
			changecanvas.drawBitmap(temp, 0, hh, new Paint());
		}
		
		// For a 1080x1080 source the upload variants are the screen-size bitmaps themselves, so
		// they have the screen width as their side.
		if(width==1080&&height==1080){
			defulefull=full;
			defulefullchange=fullchange;
		}
		Log.i(getClass().getName(),origin.getWidth()+","+origin.getHeight());
		
		// Each tap swaps between full and fullchange and flips ischange to match what is shown.
		cQuery.id(R.id.vCover).clicked(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(ischange){
					BitmapDrawable bd = new BitmapDrawable(full);
					CropImageView mCropImage = (CropImageView) findViewById(R.id.cropImg);
					mCropImage.setDrawable(bd,full.getWidth(),full.getHeight());
				}else{
					BitmapDrawable bd = new BitmapDrawable(fullchange);
					CropImageView mCropImage = (CropImageView) findViewById(R.id.cropImg);
					mCropImage.setDrawable(bd,fullchange.getWidth(),fullchange.getHeight());
				}
				ischange=!ischange;
				
				
			}
		});
		
		// The view starts in free-crop mode showing origin, matching the initial isFull = true.
		BitmapDrawable bd = new BitmapDrawable(origin);
		CropImageView mCropImage = (CropImageView) findViewById(R.id.cropImg);
		mCropImage.setDrawable(bd,origin.getWidth(),origin.getHeight());
		
		
		
		cQuery.id(R.id.edit_back_btn).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				UmengLog("post_scale_back");
				onBackPressed();
			}
		});
		
		cQuery.id(R.id.btnSwitchImage).clicked(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Going to letterbox mode shows full with the cover visible. Returning shows
				// origin, hides the cover and restores the orientation icon set in onCreate.
				if(isFull){
					v.setBackgroundResource(R.drawable.crop_full);
					BitmapDrawable bd = new BitmapDrawable(full);
					CropImageView mCropImage = (CropImageView) findViewById(R.id.cropImg);
					mCropImage.setDrawable(bd,full.getWidth(),full.getHeight());
					cQuery.id(R.id.vCover).visible();
				}else{
					if(isHorizontal)
						cQuery.id(R.id.btnSwitchImage).background(R.drawable.crop_vertical);
					else
						cQuery.id(R.id.btnSwitchImage).background(R.drawable.crop_horizontal);
					BitmapDrawable bd = new BitmapDrawable(origin);
					CropImageView mCropImage = (CropImageView) findViewById(R.id.cropImg);
					mCropImage.setDrawable(bd,origin.getWidth(),origin.getHeight());
					cQuery.id(R.id.vCover).invisible();
				}
				isFull = !isFull;
			}
		});
		
		// The upload path runs unless the caller set from_publish_date or from_chat; those callers
		// get the local file path back instead.
		if(!getIntent().getBooleanExtra("from_publish_date", false) && !getIntent().getBooleanExtra("from_chat", false)){
			cQuery.id(R.id.done_btn).clicked(new OnClickListener() {
	
				@Override
				public void onClick(View view) {
					showLoadingDialog();
					// Scaling, saving and uploading run on a worker thread; only the dialogs and
					// popups touch the UI.
					new Thread() {
						
						public void run() {
							Bitmap cropBitMap = null;
							
							// In letterbox mode the prebuilt 1080 bitmap is uploaded unchanged.
							if(!isFull){
								if(ischange)
									cropBitMap = defulefullchange;
								else
									cropBitMap = defulefull;
							}
							else{
								// [scale, x, y] of the crop area in screen coordinates
								Float[] cropdate = mCropImage.getCropImageDate();
								float scale = cropdate[0];
								// Maps the crop offset from screen pixels to the 1080-based
								// defule. For example, with witch 720 the ratio is 1.5, so x = 100
								// becomes 150. defule is 1080 on its short side, so a 1080x1080
								// window fits along that side.
								float ratio = 1080f / witch;
								Matrix matrix = new Matrix();
								matrix.postScale(scale, scale);
								int cropx = (int)(cropdate[1] * ratio);
								int cropy = (int)(cropdate[2] * ratio);
								int cropwitch = 1080;
								int crophight = 1080;
								// At zoom 1 the window is cut straight from defule. Otherwise
								// defule is first scaled by the zoom and the window is cut from
								// the result, and the intermediates are recycled once copied.
								if(scale == 1){
									Bitmap ret = Bitmap.createBitmap(defule, cropx, cropy,
											cropwitch, crophight);
									Bitmap newRet = Bitmap.createScaledBitmap(ret, 1080, 1080,
											true);
									cropBitMap = newRet;
								}else{
									// If defule is null, cropBitMap stays null and is passed on as
									// null to the save.
									if(defule!=null){
										Bitmap retdef = Bitmap.createBitmap(defule, 0, 0, defule.getWidth(), defule.getHeight(),matrix,true);
										Bitmap ret = Bitmap.createBitmap(retdef, cropx, cropy,
												cropwitch, crophight);
										retdef.recycle();
										Bitmap newRet = Bitmap.createScaledBitmap(ret, 1080, 1080,
												true);
										ret.recycle();
										cropBitMap = newRet;
									}
								}
								
							}
							
							
							// The file name comes from the local time to the second.
							SimpleDateFormat nameFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
							String name = "IMG"+nameFormat.format(new Date())+"_origin.jpg";
							try {
								String path = Utils.savePicToSdCard(cropBitMap, name, Bitmap.CompressFormat.JPEG, 70);
							    
							    String url = DatePhotoCropActivity.this.writeFile(new File(path));
							    // A failed upload becomes an IOException so the catch block below
							    // shows the failure popup.
							    if (url == null)
							    	throw new IOException("upload failed");
								// Final copy so the success callback can recycle the uploaded
								// bitmap once the popup closes.
								final Bitmap finalCropBitMap = cropBitMap;
							    Log.i(getName(),"upload photo finished, preparing api params");
							    HashMap<String, Object> params = new HashMap<String, Object>();
							    params.put("auth_token", ResourceTaker.userInfo.authToken);
							    params.put("url", url);
							    params.put("appointment_id", getIntent().getIntExtra("id", 0));
							    Log.i(getName(), "start call api");
							    DatePhotoCropActivity.this.cQuery.ajax(ResourceTaker.getDatePostImagesURL(), params, JSONObject.class, new AjaxCallback<JSONObject>(){
									@Override
									public void callback(String url, JSONObject object, AjaxStatus status){
										// The dialog closes first. A result_code of 1 shows a
										// success popup for 1500 ms and finishes the activity when
										// it is dismissed. Any other code shows the server's
										// error_msg. No JSON at all shows the generic failure
										// text.
										hideLoadingDialog();
										Log.i(getClass().getName(), "api callback");
										if(object != null){
											try {
												if(object.getInt("result_code") == 1){
													new CustomPopupNoButton(DatePhotoCropActivity.this).setContent("\u5df2\u4e0a\u4f20").setIcon(R.drawable.tick).setListener(new CustomPopupNoButton.CustomPopupListener() {
														
														@Override
														public void onDismiss() {
															finalCropBitMap.recycle();
															finish();
														}
													}).show(1500);
												}else{
													new CustomPopupNoButton(DatePhotoCropActivity.this).setContent(object.getString("error_msg")).setIcon(R.drawable.warning).show(1500);
												}
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}else{
											new CustomPopupNoButton(DatePhotoCropActivity.this).setContent("\u66f4\u65b0\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5").setIcon(R.drawable.warning).show(1500);
										}
									}
								});
							} catch (IOException e) {
								e.printStackTrace();
								// The catch block runs on the worker thread, so the dialog and
								// popup work is posted to the UI thread.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										hideLoadingDialog();
										new CustomPopupNoButton(DatePhotoCropActivity.this).setContent("\u66f4\u65b0\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5").setIcon(R.drawable.warning).show(1500);
									}
								});
							}
							
						};
					}.start();
				}
			});	
		
		}else{
		
			cQuery.id(R.id.done_btn).text("\u5b8c\u6210").clicked(new OnClickListener() {
	
				@Override
				public void onClick(View view) {
					showLoadingDialog();
					new Thread() {
						
						public void run() {
							
								// This path keeps whatever the crop view returns, with no 1080
								// resizing or letterboxing.
								Bitmap cropBitMap = mCropImage.getCropImage();
							
							
	
							SimpleDateFormat nameFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
							String name = "IMG"+nameFormat.format(new Date())+"_origin.jpg";
							try {
								String path = Utils.savePicToSdCard(cropBitMap, name, Bitmap.CompressFormat.JPEG, 70);
								
								// The caller reads the saved file's location from the "path"
								// extra; if saving throws, the activity still finishes but without
								// RESULT_OK.
								setResult(RESULT_OK, new Intent().putExtra("path", path));
								finish();
							} catch (IOException e) {
								e.printStackTrace();
							}
							
							finish();
						};
					}.start();
				}
			});	
		}
	}
	
	/**
	 * Uploads the file to /<userId>/<epoch millis>.jpg with its MD5 set as the content hash, and
	 * returns ResourceTaker.UPYUN_URL plus that path, or null when the client reports failure.
	 */
	@SuppressWarnings("resource")
	public String writeFile(File file) throws IOException{		
	    String fileName = new Date().getTime()+".jpg";
	    String filePath = "/"+ResourceTaker.userInfo.userId+"/"+fileName;
	             
	    UpYun upyun = new UpYun("BUCKET_NAME","OPERATOR_NAME","OPERATOR_PASSWORD");
	    upyun.setContentMD5(UpYun.md5(file));

	    
	    boolean result = upyun.writeFile(filePath, file, true);

	    if(result){
	    	return ResourceTaker.UPYUN_URL+filePath;
	    }
	    
	    return null;	             
	}
	
	/**
	 * Looks up the file-system path stored in the DATA column of the first row for the content
	 * URI; the cursor is closed in finally even if the lookup throws.
	 */
	public String getRealPathFromURI(Uri contentUri) {
	  Cursor cursor=null;
	  try {
		  String[] proj = { MediaStore.Images.Media.DATA };
		  cursor = getContentResolver().query(contentUri, proj, null, null, null);
	      int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	      cursor.moveToFirst();
	      return cursor.getString(column_index);
	  } finally {
	      if (cursor != null) {
	          cursor.close();
	      }
	  }
	}
	@Override
	public void onBackPressed() {
		// Unless opened from publish-date, back reopens the album picker (when the photo came from
		// selection) or the photo editor, passing all extras on; the activity finishes in every
		// case.
		if(!getIntent().getBooleanExtra("from_publish_date", false)){
			if(isPhotoSel){
				Intent intent = new Intent(DatePhotoCropActivity.this, AlbumV2Activity.class).putExtras(getIntent().getExtras());
				startActivity(intent);
			}else{
				Intent intent = new Intent(DatePhotoCropActivity.this, PhotoEditV2Activity.class).putExtras(getIntent().getExtras());
				startActivity(intent);
			}
		}
		finish();
	}
}
