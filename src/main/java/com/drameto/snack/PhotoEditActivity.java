/*
 * Shows a chosen photo in a square, zoomable view under a frame overlay read from the
 * frame_data.json asset, lets the user pick a frame page, an icon and a caption, then crops,
 * composes and saves the framed picture. onCreate reads the intent extras, decodes and rotates the
 * photo, loads the pages and builds the thumbnail strip, then calls setUpPreviewItem to lay out
 * the overlay. Overlay positions come from a 1200-unit design space scaled to the screen. Picking
 * an icon hands the per-page arrays to IconChoiceActivity and finishes, so the next onCreate reads
 * them back from extras. SaveTask turns the visible region into a 1200-pixel image, draws the same
 * elements at their design coordinates, saves it, and routes on by mode.
 */
package com.drameto.snack;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.pelrinor.util.CustomPopupDialog;
import com.pelrinor.util.CustomPopupNoButton;
import com.pelrinor.util._AbstractActivity;
import com.drameto.snack.db.Backgrounds;
import com.drameto.snack.db.Draft;
import com.drameto.snack.db.DraftImage;
import com.drameto.snack.service.UploadService;
import com.drameto.snack.taker.ResourceTaker;
import com.drameto.snack.tools.Utils;
import com.drameto.snack.ui.photo.PhotoView;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Per-page state lives in parallel arrays indexed by page number, the same index used into pages
 * and into the frame strip's children.
 */
public class PhotoEditActivity extends _AbstractActivity {
    public static final String TAG = "PhotoEditActivity";
    private AQuery aQuery;

    private PhotoView photoView;

    /**
     * Each entry is itself a JSON array of element objects with x, y, width, height and type, plus
     * optional keys such as id, color, size, format, align, orientation, shadow and background.
     */
    private JSONArray pages;
    private int currentPage;

    private String originPicPath;
    private String filePath;
    /**
     * Holds -1 when the intent carries no "pic_id"; any other value becomes the id of the saved
     * DraftImage.
     */
    private int reviewPicId;

    /**
     * Screen width divided by 1200, mapping design coordinates to view pixels; on a
     * 1080-pixel-wide screen this is 0.9, so an element at x = 100 gets a 90-pixel margin.
     */
    private float scale;

    /**
     * Preview bitmap decoded as RGB_565 and recycled in onDestroy.
     */
    private Bitmap origin;

    private Paint picPaint;
    /**
     * Text paints used only when drawing into the saved bitmap; cutAndSavePic overwrites their
     * color and size per element.
     */
    private Paint namePaint;
    private Paint timePaint;

    private LayoutInflater inflater;
    private PopupWindow inputPopup;
    private EditText inputer;
    private InputMethodManager imm;
    /**
     * Container inside the popup; its tag holds the page whose caption is being edited.
     */
    private View inputCnt;

    /**
     * Screen densityDpi, used in the preview text size formula and as inDensity when decoding
     * element drawables for the saved image.
     */
    private int densityInt;

    private Draft draft;
    /**
     * Blocks a second SaveTask while one runs; onPostExecute sets it back to false.
     */
    private boolean isSaving = false;

    /**
     * Mode flags read from the intent; they decide whether the frame strip is shown, the saved
     * size and where control goes after saving.
     */
    private boolean editBusinessCard;
    private boolean editUseravatar;

    private boolean editBackground;
    /**
     * Set from the EXIF orientation; stays 0 unless the tag is one of the three plain rotations.
     */
    private int rotationAngle = 0;

    /**
     * Icon chosen per page, as an offset from frame_element_0; 0 means none chosen, and
     * setUpPreviewItem replaces it with the element's default id.
     */
    private int[] elementPicId;
    private String[] elementComments;

    /**
     * True when the user typed the caption on that page; the popup prefills its text only in that
     * case.
     */
    private boolean[] isCommentEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        aQuery = new AQuery(this);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        inflater = LayoutInflater.from(this);
        setContentView(R.layout.activity_photo_edit);

        // -1 marks a photo that is not a review of an existing draft image.
        reviewPicId = getIntent().getIntExtra("pic_id", -1);
        originPicPath = getIntent().getStringExtra("origin_pic");
        editBusinessCard = getIntent().getBooleanExtra("sel_business_photo", false);
        editUseravatar = getIntent().getBooleanExtra("sel_userinfo_photo", false);
        editBackground = getIntent().getBooleanExtra("background_photo", false);

        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Loaded here and written back in onPostExecute.
        draft = Utils.getDraft(this);

        BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 stores 2 bytes per pixel instead of 4, halving preview memory.
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        densityInt = metrics.densityDpi;
        scale = metrics.widthPixels / 1200f;

