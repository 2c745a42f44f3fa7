/*
 * Edits a card draft before it is uploaded, then posts it. init loads the stored draft and its
 * images, shows the first picture, and wires buttons for card type, time tag, list visibility and
 * comment; most of them save the draft through Utils right away. The comment box has an emotion
 * panel paged by EmotionAdapter: tapping an emotion inserts a bracketed token, and the delete key
 * or delete tile removes that token as a unit. Sending starts UploadService, and postBroadcast,
 * registered in init and unregistered in onDestroy, handles its progress, failure and finish
 * broadcasts. On finish, saveCardTodb writes a Post to the local database and the screen moves on
 * to sharing.
 */
package com.drameto.snack;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.androidquery.AQuery;
import com.pelrinor.util.PelrinorQuery;
import com.pelrinor.util.CustomPopupDialog;
import com.pelrinor.util.CustomPopupNoButton;
import com.pelrinor.util._AbstractActivity;
import com.j256.ormlite.android.apptools.OpenHelperManager;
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
import com.viewpagerindicator.CirclePageIndicator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Relies on cQuery, aQuery, sharedPreferences, UmengLog and the loading-dialog helpers, none of
 * which are declared in this class, so they come from _AbstractActivity.
 */
public class CardEditActivityV2 extends _AbstractActivity {
    /**
     * First image of the draft, or null when the draft has none; only its originpic path is read.
     */
    private DraftImage drafimage;
    /**
     * Decode settings for the preview image; RGB_565 stores two bytes per pixel instead of the
     * four of ARGB_8888.
     */
    private BitmapFactory.Options options;
    private Bitmap orginBitmap;
    private List<DraftImage> drafimagelist = new ArrayList<DraftImage>();

