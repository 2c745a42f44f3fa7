/*
 * Shows one page of the share card pager and draws the bitmap that page shares. Page 0 is a square
 * picture, page 1 the same clipped to a circle, and page 2 a square plus a visible text link to
 * the card. The picture comes from a URL through AQuery or from a local file, then loadPost draws
 * it, with or without the card's tags, into showBitmap. showSharingDialog offers share targets,
 * saving and deleting, and hands the bitmaps to ShareCardTagActivity or SaveCardActivity.
 */
package com.drameto.snack.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.drameto.snack.R;
import com.drameto.snack.SaveCardActivity;
import com.drameto.snack.ShareCardTagActivity;
import com.drameto.snack.data.PostTag;
import com.drameto.snack.db.Post;
import com.drameto.snack.taker.ResourceTaker;
import com.drameto.snack.tools.Utils;

import java.util.Arrays;

/**
 * 分享卡片的一页：0 方图，1 圆图，2 链接
 */
public class ShareCardSubFragment extends Fragment {

	/**
	 * Side in pixels of every card bitmap drawn here; tag positions are percentages of it.
	 */
	private static final int SIZE = 720;
	private static final String[] SHARE_TYPES = {"WechatFriend", "WechatTimeline", "QQFriend", "QQZone"};

	private int page;
	private Post post;
	private String picture;    // path or URL of the card's picture
	private Bitmap origin;     // the card's picture
	/**
	 * Null until a picture has loaded and been drawn, which keeps showSharingDialog silent until
	 * then.
	 */
	private Bitmap showBitmap; // this page as it is shared
	private boolean showTags = true;
	/**
	 * Only stored here and passed on as the "lunage" extra to SaveCardActivity.
	 */
	private int lunage = 2;
	private ImageView imgCard;

	public ShareCardSubFragment() {
	}

	public ShareCardSubFragment(int page, Post post, String picture, String shareType) {
		this.page = page;
		this.post = post;
		this.picture = picture;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.scr2_share_card_page, container, false);
		imgCard = (ImageView) view.findViewById(R.id.scr2_share_card_image);
		if (page == 2) {
			TextView link = (TextView) view.findViewById(R.id.scr2_share_card_link);
			link.setText(Utils.getShareUrl(post.shareId, "" + post.postUserId));
			link.setVisibility(View.VISIBLE);
		}
		// The "share_card_tag" flag in the "DishCamera" preferences decides whether the first
		// drawing shows tags; it defaults to true.
		showTags = getActivity().getSharedPreferences("DishCamera", Context.MODE_PRIVATE).getBoolean("share_card_tag", true);
		// Paths starting with "http" are fetched asynchronously and drawn in the callback; other
		// non-null paths are decoded from the file on the spot. A null picture leaves origin null,
		// so nothing is ever drawn.
		if (picture != null && picture.startsWith("http")) {
			new AQuery(getActivity()).ajax(picture, Bitmap.class, new AjaxCallback<Bitmap>() {
				@Override
				public void callback(String url, Bitmap bitmap, AjaxStatus status) {
					// If the bitmap comes back null, loadPost draws nothing and the page stays
					// empty.
					origin = bitmap;
					loadPost(showTags, lunage);
				}
			});
		} else if (picture != null) {
			origin = BitmapFactory.decodeFile(picture);
			loadPost(showTags, lunage);
		}
		return view;
	}

	/**
	 * Keeps the given options even when it can't draw yet. It draws only once both the picture and
	 * the image view exist, so callers may call it before the picture arrives.
	 */
	public void loadPost(boolean showTags, int selectlunage) {
		this.showTags = showTags;
		this.lunage = selectlunage;
		if (origin == null || imgCard == null) return;
		showBitmap = drawCard(showTags);
		imgCard.setImageBitmap(showBitmap);
	}

	/** the card's picture as this page shows it: square, round on page 1, with the card's tags if asked */
	private Bitmap drawCard(boolean withTags) {
		// A new 720×720 ARGB_8888 bitmap on every call, 720·720·4 = 2,073,600 bytes.
		Bitmap card = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(card);
		canvas.drawColor(Color.WHITE);
		// White is painted before the clip, so on page 1 the corners outside the circle (radius
		// 360 around 360, 360) stay white.
		if (page == 1) {
			Path circle = new Path();
			circle.addCircle(SIZE / 2f, SIZE / 2f, SIZE / 2f, Path.Direction.CW);
			canvas.clipPath(circle);
		}
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// A null source rect stretches the whole picture into 720×720 without keeping its aspect
		// ratio.
		canvas.drawBitmap(origin, null, new Rect(0, 0, SIZE, SIZE), paint);
		if (withTags && post.tags != null) {
			paint.setTextSize(28);
			for (PostTag tag : post.tags) {
				// Tags missing text or either position are skipped rather than drawn at a guessed
				// place.
				if (tag.content == null || tag.xPercent == null || tag.yPercent == null) continue;
				// Percentages map onto the 720 px side: xPercent 25 and yPercent 50 give x 180 and
				// y 360.
				float x = (float) (tag.xPercent / 100.0 * SIZE);
				float y = (float) (tag.yPercent / 100.0 * SIZE);
				paint.setColor(0x99000000);
				// The translucent black box starts at the tag point. It is the text width plus 8
				// px each side, and 40 px high, with the text baseline 30 px below its top.
				canvas.drawRect(x, y, x + paint.measureText(tag.content) + 16, y + 40, paint);
				paint.setColor(Color.WHITE);
				canvas.drawText(tag.content, x + 8, y + 30, paint);
			}
		}
		return card;
	}

	public void showSharingDialog() {
		// Nothing to share until this page's picture has been drawn.
		if (showBitmap == null) return;
		final ShareCardTagActivity activity = (ShareCardTagActivity) getActivity();
		String[] targets = getResources().getStringArray(R.array.scr2_share_targets);
		// Drops the last dialog item when no one is logged in, the card has no poster id, or the
		// poster id differs from the user's id; the listener tells items apart only by index.
		if (ResourceTaker.userInfo == null || post.postUserId == null || post.postUserId != ResourceTaker.userInfo.userId) {
			targets = Arrays.copyOf(targets, targets.length - 1);
		}
		new AlertDialog.Builder(activity).setItems(targets, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Indexes 0 to 3 share showBitmap under the matching SHARE_TYPES name. Index 4
				// saves, and any higher index deletes.
				if (which < SHARE_TYPES.length) {
					activity.showShareDilag(showTags, SHARE_TYPES[which], page, picture, showBitmap);
				} else if (which == SHARE_TYPES.length) {
					// SaveCardActivity gets the bitmaps through ResourceTaker's static fields, not
					// the Intent: the plain and tagged versions are redrawn, and the shown one is
					// passed as it is.
					ResourceTaker.saveCardNoTag = drawCard(false);
					ResourceTaker.saveCardTag = drawCard(true);
					ResourceTaker.saveCardCommentTag = showBitmap;
					startActivity(new Intent(activity, SaveCardActivity.class).putExtra("kind", page).putExtra("lunage", lunage)
							.putExtra("cardid", post.cardId).putExtra("istag", showTags));
				} else {
					activity.deleteMyphoto();
				}
			}
		}).show();
	}
}
