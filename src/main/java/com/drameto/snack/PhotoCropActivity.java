/*
 * Lets the user frame a photo as a 1080 by 1080 square and passes the result on for editing.
 * onCreate decodes the picture whose path is held in ResourceTaker.checkList and applies the EXIF
 * rotation to wide images. It then prepares three sets of bitmaps: a screen-scaled image for free
 * cropping, window-sized letterboxed squares for preview, and 1080-pixel counterparts for output.
 * The isFull and ischange flags, flipped by the switch and cover buttons, decide which preview is
 * shown and which source the done button uses. The done button crops or picks a bitmap on a worker
 * thread, saves it as a JPEG, stores its path back in checkList and opens PhotoEditV2Activity.
 */
package com.drameto.snack;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.pelrinor.util.CustomPopupDialog;
import com.pelrinor.util.PelrinorQuery;
import com.pelrinor.util._AbstractActivity;
import com.drameto.snack.taker.ResourceTaker;
import com.drameto.snack.tools.Utils;
import com.drameto.snack.tools.crop.CropImageView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PhotoCropActivity extends _AbstractActivity
{
    /**
     * originPicPath is the source image path read from ResourceTaker.checkList in onCreate.
     */
    private String filePath, originPicPath;
    /**
     * origin is the working image, rescaled in onCreate until its shorter side equals the window
     * width. full and fullchange are window-sized squares with the whole image fitted inside on
     * contrasting backgrounds. The defule-prefixed fields are the 1080-pixel versions the done
     * button draws from.
     */
    private Bitmap origin, full, defulefull, fullchange, defulefullchange, defule;
    /**
     * Degrees taken from the EXIF orientation tag: 0, 90, 180 or 270.
     */
    private int rotationAngle = 0;
    /**
     * isFull is true while the free-crop view of origin is shown and false while a letterboxed
     * square is shown. isHorizontal only picks which icon is restored when leaving letterbox mode.
     * ischange is true while fullchange is displayed. isPhotoSel comes from the intent and steers
     * onBackPressed.
     */
    private boolean isFull = true, isHorizontal = true, ischange = false, isPhotoSel;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop);
        // Without checkList there is no source path, so a dialog offers only an OK button that
        // finishes the activity, and the return skips everything below.
        if (ResourceTaker.checkList == null)
        {
            new CustomPopupDialog(this)
                    .setContent("抱歉，应用内存被回收，将退出此次晒美食！")
                    .setFirstButton(R.string.ok, new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            finish();
                        }
                    }).show();
            return;
        }
        originPicPath = ResourceTaker.checkList.originPicPath;
        isPhotoSel = getIntent().getBooleanExtra("sel_photosel_photo", false);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 stores two bytes per pixel instead of four, halving the memory of the
        // full-resolution decode.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        origin = BitmapFactory.decodeFile(originPicPath, options);
        Log.i(getLocalClassName(), "width=" + origin.getWidth() + ", height=" + origin.getHeight());
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int windowWidth = dm.widthPixels;
        int width = origin.getWidth();
        int height = origin.getHeight();
        Canvas canvas;
        Canvas changecanvas;
        cQuery.id(R.id.vCover).getView().setLayoutParams(new LinearLayout.LayoutParams(windowWidth, windowWidth));

        try
        {
            // A missing orientation tag leaves the angle at 0; an IOException is only logged, so
            // the image is then used unrotated.
            ExifInterface exif = new ExifInterface(originPicPath);
            String _r = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
            int orientation = 1;
            if (_r != null) orientation = Integer.parseInt(_r);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) rotationAngle = 90;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_180) rotationAngle = 180;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_270) rotationAngle = 270;
            Log.i(getClass().getName(), "roatation:" + rotationAngle);
        }
        catch (IOException e1)
        {
            e1.printStackTrace();
        }

        // Only landscape-shaped decodes are rotated, and width and height are refreshed
        // afterwards; a 4000x3000 photo tagged 90 degrees becomes 3000x4000. In the else branch
        // width and height keep the decoded values and rotationAngle is not applied.
        if (width > height)
        {
        	Matrix matrix = new Matrix();
        	matrix.reset();
        	matrix.setRotate(rotationAngle);
        	origin = Bitmap.createBitmap(origin, 0, 0, width, height, matrix, true);
            width = origin.getWidth();
            height = origin.getHeight();
            isHorizontal = false;
            cQuery.id(R.id.btnSwitchImage).background(R.drawable.crop_horizontal);
        }
        else
        {
            isHorizontal = true;
            cQuery.id(R.id.btnSwitchImage).background(R.drawable.crop_vertical);
        }
        // Builds the 1080-pixel output squares unless the image already is 1080x1080. defulefull
        // and defulefullchange hold the same fitted image on different backgrounds.
        if (width != 1080 || height != 1080)
        {
            defulefull = Bitmap.createBitmap(1080, 1080, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(defulefull);
            defulefullchange = Bitmap.createBitmap(1080, 1080, Bitmap.Config.ARGB_8888);
            changecanvas = new Canvas(defulefullchange);
            // Portrait: the letterbox copy is fitted to a height of 1080 and centred horizontally
            // on white, or on black in the change copy. For 3000x4000, newhight is about
            // 4000/(3000/1080)=1440, temp comes out about 810x1080, and it is drawn at
            // x=(1080-810)/2=135.
            if (width < height)
            {

                canvas.drawColor(0xffffffff);
                int newhight = (int) (height / ((float) width / (float) 1080));
                defule = Bitmap.createScaledBitmap(origin, 1080, newhight, false);
                Bitmap temp = Bitmap.createScaledBitmap(defule, (int) (defule.getWidth() / ((float) defule.getHeight() / (float) 1080)), 1080, false);
                canvas.drawBitmap(temp, (1080 - temp.getWidth()) / (float) 2, 0, new Paint());
                changecanvas.drawColor(0xff000000);
                changecanvas.drawBitmap(temp, (1080 - temp.getWidth()) / (float) 2, 0, new Paint());
                // defule is then rebuilt from origin with a filtered matrix scale of 1080/width,
                // so its shorter side is 1080 (about 1080x1440 in the example above). This is the
                // image the free crop is cut from.
                Matrix matrix = new Matrix();
                float scaleWidth = (float) 1080 / width;
                matrix.postScale(scaleWidth, scaleWidth);
                defule = Bitmap.createBitmap(origin, 0, 0, origin.getWidth(), origin.getHeight(), matrix, true);
            }
            else if (height < width)
            {
                // Landscape mirrors the portrait case: temp is fitted to a width of 1080 and
                // centred vertically, on black here and white in the change copy, and defule is
                // scaled by 1080/height.
                canvas.drawColor(0xff000000);
                int newwidth = (int) (origin.getWidth() / ((float) origin.getHeight() / (float) 1080));
                defule = Bitmap.createScaledBitmap(origin, newwidth, 1080, false);
                Bitmap temp = Bitmap.createScaledBitmap(defule, 1080, (int) (defule.getHeight() / ((float) defule.getWidth() / (float) 1080)), false);
                canvas.drawBitmap(temp, 0, (1080 - temp.getHeight()) / (float) 2, new Paint());
                changecanvas.drawColor(0xffffffff);
                changecanvas.drawBitmap(temp, 0, (1080 - temp.getHeight()) / (float) 2, new Paint());
                Matrix matrix = new Matrix();
                float scaleHeight = (float) 1080 / height;
                matrix.postScale(scaleHeight, scaleHeight);
                defule = Bitmap.createBitmap(origin, 0, 0, origin.getWidth(), origin.getHeight(), matrix, true);
            }
            else
            {
                // Square but not 1080: both copies are white, temp fills the whole 1080x1080
                // canvas, and defule is scaled by 1080/height.
                canvas.drawColor(0xffffffff);
                Bitmap temp = Bitmap.createScaledBitmap(origin, 1080, (int) (origin.getHeight() / ((float) origin.getWidth() / (float) 1080)), false);
                canvas.drawBitmap(temp, 0, (1080 - temp.getHeight()) / (float) 2, new Paint());
                changecanvas.drawColor(0xffffffff);
                changecanvas.drawBitmap(temp, 0, (1080 - temp.getHeight()) / (float) 2, new Paint());
                Matrix matrix = new Matrix();
                float scaleHeight = (float) 1080 / height;
                matrix.postScale(scaleHeight, scaleHeight);
                defule = Bitmap.createBitmap(origin, 0, 0, origin.getWidth(), origin.getHeight(), matrix, true);
            }
        }
        else
        {
            // A 1080x1080 image is already the output size, so defule shares origin's bitmap;
            // defulefull and defulefullchange are assigned further down.
            defule = origin;
        }
        // A square origin is scaled straight to the window width; the branches below then take
        // their square case.
        if ((float) (origin.getWidth()) / origin.getHeight() == (float) 1)
        {
            origin = Bitmap.createScaledBitmap(origin, windowWidth, windowWidth, false);
        }
        // full and fullchange repeat the 1080 layout at window size for on-screen preview, with
        // the same background colours per orientation.
        full = Bitmap.createBitmap(windowWidth, windowWidth, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(full);
        fullchange = Bitmap.createBitmap(windowWidth, windowWidth, Bitmap.Config.ARGB_8888);
        changecanvas = new Canvas(fullchange);

        // Besides drawing the preview, this branch reassigns origin so its width equals
        // windowWidth and its height keeps the aspect ratio. The crop view shows this scaled
        // origin, and the done button converts its crop offsets from this window scale to the 1080
        // scale.
        if (origin.getWidth() < origin.getHeight())
        {
            canvas.drawColor(0xffffffff);
            int newhight = (int) (origin.getHeight() / ((float) origin.getWidth() / (float) windowWidth));
            origin = Bitmap.createScaledBitmap(origin, windowWidth, newhight, false);
            Bitmap temp = Bitmap.createScaledBitmap(origin, (int) (origin.getWidth() / ((float) origin.getHeight() / (float) windowWidth)), windowWidth, false);
            canvas.drawBitmap(temp, (windowWidth - temp.getWidth()) / (float) 2, 0, new Paint());
            changecanvas.drawColor(0xff000000);
            changecanvas.drawBitmap(temp, (windowWidth - temp.getWidth()) / (float) 2, 0, new Paint());
        }
        else if (origin.getWidth() > origin.getHeight())
        {
            // Landscape counterpart: origin is resized so its height equals windowWidth.
            canvas.drawColor(0xff000000);
            int newwidth = (int) (origin.getWidth() / ((float) origin.getHeight() / (float) windowWidth));
            origin = Bitmap.createScaledBitmap(origin, newwidth, windowWidth, false);
            Bitmap temp = Bitmap.createScaledBitmap(origin, windowWidth, (int) (origin.getHeight() / ((float) origin.getWidth() / (float) windowWidth)), false);
            canvas.drawBitmap(temp, 0, (windowWidth - temp.getHeight()) / (float) 2, new Paint());
            changecanvas.drawColor(0xffffffff);
            changecanvas.drawBitmap(temp, 0, (windowWidth - temp.getHeight()) / (float) 2, new Paint());
        }
        else
        {
            canvas.drawColor(0xffffffff);
            Bitmap temp = Bitmap.createScaledBitmap(origin, windowWidth, (int) (origin.getHeight() / ((float) origin.getWidth() / (float) windowWidth)), false);
            canvas.drawBitmap(temp, 0, (windowWidth - temp.getHeight()) / (float) 2, new Paint());
            changecanvas.drawColor(0xffffffff);
            changecanvas.drawBitmap(temp, 0, (windowWidth - temp.getHeight()) / (float) 2, new Paint());
        }
        // For a 1080x1080 source, the window-sized previews serve as the output squares picked in
        // letterbox mode.
        if (width == 1080 && height == 1080)
        {
            defulefull = full;
            defulefullchange = fullchange;
        }
        Log.i(getClass().getName(), origin.getWidth() + "," + origin.getHeight());
        cQuery.id(R.id.vCover).clicked(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // ischange starts false, so the first tap shows fullchange and later taps
                // alternate. Afterwards the flag names what is on screen, and the done button
                // reads it.
                if (ischange)
                {

                    BitmapDrawable bd = new BitmapDrawable(full);
                    CropImageView mCropImage = (CropImageView) findViewById(R.id.cropImg);
                    mCropImage.setDrawable(bd, full.getWidth(), full.getHeight());

                }
                else
                {
                    BitmapDrawable bd = new BitmapDrawable(fullchange);
                    CropImageView mCropImage = (CropImageView) findViewById(R.id.cropImg);
                    mCropImage.setDrawable(bd, fullchange.getWidth(), fullchange.getHeight());
                }
                ischange = !ischange;

            }
        });
        // The activity starts in free-crop mode on the window-scaled origin, matching isFull's
        // initial true.
        BitmapDrawable bd = new BitmapDrawable(origin);
        CropImageView mCropImage = (CropImageView) findViewById(R.id.cropImg);
        mCropImage.setDrawable(bd, origin.getWidth(), origin.getHeight());
        cQuery.id(R.id.edit_back_btn).clicked(new View.OnClickListener()
        {

            @Override
            public void onClick(View view)
            {
                UmengLog("post_scale_back");
                onBackPressed();
            }
        });

        cQuery.id(R.id.btnSwitchImage).clicked(new View.OnClickListener()
        {


            @Override
            public void onClick(View v)
            {
            	// Entering letterbox mode shows full and reveals vCover so the background can be
            	// toggled. Leaving it restores origin, hides vCover and resets the icon from
            	// isHorizontal.
            	if (isFull)
	            {
	                v.setBackgroundResource(R.drawable.crop_full);
	                BitmapDrawable bd = new BitmapDrawable(full);
	                CropImageView mCropImage = (CropImageView) findViewById(R.id.cropImg);
	                mCropImage.setDrawable(bd, full.getWidth(), full.getHeight());
	                cQuery.id(R.id.vCover).visible();
	            }
	            else
	            {
	                if (isHorizontal)
	                {
	                    cQuery.id(R.id.btnSwitchImage).background(R.drawable.crop_vertical);
	                }
	                else
	                {
	                    cQuery.id(R.id.btnSwitchImage).background(R.drawable.crop_horizontal);
	                }
	                BitmapDrawable bd = new BitmapDrawable(origin);
	                CropImageView mCropImage = (CropImageView) findViewById(R.id.cropImg);
	                mCropImage.setDrawable(bd, origin.getWidth(), origin.getHeight());
	                cQuery.id(R.id.vCover).invisible();
	            }
	            isFull = !isFull;

            }
        });

        cQuery.id(R.id.done_btn).clicked(new View.OnClickListener()
        {

            @Override
            public void onClick(View view)
            {
                UmengLog("post_scale_finish");
                showLoadingDialog();
                // The crop, scaling and JPEG write run on a new thread while the loading dialog is
                // shown.
                new Thread()
                {
                    public void run()
                    {
                        String picPath;
                        Bitmap cropBitMap = null;
                        // In letterbox mode the prepared square for the current background is
                        // saved as is, without cropping.
                        if (!isFull)
                        {
                            if (ischange) cropBitMap = defulefullchange;
                            else cropBitMap = defulefull;
                        }
                        else
                        {
	                        // The array is read as [scale, x offset, y offset]. The offsets are in
	                        // window pixels, and atrix converts them to defule's 1080 scale: with
	                        // a 720-pixel window atrix is 1.5, so an offset of 100 becomes 150.
	                        Float[] cropdate = mCropImage.getCropImageDate();
	                        float scale = cropdate[0];/* getscale */
	                        float atrix = (float) 1080 / windowWidth/* 比例 */;
	                        Matrix matrix = new Matrix();
	                        matrix.postScale(scale, scale);
	                        int cropx = (int) (cropdate[1] * atrix);
	                        int cropy = (int) (cropdate[2] * atrix);
	                        int cropwitch = 1080;
	                        int crophight = 1080;
	                        // At scale 1 the offsets are clamped so the 1080x1080 region ends
	                        // inside defule; for example, cropy 400 on a 1440-high defule becomes
	                        // 360. The following rescale keeps the size at 1080.
	                        if (scale == 1)
	                        {
	                            Log.i("defule cropx =", cropx + "");
	                            Log.i("defule cropy =", cropy + "");
	                            Log.i("defule cropwitch =", cropwitch + "");
	                            Log.i("defule crophight =", crophight + "");
	                            Log.i("defule hight =", defule.getHeight() + "");
	                            Log.i("defule width =", defule.getWidth() + "");
	
	                            if (cropy + crophight > (defule.getHeight())) {
	                                cropy = defule.getHeight() - crophight;
	                            }
	                            if (cropx + cropwitch > (defule.getWidth())) {
	                                cropx = defule.getWidth() - cropwitch;
	                            }
	                            Bitmap ret = Bitmap.createBitmap(defule, cropx, cropy, cropwitch, crophight);
	                            Bitmap newRet = Bitmap.createScaledBitmap(ret, 1080, 1080, true);
	                            cropBitMap = newRet;
	                        }
	                        else if (defule != null)
	                        {
	                            // When zoomed, defule is first enlarged by the crop scale and the
	                            // 1080 square is cut from that. Each intermediate is recycled as
	                            // soon as its successor exists, so at most two of them are alive
	                            // at once.
	                            Bitmap retdef = Bitmap.createBitmap(defule, 0, 0, defule.getWidth(), defule.getHeight(), matrix, true);
	                            Bitmap ret = Bitmap.createBitmap(retdef, cropx, cropy, cropwitch, crophight);
	                            retdef.recycle();
	                            Bitmap newRet = Bitmap.createScaledBitmap(ret, 1080, 1080, true);
	                            ret.recycle();
	                            cropBitMap = newRet;
	                            Log.i("cropBitMap is recycle =", cropBitMap.isRecycled() + "");
	                        }
                        }
                        // The file name carries a timestamp to the second, as IMG +
                        // yyyyMMdd_HHmmss + _origin.jpg, and the JPEG is written at quality 100.
                        SimpleDateFormat nameFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
                        String name = "IMG" + nameFormat.format(new Date()) + "_origin.jpg";
                        try
                        {
                            picPath = Utils.savePicToSdCard(cropBitMap, name, Bitmap.CompressFormat.JPEG, 100);
                        }
                        catch (IOException e)
                        {
                        	// On a write failure the path stored in checkList is null, and the
                        	// editor still opens.
                        	picPath = null;
                            e.printStackTrace();
                        }
                        hideLoadingDialog();
                        // The editor receives this activity's own extras plus
                        // sel_photosel_photo=true. The saved path travels through
                        // ResourceTaker.checkList, not through the intent.
                        Intent intent = new Intent(PhotoCropActivity.this, PhotoEditV2Activity.class).putExtras(getIntent().getExtras());
                        intent.putExtra("sel_photosel_photo", true);
                        ResourceTaker.checkList.uesrPicPath = picPath;
                        startActivity(intent);
                        // The bitmap is recycled only after savePicToSdCard has returned, since
                        // only its file is passed on.
                        cropBitMap.recycle();
                        finish();
                    }
                }.start();

            }
        });
        // The empty listener makes the bottom bar clickable, so taps on it are consumed rather
        // than reaching views behind it.
        cQuery.id(R.id.layoutBottom).clicked(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) { }
        });
    }

    /**
     * Resolves a content Uri to a file path through the MediaStore DATA column of the first row.
     * The finally block closes the cursor both on return and when an exception is thrown.
     */
    public String getRealPathFromURI(Uri contentUri)
    {
        Cursor cursor = null;
        try
        {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }

    /**
     * Back returns to the album when the crop was entered from photo selection, and otherwise to
     * the editor, forwarding the same extras. finish removes this activity so it is not left
     * behind the one just started.
     */
    @Override
    public void onBackPressed()
    {
        if (isPhotoSel)
        {
            Intent intent = new Intent(this, AlbumV2Activity.class).putExtras(getIntent().getExtras());
            startActivity(intent);
        }
        else
        {
            Intent intent = new Intent(this, PhotoEditV2Activity.class).putExtras(getIntent().getExtras());
            startActivity(intent);
        }
        finish();
    }
}
