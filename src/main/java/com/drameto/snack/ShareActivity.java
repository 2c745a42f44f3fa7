/*
 * Shows the photo of the just-published post with its tags drawn over it, and lets the user share
 * it to WeChat friends, the WeChat timeline, QQ or QZone. onCreate reads the Post from the intent
 * and loads the current draft, then clears the stored draft; the draft object is kept in a field
 * so that later share taps can still read its paths and text. Each share button registers its
 * platform handler, puts its content on the one shared service and posts it. Whether tags are
 * shown is stored under the "share_card_tag" preference. The decoded photo is set again on each
 * resume and recycled on destroy.
 */
package com.drameto.snack;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.pelrinor.util.CustomTagShowingImageView;
import com.pelrinor.util._AbstractActivity;
import com.drameto.snack.data.PostTag;
import com.drameto.snack.db.Draft;
import com.drameto.snack.db.Post;
import com.drameto.snack.taker.ResourceTaker;
import com.drameto.snack.tools.Utils;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.socialize.bean.RequestType;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.QZoneShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

public class ShareActivity extends _AbstractActivity {
	/**
	 * One service instance is shared by all four share buttons; each tap replaces its share media
	 * before posting, so only the last content set is sent.
	 */
	private UMSocialService mController = null; // UM share sdk
	/**
	 * Mirrors the "share_card_tag" preference; it is set in onCreate and flipped by the
	 * iamge_settag button.
	 */
	private boolean issettag = true;
	/**
	 * Decoded from the draft's origin picture; it is null if the file cannot be decoded, which
	 * onResume and onDestroy both check.
	 */
	private Bitmap thumbBmp;
	private Post post;