        picPaint = new Paint();
        picPaint.setAntiAlias(true);

        namePaint = new Paint();
        namePaint.setTextSize(110f);
        namePaint.setColor(Color.WHITE);
        namePaint.setShadowLayer(2, 1, 1, Color.BLACK);

        timePaint = new Paint();
        timePaint.setTextSize(40f);
        timePaint.setColor(Color.WHITE);
        timePaint.setShadowLayer(2, 1, 1, Color.BLACK);

        // BitmapFactory does not apply EXIF orientation, so the tag is read separately below.
        origin = BitmapFactory.decodeFile(originPicPath, options);
		try {
			ExifInterface exif = new ExifInterface(originPicPath);
			String orientString = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
			// A missing tag counts as normal orientation and leaves the angle at 0.
			int orientation = -1;
			if (orientString != null){
				orientation = Integer.parseInt(orientString);
			} else{
				orientation = ExifInterface.ORIENTATION_NORMAL;
			}

			// Mirrored and transposed orientations match none of these checks, so they also leave
			// the angle at 0.
			if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
				rotationAngle = 90;
			if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
				rotationAngle = 180;
			if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
				rotationAngle = 270;
			Log.i(getClass().getName(), "roatation:" + rotationAngle);
		} catch (IOException e) {
			e.printStackTrace();
		}

        //处理横图
        int width = origin.getWidth();
        int height = origin.getHeight();
        // Rotation is applied only when the decoded width exceeds the height; cutAndSavePic
        // repeats this check so preview and saved pixels line up. A 4000x3000 image tagged
        // ROTATE_90 becomes 3000x4000.
        if(width > height){
            Matrix matrix = new Matrix();
            matrix.reset();
            matrix.setRotate(rotationAngle);
            origin = Bitmap.createBitmap(origin ,0 ,0 , origin.getWidth(), origin.getHeight(), matrix, true);
        }
        photoView = (PhotoView) findViewById(R.id.dish_base_pic);
        // A square view, screen width on both sides, makes the region later cropped from the photo
        // square as well.
        photoView.setLayoutParams(new FrameLayout.LayoutParams(metrics.widthPixels, metrics.widthPixels));

        aQuery.id(R.id.dish_base_pic).image(origin);

