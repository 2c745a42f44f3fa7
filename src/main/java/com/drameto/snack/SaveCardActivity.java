/*
 * Shows up to three prepared card bitmaps as squares and saves the one the user taps as a JPEG,
 * then asks the media scanner to index it. The intent extras read in init go into the file name. A
 * tap sets saveType, which SavePhoto uses to pick both the bitmap and the name. On API 19 and
 * above the scan goes through msc, whose callback reads the path field. Older versions broadcast a
 * scan intent instead.
 */
package com.drameto.snack;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.pelrinor.util.PelrinorQuery;
import com.pelrinor.util.CustomPopupNoButton;
import com.pelrinor.util._AbstractActivity;
import com.drameto.snack.taker.ResourceTaker;
import com.drameto.snack.tools.Utils;

import java.io.File;

public class SaveCardActivity extends _AbstractActivity {
	int screenWidth;

	Display display;
	int kind;
	int lunage;
	int cardId;
	boolean istag;
	int saveType;
	private String path;
	/**
	 * Connecting triggers onMediaScannerConnected, which scans the file at the path field; the
	 * completion callback then disconnects, so each save runs one connect, scan, disconnect cycle.
	 */
	final MediaScannerConnection msc = new MediaScannerConnection(this,
			new MediaScannerConnection.MediaScannerConnectionClient() {

				@Override
				public void onMediaScannerConnected() {
					msc.scanFile(path, "image/jpeg");
				}

				@Override
				public void onScanCompleted(String path, Uri uri) {
					msc.disconnect();
				}
			});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_savecard);
		init();
	}

	private void init() {
		display = getWindowManager().getDefaultDisplay();
		screenWidth = display.getWidth();
		// A kind of -1 (the default when the extra is missing) matches neither shape branch in
		// SavePhoto, so no shape suffix is added to the name.
		kind = getIntent().getIntExtra("kind", -1);
		lunage = getIntent().getIntExtra("lunage", -1);
		cardId = getIntent().getIntExtra("cardid", -1);
		istag = getIntent().getBooleanExtra("istag", false);
		
		
		// Two squares sit side by side: 60 px is taken off the screen width before halving, so a
		// 1080 px wide screen gives 510 x 510 images.
		int imageWidth = (display.getWidth() - 60) / 2;
		LinearLayout.LayoutParams imgviewParams = new LinearLayout.LayoutParams(
				imageWidth, imageWidth);
		// The comment image gets RelativeLayout params of the same square size, while the other
		// two images get LinearLayout params.
		android.widget.RelativeLayout.LayoutParams rimgviewParams = new RelativeLayout.LayoutParams(
				imageWidth, imageWidth);
		cQuery.id(R.id.image_save_UnTag).getView()
				.setLayoutParams(imgviewParams);
		cQuery.id(R.id.image_save_Tag).getView().setLayoutParams(imgviewParams);
		cQuery.id(R.id.image_save_comment).getView().setLayoutParams(rimgviewParams);

		// Each option is made clickable only when its bitmap exists, so SavePhoto never runs for a
		// card that was not prepared.
		if (ResourceTaker.saveCardNoTag != null) {
			cQuery.id(R.id.image_save_UnTag)
					.image(ResourceTaker.saveCardNoTag);
			cQuery.id(R.id.layout_save_NoTag)
					.clicked(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							saveType = 0;
							SavePhoto();
						}
					});
		}
		if (ResourceTaker.saveCardTag != null) {
			cQuery.id(R.id.image_save_Tag)
					.image(ResourceTaker.saveCardTag);

			cQuery.id(R.id.layout_save_tag)
					.clicked(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							saveType = 1;
							SavePhoto();
						}
					});
		}
		if (ResourceTaker.saveCardCommentTag != null) {
			cQuery.id(R.id.image_save_comment)
					.image(ResourceTaker.saveCardCommentTag);

			cQuery.id(R.id.layout_save_comment)
					.clicked(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							saveType = 2;
							SavePhoto();
						}
					});
		}
		cQuery.id(R.id.back_btn)
		.clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void SavePhoto() {
		String tagvalue = "";
		if (istag) {
			tagvalue = "_tag";
		}
		String name;
		Bitmap nomerbitmap;
		// Types 0 and 1 build the name from the id and tag suffixes: istag true, type 1, id 7
		// gives IMG7_tag_tag_sharecard.jpg; istag false, type 0 gives IMG7_notag_sharecard.jpg.
		if (saveType ==1 || saveType ==0 ) {
			if (saveType == 0) {
				 tagvalue += "_notag";
			}
			if (saveType == 1) {
				 tagvalue += "_tag";
			}
			name= "IMG" + cardId + tagvalue + "_sharecard";
			name+=".jpg";
			if (saveType ==0) {
				nomerbitmap =ResourceTaker.saveCardNoTag;
			}
			else{
				nomerbitmap =ResourceTaker.saveCardTag;
			}
		}else{
			String lunagevalue = null;
			// Type 2 adds a language code and a shape: lunage 4, kind 1, istag false, id 12 gives
			// IMG12jp_circular_sharecard.jpg.
			switch (lunage) {
			case 1:
				//zh
				lunagevalue="zh";
				break;
			case 2:
				//tw
				lunagevalue="tw";
				break;
			case 3:
				//wyw
				lunagevalue="wyw";
				break;
			case 4:
				//jp
				lunagevalue="jp";
				break;
			case 5:
				//kor
				lunagevalue="kro";
				break;
			case 6:
				//fr
				lunagevalue="fa";
				break;
			case 7:
				lunagevalue="spa";
				//es
				break;
			default:
				break;
			}
			if (kind ==0) {
				//square
				tagvalue += "_square";
			}else if (kind ==1) {
				//circule
				tagvalue += "_circular";
			}
			name= "IMG" + cardId + lunagevalue + tagvalue + "_sharecard";
			name+=".jpg";
			
			nomerbitmap=ResourceTaker.saveCardCommentTag;
		}
		try {
			 // path is stored in the field before connecting because onMediaScannerConnected reads
			 // it from there.
			 path = Utils.savePicToSdCardNorecycle(nomerbitmap, name, Bitmap.CompressFormat.JPEG, 100);
			if (hasKitkat()) {
				msc.connect();
			}else {
				scanPhotos(path, SaveCardActivity.this);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		new CustomPopupNoButton(SaveCardActivity.this).setContent("保存成功").setIcon(R.drawable.tick).show(1500);
	}
	public static boolean hasKitkat() {
		// 判断 高于版本4.4的 版本就使用 新的方法，否则我们就继续使用以前的方法。
		if (android.os.Build.VERSION.SDK_INT >= 19)
			return true;
		else
			return false;
	}
	/**
	 * 刷新图库
	 */
	public static void scanPhotos(String filePath, Context context) {
		// Broadcasting ACTION_MEDIA_SCANNER_SCAN_FILE with a file URI asks the system to index
		// that single file.
		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		Uri uri = Uri.fromFile(new File(filePath));
		intent.setData(uri);
		context.sendBroadcast(intent);
	}
}
