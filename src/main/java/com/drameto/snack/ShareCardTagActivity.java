/*
 * Shows a three-page pager of share-card previews for one post and handles saving, sharing and
 * deleting the rendered card images. onCreate reads the post and share type from the intent and
 * loads the draft, then init builds one sub-fragment per page, wires the back and share buttons,
 * and clears draft state. savePhoto writes a card to storage and hands it to the media scanner,
 * either through two chained MediaScannerConnections on KitKat and later or through a scan
 * broadcast on earlier versions. showShareDilag sends a card through the WeChat SDK directly or
 * through the Umeng social service, then posts a statistics record to the server.
 */
package com.drameto.snack;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.pelrinor.util.BaseFragment;
import com.pelrinor.util.PelrinorQuery;
import com.pelrinor.util.CustomPopupDialog;
import com.pelrinor.util.CustomPopupNoButton;
import com.pelrinor.util._AbstractFragmentActivity;
import com.drameto.snack.db.Draft;
import com.drameto.snack.db.Post;
import com.drameto.snack.fragments.ShareCardSubFragment;
import com.drameto.snack.taker.ResourceTaker;
import com.drameto.snack.tools.Utils;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.RequestType;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.QZoneShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.utils.SocializeUtils;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;
import com.viewpagerindicator.TabPageIndicator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most FragmentCallback methods are stubbed near the end; the real work is in init and the public
 * save, share and delete methods.
 */
public class ShareCardTagActivity extends _AbstractFragmentActivity implements BaseFragment.FragmentCallback{
	