        aQuery.id(R.id.back_btn).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        aQuery.id(R.id.next_btn).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps while saving are ignored until onPostExecute resets the flag.
                if(!isSaving){
                    showLoadingDialog(R.string.photo_edit_des);
                    isSaving = true;
                    new SaveTask().execute();
                }
            }
        });

        // Starts as an empty array so pages is never null if reading the asset throws.
        pages = new JSONArray();
        try {
            InputStream is = getAssets().open("frame_data.json");
            // Reads the asset into a buffer sized by available() and parses it as the page array.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            String text = new String(buffer);
            pages = new JSONArray(text);
            // Arrays are sized to the page count; default_comments is indexed by page, so it needs
            // at least one entry per page.
            elementPicId = new int[pages.length()];
            elementComments = getResources().getStringArray(R.array.default_comments);
            isCommentEdit = new boolean[pages.length()];
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Present when returning from IconChoiceActivity; these arrays replace the defaults built
        // above.
        if(getIntent().hasExtra("sel_icons")){
            elementPicId = getIntent().getIntArrayExtra("sel_icons");
        }

        if(getIntent().hasExtra("sel_comments")){
            elementComments = getIntent().getStringArrayExtra("sel_comments");
        }

        // A sel_page of -1 falls back to page 0 without marking its caption as edited; any other
        // page is marked edited.
        currentPage = getIntent().getIntExtra("sel_page", 0);

        if (currentPage == -1){
            currentPage = 0;
        } else {
            isCommentEdit[currentPage] = true;
        }

        // Removed once applied, so the extras forwarded later through getIntent() do not carry it
        // again.
        if (getIntent().hasExtra("comment_text")){
            elementComments[currentPage] = getIntent().getStringExtra("comment_text");
            getIntent().removeExtra("comment_text");
        }
        // Overwrites the current page's icon; the default 0 lets setUpPreviewItem pick the
        // element's own id.
        elementPicId[currentPage] = getIntent().getIntExtra("sel_icon", 0);
        // The popup is focusable so its EditText takes input, and ADJUST_RESIZE keeps the box
        // above the keyboard.
        inputPopup = new PopupWindow(setupInputPopup(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        inputPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        // Business card, avatar and background modes all use page 0 only and build no frame strip.
        if (editBusinessCard) {
            currentPage = 0;
            try {
                setUpPreviewItem((FrameLayout) findViewById(R.id.frame_layout), currentPage, pages.getJSONArray(currentPage));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if(editUseravatar || editBackground){
            currentPage = 0;
            try {
                setUpPreviewItem((FrameLayout) findViewById(R.id.frame_layout), currentPage, pages.getJSONArray(currentPage));
            } catch(Exception e){
                e.printStackTrace();
            }
        } else{
            // Default mode: one strip item per page, all showing the same thumbnail bitmap under
            // that page's frame thumbnail.
            ViewGroup framesLayout = (ViewGroup) findViewById(R.id.frames_layout);
            LayoutInflater inflater = LayoutInflater.from(this);
            BitmapFactory.Options options1 = new BitmapFactory.Options();
            options1.inPreferredConfig = Bitmap.Config.RGB_565;
            options1.outHeight = 100;
            options1.outWidth = 100;
            Bitmap baseImage = BitmapFactory.decodeFile(originPicPath, options1);
            for (int i = 0; i < pages.length(); i++) {
                ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.item_frame, null, false);
                assert viewGroup != null;
                viewGroup.findViewById(R.id.frame_full).setOnTouchListener(new View.OnTouchListener() {       // 防止events穿透
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return true;
                    }
                });
                // The tag carries the page index read back in the click listener.
                viewGroup.findViewById(R.id.frame_image).setTag(i);
                AQuery aQuery1 = new AQuery(viewGroup);
                aQuery1.id(R.id.frame_base_image).image(baseImage);
                // Page 0 shows the bare photo; page i shows frame_thumb_1 + i - 1, so page 3 uses
                // frame_thumb_1 + 2.
                if (i > 0) {
                    // frame thumbnails are consecutive drawable ids
                    aQuery1.id(R.id.frame_image).image(R.drawable.frame_thumb_1 + i - 1);
                }
                viewGroup.findViewById(R.id.frame_image).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int page = (Integer) v.getTag();
                        // Tapping the page already shown does nothing; otherwise the marker moves
                        // and the overlay is rebuilt.
                        if (page != currentPage) {
                            showFrameSelIcon(currentPage, page);
                            currentPage = (Integer) v.getTag();
                            try {
                                setUpPreviewItem((FrameLayout) findViewById(R.id.frame_layout), currentPage, pages.getJSONArray(currentPage));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // Child index equals page index because items are added to framesLayout in
                    // page order.
                    private void showFrameSelIcon(int currentPage, int page) {
                        framesLayout.getChildAt(currentPage).findViewById(R.id.frame_sel_tag).setVisibility(View.GONE);
                        framesLayout.getChildAt(page).findViewById(R.id.frame_sel_tag).setVisibility(View.VISIBLE);
                    }
                });
                framesLayout.addView(viewGroup);
            }
            // Marks the starting page, which may come from sel_page, once all items exist.
            framesLayout.getChildAt(currentPage).findViewById(R.id.frame_sel_tag).setVisibility(View.VISIBLE);
            try {
                setUpPreviewItem((FrameLayout) findViewById(R.id.frame_layout), currentPage, pages.getJSONArray(currentPage));
            } catch(Exception e){
                e.printStackTrace();
            }
        }

        // The flag is committed before the intro is shown, so the intro appears only on the first
        // visit.
        if(sharedPreferences.getBoolean("photo_edit_first_use", true)){
            sharedPreferences.edit().putBoolean("photo_edit_first_use", false).commit();
            showIntro(metrics);
        }
    }

    /**
     * Places the intro text in whatever height remains after the title bar, the square photo and a
     * 110dp bottom bar. On a 1080x1920 screen with a 144-pixel title bar and density 3, the height
     * is 1920 - 144 - 330 - 1080 = 366. That is above 70, so the text sits in the bottom layout
     * with a top margin of (366 - 30) / 2 = 168. Otherwise it overlays the photo's bottom edge on
     * a translucent band 70dp tall.
     */
    private void showIntro(DisplayMetrics metrics){
        int top = getResources().getDimensionPixelSize(R.dimen.title_bar_height);
        int mid = metrics.widthPixels;
        int bottom = (int) (110 * metrics.density);
        int height = metrics.heightPixels - top - bottom - mid;

        TextView introText = new TextView(this);
        introText.setText(R.string.photo_edit_intro_text);
        introText.setTextColor(Color.WHITE);
        introText.setTextSize(15);
        if(height > 70){
            introText.setGravity(Gravity.CENTER);
            FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            flp.gravity = Gravity.TOP;
            flp.setMargins(0, (height - 30) / 2, 0, 0);
            introText.setLayoutParams(flp);
            ((ViewGroup) findViewById(R.id.edit_bottom_layout)).addView(introText);
        } else{
            introText.setGravity(Gravity.CENTER);
            FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(70 * metrics.density));
            flp.gravity = Gravity.BOTTOM;
            flp.setMargins(0, (height - 30) / 2, 0, 0);
            introText.setBackgroundColor(Color.parseColor("#55000000"));
            introText.setLayoutParams(flp);
            ((ViewGroup) findViewById(R.id.dish_pic)).addView(introText);
        }
    }

    /**
     * Builds the caption popup once. Tapping outside the input container dismisses it, and
     * confirming writes the text into the page state.
     */
    private View setupInputPopup() {
        View view = inflater.inflate(R.layout.popup_edit_box, null, false);
        AQuery aQuery = new AQuery(view);
        assert view != null;
        inputer = (EditText) view.findViewById(R.id.text_input);
        aQuery.id(R.id.pop_container).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputPopup.dismiss();
            }
        });
        inputCnt = view.findViewById(R.id.dish_input_container);
        aQuery.id(R.id.input_confirm_btn).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The caption view and page index are stored as tags by the caption's click
                // listener before the popup opens.
                TextView text = (TextView) v.getTag();
                int page = (Integer) inputCnt.getTag();

                // Empty input restores that page's default caption and clears its edited flag;
                // anything else is stored as typed.
                if(inputer.getText().toString().equals("")) {
                    isCommentEdit[page] = false;
                    elementComments[page] = getResources().getStringArray(R.array.default_comments)[page];
                }else {
                    isCommentEdit[page] = true;
                    elementComments[page] = inputer.getText().toString();
                }
                text.setText(elementComments[page]);

                PhotoEditActivity.this.aQuery.id(R.id.text_input).text("");
                inputPopup.dismiss();

                // The keyboard is hidden explicitly, because the popup asks for it to stay
                // visible.
                imm.hideSoftInputFromWindow(inputCnt.getWindowToken(), 0);
            }
        });
        return view;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Clears the container and adds one view per element of the page: type 0 a fixed image, 1 a
     * tappable icon, 2 the current date as text, 3 the tappable caption. Size and margins are
     * multiplied by scale. An exception skips only the element that raised it.
     */
    private void setUpPreviewItem(FrameLayout container, final int page, JSONArray elements) {
        container.removeAllViews();
        for (int i = 0; i < elements.length(); i++) {
            try {
                JSONObject element = elements.getJSONObject(i);
                // With scale 0.9, an element 400 wide at x = 100 becomes a 360-pixel view with a
                // 90-pixel left margin.
                int width = (int) (element.getInt("width") * scale);
                int height = (int) (element.getInt("height") * scale);
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
                layoutParams.setMargins((int) (element.getInt("x") * scale), (int) (element.getInt("y") * scale), 0, 0);
                layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
                int type = element.getInt("type");
                if (type == 0) {
                    ImageView imageView = new ImageView(this);
                    imageView.setLayoutParams(layoutParams);
                    // element icons are consecutive drawable ids
                    if (element.has("background")) {
                        // The "background" key stretches the drawable to the view bounds instead
                        // of setting it as the image.
                        imageView.setBackgroundResource(R.drawable.frame_element_0 + element.getInt("id"));
                    } else {
                        imageView.setImageResource(R.drawable.frame_element_0 + element.getInt("id"));
                    }
                    container.addView(imageView);
                } else if (type == 1) {
                    final ImageView imageView = new ImageView(this);
                    imageView.setLayoutParams(layoutParams);
                    // On first display the page takes the icon id given by the frame data.
                    if(elementPicId[page] == 0) {
                        elementPicId[page] = element.getInt("id");
                    }
                    // Id 13 is replaced by one of ids 13 to 16 according to Utils.getTimeType,
                    // unless id 13 was chosen explicitly through sel_icon. A time type outside 1
                    // to 4 leaves the view empty and the id at 13.
                    if(elementPicId[page] == 13) {
                        if(getIntent().getIntExtra("sel_icon", 0) == 13){
                            imageView.setImageResource(R.drawable.indicator_bg_bottom);
                        } else{
                            long nowtime = new Date().getTime();

                            switch (Utils.getTimeType(new Date(nowtime))) {
                                case 1:
                                    imageView.setImageResource(R.drawable.indicator_bg_bottom);
                                    elementPicId[page] = 13;
                                    break;
                                case 2:
                                    imageView.setImageResource(R.drawable.indicator_bg_top);
                                    elementPicId[page] = 14;
                                    break;
                                case 3:
                                    imageView.setImageResource(R.drawable.input_bar_bg_active);
                                    elementPicId[page] = 15;
                                    break;
                                case 4:
                                    imageView.setImageResource(R.drawable.input_bar_bg_normal);
                                    elementPicId[page] = 16;
                                    break;
                            }
                        }
                    }else{
                        imageView.setImageResource(R.drawable.frame_element_0 + elementPicId[page]);
                    }
                    container.addView(imageView);
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Passes all current extras plus the page and both state arrays;
                            // finishing means the return trip rebuilds this activity and onCreate
                            // restores state from those extras.
                            startActivity(new Intent(PhotoEditActivity.this,
                                    IconChoiceActivity.class)
                                    .putExtras(getIntent())
                                    .putExtra("sel_page", page)
                                    .putExtra("sel_icons", elementPicId)
                                    .putExtra("sel_comments", elementComments)
                            );
                            finish();
                        }
                    });
                } else if (type == 2) {
                    TextView textView = new TextView(this);
                    textView.setLayoutParams(layoutParams);
                    textView.setPadding(0, 0, 0, 0);
                    textView.setGravity(Gravity.CENTER_VERTICAL);
                    if (element.has("shadow")) {
                        textView.setShadowLayer(2, 2, 2, Color.DKGRAY);
                    }
                    textView.setTextColor(Color.parseColor(element.getString("color")));
                    // Integer division happens before scaling: size 40 at 480 dpi gives 40 * 144 /
                    // 480 = 12, then 12 * 0.9 = 10.8.
                    textView.setTextSize(element.getInt("size") * 72 * 2 / densityInt * scale);
                    String formatText = element.getString("format");
                    // The pattern comes from the element's "format" key and is applied to the
                    // current date and time.
                    SimpleDateFormat format = new SimpleDateFormat(formatText);
                    textView.setText(format.format(new Date()));
                    container.addView(textView);
                } else if (type == 3) {
                    final TextView editText = new TextView(this);
                    editText.setClickable(true);
                    editText.setBackgroundResource(0);
                    editText.setPadding(0,0,0,0);
                    editText.setTextSize(element.getInt("size") * 72 * 2 / densityInt * scale);
                    editText.setLayoutParams(layoutParams);

                    // A null or empty caption shows the hint_input string.
                    if (elementComments[page] != null && !elementComments[page].equals(""))
                        editText.setText(elementComments[page]);
                    else{
                        editText.setText(R.string.hint_input);
					}

                    // Every align value makes the caption single-line and ellipsized at the end;
                    // only the gravity differs.
                    if (element.has("align")) {
                        if (element.getString("align").equals("right")){
                            editText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                            editText.setSingleLine(true);
                            editText.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
                        }else if (element.getString("align").equals("center")) {
                            editText.setGravity(Gravity.CENTER);
                            editText.setSingleLine(true);
                            editText.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
                        }else {
                            editText.setGravity(Gravity.CENTER_VERTICAL);
                            editText.setSingleLine(true);
                            editText.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
                        }
                    }
                    // A vertical element becomes multi-line, top-left, with at least 10 lines; an
                    // element with no orientation key is forced single-line.
                    if (element.has("orientation")) {
                        if (element.getString("orientation").equals("vertical")) {
                            editText.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                            editText.setGravity(Gravity.LEFT | Gravity.TOP);
                            editText.setSingleLine(false);
                            editText.setMinLines(10);
                        }
                    }else{
                        editText.setSingleLine(true);
                    }
                    editText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Tags record which view and page the confirm button writes to.
                            inputPopup.showAtLocation((View) findViewById(R.id.main_layout), Gravity.BOTTOM, 0, 0);
                            inputCnt.findViewById(R.id.input_confirm_btn).setTag(editText);
                            inputCnt.setTag(page);
                            // The stored caption always becomes the hint, but the field is
                            // prefilled only if the user typed it, so a default caption shows as
                            // hint only.
                            if (elementComments[page] != null && !elementComments[page].equals("")){
                                inputer.setHint(elementComments[page]);
                                if(isCommentEdit[page]){
                                    inputer.setText(elementComments[page]);
                                    inputer.setSelection(elementComments[page].length());
                                }
                                else
                                    inputer.setText("");
                            }
                        }
                    });
                    if (element.has("shadow")) {
                        editText.setShadowLayer(2, 2, 2, Color.DKGRAY);
                    }
                    editText.setTextColor(Color.parseColor(element.getString("color")));
                    container.addView(editText);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getCurrentFocus() != null) {
            // Hides the keyboard when the activity leaves the foreground with a focused view.
            imm.hideSoftInputFromInputMethod(getCurrentFocus().getWindowToken(), 0);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the preview pixels when the activity ends.
        origin.recycle();
    }

    @Override
    public void onBackPressed() {
        // The popup's keyboard is hidden first so it does not stay up over the next screen.
        imm.hideSoftInputFromWindow(inputCnt.getWindowToken(), 0);
        inputCnt.setVisibility(View.GONE);
        // Goes back to the screen that matches the mode: an existing draft image returns to
        // CardEditActivity, the business card and user info modes return to their pickers, and any
        // other case returns to the camera. The activity always finishes.
        if(getIntent().hasExtra("pic_id")){
            startActivity(new Intent(this, CardEditActivity.class));
        } else {
        	if(getIntent().getBooleanExtra("sel_business_photo", false)){
                startActivity(new Intent(this, AlbumActivity.class).putExtra("sel_business_photo", true));
        	}else if(getIntent().getBooleanExtra("sel_userinfo_photo", false)){
        		startActivity(new Intent(this, UserInfoActivity.class).putExtra("from_mine", getIntent().getBooleanExtra("from_mine", false)));
        	} else{
        		MobclickAgent.onEvent(this, "EditRecapture");
                startActivity(new Intent(this, CaptureActivity.class));
        	}
        }
        finish();
    }

    /**
     * Runs cutAndSavePic off the main thread and returns one of the status codes; onPostExecute
     * acts on it on the main thread.
     */
    private class SaveTask extends AsyncTask<Void, Void, Integer> {
        private static final int STATUS_SUCCESS = 1;
        private static final int STATUS_FULL_SDCARD = -1;
        private static final int STATUS_OOM = -2;
        private static final int STATUS_ERROR = -3;

        @Override
        protected Integer doInBackground(Void... params) {
            return cutAndSavePic();
        }

        private int cutAndSavePic() {
            HashMap<String, String> map = new HashMap<String, String>();
            // Logs the chosen frame page as an analytics event parameter.
            map.put("frame", "" + currentPage);
            MobclickAgent.onEvent(PhotoEditActivity.this, "EditSave", map);
            // The draw matrix maps bitmap pixels to view pixels. The copied values hold scale X at
            // index 0, translate X at 2, scale Y at 4 and translate Y at 5.
            Matrix matrix = photoView.getDrawMatrix();
            float[] data = new float[9];
            matrix.getValues(data);
            try {
                //版本兼容处理
                Bitmap bitmap;
                // inMutable exists only from API 11; either branch decodes at full resolution with
                // the default config.
                if(Build.VERSION.SDK_INT < 11){
                    bitmap = BitmapFactory.decodeFile(originPicPath);
                }else{
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inMutable = true;
                    bitmap = BitmapFactory.decodeFile(originPicPath, options);
                }

                // 处理横图
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                // Uses the same width-greater-than-height rule as onCreate, so this bitmap has the
                // same dimensions as the preview the matrix was built for.
                if(width > height){
                    matrix.reset();
                    matrix.setRotate(rotationAngle);
                    bitmap = Bitmap.createBitmap(bitmap ,0 ,0 , bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                }
                
                // Converts the view's visible square back to bitmap pixels. With scale 0.27,
                // translate X -100 and left padding 0, the left edge is (0 + 100) / 0.27, about
                // 370. On a 1080-wide view the side is 1080 / 0.27 = 4000 pixels.
                Bitmap result = Bitmap.createBitmap(bitmap, (int) ((photoView.getLeftPadding() - data[2]) / data[0]),
                        (int) ((photoView.getTopPadding() - data[5]) / data[4]), (int) (photoView.getWidth() / data[0]),
                        (int) (photoView.getWidth() / data[0]));

                // Scaling to 1200 makes the element coordinates from the JSON usable as pixel
                // positions.
                result = Bitmap.createScaledBitmap(result, 1200, 1200, false);

                Canvas canvas = new Canvas(result);
                JSONArray elements = pages.getJSONArray(currentPage);

                for (int i = 0; i < elements.length(); i++) {
                    JSONObject element = elements.getJSONObject(i);
                    // 目前所有的分辨率相对于1200均按照相同的比率进行相应缩放 故元素相对于1200的绝对坐标即为动态坐标
                    int x = element.getInt("x");
                    int y = element.getInt("y");
                    int type = element.getInt("type");
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // inDensity equals the screen density that decodeResource targets, so element
                    // drawables are decoded at their stored pixel size without density scaling.
                    options.inDensity = densityInt;
                    if (type == 0) {
                        int id = element.getInt("id");
                        Bitmap tempBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.frame_element_0 + id, options);
                        canvas.drawBitmap(tempBitmap, x, y, picPaint);
                        tempBitmap.recycle();
                    } else if (type == 1) {
                        Bitmap tempBitmap = BitmapFactory.decodeResource(getResources(),
                                R.drawable.frame_element_0 + elementPicId[currentPage], options);
                        canvas.drawBitmap(tempBitmap, x, y, picPaint);
                        tempBitmap.recycle();
                    } else if (type == 2) {
                        // drawText's y is the text baseline, so adding the font size puts the top
                        // of the text near the element's y.
                        timePaint.setColor(Color.parseColor(element.getString("color")));
                        timePaint.setTextSize(element.getInt("size"));
                        timePaint.setShadowLayer(2, 2, 2, Color.DKGRAY);
                        timePaint.setAntiAlias(true);
                        String formatText = element.getString("format");
                        SimpleDateFormat format = new SimpleDateFormat(formatText);
                        canvas.drawText(format.format(new Date()), x, y + element.getInt("size"), timePaint);
                    } else if (type == 3) {
                        namePaint.setColor(Color.parseColor(element.getString("color")));
                        namePaint.setTextSize(element.getInt("size"));
                        namePaint.setShadowLayer(2, 2, 2, Color.DKGRAY);
                        namePaint.setAntiAlias(true);
                        // Nothing is drawn when the caption is null, empty or equal to a fixed
                        // placeholder string.
                        if (elementComments[currentPage] != null && !elementComments[currentPage].equals("") && !elementComments[currentPage].equals("输入美食名称")) {
                            Rect rect = new Rect();
                            namePaint.getTextBounds(elementComments[currentPage], 0, elementComments[currentPage].length(), rect);
                            // Offset is the element width minus the measured text width; right
                            // alignment shifts by it, center by half, and a negative offset draws
                            // from x. Count caps characters at width / size. With width 600, size
                            // 100 and text 400 pixels wide, at most 6 characters are drawn, and
                            // center alignment starts at x + 100.
                            int offset = element.getInt("width") - rect.width();
                            if (element.has("align")) {
                                int count = element.getInt("width") / element.getInt("size");
                                count = (elementComments[currentPage].length() >= count) ? count : elementComments[currentPage].length();
                                String align = element.getString("align");
                                if (align.equals("right")){
                                    if(offset < 0)
                                        canvas.drawText(elementComments[currentPage], 0, count, x, y + element.getInt("size"), namePaint);
                                    else
                                        canvas.drawText(elementComments[currentPage], 0, count, x + offset, y + element.getInt("size"), namePaint);
                                } else if (align.equals("center")) {
                                    if(offset < 0)
                                        canvas.drawText(elementComments[currentPage], 0, count, x, y + element.getInt("size"), namePaint);
                                    else
                                        canvas.drawText(elementComments[currentPage], 0, count, x + offset / 2, y + element.getInt("size"), namePaint);
                                } else {
                                    canvas.drawText(elementComments[currentPage], 0, count, x, y + element.getInt("size"), namePaint);
                                }
                            }
                            // Vertical captions draw one character per line, at most height / size
                            // characters, with the j-th baseline at y + (j + 1) * size. An element
                            // with both align and orientation gets both drawings.
                            if (element.has("orientation")) {
                                int tmp = element.getInt("height") / element.getInt("size");
                                for(int j = 0; j < elementComments[currentPage].length() && j < tmp; j++) {
                                    canvas.drawText(elementComments[currentPage].charAt(j) + "", x-4, y + (j + 1) * element.getInt("size"), namePaint);
                                }
                            }
                        }
                    }
                }
				// Avatar and background modes save at 640 pixels and the default mode at 720, all
				// as JPEG quality 80 under time-based names. A null path from savePicToSdCard is
				// reported as a generic error.
				if (editUseravatar) {
					result = Bitmap.createScaledBitmap(result, 640, 640, true);
					SimpleDateFormat imageFileFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
					filePath = Utils.savePicToSdCard(result, "userid"
							+ imageFileFormat.format(new Date()) + ".jpg",
							Bitmap.CompressFormat.JPEG, 80);
				} else if(editBackground){
                    result = Bitmap.createScaledBitmap(result, 640, 640, true);
                    filePath = Utils.savePicToSdCard(result, new Date().getTime()+".jpg", Bitmap.CompressFormat.JPEG, 80);
                } else {
					result = Bitmap.createScaledBitmap(result, 720, 720, true);
					SimpleDateFormat imageFileFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
					filePath = Utils.savePicToSdCard(result, "IMG_" + imageFileFormat.format(new Date()) + ".jpg", Bitmap.CompressFormat.JPEG, 80);
				}
				if (filePath == null) {
					return STATUS_ERROR;
				} else {
					return STATUS_SUCCESS;
				}
            } catch (IOException e) {
                e.getMessage();
                return STATUS_FULL_SDCARD;
            } catch (OutOfMemoryError e) {
                return STATUS_OOM;
            } catch (Exception e) {
                e.printStackTrace();
                return STATUS_ERROR;
            }
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            hideLoadingDialog();
            // Cleared before routing, so after an error popup the user can tap next again.
            isSaving = false;
            switch (integer) {
                case STATUS_SUCCESS:
                    // Business card: stores the path in the draft, starts the upload, and moves on
                    // to location selection.
                    if (editBusinessCard) {
                        draft.businesscard = filePath;
                        Utils.saveDraft(PhotoEditActivity.this, draft);
                        Intent intent = new Intent(PhotoEditActivity.this, UploadService.class);
                        intent.putExtra("task_type", UploadService.TASK_UPLOAD_BUSSINESS_CARD);
                        startService(intent);

                        Intent i = new Intent(PhotoEditActivity.this, LocationSelActivityV2.class);
                        startActivity(i);
                        finish();
                    } else if (editUseravatar) {
                        // Avatar: stores the path on the shared user info before the upload
                        // service starts, then returns to UserInfoActivity.
                        ResourceTaker.userInfo.avatar = filePath;
                        Intent intent = new Intent(PhotoEditActivity.this, UploadService.class);
                        intent.putExtra("task_type", UploadService.TASK_UPLOAD_USERINFO_AVARAT);
                        startService(intent);
                        Intent i = new Intent(PhotoEditActivity.this, UserInfoActivity.class);
                        i.putExtra("from_mine", getIntent().getBooleanExtra("from_mine", false));
                        startActivity(i);
                        finish();
                    } else if(editBackground){
                        // Background: appends the new image with priority 1 to the list passed in,
                        // or to a new list, and hands it to EditBackgroundActivity.
                        ArrayList<Backgrounds> backgrounds = (ArrayList<Backgrounds>) getIntent().getSerializableExtra("backgrounds");
                        Backgrounds background = new Backgrounds();
                        background.priority = 1;
                        background.url = filePath;
                        if(backgrounds == null) {
                            backgrounds = new ArrayList<Backgrounds>();
                        }
                        backgrounds.add(background);
                        Intent intent = new Intent(PhotoEditActivity.this, EditBackgroundActivity.class)
                                .putExtra("backgrounds", backgrounds);
                        startActivity(intent);
                        finish();
                    }else {
                        // Default: builds a draft image from the current page's state. The id is
                        // set only when reviewing an existing image, and the id returned by
                        // saveDraftImage goes to the upload task.
                        DraftImage item = new DraftImage();
                        if (reviewPicId != -1) {
                            item.id = reviewPicId;
                        }
                        item.editpic = filePath;
                        item.url = Utils.generateSaveKey(ResourceTaker.userInfo.userId + "");
                        item.name = elementComments[currentPage];
                        item.originpic = originPicPath;
                        item.icon = elementPicId[currentPage];
                        item.page = currentPage;
                        item.isSel = true;

                        int pic_data_id = Utils.saveDraftImage(PhotoEditActivity.this, item, reviewPicId);
                        Utils.saveDraft(PhotoEditActivity.this, draft);
                        Intent uploadIntent = new Intent(PhotoEditActivity.this, UploadService.class);
                        uploadIntent.putExtra("task_type", UploadService.TASK_UPLOAD_PHOTO);
                        uploadIntent.putExtra("pic_id", pic_data_id);
                        startService(uploadIntent);

                        Intent i = new Intent(PhotoEditActivity.this, CardEditActivity.class);
                        i.putExtras(getIntent());
                        startActivity(i);
                        finish();
                    }

                    break;
                case STATUS_FULL_SDCARD:
                    // Shows a warning for 1500 ms, then finishes with RESULT_CANCELED.
                    new CustomPopupNoButton(PhotoEditActivity.this).setContent(R.string.save_sdcard_full_text).setIcon(R.drawable.warning).show(1500L).setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            Intent data = new Intent();
                            data.putExtra("error_msg", 3);
                            setResult(RESULT_CANCELED);
                            finish();
                        }
                    });

                    break;
                // The activity stays open after this dialog, so saving can be retried.
                case STATUS_ERROR:
                    new CustomPopupDialog(PhotoEditActivity.this).setContent(R.string.save_pic_failed_text)
                            .setFirstButton(R.string.ok, null).show();
                    break;
                case STATUS_OOM:
                    // Same flow as a full card, with an out-of-memory message.
                    new CustomPopupNoButton(PhotoEditActivity.this).setContent(R.string.edit_oom_error).setIcon(R.drawable.warning).show(1500L).setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            Intent data = new Intent();
                            data.putExtra("error_msg", 1);
                            setResult(RESULT_CANCELED);
                            finish();
                        }
                    });
                    break;
            }
        }
    }
}
