/*
 * Shows a picture with tappable text tags laid over it, and can bake those tags into a saved JPEG
 * copy. Callers add tags and mark the image loaded; touches then toggle the tag layer or start an
 * activity for the tapped tag. Each onDraw paints the tags relative to startTime: a 300 ms fade-in
 * and then a repeating 1800 ms icon pulse-and-ripple cycle while shown, or a 300 ms fade-out once
 * hidden. A background thread started at construction keeps calling postInvalidate until the view
 * is detached, so the animation advances on its own. Drawing writes each tag's right and bottom
 * edges back into its position, and the touch hit test then uses those edges.
 */
package com.pelrinor.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ImageView;

import com.drameto.snack.R;
import com.drameto.snack.RestaurantActivity;
import com.drameto.snack.TagDetialActivity;
import com.drameto.snack.taker.ResourceTaker;
import com.drameto.snack.tools.Utils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CustomTagShowingImageView extends ImageView {
	
	/**
	 * Drawn in list order, and the hit test picks the first tag in this order whose box contains
	 * the touch.
	 */
	private List<Tag> tags = new ArrayList<Tag>();
	/**
	 * Square copy of the first non-null bitmap set, sized screenWidth by screenWidth; getImagePath
	 * draws the tags onto a copy of it.
	 */
	private Bitmap mBitmap;

	/**
	 * Index into tags of the tag pressed on ACTION_DOWN, or -1 for none. It is reset on ACTION_UP,
	 * so getImagePath picks the selected background only while a press is in progress.
	 */
	private int touchingTagIndex = -1;
	/**
	 * Millisecond timestamp that every fade and animation phase in onDraw is measured from. It is
	 * reset whenever the tags are shown or hidden.
	 */
	private long startTime;
	/**
	 * Set on the UI thread in onDetachedFromWindow and read by the redraw thread. It is volatile
	 * so that thread sees the change and its loop ends.
	 */
	private volatile boolean detached;
	
	private Context mContext;
	private String mRestPoi;
	
	/**
	 * When true, onDraw runs the fade-in and pulse animation. When false, it runs only the 300 ms
	 * fade-out and then draws nothing.
	 */
	private boolean showTags = false;
	
	int screenWidth;
	
	/**
	 * Gate for showing tags: setShowTags(true) and setTagsAutoShowing do nothing until this is
	 * true.
	 */
	private boolean isImageLoaded = false;
	
	/**
	 * Chooses between the pulsing, rippling icon and a static icon in onDraw. Fades are
	 * unaffected.
	 */
	private boolean isshowanime = true;
	
	/**
	 * Scale factor from a 720-pixel-wide layout to this screen. Every offset and size in the
	 * drawing code is multiplied by it.
	 */
	float imgRating;
	
	private Paint paint;
	private Paint loopPaint;
	Bitmap bmpIconNormal;
	Bitmap bmpIconLocation;
	
	/**
	 * One overlay label. Its content may embed bracketed emotion keys, for example
	 * "good[smile]food", which are drawn as 32-unit images between the text runs.
	 */
	public class Tag{
		
		public static final int NORMAL = 101;
		public static final int PRICE = 102;
		public static final int LOCATION = 103;
		
		/**
		 * The caller supplies left and top. Right and bottom are overwritten by each draw with the
		 * drawn extent, which becomes the touch area.
		 */
		public Rect position;
		public String content;
		public boolean rotated = false;
		/**
		 * PRICE tags open nothing when tapped and get the ￥ prefix in the exported image. LOCATION
		 * tags use the taller location icon and open RestaurantActivity.
		 */
		public int type = NORMAL;
	}
	
	public CustomTagShowingImageView(Context context) {	
		super(context);
		
		mContext = context;
		init();
	}

	public CustomTagShowingImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mContext = context;
		init();
	};
	
	public CustomTagShowingImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		
		mContext = context;
		init();
	}
	
	/**
	 * Sent as the "poi" extra when a LOCATION tag is tapped. If this was never called, the extra
	 * is null.
	 */
	public void setRestPoi(String poi){
		mRestPoi = poi;
	}
	
	/**
	 * Called by every constructor. Each call measures the screen, loads the two tag icons, and
	 * starts a new redraw thread.
	 */
	private void init(){
		WindowManager wm = (WindowManager) getContext()  
                .getSystemService(Context.WINDOW_SERVICE); 
		Display display = wm.getDefaultDisplay();
		
		screenWidth = display.getWidth();
		// For example, a screen 1080 pixels wide gives 1080 / 720 = 1.5, so a 20-unit text size
		// becomes 30 pixels.
		imgRating = screenWidth / 720f;
		
		bmpIconNormal = new WeakReference<Bitmap>(((BitmapDrawable) getResources().getDrawable(R.drawable.tag_icon_normal)).getBitmap()).get();
		bmpIconLocation = new WeakReference<Bitmap>(((BitmapDrawable) getResources().getDrawable(R.drawable.tag_icon_location)).getBitmap()).get();
		paint = new Paint();
		paint.setAntiAlias(true);
		loopPaint = new Paint();
		loopPaint.setAntiAlias(true);
		
		// redraw periodically to drive the tag animation
		new Thread(){
			// The loop sleeps 5 ms per pass and posts a redraw once the accumulated wait exceeds
			// 10 ms. Tracing wait through 0, 5, 10, 15, the fourth pass invalidates, which gives
			// about one frame every 20 ms.
			public void run() {
					int wait = 0;
					while(!detached){
						if(wait > 1000/100){
							postInvalidate();
							wait = 0;
						}
						
						try {
							sleep(1000/200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						wait += 1000/200;
					}
				};
			}.start();
	}
	
	/**
	 * Edges are inclusive. Several rectangles may be passed, and the first that contains the point
	 * gives true.
	 */
	private boolean checkClickValid(float x, float y, Rect ...points){
		for(Rect point:points){
			if( x >= point.left && x <= point.right && y >= point.top && y <= point.bottom)
				return true;
		}
		
		return false;
	}
	private float lastX = 0f;
	private float lastY = 0f;
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only DOWN and UP are handled. MOVE and CANCEL fall through and leave touchingTagIndex as
		// set on DOWN.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			lastY = event.getY();
			
			// Uses the positions as last drawn, so a tag can be hit even while the layer is
			// hidden, and the UP branch must check getShowTags itself.
			for(int i=0; i<tags.size(); i++){
				Tag tag = tags.get(i);
				
				if(checkClickValid(lastX, lastY, tag.position)){
					
					touchingTagIndex = i;
					break;
				}
			}
			
			break;

		case MotionEvent.ACTION_UP:
			// Opens a screen only for a non-PRICE tag while tags are visible. A PRICE tag tap
			// while visible falls to the next branch and hides the layer.
			if(touchingTagIndex != -1 && getShowTags() && tags.get(touchingTagIndex).type != Tag.PRICE){
				
				
				if(tags.get(touchingTagIndex).type == Tag.LOCATION){
					mContext.startActivity(new Intent(mContext, RestaurantActivity.class)
					.putExtra("poi", mRestPoi));
				}else{
					mContext.startActivity(new Intent(mContext, TagDetialActivity.class)
					.putExtra("key", tags.get(touchingTagIndex).content));
				}
			}else if (getShowTags()){
				// A tap outside every tag toggles the layer. Showing still needs isImageLoaded,
				// which setShowTags checks.
				setShowTags(false);
				
			}else{
				setShowTags(true);
			}
			
			touchingTagIndex = -1;

			break;
		}
		// Returning true for every action keeps this view receiving the later events of the
		// gesture, including ACTION_UP.
		return true;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {

		super.setImageDrawable(drawable);
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		
		// Only the first non-null bitmap is kept. Later calls change what is shown but not what
		// getImagePath exports.
		if (mBitmap == null && bm != null){
			mBitmap = Bitmap.createScaledBitmap(bm, screenWidth, screenWidth, true);		
		}
		
	}

	/**
	 * Shows the tags, then hides them 2 s later unless they were already hidden by then. Hiding
	 * resets startTime so the fade-out starts from that moment.
	 */
	public void setTagsAutoShowing() {
		if (isImageLoaded){
			showTags = true;
			
			startTime = new Date().getTime();
			
			// This Handler binds to the calling thread's Looper, so the method must be called on a
			// thread that has one, normally the UI thread.
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					if (showTags){
						showTags = false;
						startTime = new Date().getTime();
					}
					
				}
			}, 2000);
		}
	}
	
	public void setTags(List<Tag> tags){
		// The list itself is kept, not copied, so later addTag and removeAllTags calls change the
		// caller's list.
		this.tags = tags;
	}
	
	/**
	 * The rect is stored as given and is later mutated by drawing, so one rect should not be
	 * shared between tags.
	 */
	public void addTag(Rect position, String text, int type, boolean rotated){
		Tag tag = new Tag();
		tag.position = position;
		tag.content = text;
		tag.type = type;
		tag.rotated = rotated;
		
		tags.add(tag);
		
	}
	
	/**
	 * A request to show is ignored until the image is loaded, but startTime is reset either way,
	 * which restarts the fade timing.
	 */
	public void setShowTags(boolean showTags) {
		if (showTags && isImageLoaded)
			this.showTags = true;
		else if(!showTags)
			this.showTags = false;
		
		startTime = new Date().getTime();
	}
	
	public void setImageAnimetion(boolean isshow){
		isshowanime = isshow;
	}
	
	/**
	 * Unlike setShowTags(false), startTime is not reset. The fade-out branch therefore draws only
	 * if less than 300 ms have passed since the last reset, and otherwise the tags vanish at once.
	 */
	public void hideTagsAtOnce(){
		showTags = false;
	}

	public boolean getShowTags(){
		return showTags;
	}
	
	public void setImageLoaded(boolean loaded){
		isImageLoaded = loaded;
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		detached = true;
	}

	/**
	 * Paints the image first and then the tags on top. Every tag's background, text and emotion
	 * images are laid out again on each frame from its content and the current scale.
	 */
	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);

		if ( showTags ){
			long usedtime = new Date().getTime() - startTime;
			
			// Position inside the 1800 ms cycle. 0 to 600 is the icon scale bounce, 600 to 1200
			// the first ripple, and 1200 to 1800 the second ripple.
			long currtime = usedtime%1800;
			float rating_start = 0.7f;
			
			for(Tag tag: tags){
				
				
				
				NinePatchDrawable mTagDrawable = (NinePatchDrawable) getResources().getDrawable(tag.rotated?R.drawable.tag_normal_rotate:R.drawable.tag_normal);
				
				// Fade-in factor. For example, at usedtime 150 it is 0.5, and from 300 ms onward
				// it stays at 1.
				float rating = usedtime/300f;
				if(rating >=1){
					rating = 1.0f;
				}
				
				// The alpha byte becomes a two-digit hex prefix. For example, 0.5 * 255 = 127
				// gives "7f" and the color "#7fFFFFFF", and a value under 16 is padded so
				// parseColor gets eight digits.
				String transparency = Integer.toHexString((int)(rating*255f));
				if (transparency.length()==1){
					transparency = "0"+transparency;
				}
				paint.setColor(Color.parseColor("#"+transparency+"FFFFFF"));
				paint.setTextSize(20*imgRating);
				
				String string = tag.content;
				Rect rect = new Rect();
				int textwidth = 0;
				// Splitting "good[smile]food" on "[" gives ["good", "smile]food"]. The second part
				// splits on "]" into the key "smile" and the trailing text "food". Any further "]"
				// pieces are ignored.
				String[] strs = string.split("\\[");
				paint.getTextBounds(strs[0], 0, strs[0].length(), rect);
				textwidth += rect.right-rect.left;
				if(strs.length>1){
					for (int j = 1; j < strs.length; j++) {
						String[] strsp = strs[j].split("]");
						
						// Each embedded key reserves 32 units whether or not an image is later
						// found for it.
						textwidth+=32*imgRating;
						
						if(strsp.length>1){
							paint.getTextBounds(strsp[1], 0, strsp[1].length(), rect);
							textwidth += rect.right-rect.left;
						}
					}
				}
				
				// Unrotated layout: the icon sits at the tag's left, and the background starts
				// after the icon plus an 8-unit gap.
				if(!tag.rotated){
					int icon_width;
					int icon_height;
					if(tag.type == Tag.LOCATION){
						icon_width = 22;
						icon_height = 28;
					}else{
						icon_width = 20;
						icon_height = 20;
					}
					Rect rect2 = new Rect();
					rect2.left = tag.position.left;
					// With a scale of 1, a normal icon and 100 pixels of text, right = left + 100
					// + 76. Shifting left past the icon later leaves a background 148 wide.
					rect2.right = rect2.left + textwidth+(int)((56+icon_width)*imgRating);
					rect2.top = tag.position.top;
					rect2.bottom = rect2.top + (int)(48*imgRating);
					
					if(isshowanime){

						if ( currtime <= 600 ){//展开
							
							float x = 1;
							
							// Scale bounce. At currtime 50 the factor is 0.85, at 250 it is 1.0,
							// and at 500 it is 1.15. It dips from 1 to 0.7, peaks at 1.3, and
							// settles back to 1 by 600.
							if ( currtime <= 100 ){
								float percent = (currtime/100f);
								x = rating_start+(1-rating_start)*(1 - percent);
							}else if( currtime <= 400 ){
								float percent = (currtime-100f)/300f;
								x = (1.3f-rating_start)*percent + rating_start;
							}else{
								float percent = (currtime-400f)/200f;
								x = 1.3f - (1.3f-1f)*percent;
							}
							
							// The icon's centre is fixed, with its bottom aligned 54 units below
							// the tag top. Translating to centre minus half the scaled size keeps
							// the scaling centred.
							float centerx1 = rect2.left + (icon_width*imgRating)/2f;
							float centery1 = rect2.top + (54-icon_height)*imgRating + (icon_height*imgRating)/2f;
							
							float newleft1 = centerx1 - ((icon_width*imgRating)*x)/2f;
							float newtop1 = centery1 - ((icon_height*imgRating)*x)/2f;
							
							Matrix matrix1 = new Matrix();
							matrix1.setTranslate(newleft1, newtop1);
							matrix1.preScale(x, x);
							
							canvas.drawBitmap(tag.type== Tag.LOCATION?bmpIconLocation:bmpIconNormal, matrix1, paint);

						}else if ( currtime <= 1200){//展开后圆动
							// loop_x runs from 1 to 0 over 600 ms. At loopTime 300 it is 0.5,
							// which gives a black circle with alpha "7f" and a radius of 17.5
							// units, growing while it fades.
							long loopTime = currtime - 600;
							float loop_x = 1 - (loopTime)/600f;
							
							if(loop_x<0){
								loop_x=0;
							}
							
							String loop_tran = Integer.toHexString((int)(loop_x*255f));
							if(loop_tran.length()==1){
								loop_tran = "0"+loop_tran;
							}
							loopPaint.setColor(Color.parseColor("#"+loop_tran+"000000"));
							
							// The extra 6 for LOCATION is added in raw pixels, not scaled by
							// imgRating.
							canvas.drawCircle(rect2.left + (tag.type== Tag.LOCATION?6:0) + (icon_width/2f)*imgRating, rect2.top + 42*imgRating, (1-loop_x)*35*imgRating, loopPaint);
							Matrix matrix1 = new Matrix();
							matrix1.setTranslate(rect2.left, rect2.top+(54-icon_height)*imgRating);
							
							canvas.drawBitmap(tag.type== Tag.LOCATION?bmpIconLocation:bmpIconNormal, matrix1, paint);
							
						}else{//第二次圆动
							// Repeats the same ripple in the last third of the cycle, so each 1800
							// ms cycle shows one bounce and two ripples.
							long loopTime = currtime - 1200;
							float loop_x = 1 - (loopTime)/600f;
							if(loop_x<0){
								loop_x=0;
							}
							String loop_tran = Integer.toHexString((int)(loop_x*255f));
							if(loop_tran.length()==1){
								loop_tran = "0"+loop_tran;
							}
							loopPaint.setColor(Color.parseColor("#"+loop_tran+"000000"));
							
							canvas.drawCircle(rect2.left + (tag.type== Tag.LOCATION?6:0) + (icon_width/2f)*imgRating, rect2.top + 42*imgRating, (1-loop_x)*35*imgRating, loopPaint);
							Matrix matrix1 = new Matrix();
							matrix1.setTranslate(rect2.left, rect2.top+(54-icon_height)*imgRating);
							
							canvas.drawBitmap(tag.type== Tag.LOCATION?bmpIconLocation:bmpIconNormal, matrix1, paint);
						}
						
						
					}//不收拢展开
					else{
						// With animation off, the icon is drawn at scale 1 in the same place the
						// bounce settles to.
						float x = 1;
						float centerx1 = rect2.left + (icon_width*imgRating)/2f;
						float centery1 = rect2.top + (54-icon_height)*imgRating + (icon_height*imgRating)/2f;
						
						float newleft1 = centerx1 - ((icon_width*imgRating)*x)/2f;
						float newtop1 = centery1 - ((icon_height*imgRating)*x)/2f;
						
						Matrix matrix1 = new Matrix();
						matrix1.setTranslate(newleft1, newtop1);
						matrix1.preScale(x, x);
						
						canvas.drawBitmap(tag.type== Tag.LOCATION?bmpIconLocation:bmpIconNormal, matrix1, paint);
					}
					
					
					// The background is moved right past the icon, while rect2.right stays at the
					// full extent used below as the touch area.
					rect2.left = tag.position.left+(int)((8+icon_width)*imgRating);
					
					mTagDrawable.setAlpha((int)(rating*255f));
					
					mTagDrawable.setBounds(rect2);
					mTagDrawable.draw(canvas);
					
					int widthsum = 0;
					
					paint.getTextBounds(strs[0], 0, strs[0].length(), rect);
					canvas.drawText(strs[0], rect2.left+30*imgRating, rect2.top+31*imgRating, paint);
					widthsum+=rect.right-rect.left;

					
					if(strs.length>1){
						for (int j = 1; j < strs.length; j++) {
							String[] strsp = strs[j].split("]");
							Drawable mImg = null;
							// Linear scan with no break, so if a key appears twice in the list,
							// the last match supplies the image.
							for (int k = 0; k < ResourceTaker.EMOTION_STRING_LIST.length; k++) {
								if (ResourceTaker.EMOTION_STRING_LIST[k].equals(strsp[0])){
									
									mImg = getResources().getDrawable(ResourceTaker.EMOTION_IMAGE_LIST[k]);
								}
							}
							// A key with no match, including text after a stray "[", is drawn with
							// the icon_refresh drawable.
							if (mImg == null){
								mImg = getResources().getDrawable(R.drawable.icon_refresh);
							}
							mImg.setBounds(
									(int)(rect2.left+30*imgRating+widthsum), (int)(rect2.top+13*imgRating), 
									(int)(rect2.left+30*imgRating+widthsum+32*imgRating), (int)(rect2.top+13*imgRating+32*imgRating));
							mImg.draw(canvas);
							widthsum+=32*imgRating;
							
							if(strsp.length>1){
								paint.getTextBounds(strsp[1], 0, strsp[1].length(), rect);
								canvas.drawText(strsp[1], rect2.left+30*imgRating+widthsum, rect2.top+37*imgRating, paint);
								widthsum += rect.right-rect.left;
							}
						}
					}
					
					// The touch area runs from the icon's left edge to the background's right edge
					// and is 48 units tall.
					tag.position.right = rect2.right;
					tag.position.bottom = rect2.bottom;
					
				}
				else{
					int icon_width;
					int icon_height;
					if(tag.type == Tag.LOCATION){
						icon_width = 22;
						icon_height = 28;
					}else{
						icon_width = 20;
						icon_height = 20;
					}
					Rect rect2 = new Rect();
					rect2.left = tag.position.left;
					// Rotated layout: the background starts at position.left, 48 units wider than
					// the text and 54 tall, and the icon goes to its right.
					rect2.right = rect2.left + textwidth+(int)(48*imgRating);
					rect2.top = tag.position.top;
					rect2.bottom = rect2.top + (int)(54*imgRating);
					
					mTagDrawable.setAlpha((int)(rating*255f));
					mTagDrawable.setBounds(rect2);
					mTagDrawable.draw(canvas);
					
					
					int widthsum = 0;
					
					paint.getTextBounds(strs[0], 0, strs[0].length(), rect);
					canvas.drawText(strs[0], rect2.left+18*imgRating, rect2.top+37*imgRating, paint);		
					widthsum+=rect.right-rect.left;

					if(strs.length>1){
						for (int j = 1; j < strs.length; j++) {
							String[] strsp = strs[j].split("]");
							Drawable mImg = null;
							for (int k = 0; k < ResourceTaker.EMOTION_STRING_LIST.length; k++) {
								if (ResourceTaker.EMOTION_STRING_LIST[k].equals(strsp[0])){
									
									mImg = getResources().getDrawable(ResourceTaker.EMOTION_IMAGE_LIST[k]);
								}
							}
							if (mImg == null){
								mImg = getResources().getDrawable(R.drawable.icon_refresh);
							}
							mImg.setBounds(
									(int)(rect2.left+18*imgRating+widthsum), (int)(rect2.top+13*imgRating), 
									(int)(rect2.left+18*imgRating+widthsum+32*imgRating), (int)(rect2.top+13*imgRating+32*imgRating));
							mImg.draw(canvas);
							widthsum+=32*imgRating;
							
							if(strsp.length>1){
								paint.getTextBounds(strsp[1], 0, strsp[1].length(), rect);
								canvas.drawText(strsp[1], rect2.left+18*imgRating+widthsum, rect2.top+31*imgRating, paint);
								widthsum += rect.right-rect.left;
							}
						}
					}
					
					
					if(isshowanime){
						
						if ( currtime <= 600 ){//展开
							float x = 1;
							
							if ( currtime <= 100 ){
								float percent = (currtime/100f);
								x = rating_start+(1-rating_start)*(1 - percent);
							}else if( currtime <= 400 ){
								float percent = (currtime-100f)/300f;
								x = (1.3f-rating_start)*percent + rating_start;
							}else{
								float percent = (currtime-400f)/200f;
								x = 1.3f - (1.3f-1f)*percent;
							}
							
							// The icon centre sits 8 units right of the background. This is the
							// same bounce as the unrotated case, mirrored to the other side.
							float centerx1 = rect2.right + 8*imgRating + (icon_width*imgRating)/2f;
							float centery1 = rect2.top + (54-icon_height)*imgRating + (icon_height*imgRating)/2f;
							
							float newleft1 = centerx1 - ((icon_width*imgRating)*x)/2f;
							float newtop1 = centery1 - ((icon_height*imgRating)*x)/2f;
							
							Matrix matrix1 = new Matrix();
							matrix1.setTranslate(newleft1, newtop1);
							matrix1.preScale(x, x);
							
							canvas.drawBitmap(tag.type== Tag.LOCATION?bmpIconLocation:bmpIconNormal, matrix1, paint);

						}else if ( currtime <= 1200){//展开后圆动
							long loopTime = currtime - 600;
							float loop_x = 1 - (loopTime)/600f;
							
							if(loop_x<0){
								loop_x=0;
							}
							
							String loop_tran = Integer.toHexString((int)(loop_x*255f));
							if(loop_tran.length()==1){
								loop_tran = "0"+loop_tran;
							}
							loopPaint.setColor(Color.parseColor("#"+loop_tran+"000000"));
							
							// Here the horizontal offset of 6 or 10 is in raw pixels, and only the
							// 8-unit gap is scaled.
							canvas.drawCircle(rect2.right + 8f*imgRating + (tag.type== Tag.LOCATION?6:10) , rect2.top + 42*imgRating, (1-loop_x)*35*imgRating, loopPaint);
							Matrix matrix1 = new Matrix();
							matrix1.setTranslate(rect2.right + 8*imgRating, rect2.top+(54-icon_height)*imgRating);
							
							
							canvas.drawBitmap(tag.type== Tag.LOCATION?bmpIconLocation:bmpIconNormal, matrix1, paint);
							
						}else{//第二次圆动
							long loopTime = currtime - 1200;
							float loop_x = 1 - (loopTime)/600f;
							if(loop_x<0){
								loop_x=0;
							}
							String loop_tran = Integer.toHexString((int)(loop_x*255f));
							if(loop_tran.length()==1){
								loop_tran = "0"+loop_tran;
							}
							loopPaint.setColor(Color.parseColor("#"+loop_tran+"000000"));
							
							canvas.drawCircle(rect2.right + 8f*imgRating + (tag.type== Tag.LOCATION?6:10) , rect2.top + 42*imgRating, (1-loop_x)*35*imgRating, loopPaint);
							Matrix matrix1 = new Matrix();
							matrix1.setTranslate(rect2.right + 8*imgRating, rect2.top+(54-icon_height)*imgRating);
							
							
							canvas.drawBitmap(tag.type== Tag.LOCATION?bmpIconLocation:bmpIconNormal, matrix1, paint);
						}
						
						
					}//不收拢展开
					else{
						float x = 1;
						float centerx1 = rect2.right + 8*imgRating + (icon_width*imgRating)/2f;
						float centery1 = rect2.top + (54-icon_height)*imgRating + (icon_height*imgRating)/2f;
						
						float newleft1 = centerx1 - ((icon_width*imgRating)*x)/2f;
						float newtop1 = centery1 - ((icon_height*imgRating)*x)/2f;
						
						Matrix matrix1 = new Matrix();
						matrix1.setTranslate(newleft1, newtop1);
						matrix1.preScale(x, x);
						
						canvas.drawBitmap(tag.type== Tag.LOCATION?bmpIconLocation:bmpIconNormal, matrix1, paint);
					}				

					// In this layout the touch area covers only the background, not the icon
					// beside it.
					tag.position.right = rect2.right;
					tag.position.bottom = rect2.bottom;
					
				}
				

			}
			
		}else{
			
			// Fade-out branch. It draws for 300 ms after startTime with opacity falling from 1 to
			// 0, without the icon animation, and after that draws nothing.
			long usedtime = new Date().getTime() - startTime;
			if (usedtime <= 300){
				for(Tag tag: tags){
					NinePatchDrawable mTagDrawable = (NinePatchDrawable) getResources().getDrawable(tag.rotated?R.drawable.tag_normal_rotate:R.drawable.tag_normal);
					
						// For example, 150 ms after hiding the opacity is 0.5, and the clamp keeps
						// it at 0 at exactly 300 ms.
						float rating = 1 - usedtime/300f;
						if(rating<=0)
							rating=0;
						
						String transparency = Integer.toHexString((int)(rating*255f));
						if (transparency.length()==1){
							transparency = "0"+transparency;
						}
						paint.setColor(Color.parseColor("#"+transparency+"FFFFFF"));
						paint.setTextSize(20*imgRating);
						
						String string = tag.content;
						Rect rect = new Rect();
						int textwidth = 0;
						String[] strs = string.split("\\[");
						paint.getTextBounds(strs[0], 0, strs[0].length(), rect);
						textwidth += rect.right-rect.left;
						if(strs.length>1){
							for (int j = 1; j < strs.length; j++) {
								String[] strsp = strs[j].split("]");
								textwidth+=32*imgRating;
								
								
								if(strsp.length>1){
									paint.getTextBounds(strsp[1], 0, strsp[1].length(), rect);
									textwidth+=rect.right-rect.left;
								}
							}
						}
						
						if(!tag.rotated){
							int icon_width;
							int icon_height;
							if(tag.type == Tag.LOCATION){
								icon_width = 22;
								icon_height = 28;
							}else{
								icon_width = 20;
								icon_height = 20;
							}
							Rect rect2 = new Rect();
							rect2.left = tag.position.left;
							rect2.right = rect2.left + textwidth+(int)((56+icon_width)*imgRating);
							rect2.top = tag.position.top;
							rect2.bottom = rect2.top + (int)(48*imgRating);
							
							// The icon is drawn at full size at its settled spot so the fade-out
							// starts from the resting pose.
							canvas.drawBitmap((tag.type== Tag.LOCATION?bmpIconLocation:bmpIconNormal), rect2.left, rect2.top+(54-icon_height)*imgRating, paint);
							
							
							
							rect2.left = tag.position.left+(int)((8+icon_width)*imgRating);
							
							mTagDrawable.setAlpha((int)(rating*255f));
							mTagDrawable.setBounds(rect2);
							mTagDrawable.draw(canvas);
							
							
							int widthsum = 0;
							
							paint.getTextBounds(strs[0], 0, strs[0].length(), rect);
							canvas.drawText(strs[0], rect2.left+30*imgRating, rect2.top+31*imgRating, paint);
							widthsum+=rect.right-rect.left;
							
							if(strs.length>1){
								for (int j = 1; j < strs.length; j++) {
									String[] strsp = strs[j].split("]");
									Drawable mImg = null;
									for (int k = 0; k < ResourceTaker.EMOTION_STRING_LIST.length; k++) {
										if (ResourceTaker.EMOTION_STRING_LIST[k].equals(strsp[0])){
											
											mImg = getResources().getDrawable(ResourceTaker.EMOTION_IMAGE_LIST[k]);
										}
									}
									if (mImg == null){
										mImg = getResources().getDrawable(R.drawable.icon_refresh);
									}
									mImg.setBounds(
											(int)(rect2.left+30*imgRating+widthsum), (int)(rect2.top+13*imgRating), 
											(int)(rect2.left+30*imgRating+widthsum+32*imgRating), (int)(rect2.top+13*imgRating+32*imgRating));
									mImg.draw(canvas);
									widthsum+=32*imgRating;
									
									if(strsp.length>1){
										paint.getTextBounds(strsp[1], 0, strsp[1].length(), rect);
										canvas.drawText(strsp[1], rect2.left+30*imgRating+widthsum, rect2.top+37*imgRating, paint);
										widthsum += rect.right-rect.left;
									}
								}
							}
							
							tag.position.right = rect2.right;
							tag.position.bottom = rect2.bottom;
						}
						else{
							int icon_height;
							if(tag.type == Tag.LOCATION){
								icon_height = 28;
							}else{
								icon_height = 20;
							}
							Rect rect2 = new Rect();
							rect2.left = tag.position.left;
							rect2.right = rect2.left + textwidth+(int)(48*imgRating);
							rect2.top = tag.position.top;
							rect2.bottom = rect2.top + (int)(54*imgRating);
							
							mTagDrawable.setAlpha((int)(rating*255f));
							mTagDrawable.setBounds(rect2);
							mTagDrawable.draw(canvas);
							
							int widthsum = 0;
							
							paint.getTextBounds(strs[0], 0, strs[0].length(), rect);
							canvas.drawText(strs[0], rect2.left+18*imgRating, rect2.top+31*imgRating, paint);		
							widthsum+=rect.right-rect.left;
							
							if(strs.length>1){
								for (int j = 1; j < strs.length; j++) {
									String[] strsp = strs[j].split("]");
									Drawable mImg = null;
									for (int k = 0; k < ResourceTaker.EMOTION_STRING_LIST.length; k++) {
										if (ResourceTaker.EMOTION_STRING_LIST[k].equals(strsp[0])){
											
											mImg = getResources().getDrawable(ResourceTaker.EMOTION_IMAGE_LIST[k]);
										}
									}
									if (mImg == null){
										mImg = getResources().getDrawable(R.drawable.icon_refresh);
									}
									mImg.setBounds(
											(int)(rect2.left+18*imgRating+widthsum), (int)(rect2.top+13*imgRating), 
											(int)(rect2.left+18*imgRating+widthsum+32*imgRating), (int)(rect2.top+13*imgRating+32*imgRating));
									mImg.draw(canvas);
									widthsum+=32*imgRating;
									
									if(strsp.length>1){
										paint.getTextBounds(strsp[1], 0, strsp[1].length(), rect);
										canvas.drawText(strsp[1], rect2.left+18*imgRating+widthsum, rect2.top+37*imgRating, paint);
										widthsum += rect.right-rect.left;
									}
								}
							}
							
							// This branch only defines icon_height, since the icon is placed by
							// the background's right edge and needs no width.
							canvas.drawBitmap((tag.type== Tag.LOCATION?bmpIconLocation:bmpIconNormal), rect2.right+8*imgRating, rect2.top+(54-icon_height)*imgRating, paint);

							tag.position.right = rect2.right;
							tag.position.bottom = rect2.bottom;
						}
	        		} 
		}
	}
	}
	
	/**
	 * Draws every tag at full opacity with a 25-unit font onto a copy of the stored square bitmap
	 * and saves it as a JPEG. It returns the saved path. setImageBitmap must have received a
	 * non-null bitmap first, or mBitmap is null here.
	 */
	public String getImagePath() {
		
		// The copy must be mutable for Canvas to draw on it, and drawing on it leaves mBitmap
		// unchanged.
		Bitmap newbmp = Bitmap.createBitmap(mBitmap).copy(Bitmap.Config.ARGB_8888, true);
		
		Canvas canvas = new Canvas(newbmp);
		for(int i=0; i<tags.size(); i++){
			Tag tag = tags.get(i);
			
			NinePatchDrawable mTagDrawable;
			
			// The pressed tag gets the selected background, which is only possible while a touch
			// is down.
			if ( i == touchingTagIndex )
				mTagDrawable	= (NinePatchDrawable) getResources().getDrawable( tag.rotated?R.drawable.tag_selected_rotate:R.drawable.tag_selected);
			else
				mTagDrawable	= (NinePatchDrawable) getResources().getDrawable(tag.rotated?R.drawable.tag_normal_rotate:R.drawable.tag_normal);
			
			paint.setColor(Color.WHITE);
			paint.setTextSize(25*imgRating);
			String string=tag.content;
			// The export prepends ￥ to price tags, so its text width differs from what onDraw
			// shows.
			if(tag.type == Tag.PRICE){
				string = "￥" + string;
			}
			Rect rect = new Rect();
			int textwidth = 0;
			
			String[] strs = string.split("\\[");			
			paint.getTextBounds(strs[0], 0, strs[0].length(), rect);
			textwidth += rect.right-rect.left;
			
			if(strs.length>1){
				for (int j = 1; j < strs.length; j++) {
					String[] strsp = strs[j].split("]");

					textwidth+=32*imgRating;
					
					if(strsp.length>1){
						paint.getTextBounds(strsp[1], 0, strsp[1].length(), rect);
						textwidth+=rect.right-rect.left;
					}
				}
			}
			
			if(!tag.rotated){
				if(tag.type == Tag.LOCATION){
					Rect rect2 = new Rect();
					rect2.left = tag.position.left;
					// The export uses its own offsets: 78 extra units for location tags and 82 for
					// others, each with the background height at 54.
					rect2.right = rect2.left + textwidth+(int)(78*imgRating);
					rect2.top = tag.position.top;
					rect2.bottom = rect2.top + (int)(54*imgRating);
					
					// The icon is bottom-anchored: 30 units above the bottom for the location icon
					// and 20 for the normal one.
					canvas.drawBitmap(bmpIconLocation, rect2.left, rect2.bottom-30*imgRating, paint);
					rect2.left = tag.position.left+(int)(30*imgRating);
					
					mTagDrawable.setBounds(rect2);
					mTagDrawable.draw(canvas);
					
					int widthsum = 0;
					
					paint.getTextBounds(strs[0], 0, strs[0].length(), rect);
					canvas.drawText(strs[0], rect2.left+30*imgRating, rect2.top+37*imgRating, paint);
					widthsum+=rect.right-rect.left;
					
					if(strs.length>1){
						for (int j = 1; j < strs.length; j++) {
							String[] strsp = strs[j].split("]");
							Drawable mImg = null;
							for (int k = 0; k < ResourceTaker.EMOTION_STRING_LIST.length; k++) {
								if (ResourceTaker.EMOTION_STRING_LIST[k].equals(strsp[0])){
									
									mImg = getResources().getDrawable(ResourceTaker.EMOTION_IMAGE_LIST[k]);
								}
							}
							if (mImg == null){
								mImg = getResources().getDrawable(R.drawable.icon_refresh);
							}
							mImg.setBounds(
									(int)(rect2.left+30*imgRating+widthsum), (int)(rect2.top+13*imgRating), 
									(int)(rect2.left+30*imgRating+widthsum+32*imgRating), (int)(rect2.top+13*imgRating+32*imgRating));
							mImg.draw(canvas);
							widthsum+=32*imgRating;
							
							if(strsp.length>1){
								paint.getTextBounds(strsp[1], 0, strsp[1].length(), rect);
								canvas.drawText(strsp[1], rect2.left+30*imgRating+widthsum, rect2.top+37*imgRating, paint);
								widthsum += rect.right-rect.left;
							}
						}
					}
					
					
					// These writes overwrite the on-screen touch areas with the export layout
					// until the next onDraw recomputes them.
					tag.position.right = rect2.right;
					tag.position.bottom = rect2.bottom;
				
				}else{
					Rect rect2 = new Rect();
					rect2.left = tag.position.left;
					rect2.right = rect2.left + textwidth+(int)(82*imgRating);
					rect2.top = tag.position.top;
					rect2.bottom = rect2.top + (int)(54*imgRating);
					
					canvas.drawBitmap(bmpIconNormal, rect2.left, rect2.bottom-20*imgRating, paint);
					rect2.left = tag.position.left+(int)(34*imgRating);
					
					mTagDrawable.setBounds(rect2);
					mTagDrawable.draw(canvas);
					
					int widthsum = 0;
					
					paint.getTextBounds(strs[0], 0, strs[0].length(), rect);
					canvas.drawText(strs[0], rect2.left+30*imgRating, rect2.top+37*imgRating, paint);
					widthsum+=rect.right-rect.left;
					
					if(strs.length>1){
						for (int j = 1; j < strs.length; j++) {
							String[] strsp = strs[j].split("]");
							Drawable mImg = null;
							for (int k = 0; k < ResourceTaker.EMOTION_STRING_LIST.length; k++) {
								if (ResourceTaker.EMOTION_STRING_LIST[k].equals(strsp[0])){
									
									mImg = getResources().getDrawable(ResourceTaker.EMOTION_IMAGE_LIST[k]);
								}
							}
							if (mImg == null){
								mImg = getResources().getDrawable(R.drawable.icon_refresh);
							}
							mImg.setBounds(
									(int)(rect2.left+30*imgRating+widthsum), (int)(rect2.top+13*imgRating), 
									(int)(rect2.left+30*imgRating+widthsum+32*imgRating), (int)(rect2.top+13*imgRating+32*imgRating));
							mImg.draw(canvas);
							widthsum+=32*imgRating;
							
							if(strsp.length>1){
								paint.getTextBounds(strsp[1], 0, strsp[1].length(), rect);
								canvas.drawText(strsp[1], rect2.left+30*imgRating+widthsum, rect2.top+37*imgRating, paint);
								widthsum += rect.right-rect.left;
							}
						}
					}
					
					
					tag.position.right = rect2.right;
					tag.position.bottom = rect2.bottom;
				}
				
			}
			else{
				Rect rect2 = new Rect();
				rect2.left = tag.position.left;
				rect2.right = rect2.left + textwidth+(int)(48*imgRating);
				rect2.top = tag.position.top;
				rect2.bottom = rect2.top + (int)(54*imgRating);
				
				mTagDrawable.setBounds(rect2);
				mTagDrawable.draw(canvas);
				
				int widthsum = 0;
				
				paint.getTextBounds(strs[0], 0, strs[0].length(), rect);
				canvas.drawText(strs[0], rect2.left+18*imgRating, rect2.top+37*imgRating, paint);		
				widthsum+=rect.right-rect.left;
				
				if(strs.length>1){
					for (int j = 1; j < strs.length; j++) {
						String[] strsp = strs[j].split("]");
						Drawable mImg = null;
						for (int k = 0; k < ResourceTaker.EMOTION_STRING_LIST.length; k++) {
							if (ResourceTaker.EMOTION_STRING_LIST[k].equals(strsp[0])){
								
								mImg = getResources().getDrawable(ResourceTaker.EMOTION_IMAGE_LIST[k]);
							}
						}
						if (mImg == null){
							mImg = getResources().getDrawable(R.drawable.icon_refresh);
						}
						mImg.setBounds(
								(int)(rect2.left+18*imgRating+widthsum), (int)(rect2.top+13*imgRating), 
								(int)(rect2.left+18*imgRating+widthsum+32*imgRating), (int)(rect2.top+13*imgRating+32*imgRating));
						mImg.draw(canvas);
						widthsum+=32*imgRating;
						
						if(strsp.length>1){
							paint.getTextBounds(strsp[1], 0, strsp[1].length(), rect);
							canvas.drawText(strsp[1], rect2.left+18*imgRating+widthsum, rect2.top+37*imgRating, paint);
							widthsum += rect.right-rect.left;
						}
					}
				}
				if(tag.type == Tag.LOCATION){
					// The rotated export places the icon 8 units right of the background,
					// bottom-anchored like the unrotated case.
					canvas.drawBitmap(bmpIconLocation, rect2.right+8*imgRating, rect2.bottom-30*imgRating, paint);
				}else{
					canvas.drawBitmap(bmpIconNormal, rect2.right+8*imgRating, rect2.bottom-20*imgRating, paint);
				}
				
				tag.position.right = rect2.right;
				tag.position.bottom = rect2.bottom;
			}
			
			
		}
		
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss"); 
		Date curDate = new Date(System.currentTimeMillis());
		// The name is built from the current time to the second, for example IMG plus
		// yyyyMMdd_HHmmss plus "_sharecard.jpg", so two exports in the same second share a name.
		String img_name = "IMG"+simpleDateFormat.format(curDate) + "_sharecard.jpg";
		String path;
		try {
			path = Utils.savePicToSdCardNorecycle(newbmp, img_name, Bitmap.CompressFormat.JPEG, 80);
		} catch (IOException e) {
			// On an IOException the exception's text is returned in place of a path, so callers
			// cannot tell a failure from a path by type alone.
			path = e.toString();
			e.printStackTrace();
		}
		
		return path;
	}

	/**
	 * Clears the list in place, which also empties a list the caller passed to setTags.
	 */
	public void removeAllTags(){
		tags.clear();
	}
	
}