	private Post post;
	private Draft draf;
	private ShareCardAdapter adapter;
	private TabPageIndicator indicator;
	private ViewPager pager;
	/**
	 * Indexed by pager position; init fills slots 0 to 2, matching the adapter's count of 3.
	 */
	private ShareCardSubFragment[] fragments = new ShareCardSubFragment[4];
	private UMSocialService mController = null;
	private IWXAPI iwxapi;
	private Bitmap thumbBmp;
	/**
	 * Stays 0 until onPageSelected fires, so the share button uses the first page's fragment until
	 * the user switches tabs.
	 */
	private int selectposition;   //current position
	/**
	 * Read by msc when it connects, so it must hold the file to scan before msc.connect is called;
	 * savePhoto overwrites it.
	 */
	private String path;
	/**
	 * Assigned only in postcard mode and scanned by cardmsc.
	 */
	private String sharepath;
	/**
	 * Must be present in the intent, because init, onKeyDown and the share branches call equals on
	 * it; expected values are "postcard", "sharecard" and "shareDetialCard".
	 */
	private String sharetype;       //activity param - type
	/**
	 * Language code passed to loadPost on page change; the default 2 maps to "tw" in savePhoto.
	 */
	private int selectlunage=2;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sharecardtag);
		// The API is created and registered before any sendReq in showShareDilag relies on it.
		this.iwxapi = WXAPIFactory.createWXAPI(this, getString(R.string.wechat_id), true);
		this.iwxapi.registerApp(getString(R.string.wechat_id));
		//初始化UmengController类
		mController = UMServiceFactory.getUMSocialService("com.drameto.snack", RequestType.SOCIAL);
		// aQuery has to exist before init, which uses it to look up views.
		aQuery=new AQuery(this);
		post=(Post) getIntent().getSerializableExtra("post");
		sharetype=getIntent().getStringExtra("sharetype");
		// The draft supplies picture paths in postcard mode and in several share branches.
		draf=Utils.getDraft(this);
		init();
		
	}

	/**
	 * In postcard mode the pages get the draft's user picture path; in the other two modes they
	 * get the post's first image URL, so post.images must not be empty there.
	 */
	private void init(){
		if(sharetype.equals("postcard")){
			fragments[0]=new ShareCardSubFragment(0, post,draf.uesrPicPath,sharetype);
			fragments[1]=new ShareCardSubFragment(1, post,draf.uesrPicPath,sharetype);
			fragments[2]=new ShareCardSubFragment(2, post,draf.uesrPicPath,sharetype);
			// Both fields point at the same file here; on KitKat and later cardmsc scans sharepath
			// and then starts msc, which scans path.
			path=draf.usePicPath;
			sharepath=path;
			if(hasKitkat()){
				cardmsc.connect();
			}else{
			   //update user image
			   scanPhotos(path,this);
			}
			// This reset of ResourceTaker statics matches the postcard branch of onKeyDown, so a
			// change to one should be mirrored in the other.
			aQuery.id(R.id.back_btn).visible().clicked(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					UmengLog("post_share_finish");
					ResourceTaker.BACK_FROM_LOCATIONSEL=true;
					ResourceTaker.tagmappath="";
					ResourceTaker.checkList=null;
					overridePendingTransition(R.anim.slide_in_left, R.anim.silde_out_up);
					finish();
				}
			});
			// Uses the optional "message" extra when present, otherwise fixed text; the popup
			// closes after 2000 ms.
			if(getIntent().getStringExtra("message")!=null){
				new CustomPopupNoButton(ShareCardTagActivity.this, 0).setContent("晒美食", getIntent().getStringExtra("message")).setIcon(R.drawable.tick).show(2000);
			}else{
				new CustomPopupNoButton(ShareCardTagActivity.this, 0).setContent("晒美食","获得 经验+3  积分+3").setIcon(R.drawable.tick).show(2000);
			}
			
		}else if(sharetype.equals("sharecard")){
	        fragments[0]=new ShareCardSubFragment(0, post,post.images.get(0).url,sharetype);
	        fragments[1]=new ShareCardSubFragment(1, post,post.images.get(0).url,sharetype);
			fragments[2]=new ShareCardSubFragment(2, post,post.images.get(0).url,sharetype);
	        aQuery.id(R.id.back_btn).visible().clicked(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					finish();
					overridePendingTransition(R.anim.silde_in_down, R.anim.silde_out_up);
				}
			});
		}else if(sharetype.equals("shareDetialCard")){
	        // Same setup as the "sharecard" branch; only the share type string passed to the
	        // fragments differs.
	        fragments[0]=new ShareCardSubFragment(0, post,post.images.get(0).url,sharetype);
	        fragments[1]=new ShareCardSubFragment(1, post,post.images.get(0).url,sharetype);
			fragments[2]=new ShareCardSubFragment(2, post,post.images.get(0).url,sharetype);
	        aQuery.id(R.id.back_btn).visible().clicked(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
					overridePendingTransition(R.anim.silde_in_down, R.anim.silde_out_up);
				}
			});
		}
		
		// The adapter is set up only after the fragments exist, because getItem returns entries
		// from the fragments array.
		indicator=(TabPageIndicator) aQuery.id(R.id.indicator).getView();
		adapter=new ShareCardAdapter(getSupportFragmentManager());
		pager=(ViewPager) aQuery.id(R.id.pager).getView();
		pager.setAdapter(adapter);
        indicator.setViewPager(pager);
        RelativeLayout.LayoutParams param=(RelativeLayout.LayoutParams) indicator.getLayoutParams();
        // Margins are raw pixel values, 108 on the left and right, not scaled for density.
        param.setMargins(108, 0, 108, 0);
        indicator.setLayoutParams(param);
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				// All three events are logged on every page selection, whatever the tag setting.
				UmengLog("post_share_image_only");
				UmengLog("post_share_image_tag_on");
				UmengLog("post_share_image_tag_off");
				// The "share_card_tag" preference, true by default, decides whether the newly
				// selected page reloads with its tag shown.
				if(sharedPreferences.getBoolean("share_card_tag", true)){
					fragments[position].loadPost(true,selectlunage);
				}else{
					fragments[position].loadPost(false,selectlunage);
				}
				selectposition=position;
				
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
				
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});
        // Draft and location state are cleared only after the fragments have been given the
        // draft's paths.
        Utils.clearDraft(this);
		ResourceTaker.CHECK_LOCATIONA=null;
		ResourceTaker.CHECK_LOCATIONB=null;
		SharedPreferences.Editor edit = sharedPreferences.edit();
		edit.putString("draft_check", "");
		// commit writes the preference synchronously before init returns.
		edit.commit();
        // Sharing is delegated to the fragment on the currently selected page.
        cQuery.id(R.id.btn_share).clicked(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				fragments[selectposition].showSharingDialog();
			}
			    
		});
	}
	
	/**
	 * Stores the language code used by the next onPageSelected; savePhoto maps codes 1 to 7 to
	 * file-name parts.
	 */
	public void setLunage(int lunage){
		this.selectlunage=lunage;
	}
	/**
	 * After confirmation, posts the card id with the user's auth token; result_code 1 removes the
	 * local post and finishes through deletePhoto, while any other code or a null response shows a
	 * failure popup. A JSONException is only printed. ResourceTaker.userInfo must be non-null
	 * here.
	 */
	public void deleteMyphoto(){
		new CustomPopupDialog(ShareCardTagActivity.this).setContent(getString(R.string.circle_delete_card))
		.setFirstButton(getString(R.string.text_yes), new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(ShareCardTagActivity.this, "卡片列表页删除");
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("auth_token", ResourceTaker.userInfo.authToken);
				params.put("card_id", post.cardId);
				params.put("app", "yy");
				params.put("kind", 2);
				cQuery.ajax(ResourceTaker.getDeleteCardURL(), params, JSONObject.class, new AjaxCallback<JSONObject>(){
					@Override
					public void callback(
							String url,
							JSONObject object,
							AjaxStatus status) {
						if(object!=null){
							try {
								if(object.getInt("result_code")==1){
									new ResourceTaker(ShareCardTagActivity.this).deletePost(post);
									deletePhoto();
								}else{
									new CustomPopupNoButton(ShareCardTagActivity.this).setContent(getString(R.string.card_delete_failed))
									.setIcon(R.drawable.warning)
									.show(1500);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}else{
							new CustomPopupNoButton(ShareCardTagActivity.this).setContent(getString(R.string.card_delete_failed))
							.setIcon(R.drawable.warning)
							.show(1500);
						}
					}
				});
				
			}
		})
		.setSecondButton(getString(R.string.text_cancel), new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		})
		.show();
		
	}
	/**
	 * Builds the file name from card id, language, tag flag and kind; for example cardId 42,
	 * lunage 2, tag on and kind 1 give "IMG42tw_tag_circular_sharecard.jpg". A lunage outside 1 to
	 * 7 leaves lunagevalue null, which concatenates as "null", and kind 2 adds no shape suffix.
	 */
	public void savePhoto(int kind,int lunage,boolean issettag,Bitmap showbitmap,boolean showpopup){
		String lunagevalue=null;
		switch (lunage) {
		case 1:
			lunagevalue="zh";
			break;
		case 2:
			lunagevalue="tw";
			break;
		case 3:
			lunagevalue="jp";
			break;
		case 4:
			lunagevalue="kro";
			break;
		case 5:
			lunagevalue="en";
			break;
		case 6:
			lunagevalue="fa";
			break;
		case 7:
			lunagevalue="spa";
			break;
		default:
			break;
		}
		String tagvalue="";
		if(issettag){
			tagvalue="_tag";
		}
		if(kind==0){
			tagvalue=tagvalue+"_square";
		}else if(kind==1){
			tagvalue=tagvalue+"_circular";
		}
		String name = "IMG"+post.cardId+lunagevalue+tagvalue+"_sharecard.jpg";
        Bitmap nomerbitmap=showbitmap;
		try {
			// The path field is updated before msc.connect because msc's callback reads that
			// field.
			path=Utils.savePicToSdCardNorecycle(nomerbitmap, name, Bitmap.CompressFormat.JPEG, 100);
			if(hasKitkat()){
			   msc.connect();
			}else{
 			   //update user image
 			   scanPhotos(path,this);
			}
		} catch (Exception e) {
			
			// A failed save is only printed; the method goes on to the popup step.
			e.printStackTrace();
		}
		// The popup depends only on showpopup, not on whether the save succeeded.
		if(showpopup){
			new CustomPopupNoButton(this).setContent("保存成功").setIcon(R.drawable.tick).show(1500);
		}
	}
	
	/**
	 * True on API level 19 or higher, where the MediaScannerConnection route is used instead of
	 * the broadcast.
	 */
	public static boolean hasKitkat(){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Broadcasts ACTION_MEDIA_SCANNER_SCAN_FILE with a file Uri so the media store indexes the
	 * image; used below KitKat.
	 */
	public static void scanPhotos(String filePath, Context context) {

	   Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
	   Uri contentUri  = Uri.fromFile(new File(filePath));
	   mediaScanIntent.setData(contentUri);
	   context.sendBroadcast(mediaScanIntent);

	}
	
	/**
	 * Scans whatever path holds at connect time; when the scan finishes it disconnects both
	 * connections, closing the chain cardmsc may have started.
	 */
	final MediaScannerConnection msc = new MediaScannerConnection(ShareCardTagActivity.this, new MediaScannerConnection.MediaScannerConnectionClient() {
	        public void onMediaScannerConnected() {
	            msc.scanFile(path, "image/jpeg");
	        }

	        public void onScanCompleted(String path, Uri uri) {
	        	cardmsc.disconnect();
	            msc.disconnect();
	        }
	    });
	
	/**
	 * Scans sharepath and, once that finishes, connects msc so the two scans run one after the
	 * other.
	 */
	final MediaScannerConnection cardmsc = new MediaScannerConnection(ShareCardTagActivity.this, new MediaScannerConnection.MediaScannerConnectionClient() {
	        public void onMediaScannerConnected() {
	            cardmsc.scanFile(sharepath, "image/jpeg");
	        }

	        public void onScanCompleted(String path, Uri uri) {
	            msc.connect();
	        }
	    });
	
	public void deletePhoto(){
		Intent intent = new Intent();
		// Result code 190 with an empty intent tells the caller that the card was deleted.
		setResult(190, intent);
	    finish();
		overridePendingTransition(R.anim.silde_in_down, R.anim.silde_out_up);
	}
	
    /**
     * type picks the platform and kind picks the form: 2 is a link share through Umeng with a
     * target URL, while other kinds share an image. WeChat image shares send JPEG bytes straight
     * through the WeChat SDK and then save a timestamped copy for Umeng analytics. Whichever type
     * matches, a statistics request is posted at the end.
     */
    public void showShareDilag(boolean issettag,String type,int kind,String photopath,Bitmap showbitmap){
    	Map<String, Object> params=new HashMap<String, Object>();
		if(ResourceTaker.userInfo!=null)
			params.put("user_id", ResourceTaker.userInfo.userId);
		params.put("card_id", post.cardId);
		// This default label is overwritten by each recognised type and stays only when type
		// matches none of them.
		params.put("share_platform", "朋友圈");
		if(type.equals("WechatFriend")){
			params.put("share_platform", "微信好友");
			if(kind == 2){
				params.put("kind", "H5");
				new UMWXHandler(ShareCardTagActivity.this, getString(R.string.wechat_id)).addToSocialSDK();
				WeiXinShareContent  weixinContent = new WeiXinShareContent();
				UMImage mUMImgBitmap;
				if(kind==0){
					mUMImgBitmap = new UMImage(ShareCardTagActivity.this, showbitmap);
				}else{
					// With the tag on, postcard mode uses the draft's share picture and other
					// modes use photopath; with it off, postcard uses the draft's user picture and
					// other modes use the post's first image URL.
					if(issettag){
						if(sharetype.equals("postcard")){
							mUMImgBitmap = new UMImage(ShareCardTagActivity.this, draf.sharePicPath);
						}else{
							mUMImgBitmap = new UMImage(ShareCardTagActivity.this, photopath);
						}
					}else{
						if(sharetype.equals("postcard")){
							mUMImgBitmap = new UMImage(ShareCardTagActivity.this, draf.uesrPicPath);
						}else{
							mUMImgBitmap = new UMImage(ShareCardTagActivity.this, post.images.get(0).url);
						}
					}
				}
				// Caps the image handed to Umeng at 2000 pixels on each side.
				mUMImgBitmap.MAX_WIDTH=2000;// h5
				mUMImgBitmap.MAX_HEIGHT=2000;
				// The link target is built from the post's share id and poster id.
				weixinContent.setTargetUrl(Utils.getShareUrl(post.shareId,""+post.postUserId));
				if(post.restName!=null&&!post.restName.equals("")){
					weixinContent.setTitle(post.restName);
				}else{
					weixinContent.setTitle(" ");
				}
				if(kind == 2){
					if(post.restName!=null&&!post.restName.equals("")){
						weixinContent.setShareContent(post.restName);
					}else{
						weixinContent.setShareContent(" ");
					}
				}
				weixinContent.setShareImage(mUMImgBitmap);
				mController.setShareMedia(weixinContent);
	            mController.postShare(ShareCardTagActivity.this, SHARE_MEDIA.WEIXIN,null);
			}else{
				if(kind==1){//  circular
					params.put("kind", "圆图");
				}else{
					params.put("kind", "方图");
				}
				// Compressed at quality 90 into memory; req.scene is left at its default, whereas
				// the timeline branch sets WXSceneTimeline.
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				showbitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
				WXImageObject imgObj=new WXImageObject();
				imgObj.imageData=baos.toByteArray();
				WXMediaMessage msg=new WXMediaMessage();
				msg.mediaObject=imgObj;
				msg.description=post.restName;
				SendMessageToWX.Req req=new SendMessageToWX.Req();
				// The current time in milliseconds serves as the transaction id.
				req.transaction=String.valueOf(System.currentTimeMillis());
				req.message=msg;
				iwxapi.sendReq(req);
				//umeng custom event collect
				SimpleDateFormat nameFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
				String name = "IMG"+nameFormat.format(new Date())+"_share.jpg";
				try {
					// This local path shadows the field, so msc's scan target is not changed by
					// this copy.
					String path = Utils.savePicToSdCard(showbitmap, name, Bitmap.CompressFormat.JPEG, 90);
					SocializeUtils.sendAnalytic(this, "com.umeng.share", null, new UMImage(ShareCardTagActivity.this, new File(path)), SHARE_MEDIA.WEIXIN.toString());
				} catch (IOException e) {
					
					e.printStackTrace();
				}
			}
			
		}else if(type.equals("WechatTimeline")){
			params.put("share_platform", "朋友圈");
			if(kind==2){
				params.put("kind", "H5");
				UMWXHandler wxCircleHandler = new UMWXHandler(ShareCardTagActivity.this, getString(R.string.wechat_id));
				wxCircleHandler.setToCircle(true);
				wxCircleHandler.addToSocialSDK();
				CircleShareContent circleMedia = new CircleShareContent();
				UMImage mUMImgBitmap;
				if(kind==0){
					mUMImgBitmap = new UMImage(ShareCardTagActivity.this, showbitmap);
				}else{
					if(issettag){
						if(sharetype.equals("postcard")){
							mUMImgBitmap = new UMImage(ShareCardTagActivity.this, draf.sharePicPath);
						}else{
							mUMImgBitmap = new UMImage(ShareCardTagActivity.this, photopath);
						}
					}else{
						if(sharetype.equals("postcard")){
							mUMImgBitmap = new UMImage(ShareCardTagActivity.this, draf.uesrPicPath);
						}else{
							mUMImgBitmap = new UMImage(ShareCardTagActivity.this, post.images.get(0).url);
						}
					}
				}
				circleMedia.setTargetUrl(Utils.getShareUrl(post.shareId,""+post.postUserId));
				if(post.comment!=null&&!post.comment.equals("")){
					circleMedia.setTitle(post.comment+" ");
				}else{
					circleMedia.setTitle(" ");
				}
				if(kind == 2){
					if(post.restName!=null&&!post.restName.equals("")){
						circleMedia.setShareContent(post.restName);
					}else{
						circleMedia.setShareContent(" ");
					}
				}
				circleMedia.setShareImage(mUMImgBitmap);
			    mController.setShareMedia(circleMedia);
			    mController.postShare(ShareCardTagActivity.this, SHARE_MEDIA.WEIXIN_CIRCLE,null);
			}else{
				if(kind==1){//  circular
					params.put("kind", "圆图");
				}else{
					params.put("kind", "方图");
				}
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// The in-memory image uses quality 80, while the copy saved for analytics below
				// uses 90.
				showbitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
				WXImageObject imgObj=new WXImageObject();
				imgObj.imageData=baos.toByteArray();
				WXMediaMessage msg=new WXMediaMessage();
				msg.mediaObject=imgObj;
				msg.description=post.restName;
				SendMessageToWX.Req req=new SendMessageToWX.Req();
				req.transaction=String.valueOf(System.currentTimeMillis());
				req.scene=SendMessageToWX.Req.WXSceneTimeline;
				req.message=msg;
				iwxapi.sendReq(req);
			  //umeng custom event collect
				SimpleDateFormat nameFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
				String name = "IMG"+nameFormat.format(new Date())+"_share.jpg";
				try {
					String path = Utils.savePicToSdCard(showbitmap, name, Bitmap.CompressFormat.JPEG, 90);
					SocializeUtils.sendAnalytic(ShareCardTagActivity.this, "com.umeng.share", null, new UMImage(ShareCardTagActivity.this, new File(path)), SHARE_MEDIA.WEIXIN_CIRCLE.toString());
				} catch (IOException e) {
					
					e.printStackTrace();
				}
			}
			
		}else if(type.equals("QQFriend")){
			params.put("share_platform", "QQ");
		    // The QQ handler is registered with the social SDK on every QQ share.
		    new UMQQSsoHandler(ShareCardTagActivity.this, "YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY").addToSocialSDK();
			QQShareContent qqShareContent = new QQShareContent();
			UMImage mUMImgBitmap;
			// Kinds 0 and 1 share the rendered bitmap; kind 2 picks a stored image by tag and
			// share type, and its "H5" label is set further down.
			if(kind==0||kind==1){
				if(kind==1){//  circular
					params.put("kind", "圆图");
				}else{
					params.put("kind", "方图");
				}
				mUMImgBitmap = new UMImage(ShareCardTagActivity.this, showbitmap);
			}else{
				if(issettag){
					if(sharetype.equals("postcard")){
					    mUMImgBitmap = new UMImage(ShareCardTagActivity.this, draf.sharePicPath);
					}else{
						mUMImgBitmap = new UMImage(ShareCardTagActivity.this, photopath);
					}
				}else{
					if(sharetype.equals("postcard")){
						mUMImgBitmap = new UMImage(ShareCardTagActivity.this, draf.uesrPicPath);
					}else{
						mUMImgBitmap = new UMImage(ShareCardTagActivity.this, post.images.get(0).url);
					}
				}
			}
			qqShareContent.setTargetUrl(Utils.getShareUrl(post.shareId,""+post.postUserId));
			if(post.comment!=null&&!post.comment.equals("")){
				qqShareContent.setTitle(post.comment+" ");
			}else{
				qqShareContent.setTitle(" ");
			}
			if(kind == 2){
				params.put("kind", "H5");
				if(post.restName!=null&&!post.restName.equals("")){
					// A trailing space is appended to the restaurant name.
					qqShareContent.setShareContent(post.restName+" ");
				}else{
					qqShareContent.setShareContent(" ");
				}
			}
			qqShareContent.setShareImage(mUMImgBitmap);
			mController.setShareMedia(qqShareContent);
			mController.postShare(ShareCardTagActivity.this, SHARE_MEDIA.QQ, null);
		}else if(type.equals("QQZone")){
			params.put("share_platform", "QQ空间");
			 new QZoneSsoHandler(ShareCardTagActivity.this, "YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY").addToSocialSDK();
			 QZoneShareContent qzone = new QZoneShareContent();
			 qzone.setTargetUrl(Utils.getShareUrl(post.shareId,""+post.postUserId));
			 UMImage mUMImgBitmap;
			 // QZone always shares a stored image chosen by tag and share type; the rendered
			 // bitmap is not used in this branch.
			 if(issettag){
					if(sharetype.equals("postcard")){
					    mUMImgBitmap = new UMImage(ShareCardTagActivity.this, draf.sharePicPath);
					}else{
						mUMImgBitmap = new UMImage(ShareCardTagActivity.this, photopath);
					}
				}else{
					if(sharetype.equals("postcard")){
						mUMImgBitmap = new UMImage(ShareCardTagActivity.this, draf.uesrPicPath);
					}else{
						mUMImgBitmap = new UMImage(ShareCardTagActivity.this, post.images.get(0).url);
					}
			 }
			 if(kind == 2){
				params.put("kind", "H5");
				qzone.setTargetUrl(Utils.getShareUrl(post.shareId,""+post.postUserId));
			 }else if(kind == 1){
				params.put("kind", "圆图");
			 }else{
				params.put("kind", "方图");
			 }
			 if(post.comment!=null&&!post.comment.equals("")){
				qzone.setTitle(post.comment+" ");
			 }else{
			    // The QZone title falls back to an empty string, where the other branches use a
			    // single space.
			    qzone.setTitle("");
			 }
			 if(post.restName!=null&&!post.restName.equals("")){
			    qzone.setShareContent(post.restName+" ");
			 }else if(post.citycode!=null&&!post.citycode.equals("china")&&!post.citycode.equals("")){
				    String cityname= new ResourceTaker(this).getCurrentCityName(post.citycode);
		            qzone.setShareContent(cityname+" ");
			 }else{
				    qzone.setShareContent(" ");
			 }
			 qzone.setShareImage(mUMImgBitmap);
			 mController.setShareMedia(qzone);
			 mController.postShare(ShareCardTagActivity.this, SHARE_MEDIA.QZONE, null);
		}
		//send statistic data to server
		params.put("platform", "Android");
		// Sent for every call, including unrecognised types; the response is passed to the default
		// callback handling only.
		cQuery.ajax(ResourceTaker.getShareStatisticURL(), params, String.class, new AjaxCallback<String>(){
			@Override
			public void  callback(String url,String object,AjaxStatus status){
		    super.callback(url, object, status);
		    }

			});
	}
	
	@Override
	public void switchContent(Fragment fragment) {
		
	}
	@Override
	public SharedPreferences getSharedPreferences() {
		return null;
	}
	
	@Override
	public void toggleSlidingMenu() {
		
	}
	
	@Override
	public void refreshMessages() {
		
	}
	
	@Override
	public boolean checkLogin() {
		// Always reports not logged in.
		return false;
	}
	@Override
	public void setSearchTAG() {
		
	}
	
	/**
	 * Back is consumed for every share type; the postcard branch repeats the back-button reset and
	 * sets its transition before finish, the others after.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isKeyDispatched = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(sharetype.equals("sharecard")||sharetype.equals("shareDetialCard")){
				finish();
				overridePendingTransition(R.anim.silde_in_down, R.anim.silde_out_up);
			}else if(sharetype.equals("postcard")){
				ResourceTaker.BACK_FROM_LOCATIONSEL=true;
				ResourceTaker.tagmappath="";
				ResourceTaker.checkList=null;
				overridePendingTransition(R.anim.slide_in_left, R.anim.silde_out_up);
				finish();
			}
		}else{
			isKeyDispatched = super.onKeyDown(keyCode, event);
		}
		return isKeyDispatched;
	}

	/**
	 * Serves the prebuilt fragments from the activity's array instead of creating them here;
	 * titles exist for positions 0 to 2 and any other position gets an empty string.
	 */
	class ShareCardAdapter extends  FragmentPagerAdapter{
		
		public ShareCardAdapter(FragmentManager fm) {
			super(fm);
			
		}
		
		@Override
		public int getCount() {
			
			return 3;
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			String title = "";
			switch (position) {
			case 0:
				title = "方图";
				break;
			case 1:
				title = "圆图";
				break;
			case 2:
				title = "链接";
				break;
			}
			return title;
		}
		@Override
		public Fragment getItem(int position) {
			Log.i(getClass().getName(), "tab pos = " + position);
			
			return fragments[position];
		}
		
		
	
	}
}
