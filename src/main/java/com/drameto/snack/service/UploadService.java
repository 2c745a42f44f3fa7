/*
 * Uploads a food post's images, business card and user avatar to UpYun form storage, then submits
 * the post to the server. Intents for the single-photo, multi-photo, business-card and avatar
 * tasks only enqueue UploadTask entries, which upLoadPhotoAsycon drains one at a time by calling
 * itself recursively. An intent with TASK_UPLOAD_CARD instead reloads the draft and its images,
 * uploads every pending file in order, and broadcasts progress on the POST_ACTION action. Only
 * when every file has a hosted URL does it call updateCard, which builds the request parameters
 * and reports success or failure back through the same broadcast action.
 */
package com.drameto.snack.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Base64;
import android.util.Log;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.drameto.snack.R;
import com.drameto.snack.data.PostTag;
import com.drameto.snack.db.Draft;
import com.drameto.snack.db.DraftImage;
import com.drameto.snack.taker.ResourceTaker;
import com.drameto.snack.tools.Utils;
import com.pelrinor.util.CustomTagImageView;
import com.umeng.analytics.MobclickAgent;
import com.upyun.api.Uploader;
import com.upyun.api.utils.UpYunUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;

import org.json.JSONObject;

/**
 * Runs each intent on the IntentService worker thread, so the fields below are read and written by
 * one intent at a time.
 */
public class UploadService extends IntentService {

	public static final String TAG = "UploadService";
	/**
	 * Intent extra key whose int value selects one of the TASK_ constants below; an absent or
	 * unknown value makes onHandleIntent do nothing.
	 */
	public static final String UPLOAD_TASK_EXTRA = "task_type";
	public static final int TASK_UPLOAD_CARD = 0x100001;
	public static final int TASK_UPLOAD_MUTI_PHOTO = 0x100002;
	public static final int TASK_UPLOAD_PHOTO = 0x100003;
	public static final int TASK_UPLOAD_BUSSINESS_CARD = 0x100004;
	public static final int TASK_UPLOAD_USERINFO_AVARAT = 0x100005;
	/**
	 * Boolean intent extra read only for TASK_UPLOAD_CARD.
	 */
	public static final String POI_ISCALL_WARING = "poi_iswaring";

	
	/**
	 * True while upLoadPhotoAsycon is draining taskQueue, so a later enqueue does not start a
	 * second drain; it is reset once the queue is empty.
	 */
	private boolean isPicUpWork = false;
	private Draft draft;
	private List<DraftImage> draftImageList;
	private boolean iswaring = false;
	private AQuery aQuery;
	
	/**
	 * One queued upload: taskType picks the branch in upLoadPhotoAsycon, and picId is the draft
	 * image id, used only for TASK_UPLOAD_PHOTO.
	 */
	private class UploadTask {
		public int taskType = 0;
		public int picId = 0;
	}
	
	/**
	 * Fixed capacity of ten; Queue.add throws IllegalStateException when ten tasks are already
	 * waiting.
	 */
	private Queue<UploadTask> taskQueue = new ArrayBlockingQueue<UploadTask>(10);
	
