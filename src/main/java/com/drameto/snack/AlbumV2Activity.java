/*
 * Shows every device picture in one grid and sends the single picked picture on to an editing
 * screen chosen from the incoming flags. initGrid flattens the album buckets from
 * AlbumActivity.getImageBuckets, and the adapter's count callback triggers onPicked. For a
 * publish-date cover the crop screen is started for a result, and a successful result is relayed
 * unchanged to this screen's caller; the other routes start an editor and finish. The last route
 * stores the picked path in the shared ResourceTaker.checkList draft before PhotoCropActivity
 * opens.
 */
package com.drameto.snack;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;

import com.pelrinor.util._AbstractActivity;
import com.drameto.snack.album.ImageBucket;
import com.drameto.snack.album.ImageGridAdapter;
import com.drameto.snack.album.ImageItem;
import com.drameto.snack.data.CheckDraft;
import com.drameto.snack.taker.ResourceTaker;

import java.util.ArrayList;
import java.util.List;

/**
 * 相册（v2）：从设备的照片中选一张，交给裁剪/编辑页；发起约饭选封面时把裁好的图片路径 "path" 返回
 */
public class AlbumV2Activity extends _AbstractActivity
{
    /**
     * Request code that matches the crop result in onActivityResult to the publish-date route.
     */
    private static final int CROP_CODE = 120;
    private ImageGridAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scr2_album_v2);
        cQuery.id(R.id.scr2_album_v2_back).clicked(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        initGrid();
    }

    private void initGrid()
    {
        // Flattened in bucket order, so the album holding the newest picture comes first and each
        // album's pictures stay newest first.
        final List<ImageItem> images = new ArrayList<ImageItem>();
        for (ImageBucket bucket : AlbumActivity.getImageBuckets(this))
        {
            images.addAll(bucket.imageList);
        }
        if (images.isEmpty()) cQuery.id(R.id.scr2_album_v2_empty).visible();
        adapter = new ImageGridAdapter(this, images, 1);
        adapter.setTextCallback(new ImageGridAdapter.TextCallback()
        {
            @Override
            public void onListen(int count)
            {
                // Only a count of exactly one starts the hand-off; other counts are ignored.
                if (count == 1)
                {
                    // told before the adapter keeps the pick in its map: the picked picture is the one marked selected
                    for (ImageItem item : images)
                    {
                        if (item.isSelected) onPicked(item.imagePath);
                    }
                }
            }
        });
        ((GridView) findViewById(R.id.scr2_album_v2_grid)).setAdapter(adapter);
    }

    private void onPicked(String path)
    {
        // Publish-date cover: cropping runs for a result so the cropped path can come back through
        // onActivityResult, and this screen stays open meanwhile.
        if (getIntent().getBooleanExtra("from_publish_date", false))
        {
            startActivityForResult(new Intent(this, DatePhotoCropActivity.class).putExtra("origin_pic", path)
                    .putExtra("from_publish_date", true).putExtra("sel_photosel_photo", true), CROP_CODE);
            return;
        }
        Intent intent;
        if (getIntent().getBooleanExtra("background_photo", false) || getIntent().getBooleanExtra("sel_userinfo_photo", false)
                || getIntent().getBooleanExtra("sel_business_photo", false))
        {
            // All incoming extras are copied, so the flag that chose this branch reaches
            // PhotoEditActivity along with origin_pic.
            intent = new Intent(this, PhotoEditActivity.class).putExtras(getIntent().getExtras());
            intent.putExtra("origin_pic", path);
        }
        else
        {
            // The shared draft is created on first use; its origin path is set to the pick and
            // uesrPicPath is reset to null.
            if (ResourceTaker.checkList == null) ResourceTaker.checkList = new CheckDraft();
            ResourceTaker.checkList.originPicPath = path;
            ResourceTaker.checkList.uesrPicPath = null;
            intent = new Intent(this, PhotoCropActivity.class);
            // Extras are copied only when the intent has any.
            if (getIntent().getExtras() != null) intent.putExtras(getIntent().getExtras());
            intent.putExtra("sel_photosel_photo", true);
        }
        startActivity(intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful crop's data intent is passed back to the caller as is, and this screen
        // closes.
        if (requestCode == CROP_CODE && resultCode == RESULT_OK)
        {
            setResult(RESULT_OK, data);
            finish();
        }
        else if (requestCode == CROP_CODE)
        {
            // A cancelled or failed crop rebuilds the grid from a fresh query and a new adapter,
            // so another picture can be picked.
            initGrid();
        }
    }
}