    /**
     * In-memory copy of the stored draft. Handlers change it and then persist it with
     * Utils.saveDraft, while saveCardTodb replaces it with a fresh read from storage.
     */
    private Draft draf;
    /**
     * Y coordinate where the comment bar ends and the emotion panel begins. It is recomputed only
     * while the emotion panel is hidden, so opening the panel keeps the bar at the height the
     * keyboard gave it.
     */
    private int layoutBottom;
	private EditText	commentInput;
	/**
	 * Display width in pixels, used to scale sizes given for 720- and 1080-pixel-wide reference
	 * layouts.
	 */
	private int			screenWidth;
	private ViewPager	pager;
	private EmotionAdapter	adapter;
	/**
	 * Page views cached by EmotionAdapter and indexed by page number; the array is allocated in
	 * getCount and each slot is inflated lazily in instantiateItem.
	 */
	View[]				emotionPageList;
	/**
	 * Time in milliseconds of the last deletion done by the DEL key listener; a DEL event less
	 * than 15 ms later is consumed without editing.
	 */
	private long		lastDelete;
    private String birmappath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_editv2);
        // init looks up views by id, so it has to run after setContentView.
        init();


    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call at the end of init; after this, upload broadcasts
        // no longer reach this activity.
        unregisterReceiver(postBroadcast);
        hideLoadingDialog();
    }

    private void init(){

        // The draft from storage, which the code below dereferences without a null check.
        draf = Utils.getDraft(this);
        //存放最原始的信息。
        if (ResourceTaker.checkList == null || ResourceTaker.checkList.originPicPath == null) {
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
            ResourceTaker.checkList = checkdraft;
        }

        // set thumb pic
        options = new BitmapFactory.Options();
        options.outHeight = 100;
        options.outWidth = 100;
        // 降低图片从ARGB888到RGB565
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        drafimagelist = Utils.getDraftImages(this);

        // Guards against a null or empty image list; in both cases drafimage stays null and no
        // preview is decoded.
        if (drafimagelist!=null&&drafimagelist.size()>0) drafimage = drafimagelist.get(0);

        if (drafimage != null) {
            birmappath = drafimage.originpic;
            orginBitmap = BitmapFactory.decodeFile(birmappath, options);
            cQuery.id(R.id.iamge_photo).image(orginBitmap);
        }
        // A draft with no time gets the current time in milliseconds, so the time tag below and
        // the shareId in saveCardTodb always have a value.
        if (draf.time == 0) {
            draf.time = new Date().getTime();
        }

        // 是否在时间栏显示tag
        draf.timetype = Utils.getTimeType(new Date(draf.time));
        Utils.saveDraft(this, draf);
        checkTimeType();

        cQuery.id(R.id.layout_price).clicked(new OnClickListener() {
            @Override
            public void onClick(View v) {
                UmengLog("post_preview_save");
            }
        });

        //是否上热门按钮
        cQuery.id(R.id.btn_card_like).clicked(new OnClickListener() {
            @Override
            public void onClick(View v) {
                UmengLog("post_preview_like");
                Drawable drawable = getResources().getDrawable(R.drawable.card_edit_like_on);
                Drawable drawableoff = getResources().getDrawable(R.drawable.card_edit_tkm_off);
                // 这一步必须要做,否则不会显示.
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                drawableoff.setBounds(0, 0, drawableoff.getMinimumWidth(), drawableoff.getMinimumHeight());
                cQuery.id(R.id.btn_card_like).getTextView().setCompoundDrawables(drawable, null, null, null); //设置左图标
                cQuery.id(R.id.btn_card_like).textColor(Color.parseColor("#ea5840"));
                cQuery.id(R.id.btn_card_tkm).getTextView().setCompoundDrawables(drawableoff, null, null, null); //设置左图标
                cQuery.id(R.id.btn_card_tkm).textColor(Color.parseColor("#9ea0a1"));
                draf.cardtype = 1;
                Utils.saveDraft(CardEditActivityV2.this, draf);

            }
        });


        //是否推荐
        cQuery.id(R.id.btn_card_tkm).clicked(new OnClickListener() {
            @Override
            public void onClick(View v) {
                UmengLog("post_preview_tc");
                Drawable drawable = getResources().getDrawable(R.drawable.card_edit_tkm_on);
                Drawable drawableoff = getResources().getDrawable(R.drawable.card_edit_like_off);
                // 这一步必须要做,否则不会显示.
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                drawableoff.setBounds(0, 0, drawableoff.getMinimumWidth(), drawableoff.getMinimumHeight());
                cQuery.id(R.id.btn_card_tkm).getTextView().setCompoundDrawables(drawable, null, null, null); //设置左图标
                cQuery.id(R.id.btn_card_tkm).textColor(Color.parseColor("#ea5840"));
                cQuery.id(R.id.btn_card_like).getTextView().setCompoundDrawables(drawableoff, null, null, null); //设置左图标
                cQuery.id(R.id.btn_card_like).textColor(Color.parseColor("#9ea0a1"));
                draf.cardtype = 0;
                Utils.saveDraft(CardEditActivityV2.this, draf);
            }
        });

        //date tag
        cQuery.id(R.id.btn_card_time_morning).clicked(new OnClickListener() {
            @Override
            public void onClick(View view) {
                draf.timetype = 1;
                Utils.saveDraft(CardEditActivityV2.this, draf);
                checkTimeType();
            }
        });
        cQuery.id(R.id.btn_card_time_noon).clicked(new OnClickListener() {
            @Override
            public void onClick(View view) {
                draf.timetype = 2;
                Utils.saveDraft(CardEditActivityV2.this, draf);
                checkTimeType();
            }
        });
        cQuery.id(R.id.btn_card_time_noonTea).clicked(new OnClickListener() {
            @Override
            public void onClick(View view) {
                draf.timetype = 5;
                Utils.saveDraft(CardEditActivityV2.this, draf);
                checkTimeType();
            }
        });
        cQuery.id(R.id.btn_card_time_night).clicked(new OnClickListener() {
            @Override
            public void onClick(View view) {
                draf.timetype = 3;
                Utils.saveDraft(CardEditActivityV2.this, draf);
                checkTimeType();
            }
        });
        cQuery.id(R.id.btn_card_time_after_night).clicked(new OnClickListener() {
            @Override
            public void onClick(View view) {
                draf.timetype = 4;
                Utils.saveDraft(CardEditActivityV2.this, draf);
                checkTimeType();
            }
        });


        // 在美食界面显示
        if (draf.creadCardType.intValue() == 5 || draf.creadCardType.intValue() == 6) {
            cQuery.id(R.id.layout_show_in_card).visible();
            boolean showInCard = sharedPreferences.getBoolean("show_in_cardlist", true);
            if (showInCard) {
                cQuery.id(R.id.btnSwitchPushToList).selected(false);
                draf.showincardlist = true;
            } else {
                cQuery.id(R.id.btnSwitchPushToList).selected(true);
                draf.showincardlist = false;
            }
            // One tap flips the switch, the preference and the draft flag together. The flag is
            // written to storage by the next Utils.saveDraft call.
            cQuery.id(R.id.btnSwitchPushToList).clicked(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (view.isSelected()) {
                        view.setSelected(false);
                        sharedPreferences.edit().putBoolean("show_in_cardlist", true).commit();
                        draf.showincardlist = true;
                    } else {
                        view.setSelected(true);
                        sharedPreferences.edit().putBoolean("show_in_cardlist", false).commit();
                        draf.showincardlist = false;
                    }
                }
            });
        }
        // comment input
        commentInput = cQuery.id(R.id.dish_comment_input).getEditText();
        commentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Saves on every text change, trimmed, so typing "good " stores "good".
                draf.ownercomment = s.toString().trim();
                Utils.saveDraft(CardEditActivityV2.this, draf);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // The watcher is attached before this restore, so setText passes through it and saves the
        // same trimmed text again.
        if (draf.ownercomment != null && !draf.ownercomment.equals("")) {
            commentInput.setText(draf.ownercomment.toString().trim());
        }
        cQuery.id(R.id.back_btn).clicked(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                UmengLog("post_preview_back");
                onBackPressed();
            }
        });
        cQuery.id(R.id.next_btn).clicked(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                UmengLog("post_preview_send");
                // Counts the draft images stored at tap time, not drafimagelist as loaded in init.
                if (Utils.getDraftImages(CardEditActivityV2.this).size() > 0) {
                    // Decodes the share picture at full size, without the preview options.
                    Bitmap newbm = BitmapFactory.decodeFile(draf.sharePicPath);

                    String jpegName;
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss");
                    Date data = new Date();
                    // Names take the form IMG + yyyyMMdd_HHmmss + _share.jpg, which ties the name
                    // to the second of the tap.
                    jpegName = "IMG" + formatter.format(data) + "_share.jpg";
                    // Any failure while saving is swallowed, so the upload still starts and
                    // usePicPath keeps its previous value.
                    try {
                        String pathEdit = Utils.savePicToSdCardHidden(newbm, jpegName, Bitmap.CompressFormat.JPEG, 80);
                        draf.usePicPath = pathEdit;
                        Utils.saveDraft(CardEditActivityV2.this, draf);
                    } catch (Exception e) {
                    }
                    // The dialog stays up until postBroadcast handles a failure or a finish
                    // broadcast.
                    showLoadingDialog(R.string.card_sending_progress_text);
                    Intent intent = new Intent(CardEditActivityV2.this, UploadService.class);
                    intent.putExtra("task_type", UploadService.TASK_UPLOAD_CARD);
                    startService(intent);
                } else {
                    // With no images nothing is sent, and a buttonless popup is shown for 1500 ms.
                    new CustomPopupNoButton(CardEditActivityV2.this).setContent(R.string.toast_no_photo_warning)
                            .setIcon(R.drawable.warning).show(1500);
                }
            }
        });
        // postBroadcast handles every intent with this action: progress updates, failure and
        // finish.
        registerReceiver(postBroadcast, new IntentFilter("com.drameto.snack.POST_ACTION"));

		// Runs after every layout pass, including keyboard show and hide, and pins the comment bar
		// and the emotion panel by hand through layout calls.
		cQuery.getView().getViewTreeObserver()
		.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				Rect inputViewRect = new Rect();
				int inputViewHeight;
				// While the panel is hidden, layoutBottom follows the visible window frame, which
				// shrinks when the keyboard is up. While the panel is shown, the last layoutBottom
				// is reused.
				if (cQuery.id(R.id.layoutEmotion).getVisibility() == View.GONE) {
					Rect r = new Rect();
					cQuery.getView()
							.getWindowVisibleDisplayFrame(r);
					cQuery.id(R.id.layoutComment).getView()
							.getLocalVisibleRect(inputViewRect);
					inputViewHeight = inputViewRect.bottom
							- inputViewRect.top;

					// Bottom of the visible frame minus 75 pixels scaled from a 1080 width: a
					// 1080-pixel screen subtracts 75, a 720-pixel screen subtracts 50.
					layoutBottom = r.bottom
							- (int) (75 * ((float) screenWidth / 1080));
				} else {
					cQuery.id(R.id.layoutComment).getView()
					.getLocalVisibleRect(inputViewRect);
					inputViewHeight = inputViewRect.bottom
							- inputViewRect.top;
				}
				// The bar keeps its current visible height and ends at layoutBottom; the emotion
				// panel fills the space from layoutBottom to the bottom of the root view.
				cQuery.id(R.id.layoutComment)
						.getView()
						.layout(0,
								layoutBottom - inputViewHeight,
								inputViewRect.right,
								layoutBottom);
				cQuery.id(R.id.layoutEmotion)
						.getView()
						.layout(0,
								layoutBottom,
								cQuery.getView()
										.getRootView()
										.getWidth(),
										cQuery.getView()
										.getRootView()
										.getHeight());
			}
		});

		// Assigned after the layout listener is registered, but init finishes before any layout
		// pass can call that listener, and before the pager builds pages that read this value.
		screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		adapter = new EmotionAdapter();
		pager = (ViewPager) cQuery.id(R.id.vpEmotion).getView();
		pager.setAdapter(adapter);
		CirclePageIndicator mIndicator = ((CirclePageIndicator) cQuery
				.id(R.id.indicator).getView());
		mIndicator.setViewPager(pager);

		// On gaining focus it shows the comment bar, hides the emotion panel and deselects
		// btnEmotion, then repeats the layout listener's placement. Since the panel has just been
		// set to GONE, the first branch always runs and layoutBottom is recomputed.
		commentInput.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View arg0, boolean arg1) {
				if (arg1) {
					Log.i(getClass().getName(), "comment input clicked");
					cQuery.id(R.id.layoutComment).visibility(View.VISIBLE);
					cQuery.id(R.id.layoutEmotion).gone();
					cQuery.id(R.id.btnEmotion).selected(false);

					Rect inputViewRect = new Rect();
					int inputViewHeight;
					if (cQuery.id(R.id.layoutEmotion).getVisibility() == View.GONE) {
						Rect r = new Rect();
						cQuery.getView()
								.getWindowVisibleDisplayFrame(r);
						cQuery.id(R.id.layoutComment).getView()
								.getLocalVisibleRect(inputViewRect);
						inputViewHeight = inputViewRect.bottom
								- inputViewRect.top;

						layoutBottom = r.bottom
								- (int) (75 * ((float) screenWidth / 1080));
					} else {
						cQuery.id(R.id.layoutComment).getView()
						.getLocalVisibleRect(inputViewRect);
						inputViewHeight = inputViewRect.bottom
								- inputViewRect.top;
					}
					cQuery.id(R.id.layoutComment)
							.getView()
							.layout(0,
									layoutBottom - inputViewHeight,
									inputViewRect.right,
									layoutBottom);
					cQuery.id(R.id.layoutEmotion)
							.getView()
							.layout(0,
									layoutBottom,
									cQuery.getView()
											.getRootView()
											.getWidth(),
											cQuery.getView()
											.getRootView()
											.getHeight());
				}
			}
		});

		// Toggles between the emotion panel and the keyboard; the button's selected state tracks
		// whether the panel is shown.
		cQuery.id(R.id.btnEmotion).clicked(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (cQuery.id(R.id.layoutEmotion).getVisibility() == View.GONE) {
					arg0.setSelected(true);

					cQuery.id(R.id.layoutEmotion).visible();

					// Hides the keyboard using the window token of the view that currently has
					// focus.
					InputMethodManager m = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					m.hideSoftInputFromWindow(
							getCurrentFocus().getWindowToken(), 0);

				} else {
					arg0.setSelected(false);

					InputMethodManager m_m = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					// Brings the keyboard back. Focus is then requested on the comment input so
					// typing continues there.
					m_m.toggleSoftInput(0,
							InputMethodManager.HIDE_NOT_ALWAYS);
					cQuery.id(R.id.layoutEmotion).gone();
					cQuery.id(R.id.dish_comment_input)
							.getEditText().setFocusable(true);
					cQuery.id(R.id.dish_comment_input)
							.getEditText().setFocusableInTouchMode(true);
					cQuery.id(R.id.dish_comment_input)
							.getEditText().requestFocus();
				}
			}
		});

		// Replaces the default DEL behavior so that a whole [token] is deleted at once.
		commentInput.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View arg0, int arg1, KeyEvent arg2) {
				if (arg1 == KeyEvent.KEYCODE_DEL) {
					Log.i(getClass().getName(), "delete");
					// A DEL event arriving within 15 ms of the last handled deletion is consumed
					// without changing the text.
					if (new Date().getTime() - lastDelete > 15) {
						int start = cQuery.id(R.id.dish_comment_input)
								.getEditText().getSelectionStart();

						String s = cQuery.id(R.id.dish_comment_input)
								.getText().toString();
						if (s.length() > 0) {
							// If the text before the cursor ends with ']' and contains '[',
							// everything from the last '[' to the cursor is removed. For
							// "hi[smile]" with the cursor at 9, the last split piece "smile]" has
							// length 6, so 7 characters go and "hi" remains with the cursor at 2.
							if (s.substring(0, start).endsWith("]") && s.substring(0, start).contains("[")) {
								String[] ss = s.substring(0, start).split(
										"\\[");
								cQuery.id(R.id.dish_comment_input)
										.text(s.substring(0, start
												- ss[ss.length - 1].length() - 1)
												+ s.substring(start,
														s.length()));
								cQuery.id(R.id.dish_comment_input)
										.getEditText()
										.setSelection(
												start
														- ss[ss.length - 1]
																.length() - 1);
							} else {
								// Otherwise one character before the cursor is removed. With the
								// cursor at 0, both the cut and the new cursor clamp to 0, so
								// nothing is removed.
								cQuery.id(R.id.dish_comment_input)
										.text(s.substring(
												0,
												start - 1 > 0 ? start - 1 : 0)
												+ s.substring(start,
														s.length()));
								cQuery.id(R.id.dish_comment_input)
										.getEditText()
										.setSelection(
												start - 1 > 0 ? start - 1 : 0);
							}
						}
						lastDelete = new Date().getTime();
					}
					// Returning true consumes DEL so the EditText does not delete a second time;
					// all other keys fall through to the default handling.
					return true;
				}
				return false;
			}
		});
    }

    /**
     * Colors the button whose code matches draf.timetype with the highlight color and the other
     * four with the dimmed color.
     */
    private void checkTimeType(){
        switch (draf.timetype){
            case 1:{
                cQuery.id(R.id.btn_card_time_morning).textColor(Color.parseColor("#ea5b44"));
                cQuery.id(R.id.btn_card_time_noon).textColor(Color.parseColor("#9ea0a1"));
                cQuery.id(R.id.btn_card_time_noonTea).textColor(Color.parseColor("#9ea0a1"));
                cQuery.id(R.id.btn_card_time_night).textColor(Color.parseColor("#9ea0a1"));
                cQuery.id(R.id.btn_card_time_after_night).textColor(Color.parseColor("#9ea0a1"));
                break;
            }
            case 2:{
                cQuery.id(R.id.btn_card_time_morning).textColor(Color.parseColor("#9ea0a1"));
                cQuery.id(R.id.btn_card_time_noon).textColor(Color.parseColor("#ea5b44"));
                cQuery.id(R.id.btn_card_time_noonTea).textColor(Color.parseColor("#9ea0a1"));
                cQuery.id(R.id.btn_card_time_night).textColor(Color.parseColor("#9ea0a1"));
                cQuery.id(R.id.btn_card_time_after_night).textColor(Color.parseColor("#9ea0a1"));
                break;
            }
            case 3:{
                cQuery.id(R.id.btn_card_time_morning).textColor(Color.parseColor("#9ea0a1"));
                cQuery.id(R.id.btn_card_time_noon).textColor(Color.parseColor("#9ea0a1"));
                cQuery.id(R.id.btn_card_time_noonTea).textColor(Color.parseColor("#9ea0a1"));
                cQuery.id(R.id.btn_card_time_night).textColor(Color.parseColor("#ea5b44"));
                cQuery.id(R.id.btn_card_time_after_night).textColor(Color.parseColor("#9ea0a1"));
                break;
            }
            case 4:{
                cQuery.id(R.id.btn_card_time_morning).textColor(Color.parseColor("#9ea0a1"));
                cQuery.id(R.id.btn_card_time_noon).textColor(Color.parseColor("#9ea0a1"));
                cQuery.id(R.id.btn_card_time_noonTea).textColor(Color.parseColor("#9ea0a1"));
                cQuery.id(R.id.btn_card_time_night).textColor(Color.parseColor("#9ea0a1"));
                cQuery.id(R.id.btn_card_time_after_night).textColor(Color.parseColor("#ea5b44"));
                break;
            }
            // Codes outside 1 to 5 match no case and leave all five colors unchanged.
            case 5:
                cQuery.id(R.id.btn_card_time_morning).textColor(Color.parseColor("#9ea0a1"));
                cQuery.id(R.id.btn_card_time_noon).textColor(Color.parseColor("#9ea0a1"));
                cQuery.id(R.id.btn_card_time_noonTea).textColor(Color.parseColor("#ea5b44"));
                cQuery.id(R.id.btn_card_time_night).textColor(Color.parseColor("#9ea0a1"));
                cQuery.id(R.id.btn_card_time_after_night).textColor(Color.parseColor("#9ea0a1"));
                break;
        }
    }

    /**
     * Builds a Post from the stored draft and the server ids in the finish broadcast, and inserts
     * it into the local database. Returns null when the insert gives a negative id or anything
     * throws.
     */
    private Post saveCardTodb(int postId,int circleId,String poiId){
        DatabaseHelper helper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        Post post;
        try {
            // Rereads the draft from storage, replacing the in-memory copy.
            draf = Utils.getDraft(this);
            post = new Post();
            post.cardId = postId;
            post.cardId = postId;
            post.circleId = circleId;

            //分享卡片
            post.isLocalCreated = true;
            // The post is marked both as created locally and as already uploaded, since this
            // method runs only after the finish broadcast.
            post.uploaded = true;
            post.postAt = draf.time;
            post.type= draf.timetype;
            // A single social entry for the current user; ResourceTaker.userInfo must be set or
            // the catch below returns null.
            Social social=new Social();
            social.id=ResourceTaker.userInfo.userId;
            social.nickname=ResourceTaker.userInfo.nickname;
            social.avatar=ResourceTaker.userInfo.avatar;
            ArrayList<Social> socials=new ArrayList<Social>();
            socials.add(social);
            post.socials=socials;
            ArrayList<Photo> photolist = getPhotoList(Utils.getDraftImages(this));
            post.images=photolist;
            post.phone=draf.shoptel;
            post.restName=draf.shopname;
            post.businessCardUrl=draf.businesscard;
            post.address=draf.address;
            // City code precedence: a lookup by non-blank city name, then the stored adcode, then
            // the fixed value "china".
            if (draf.city!=null&&!draf.city.trim().equals("")){
                String citycode = Utils.getCityCode(this,draf.city);
                post.citycode=citycode;
            }else if (draf.cityadcode!=null){
                post.citycode= draf.cityadcode;
            }else {
                post.citycode="china";
            }

            post.tags=draf.tags;
            post.lat=draf.lat;
            post.lng=draf.lng;
            // The draft's own non-empty poiId takes priority over the one sent back with the
            // upload result.
            if (draf.poiId!=null&&!draf.poiId.equals("")){
                post.poiId=draf.poiId;
            }
            else {
                post.poiId=poiId;
            }
            post.postUserNickname= ResourceTaker.userInfo.nickname;
            post.postUserAvatar= ResourceTaker.userInfo.avatar;
            post.postUserId= ResourceTaker.userInfo.userId;
            post.createdUserId= ResourceTaker.userInfo.userId;
            post.createdUserAvatar= ResourceTaker.userInfo.avatar;
            post.comment=draf.ownercomment;
            post.desired=false;
            // Concatenates "a", the user id and the draft time, so user 42 with time 1500000000000
            // gives "a421500000000000".
            post.shareId ="a"+post.postUserId+draf.time;
            // When the upload returned a poiId, the first cached entry in poi_oldkey gets it if
            // its own poiId is null or empty, and the list is saved back.
            if (poiId!=null&&!poiId.equals("")){
                getCheckpoi();
                if (oldpoiListData.size()>0){
                    CheckDraft checkdraft = (CheckDraft) oldpoiListData.get(0);
                    if (checkdraft.poiId==null||checkdraft.poiId.equals("")){
                        checkdraft.poiId=poiId;
                        saveCheckpoi();
                    }
                }
            }

            // createIfNotExists returns the stored object; a negative localId is treated as a
            // failed insert.
            int saveId = helper.getDao(Post.class).createIfNotExists(post).localId;
            if (saveId < 0)
                post = null;
            return post;
        } catch (Exception e) {
            e.printStackTrace();

            try {
                return null;
            } catch (Exception e1) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * CheckDraft objects loaded from and saved to the poi_oldkey preference by getCheckpoi and
     * saveCheckpoi.
     */
    private List<Object> oldpoiListData = new ArrayList<Object>();

    /**
     * Loads the cached poi drafts from the preferences into oldpoiListData.
     */
    public void getCheckpoi() {
        // 读取缓存数据
        String[] dragtBaselist = sharedPreferences.getString("poi_oldkey", "").split("-");
        // Cleared first, so each call reflects only what is currently stored.
        oldpoiListData.clear();
        // Base64.DEFAULT output never contains '-', so splitting on '-' recovers each encoded
        // object intact.
        for (int i = 0; i < dragtBaselist.length; i++) {
            byte[] base64Bytes = Base64.decode(dragtBaselist[i].getBytes(), Base64.DEFAULT);
            ByteArrayInputStream bais = new ByteArrayInputStream(base64Bytes);
            try {
                @SuppressWarnings("resource")
                ObjectInputStream ois = new ObjectInputStream(bais);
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
     * Serializes oldpoiListData as "-"-separated Base64 and stores it in the preferences.
     */
    public void saveCheckpoi() {
        // Joins one Base64 string per entry with '-', the format getCheckpoi splits on: three
        // entries give "A-B-C", and an empty list stores an empty string.
        String dragtBase64 = "";
        for (int index = 0; index < oldpoiListData.size(); index++) {
            try {
                // Only the first entry is written without a leading separator.
                if (index == 0) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    ObjectOutputStream oos = new ObjectOutputStream(baos);
                    CheckDraft checkdraft = (CheckDraft) oldpoiListData.get(index);
                    oos.writeObject(checkdraft);
                    dragtBase64 = new String(Base64.encode(baos.toByteArray(), Base64.DEFAULT));

                } else {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    ObjectOutputStream oos = new ObjectOutputStream(baos);
                    CheckDraft checkdraft = (CheckDraft) oldpoiListData.get(index);
                    oos.writeObject(checkdraft);
                    String dragtbase = new String(Base64.encode(baos.toByteArray(), Base64.DEFAULT));
                    dragtBase64 = dragtBase64 + "-" + dragtbase;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // 写入的内容将以键 - 值对的形式写入到该文件
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // 以字符串格式写入对象
        editor.putString("poi_oldkey", dragtBase64);
        editor.commit();

    }

    /**
     * Converts draft images to Photo entries in the same order, moving editpic to url and url to
     * saveKey.
     */
    private ArrayList<Photo> getPhotoList(List<DraftImage> draftImage) {
        ArrayList<Photo> list = new ArrayList<Photo>();
        for (DraftImage di : draftImage) {
            Photo p = new Photo();
            p.url = di.editpic;
            p.saveKey = di.url;
            p.originPic = di.originpic;
            p.name = di.name;
            list.add(p);
        }
        return list;
    }

    /**
     * The checks run in order: failure, then finish, then progress, so an intent carrying several
     * of these extras is handled by the first that matches.
     */
    private BroadcastReceiver postBroadcast = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {

            if (intent.getBooleanExtra("failed_sending_sycon",
                    false)) {
                // The popup offers a retry, which restarts the upload, or saving the draft and
                // leaving the screen.
                hideLoadingDialog();
                new CustomPopupDialog(
                        CardEditActivityV2.this)
                        .setContent(
                                R.string.card_send_failed_warning)
                        .setFirstButton(
                                getString(R.string.edit_retry_send),
                                new android.view.View.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            View arg0) {
                                        UmengLog("post_preview_try_again");
                                        showLoadingDialog();
                                        Intent intent = new Intent(
                                                CardEditActivityV2.this,
                                                UploadService.class);
                                        intent.putExtra(
                                                "task_type",
                                                UploadService.TASK_UPLOAD_CARD);
                                        // Unlike the first send from next_btn, the retry also
                                        // passes dish_card_id 1 to UploadService.
                                        intent.putExtra(
                                                "dish_card_id",
                                                1);
                                        startService(intent);
                                    }
                                })
                        .setSecondButton(
                                getString(R.string.edit_save_draft),
                                new android.view.View.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            View arg0) {
                                        Utils.saveDraft(
                                                CardEditActivityV2.this,
                                                draf);
                                        finish();
                                    }
                                }).show();
            }else if (intent.getBooleanExtra("finish_sending", false)) {
                hideLoadingDialog();
                // Missing ids default to 0, and a missing poi_id arrives as null, which
                // saveCardTodb treats like an empty string.
                Post p = saveCardTodb(intent.getIntExtra("post_id", 0),intent.getIntExtra("circle_id",0),intent.getStringExtra("poi_id"));
                // When saving fails, the dialog is already hidden and the user stays on this
                // screen.
                if (p != null) {
                    Intent intentpost = new Intent(CardEditActivityV2.this, ShareCardTagActivity.class);
                    intentpost.putExtra("post", p);
                    intentpost.putExtra("sharetype", "postcard");

                    if (intent.getStringExtra("message") != null) {
                        intentpost.putExtra("message", intent.getStringExtra("message"));
                    }
                    startActivity(intentpost);
                    finish();
                }


            }  else if (intent.getStringExtra("sending_progress") != null) {
                // Appends the service's progress string to the base sending text.
                setLoadingText(getString(R.string.card_sending_progress_text)+intent.getStringExtra("sending_progress"));
            }
        }
    };

    /**
     * Back always returns to PhotoTagsActivity, forwarding the sel_photosel_photo flag when it is
     * set, and finishes this activity instead of popping the stack.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this,PhotoTagsActivity.class);
        if (getIntent().getBooleanExtra("sel_photosel_photo",false)){
            intent.putExtra("sel_photosel_photo",true);
        }
        startActivity(intent);
        finish();
    }

    /**
     * Pages of emotions, 27 slots each: rows 1 to 3 take 7 slots each, row 4 takes the last 6, and
     * row 4 also gets a delete tile.
     */
    class EmotionAdapter extends PagerAdapter {

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// instantiateItem returns the page view itself, so identity comparison is enough.
			return arg0 == arg1;
		}

		@Override
		public int getCount() {
			// The page cache is allocated here because ViewPager asks for the count before it
			// instantiates any page.
			if (emotionPageList == null) {
				emotionPageList = new View[ResourceTaker.EMOTION_STRING_LIST.length
						/ 27 + 1];
			}
			// Integer division plus one: 60 emotions give 60 / 27 + 1 = 3 pages, and exactly 54
			// give 3 as well, with an empty last page.
			return ResourceTaker.EMOTION_STRING_LIST.length / 27 + 1;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The view is removed from the pager but stays in the array, so instantiateItem reuses
			// it.
			container.removeView(emotionPageList[position]);
		}

		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			if (emotionPageList[position] == null) {
				emotionPageList[position] = getLayoutInflater().inflate(
						R.layout.item_emotion_page, null, false);
			}
			container.addView(emotionPageList[position]);
			// Points the shared aQuery field at this page so the row lookups below find this
			// page's rows.
			aQuery = new AQuery(emotionPageList[position]);

			((LinearLayout) aQuery.id(R.id.layoutEmotionLine1).getView())
					.removeAllViews();
			((LinearLayout) aQuery.id(R.id.layoutEmotionLine2).getView())
					.removeAllViews();
			((LinearLayout) aQuery.id(R.id.layoutEmotionLine3).getView())
					.removeAllViews();

			// Slot indices are absolute across pages: page 1 covers 27 to 53.
			for (int i = position * 27; i < (position + 1) * 27; i++) {
				ImageView imgEmotion = new ImageView(CardEditActivityV2.this);
				// Tile side is 54 plus 26 scaled from a 720 width, each part truncated separately:
				// 80 pixels at 720 wide, 81 + 39 = 120 at 1080 wide.
				int width = (int) (54 * ((float) screenWidth / 720))
						+ (int) (26 * ((float) screenWidth / 720));
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						width, width);
				// Indices 6, 13 and 20 are the last slots of rows 1 to 3 on the first page; those
				// tiles get no right margin.
				if (!(i == 6 || i == 13 || i == 20)) {
					params.setMargins(0, 0,
							(int) (13 * ((float) screenWidth / 720)), 0);
				}
				imgEmotion.setLayoutParams(params);
				imgEmotion.setPadding((int) (13 * ((float) screenWidth / 720)),
						(int) (13 * ((float) screenWidth / 720)),
						(int) (13 * ((float) screenWidth / 720)),
						(int) (13 * ((float) screenWidth / 720)));

				// Slots past the end of the emotion list stay as blank tiles with no click
				// handler, keeping the grid shape.
				if (i < ResourceTaker.EMOTION_STRING_LIST.length) {
					imgEmotion
							.setImageResource(ResourceTaker.EMOTION_IMAGE_LIST[i]);
					final int finalI = i;
					imgEmotion.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View arg0) {
							int start = cQuery.id(R.id.dish_comment_input)
									.getEditText().getSelectionStart();
							String oldStr = cQuery.id(R.id.dish_comment_input)
									.getText().toString();
							// Inserts "[name]" at the cursor, then moves the cursor past it: start
							// + name length + 2, capped at the text length.
							String newStr = oldStr.substring(0, start) + "["
									+ ResourceTaker.EMOTION_STRING_LIST[finalI]
									+ "]"
									+ oldStr.substring(start, oldStr.length());
							cQuery.id(R.id.dish_comment_input).text(newStr);
							int pos = start
									+ ResourceTaker.EMOTION_STRING_LIST[finalI]
											.length() + 2;
							if (pos < cQuery.id(R.id.dish_comment_input)
									.getText().toString().length()) {
								cQuery.id(R.id.dish_comment_input).getEditText()
										.setSelection(pos);
							} else {
								cQuery.id(R.id.dish_comment_input).getEditText()
										.setSelection(
												cQuery.id(R.id.dish_comment_input)
														.getText().toString()
														.length());
							}
						}
					});
				}
				// The offset within the page picks the row: 0 to 6, 7 to 13, 14 to 20, and 21 to
				// 26 go to row 4.
				if (i - position * 27 < 7) {
					((LinearLayout) aQuery.id(R.id.layoutEmotionLine1).getView())
							.addView(imgEmotion);
				} else if (i - position * 27 < 14) {
					((LinearLayout) aQuery.id(R.id.layoutEmotionLine2).getView())
							.addView(imgEmotion);
				} else if (i - position * 27 < 21) {
					((LinearLayout) aQuery.id(R.id.layoutEmotionLine3).getView())
							.addView(imgEmotion);
				} else {
					((LinearLayout) aQuery.id(R.id.layoutEmotionLine4)
							.getView()).addView(imgEmotion);
				}
			}
			// The delete tile is built with the same size and padding as an emotion tile.
			ImageView imgEmotion = new ImageView(CardEditActivityV2.this);
			int width = (int) (54 * ((float) screenWidth / 720))
					+ (int) (26 * ((float) screenWidth / 720));
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					width, width);
			imgEmotion.setLayoutParams(params);
			imgEmotion.setPadding((int) (13 * ((float) screenWidth / 720)),
					(int) (13 * ((float) screenWidth / 720)),
					(int) (13 * ((float) screenWidth / 720)),
					(int) (13 * ((float) screenWidth / 720)));

			imgEmotion.setImageResource(R.drawable.emotion_delete);
			imgEmotion.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Same token-aware deletion as the DEL key listener, but with no 15 ms
					// throttle.
					int start = commentInput.getSelectionStart();
					String s = commentInput.getText().toString();
					if (s.length() > 0) {
						if (s.substring(0, start).endsWith("]") && s.substring(0, start).contains("[")) {
							String[] ss = s.substring(0, start).split("\\[");
							cQuery.id(R.id.dish_comment_input)
									.text(s.substring(0,
											start - ss[ss.length - 1].length()
													- 1)
											+ s.substring(start, s.length()));
							cQuery.id(R.id.dish_comment_input).getEditText()
									.setSelection(
											start
													- ss[ss.length - 1]
															.length() - 1);

						} else {
							cQuery.id(R.id.dish_comment_input).text(
									s.substring(0, start - 1 > 0 ? start - 1 : 0)
											+ s.substring(start, s.length()));
							cQuery.id(R.id.dish_comment_input).getEditText()
									.setSelection(start - 1 > 0 ? start - 1 : 0);
						}
					}
				}
			});
			((LinearLayout) aQuery.id(R.id.layoutEmotionLine4).getView())
					.addView(imgEmotion);

			// Returns the cached view, which is also the key that isViewFromObject compares.
			return emotionPageList[position];
		}

	}



}
