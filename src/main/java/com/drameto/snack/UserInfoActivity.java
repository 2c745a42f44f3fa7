/*
 * Lets a user set a nickname, gender and avatar, then sends them to the profile-update endpoint.
 * init fills the form from the shared ResourceTaker.userInfo and ResourceTaker.usersetname, and
 * the name field writes each edit back into usersetname. Tapping the avatar opens a two-item list:
 * the camera (its result under request code 117 goes to PhotoEditActivity) or AlbumV2Activity, and
 * both paths finish this screen. Saving validates the form, then checkAvatar waits until the
 * avatar value holds a remote URL before posting, and on success stores the profile in shared
 * preferences and moves on according to the from_mine extra.
 */
package com.drameto.snack;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.ImageOptions;
import com.pelrinor.util.CustomPopupDialog;
import com.pelrinor.util.CustomPopupList;
import com.pelrinor.util._AbstractActivity;
import com.drameto.snack.taker.ResourceTaker;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoActivity extends _AbstractActivity {

	private Bitmap defaultAvatar;

	private InputMethodManager imm;

	private CustomPopupList listDialog;

	private List<String> photoBtnlist = new ArrayList<String>();

	private boolean isfemale = true;
	
	private boolean fromMine = false;

	/**
	 * Any message sent to this handler runs saveInfo on the thread that created the activity.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			saveInfo();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the camera output path, because launching the camera can recreate this activity
		// and onActivityResult reads fos.
		if (savedInstanceState != null && savedInstanceState.getString("photo_file") != null) {
			fos = new File(savedInstanceState.getString("photo_file"));
		}
		setContentView(R.layout.activity_userinfo);

		init();
	}

	private void init() {

		fromMine = getIntent().getBooleanExtra("from_mine", false);
		
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		// Placeholder bitmap used both while the remote avatar loads and when the avatar value is
		// blank.
		if (defaultAvatar == null) {
			defaultAvatar = cQuery.getCachedImage(R.drawable.userinfo_avatar);
		}

		photoBtnlist.clear();
		photoBtnlist.add("拍照");
		photoBtnlist.add("从手机相册选择");

		// The avatar view is only touched when the shared profile holds a non-empty avatar;
		// otherwise the layout's own image stays.
		if (ResourceTaker.userInfo != null
				&& !ResourceTaker.userInfo.avatar.equals("")) {
			String avatar = ResourceTaker.userInfo.avatar;

			ImageOptions opt = new ImageOptions();
			opt.round = 320;
			opt.preset = defaultAvatar;
			opt.animation = AQuery.FADE_IN;

			if (avatar == null || avatar.trim().equals("")
					|| avatar.trim().equals("http://")) {
				cQuery.id(R.id.imgAvatar).image(defaultAvatar);
			} else {
				cQuery.id(R.id.imgAvatar).image(avatar, opt);
			}
		}

		// A pending name in usersetname wins over the stored nickname. Photo selection finishes
		// this screen, so a name typed before that is shown again on return.
		if (!ResourceTaker.usersetname.equals("")) {
			cQuery.id(R.id.edit_name).text(ResourceTaker.usersetname);
		} else if (ResourceTaker.userInfo != null) {
			cQuery.id(R.id.edit_name).text(ResourceTaker.userInfo.nickname);
		}

		cQuery.id(R.id.edit_name).getEditText()
				.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {

						// Runs on every keystroke, so usersetname always holds the trimmed current
						// text.
						ResourceTaker.usersetname = s.toString().trim();
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {

					}

					@Override
					public void afterTextChanged(Editable s) {

					}
				});

		cQuery.id(R.id.back_btn).clicked(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				
				// Only the analytics event name differs between the first-time flow and the
				// from_mine flow.
				if (!fromMine) {
					MobclickAgent.onEvent(UserInfoActivity.this,"user_info_back");
				}else {
					UmengLog("update_user_info_back");
				}
				
				onBackPressed();
			}
		});

		cQuery.id(R.id.imgAvatar).clicked(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// A new list dialog is built on each tap and kept in listDialog so the adapter's
				// click handler can dismiss it.
				listDialog = new CustomPopupList(UserInfoActivity.this)
						.title("添加").adapter(new ListDialogAdapter());
				listDialog.show();
			}
		});

		cQuery.id(R.id.btn_save).clicked(new OnClickListener() {

			@Override
			public void onClick(View v) {
				saveInfo();
			}
		});

		RadioGroup radiogroup = (RadioGroup) cQuery.id(R.id.radioGroup).getView();
		radiogroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {

				// Any checked id other than btn_male counts as female, including -1 when nothing
				// is checked.
				int RadioButtonId = group.getCheckedRadioButtonId();

				if (RadioButtonId == R.id.btn_male) {
					isfemale = false;
				} else {
					isfemale = true;
				}
			}
		});
		// Gender 0 checks female and any other value checks male, matching the 0/1 encoding sent
		// in checkAvatar. Checking a button fires the listener above, which syncs isfemale; with
		// no profile, isfemale keeps its default of true.
		if (ResourceTaker.userInfo != null) {
			if (ResourceTaker.userInfo.gender == 0) {
				cQuery.id(R.id.btn_female).checked(true);
			} else {
				cQuery.id(R.id.btn_male).checked(true);
			}	
		}
		
		//specially for inviter id
		String hint = "<font color=#9EA0A1>填写邀请人，你与邀请人将同时获得：</font><font color=#EA5B44>经验+50，积分+20</font><font color=#EA5B44>（积分可兑换礼品哦！）</font>";
		cQuery.id(R.id.txtInviteHint).text(Html.fromHtml(hint));
		// The invite hint and invite field are hidden together when coming from the from_mine
		// screen.
		if (getIntent().getBooleanExtra("from_mine", false)) {
			cQuery.id(R.id.txtInviteHint).gone().id(R.id.etInviteNumber).gone();
		}
		
		
		cQuery.id(R.id.etInviteNumber).getEditText().setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// After a 200 ms delay the content is scrolled down by 3000 px, bringing the lower
				// part of the form, where the invite field sits, into view.
				if(hasFocus)
				{
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							cQuery.id(R.id.scrollContent).getView().scrollBy(0, 3000);
						}
					}, 200);
				}
			}
		});
	}

	/**
	 * Checks run in order and stop at the first failure. A 17-character name fails the length
	 * check, an empty name fails the next one, and a missing avatar fails the last. Each failure
	 * shows a dialog whose OK handler does nothing.
	 */
	@SuppressWarnings("deprecation")
	private void saveInfo() {

		if (fromMine) {
			UmengLog("update_user_info_save");
		}else {
			MobclickAgent.onEvent(UserInfoActivity.this, "user_info_save");
		}
		
		final String username = cQuery.id(R.id.edit_name).getText().toString()
				.trim();

		if (username.length() > 16) {

			CustomPopupDialog dialog = new CustomPopupDialog(
					UserInfoActivity.this);
			dialog.setContent("用户名太长啦");
			dialog.setFirstButton(R.string.ok, new OnClickListener() {

				@Override
				public void onClick(View v) {

				}
			});
			dialog.show();

		} else if (username.equals("")) {
			CustomPopupDialog dialog = new CustomPopupDialog(
					UserInfoActivity.this);
			dialog.setContent("用户名不能为空");
			dialog.setFirstButton(R.string.ok, new OnClickListener() {

				@Override
				public void onClick(View v) {

				}
			});
			dialog.show();

		} else {

			if (ResourceTaker.userInfo.avatar == null
					|| ResourceTaker.userInfo.avatar.equals("")) {
				CustomPopupDialog dialog = new CustomPopupDialog(
						UserInfoActivity.this);
				dialog.setContent("用户头像不能为空");
				dialog.setFirstButton(R.string.ok, new OnClickListener() {

					@Override
					public void onClick(View v) {

					}
				});
				dialog.show();
			} else {//start upload

				// The loading dialog shown here is hidden only inside the request callback in
				// checkAvatar.
				showLoadingDialog(R.string.avarcard_sending_progress_text);
				checkAvatar();
			}
		}
	}

	/**
	 * Re-reads the name on each call, since this method may run several times before the request
	 * is sent.
	 */
	private void checkAvatar() {
		final String username = cQuery.id(R.id.edit_name).getText().toString()
				.trim();

		// wait until the avatar upload has produced a remote URL
		if (!ResourceTaker.userInfo.avatar.contains("http")) {

			// While the avatar value lacks "http", this re-schedules itself every 2500 ms, and the
			// loading dialog stays visible meanwhile.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					checkAvatar();
				}
			}, 2500);

		} else {
			String url = ResourceTaker.getUpdateProfileURL();
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("auth_token", ResourceTaker.userInfo.authToken);
			params.put("nickname", username);
			params.put("app_source", this.getString(R.string.productFlavors));
			params.put("app", "yy");

			// Female is sent as 0 and male as 1.
			if (isfemale) {
				params.put("gender", 0);
			} else {
				params.put("gender", 1);
			}

			params.put("avatar", ResourceTaker.userInfo.avatar);
			params.put("is_open_posts", ResourceTaker.userInfo.isOpenPosts);
			params.put("is_open_phone", ResourceTaker.userInfo.isOpenPhone);
			// The pending name is cleared before the request is sent, so it is dropped even if the
			// request later fails.
			ResourceTaker.usersetname = "";
			//specially add udid
			TelephonyManager manager=(TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			String deviceUUID = manager.getDeviceId();
			params.put("udid", deviceUUID);
			//specially add inviteCode
			params.put("inviter_user_id", cQuery.id(R.id.etInviteNumber).getText().toString());
					
			// If the response object is null, the callback only hides the loading dialog and the
			// screen stays open.
			cQuery.ajax(url, params, JSONObject.class,
					new AjaxCallback<JSONObject>() {

						@Override
						public void callback(String url, JSONObject object,
								AjaxStatus status) {
							Log.i(getClass().getName(), "result from Login: "
									+ object + ", status: " + status.getCode());
							hideLoadingDialog();
							if (object != null) {
								try {
									int resultCode = object.getInt("result_code");
									// A result_code of 1 means success; any other value shows the
									// server's error_msg in a dialog.
									if (resultCode == 1) {
										
										ResourceTaker.userInfo.nickname = username;
										
										if (isfemale) {
											ResourceTaker.userInfo.gender = 0;
										} else {
											ResourceTaker.userInfo.gender = 1;
										}
										
										// Saves the updated profile locally so it is available to
										// later sessions.
										sharedPreferences.edit().putString("nickname", ResourceTaker.userInfo.nickname)
										.putInt("gemder", ResourceTaker.userInfo.gender)
										.putString("avatar", ResourceTaker.userInfo.avatar).apply();
										// The first-time flow continues to PhoneBindingActivity
										// with the same extras. From the from_mine screen,
										// ContactListActivity opens only when both wechatLogin and
										// weiboLogin are true.
										if (!getIntent().getBooleanExtra("from_mine", false)) {
									
											startActivity(new Intent(UserInfoActivity.this, PhoneBindingActivity.class).putExtras(getIntent().getExtras()));
										}else {
											if (ResourceTaker.userInfo.wechatLogin && ResourceTaker.userInfo.weiboLogin) {
												startActivity(new Intent(UserInfoActivity.this, ContactListActivity.class));
											}
										}
										
										//delete the cached avatar thumbnail
										String avatarUrl = ResourceTaker.userInfo.avatar;
										if (avatarUrl.endsWith("/0")) {
											avatarUrl = avatarUrl.substring(0, avatarUrl.length()-1) + "132";
										}else {
											avatarUrl = avatarUrl + "!132";
										}
										File file = cQuery.getCachedFile(avatarUrl);
										if (file != null) {
											file.delete();
										}
										
										finish();
										
									} else {
										CustomPopupDialog d = new CustomPopupDialog(UserInfoActivity.this);
										d.setContent(object.getString("error_msg"));
										d.setFirstButton(R.string.text_yes, new OnClickListener() {

											@Override
											public void onClick(
													View arg0) {

											}
										});
										
										d.show();
									}

								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

						};
					});
		}

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// In the first-time flow, leaving wipes the avatar, nickname, pending name and the
		// DO_LOG_IN flag. From the from_mine screen, profile data is left untouched.
		if (ResourceTaker.userInfo != null && !getIntent().getBooleanExtra("from_mine", false)) {
			ResourceTaker.userInfo.avatar = "";
			ResourceTaker.userInfo.nickname = "";
			ResourceTaker.usersetname = "";
			ResourceTaker.DO_LOG_IN = false;
		}
		finish();
	}

	/**
	 * Target file for the camera capture, set in the adapter's click handler and saved across
	 * recreation in onSaveInstanceState.
	 */
	File fos;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (fos != null) {
			outState.putString("photo_file", fos.getAbsolutePath());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// 117 is the request code the camera option uses. Both branches open PhotoEditActivity
		// with the captured file and finish this screen; Samsung devices also get the
		// sel_userinfo_samsung flag.
		if (resultCode == RESULT_OK && requestCode == 117) {

			if (Build.BRAND.equals("samsung")) {

				Intent intent = new Intent(UserInfoActivity.this,
						PhotoEditActivity.class);
				intent.putExtra("origin_pic", fos.getAbsolutePath());
				intent.putExtra("sel_userinfo_photo", true);
				intent.putExtra("sel_userinfo_samsung", true);
				intent.putExtra("from_mine", fromMine);
				startActivity(intent);
				finish();
			} else {
				Intent intent = new Intent(UserInfoActivity.this,
						PhotoEditActivity.class);
				intent.putExtra("origin_pic", fos.getAbsolutePath());
				intent.putExtra("sel_userinfo_photo", true);
				intent.putExtra("from_mine", fromMine);
				startActivity(intent);
				finish();
			}
		}

	}

	class ListDialogAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Fixed at 2 to match the two entries placed in photoBtnlist by init.
			return 2;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			String btnname = photoBtnlist.get(position);
			// A fresh TextView is built on every call; convertView is not reused.
			TextView tv = new TextView(UserInfoActivity.this);
			tv.setText(btnname);
			tv.setCompoundDrawablePadding(30);
			tv.setPadding(25, 25, 25, 25);
			tv.setGravity(Gravity.CENTER_VERTICAL);
			tv.setTextSize(20);
			tv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Position 0 is the camera. It writes to userid.jpg at the external storage
					// root, passes that file as EXTRA_OUTPUT, and hides the keyboard before
					// launching. Any other position opens the album picker and finishes this
					// screen.
					if (position == 0) {
						MobclickAgent.onEvent(UserInfoActivity.this,"PreviewAddPhoto");
						fos = null;
						try {
							fos = new File(
									Environment.getExternalStorageDirectory()
											.getAbsolutePath()
											+ File.separator
											+ "userid.jpg");
						} catch (Exception e) {
							e.printStackTrace();
						}
						Uri outputFileUri = Uri.fromFile(fos);
						Intent intent = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);
						intent.putExtra("orientation", 0);
						intent.putExtra(MediaStore.EXTRA_OUTPUT,
								outputFileUri);
						imm.hideSoftInputFromWindow(cQuery.id(R.id.edit_name)
								.getEditText().getWindowToken(), 0); // 强制隐藏键盘
						startActivityForResult(intent, 117);
					} else {
						MobclickAgent.onEvent(UserInfoActivity.this,"PreviewAddPhoto");
						imm.hideSoftInputFromWindow(cQuery.id(R.id.edit_name)
								.getEditText().getWindowToken(), 0); // 强制隐藏键盘
						startActivity(new Intent(UserInfoActivity.this,
								AlbumV2Activity.class)
								.putExtra("sel_userinfo_photo", true)
								.putExtra("from_mine", fromMine));
						finish();
					}
					// Dismisses the dialog after either choice.
					listDialog.dismiss();
				}
			});

			return tv;
		}
	}
}
