/*
 * Lets the user edit a set of background photos and an introduction text. The photos arrive as an
 * intent extra and are shown in a draggable grid, with an add tile when there are fewer than
 * eight. Dragging, deleting and adding all act on the shared backgrounds list, which stays in step
 * with the grid's child order. Adding a photo hands off to a camera or album flow and closes this
 * screen, passing the current list along. Saving compares the list and text with the locally
 * stored copy. If they differ, it uploads any local files on a worker thread, posts the whole list
 * as a JSON string, then stores the list locally and returns it as the result.
 */
package com.drameto.snack;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.pelrinor.util.PelrinorQuery;
import com.pelrinor.util.CustomPopupList;
import com.pelrinor.util.CustomPopupNoButton;
import com.pelrinor.util._AbstractActivity;
import com.pelrinor.util.draggable.DraggableGridView;
import com.pelrinor.util.draggable.OnRearrangeListener;
import com.pelrinor.util.util.UpYun;
import com.drameto.snack.db.Backgrounds;
import com.drameto.snack.taker.ResourceTaker;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Photo tiles and the list share index order, so grid position i is backgrounds.get(i), and an add
 * tile, if present, sits at index backgrounds.size().
 */
public class EditBackgroundActivity extends _AbstractActivity {
    private DraggableGridView dgv;
    /**
     * Replaced in init by the intent's extra, so this initial empty list is discarded.
     */
    private ArrayList<Backgrounds> backgrounds = new ArrayList<>();
    /**
     * Width in pixels, used to scale sizes that are given in units of a 720-wide layout.
     */
    private int screenWidth;
    /**
     * Target file for the camera capture; it must survive recreation so onActivityResult can still
     * read its path.
     */
    private File fos;
    private CustomPopupList listDialog;
    /**
     * Holds the two option labels that ListDialogAdapter shows; position 0 is the camera option
     * and position 1 is the album option.
     */
    private List<String> photoBtnlist = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The camera app may run while this activity is destroyed, so the capture path saved in
        // onSaveInstanceState is restored here first.
        if (savedInstanceState != null && savedInstanceState.getString("photo_file") != null) {
            fos = new File(savedInstanceState.getString("photo_file"));
        }
        setContentView(R.layout.acticity_edit_background);

        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        init();
    }

    /**
     * Adapter for the add popup; each row is a plain TextView that carries its own click handler,
     * so the popup's item click is not used.
     */
    class ListDialogAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Fixed at two to match the two labels that init puts into photoBtnlist.
            return 2;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {

            return position ;
        }
        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            String btnname=photoBtnlist.get(position);
            TextView tv = new TextView(EditBackgroundActivity.this);
            tv.setText(btnname);
            tv.setCompoundDrawablePadding(30);
            tv.setPadding(25, 25, 25, 25);
            tv.setGravity(Gravity.CENTER_VERTICAL);
            tv.setTextSize(20);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Position 0 launches the camera, writing to a fixed file on external storage
                    // under request code 117, which onActivityResult checks for.
                    if(position==0){
                        MobclickAgent.onEvent(EditBackgroundActivity.this,"PreviewAddPhoto");
                        fos = null;
                        try {
                            fos = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                                    + File.separator
                                    + "userid.jpg");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Uri imageUri = Uri.fromFile(fos);
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        intent.putExtra("orientation", 0);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                        startActivityForResult(intent, 117);

                    }else{
                        MobclickAgent.onEvent(EditBackgroundActivity.this,"PreviewAddPhoto");
                        // The album screen receives the current list and this activity finishes,
                        // so the edited state travels only through the extra.
                        startActivity(new Intent(EditBackgroundActivity.this, AlbumV2Activity.class)
                                .putExtra("background_photo",true)
                                .putExtra("backgrounds", backgrounds));
                        finish();


                    }

                    // Dismisses the popup after either branch; in the album branch this runs after
                    // finish() has been requested.
                    listDialog.dismiss();
                }
            });

            return tv;
        }
    }

    private void init() {
        photoBtnlist.clear();
        photoBtnlist.add("拍照");
        photoBtnlist.add("从手机相册选择");



        // Whatever list the caller passed becomes the working list that the grid, drag, delete and
        // save all mutate.
        backgrounds = (ArrayList<Backgrounds>) getIntent().getSerializableExtra("backgrounds");

        // The caller's introduction is shown unless the caller flags it as the default one, in
        // which case the field keeps its layout value.
        if (!getIntent().getBooleanExtra("default_introduction", false)) {
            cQuery.id(R.id.etIntroduction).text(getIntent().getStringExtra("introduction"));
        }

        screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 88 * screenWidth / 720);
        // Pushes the introduction field below the grid rows, in 720-scale units. Example: with 4
        // photos, (4/3+1)*212+250 = 674, and on a 1080-wide screen that is 674*1080/720 = 1011 px.
        flp.setMargins(0, ((backgrounds.size() / 3 + 1) * 212 + 250) * screenWidth / 720, 0, 0);
        cQuery.id(R.id.etIntroduction).getView().setLayoutParams(flp);

        dgv = (DraggableGridView) cQuery.id(R.id.dgv).getView();
        if (backgrounds != null) {
            ImageView iv;
            PelrinorQuery cQuery;
            for (Backgrounds background : backgrounds) {
                iv = new ImageView(this);
                // Tile side is 151200/screenWidth px: 210 at 720 wide and 140 at 1080 wide, so
                // tiles shrink as the screen widens.
                iv.setLayoutParams(new ViewGroup.LayoutParams(151200 / screenWidth,
                        151200 / screenWidth));
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                dgv.addView(iv);
                cQuery = new PelrinorQuery(iv);
                // Loads each url with the query helper; entries may be remote links or local paths
                // that have not been uploaded yet.
                cQuery.id(iv).image(background.url, true, true);
            }
        }
        // The add tile is appended after all photos, and only while there are fewer than eight,
        // which caps how many can be added.
        if (backgrounds == null || backgrounds.size() < 8) {
            ImageView iv = new ImageView(this);
            iv.setLayoutParams(new ViewGroup.LayoutParams(151200 / screenWidth,
                    151200 / screenWidth));
            iv.setImageResource(R.drawable.edit_background_add);
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A new popup is built on each tap and kept in listDialog so the adapter's row
                    // handler can dismiss it.
                    listDialog = new CustomPopupList(EditBackgroundActivity.this)
                            .title("添加")
                            .adapter(new ListDialogAdapter());
                    listDialog.show();

                }
            });
            dgv.addView(iv);
        }
        dgv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // A tap at index backgrounds.size() is the add tile, which has its own listener,
                // so only photo tiles open the delete sheet.
                if (i != backgrounds.size()) {
                    showDeleteDialog(i);
                }
            }
        });
        dgv.setOnRearrangeListener(new OnRearrangeListener() {
            @Override
            public void onRearrange(int oldIndex, int newIndex) {
                // Mirrors the grid's move in the list. Moving up, from 3 to 1 in [A,B,C,D],
                // inserts D at 1 to give [A,D,B,C,D], then removes the shifted original at 4,
                // leaving [A,D,B,C].
                if (oldIndex > newIndex) {
                    backgrounds.add(newIndex, backgrounds.get(oldIndex));
                    backgrounds.remove(oldIndex + 1);
                } else {
                    // Moving down, from 1 to 3, inserts B after index 3 to give [A,B,C,D,B], then
                    // removes index 1, leaving [A,C,D,B].
                    backgrounds.add(newIndex + 1, backgrounds.get(oldIndex));
                    backgrounds.remove(oldIndex);
                }
            }
        });

        cQuery.id(R.id.btnSave).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ResourceTaker resourceTaker = new ResourceTaker(EditBackgroundActivity.this);
                // The stored list for the current user is the baseline for detecting whether
                // anything changed.
                List<Backgrounds> backgroundses = resourceTaker.getBackgrounds(ResourceTaker.userInfo.userId);
                boolean isChanged = false;
                // The list counts as unchanged only if the sizes match, the original introduction
                // exists and equals the field, and each url matches at the same index. A missing
                // original introduction always counts as a change.
                if (backgrounds != null && backgrounds.size() == (backgroundses == null ? 0 : backgroundses.size())
                        && getIntent().getStringExtra("introduction") != null
                        && getIntent().getStringExtra("introduction").equals(cQuery.id(R.id.etIntroduction).getText().toString())) {
                    if (backgroundses != null) {
                        for (int i = 0; i < backgroundses.size(); i++) {
                            // The comparison is by index, so a reordering alone is detected as a
                            // change.
                            if (!backgrounds.get(i).url.equals(backgroundses.get(i).url)) {
                                isChanged = true;
                                Log.i(getClass().getName(), "url not same, old=" + backgroundses.get(i).url + ", new=" + backgrounds.get(i).url);
                                break;
                            }
                        }
                    }
                } else {
                    isChanged = true;
                }
                if (isChanged) {
                    showLoadingDialog();
                    // Uploads do network I/O, so the loop runs off the UI thread, and each UI
                    // update is posted back with runOnUiThread.
                    new Thread() {
                        @Override
                        public void run() {
                            Backgrounds background;
                            String backgroundStr = "[";
                            for (int i = 0; i < backgrounds.size(); i++) {
                                background = backgrounds.get(i);
                                // Entries whose url lacks "http" are treated as local files. Each
                                // is uploaded and its url is replaced in place, so a retry after a
                                // partial failure skips the files that already uploaded.
                                if (!background.url.contains("http")) {
                                    try {
                                        String url = testWriteFile(new File(background.url));
                                        if (url == null)
                                            throw new IOException("upload failed");
                                        background.url = url;
                                        Log.i(getClass().getName(), "upload finished, url = " + background.url);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                hideLoadingDialog();
                                                new CustomPopupNoButton(EditBackgroundActivity.this)
                                                        .setContent("保存失败，请重试")
                                                        .setIcon(R.drawable.warning)
                                                        .show(1500);
                                            }
                                        });
                                        // One failed upload stops the whole save: nothing is sent
                                        // to the server, and the list keeps whichever urls were
                                        // already replaced.
                                        return;
                                    }
                                }
                                // Priority counts down from the list size, so the first tile ranks
                                // highest; with 3 entries they get 3, 2 and 1.
                                background.priority = backgrounds.size() - i;
                                // The JSON array is built by string concatenation, with a comma
                                // after each entry except the last.
                                backgroundStr += "{\"priority\":" + background.priority + ",\"url\":\"" + background.url + "\"}";
                                if (i < backgrounds.size() - 1) {
                                    backgroundStr += ",";
                                }
                            }
                            backgroundStr += "]";

                            Log.i(getName(), "background string : " + backgroundStr);
                            HashMap<String, Object> params = new HashMap<>();
                            params.put("auth_token", ResourceTaker.userInfo.authToken);
                            params.put("backgrounds", backgroundStr);
                            params.put("introduction", cQuery.id(R.id.etIntroduction).getText().toString());

                            // The server receives the token, the serialized list and the current
                            // introduction; the callback decides between success and failure
                            // popups.
                            cQuery.ajax(ResourceTaker.getSetBackgroundURL(), params,
                                    JSONObject.class, new AjaxCallback<JSONObject>() {
                                        @Override
                                        public void callback(String url, JSONObject jsonObject, AjaxStatus status) {
                                            hideLoadingDialog();
                                            if (jsonObject != null) {
                                                try {
                                                    // A result_code of 1 is success. Any other code, or
                                                    // a null response, shows the retry popup and keeps
                                                    // the screen open so the user can save again.
                                                    if (jsonObject.getInt("result_code") == 1) {
                                                        new CustomPopupNoButton(EditBackgroundActivity.this)
                                                                .setContent("已保存")
                                                                .setIcon(R.drawable.tick)
                                                                .setListener(new CustomPopupNoButton.CustomPopupListener() {
                                                                    @Override
                                                                    public void onDismiss() {
                                                                        // Local storage is updated and the result is set
                                                                        // only after the success popup closes, so the caller
                                                                        // gets the list with its uploaded urls and new
                                                                        // priorities.
                                                                        new ResourceTaker(EditBackgroundActivity.this).updateBackgrounds(
                                                                                backgrounds,
                                                                                ResourceTaker.userInfo.userId);
                                                                        setResult(RESULT_OK,
                                                                                new Intent()
                                                                                        .putExtra("backgrounds", backgrounds)
                                                                                        .putExtra("introduction", cQuery.id(R.id.etIntroduction).getText().toString()));
                                                                        finish();
                                                                    }
                                                                })
                                                                .show(1500);
                                                    } else {
                                                        new CustomPopupNoButton(EditBackgroundActivity.this)
                                                                .setContent("保存失败，请重试")
                                                                .setIcon(R.drawable.warning)
                                                                .show(1500);
                                                    }
                                                } catch (JSONException e) {
                                                    // A reply without result_code only hides the loading
                                                    // dialog and shows no message.
                                                    e.printStackTrace();
                                                }
                                            } else {
                                                new CustomPopupNoButton(EditBackgroundActivity.this)
                                                        .setContent("保存失败，请重试")
                                                        .setIcon(R.drawable.warning)
                                                        .show(1500);
                                            }
                                        }
                                    });
                        }
                    }.start();
                } else {
                    // With nothing changed, saving simply leaves the screen, with no upload and no
                    // result set.
                    onBackPressed();
                }
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the capture path so the restore step in onCreate can rebuild fos if the activity
        // is recreated during the camera flow.
        if (fos != null) {
            outState.putString("photo_file", fos.getAbsolutePath());
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnIntent);

        // Only a successful return from the camera request is handled; a cancelled capture leaves
        // this screen as it is.
        if (resultCode == RESULT_OK && 117 == requestCode) {
            Intent intent = new Intent(EditBackgroundActivity.this, PhotoEditActivity.class);

            intent.putExtra("backgrounds", backgrounds);
            // Relies on fos having been set by the camera branch, or restored in onCreate, before
            // the capture result arrives.
            intent.putExtra("origin_pic", fos.getAbsolutePath());
            intent.putExtra("background_photo", true);
            startActivity(intent);
            finish();

        }
    }
    /**
     * Uploads a file under /<userId>/<millis>.jpg and returns the public url built from
     * ResourceTaker.UPYUN_URL, or null if the write reports failure. Two uploads in the same
     * millisecond would get the same name.
     */
    public String testWriteFile(File file) throws IOException {
        String imageName = new Date().getTime() + ".jpg";
        String path = "/" + ResourceTaker.userInfo.userId + "/" + imageName;
        UpYun upYun = new UpYun("YOUR_BUCKET", "YOUR_OPERATOR", "YOUR_PASSWORD");
        // The file's MD5 is set before the write, so the upload is tied to the exact file
        // contents.
        upYun.setContentMD5(UpYun.md5(file));
        boolean flag = upYun.writeFile(path, file, true);// 上传文件
        if(flag) {
            return ResourceTaker.UPYUN_URL + path;
        }else{
            return null;
        }
    }

    /**
     * The sheet opens only if it is hidden, which blocks a second open while one is showing. The
     * button listeners are set again on each open, so they capture the current index i.
     */
    public void showDeleteDialog(final int i) {
        if (cQuery.id(R.id.layoutDelete).getVisibility() == View.GONE) {
            // Slides the sheet up from one own-height below its place to its final position over
            // 100 ms.
            TranslateAnimation upupAnimation = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 1,
                    Animation.RELATIVE_TO_SELF, 0);
            upupAnimation.setDuration(100);
            cQuery.id(R.id.layoutDelete).visible().animate(upupAnimation);
            cQuery.id(R.id.viewPopupBG).visible().clicked(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    closeDeleteDialog();
                }
            });
            cQuery.id(R.id.btnDelete).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The grid view and the list entry are removed at the same index to keep them
                    // in step, and the field's margin is then recomputed the same way as in init.
                    dgv.removeViewAt(i);
                    backgrounds.remove(i);
                    FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, 88 * screenWidth / 720);
                    flp.setMargins(0, ((backgrounds.size() / 3 + 1) * 212 + 250) * screenWidth / 720, 0, 0);
                    cQuery.id(R.id.etIntroduction).getView().setLayoutParams(flp);
                    closeDeleteDialog();
                }
            });
            cQuery.id(R.id.btnCancel).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    closeDeleteDialog();
                }
            });
        }
    }

    /**
     * Works only while the sheet is visible, so closing it twice does nothing.
     */
    public void closeDeleteDialog() {
        if (cQuery.id(R.id.layoutDelete).getVisibility() != View.GONE) {
            TranslateAnimation upupAnimation = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 1);
            upupAnimation.setDuration(100);
            upupAnimation.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation arg0) {

                }

                // Both views are hidden only once the slide-down finishes, so the sheet animates
                // out before it disappears.
                public void onAnimationEnd(Animation arg0) {
                    cQuery.id(R.id.layoutDelete).gone();
                    cQuery.id(R.id.viewPopupBG).gone();
                }

                public void onAnimationRepeat(Animation arg0) {

                }
            });
            cQuery.id(R.id.layoutDelete).animate(upupAnimation);
        }
    }

}