	/**
	 * Read before Utils.clearDraft runs at the end of onCreate; the share handlers read
	 * sharePicPath, ownercomment and shopname from it later.
	 */
	private Draft draf;
	private IWXAPI iwxapi;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share);

		iwxapi = WXAPIFactory.createWXAPI(this, getString(R.string.wechat_id), true);
		iwxapi.registerApp(getString(R.string.wechat_id));

		// init share sdk
		mController = UMServiceFactory.getUMSocialService("com.drameto.snack",RequestType.SOCIAL);

		// The post must arrive as a Serializable extra named "post"; its tags, restName and
		// citycode are read below without a null check.
		post = (Post) getIntent().getSerializableExtra("post");

		aQuery = new AQuery(this);

		aQuery.id(R.id.next_btn).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				UmengLog("post_share_finish");
				// clean temp data
				ResourceTaker.BACK_FROM_LOCATIONSEL = true;
				ResourceTaker.tagmappath = "";

				finish();
			}
		});

		draf = Utils.getDraft(this);
		thumbBmp = BitmapFactory.decodeFile(draf.originPicPath);

		Display display = getWindowManager().getDefaultDisplay();

		final CustomTagShowingImageView imgDish = (CustomTagShowingImageView) aQuery.id(R.id.iamge_share_photo).getImageView();
		imgDish.setImageBitmap(thumbBmp);
		imgDish.setImageLoaded(true);
		imgDish.setScaleType(ImageView.ScaleType.FIT_XY);
		imgDish.setImageAnimetion(false);

		// Cleared first so only this post's tags are on the view.
		imgDish.removeAllTags();
		if(post.tags.size()>0)
		{
			for (PostTag tag : post.tags) 
			{
				Rect rect = new Rect();
				// Percent positions become pixels, with both axes scaled by the display width;
				// e.g. width 720, xPercent 50, yPercent 53 gives left 360 and top (53-3)/100*720 =
				// 360, so the -3 lifts each tag by 3% of the width.
				rect.left = (int) (tag.xPercent /100.0 * display.getWidth());
				rect.top =(int) ((tag.yPercent-3.0)/100.0 * display.getWidth()); // for offset 

				// With no restaurant name, the " · " separator is removed from location tags; this
				// changes tag.content on the post object itself.
				if((post.restName == null || post.restName.equals("")) 
						&& (tag.type.intValue() == CustomTagShowingImageView.Tag.LOCATION))
				{
					tag.content = tag.content.replace(" · ", "");
				}
				imgDish.addTag(rect, tag.content, tag.type, tag.rotated);
			}
		}else{
			// With no tags, one location tag is placed near the lower left, scaled from a
			// 720-pixel base: at width 1080, left = 22*1080/720 = 33 and top = 1080 - 111 = 969.
			Rect rect = new Rect();
			rect.left =(int) (22.0F*display.getWidth() / 720.0F);
			rect.top = display.getWidth() - (int) (74.0F*display.getWidth() / 720.0F);

			// The city name with the character "市" removed is joined to the restaurant name by
			// "·"; with no restaurant name only the city is shown.
			if (post.restName != null && !post.restName.equals("")) {
				imgDish.addTag(rect, new ResourceTaker(this).getCurrentCityName(post.citycode).replace("市", "") + "·" + post.restName, PostTag.LOCATION,false);
			} else {
				imgDish.addTag(rect, new ResourceTaker(this).getCurrentCityName(post.citycode).replace("市", ""), PostTag.LOCATION,false);
			}
		}


		// If the preference has never been saved, it defaults to true and tags are shown.
		if(sharedPreferences.getBoolean("share_card_tag", true)){
			issettag =true;
			imgDish.setShowTags(true);
			aQuery.id(R.id.iamge_settag).background(R.drawable.share_selsect_icon);
		}else{
			issettag =false;
			imgDish.setShowTags(false);
			aQuery.id(R.id.iamge_settag).background(R.drawable.share_noselect_icon);
		}

		// share to wechat friend
		aQuery.id(R.id.btnShareWechatFriend).clicked(new View.OnClickListener() {

			public void onClick(View v) {
				// Each tap builds and registers a new handler with the app id before posting.
				UMWXHandler wxHandler = new UMWXHandler(ShareActivity.this, getString(R.string.wechat_id));
				wxHandler.addToSocialSDK();

				WeiXinShareContent weixinContent = new WeiXinShareContent();
				// The shared image comes from the draft's share picture path, not from thumbBmp.
				UMImage mUMImgBitmap = new UMImage(ShareActivity.this, draf.sharePicPath);
				weixinContent.setTitle("夜夜");
				weixinContent.setShareImage(mUMImgBitmap);
				mController.setShareMedia(weixinContent);
				mController.postShare(ShareActivity.this, SHARE_MEDIA.WEIXIN,null);
			}
		});

		// share to wechat timeline
		aQuery.id(R.id.btnShareWechatTimeline).clicked(new View.OnClickListener() {

			public void onClick(View v) {
				UMWXHandler wxCircleHandler = new UMWXHandler(ShareActivity.this,getString(R.string.wechat_id));
				wxCircleHandler.setToCircle(true);
				wxCircleHandler.addToSocialSDK();

				CircleShareContent circleMedia = new CircleShareContent();
				UMImage mUMImgBitmap = new UMImage(ShareActivity.this, draf.sharePicPath);
				circleMedia.setTitle("夜夜");
				circleMedia.setShareImage(mUMImgBitmap);
				mController.setShareMedia(circleMedia);
				mController.postShare(ShareActivity.this, SHARE_MEDIA.WEIXIN_CIRCLE,null);
			}
		});

		// share to  qq friend
		aQuery.id(R.id.btnShareQQFriend).clicked(new View.OnClickListener() {

			public void onClick(View v) {
				// The QQ handler takes an app id and key pair before the content is built.
				UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(ShareActivity.this, "YOUR_QQ_APP_ID","YOUR_QQ_APP_KEY");
				qqSsoHandler.addToSocialSDK();

				QQShareContent qqShareContent = new QQShareContent();
				UMImage mUMImgBitmap = new UMImage(ShareActivity.this, draf.sharePicPath);
				qqShareContent.setTitle("夜夜");
				qqShareContent.setShareContent(" ");
				qqShareContent.setShareImage(mUMImgBitmap);
				mController.setShareMedia(qqShareContent);
				mController.postShare(ShareActivity.this, SHARE_MEDIA.QQ ,null);
			}
		});

		// share to  qzone
		aQuery.id(R.id.btnShareQQZone).clicked(new View.OnClickListener() {

			public void onClick(View v) {
				QZoneSsoHandler qZoneSsoHandler = new QZoneSsoHandler(ShareActivity.this, "YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");
				qZoneSsoHandler.addToSocialSDK();

				QZoneShareContent qzone = new QZoneShareContent();
				// QZone is the only target that is given a link, built from the post's shareId and
				// poster id.
				qzone.setTargetUrl(Utils.getShareUrl(post.shareId,"" + post.postUserId));
				UMImage mUMImgBitmap = new UMImage(ShareActivity.this,draf.sharePicPath);
				qzone .setTitle(draf.ownercomment + " ");
				qzone.setShareContent(draf.shopname+" ");
				qzone.setShareImage(mUMImgBitmap);
				mController.setShareMedia(qzone);
				mController.postShare(ShareActivity.this, SHARE_MEDIA.QZONE, null);
			}
		});

		aQuery.id(R.id.btn_share_photo).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The photo tab hides the QZone button, the title and the card background, and
				// shows the tag-toggle layout; the card tab below does the opposite.
				aQuery.id(R.id.btn_share_photo).background(R.drawable.buttonstylegreed);
				aQuery.id(R.id.btn_share_cardtag).background(R.drawable.buttonstyleblack);
				aQuery.id(R.id.btnShareQQZone).gone();
				aQuery.id(R.id.text_share_title).gone();
				aQuery.id(R.id.layout_setcardtag).visible();
				aQuery.id(R.id.btn_share_photo).textColor(Color.parseColor("#01D7A2"));
				aQuery.id(R.id.btn_share_cardtag).textColor(Color.parseColor("#888888"));
				aQuery.id(R.id.layout_card_bg).gone();
			}
		});

		aQuery.id(R.id.btn_share_cardtag).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				aQuery.id(R.id.btn_share_photo).background(R.drawable.buttonstyleblack);
				aQuery.id(R.id.btn_share_cardtag).background(R.drawable.buttonstylegreed);
				aQuery.id(R.id.btnShareQQZone).visible();
				aQuery.id(R.id.text_share_title).visible();
				aQuery.id(R.id.layout_setcardtag).gone();
				aQuery.id(R.id.btn_share_photo).textColor(Color.parseColor("#888888"));
				aQuery.id(R.id.btn_share_cardtag).textColor(Color.parseColor("#01D7A2"));
				aQuery.id(R.id.layout_card_bg).visible();
			}
		});


		aQuery.id(R.id.iamge_settag).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips issettag, updates the icon and saves the new value with a synchronous
				// commit.
				if(issettag){
					aQuery.id(R.id.iamge_settag).background(R.drawable.share_noselect_icon);
					issettag=false;

					SharedPreferences.Editor editor =  sharedPreferences.edit();
					editor.putBoolean("share_card_tag", issettag);
					editor.commit();
				}else{
					aQuery.id(R.id.iamge_settag).background(R.drawable.share_selsect_icon);	
					issettag=true;
					SharedPreferences.Editor editor =  sharedPreferences.edit();
					editor.putBoolean("share_card_tag", issettag);
					editor.commit();
				}
				// Tag visibility is flipped from the view's own state rather than from issettag;
				// the two start equal in onCreate and change together.
				if(imgDish.getShowTags())
					imgDish.setShowTags(false);
				else
					imgDish.setShowTags(true);
			}
		});

		// clean draft
		Utils.clearDraft(this);
		// Clears the static location picks and the "draft_check" preference together with the
		// draft, after draf and thumbBmp have been loaded.
		ResourceTaker.CHECK_LOCATIONA = null;
		ResourceTaker.CHECK_LOCATIONB = null;

		SharedPreferences.Editor e = sharedPreferences.edit();
		e.putString("draft_check", "");
		e.commit();
	}

	@Override
	public void onBackPressed() {
		// Back presses are swallowed so the user leaves through next_btn.
		return;
	}

	@Override
	protected void onResume() {
		// display post
		if (thumbBmp != null)
			aQuery.id(R.id.iamge_share_photo).image(thumbBmp);

		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// The isRecycled check prevents recycling twice; the view must not draw this bitmap after
		// this point.
		if (thumbBmp != null && !thumbBmp.isRecycled())
			thumbBmp.recycle();
		super.onDestroy();
	}
}
