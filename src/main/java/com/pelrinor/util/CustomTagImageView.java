/*
 * Shows an image in a screen-width square and lets the user place, drag, rotate, edit and delete
 * text tags on top of it, then render everything into a saved JPEG. Touch events drive two pieces
 * of state: touchingTagIndex names the pressed tag, and drawingMode says whether a three-icon menu
 * (new tag or edit tag) is overlaid. A tap opens a menu, and the next tap is checked against that
 * menu's icon hit boxes, which are kept in points. A background thread keeps invalidating the view
 * so onDraw can animate the menus; onDraw also writes each tag's right and bottom back from its
 * measured text, and the hit tests, overlap checks and bounds checks read those values. New or
 * edited content goes to an OnTagListener, which must be set before the user picks a menu icon.
 */
package com.pelrinor.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ImageView;

import com.drameto.snack.R;
import com.drameto.snack.taker.ResourceTaker;
import com.drameto.snack.tools.Utils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The tag area is treated as a square of screenWidth by screenWidth pixels. Menu centering, drag
 * clamping, the dim overlay, the exported bitmap and checkTagValid all use screenWidth for both
 * axes.
 */
public class CustomTagImageView extends ImageView {
	//点击状态Mode定义
	private enum TouchMode {
		/**
		 * Each press sets Hold, and Move replaces it once a drag step passes the threshold.
		 * ACTION_UP treats only a press that is still in Hold as a tap (Click).
		 */
		Release, Hold, Click, LongClick, Move;
	}

	//画图模式定义
	private enum DrawingMode {
		/**
		 * None means no menu is open. NewTag and EditTag mean the matching three-icon menu is
		 * overlaid and the next tap is read against points.
		 */
		None, NewTag, EditTag;
	}

	//点击坐标&上一次坐标
	private float touchX;
	/**
	 * touchX and touchY hold where the tap that opened the new-tag menu landed. A tag created from
	 * that menu starts at this point, not where its icon was tapped.
	 */
	private float touchY;
	/**
	 * Pointer position of the press. During a drag it is updated only when a step is applied, so
	 * small sub-threshold steps add up until they pass the threshold.
	 */
	private float lastX = 0;
	private float lastY = 0;

	//当前状态
	private TouchMode touchMode;
	private DrawingMode drawingMode = DrawingMode.None;
	/**
	 * Set on detach to end the refresh thread's loop; it is volatile so that thread sees the write
	 * made on the UI thread.
	 */
	private volatile boolean detached;

	//画菜单需要的笔和各个子项的坐标/图像
	private List<Rect> points = new ArrayList<Rect>();
	/**
	 * Shared by every draw path. Each path sets its own color and text size before drawing,
	 * because earlier calls leave them changed.
	 */
	private Paint paint;
	/**
	 * Menu and tag-end icons, decoded once in init. The UnEdit pair stands in for the edit and
	 * delete icons when those actions are blocked for a location tag.
	 */
	Bitmap bmpNewLocation;
	Bitmap bmpNewNormal;
	Bitmap bmpNewPrice;
	Bitmap bmpEditRotate;
	Bitmap bmpEditEdit;
	Bitmap bmpEditDelete;
	Bitmap bmpIconLocation;
	Bitmap bmpIconNormal;
	Bitmap bmpUnEditEdit;
	Bitmap bmpUnEditDelete;
	Bitmap bmpEditTutorial;
	Bitmap bmpNewTutorial;

	//菜单动画效果需要的参量
	private long menuDuration = 200;
	/**
	 * menuDuration is how many milliseconds each menu icon takes to drop from the top edge to its
	 * row. menuBetween staggers the starts, so the middle icon begins 50 ms and the right icon 100
	 * ms after the left.
	 */
	private long menuBetween = 50;
	/**
	 * Time the current menu opened; the drop and fade animations are measured from it.
	 */
	private long startDrawingTime;

	//Bitmap
	private Bitmap mBitmap;

	//屏幕宽度适配
	int screenWidth;
	float imgRating;

	//Tag相关变量
	private List<Tag> tags = new ArrayList<Tag>();
	/**
	 * Index into tags of the pressed or selected tag, or -1 for none. It stays set while the edit
	 * menu is shown, so the menu's action applies to that tag. It is cleared after the action or
	 * when a drag ends. List order is both draw order and hit-test priority.
	 */
	private int touchingTagIndex = -1;

	//Tag类
	public class Tag {
		/**
		 * Type codes for a tag. PRICE content is drawn with a yen sign in front, and LOCATION uses
		 * its own icon and a 30-unit left inset instead of 34.
		 */
		public static final int NORMAL=101;
		public static final int PRICE=102;
		public static final int LOCATION=103;
		
		/**
		 * Only left and top are the tag's real placement. Right and bottom are recomputed from the
		 * text width by addTag and on every draw, so values written there directly are overwritten
		 * on the next frame.
		 */
		public Rect position;
		public String content;
		public String source;
		public boolean rotated = false;
		public int type=NORMAL;
	}

	//New Tag Listener
	private OnTagListener listener;

	/**
	 * While true, a tap on empty space does not open the new-tag menu; set through inputMode.
	 */
	private boolean inputBarShowing;

	//Constructor
	public CustomTagImageView(Context context) {
		// All three constructors store the context and run init, which also starts the refresh
		// thread.
		super(context);
		mContext = context;
		init();
	}

