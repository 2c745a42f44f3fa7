/*
 * Lets the user review a card draft before it is posted: a grid of at most nine square photo
 * cells, a time-of-day choice, a comment and shop fields, with the choice and the comment written
 * back to the stored draft through Utils as they change. onResume reloads the draft and rebuilds
 * the grid, and photos that have no edited file yet are cropped, scaled and saved by EditPhotoTask
 * in the background. That task's 100-pixel thumbnails are cached in pics by draft image id and
 * reused by later rebuilds. Adding or editing a photo hands off to another activity and finishes
 * this one. In restaurant mode the next button uploads the card through UploadService, and
 * postBroadcast handles its progress, failure and success, storing a Post and opening the share
 * screen; otherwise it starts a multi-photo upload and moves on to location selection.
 */
package com.drameto.snack;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.pelrinor.util.CustomPopupDialog;
import com.pelrinor.util.CustomPopupList;
import com.pelrinor.util.CustomPopupNoButton;
import com.pelrinor.util._AbstractActivity;
import com.j256.ormlite.android.apptools.OpenHelperManager;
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

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CardEditActivity extends _AbstractActivity {
	public static final String TAG = "CardEditActivity";
	/**
	 * Sent as the "edit_type" extra when a preview is tapped, so the photo editor can tell it was
	 * opened from this review screen.
	 */
	public static final int RESULT_REVIEW = 244;
	private List<String> photoBtnlist;
	private LayoutInflater inflater;
	private BitmapFactory.Options options;
	private CustomPopupList listDialog;
	private AQuery aQuery;
	private Draft draft;
	private Animation downAnimation,upAnimation;
	private boolean isShare = false;
	/**
	 * Drives the warning banner: message 233 slides it down and queues 234 two seconds later,
	 * which slides it back up.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what == 233){
				 aQuery.id(R.id.edit_warning_text).animate(downAnimation);
				 handler.sendEmptyMessageDelayed(234, 2000);
			}else  if(msg.what == 234){
				 aQuery.id(R.id.edit_warning_text).animate(upAnimation);
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_card_edit);
		aQuery = new AQuery(this);
		inflater = LayoutInflater.from(this);
		photoBtnlist = new ArrayList<String>();
		// The draft is loaded once here and kept as the activity's working copy; handlers mutate
		// it and then persist it with Utils.saveDraft.
		draft = Utils.getDraft(this);
		imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		options = new BitmapFactory.Options();
		options.outHeight =100;
		options.outWidth =100;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		// The receiver is registered only for restaurant drafts, and onDestroy unregisters it
		// under the same draft.isRestaurant test, so both checks must stay in step.
		if(draft.isRestaurant){
		  registerReceiver(postBroadcast, new IntentFilter("com.drameto.snack.POST_ACTION"));
		}
		
		commentInput = (EditText)findViewById(R.id.dish_comment_input);
		commentInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Each keystroke stores the trimmed text, so a comment of "  good " is saved as
				// "good". setText in resetText also lands here and re-saves the draft.
				draft.ownercomment = s.toString().trim();
				Utils.saveDraft(CardEditActivity.this, draft);
			}
			@Override
			public void afterTextChanged(Editable s) {}
		});
		
		// Moves the view from its own position down by one full height of itself; fillAfter keeps
		// it there when the 800 ms run ends.
		downAnimation=new TranslateAnimation(
		  Animation.RELATIVE_TO_SELF, 0,
		  Animation.RELATIVE_TO_SELF, 0, 
		  Animation.RELATIVE_TO_SELF, 0, 
		  Animation.RELATIVE_TO_SELF, 1);
		downAnimation.setFillAfter(true);
		downAnimation.setDuration(800);
		
		// The reverse move, from one height below back to the original position.
		upAnimation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 1, 
				Animation.RELATIVE_TO_SELF, 0);
		upAnimation.setFillAfter(true);
		upAnimation.setDuration(800);
		
		aQuery.id(R.id.back_btn).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		// The restaurant branch stays on this screen and waits for UploadService broadcasts; the
		// other branch leaves at once for location selection.
		if(draft.isRestaurant){
			aQuery.id(R.id.next_btn).text("发布").clicked(new View.OnClickListener() {
				 @Override
				 public void onClick(View v) {
					 List<DraftImage> photos = Utils.getDraftImages(CardEditActivity.this);
	    			 // Publishing needs at least one draft image; with none, a warning popup shows
	    			 // for 1500 ms and no upload starts.
	    			 if(photos.size() > 0){
	    				 showLoadingDialog(R.string.card_sending_progress_text);//设置对话框
	    				 Intent intent = new Intent(CardEditActivity.this, UploadService.class);
	    				 intent.putExtra("task_type", UploadService.TASK_UPLOAD_CARD);
	    				 startService(intent);
	    			 }else{
	    				 new CustomPopupNoButton(CardEditActivity.this).setContent(R.string.toast_no_photo_warning).setIcon(R.drawable.warning).show(1500);
	    			 }
				 }
			});
		}else{
			aQuery.id(R.id.next_btn).text(R.string.next).clicked(new View.OnClickListener() {
				 @Override
				 public void onClick(View v) {
					 List<DraftImage> photos = Utils.getDraftImages(CardEditActivity.this);
	    			 if(photos.size() > 0){
	    				 // The multi-photo upload is started before leaving, so it runs in the
	    				 // service while the user picks a location.
	    				 Intent intent = new Intent(CardEditActivity.this, UploadService.class);
	    				 intent.putExtra("task_type", UploadService.TASK_UPLOAD_MUTI_PHOTO);
	    				 startService(intent);
	    				 MobclickAgent.onEvent(CardEditActivity.this, "PreviewNext");
	    				 startActivity(new Intent(CardEditActivity.this, LocationSelActivityV2.class));
	    				 finish();
	    			 }else{
	    				 new CustomPopupNoButton(CardEditActivity.this).setContent(R.string.toast_no_photo_warning).setIcon(R.drawable.warning).show(1500);
	    			 }
				 }
			});
		}
		// The flag is written before the intro is shown, so the intro appears on the first visit
		// only, even if the user leaves without closing it.
		if(sharedPreferences.getBoolean("card_edit_first_use", true)){
			sharedPreferences.edit().putBoolean("card_edit_first_use", false).commit();
			showIntro();
		}
	}
	
	private void showIntro(){
		findViewById(R.id.edit_intro_layout).setVisibility(View.VISIBLE);
		findViewById(R.id.intro_close_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				findViewById(R.id.edit_intro_layout).setVisibility(View.GONE);
			}
		});
	}
	/**
	 * Maps the four time buttons to draft.timetype 1 to 4 and hides the split lines next to the
	 * chosen button. For noon (2), splits 1 and 2 are hidden and only split 3 shows. onResume
	 * repeats the same mapping when it restores the checked button.
	 */
	private View.OnClickListener timeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(v.getId() == R.id.card_time_morning){
				draft.timetype = 1;
				aQuery.id(R.id.split_1).visibility(View.INVISIBLE);
				aQuery.id(R.id.split_2).visibility(View.VISIBLE);
				aQuery.id(R.id.split_3).visibility(View.VISIBLE);
			}
			else if(v.getId() == R.id.card_time_noon){
				draft.timetype = 2;
				aQuery.id(R.id.split_1).visibility(View.INVISIBLE);
				aQuery.id(R.id.split_2).visibility(View.INVISIBLE);
				aQuery.id(R.id.split_3).visibility(View.VISIBLE);
			}
			else if(v.getId() == R.id.card_time_night){
				draft.timetype = 3;
				aQuery.id(R.id.split_1).visibility(View.VISIBLE);
				aQuery.id(R.id.split_2).visibility(View.INVISIBLE);
				aQuery.id(R.id.split_3).visibility(View.INVISIBLE);
			}
			else if(v.getId() == R.id.card_time_after_night){
				draft.timetype = 4;
				aQuery.id(R.id.split_1).visibility(View.VISIBLE);
				aQuery.id(R.id.split_2).visibility(View.VISIBLE);
				aQuery.id(R.id.split_3).visibility(View.INVISIBLE);
			}
			// Runs for any view, so a view with an unmatched id only re-saves the draft unchanged.
			Utils.saveDraft(CardEditActivity.this, draft);
		}
	};
	 
	/**
	 * Has the public signature Android uses for onClick handlers declared in a layout, and
	 * forwards to the shared listener.
	 */
	public void timeTypeChange(View v){
		timeClickListener.onClick(v);
	}
		  
	/**
	 * Rebuilds the grid from draft images, three cells per row. The row count is size/3+1 but
	 * capped at three, so four images give two rows: cells 0 to 3 show photos, cell 4 the add
	 * button, cell 5 is invisible.
	 */
	private void setPreviewPics(List<DraftImage> images){
		if(images.size() == 0) aQuery.id(R.id.next_btn).visibility(View.GONE);
		else aQuery.id(R.id.next_btn).visibility(View.VISIBLE);
		LinearLayout viewGroup = (LinearLayout)findViewById(R.id.card_edit_preview_cnt);
		viewGroup.removeAllViews();
		// The cap of three rows means at most nine cells exist; with nine images the add button
		// would fall in a fourth row, which is never built.
		for(int i=0; i<images.size()/3 +1; i++){
			if(i >= 3) return;
			final ViewGroup row = (ViewGroup)inflater.inflate(R.layout.item_preview_row, null, false);
			assert row != null;
			for(int j=i*3; j <(i+1)*3;j++){
				final int n = j%3;
				ViewGroup cellPics = (ViewGroup)row.getChildAt(n);
				assert cellPics != null;
				AQuery cellQuery = new AQuery(cellPics);
				if(j < images.size()){
					// Both the delete button and the picture carry the draft image id as their
					// tag, which delClicked and picClicked read back.
					cellQuery.id(R.id.card_del_btn).visibility(View.VISIBLE).tag(images.get(j).id).clicked(delClicked);
					cellQuery.id(R.id.card_preview_pic).visibility(View.VISIBLE).tag(images.get(j).id).clicked(picClicked);
					cellQuery.id(R.id.card_add_btn).visibility(View.GONE);
					if(images.get(j).editpic != null){
						 cellQuery.id(R.id.card_add_progress).visibility(View.GONE);
						 Bitmap bitmap;
						 // A thumbnail already in the cache is reused; otherwise the edited file
						 // is decoded with RGB_565, two bytes per pixel, and cached by id.
						 if(pics.get(images.get(j).id) == null){
							 bitmap = BitmapFactory.decodeFile(images.get(j).editpic, options);
							 pics.put(images.get(j).id, bitmap);
						 }else{
							 bitmap = pics.get(images.get(j).id);
						 }
						 cellQuery.id(R.id.card_preview_pic).image(bitmap);
					}else{
						// The loading dialog opens only for the first pending task; excuteNum
						// counts running tasks and onPostExecute closes the dialog when it drops
						// back to zero.
						if(excuteNum == 0) {
							showLoadingDialog(R.string.photo_edit_des);
						}
						excuteNum ++;
						cellQuery.id(R.id.card_add_progress).visibility(View.VISIBLE);
						cellQuery.id(R.id.card_add_btn).visibility(View.GONE);
						// The cell keeps its progress indicator until the task's onPostExecute
						// sets the thumbnail into this same cell view.
						new EditPhotoTask(cellPics).execute(images.get(j).id);
					}
				}else if(j == images.size() && j <= 9){
					// The single cell right after the last photo becomes the add button, shown
					// only while fewer than ten photos exist.
					cellQuery.id(R.id.card_add_progress).visibility(View.GONE);
					cellQuery.id(R.id.card_del_btn).visibility(View.GONE);
					cellQuery.id(R.id.card_preview_pic).visibility(View.GONE);
					cellQuery.id(R.id.card_add_btn).visibility(View.VISIBLE).clicked(addClicked);
				}else{
					// Leftover cells are hidden with INVISIBLE, not GONE, so the row keeps its
					// three-column spacing.
					cellQuery.visibility(View.INVISIBLE);
				}
			}
			viewGroup.addView(row);
		}	 
	}
	 
	/**
	 * Touched only from onPostExecute and setPreviewPics, which both run on the main thread.
	 */
	private int excuteNum = 0;
	/**
	 * Thumbnail cache keyed by draft image id; entries are recycled in delClicked and recyclePics,
	 * so a recycled bitmap must also be removed.
	 */
	private SparseArray<Bitmap> pics = new SparseArray<Bitmap>();
	private class EditPhotoTask extends AsyncTask<Integer, Integer, Bitmap>{
		private ViewGroup targetView;
		public EditPhotoTask(ViewGroup view) {
			targetView = view;
		}
		@Override
		protected Bitmap doInBackground(Integer... params) {
			return editPhoto(params[0]);
		}
		
		/**
		 * Loads the draft image, crops the original to a centred square, scales it to 720 by 720,
		 * saves it as a JPEG at quality 80 and records the path as editpic. The 100-pixel copy is
		 * cached and returned for the cell.
		 */
		private Bitmap editPhoto(int id){
			DraftImage image = Utils.getDraftImage(CardEditActivity.this,id);
			Bitmap originPic = BitmapFactory.decodeFile(image.originpic);
			// EXIF data is read only when the draft still lacks a time type or a coordinate and
			// Utils reports no draft images.
			if((draft.timetype == -1 || draft.lng == -1
				|| draft.lat == -1) && Utils.getDraftImages(CardEditActivity.this).size() == 0){
				ExifInterface exif;
			    try {
						exif = new ExifInterface(image.originpic);
						String timestr = exif.getAttribute(ExifInterface.TAG_DATETIME);
						// This pattern matches the EXIF DateTime layout of colons in the date and
						// a space before the time.
						SimpleDateFormat format = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
						Date time = format.parse(timestr);
						if(draft.timetype == -1)draft.timetype = Utils.getTimeType(time);
						float[] pos = new float[2];
						// getLatLong fills pos with latitude then longitude and leaves the zeros
						// in place when the photo has no GPS tags, which is why 0,0 is treated as
						// no location.
						exif.getLatLong(pos);
						if(draft.lng == -1 || draft.lat == -1) {
							if(pos[0] != 0 || pos[1] != 0){
								draft.lat = pos[0];
								draft.lng = pos[1];
							}
						}
				} catch (IOException e) {
					e.printStackTrace();
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			// Width and height are read before cropping and are not updated afterwards, so the
			// scale test below uses the original size.
			int width = originPic.getWidth();
			int height = originPic.getHeight();
			// A 1000 by 750 landscape photo is cropped at x offset (1000-750)/2 = 125 to a 750
			// square; a portrait one is cropped vertically in the same way.
			if(width > height){
				originPic = Bitmap.createBitmap(originPic, (width-height)/2, 0, height, height);
			}else if(width < height){
				originPic = Bitmap.createBitmap(originPic, 0, (height-width)/2, width, width);
			}
			// Scaling is skipped when either original side is 720. A 720 by 1280 photo crops to
			// 720 square and stays as is; 1000 by 750 has no 720 side and is scaled to 720.
			if(width != 720 && height != 720) {
				originPic = Bitmap.createScaledBitmap(originPic, 720, 720, false);
			}
			SimpleDateFormat formater = new SimpleDateFormat("yyyyMMdd_HHmmss");
			// The name joins the current timestamp and the draft image id, so two photos edited in
			// the same second still get different files.
			String editPhotoName = "IMG_" + formater.format(new Date()) + "_" + id + ".jpg";
			Bitmap p = Bitmap.createScaledBitmap(originPic, 100, 100, false);
			try {
				image.editpic =Utils.savePicToSdCard(originPic, editPhotoName, Bitmap.CompressFormat.JPEG, 80);
				// The cache key is the id returned by saveDraftImage, not the one passed in, so
				// later lookups use the stored id.
				id = Utils.saveDraftImage(CardEditActivity.this, image, id);
				pics.put(id, p);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Only the full-size bitmap is recycled; the 100-pixel copy lives on in the cache and
			// in the cell.
			originPic.recycle();
			return p;
		}
		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			// The draft is saved once all tasks have finished, which is how EXIF time or location
			// found during editing is persisted.
			excuteNum --;
			AQuery query = new AQuery(targetView);
			query.id(R.id.card_preview_pic).image(result);
			query.id(R.id.card_add_progress).visibility(View.GONE);
			if(excuteNum == 0) {
				Utils.saveDraft(CardEditActivity.this, draft);
				hideLoadingDialog();
			}
		}
      }
		 
	/**
	 * Redraws the grid from cached thumbnails without decoding or starting tasks; used after a
	 * delete, when every remaining photo should already be edited. It sizes rows and photo cells
	 * by the cache size but reads ids from the draft image list by position, so the two must stay
	 * in the same order.
	 */
	private void setPreviewPics(){
		List<DraftImage> images = Utils.getDraftImages(this);
		if(pics.size() == 0) aQuery.id(R.id.next_btn).visibility(View.GONE);
		else aQuery.id(R.id.next_btn).visibility(View.VISIBLE);
		LinearLayout viewGroup = (LinearLayout)findViewById(R.id.card_edit_preview_cnt);
		viewGroup.removeAllViews();
		for(int i=0; i<pics.size()/3 +1; i++){
			if(i >= 3) return;
			final ViewGroup row = (ViewGroup)inflater.inflate(R.layout.item_preview_row, null, false);
			assert row != null;
			for(int j=i*3; j <(i+1)*3;j++){
				final int n = j%3;
				ViewGroup cellPics = (ViewGroup)row.getChildAt(n);
				assert cellPics != null;
				AQuery cellQuery = new AQuery(cellPics);
				if(j < pics.size()){
					cellQuery.id(R.id.card_del_btn).visibility(View.VISIBLE).tag(images.get(j).id).clicked(delClicked);
					cellQuery.id(R.id.card_preview_pic).visibility(View.VISIBLE).tag(images.get(j).id).clicked(picClicked);
					cellQuery.id(R.id.card_add_btn).visibility(View.GONE);
					cellQuery.id(R.id.card_add_progress).visibility(View.GONE);
					cellQuery.id(R.id.card_preview_pic).image(pics.get(images.get(j).id));
				}else if(j == images.size() && j <= 9){
					cellQuery.id(R.id.card_add_progress).visibility(View.GONE);
					cellQuery.id(R.id.card_del_btn).visibility(View.GONE);
					cellQuery.id(R.id.card_preview_pic).visibility(View.GONE);
					cellQuery.id(R.id.card_add_btn).visibility(View.VISIBLE).clicked(addClicked);
				}else{
					cellQuery.visibility(View.INVISIBLE);
				}
			}
			viewGroup.addView(row);
		}
	 }
	 
	 /**
	  * Deletes the tapped photo from the draft, frees its thumbnail and redraws the grid from the
	  * cache.
	  */
	 private View.OnClickListener delClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			MobclickAgent.onEvent(CardEditActivity.this, "PreviewDeletePhoto");
			imm.hideSoftInputFromWindow(commentInput.getWindowToken(), 0);
			// The tag was set to the draft image id in setPreviewPics.
			int id = (Integer) v.getTag();
			Utils.removeDraftImage(CardEditActivity.this, id);
			pics.get(id).recycle();
			pics.remove(id);
			setPreviewPics();
		}
	 };
	 
     private InputMethodManager imm;
	 private View.OnClickListener picClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			MobclickAgent.onEvent(CardEditActivity.this, "PreviewEditPhoto");
			imm.hideSoftInputFromWindow(commentInput.getWindowToken(), 0);
			int id = (Integer) v.getTag();
			DraftImage image = Utils.getDraftImage(CardEditActivity.this,id);
			// Passes the original picture path and the stored name, icon and page so the editor
			// can restore its earlier state; this screen then finishes.
			startActivity(new Intent(CardEditActivity.this, PhotoEditActivity.class)
			   .putExtra("edit_type", CardEditActivity.RESULT_REVIEW)
			   .putExtra("pic_id", id)
			   .putExtra("origin_pic", image.originpic)
			   .putExtra("comment_text", image.name)
			   .putExtra("sel_icon", image.icon)
			   .putExtra("sel_page", image.page));
			finish();
		 }
	 };
	 
	 /**
	  * Opens a two-item list built by ListDialogAdapter from photoBtnlist.
	  */
	 private View.OnClickListener addClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			listDialog = new CustomPopupList(CardEditActivity.this).title("添加").adapter(new ListDialogAdapter());
			listDialog.show();
		}
	 };
	 
	 @Override
	 protected void onResume() {
			super.onResume();
			aQuery.id(R.id.edit_warning_text).visibility(View.GONE);
			// The list is cleared before refilling, so repeated resumes keep exactly the two
			// entries the adapter expects.
			photoBtnlist.clear();
			photoBtnlist.add("拍照");
			photoBtnlist.add("从手机相册选择");
			// The share preference defaults to true when never set and is copied into the draft on
			// each resume.
			isShare = sharedPreferences.getBoolean("share_to_wechat", true);
			draft.isShare = isShare;
			Utils.saveDraft(CardEditActivity.this, draft);
			// A time of 0 marks a draft with no time yet; it gets the current time and the time
			// type Utils derives from it.
			if(draft.time == 0){
				draft.time = new Date().getTime();
				draft.timetype = Utils.getTimeType(new Date(draft.time));
				Utils.saveDraft(CardEditActivity.this, draft);
			}
			findViewById(R.id.top_title).requestFocus();
		    // Restores the time button and split lines for timetype 1 to 4; any other value leaves
		    // every button unchecked.
		    switch(draft.timetype){
		   	case 1:
		   		aQuery.id(R.id.card_time_morning).checked(true);
				aQuery.id(R.id.split_1).visibility(View.INVISIBLE);
				aQuery.id(R.id.split_2).visibility(View.VISIBLE);
				aQuery.id(R.id.split_3).visibility(View.VISIBLE);
		   		break;
		   	case 2:
				aQuery.id(R.id.card_time_noon).checked(true);
				aQuery.id(R.id.split_1).visibility(View.INVISIBLE);
				aQuery.id(R.id.split_2).visibility(View.INVISIBLE);
				aQuery.id(R.id.split_3).visibility(View.VISIBLE);
		   		break;
		   	case 3:
				aQuery.id(R.id.card_time_night).checked(true);
				aQuery.id(R.id.split_1).visibility(View.VISIBLE);
				aQuery.id(R.id.split_2).visibility(View.INVISIBLE);
				aQuery.id(R.id.split_3).visibility(View.INVISIBLE);
		   		break;
		   	case 4:
				aQuery.id(R.id.card_time_after_night).checked(true);
				aQuery.id(R.id.split_1).visibility(View.VISIBLE);
				aQuery.id(R.id.split_2).visibility(View.VISIBLE);
				aQuery.id(R.id.split_3).visibility(View.INVISIBLE);
		   		break;
		    }
		    List<DraftImage> images = Utils.getDraftImages(CardEditActivity.this);
		    setPreviewPics(images);
		    resetText();
	}
	 
	 @Override
	public void onPause() {
		super.onPause();
	}
	 
	
    private EditText commentInput;
    private void resetText(){
    	 aQuery.id(R.id.dish_shop_name_input).text(Utils.getDraft(this).shopname);
    	 aQuery.id(R.id.dish_tel_input).text(Utils.getDraft(this).shoptel);
    	 // The comment is set only when non-empty; setting it fires the text watcher, which trims
    	 // and saves the draft again.
    	 if(Utils.getDraft(this).ownercomment != null && !Utils.getDraft(this).ownercomment.equals(""))
    	 commentInput.setText(Utils.getDraft(this).ownercomment);
    	 aQuery.id(R.id.dish_location_input).text(Utils.getDraft(this).address);
    }
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}
	
	/**
	 * Recycles cached thumbnails for the draft's current images; onDestroy clears the cache
	 * afterwards.
	 */
	private void recyclePics(){
		List<DraftImage> images = Utils.getDraftImages(this);
		for (DraftImage image : images) {
			// a photo still being edited has no preview bitmap yet
			Bitmap bitmap = pics.get(image.id);
			if(bitmap != null) bitmap.recycle();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		recyclePics();
		pics.clear();
		// Matches the registration condition in onCreate.
		if(draft.isRestaurant){
			unregisterReceiver(postBroadcast);
		}
		hideLoadingDialog();
	}
	
	@Override
	public void onBackPressed() {
		MobclickAgent.onEvent(CardEditActivity.this, "PreviewBack");
		imm.hideSoftInputFromWindow(commentInput.getWindowToken(), 0);
		// With a stored draft, the user chooses between discarding it and keeping it; with none
		// the screen just closes.
		if(Utils.hasDraft(this)){
			new CustomPopupDialog(this).setContent(R.string.cancel_card_edit_des)
			.setFirstButton(R.string.text_not_save_draft, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MobclickAgent.onEvent(CardEditActivity.this, "PreviewCancel");
					Utils.clearDraft(CardEditActivity.this);
					finish();
				}
			}).setSecondButton(R.string.text_save_draft, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MobclickAgent.onEvent(CardEditActivity.this, "PreviewSave");
					// Keeping the draft clears isLocationed before it is saved.
					draft.isLocationed = false;
					Utils.saveDraft(CardEditActivity.this, draft);
					finish();
				}
			}).setCancel(true).show();
		}else{
			finish();
		}
	}
	
	
	/**
	 * Listens to UploadService for restaurant cards: a failure extra opens a retry-or-save dialog,
	 * a finish extra stores the post and opens the share screen, and a progress string is appended
	 * to the loading text.
	 */
	private BroadcastReceiver postBroadcast = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getBooleanExtra("failed_sending_sycon", false)){
				hideLoadingDialog();
				new CustomPopupDialog(CardEditActivity.this).setContent(R.string.card_send_failed_warning).setFirstButton(getString(R.string.edit_retry_send), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Retry restarts the card upload with the same task type, adding a
						// dish_card_id extra.
						showLoadingDialog();
						Intent i = new Intent(CardEditActivity.this, UploadService.class);
						i.putExtra("task_type", UploadService.TASK_UPLOAD_CARD);
						i.putExtra("dish_card_id", 1);
						startService(i);
					}
				}).setSecondButton(getString(R.string.edit_save_draft),new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(!draft.isRestaurant){
							draft.isLocationed = true;
						}
						Utils.saveDraft(CardEditActivity.this, draft);
						finish();
					}
				}).show();
			}else if(intent.getBooleanExtra("finish_sending", false)){
				// The ids sent by the service become the Post's card and circle ids; each defaults
				// to 0 when the extra is missing.
				hideLoadingDialog();
				Post cardItem = saveCardTodb(intent.getIntExtra("post_id", 0),intent.getIntExtra("circle_id", 0));
				// If saving fails, saveCardTodb returns null and the activity stays open with the
				// loading dialog already hidden.
				if(cardItem!=null){
					startActivity(new Intent(CardEditActivity.this, ShareActivity.class).putExtra("post", cardItem));
					finish();
				}
			}else if(intent.getStringExtra("sending_progress") != null){
				// The progress string is appended to the base sending text in the dialog.
				setLoadingText(getString(R.string.card_sending_progress_text) + intent.getStringExtra("sending_progress"));
			}
		}
	};
	
	/**
	 * Maps draft images to Photo objects: the edited file becomes url, the image's url becomes
	 * saveKey, and the original path and name are copied.
	 */
	private ArrayList<Photo> getPhotoList(List<DraftImage> draftImage){
		ArrayList<Photo> pics = new ArrayList<Photo>();
		for (DraftImage cardImageItem : draftImage) {
			Photo photo = new Photo();
			photo.url =cardImageItem.editpic;
			photo.saveKey =cardImageItem.url;
			photo.originPic =cardImageItem.originpic;
			photo.name =cardImageItem.name;
			pics.add(photo);
		}
		return pics;
	}
	
	/**
	 * Builds a Post from a freshly reloaded draft plus the signed-in user's id, nickname and
	 * avatar, and inserts it with ORMLite's createIfNotExists. Any exception is printed and null
	 * is returned.
	 */
	private Post saveCardTodb(int cardId, int circleId){
		DatabaseHelper helper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
		try {
			// Reloads the draft because the upload and the text watcher may have saved newer
			// values than the working copy.
			draft = Utils.getDraft(this);	
			Post cardItem = new Post();
			cardItem.cardId = cardId;
			cardItem.cardId = cardId;
			cardItem.circleId = circleId;
			cardItem.isLocalCreated = true;
			cardItem.uploaded = true;
			cardItem.postAt = draft.time;
			cardItem.type = draft.timetype;
			Social social=new Social();
			social.id=ResourceTaker.userInfo.userId;
			social.nickname=ResourceTaker.userInfo.nickname;
			social.avatar=ResourceTaker.userInfo.avatar;
			ArrayList<Social> socials=new ArrayList<Social>();
			socials.add(social);
			cardItem.socials = socials;
			cardItem.images =getPhotoList(Utils.getDraftImages(CardEditActivity.this));
			cardItem.phone = draft.shoptel;
			cardItem.restName = draft.shopname;
			cardItem.businessCardUrl = draft.businesscard;
			cardItem.address = draft.address;
			// City code comes from the city name through Utils when it is non-blank, else from
			// cityadcode, else the literal "china".
			if(draft.city != null && !draft.city.trim().equals("")) cardItem.citycode = Utils.getCityCode(this, draft.city);
			else if(draft.cityadcode != null) cardItem.citycode = draft.cityadcode;
			else cardItem.citycode = "china";
			cardItem.lat = draft.lat;
			cardItem.lng = draft.lng;
			cardItem.poiId = draft.poiId;
			cardItem.postUserNickname =ResourceTaker.userInfo.nickname;
			cardItem.postUserAvatar = ResourceTaker.userInfo.avatar;
			cardItem.postUserId =ResourceTaker.userInfo.userId;
			cardItem.createdUserId = ResourceTaker.userInfo.userId;
			cardItem.createdUserAvatar =ResourceTaker.userInfo.avatar;
			cardItem.comment = draft.ownercomment;
			cardItem.desired = false;
			// The share id joins "a", the user id and the draft time, so user 42 with time 1000
			// gives "a421000".
			cardItem.shareId = "a" + cardItem.postUserId + draft.time;
			Post result = helper.getDao(Post.class).createIfNotExists(cardItem);
			// The Post is returned only when the stored row has a non-negative localId.
			if(result.localId >= 0) return cardItem;
			return null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	 /**
	  * Builds the add-photo choices from photoBtnlist, which onResume fills with two entries.
	  */
	 class ListDialogAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			// Fixed at two to match the two entries in photoBtnlist.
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
		public View getView(final int i, View view, ViewGroup arg2) {
			String btnname = photoBtnlist.get(i);
			final TextView tv = new TextView(CardEditActivity.this);
			tv.setText(btnname);
			tv.setCompoundDrawablePadding(30);
			tv.setPadding(25, 25, 25, 25);
			tv.setGravity(Gravity.CENTER_VERTICAL); 
			tv.setTextSize(20);
			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				    // Position 0 opens the camera screen, any other position the album; both pass
				    // from_card_edit and finish this activity, and the dialog is dismissed
				    // afterwards.
				    if(i==0){
				    	 MobclickAgent.onEvent(CardEditActivity.this, "PreviewAddPhoto");
				    	 imm.hideSoftInputFromWindow(commentInput.getWindowToken(), 0);
					     showLoadingDialog(R.string.capture_openning_text);
					     startActivity(new Intent(CardEditActivity.this, CaptureActivity.class).putExtra("from_card_edit", true));
						finish();
				    }else{
				    	 MobclickAgent.onEvent(CardEditActivity.this, "PreviewAddPhoto");
				    	 imm.hideSoftInputFromWindow(commentInput.getWindowToken(), 0);
				    	startActivity(new Intent(CardEditActivity.this, AlbumActivity.class).putExtra("from_card_edit", true));
						finish();
				    }
					listDialog.dismiss();
				}
			});
			return tv;
		}
	}
}
