/*
 * Shows a photo read from the file path in the "origin_pic" extra, in a square box as wide as the
 * screen, then either hands that path back to the caller or uploads it. In upload mode a
 * background thread stores the file through writeFile, then posts the returned URL with the user's
 * auth token and the appointment id through cQuery.ajax. The ajax callback hides the loading
 * dialog and shows a popup for the result. The hardware back key reopens CaptureActivity, while
 * the on-screen back button only finishes.
 */
package com.drameto.snack;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.pelrinor.util.CustomPopupNoButton;
import com.pelrinor.util._AbstractActivity;
import com.pelrinor.util.util.UpYun;
import com.drameto.snack.taker.ResourceTaker;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DatePhotoPreviewActivity extends _AbstractActivity {
	private Bitmap origin;
	private String originPicPath;

	private int screenWidth;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_date_photo_preview);
		findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		init();
	}

	private void init() {
		screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		// Setting the height to the screen width makes the image area square.
		cQuery.id(R.id.imgPhoto).getView().setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, screenWidth));
		originPicPath = getIntent().getStringExtra("origin_pic");

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		// decodeFile loads the full-size image and returns null if the path is missing or cannot
		// be decoded.
		origin = BitmapFactory.decodeFile(originPicPath, options);
		cQuery.id(R.id.imgPhoto).image(origin);

		// When "from_publish_date" is true the button only returns the path as "path" with
		// RESULT_OK, and nothing is uploaded.
		if (getIntent().getBooleanExtra("from_publish_date", false)) {
			cQuery.id(R.id.btnUpload).text("完成").clicked(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setResult(RESULT_OK, new Intent().putExtra("path", originPicPath));
					finish();
				}
			});
		} else {
			cQuery.id(R.id.btnUpload).clicked(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showLoadingDialog();
					// writeFile does network I/O, so it runs off the UI thread, and the error
					// popup is posted back through runOnUiThread.
					new Thread() {
						@Override
						public void run() {
							try {
								String url = writeFile(new File(originPicPath));
								// Turning a null URL into an IOException sends a rejected write to
								// the same error popup as an I/O failure.
								if (url == null)
									throw new IOException("upload failed");
								Log.i(getName(), "upload photo finished, preparing api params");
								HashMap<String, Object> params = new HashMap<String, Object>();
								params.put("auth_token", ResourceTaker.userInfo.authToken);
								params.put("url", url);
								// Without an "id" extra, appointment_id is sent as 0.
								params.put("appointment_id", getIntent().getIntExtra("id", 0));

								Log.i(getName(), "start call api");
								cQuery.ajax(ResourceTaker.getDatePostImagesURL(), params, JSONObject.class, new AjaxCallback<JSONObject>() {
									@Override
									public void callback(String url, JSONObject object, AjaxStatus status) {
										hideLoadingDialog();
										Log.i(getClass().getName(), "api callback");
										if (object != null) {
											try {
												// result_code 1 means success: the popup stays for
												// 1500 ms, and its dismissal finishes the activity.
												// Any other code shows the server's error_msg
												// instead.
												if (object.getInt("result_code") == 1) {
													new CustomPopupNoButton(DatePhotoPreviewActivity.this).setContent("已上传").setIcon(R.drawable.tick).setListener(new CustomPopupNoButton.CustomPopupListener() {
														@Override
														public void onDismiss() {
															finish();
														}
													}).show(1500);
												} else {
													new CustomPopupNoButton(DatePhotoPreviewActivity.this).setContent(object.getString("error_msg")).setIcon(R.drawable.warning).show(1500);
												}
											} catch (JSONException e) {
												// A response without the expected keys only logs the
												// trace; the dialog is already hidden and no popup
												// appears.
												e.printStackTrace();
											}
										} else {
											new CustomPopupNoButton(DatePhotoPreviewActivity.this).setContent("更新失败，请重试").setIcon(R.drawable.warning).show(1500);
										}
									}
								});
							} catch (IOException e) {
								e.printStackTrace();
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										hideLoadingDialog();
										new CustomPopupNoButton(DatePhotoPreviewActivity.this).setContent("更新失败，请重试").setIcon(R.drawable.warning).show(1500);
									}
								});
							}
						}
					}.start();
				}
			});
		}
	}

	public static String writeFile(File file) throws IOException {
		// The remote name is the current time in milliseconds, under a folder named by user id.
		// For example, user 42 at time 1234 gives "/42/1234.jpg", and the method returns UPYUN_URL
		// followed by that path.
		String fileName = new Date().getTime() + ".jpg";
		String filePath = "/" + ResourceTaker.userInfo.userId + "/" + fileName;
		UpYun upyun = new UpYun("YOUR_BUCKET", "YOUR_OPERATOR", "YOUR_PASSWORD");
		// The file's MD5 is sent with the write so the stored content can be checked against it.
		upyun.setContentMD5(UpYun.md5(file));
		boolean result = upyun.writeFile(filePath, file, true);
		return result ? ResourceTaker.UPYUN_URL + filePath : null;
	}

	@Override
	public void onBackPressed() {
		finish();
		// The same appointment id is passed on, so the hardware back key leads back to taking a
		// new photo for that appointment.
		startActivity(new Intent(this, CaptureActivity.class).putExtra("from_date_detail", true).putExtra("id", getIntent().getIntExtra("id", 0)));
	}
}