	public CustomTagImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	public CustomTagImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init();
	}

	/**
	 * Used to open the DishCamera preferences that hold the tutorial flags.
	 */
	private Context mContext;

	//Initialize
	@SuppressWarnings("deprecation")
	private void init() {
		//Get Screen Width
		WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// Width of the default display in pixels, read once at construction.
		screenWidth = display.getWidth();
		
		// Scale from a 720-pixel design width. For example, a 1080-pixel screen gives 1.5, so an
		// 82-unit gap becomes 123 pixels.
		imgRating = screenWidth / 720f;

		//生成Menu图片
		bmpNewNormal = new WeakReference<Bitmap>(((BitmapDrawable)getResources().getDrawable(R.drawable.new_tag_normal)).getBitmap()).get();
		// Each icon is taken from its BitmapDrawable resource, so each drawable must be a bitmap
		// or the cast throws.
		bmpNewPrice = new WeakReference<Bitmap>(((BitmapDrawable)getResources().getDrawable(R.drawable.new_tag_price)).getBitmap()).get();
		bmpNewLocation = new WeakReference<Bitmap>(((BitmapDrawable)getResources().getDrawable(R.drawable.new_tag_location)).getBitmap()).get();
		bmpEditDelete = new WeakReference<Bitmap>(((BitmapDrawable)getResources().getDrawable(R.drawable.edit_tag_delete)).getBitmap()).get();
		bmpEditEdit = new WeakReference<Bitmap>(((BitmapDrawable)getResources().getDrawable(R.drawable.edit_tag_edit)).getBitmap()).get();
		bmpEditRotate = new WeakReference<Bitmap>(((BitmapDrawable)getResources().getDrawable(R.drawable.edit_tag_rotate)).getBitmap()).get();

		//生成Tag底部icon
		bmpIconNormal = new WeakReference<Bitmap>(((BitmapDrawable)getResources().getDrawable(R.drawable.tag_icon_normal)).getBitmap()).get();
		bmpIconLocation = new WeakReference<Bitmap>(((BitmapDrawable)getResources().getDrawable(R.drawable.tag_icon_location)).getBitmap()).get();
		
		bmpUnEditDelete = new WeakReference<Bitmap>(((BitmapDrawable)getResources().getDrawable(R.drawable.edit_tag_undelete)).getBitmap()).get();
		bmpUnEditEdit = new WeakReference<Bitmap>(((BitmapDrawable)getResources().getDrawable(R.drawable.edit_tag_unedit)).getBitmap()).get();

		//生成画笔
		paint = new Paint();
		paint.setAntiAlias(true);

		//Start Refresh Thread
		new Thread() {
			@Override
			public void run() {
				// Counts sleep time in 5 ms steps and posts an invalidate once the count exceeds
				// 10. That happens after three sleeps (0, 5, 10, 15), giving a redraw about every
				// 15 ms plus sleep overshoot, which is what advances the menu animations.
				int wait = 0;
				// Runs until onDetachedFromWindow sets detached; init is the only place the thread
				// is started.
				while (!detached) {
					if (wait > 10) {
						postInvalidate();
						wait = 0;
					} else {
						try {
							sleep(5);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						wait += 5;
					}
				}
			}
		}.start();
	}

	/**
	 * Returns whether two rectangles overlap, comparing center distance with half the summed sizes
	 * on each axis in integer math. Example: on x, r1 0..100 and r2 50..150 have centers 50 and
	 * 100, distance 50 < (100+100)/2 = 100, so they overlap. Edges that only touch give equality
	 * and do not count.
	 */
	public boolean crossRect(Rect r1, Rect r2) {
		Log.i(getClass().getName(), "r2 : " + r2.left + "," + r2.right + "," + r2.top + "," + r2.bottom);
		if (Math.abs((r1.left + r1.right) / 2 - (r2.left + r2.right) / 2) < (r1.right + r2.right - r1.left - r2.left) / 2)
			if (Math.abs((r1.top + r1.bottom) / 2 - (r2.top + r2.bottom) / 2) < (r1.bottom + r2.bottom - r1.top - r2.top) / 2)
				return true;

		return false;
	}

	/**
	 * Sizes the tag from its text, pushes it below earlier tags it overlaps, and appends it. The
	 * caller sets position's left and top; right and bottom are overwritten here. Width uses the
	 * plain text bounds, so emoticon markup is measured as text until onDraw resizes the tag.
	 */
	public void addTag(Tag tag) {
		// Same text size the draw paths use, so the measured width matches what is drawn.
		paint.setTextSize(25 * imgRating);
		String text = tag.content;
		if(tag.type==Tag.PRICE){
			text="￥"+text;
		}
		Rect textBounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), textBounds);
		
		// A non-rotated tag is text width plus 78 units for a location tag or 82 for others, which
		// covers the leading icon and padding. A rotated tag adds 48 and draws its icon past the
		// right edge. Height is 52 units in every case.
		if (tag.rotated == false) {
			if(tag.type==Tag.LOCATION){
				Rect bounds = new Rect();
				bounds.left = tag.position.left;
				bounds.right = bounds.left + textBounds.right - textBounds.left + (int)(78 * imgRating);
				bounds.top = tag.position.top;
				bounds.bottom = bounds.top + (int)(52 * imgRating);
				
				bounds.left = tag.position.left + (int)(30 * imgRating);
				tag.position.right = bounds.right;
				tag.position.bottom = bounds.bottom;
			}else{
				Rect bounds = new Rect();
				bounds.left = tag.position.left;
				bounds.right = bounds.left + textBounds.right - textBounds.left + (int)(82 * imgRating);
				bounds.top = tag.position.top;
				bounds.bottom = bounds.top + (int)(52 * imgRating);
				
				bounds.left = tag.position.left + (int)(34 * imgRating);
				tag.position.right = bounds.right;
				tag.position.bottom = bounds.bottom;
			}
		} else {
			Rect bounds = new Rect();
			bounds.left = tag.position.left;
			bounds.right = bounds.left + textBounds.right - textBounds.left + (int)(48 * imgRating);
			bounds.top = tag.position.top;
			bounds.bottom = bounds.top + (int)(52 * imgRating);
			
			tag.position.right = bounds.right;
			tag.position.bottom = bounds.bottom;
		}
		
		// Walks existing tags newest first. For each overlapping tag whose top exceeds any top
		// seen so far, the new tag's top moves to 5 pixels below that tag. Example: overlapping a
		// tag spanning 300..352 sets top to 357.
		int lastTop = 0;
		
		for (int i = tags.size()-1; i>=0; i--) {
			Tag cTag = tags.get(i);
			if (crossRect(tag.position, cTag.position)) {
				if (cTag.position.top > lastTop) {
					tag.position.top = cTag.position.bottom + 5;
					lastTop = cTag.position.top;
				}
			}
		}
		// Appended last, so it draws on top and is hit-tested after earlier tags.
		tags.add(tag);
	}

	/**
	 * The given Rect object itself becomes the tag's position, and addTag mutates it.
	 */
	public void addTag(Rect position, String content, int type) {
		Tag nTag = new Tag();
		nTag.position = position;
		nTag.content = content;
		nTag.type=type;
		addTag(nTag);
	}

	/**
	 * Places the top-left at the square's center, for example (540, 540) on a 1080-pixel screen.
	 * The zero-size rect is then widened by addTag.
	 */
	public void addTag(String content, int type) {
		Tag nTag = new Tag();
		Rect r=new Rect();
		r.left=screenWidth/2;
		r.top=screenWidth/2;
		nTag.position = r;
		nTag.content = content;
		nTag.type=type;
		addTag(nTag);
	}

	/**
	 * Always consumes the event. A press starts Hold, moving past the threshold drags the pressed
	 * tag, and a release still in Hold is a tap whose meaning depends on drawingMode and on
	 * whether a tag was pressed.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				lastX = event.getX();
				lastY = event.getY();
				touchMode = TouchMode.Hold;
	
				// Hit-tests tags only while no menu is open, in list order, stopping at the first
				// match. With a menu open, the index from the tap that opened it is kept so the
				// menu action targets that tag.
				for (int i = 0; drawingMode == DrawingMode.None && i < tags.size(); i++) {
					Tag tag = tags.get(i);
	
					if (checkClickValid(lastX, lastY, tag.position)) {
						touchingTagIndex = i;
						break;
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				if (touchMode == TouchMode.Hold) {
					// A tap. The next statement clears custom_tag_tutorial with a synchronous
					// commit on every tap, before the branches below.
					touchMode = TouchMode.Click;
	
					//修改引导标识
					mContext.getSharedPreferences("DishCamera", mContext.MODE_PRIVATE).edit().putBoolean("custom_tag_tutorial", false).commit();
	
					// No tag was pressed. The tap either opens the new-tag menu or is read against
					// the already open new-tag menu.
					if (touchingTagIndex == -1) {
						try {
							
							Log.i(getClass().getName(), "touchTag = null");
							switch (drawingMode) {
								case None:
									Log.i(getClass().getName(), "touchTag = null, drawingMode = None ");
									
									// No menu opens while the input bar is showing; the tap only
									// clears the tutorial flag.
									if(!inputBarShowing)
										showNewTagMenu(lastX, lastY);
									break;
								case NewTag:
									Log.i(getClass().getName(), "touchTag = null, drawingMode = NewTag ");
									// The menu closes whatever was tapped, so a tap outside all
									// three icons just dismisses it. Index 0 of points is the
									// location icon, 1 the text icon and 2 the price icon.
									drawingMode = DrawingMode.None;
									if (checkClickValid(lastX, lastY, points.get(0))) {
										//位置
										boolean isoverlimited=false;
										// Only one location tag is allowed; this scan sets the
										// flag if one already exists.
										for(int i=0;i<tags.size();i++){
											Tag tag=tags.get(i);
											if(tag.type==Tag.LOCATION){
												isoverlimited=true;
											}
										}
										// At most five tags. The count check runs first, so a full
										// list reports onOverLimited even when a location tag also
										// exists.
										if(tags.size()==5){
											listener.onOverLimited();
										}else if(isoverlimited){
											listener.onLocationLimited();
										}else{
											// The new tag starts as a zero-size rect at the point
											// where the menu was opened; onDraw gives it its size.
											Rect nRect = new Rect((int)touchX, (int)touchY, (int)touchX, (int)touchY);
	
											Tag nTag = new Tag();
											nTag.position = nRect;
											nTag.type=Tag.LOCATION;
											// A one-space placeholder keeps the content non-empty,
											// so onDraw does not drop the tag before the listener
											// fills it in.
											nTag.content = " ";
											tags.add(nTag);
	
											// The tag is already in the list when the listener
											// gets it, and it is changed in place.
											listener.onNewTagInputRequired(nTag);
										
										}
	
									} else if (checkClickValid(lastX, lastY, points.get(1))) {
										//文字
										if(tags.size()==5){
											listener.onOverLimited();
										}else{
											Rect nRect = new Rect((int)touchX, (int)touchY, (int)touchX, (int)touchY);
		
											Tag nTag = new Tag();
											nTag.position = nRect;
											nTag.type=Tag.NORMAL;
											nTag.content = " ";
											tags.add(nTag);
		
											listener.onNewTagInputRequired(nTag);
										}
	
									} else if (checkClickValid(lastX, lastY, points.get(2))) {
										//价格
										if(tags.size()==5){
											listener.onOverLimited();
										}else{
											Rect nRect = new Rect((int)touchX, (int)touchY, (int)touchX, (int)touchY);
		
											Tag nTag = new Tag();
											nTag.position = nRect;
											nTag.type=Tag.PRICE;
											// Placeholder price; it is drawn with the yen prefix
											// until edited.
											nTag.content = "0";
											tags.add(nTag);
		
											listener.onNewTagInputRequired(nTag);
										}
									}
	
									//修改引导标识
									mContext.getSharedPreferences("DishCamera", mContext.MODE_PRIVATE).edit().putBoolean("new_tag_tutorial", false).commit();
									break;
								default:
									// Any other mode with no pressed tag simply closes the menu.
									drawingMode = DrawingMode.None;
									break;
							}
						} catch (Exception ex) {
							// Exceptions thrown while handling the menu, including from the
							// listener, are printed and swallowed, so the touch is still consumed.
							ex.printStackTrace();
						}
					} else {
						Log.i(getClass().getName(), "touchTag != null");
						switch (drawingMode) {
							case None:
								Log.i(getClass().getName(), "touchTag != null, drawingMode = None ");
								// Opens the edit menu for the pressed tag; touchingTagIndex stays
								// set for the next tap.
								showEditTagMenu();
								break;
							case EditTag:
								Log.i(getClass().getName(), "touchTag != null, drawingMode = EditTag ");
								// Closes the menu; the chosen action applies to
								// tags.get(touchingTagIndex).
								drawingMode = DrawingMode.None;
								if (checkClickValid(lastX, lastY, points.get(0))) {
									// Edit is ignored for a location tag when checkList is present
									// and its creadCardType is 5 or 6. drawEditTag shows the
									// greyed icons in the same case.
									if(ResourceTaker.checkList!=null && (ResourceTaker.checkList.creadCardType.intValue()==5 || ResourceTaker.checkList.creadCardType.intValue()==6 ) && tags.get(touchingTagIndex).type == Tag.LOCATION){

									}else{
										listener.onEditTagInputRequired(tags.get(touchingTagIndex));
									}
								} else if (checkClickValid(lastX, lastY, points.get(1))) {
									//旋转
									if (tags.get(touchingTagIndex).rotated) {
										tags.get(touchingTagIndex).rotated = false;
										int offset = 0;
										if(tags.get(touchingTagIndex).type==Tag.LOCATION) offset=30;
										else offset=34;
										tags.get(touchingTagIndex).position.left = tags.get(touchingTagIndex).position.right
											- offset;
									} else {
										tags.get(touchingTagIndex).rotated = true;
										int offset = 0;
										if(tags.get(touchingTagIndex).type==Tag.LOCATION) offset=30;
										else offset=34;
										tags.get(touchingTagIndex).position.left = tags.get(touchingTagIndex).position.left
											- (tags.get(touchingTagIndex).position.right - tags.get(touchingTagIndex).position.left)
											+ offset;
									}
								} else if (checkClickValid(lastX, lastY, points.get(2))) {
									//删除
									if(ResourceTaker.checkList!=null && (ResourceTaker.checkList.creadCardType.intValue()==5 || ResourceTaker.checkList.creadCardType.intValue()==6 ) && tags.get(touchingTagIndex).type == Tag.LOCATION){

									}else{
										// Later tags shift down one index; touchingTagIndex is
										// cleared just below.
										tags.remove(touchingTagIndex);
									}
								}
	
								touchingTagIndex = -1;
	
								//修改引导标识
								mContext.getSharedPreferences("DishCamera", mContext.MODE_PRIVATE).edit().putBoolean("edit_tag_tutorial", false).commit();
								break;
						}
					}
				} else {
					// A release after a drag ends it and clears the selection.
					touchMode = TouchMode.Release;
					touchingTagIndex = -1;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (touchingTagIndex != -1) {
					if (drawingMode != DrawingMode.EditTag) {
						float moveThres = 3;
						// A step counts only when both x and y moved more than 3 pixels from
						// lastX/lastY. A purely horizontal or vertical drag does not move the tag
						// until the other axis also passes 3.
						if (Math.abs(event.getX() - lastX) > moveThres && Math.abs(event.getY() - lastY) > moveThres) {
							touchMode = TouchMode.Move;
							int newLeft = (int)(tags.get(touchingTagIndex).position.left + event.getX() - lastX);
							int newTop = (int)(tags.get(touchingTagIndex).position.top + event.getY() - lastY);
	
							if (newLeft <= 0)
								newLeft = 0;
							if (newTop <= 0)
								newTop = 0;
	
							// Right and bottom come from the last draw and keep the whole tag
							// inside the square. For example, a tag 200 pixels wide on a 1080
							// screen has its left capped at 880.
							if (tags.get(touchingTagIndex).position.right + event.getX() - lastX >= screenWidth)
								newLeft = screenWidth - (tags.get(touchingTagIndex).position.right - tags.get(touchingTagIndex).position.left);
							if (tags.get(touchingTagIndex).position.bottom + event.getY() - lastY >= screenWidth)
								newTop = screenWidth - (tags.get(touchingTagIndex).position.bottom - tags.get(touchingTagIndex).position.top);
	
							// Only left and top move; onDraw recomputes right and bottom from
							// them.
							tags.get(touchingTagIndex).position.left = newLeft;
							tags.get(touchingTagIndex).position.top = newTop;
	
							lastX = event.getX();
							lastY = event.getY();
						}
					}
				}
				break;
		}
		Log.i(getClass().getName(), "touch mode = " + touchMode);
		return true;
	}

	/**
	 * Edges are inclusive. Returns true if the point lies in any given rect, and false when none
	 * is given.
	 */
	private boolean checkClickValid(float x, float y, Rect... points) {
		for (Rect rect : points) {
			if (x >= rect.left && x <= rect.right) {
				if (y >= rect.top && y <= rect.bottom) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Lays out three icon hit boxes in a row: the middle one centered, the others placed 70 units
	 * of gap plus an icon width to each side, all sharing one top. With width 1080, 120-pixel
	 * icons and rating 1.5: middle left 480, left icon 480-105-120 = 255, right icon 480+105+120 =
	 * 705.
	 */
	private void showEditTagMenu() {
		points.clear();
		//Get points
		Rect point1 = new Rect();
		Rect point2 = new Rect();
		Rect point3 = new Rect();
		
		point2.left = (screenWidth - bmpEditRotate.getWidth()) / 2;
		point1.left = point2.left - (int)(70 * imgRating) - bmpEditEdit.getWidth();
		point3.left = point2.left + (int)(70 * imgRating) + bmpEditDelete.getWidth();

		// The vertical position uses the new-price icon's height, so all three boxes share one top
		// whatever the edit icons' heights are.
		point2.top = (screenWidth - bmpNewPrice.getHeight()) / 2;
		point1.top = point2.top;
		point3.top = point2.top;

		point1.right = point1.left + bmpEditEdit.getWidth();
		point2.right = point2.left + bmpEditRotate.getWidth();
		point3.right = point3.left + bmpEditDelete.getWidth();

		point1.bottom = point1.top + bmpEditEdit.getHeight();
		point2.bottom = point2.top + bmpEditRotate.getHeight();
		point3.bottom = point3.top + bmpEditDelete.getHeight();

		points.add(point1);
		points.add(point2);
		points.add(point3);

		//Set drawing mode
		startDrawingTime = new Date().getTime();
		// Resetting the start time restarts the drop and fade animation.
		drawingMode = DrawingMode.EditTag;
	}

	/**
	 * Same layout as the edit menu but with the new-tag icons. It also stores the tap point that a
	 * created tag will start from.
	 */
	private void showNewTagMenu(float touchX, float touchY) {
		this.touchX = touchX;
		this.touchY = touchY;

		points.clear();
		//Get points
		Rect point1 = new Rect();
		Rect point2 = new Rect();
		Rect point3 = new Rect();

		point2.left = (screenWidth - bmpNewNormal.getWidth()) / 2;
		point1.left = point2.left - (int)(70 * imgRating) - bmpNewLocation.getWidth();
		point3.left = point2.left + (int)(70 * imgRating) + bmpNewNormal.getWidth();

		point2.top = (screenWidth - bmpNewNormal.getHeight()) / 2;
		point1.top = point2.top;
		point3.top = point2.top;

		point1.right = point1.left + bmpNewLocation.getWidth();
		point2.right = point2.left + bmpNewNormal.getWidth();
		point3.right = point3.left + bmpNewPrice.getWidth();

		point1.bottom = point1.top + bmpNewLocation.getHeight();
		point2.bottom = point2.top + bmpNewNormal.getHeight();
		point3.bottom = point3.top + bmpNewPrice.getHeight();

		points.add(point1);
		points.add(point2);
		points.add(point3);

		//Set drawing mode
		startDrawingTime = new Date().getTime();
		drawingMode = DrawingMode.NewTag;
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);

		// Only the first bitmap set is kept, scaled to a screenWidth square, for getImagePath.
		// Later calls change what the view shows but not mBitmap.
		if (mBitmap == null) {
			mBitmap = Bitmap.createScaledBitmap(bm, screenWidth, screenWidth, true);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Stops the refresh thread's loop.
		detached = true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Draws the image, then each tag in list order, then any open menu over them. Each tag's
		// right and bottom are written back from its measured size, so hit tests use the last
		// drawn size.
		super.onDraw(canvas);

		for (int x = 0; x < tags.size(); x++) {
			Tag tag = tags.get(x);
			
			// Tags with null or empty content are removed here, so clearing a tag's content
			// deletes it on the next frame.
			if (tag.content == null || tag.content.equals("")) {
				tags.remove(x);
				continue;
			}
			
			NinePatchDrawable dwTag;
			// The selected tag gets the highlighted frame, in its rotated or plain variant.
			if (x == touchingTagIndex) {
				dwTag = (NinePatchDrawable)getResources().getDrawable(tag.rotated ? R.drawable.tag_selected_rotate : R.drawable.tag_selected);
			} else {
				dwTag = (NinePatchDrawable)getResources().getDrawable(tag.rotated ? R.drawable.tag_normal_rotate : R.drawable.tag_normal);
			}
			paint.setColor(Color.WHITE);
			paint.setTextSize(25 * imgRating);
			
			String text = tag.content;
			if(tag.type==Tag.PRICE){
				text="￥"+text;
			}

			Rect textBounds = new Rect();
			int textLength=0;
			
			// Content may embed emoticon names as [name]. Splitting on '[' gives the plain lead
			// text, then pieces of the form name]text, and each emoticon counts 32 units of width.
			// Example: "hi[smile]you" becomes "hi" and "smile]you", then "smile" and "you", so the
			// width is w(hi) + 32 units + w(you).
			String[] strings=text.split("\\[");
			paint.getTextBounds(strings[0], 0, strings[0].length(), textBounds);
			textLength+=(textBounds.right - textBounds.left);
			if(strings.length>1){
				for(int i=1;i<strings.length;i++){
					String[] strSp=strings[i].split("]");
					textLength+=32*imgRating;
					if(strSp.length>1){
						paint.getTextBounds(strSp[1], 0, strSp[1].length(), textBounds);
						textLength+=(textBounds.right - textBounds.left);
					}
				}
			}

			// Not rotated: the icon sits at the tag's left, its top 30 units (location) or 20
			// units (others) above the bottom, and the frame starts 30 or 34 units further right.
			// Rotated: the frame starts at left and the icon sits 8 units past the right edge.
			if (tag.rotated == false) {
				if(tag.type==Tag.LOCATION){
					Rect bounds = new Rect();
					bounds.left = tag.position.left;
					bounds.right = bounds.left + textLength + (int)(78 * imgRating);
					bounds.top = tag.position.top;
					bounds.bottom = bounds.top + (int)(54 * imgRating);
					canvas.drawBitmap(bmpIconLocation, bounds.left, bounds.bottom - 30 * imgRating, paint);
					
					bounds.left = tag.position.left + (int)(30 * imgRating);
					dwTag.setBounds(bounds);
					dwTag.draw(canvas);
					
					int drawingLength=0;
					paint.getTextBounds(strings[0], 0, strings[0].length(), textBounds);
					// The text baseline is 37 units below the top, starting 30 units inside the
					// frame.
					canvas.drawText(strings[0], bounds.left + 30 * imgRating, bounds.top + 37 * imgRating, paint);
					drawingLength+=(textBounds.right - textBounds.left);
					if(strings.length>1){
						for(int i=1;i<strings.length;i++){
							String[] strSp=strings[i].split("]");
							Drawable dr=null;
							// Looks the name up in the parallel EMOTION_STRING_LIST and
							// EMOTION_IMAGE_LIST arrays. The loop does not stop early, so the last
							// match wins; an unknown name draws icon_refresh.
							for(int j=0;j<ResourceTaker.EMOTION_STRING_LIST.length;j++){
								if(ResourceTaker.EMOTION_STRING_LIST[j].equals(strSp[0])){
									dr=getResources().getDrawable(ResourceTaker.EMOTION_IMAGE_LIST[j]);
								}
							}
							if(dr==null) dr=getResources().getDrawable(R.drawable.icon_refresh);
							
							// Each emoticon is a 32-unit square, 13 units below the top, at the
							// running drawing offset.
							dr.setBounds((int)(bounds.left + 30 * imgRating+drawingLength),(int)(bounds.top + 13 * imgRating), (int)(bounds.left + 30 * imgRating+drawingLength+32*imgRating), (int)(bounds.top + 13 * imgRating+32*imgRating));
							dr.draw(canvas);
							drawingLength+=32*imgRating;
							if(strSp.length>1){
								paint.getTextBounds(strSp[1], 0, strSp[1].length(), textBounds);
								canvas.drawText(strSp[1], bounds.left + 30 * imgRating+drawingLength, bounds.top + 37 * imgRating, paint);
								drawingLength+=(textBounds.right - textBounds.left);
							}
						}
					}
					
					// Written back so hit tests, dragging and checkTagValid see the drawn size.
					tag.position.right = bounds.right;
					tag.position.bottom = bounds.bottom;
				}else{
					Rect bounds = new Rect();
					bounds.left = tag.position.left;
					bounds.right = bounds.left + textLength + (int)(82 * imgRating);
					bounds.top = tag.position.top;
					bounds.bottom = bounds.top + (int)(54 * imgRating);
					canvas.drawBitmap(bmpIconNormal, bounds.left, bounds.bottom - 20 * imgRating, paint);
					
					bounds.left = tag.position.left + (int)(34 * imgRating);
					dwTag.setBounds(bounds);
					dwTag.draw(canvas);
					
					int drawingLength=0;
					paint.getTextBounds(strings[0], 0, strings[0].length(), textBounds);
					canvas.drawText(strings[0], bounds.left + 30 * imgRating, bounds.top + 37 * imgRating, paint);
					drawingLength+=(textBounds.right - textBounds.left);
					if(strings.length>1){
						for(int i=1;i<strings.length;i++){
							String[] strSp=strings[i].split("]");
							Drawable dr=null;
							for(int j=0;j<ResourceTaker.EMOTION_STRING_LIST.length;j++){
								if(ResourceTaker.EMOTION_STRING_LIST[j].equals(strSp[0])){
									dr=getResources().getDrawable(ResourceTaker.EMOTION_IMAGE_LIST[j]);
								}
							}
							if(dr==null) dr=getResources().getDrawable(R.drawable.icon_refresh);
							
							dr.setBounds((int)(bounds.left + 30 * imgRating+drawingLength),(int)(bounds.top + 13 * imgRating), (int)(bounds.left + 30 * imgRating+drawingLength+32*imgRating), (int)(bounds.top + 13 * imgRating+32*imgRating));
							dr.draw(canvas);
							drawingLength+=32*imgRating;
							if(strSp.length>1){
								paint.getTextBounds(strSp[1], 0, strSp[1].length(), textBounds);
								canvas.drawText(strSp[1], bounds.left + 30 * imgRating+drawingLength, bounds.top + 37 * imgRating, paint);
								drawingLength+=(textBounds.right - textBounds.left);
							}
						}
					}
					
					tag.position.right = bounds.right;
					tag.position.bottom = bounds.bottom;
				}
			} else {
				Rect bounds = new Rect();
				bounds.left = tag.position.left;
				bounds.right = bounds.left + textLength + (int)(48 * imgRating);
				bounds.top = tag.position.top;
				bounds.bottom = bounds.top + (int)(54 * imgRating);
				
				dwTag.setBounds(bounds);
				dwTag.draw(canvas);
				
				int drawingLength=0;
				paint.getTextBounds(strings[0], 0, strings[0].length(), textBounds);
				// A rotated tag has no leading icon, so its text starts only 18 units inside the
				// frame.
				canvas.drawText(strings[0], bounds.left + 18 * imgRating, bounds.top + 37 * imgRating, paint);
				drawingLength+=(textBounds.right - textBounds.left);
				if(strings.length>1){
					for(int i=1;i<strings.length;i++){
						String[] strSp=strings[i].split("]");
						Drawable dr=null;
						for(int j=0;j<ResourceTaker.EMOTION_STRING_LIST.length;j++){
							if(ResourceTaker.EMOTION_STRING_LIST[j].equals(strSp[0])){
								dr=getResources().getDrawable(ResourceTaker.EMOTION_IMAGE_LIST[j]);
							}
						}
						if(dr==null) dr=getResources().getDrawable(R.drawable.icon_refresh);
						
						dr.setBounds((int)(bounds.left + 18 * imgRating+drawingLength),(int)(bounds.top + 13 * imgRating), (int)(bounds.left + 18 * imgRating+drawingLength+32*imgRating), (int)(bounds.top + 13 * imgRating+32*imgRating));
						dr.draw(canvas);
						drawingLength+=32*imgRating;
						if(strSp.length>1){
							paint.getTextBounds(strSp[1], 0, strSp[1].length(), textBounds);
							canvas.drawText(strSp[1], bounds.left + 18 * imgRating+drawingLength, bounds.top + 37 * imgRating, paint);
							drawingLength+=(textBounds.right - textBounds.left);
						}
					}
				}
				
				if(tag.type==Tag.LOCATION){
					canvas.drawBitmap(bmpIconLocation, bounds.right + 8 * imgRating, bounds.bottom - 30 * imgRating, paint);
				}else{
					canvas.drawBitmap(bmpIconNormal, bounds.right + 8 * imgRating, bounds.bottom - 20 * imgRating, paint);
				}
				
				tag.position.right = bounds.right;
				tag.position.bottom = bounds.bottom;
			}
		}

		// The menu overlay is drawn last so it covers all tags.
		if (drawingMode != null) {
			switch (drawingMode) {
				case NewTag:
					drawNewTag(canvas);
					break;
				case EditTag:
					drawEditTag(canvas);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Dims the square, redraws the selected tag above the dimming, then animates the three edit
	 * icons and their labels. touchingTagIndex must point at a tag. The tag layout mirrors
	 * onDraw's and also writes back right and bottom.
	 */
	private void drawEditTag(Canvas canvas) {
		//draw background and popup tag
		paint.setColor(Color.parseColor("#99000000"));
		canvas.drawRect(0, 0, screenWidth, screenWidth, paint);

		NinePatchDrawable dwTag = (NinePatchDrawable)getResources().getDrawable(tags.get(touchingTagIndex).rotated ? R.drawable.tag_selected_rotate : R.drawable.tag_selected);
		paint.setColor(Color.WHITE);
		paint.setTextSize(25 * imgRating);
		String text = tags.get(touchingTagIndex).content;
		if(tags.get(touchingTagIndex).type==Tag.PRICE){
			text="￥"+text;
		}
		Rect textBounds = new Rect();
		int textLength=0;
		
		String[] strings=text.split("\\[");
		paint.getTextBounds(strings[0], 0, strings[0].length(), textBounds);
		textLength+=(textBounds.right - textBounds.left);
		if(strings.length>1){
			for(int i=1;i<strings.length;i++){
				String[] strSp=strings[i].split("]");
				textLength+=32*imgRating;
				if(strSp.length>1){
					paint.getTextBounds(strSp[1], 0, strSp[1].length(), textBounds);
					textLength+=(textBounds.right - textBounds.left);
				}
			}
		}

		if (tags.get(touchingTagIndex).rotated == false) {
			if(tags.get(touchingTagIndex).type==Tag.LOCATION){
				Rect bounds = new Rect();
				bounds.left = tags.get(touchingTagIndex).position.left;
				bounds.right = bounds.left + textLength + (int)(78 * imgRating);
				bounds.top = tags.get(touchingTagIndex).position.top;
				bounds.bottom = bounds.top + (int)(52 * imgRating);
				canvas.drawBitmap(bmpIconLocation, bounds.left, bounds.bottom - 30 * imgRating, paint);
				
				bounds.left = tags.get(touchingTagIndex).position.left + (int)(30 * imgRating);
				dwTag.setBounds(bounds);
				dwTag.draw(canvas);
				
				int drawingLength=0;
				paint.getTextBounds(strings[0], 0, strings[0].length(), textBounds);
				canvas.drawText(strings[0], bounds.left + 30 * imgRating, bounds.top + 37 * imgRating, paint);
				drawingLength+=(textBounds.right - textBounds.left);
				if(strings.length>1){
					for(int i=1;i<strings.length;i++){
						String[] strSp=strings[i].split("]");
						Drawable dr=null;
						for(int j=0;j<ResourceTaker.EMOTION_STRING_LIST.length;j++){
							if(ResourceTaker.EMOTION_STRING_LIST[j].equals(strSp[0])){
								dr=getResources().getDrawable(ResourceTaker.EMOTION_IMAGE_LIST[j]);
							}
						}
						if(dr==null) dr=getResources().getDrawable(R.drawable.icon_refresh);
						
						dr.setBounds((int)(bounds.left + 30 * imgRating+drawingLength),(int)(bounds.top + 13 * imgRating), (int)(bounds.left + 30 * imgRating+drawingLength+32*imgRating), (int)(bounds.top + 13 * imgRating+32*imgRating));
						dr.draw(canvas);
						drawingLength+=32*imgRating;
						if(strSp.length>1){
							paint.getTextBounds(strSp[1], 0, strSp[1].length(), textBounds);
							canvas.drawText(strSp[1], bounds.left + 30 * imgRating+drawingLength, bounds.top + 37 * imgRating, paint);
							drawingLength+=(textBounds.right - textBounds.left);
						}
					}
				}
				
				tags.get(touchingTagIndex).position.right = bounds.right;
				tags.get(touchingTagIndex).position.bottom = bounds.bottom;
			}else{
				Rect bounds = new Rect();
				bounds.left = tags.get(touchingTagIndex).position.left;
				bounds.right = bounds.left + textLength + (int)(82 * imgRating);
				bounds.top = tags.get(touchingTagIndex).position.top;
				bounds.bottom = bounds.top + (int)(52 * imgRating);
				canvas.drawBitmap(bmpIconNormal, bounds.left, bounds.bottom - 20 * imgRating, paint);
				
				bounds.left = tags.get(touchingTagIndex).position.left + (int)(34 * imgRating);
				dwTag.setBounds(bounds);
				dwTag.draw(canvas);
				
				int drawingLength=0;
				paint.getTextBounds(strings[0], 0, strings[0].length(), textBounds);
				canvas.drawText(strings[0], bounds.left + 30 * imgRating, bounds.top + 37 * imgRating, paint);
				drawingLength+=(textBounds.right - textBounds.left);
				if(strings.length>1){
					for(int i=1;i<strings.length;i++){
						String[] strSp=strings[i].split("]");
						Drawable dr=null;
						for(int j=0;j<ResourceTaker.EMOTION_STRING_LIST.length;j++){
							if(ResourceTaker.EMOTION_STRING_LIST[j].equals(strSp[0])){
								dr=getResources().getDrawable(ResourceTaker.EMOTION_IMAGE_LIST[j]);
							}
						}
						if(dr==null) dr=getResources().getDrawable(R.drawable.icon_refresh);
						
						dr.setBounds((int)(bounds.left + 30 * imgRating+drawingLength),(int)(bounds.top + 13 * imgRating), (int)(bounds.left + 30 * imgRating+drawingLength+32*imgRating), (int)(bounds.top + 13 * imgRating+32*imgRating));
						dr.draw(canvas);
						drawingLength+=32*imgRating;
						if(strSp.length>1){
							paint.getTextBounds(strSp[1], 0, strSp[1].length(), textBounds);
							canvas.drawText(strSp[1], bounds.left + 30 * imgRating+drawingLength, bounds.top + 37 * imgRating, paint);
							drawingLength+=(textBounds.right - textBounds.left);
						}
					}
				}
				
				tags.get(touchingTagIndex).position.right = bounds.right;
				tags.get(touchingTagIndex).position.bottom = bounds.bottom;
			}
		} else {
			Rect bounds = new Rect();
			bounds.left = tags.get(touchingTagIndex).position.left;
			bounds.right = bounds.left + textLength + (int)(48 * imgRating);
			bounds.top = tags.get(touchingTagIndex).position.top;
			bounds.bottom = bounds.top + (int)(52 * imgRating);
			
			dwTag.setBounds(bounds);
			dwTag.draw(canvas);
			
			int drawingLength=0;
			paint.getTextBounds(strings[0], 0, strings[0].length(), textBounds);
			canvas.drawText(strings[0], bounds.left + 18 * imgRating, bounds.top + 37 * imgRating, paint);
			drawingLength+=(textBounds.right - textBounds.left);
			if(strings.length>1){
				for(int i=1;i<strings.length;i++){
					String[] strSp=strings[i].split("]");
					Drawable dr=null;
					for(int j=0;j<ResourceTaker.EMOTION_STRING_LIST.length;j++){
						if(ResourceTaker.EMOTION_STRING_LIST[j].equals(strSp[0])){
							dr=getResources().getDrawable(ResourceTaker.EMOTION_IMAGE_LIST[j]);
						}
					}
					if(dr==null) dr=getResources().getDrawable(R.drawable.icon_refresh);
					
					dr.setBounds((int)(bounds.left + 18 * imgRating+drawingLength),(int)(bounds.top + 13 * imgRating), (int)(bounds.left + 18 * imgRating+drawingLength+32*imgRating), (int)(bounds.top + 13 * imgRating+32*imgRating));
					dr.draw(canvas);
					drawingLength+=32*imgRating;
					if(strSp.length>1){
						paint.getTextBounds(strSp[1], 0, strSp[1].length(), textBounds);
						canvas.drawText(strSp[1], bounds.left + 18 * imgRating+drawingLength, bounds.top + 37 * imgRating, paint);
						drawingLength+=(textBounds.right - textBounds.left);
					}
				}
			}
			
			if(tags.get(touchingTagIndex).type==Tag.LOCATION){
				canvas.drawBitmap(bmpIconLocation, bounds.right + 8 * imgRating, bounds.bottom - 30 * imgRating, paint);
			}else{
				canvas.drawBitmap(bmpIconNormal, bounds.right + 8 * imgRating, bounds.bottom - 20 * imgRating, paint);
			}
			
			tags.get(touchingTagIndex).position.right = bounds.right;
			tags.get(touchingTagIndex).position.bottom = bounds.bottom;
		}

		// Icons fade in over 300 ms: alpha is elapsed/300 capped at 1, then turned into a
		// two-digit hex alpha. At 150 ms this gives 0.5, 127, "7f", color #7fFFFFFF; at 10 ms it
		// gives 8, padded to "08".
		long pastTime = new Date().getTime() - startDrawingTime;

		//draw light up
		float alpha = pastTime / 300f;
		if (alpha >= 1)
			alpha = 1;
		String hexString = Integer.toHexString((int)(alpha * 255));
		if (hexString.length() == 1)
			hexString = "0" + hexString;
		paint.setColor(Color.parseColor("#" + hexString + "FFFFFF"));

		//Draw Left
		float y = (pastTime / (float)menuDuration) * points.get(0).top;
		// Each icon drops from y = 0 to its row top over menuDuration. For example, a row top of
		// 480 with 100 ms elapsed gives y = 240, and y reaches 480 at 200 ms.
		if (y >= points.get(0).top)
			y = points.get(0).top;
		// Greyed icons show the same creadCardType 5 or 6 location case in which the edit and
		// delete taps are ignored.
		if(ResourceTaker.checkList!=null && (ResourceTaker.checkList.creadCardType.intValue()==5 || ResourceTaker.checkList.creadCardType.intValue()==6 ) && tags.get(touchingTagIndex).type == Tag.LOCATION){
			canvas.drawBitmap(bmpUnEditEdit, points.get(0).left, y, paint);
		}else{
			canvas.drawBitmap(bmpEditEdit, points.get(0).left, y, paint);
		}
		

		//Draw top
		if (pastTime >= menuBetween) {
			// The middle icon appears only after 50 ms and measures its drop from that moment.
			y = ((pastTime - menuBetween) / (float)menuDuration) * points.get(1).top;
			if (y >= points.get(1).top)
				y = points.get(1).top;
			canvas.drawBitmap(bmpEditRotate, points.get(1).left, y, paint);
		}

		//Draw right
		if (pastTime >= menuBetween * 2) {
			y = ((pastTime - menuBetween * 2) / (float)menuDuration) * points.get(2).top;
			if (y >= points.get(2).top)
				y = points.get(2).top;
			if(ResourceTaker.checkList!=null && (ResourceTaker.checkList.creadCardType.intValue()==5 || ResourceTaker.checkList.creadCardType.intValue()==6) && tags.get(touchingTagIndex).type == Tag.LOCATION){
				canvas.drawBitmap(bmpUnEditDelete, points.get(2).left, y, paint);
			}else{
				canvas.drawBitmap(bmpEditDelete, points.get(2).left, y, paint);
			}
		}

		//Draw text
		paint.setTextSize(28 * imgRating);
		// Labels are placed at fixed design coordinates scaled by imgRating, not at the computed
		// icon positions.
		canvas.drawText("编辑", 142 * imgRating, 465 * imgRating, paint);
		canvas.drawText("旋转", 332 * imgRating, 465 * imgRating, paint);
		canvas.drawText("删除", 520 * imgRating, 465 * imgRating, paint);
	}

	/**
	 * Sets the single listener used for new-tag, edit and limit callbacks, replacing any earlier
	 * one.
	 */
	public void setOnNewTagListener(OnTagListener listener) {
		this.listener = listener;
	}

	/**
	 * Same dim, fade and staggered drop as drawEditTag but with the new-tag icons; no tag is
	 * redrawn because none is selected.
	 */
	private void drawNewTag(Canvas canvas) {
		//draw background
		paint.setColor(Color.parseColor("#99000000"));
		canvas.drawRect(0, 0, screenWidth, screenWidth, paint);

		//draw popup icons
		long pastTime = new Date().getTime() - startDrawingTime;
		
		//alpha
		float alpha = pastTime / 300f;
		if (alpha >= 1)
			alpha = 1;
		String hexString = Integer.toHexString((int)(alpha * 255));
		if (hexString.length() == 1)
			hexString = "0" + hexString;
		paint.setColor(Color.parseColor("#" + hexString + "FFFFFF"));
		
		//Draw Left
		float y = (pastTime / (float)menuDuration) * points.get(0).top;
		if (y >= points.get(0).top)
			y = points.get(0).top;
		canvas.drawBitmap(bmpNewLocation, points.get(0).left, y, paint);

		//Draw top
		if (pastTime >= menuBetween) {
			y = ((pastTime - menuBetween) / (float)menuDuration) * points.get(1).top;
			if (y >= points.get(1).top)
				y = points.get(1).top;
			canvas.drawBitmap(bmpNewNormal, points.get(1).left, y, paint);
		}

		//Draw right
		if (pastTime >= menuBetween * 2) {
			y = ((pastTime - menuBetween * 2) / (float)menuDuration) * points.get(2).top;
			if (y >= points.get(2).top)
				y = points.get(2).top;
			canvas.drawBitmap(bmpNewPrice, points.get(2).left, y, paint);
		}

		//Draw text
		paint.setTextSize(28 * imgRating);
		canvas.drawText("位置", 142 * imgRating, 465 * imgRating, paint);
		canvas.drawText("文字", 332 * imgRating, 465 * imgRating, paint);
		canvas.drawText("价格", 520 * imgRating, 465 * imgRating, paint);

		//Draw New Tag Tutorial
		if (mContext.getSharedPreferences("DishCamera", mContext.MODE_PRIVATE).getBoolean("new_tag_tutorial", true)) {
			//Draw Tutorial
			NinePatchDrawable dwTutorial = (NinePatchDrawable)getResources().getDrawable(R.drawable.new_tag_tutorial);
			// The tutorial bubble is drawn while new_tag_tutorial is true (true when absent), in a
			// fixed box from 94 to 570 by 491 to 591 units.
			Rect bounds = new Rect();
			bounds.left = (int)(94 * imgRating);
			bounds.top = (int)(491 * imgRating);
			bounds.right = (int)(570 * imgRating);
			bounds.bottom = (int)(591 * imgRating);
			dwTutorial.setBounds(bounds);
			dwTutorial.draw(canvas);

			//Draw Text
			paint.setColor(Color.parseColor("#5D563A"));
			// Darker text color so the hint is readable on the bubble.
			canvas.drawText("使用位置标签可以标记餐厅信息哦", 116 * imgRating, 560 * imgRating, paint);

			// apply() updates the in-memory preferences at once, so later frames read false.
			mContext.getSharedPreferences("DishCamera", mContext.MODE_PRIVATE).edit().putBoolean("new_tag_tutorial", false).apply();
		}
	}

	/**
	 * Returns the live list, not a copy, so changes by the caller affect what is drawn and
	 * exported.
	 */
	public List<Tag> getAllTags() {
		return tags;
	}

	/**
	 * Renders the tags onto a copy of the scaled image and saves it as a JPEG at quality 80.
	 * setImageBitmap must have been called first so mBitmap exists. Returns the path from
	 * Utils.savePicToSdCard, or an empty string if it throws IOException. The layout matches
	 * onDraw, including the highlighted frame for touchingTagIndex.
	 */
	public String getImagePath() {
		// A mutable ARGB_8888 copy lets the canvas draw on it and leaves mBitmap unchanged for
		// later exports.
		Bitmap bmpOut = mBitmap.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(bmpOut);

		for (int x = 0; x < tags.size(); x++) {
			Tag tag = tags.get(x);

			NinePatchDrawable dwTag;
			if (x == touchingTagIndex) {
				dwTag = (NinePatchDrawable)getResources().getDrawable(tag.rotated ? R.drawable.tag_selected_rotate : R.drawable.tag_selected);
			} else {
				dwTag = (NinePatchDrawable)getResources().getDrawable(tag.rotated ? R.drawable.tag_normal_rotate : R.drawable.tag_normal);
			}
			paint.setColor(Color.WHITE);
			paint.setTextSize(25 * imgRating);
			String text = tag.content;
			if(tag.type==Tag.PRICE){
				text="￥"+text;
			}
			
			Rect textBounds = new Rect();
			int textLength=0;
			
			String[] strings=text.split("\\[");
			paint.getTextBounds(strings[0], 0, strings[0].length(), textBounds);
			textLength+=(textBounds.right - textBounds.left);
			if(strings.length>1){
				for(int i=1;i<strings.length;i++){
					String[] strSp=strings[i].split("]");
					textLength+=32*imgRating;
					if(strSp.length>1){
						paint.getTextBounds(strSp[1], 0, strSp[1].length(), textBounds);
						textLength+=(textBounds.right - textBounds.left);
					}
				}
			}
			
			if (tag.rotated == false) {
				if(tag.type==Tag.LOCATION){
					Rect bounds = new Rect();
					bounds.left = tag.position.left;
					bounds.right = bounds.left + textLength + (int)(78 * imgRating);
					bounds.top = tag.position.top;
					bounds.bottom = bounds.top + (int)(52 * imgRating);
					canvas.drawBitmap(bmpIconLocation, bounds.left, bounds.bottom - 30 * imgRating, paint);
					
					bounds.left = tag.position.left + (int)(30 * imgRating);
					dwTag.setBounds(bounds);
					dwTag.draw(canvas);
					
					int drawingLength=0;
					paint.getTextBounds(strings[0], 0, strings[0].length(), textBounds);
					canvas.drawText(strings[0], bounds.left + 30 * imgRating, bounds.top + 37 * imgRating, paint);
					drawingLength+=(textBounds.right - textBounds.left);
					if(strings.length>1){
						for(int i=1;i<strings.length;i++){
							String[] strSp=strings[i].split("]");
							Drawable dr=null;
							for(int j=0;j<ResourceTaker.EMOTION_STRING_LIST.length;j++){
								if(ResourceTaker.EMOTION_STRING_LIST[j].equals(strSp[0])){
									dr=getResources().getDrawable(ResourceTaker.EMOTION_IMAGE_LIST[j]);
								}
							}
							if(dr==null) dr=getResources().getDrawable(R.drawable.icon_refresh);
							
							dr.setBounds((int)(bounds.left + 30 * imgRating+drawingLength),(int)(bounds.top + 13 * imgRating), (int)(bounds.left + 30 * imgRating+drawingLength+32*imgRating), (int)(bounds.top + 13 * imgRating+32*imgRating));
							dr.draw(canvas);
							drawingLength+=32*imgRating;
							if(strSp.length>1){
								paint.getTextBounds(strSp[1], 0, strSp[1].length(), textBounds);
								canvas.drawText(strSp[1], bounds.left + 30 * imgRating+drawingLength, bounds.top + 37 * imgRating, paint);
								drawingLength+=(textBounds.right - textBounds.left);
							}
						}
					}
					
					tag.position.right = bounds.right;
					tag.position.bottom = bounds.bottom;
				}else{
					Rect bounds = new Rect();
					bounds.left = tag.position.left;
					bounds.right = bounds.left + textLength + (int)(82 * imgRating);
					bounds.top = tag.position.top;
					bounds.bottom = bounds.top + (int)(52 * imgRating);
					canvas.drawBitmap(bmpIconNormal, bounds.left, bounds.bottom - 20 * imgRating, paint);
					
					bounds.left = tag.position.left + (int)(34 * imgRating);
					dwTag.setBounds(bounds);
					dwTag.draw(canvas);
					
					int drawingLength=0;
					paint.getTextBounds(strings[0], 0, strings[0].length(), textBounds);
					canvas.drawText(strings[0], bounds.left + 30 * imgRating, bounds.top + 37 * imgRating, paint);
					drawingLength+=(textBounds.right - textBounds.left);
					if(strings.length>1){
						for(int i=1;i<strings.length;i++){
							String[] strSp=strings[i].split("]");
							Drawable dr=null;
							for(int j=0;j<ResourceTaker.EMOTION_STRING_LIST.length;j++){
								if(ResourceTaker.EMOTION_STRING_LIST[j].equals(strSp[0])){
									dr=getResources().getDrawable(ResourceTaker.EMOTION_IMAGE_LIST[j]);
								}
							}
							if(dr==null) dr=getResources().getDrawable(R.drawable.icon_refresh);
							
							dr.setBounds((int)(bounds.left + 30 * imgRating+drawingLength),(int)(bounds.top + 13 * imgRating), (int)(bounds.left + 30 * imgRating+drawingLength+32*imgRating), (int)(bounds.top + 13 * imgRating+32*imgRating));
							dr.draw(canvas);
							drawingLength+=32*imgRating;
							if(strSp.length>1){
								paint.getTextBounds(strSp[1], 0, strSp[1].length(), textBounds);
								canvas.drawText(strSp[1], bounds.left + 30 * imgRating+drawingLength, bounds.top + 37 * imgRating, paint);
								drawingLength+=(textBounds.right - textBounds.left);
							}
						}
					}
					
					tag.position.right = bounds.right;
					tag.position.bottom = bounds.bottom;
				}
			} else {
				Rect bounds = new Rect();
				bounds.left = tag.position.left;
				bounds.right = bounds.left + textLength + (int)(48 * imgRating);
				bounds.top = tag.position.top;
				bounds.bottom = bounds.top + (int)(52 * imgRating);
				
				dwTag.setBounds(bounds);
				dwTag.draw(canvas);
				
				int drawingLength=0;
				paint.getTextBounds(strings[0], 0, strings[0].length(), textBounds);
				canvas.drawText(strings[0], bounds.left + 18 * imgRating, bounds.top + 37 * imgRating, paint);
				drawingLength+=(textBounds.right - textBounds.left);
				if(strings.length>1){
					for(int i=1;i<strings.length;i++){
						String[] strSp=strings[i].split("]");
						Drawable dr=null;
						for(int j=0;j<ResourceTaker.EMOTION_STRING_LIST.length;j++){
							if(ResourceTaker.EMOTION_STRING_LIST[j].equals(strSp[0])){
								dr=getResources().getDrawable(ResourceTaker.EMOTION_IMAGE_LIST[j]);
							}
						}
						if(dr==null) dr=getResources().getDrawable(R.drawable.icon_refresh);
						
						dr.setBounds((int)(bounds.left + 18 * imgRating+drawingLength),(int)(bounds.top + 13 * imgRating), (int)(bounds.left + 18 * imgRating+drawingLength+32*imgRating), (int)(bounds.top + 13 * imgRating+32*imgRating));
						dr.draw(canvas);
						drawingLength+=32*imgRating;
						if(strSp.length>1){
							paint.getTextBounds(strSp[1], 0, strSp[1].length(), textBounds);
							canvas.drawText(strSp[1], bounds.left + 18 * imgRating+drawingLength, bounds.top + 37 * imgRating, paint);
							drawingLength+=(textBounds.right - textBounds.left);
						}
					}
				}
				
				if(tag.type==Tag.LOCATION){
					canvas.drawBitmap(bmpIconLocation, bounds.right + 8 * imgRating, bounds.bottom - 30 * imgRating, paint);
				}else{
					canvas.drawBitmap(bmpIconNormal, bounds.right + 8 * imgRating, bounds.bottom - 20 * imgRating, paint);
				}
				tag.position.right = bounds.right;
				tag.position.bottom = bounds.bottom;
			}
		}

		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss");
		// The name is IMG, then a yyyyMMdd_HHmmss timestamp, then _share.jpg.
		String pictureName = "IMG" + df.format(new Date()) + "_share.jpg";
		String path="";
		try {
			path = Utils.savePicToSdCard(bmpOut, pictureName, Bitmap.CompressFormat.JPEG, 80);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return path;
	}
	
	/**
	 * True when every tag's rect lies inside the 0..screenWidth square, edges included; an empty
	 * list is valid. It relies on right and bottom from the last draw.
	 */
	public boolean checkTagValid(){
		for(Tag t:tags){
			Rect r=t.position;
			if(r.left<0 || r.top<0 || r.right>screenWidth || r.bottom>screenWidth) return false;
		}
		
		return true;
	}

	/**
	 * Called with true while an input bar is shown, to stop taps on empty space from opening the
	 * new-tag menu.
	 */
	public void inputMode(boolean show) {
		this.inputBarShowing = show;
	}

	/**
	 * Callbacks fired by taps. onNewTagInputRequired gets a placeholder tag already in the list,
	 * and onEditTagInputRequired the selected tag. onOverLimited fires when five tags exist, and
	 * onLocationLimited when a second location tag is requested.
	 */
	public interface OnTagListener {
		void onNewTagInputRequired(Tag tag);

		void onEditTagInputRequired(Tag tag);
		
		void onOverLimited();
		
		void onLocationLimited();
	}
}