	/**
	 * The analytics event is logged once per service instance, at construction, before onCreate
	 * runs.
	 */
	public UploadService() {
		super("Upload Service");
		draftImageList = new ArrayList<DraftImage>();
		aQuery = new AQuery(this);
		MobclickAgent.onEvent(UploadService.this, "post_service_send");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent.getIntExtra(UPLOAD_TASK_EXTRA, -1) == TASK_UPLOAD_CARD ){
			// A full post upload works from freshly loaded draft data, so any queued single-file
			// tasks are dropped first.
			taskQueue.clear();
			draft = Utils.getDraft(this);
			draftImageList = Utils.getDraftImages(this);
			if(intent.getBooleanExtra(POI_ISCALL_WARING, false) == true){
				iswaring = true;
			}
			upLoadPhotos();
		}else{
			// Queues one photo task per draft image, in the list's order, then starts draining
			// unless a drain is already running.
			if(intent.getIntExtra(UPLOAD_TASK_EXTRA, -1) == TASK_UPLOAD_MUTI_PHOTO ){
				draftImageList = Utils.getDraftImages(this);
				for(DraftImage draftImage : draftImageList){
					UploadTask task = new UploadTask();
					task.taskType = TASK_UPLOAD_PHOTO;
					task.picId = draftImage.id;
					if(taskQueue.contains(task)){
						taskQueue.remove(task);
					}
					taskQueue.add(task);
				}
				if(!isPicUpWork){
					isPicUpWork = true;
					upLoadPhotoAsycon();
				}
			}else{
				if(intent.getIntExtra(UPLOAD_TASK_EXTRA, -1) == TASK_UPLOAD_PHOTO ){
					// A missing pic_id extra yields -1, which Utils.getDraftImage is then asked
					// for; a null result makes that task upload nothing.
					int picId = intent.getIntExtra("pic_id", -1);
						UploadTask task = new UploadTask();
						task.taskType = TASK_UPLOAD_PHOTO;
						task.picId = picId;
						if(taskQueue.contains(task)){
							taskQueue.remove(task);
						}
						taskQueue.add(task);
					if(!isPicUpWork){
						Log.w(TAG, "start to upload photo");
						isPicUpWork = true;
						upLoadPhotoAsycon();
					}
				}else{
					// The business-card task carries no picId, because upLoadPhotoAsycon reads the
					// card path from the stored draft.
					if(intent.getIntExtra(UPLOAD_TASK_EXTRA, -1) == TASK_UPLOAD_BUSSINESS_CARD ){
						UploadTask task = new UploadTask();
						task.taskType = TASK_UPLOAD_BUSSINESS_CARD;
						if(taskQueue.contains(task)){
							taskQueue.remove(task);
						}
						taskQueue.add(task);
						if(!isPicUpWork){
							Log.w(TAG, "start to upload photo");
							isPicUpWork = true;
							upLoadPhotoAsycon();
						}
					}else{
						if(intent.getIntExtra(UPLOAD_TASK_EXTRA, -1) == TASK_UPLOAD_USERINFO_AVARAT ){
							UploadTask task = new UploadTask();
							task.taskType = TASK_UPLOAD_USERINFO_AVARAT;
							if(taskQueue.contains(task)){
								taskQueue.remove(task);
							}
							taskQueue.add(task);
							if(!isPicUpWork){
								Log.w(TAG, "start to upload photo");
								isPicUpWork = true;
								upLoadPhotoAsycon();
							}
						}
				
					}
				}
			}
		}
	}
	
	/**
	 * Takes the head task, uploads its file synchronously, and then recurses until taskQueue is
	 * empty, so one call handles every task queued so far; each further task adds a stack frame.
	 */
	private void upLoadPhotoAsycon(){
		UploadTask task = taskQueue.poll();
		if(task.taskType == TASK_UPLOAD_PHOTO){
			try {
				if(task != null){
					DraftImage photo = Utils.getDraftImage(this, task.picId);
					// An image with no url gets a new save key, and after a successful upload its
					// url becomes UPYUN_URL plus the returned path and is saved back to the draft.
					if(photo != null && photo.url == null){
						String file = photo.editpic;
						String saveKey = Utils.generateSaveKey(ResourceTaker.userInfo.userId + "");
						photo.url = saveKey;
						// The policy expires one hour ahead: 60 * 60 * 1000 = 3,600,000 ms added
						// to the current time.
						final String policy = UpYunUtils.makePolicy(saveKey,
								System.currentTimeMillis() + 60 * 60 * 1000, "your-bucket");
						// 签名
						String signature = UpYunUtils.signature(policy + "&" + "YOUR_UPYUN_FORM_API_SECRET");
						// 上传图片 file 为文件的绝对路径，如 mnt/sdcard/test.jpg
						String filewebaddress =  Uploader.upload(policy, signature, "your-bucket", file, null);
						photo.url = ResourceTaker.UPYUN_URL + filewebaddress;
						Utils.saveDraftImage(this, photo, photo.id);
					}else{
						// A url that is set but lacks the UPYUN_URL prefix is treated as a save
						// key from an earlier attempt and reused, so the retried upload targets
						// the same key.
						if(photo != null && photo.url != null && !photo.url.startsWith(ResourceTaker.UPYUN_URL)){
							String file = photo.editpic;
							String saveKey;
							if(photo.url != null){
								saveKey = photo.url;
							}else{
								 saveKey = Utils.generateSaveKey(ResourceTaker.userInfo.userId + "");
								photo.url = saveKey;
							}
							final String policy = UpYunUtils.makePolicy(saveKey,
									System.currentTimeMillis() + 60 * 60 * 1000, "your-bucket");
							// 签名
							String signature = UpYunUtils.signature(policy + "&" + "YOUR_UPYUN_FORM_API_SECRET");
							// 上传图片 file 为文件的绝对路径，如 mnt/sdcard/test.jpg
							String filewebaddress =  Uploader.upload(policy, signature, "your-bucket", file, null);
							photo.url = ResourceTaker.UPYUN_URL + filewebaddress;
							Utils.saveDraftImage(this, photo, photo.id);
						}
					}
				}else{
					isPicUpWork = false;
					return;
				}
			} catch (Exception e) {
				// On a failed upload the remaining tasks are still processed, so one bad file does
				// not stop the others.
				e.printStackTrace();
				if(taskQueue.size() > 0){
					upLoadPhotoAsycon();
				}else{
					isPicUpWork = false;
				}
			}
		}else if(task.taskType == TASK_UPLOAD_BUSSINESS_CARD){
			// The draft is saved whether or not a card upload happened; a card path that already
			// contains UPYUN_URL is left as it is.
			Draft draft = Utils.getDraft(this);
			try{
				if(draft.businesscard == null || draft.businesscard.contains(ResourceTaker.UPYUN_URL)){
					
				}else{
					String file = draft.businesscard;
					String saveKey = Utils.generateSaveKey(ResourceTaker.userInfo.userId + "");	
					final String policy = UpYunUtils.makePolicy(saveKey,
							System.currentTimeMillis() + 60 * 60 * 1000, "your-bucket");
					// 签名
					String signature = UpYunUtils.signature(policy + "&" + "YOUR_UPYUN_FORM_API_SECRET");
					// 上传图片 file 为文件的绝对路径，如 mnt/sdcard/test.jpg
					String filewebaddress =  Uploader.upload(policy, signature, "your-bucket", file, null);
					draft.businesscard = ResourceTaker.UPYUN_URL + filewebaddress;
				}
				Utils.saveDraft(this, draft);
			}catch(Exception e){
				e.printStackTrace();
			}
			
		}else if(task.taskType == TASK_UPLOAD_USERINFO_AVARAT){
			// A null or empty avatar path skips the upload; a successful upload only replaces the
			// avatar in ResourceTaker.userInfo, and nothing is persisted here.
			try{
				if(ResourceTaker.userInfo.avatar == null || ResourceTaker.userInfo.avatar.equals("")){
					
				}else{
					String file = ResourceTaker.userInfo.avatar;
					String saveKey = Utils.generateAvatarKey(ResourceTaker.userInfo.userId + "");	
					String policy = "";
					// The environment string resource picks the bucket and the secret; for any
					// value other than "debug" or "release", policy and signature stay empty and
					// no upload takes place.
					if((UploadService.this.getResources().getString(R.string.environment)).equals("debug")){
						policy = UpYunUtils.makePolicy(saveKey, System.currentTimeMillis() + 60 * 60 * 1000, "your-demo-bucket");
					}else{
						if((UploadService.this.getResources().getString(R.string.environment)).equals("release")){
							policy = UpYunUtils.makePolicy(saveKey, System.currentTimeMillis() + 60 * 60 * 1000, "your-bucket");
						}
					}
					
				
					// 签名
					String signature = "";
					if((UploadService.this.getResources().getString(R.string.environment)).equals("debug")){
						signature = UpYunUtils.signature(policy + "&" + "YOUR_UPYUN_DEMO_FORM_API_SECRET");
					}else{
						if((UploadService.this.getResources().getString(R.string.environment)).equals("release")){
							signature = UpYunUtils.signature(policy + "&" + "YOUR_UPYUN_FORM_API_SECRET");
						}
					}
					// 上传图片 file 为文件的绝对路径，如 mnt/sdcard/test.jpg
					
					if((UploadService.this.getResources().getString(R.string.environment)).equals("debug")){
						String filewebaddress =  Uploader.upload(policy, signature, "your-demo-bucket", file, null);
						ResourceTaker.userInfo.avatar = ResourceTaker.UPYUN_URL + filewebaddress;
						
					}else{
						if((UploadService.this.getResources().getString(R.string.environment)).equals("release")){
							String filewebaddress =  Uploader.upload(policy, signature, "your-bucket", file, null);
							ResourceTaker.userInfo.avatar = ResourceTaker.UPYUN_URL + filewebaddress;
						}
					}
			
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			
		}
		// Reached after every branch that does not return early, so the drain continues with the
		// next queued task or clears isPicUpWork.
		if(taskQueue.size() > 0){
			upLoadPhotoAsycon();
		}else{
			isPicUpWork = false;
		}
	}
	
	/**
	 * Uploads the draft images and then the business card in sequence, counting finished images in
	 * index; that count later decides whether the post is sent.
	 */
	private void upLoadPhotos(){
		int index = 0;
		try {
			// Total step count: one per image plus one for a card. With three images and a card
			// the broadcasts read "0/4", "1/4", "2/4", "3/4" and finally "4/4".
			int progress = draftImageList.size();
			if(draft.businesscard != null){
				progress++;
			}
			Intent startIntent = new Intent("com.drameto.snack.POST_ACTION");
			startIntent.putExtra("sending_progress", "0/" + progress);
			UploadService.this.sendBroadcast(startIntent);
			for(DraftImage photo : draftImageList){
				// Same upload rules as the photo task: a null url gets a fresh key, and a
				// non-hosted url is reused as the key.
				if(photo.url == null){
					String file = photo.editpic;
					String saveKey = Utils.generateSaveKey(ResourceTaker.userInfo.userId + "");					
					photo.url = saveKey;
					final String policy = UpYunUtils.makePolicy(saveKey,
							System.currentTimeMillis() + 60 * 60 * 1000, "your-bucket");
					// 签名
					String signature = UpYunUtils.signature(policy + "&" + "YOUR_UPYUN_FORM_API_SECRET");
					// 上传图片 file 为文件的绝对路径，如 mnt/sdcard/test.jpg
					String filewebaddress =  Uploader.upload(policy, signature, "your-bucket", file, null);
					photo.url = ResourceTaker.UPYUN_URL + filewebaddress;
					Utils.saveDraftImage(this, photo, photo.id);
				}else{
					if(photo.url != null && !photo.url.startsWith(ResourceTaker.UPYUN_URL)){
						String file = photo.editpic;
						String saveKey;
						if(photo.url != null){
							saveKey = photo.url;
						}else{
							 saveKey = Utils.generateSaveKey(ResourceTaker.userInfo.userId + "");
							photo.url = saveKey;
						}
						final String policy = UpYunUtils.makePolicy(saveKey,
								System.currentTimeMillis() + 60 * 60 * 1000, "your-bucket");
						// 签名
						String signature = UpYunUtils.signature(policy + "&" + "YOUR_UPYUN_FORM_API_SECRET");
						// 上传图片 file 为文件的绝对路径，如 mnt/sdcard/test.jpg
						String filewebaddress =  Uploader.upload(policy, signature, "your-bucket", file, null);
						photo.url = ResourceTaker.UPYUN_URL + filewebaddress;
						Utils.saveDraftImage(this, photo, photo.id);
					}
				}
				index++;
				// Sent after every image, even one that needed no upload, so the receiver sees
				// every step count.
				startIntent.putExtra("sending_progress", index + "/" + progress);
				UploadService.this.sendBroadcast(startIntent);
			}
			// A card that is null or already hosted needs no upload and sends no extra progress
			// broadcast.
			if(draft.businesscard == null || draft.businesscard.contains(ResourceTaker.UPYUN_URL)){
				
			}else{
				String file = draft.businesscard;
				String saveKey = Utils.generateSaveKey(ResourceTaker.userInfo.userId + "");	
				final String policy = UpYunUtils.makePolicy(saveKey,
						System.currentTimeMillis() + 60 * 60 * 1000, "your-bucket");
				// 签名
				String signature = UpYunUtils.signature(policy + "&" + "YOUR_UPYUN_FORM_API_SECRET");
				// 上传图片 file 为文件的绝对路径，如 mnt/sdcard/test.jpg
				String filewebaddress =  Uploader.upload(policy, signature, "your-bucket", file, null);
				draft.businesscard = ResourceTaker.UPYUN_URL + filewebaddress;
				
				startIntent.putExtra("sending_progress", (index + 1) + "/" + progress);
				UploadService.this.sendBroadcast(startIntent);
			}
		} catch (Exception e) {
			// Any upload exception stops the loop, saves the draft with whatever urls were set so
			// far, and broadcasts failed_sending_sycon.
			Utils.saveDraft(this, draft);
			Intent intent = new Intent("com.drameto.snack.POST_ACTION");
			intent.putExtra("failed_sending_sycon", true);
			UploadService.this.sendBroadcast(intent);
			Log.w(TAG, "UpYun is failed upload to server");
		}
		
		//开始更新draft
		if((index == draftImageList.size()) && 
				((draft.businesscard != null && draft.businesscard.contains(ResourceTaker.UPYUN_URL)) || (draft.businesscard == null))){
			// Reached only when index equals the image count and the card is absent or hosted;
			// after a failure one of these checks fails, so the post is not sent.
			Utils.saveDraft(this, draft);
			updateCard();
		}
	}
	
	/**
	 * Builds the post parameters from the saved draft and the cached user and location, then sends
	 * them through AQuery to the post-card URL.
	 */
	private void updateCard(){
		HashMap<String, Object> paramrs = new HashMap<String, Object>();
		paramrs.put("auth_token", ResourceTaker.userInfo.authToken);
		paramrs.put("rest_name", draft.shopname);
		paramrs.put("rest_phone", draft.shoptel);
		paramrs.put("address", draft.address);
		paramrs.put("post_at", draft.time);
		// The comment is Base64 encoded using the DEFAULT flag, which wraps the output with line
		// breaks; getBytes uses the platform default charset.
		paramrs.put("comment", new String(Base64.encode(draft.ownercomment.getBytes(), Base64.DEFAULT)));
		
		// A coordinate of -1.0 means the draft has no location, so 0 is sent in its place.
		if(draft.lat == -1.0){
			paramrs.put("lat", 0);
		}else{
			paramrs.put("lat", draft.lat);
		}
		if(draft.lng == -1.0){
			paramrs.put("lon", 0);
		}else{
			paramrs.put("lon", draft.lng);
		}
		if(draft.dateid != 0){
			paramrs.put("appointment_id", draft.dateid);
		}
		
		paramrs.put("app", "yy");
		paramrs.put("user_lat", ResourceTaker.MY_LOCATION==null?0.0:ResourceTaker.MY_LOCATION.lat);
		paramrs.put("user_lon", ResourceTaker.MY_LOCATION==null?0.0:ResourceTaker.MY_LOCATION.lon);
		//TODO 为什么share_id需要这样
		paramrs.put("share_id", "a" + ResourceTaker.userInfo.userId + draft.time);
		if(draft.poiId != null && !draft.poiId.equals("")){
			paramrs.put("poi", draft.poiId);
		}
		// The city code falls back in order: the draft city, then the cached location's code, then
		// the city_code_all resource.
		if(draft.city != null && !draft.city.equals("")){
			paramrs.put("city_code", Utils.getCityCode(this, draft.city));
		}else{
			if(ResourceTaker.MY_LOCATION != null && ResourceTaker.MY_LOCATION.cityCode != null) {
				paramrs.put("city_code", ResourceTaker.MY_LOCATION.cityCode);
			} else {
				paramrs.put("city_code", this.getResources().getString(R.string.city_code_all));
			}
		}
		paramrs.put("category", draft.cardtype);
		if(draft.staretime != -1){
			paramrs.put("start_time", draft.staretime);
		}
		if(draft.endtime != -1){
			paramrs.put("end_time", draft.endtime);
		}
		if(draft.creadCardType == 5 || draft.creadCardType == 6){
			paramrs.put("show_in_card_list", draft.showincardlist==true?1:0);
		}
		// markDishes needs at least one image, because it always reads the last element.
		paramrs.put("dishes", markDishes(draftImageList));
		// markTags is only called with a non-empty list, which its last-element access requires.
		if(draft.tags.size() > 0){
			paramrs.put("tags", markTags(draft.tags));
		}
		paramrs.put("kind", draft.timetype);
		if(draft.price != -1.0){
			paramrs.put("price", draft.price);
		}
		if(draft.avgprice != 0){
			paramrs.put("avg_price", draft.avgprice);
		}
		// Flags the post with warning=1 when it names a shop but has no POI id.
		if(((draft.poiId == null || draft.poiId.equals("")) && (draft.poiId == null ||draft.poiId.equals("")))
				&& (draft.shopname != null && !draft.shopname.equals(""))){
			paramrs.put("warning", 1);
		}
		
		Log.w(TAG, "upload card");
		// Every outcome is broadcast with send_id 1: a null response, a result_code other than 1,
		// or a JSON read error gives failed_sending_sycon, and success gives finish_sending.
		aQuery.ajax(ResourceTaker.getPostCardURL(), paramrs, JSONObject.class, new AjaxCallback<JSONObject>() {  
			  @Override
			  public void callback(String url, JSONObject json, AjaxStatus status) {
			   super.callback(url, json, status);
			   Log.w(TAG, "upload url = " + url+ " json = " + json);
			   if(json == null){
				   Intent intent = new Intent("com.drameto.snack.POST_ACTION");
				   intent.putExtra("send_id", 1);
				   intent.putExtra("failed_sending_sycon", true);
				   UploadService.this.sendBroadcast(intent);
			   }else{
				   try {
					// id and circle_id must be present for success; if either is missing, getInt
					// throws and the catch block reports a failure.
					if(json.getInt("result_code") == 1){
						Intent intent = new Intent("com.drameto.snack.POST_ACTION");
						intent.putExtra("send_id", 1);
						intent.putExtra("finish_sending", true);
						intent.putExtra("post_id", json.getInt("id"));
						intent.putExtra("circle_id", json.getInt("circle_id"));
						// poi_id is forwarded only when present, and message only when present and
						// non-empty.
						if(json.has("poi_id")){
							intent.putExtra("poi_id", json.getString("poi_id"));
						}
						if(json.has("message") && !(json.getString("message").equals(""))){
							intent.putExtra("message", json.getString("message"));
						}
						UploadService.this.sendBroadcast(intent);
					}else{
						Intent intent = new Intent("com.drameto.snack.POST_ACTION");
						intent.putExtra("send_id", 1);
						intent.putExtra("failed_sending_sycon", true);
						UploadService.this.sendBroadcast(intent);
					}
				} catch (Exception e) {
					Intent intent = new Intent("com.drameto.snack.POST_ACTION");
					intent.putExtra("send_id", 1);
					intent.putExtra("failed_sending_sycon", true);
					UploadService.this.sendBroadcast(intent);
					e.printStackTrace();
				}
			   }
		  }
		});  
	}
	
	/**
	 * Builds the dishes JSON array by hand; values are inserted without escaping, so two images
	 * give [{"name":"a","url":"u1"},{"name":"b","url":"u2"}].
	 */
	private String markDishes(List<DraftImage> photos){
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		// The loop writes every element except the last with a trailing comma, and the last one is
		// appended after the loop to close the array; an empty list makes get(-1) throw.
		for(int j = 0; j<photos.size() - 1; j++){
			sb.append("{\"name\":\"");
			sb.append(photos.get(j).name);
			sb.append("\",\"url\":\"");
			sb.append(photos.get(j).url);
			sb.append("\"},");
		}
		sb.append("{\"name\":\"");
		sb.append(photos.get(photos.size()-1).name);
		sb.append("\",\"url\":\"");
		sb.append(photos.get(photos.size()-1).url);
		sb.append("\"}]");
		return sb.toString();
	}
	
	/**
	 * Builds the tags array in the same way as markDishes; every value, including the percentages,
	 * is written as a quoted string.
	 */
	private String markTags(List<PostTag> posttags){
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		for(int j = 0; j<posttags.size() - 1; j++){
			sb.append("{\"kind\":\"");
			sb.append(getKind(posttags.get(j).type));
			sb.append("\",\"align\":\"");
			// A rotated tag is sent with align "right", and an unrotated one with "left".
			sb.append(posttags.get(j).rotated?"right":"left");
			sb.append("\",\"name\":\"");
			sb.append(posttags.get(j).content);
			sb.append("\",\"x_percent\":\"");
			sb.append(posttags.get(j).xPercent);
			sb.append("\",\"y_percent\":\"");
			sb.append(posttags.get(j).yPercent);
			sb.append("\"},");
		}
		sb.append("{\"kind\":\"");
		sb.append(getKind(posttags.get(posttags.size() - 1).type));
		sb.append("\",\"align\":\"");
		sb.append(posttags.get(posttags.size() - 1).rotated?"right":"left");
		sb.append("\",\"name\":\"");
		sb.append(posttags.get(posttags.size() - 1).content);
		sb.append("\",\"x_percent\":\"");
		sb.append(posttags.get(posttags.size() - 1).xPercent);
		sb.append("\",\"y_percent\":\"");
		sb.append(posttags.get(posttags.size() - 1).yPercent);
		sb.append("\"}]");
		return sb.toString();
	}
	
	/**
	 * Maps a tag type to the label the server expects, returning an empty string for any type
	 * other than the three listed.
	 */
	private String getKind(int type){
		String kind = "";
		switch(type){
		case CustomTagImageView.Tag.NORMAL:
			kind = "普通";
			break;
		case CustomTagImageView.Tag.PRICE:
			kind = "价格";
			break;
		case CustomTagImageView.Tag.LOCATION:
			kind = "位置";
			break;
		}
		return kind;
	}
	

}
