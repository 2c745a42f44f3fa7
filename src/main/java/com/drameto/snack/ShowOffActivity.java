/*
 * Lets the user review a food post before it is sent: it shows the draft's photo, a meal-time
 * slot, the year and month in Chinese numerals, and the owner's comment drawn as vertical text.
 * Its state is the draft held by Utils, which it reads, edits and saves back on every change, and
 * the shared ResourceTaker.checkList, which the photo buttons change before they open capture or
 * album screens. Sending starts UploadService, whose results come back through a broadcast
 * receiver registered in onCreate and unregistered in onDestroy. A successful upload is stored as
 * a local Post before the share screen opens.
 */
package com.drameto.snack;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.pelrinor.util.CustomPopupDialog;
import com.pelrinor.util.CustomPopupNoButton;
import com.pelrinor.util._AbstractActivity;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.drameto.snack.data.CheckDraft;
import com.drameto.snack.db.DatabaseHelper;
import com.drameto.snack.db.Draft;
import com.drameto.snack.db.DraftImage;
import com.drameto.snack.db.Photo;
import com.drameto.snack.db.Post;
import com.drameto.snack.db.Social;
import com.drameto.snack.service.UploadService;
import com.drameto.snack.taker.ResourceTaker;
import com.drameto.snack.tools.Utils;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShowOffActivity extends _AbstractActivity {

	private boolean iseditphoto = false;
	private List<DraftImage> drafimagelist = new ArrayList<DraftImage>();
	private Draft draf;
	private DraftImage drafimage;
	/**
	 * Canvas for the bitmap that setComment built most recently; each call replaces it.
	 */
	Canvas cancasZH;
	/**
	 * Holds the CheckDraft objects decoded from preferences by getCheckpoi; saveCheckpoi writes
	 * them back in the same order.
	 */
	private List<Object> oldpoiListData = new ArrayList<Object>();
	/**
	 * Maps each single digit character to its Chinese numeral, so a four-digit year is written
	 * digit by digit.
	 */
	private HashMap<String, String> zhYearhashMap = new HashMap<String, String>() {
		{
			put("0", "零");
			put("1", "一");
			put("2", "二");
			put("3", "三");
			put("4", "四");
			put("5", "五");
			put("6", "六");
			put("7", "七");
			put("8", "八");
			put("9", "九");
		}
	};

	/**
	 * Keys are the zero-padded two-digit month strings that the "MM" pattern gives, so a lookup
	 * works only on that padded form.
	 */
	private HashMap<String, String> zhMonhashMap = new HashMap<String, String>() {
		{
			put("01", "一");
			put("02", "二");
			put("03", "三");
			put("04", "四");
			put("05", "五");
			put("06", "六");
			put("07", "七");
			put("08", "八");
			put("09", "九");
			put("10", "十");
			put("11", "十一");
			put("12", "十二");
		}
	};
	Display display;
	/**
	 * Raw display width in pixels, read once per init.
	 */
	int screenWidth;
	/**
	 * Scale relative to a 720-pixel-wide layout: a 720 screen gives 1.0 and a 1080 screen gives
	 * 1.5. Every size in setComment is multiplied by it.
	 */
	float imgRating;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_showoff);
		init();
		// The receiver must be registered here because onDestroy unregisters it, and results from
		// UploadService arrive only through this action.
		registerReceiver(postBroadcast, new IntentFilter(
				"com.drameto.snack.POST_ACTION"));
	}

	/**
	 * Builds the whole screen from the stored draft. onActivityResult can run it again, so each
	 * step rereads the draft and sets the view state again instead of assuming a fresh layout.
	 */
	private void init() {
		display = getWindowManager().getDefaultDisplay();
		screenWidth = display.getWidth();
		imgRating = screenWidth / 720f;

		// Loaded before anything else because almost every later step reads the draft's fields.
		draf = Utils.getDraft(this);

		// A shared checkList that has no origin picture and is not a restaurant is replaced by a
		// fresh CheckDraft copied from the draft, with the intent's "tag" extra added.
		if (ResourceTaker.checkList != null
				&& ResourceTaker.checkList.originPicPath == null && !ResourceTaker.checkList.isRestaurant) {
			CheckDraft checkdraft = new CheckDraft();
			checkdraft.poiId = draf.poiId;
			checkdraft.lat = draf.lat;
			checkdraft.lng = draf.lng;
			checkdraft.city = draf.city;
			checkdraft.cityadcode = draf.cityadcode;
			checkdraft.shopname = draf.shopname;
			checkdraft.shoptel = draf.shoptel;
			checkdraft.address = draf.address;
			checkdraft.isRestaurant = draf.isRestaurant;
			checkdraft.creadCardType = draf.creadCardType;
			checkdraft.originPicPath = draf.originPicPath;
			checkdraft.uesrPicPath = draf.uesrPicPath;
			checkdraft.eventTag = getIntent().getStringExtra("tag");
			ResourceTaker.checkList = checkdraft;
		}

		// Width is used for both sides, so the photo area is always a square as wide as the
		// screen.
		RelativeLayout.LayoutParams imgParams = new RelativeLayout.LayoutParams(
				display.getWidth(), display.getWidth());
		cQuery.id(R.id.layout_showoff_image).getView()
				.setLayoutParams(imgParams);

		cQuery.id(R.id.btn_showoff_time)
				.clicked(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The meal-time button only toggles the row of slot buttons; each slot
						// button also hides the row again.
						if (cQuery.id(R.id.layout_time_btn).getVisibility() == View.GONE) {
							cQuery.id(R.id.layout_time_btn).visible();
						} else {
							cQuery.id(R.id.layout_time_btn).gone();
						}
					}
				});

		cQuery.id(R.id.back_btn).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		// An empty or missing comment is replaced by a fixed prompt, so setComment always has text
		// to draw.
		if (draf.ownercomment != null && !draf.ownercomment.equals("")) {
			setComment(draf.ownercomment);
		} else {
			setComment("写下对美食的评价");
		}
		// With no picture at all, the placeholder image shows and the next button keeps the grey
		// text colour. Otherwise the share picture wins over the user picture, and the popup
		// buttons are relabelled for retaking or reselecting.
		if (draf.uesrPicPath == null && draf.sharePicPath == null) {
			cQuery.id(R.id.showoff_image).gone();
			cQuery.id(R.id.defule_image).visible();
			cQuery.id(R.id.next_btn).textColor(Color.parseColor("#DADADA"));
		} else {
			if (draf.sharePicPath != null) {
				cQuery.id(R.id.showoff_image)
						.image(BitmapFactory.decodeFile(draf.sharePicPath))
						.visible();
			} else {
				cQuery.id(R.id.showoff_image)
						.image(BitmapFactory.decodeFile(draf.uesrPicPath))
						.visible();
			}
			cQuery.id(R.id.showoff_image).visible();
			cQuery.id(R.id.defule_image).gone();
			cQuery.id(R.id.btnPopupCapture).text("重新拍照");
			cQuery.id(R.id.btnPopupAlbum).text("重新从相册选择");
			cQuery.id(R.id.view_EditTag).visible();
			cQuery.id(R.id.btnEditTag).visible();
			cQuery.id(R.id.btnEditTag).text("编辑标签");
			cQuery.id(R.id.next_btn).enabled(true);
			cQuery.id(R.id.next_btn).textColor(Color.parseColor("#75645e"));
		}

		cQuery.id(R.id.layout_showoff_image).clicked(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						openCapturePopup();
					}
				});

		cQuery.id(R.id.next_btn).clicked(new OnClickListener() {

			@Override
			public void onClick(View view) {
				// Card types 5 and 6 are the ones the capture and album buttons set when the
				// intent carries from_date. Only those ask whether to show the photo in the card
				// list before sending.
				if (ResourceTaker.checkList.creadCardType == 5
						|| ResourceTaker.checkList.creadCardType == 6) {
					new CustomPopupDialog(ShowOffActivity.this)
							.setContent("是否同步照片至美食图片列表")
							.setFirstButton("不同步",
									new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											draf.showincardlist = false;
											onSend();
										}
									})
							.setSecondButton("同步",
									new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											draf.showincardlist = true;
											onSend();
										}
									}).show();
				} else {
					onSend();
				}
			}
		});

		if (draf != null) {
			// A zero time means it was never set, so now is used. The slot is then always derived
			// again from that time, so a slot picked with the buttons is recomputed whenever init
			// runs again.
			if (draf.time == 0) {
				draf.time = (new Date()).getTime();
			}
			draf.timetype = Utils.getTimeType(new Date(draf.time));
			Utils.saveDraft(ShowOffActivity.this, draf);
		}
		// Runs after the draft's slot is settled so the buttons and icon match it.
		checkTimeType();

		SimpleDateFormat df = new SimpleDateFormat("yyyy");// 格式化时间
		String postyear = df.format(new Date(draf.time));
		String timevlaue = "";
		// Each year digit is looked up one at a time; for a four-digit year this gives four
		// numerals, then the year suffix is added.
		for (int i = 0; i < postyear.length(); i++) {
			String value = postyear.substring(i, i + 1);
			timevlaue += zhYearhashMap.get(value);
		}
		timevlaue += "年";
		cQuery.id(R.id.txt_showoff_year).text(timevlaue);
		SimpleDateFormat dfM = new SimpleDateFormat("MM");// 格式化时间
		String postMON = dfM.format(new Date(draf.time));
		// For example, "03" maps to the numeral for three before the month suffix is added; an
		// unpadded key would not be found.
		String monvalue = zhMonhashMap.get(postMON);
		monvalue += "月";
		cQuery.id(R.id.txt_showoff_mon).text(monvalue);

		// Slot codes are fixed: morning 1, noon 2, night 3, afternight 4, tea 5. checkTimeType
		// must use the same numbers.
		cQuery.id(R.id.btn_morning).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				draf.timetype = 1;
				Utils.saveDraft(ShowOffActivity.this, draf);
				cQuery.id(R.id.layout_time_btn).gone();
				checkTimeType();
			}
		});
		cQuery.id(R.id.btn_noon).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				draf.timetype = 2;
				Utils.saveDraft(ShowOffActivity.this, draf);
				cQuery.id(R.id.layout_time_btn).gone();
				checkTimeType();
			}
		});
		cQuery.id(R.id.btn_tea).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				draf.timetype = 5;
				Utils.saveDraft(ShowOffActivity.this, draf);
				cQuery.id(R.id.layout_time_btn).gone();
				checkTimeType();
			}
		});

		cQuery.id(R.id.btn_night).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				draf.timetype = 3;
				Utils.saveDraft(ShowOffActivity.this, draf);
				cQuery.id(R.id.layout_time_btn).gone();
				checkTimeType();
			}
		});
		cQuery.id(R.id.btn_afternight).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				draf.timetype = 4;
				Utils.saveDraft(ShowOffActivity.this, draf);
				cQuery.id(R.id.layout_time_btn).gone();
				checkTimeType();
			}
		});

		// Request code 100 is what onActivityResult checks before it rebuilds the screen with the
		// edited comment.
		cQuery.id(R.id.iamge_showoff_comment).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ShowOffActivity.this,
						CardCommentActivity.class);
				if (getIntent().getStringExtra("tag") != null) {
					intent.putExtra("tag", getIntent().getStringExtra("tag"));
				}
				if (getIntent().getBooleanExtra("from_date", false)) {
					intent.putExtra("from_date", true);
				}
				if (getIntent().getBooleanExtra("from_restrant", false)) {
					intent.putExtra("from_restrant", true);
				}
				startActivityForResult(intent, 100);
			}
		});
		LayoutParams params = (android.widget.RelativeLayout.LayoutParams) cQuery
				.id(R.id.layout_showoff_comment).getView().getLayoutParams();
		// Keeps the comment area at the 720×469 design ratio, for example 1080 × 469 / 720 = 703
		// pixels on a 1080-wide screen.
		params.height = (screenWidth * 469) / 720;
		cQuery.id(R.id.layout_showoff_comment).getView()
				.setLayoutParams(params);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// The draft is reread whatever the result. The screen is rebuilt only for code 100, and
		// only when the draft now has a share picture or a comment.
		super.onActivityResult(requestCode, resultCode, data);
		draf = Utils.getDraft(ShowOffActivity.this);
		if (requestCode == 100 && (draf.sharePicPath != null || draf.ownercomment != null)) {
			init();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate.
		unregisterReceiver(postBroadcast);
		hideLoadingDialog();
	}

	/**
	 * Needs at least one draft image. The share picture is copied to a hidden JPEG at quality 80
	 * under a timestamped name, and its path is stored as usePicPath before the upload service
	 * starts.
	 */
	private void onSend() {
		UmengLog("post_preview_send");
		if (Utils.getDraftImages(ShowOffActivity.this).size() > 0) {
			Bitmap bmp = BitmapFactory.decodeFile(draf.sharePicPath);

			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"yyyyMMdd_HHmmss");
			String filename = "IMG" + dateFormat.format(new Date())
					+ "_share.jpg";
			// If the save throws, the exception is dropped, usePicPath keeps its old value and the
			// upload still starts.
			try {
				String photoPath = Utils.savePicToSdCardHidden(bmp, filename,
						CompressFormat.JPEG, 80);

				draf.usePicPath = photoPath;
				Utils.saveDraft(ShowOffActivity.this, draf);
			} catch (Exception e) {
			}

			// The loading dialog stays until postBroadcast reports failure or completion.
			showLoadingDialog(R.string.card_sending_progress_text);
			Intent intent = new Intent(ShowOffActivity.this,
					UploadService.class);
			intent.putExtra("task_type", UploadService.TASK_UPLOAD_CARD);
			startService(intent);
		} else {
			// With no draft images nothing is sent; a warning shows for 1500 ms.
			new CustomPopupNoButton(ShowOffActivity.this)
					.setContent(R.string.toast_no_photo_warning)
					.setIcon(R.drawable.warning).show(1500L);
		}
	}

	/**
	 * Does nothing when the popup is already showing, so repeated taps do not restart the
	 * animation or stack listeners on an open popup.
	 */
	private void openCapturePopup() {
		if (cQuery.id(R.id.layoutCapturePopup).getVisibility() == View.GONE) {
			cQuery.id(R.id.viewPopupBG).visible()
					.clicked(new OnClickListener() {
						@Override
						public void onClick(View view) {
							closeCapturePopup();
						}
					});

			// Moves the panel from one full panel height below its place up to its place over 100
			// ms.
			TranslateAnimation animation = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 1.0f,
					Animation.RELATIVE_TO_SELF, 0.0f);
			animation.setDuration(100);
			cQuery.id(R.id.layoutCapturePopup).visible().animate(animation);

			cQuery.id(R.id.btnPopupCapture).clicked(new OnClickListener() {
				@Override
				public void onClick(View view) {
					MobclickAgent.onEvent(ShowOffActivity.this,
							"menu_post_capture");
					closeCapturePopup();
					// The shared checkList is reused when present so its place data survives, and
					// a new one is made only when it is null.
					CheckDraft draft;
					if (ResourceTaker.checkList == null) {
						draft = new CheckDraft();
					} else {
						draft = ResourceTaker.checkList;
					}
					// Capture picks type 5 from a date entry, 1 from a restaurant entry and 3
					// otherwise; the album button uses 6, 2 and 4 for the same cases.
					if (getIntent().getBooleanExtra("from_date", false)) {
						draft.creadCardType = 5;
					} else if (getIntent().getBooleanExtra("from_restrant",
							false)) {
						draft.creadCardType = 1;
					} else {
						draft.creadCardType = 3;
					}
					// Both photo buttons clear isRestaurant, so init's seeding condition can apply
					// to this checkList later.
					draft.isRestaurant = false;
					ResourceTaker.checkList = draft;
					Intent intent = new Intent(ShowOffActivity.this,
							CaptureActivity.class);
					if (getIntent().getStringExtra("tag") != null) {
						intent.putExtra("tag",
								getIntent().getStringExtra("tag"));
					}
					startActivity(intent);
				}
			});

			cQuery.id(R.id.btnPopupAlbum).clicked(new OnClickListener() {
				@Override
				public void onClick(View view) {
					MobclickAgent.onEvent(ShowOffActivity.this,
							"menu_post_album");
					closeCapturePopup();
					CheckDraft draft;
					if (ResourceTaker.checkList == null) {
						draft = new CheckDraft();
					} else {
						draft = ResourceTaker.checkList;
					}
					if (getIntent().getBooleanExtra("from_date", false)) {
						draft.creadCardType = 6;
					} else if (getIntent().getBooleanExtra("from_restrant",
							false)) {
						draft.creadCardType = 2;
					} else {
						draft.creadCardType = 4;
					}
					draft.isRestaurant = false;
					ResourceTaker.checkList = draft;
					Intent intent = new Intent(ShowOffActivity.this,
							AlbumV2Activity.class);
					if (getIntent().getStringExtra("tag") != null) {
						intent.putExtra("tag",
								getIntent().getStringExtra("tag"));
					}
					startActivity(intent);
				}
			});

			// The tag editor opens with from_showoff set and gets no data from this screen
			// directly.
			cQuery.id(R.id.btnEditTag).clicked(new OnClickListener() {
				@Override
				public void onClick(View view) {
					MobclickAgent.onEvent(ShowOffActivity.this,
							"menu_post_album");
					closeCapturePopup();

					startActivity(new Intent(ShowOffActivity.this,
							PhotoTagsActivity.class).putExtra("from_showoff",
							true));
				}
			});
		}
	}

	private void closeCapturePopup() {
		// When the panel is already gone, only the dimmed background is hidden, so a stray
		// background tap still clears it.
		if (cQuery.id(R.id.layoutCapturePopup).getVisibility() != View.GONE) {

			// The reverse of the opening slide: from its place down by its own height.
			TranslateAnimation animation = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 1.0f);
			animation.setDuration(100);
			animation.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				// Visibility is changed only after the slide ends; hiding earlier would cut the
				// animation off.
				@Override
				public void onAnimationEnd(Animation animation) {
					cQuery.id(R.id.layoutCapturePopup).gone();
					if (cQuery.id(R.id.viewPopupBG).getVisibility() == View.VISIBLE) {
						cQuery.id(R.id.viewPopupBG).gone();
					}
				}
			});

			cQuery.id(R.id.layoutCapturePopup).animate(animation);
		} else {
			Log.i(getClass().getName(), "set popup bg gone");
			cQuery.id(R.id.viewPopupBG).gone();
		}
	}

	/**
	 * Handles three kinds of message from the upload service, tested in order: failure, completion
	 * and progress. A message with none of these flags is ignored.
	 */
	private BroadcastReceiver postBroadcast = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getBooleanExtra("failed_sending_sycon", false)) {
				hideLoadingDialog();
				new CustomPopupDialog(ShowOffActivity.this)
						.setContent(R.string.card_send_failed_warning)
						.setFirstButton(getString(R.string.edit_retry_send),
								new OnClickListener() {
									@Override
									public void onClick(View view) {
										// A retry starts the same upload task again, adding a
										// dish_card_id extra of 1.
										UmengLog("post_preview_try_again");
										showLoadingDialog();

										Intent intent = new Intent(
												ShowOffActivity.this,
												UploadService.class);
										intent.putExtra("task_type",
												UploadService.TASK_UPLOAD_CARD);
										intent.putExtra("dish_card_id", 1);
										startService(intent);
									}
								})
						.setSecondButton(getString(R.string.edit_save_draft),
								new OnClickListener() {
									@Override
									public void onClick(View view) {
										// Saving the draft keeps the edits for a later attempt
										// before the screen closes.
										Utils.saveDraft(ShowOffActivity.this,
												draf);
										 finish();
									}
								}).show();
			} else if (intent.getBooleanExtra("finish_sending", false)) {
				hideLoadingDialog();
				// save post to local db
				Post post = saveCardTodb(
						intent.getIntExtra("post_id", 0),
						intent.getIntExtra("circle_id", 0),
						intent.getStringExtra("poi_id"));
				// When the local save fails, the screen stays open with the loading dialog already
				// hidden.
				if (post != null) {
					Intent intentpost = new Intent(ShowOffActivity.this,
							ShareCardTagActivity.class);
					intentpost.putExtra("post", post);
					intentpost.putExtra("sharetype", "postcard");
					if (intent.getStringExtra("message") != null) {
						intentpost.putExtra("message", intent.getStringExtra("message"));
					}
					startActivity(intentpost);
					finish();
				}
			} else if (intent.getStringExtra("sending_progress") != null) {
				// refresh sending progress message.
				setLoadingText(getString(R.string.card_sending_progress_text)
						+ intent.getStringExtra("sending_progress"));
			}
		}
	};

	/**
	 * Builds a Post from the stored draft and the signed-in user in ResourceTaker.userInfo,
	 * inserts it with ORMLite and returns it. It returns null when the insert reports a negative
	 * local id or any step throws.
	 */
	private Post saveCardTodb(int postId, int circleId, String poiId) {
		DatabaseHelper helper = OpenHelperManager.getHelper(this,
				DatabaseHelper.class);
		try {
			// Rereads the draft because the upload service may have changed it after this screen
			// last loaded it.
			draf = Utils.getDraft(ShowOffActivity.this);
			Post post = new Post();
			post.cardId = postId;
			post.cardId = postId;
			post.circleId = circleId;
			post.isLocalCreated = true;
			post.uploaded = true;
			post.postAt = draf.time;
			post.type = draf.timetype;

			Social social = new Social();
			social.id = ResourceTaker.userInfo.userId;
			social.nickname = ResourceTaker.userInfo.nickname;
			social.avatar = ResourceTaker.userInfo.avatar;

			ArrayList<Social> socials = new ArrayList<Social>();
			socials.add(social);
			post.socials = socials;

			post.images = getPhotoList(Utils
					.getDraftImages(ShowOffActivity.this));

			post.phone = draf.shoptel;
			post.restName = draf.shopname;
			post.businessCardUrl = draf.businesscard;
			post.address = draf.address;

			// City code order: look up a non-blank city name, else use the stored adcode, else
			// fall back to "china".
			if (draf.city != null && !draf.city.trim().equals("")) {
				post.citycode = Utils.getCityCode(ShowOffActivity.this,
						draf.city);
			} else if (draf.cityadcode != null) {
				post.citycode = draf.cityadcode;
			} else {
				post.citycode = "china";
			}
			post.tags = draf.tags;

			post.lat = draf.lat;
			post.lng = draf.lng;
			// The draft's own poi id wins; the server's id fills in only when the draft has none.
			if (draf.poiId != null && !draf.poiId.equals("")) {
				post.poiId = draf.poiId;
			} else {
				post.poiId = poiId;
			}
			post.postUserNickname = ResourceTaker.userInfo.nickname;
			post.postUserAvatar = ResourceTaker.userInfo.avatar;
			post.postUserId = ResourceTaker.userInfo.userId;

			post.createdUserId = ResourceTaker.userInfo.userId;
			post.createdUserAvatar = ResourceTaker.userInfo.avatar;
			post.comment = draf.ownercomment;
			post.desired = false;

			// For example, user 42 and time 1000 give "a421000".
			post.shareId = "a" + post.postUserId + draf.time;

			// When the server returned a poi id, the first saved check draft gets it if it has
			// none, and the list is written back to preferences.
			if (poiId != null && !poiId.equals("")) {
				getCheckpoi();
				if (oldpoiListData.size() > 0) {
					CheckDraft checkdraft = (CheckDraft) oldpoiListData.get(0);
					if (checkdraft.poiId == null || checkdraft.poiId.equals("")) {
						checkdraft.poiId = poiId;
						saveCheckpoi();
					}
				}
			}

			Dao<Post, Integer> dao = helper.getDao(Post.class);

			// createIfNotExists returns the stored row, whose localId is checked to detect a
			// failed insert.
			int saveId = dao.createIfNotExists(post).localId;
			if (saveId < 0) {
				post = null;
			}

			return post;

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Loads the saved check drafts from preferences into oldpoiListData.
	 */
	public void getCheckpoi() {
		// Each entry is a Base64-encoded, Java-serialized CheckDraft joined by "-". Standard
		// Base64 never uses "-", so the split cannot cut an entry.
		String oldpoilist[] = sharedPreferences.getString("poi_oldkey", "")
				.split("-");
		// Cleared first so repeated loads do not add duplicates.
		oldpoiListData.clear();
		for (int i = 0; i < oldpoilist.length; i++) {
			byte[] base64Bytes = Base64.decode(oldpoilist[i].getBytes(),
					Base64.DEFAULT);
			ByteArrayInputStream bais = new ByteArrayInputStream(base64Bytes);
			ObjectInputStream ois;
			try {
				// An empty preference splits into one empty string. Reading it as an object stream
				// throws an IOException that is caught, leaving the list empty. Any other
				// unreadable entry is skipped the same way.
				ois = new ObjectInputStream(bais);
				CheckDraft checkdraft = (CheckDraft) ois.readObject();
				oldpoiListData.add(checkdraft);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reverses getCheckpoi: each item is serialized, Base64-encoded and joined with "-". An empty
	 * list stores an empty string.
	 */
	public void saveCheckpoi() {
		String dragtBase64 = "";
		for (int i = 0; i < oldpoiListData.size(); i++) {
			ByteArrayOutputStream baos;
			try {
				// The first entry starts the string and later entries are prefixed with the
				// separator, so no leading or trailing "-" appears.
				if (i == 0) {
					baos = new ByteArrayOutputStream();
					ObjectOutputStream oos = new ObjectOutputStream(baos);
					CheckDraft checkdraft = (CheckDraft) oldpoiListData.get(i);
					oos.writeObject(checkdraft);
					dragtBase64 = new String(Base64.encode(baos.toByteArray(),
							Base64.DEFAULT));
				} else {
					baos = new ByteArrayOutputStream();
					ObjectOutputStream oos = new ObjectOutputStream(baos);
					CheckDraft checkdraft = (CheckDraft) oldpoiListData.get(i);
					oos.writeObject(checkdraft);
					String dragtbase = new String(Base64.encode(
							baos.toByteArray(), Base64.DEFAULT));
					dragtBase64 += "-" + dragtbase;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		SharedPreferences.Editor edit = sharedPreferences.edit();
		edit.putString("poi_oldkey", dragtBase64);
		edit.commit();
	}

	/**
	 * Copies the fields by their meaning, not their names: editpic becomes the url, url becomes
	 * the saveKey, and originpic becomes originPic, in the draft's order.
	 */
	private ArrayList<Photo> getPhotoList(List<DraftImage> draftImage) {
		ArrayList<Photo> photos = new ArrayList<Photo>();
		for (DraftImage image : draftImage) {
			Photo photo = new Photo();
			photo.url = image.editpic;
			photo.saveKey = image.url;
			photo.originPic = image.originpic;
			photo.name = image.name;

			photos.add(photo);
		}
		return photos;
	}

	/**
	 * The chosen slot's button gets the highlight colour, the other four get the grey colour, and
	 * the time button shows the slot's icon. Codes outside 1–5 change nothing.
	 */
	private void checkTimeType() {
		switch (draf.timetype) {
		case 1:
			cQuery.id(R.id.btn_morning).textColor(Color.parseColor("#ea5840"));
			cQuery.id(R.id.btn_noon).textColor(Color.parseColor("#888888"));
			cQuery.id(R.id.btn_tea).textColor(Color.parseColor("#888888"));
			cQuery.id(R.id.btn_night).textColor(Color.parseColor("#888888"));
			cQuery.id(R.id.btn_afternight).textColor(Color.parseColor("#888888"));
			cQuery.id(R.id.btn_showoff_time).image(
					R.drawable.show_card_zh_morning);
			break;

		case 2:
			cQuery.id(R.id.btn_morning).textColor(Color.parseColor("#888888"));
			cQuery.id(R.id.btn_noon).textColor(Color.parseColor("#ea5840"));
			cQuery.id(R.id.btn_tea).textColor(Color.parseColor("#888888"));
			cQuery.id(R.id.btn_night).textColor(Color.parseColor("#888888"));
			cQuery.id(R.id.btn_afternight).textColor(Color.parseColor("#888888"));
			cQuery.id(R.id.btn_showoff_time).image(
					R.drawable.show_card_zh_noon);
			break;

		case 3:
			cQuery.id(R.id.btn_morning).textColor(Color.parseColor("#888888"));
			cQuery.id(R.id.btn_noon).textColor(Color.parseColor("#888888"));
			cQuery.id(R.id.btn_tea).textColor(Color.parseColor("#888888"));
			cQuery.id(R.id.btn_night).textColor(Color.parseColor("#ea5840"));
			cQuery.id(R.id.btn_afternight).textColor(Color.parseColor("#888888"));
			cQuery.id(R.id.btn_showoff_time).image(
					R.drawable.show_card_zh_night);
			break;

		case 4:
			cQuery.id(R.id.btn_morning).textColor(Color.parseColor("#888888"));
			cQuery.id(R.id.btn_noon).textColor(Color.parseColor("#888888"));
			cQuery.id(R.id.btn_tea).textColor(Color.parseColor("#888888"));
			cQuery.id(R.id.btn_night).textColor(Color.parseColor("#888888"));
			cQuery.id(R.id.btn_afternight).textColor(Color.parseColor("#ea5840"));
			cQuery.id(R.id.btn_showoff_time).image(
					R.drawable.show_card_zh_afternight);
			break;

		case 5:
			cQuery.id(R.id.btn_morning).textColor(Color.parseColor("#888888"));
			cQuery.id(R.id.btn_noon).textColor(Color.parseColor("#888888"));
			cQuery.id(R.id.btn_tea).textColor(Color.parseColor("#ea5840"));
			cQuery.id(R.id.btn_night).textColor(Color.parseColor("#888888"));
			cQuery.id(R.id.btn_afternight).textColor(Color.parseColor("#888888"));
			cQuery.id(R.id.btn_showoff_time)
					.image(R.drawable.show_card_zh_tea);
			break;
		}
	}

	/**
	 * Renders the comment as vertical text columns, right to left, into a
	 * bitmap shown in the comment view.
	 */
	private void setComment(String commentvalue) {
		String commetvlaue = commentvalue;
		// Removes bracketed tokens of letters, digits or CJK characters, emoji in two surrogate
		// ranges, and symbols from U+2600 to U+27FF, then trims the result.
		Pattern p2 = Pattern
				.compile("\\[[a-zA-Z0-9\\u4e00-\\u9fa5]+\\]|[\ud83c\udc00-\ud83c\udfff]|[\ud83d\udc00-\ud83d\udfff]|[\u2600-\u27ff]");
		Matcher m2 = p2.matcher(commetvlaue);
		commetvlaue = m2.replaceAll("").trim();
		// Text longer than 64 characters is cut to its first 63 characters and the ellipsis is
		// added, so at most 64 characters are drawn.
		if (commetvlaue.length() > 64) {
			commetvlaue = commetvlaue.substring(0, 63);
			commetvlaue += "…";
		}
		Paint commentpaint = new Paint();
		commentpaint.setColor(Color.BLACK);
		commentpaint.setTextAlign(Paint.Align.CENTER);
		commentpaint.setAntiAlias(true);
		commentpaint.setTextSize(32 * imgRating);

		Rect commentBounds = new Rect();
		int starex = 0;
		int starey = 0;
		int defuley = 0;
		int endarey = 0;
		// The first pass only measures. Each character moves down 40 units, and a column wraps
		// when the next step would reach 340, so at scale 1.0 a column holds 8 characters at y =
		// 40…320. A newline ends the column early and each column is 60 units wide.
		for (int i = 0; i < commetvlaue.length(); i++) {
			String comment = commetvlaue.substring(i, i + 1);
			commentpaint.getTextBounds(comment, 0, 1, commentBounds);
			if (comment.contains("\n")) {
				if (starey > endarey) {
					endarey = starey;
				}
				starey = defuley;
				// starex is an int, so each compound addition truncates the scaled float.
				starex += 60 * imgRating;
			} else {
				if (starey + 40 * imgRating >= (int) (340 * imgRating)) {
					if (starey > endarey) {
						endarey = starey;
					}
					starey = defuley;
					starex += 60 * imgRating;
				}
				starey += 40 * imgRating;
			}
		}
		// Adds the width of the last column, which never wrapped. At scale 1.0, 64 characters make
		// 8 columns: 7 wraps give 420 and this makes 480.
		starex += 60 * imgRating;
		Log.i(getClass().getName(), "starex = " + starex);
		Log.i(getClass().getName(), "starey = " + endarey);
		Bitmap showBitmap;
		// Height is the tallest column plus a 10-unit margin. With 64 characters every column
		// reaches 320, so the bitmap is 480×330.
		if (starey > endarey) {
			showBitmap = Bitmap.createBitmap(starex,
					starey + (int) (10 * imgRating), Config.ARGB_8888);
		} else {
			showBitmap = Bitmap.createBitmap(starex,
					endarey + (int) (10 * imgRating), Config.ARGB_8888);
		}
		cancasZH = new Canvas(showBitmap);
		cancasZH.drawColor(Color.WHITE);
		commentpaint.setColor(Color.BLACK);
		commentpaint.setTextAlign(Paint.Align.CENTER);
		commentpaint.setAntiAlias(true);
		commentpaint.setTextSize(32 * imgRating);

		starey = 0;
		defuley = 0;
		// Drawing starts at the centre of the rightmost column, 480 − 30 = 450, and moves left 60
		// per column, so the last of 8 columns is at x = 30.
		starex = (int) (starex - 30 * imgRating);
		// The second pass follows the same wrapping rules as the first, so every character lands
		// inside the measured bitmap.
		for (int i = 0; i < commetvlaue.length(); i++) {
			String comment = commetvlaue.substring(i, i + 1);
			commentpaint.getTextBounds(comment, 0, 1, commentBounds);
			if (comment.contains("\n")) {
				starey = defuley;
				starex -= 60 * imgRating;
			} else {
				if (starey + 40 * imgRating >= (int) (340 * imgRating)) {
					starey = defuley;
					starex -= 60 * imgRating;
				}
				starey += 40 * imgRating;
			}
			// The ellipsis is drawn along a vertical path from 30 above to 10 below the baseline,
			// which turns it to run down the column.
			if (comment.equals("…")) {
				Paint pointpaint = new Paint();
				pointpaint.setColor(Color.BLACK);
				pointpaint.setTextAlign(Paint.Align.CENTER);
				pointpaint.setAntiAlias(true);
				pointpaint.setTextSize(32 * imgRating);
				pointpaint.setStrokeWidth(1.0f);
				Path path = new Path();
				path.moveTo(starex, starey - (30 * imgRating));
				path.lineTo(starex, starey + (10 * imgRating));
				cancasZH.drawTextOnPath(comment, path, 0, 0, pointpaint);
			} else {
				// Center alignment puts each glyph on the column's centre line at baseline y.
				cancasZH.drawText(comment, starex, starey, commentpaint);
			}
		}
		cQuery.id(R.id.iamge_showoff_comment).image(showBitmap);
	}

	@Override
	public void onBackPressed() {
		// Only a draft that has images asks for confirmation. The second button, like the no-image
		// branch, clears both the draft and the shared checkList before finishing.
		if (Utils.hasDraft(ShowOffActivity.this) && Utils.getDraftImages(ShowOffActivity.this).size() > 0) {
			new CustomPopupDialog(this)
					.setContent(R.string.cancel_card_edit_des)
					.setFirstButton(R.string.edit_go_on,
							new View.OnClickListener() {

								// The first button has an empty handler, so choosing it changes no
								// draft state.
								@Override
								public void onClick(View v) {

								}
							})
					.setSecondButton(R.string.text_not_save_draft,
							new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									Utils.clearDraft(ShowOffActivity.this);
									ResourceTaker.checkList = null;
									ShowOffActivity.this.finish();
								}
							}).setCancel(true).show();
		} else {
			Utils.clearDraft(ShowOffActivity.this);
			ResourceTaker.checkList = null;
			ShowOffActivity.this.finish();
		}
	}
}
