/*
 * Lists the device's picture albums and hands the pictures of the tapped album to
 * PhotoSelActivity. onCreate builds one label per bucket from getImageBuckets, and a tap looks the
 * bucket up by the same list position, so the labels and the buckets field must stay in the same
 * order. Three boolean flags from the incoming intent are copied forward only when true, and the
 * screen finishes once the picker starts. getImageBuckets is static and also feeds
 * AlbumV2Activity.
 */
package com.drameto.snack;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pelrinor.util._AbstractActivity;
import com.drameto.snack.album.ImageBucket;
import com.drameto.snack.album.ImageItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 相册（v1）：列出设备上的相册，选中一个后交给 PhotoSelActivity 选照片
 */
public class AlbumActivity extends _AbstractActivity
{
    /**
     * Filled once in onCreate; a row's position in the list is its index here.
     */
    private List<ImageBucket> buckets;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scr2_album);
        cQuery.id(R.id.scr2_album_back).clicked(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        buckets = getImageBuckets(this);
        // With no pictures the list stays empty and only the empty-state view is made visible.
        if (buckets.isEmpty()) cQuery.id(R.id.scr2_album_empty).visible();
        List<String> names = new ArrayList<String>();
        for (ImageBucket bucket : buckets)
        {
            names.add(getString(R.string.scr2_album_bucket, bucket.bucketName, bucket.count));
        }
        ListView list = (ListView) findViewById(R.id.scr2_album_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                Intent intent = new Intent(AlbumActivity.this, PhotoSelActivity.class);
                // The bucket's ImageItem list travels as a parcelable array list under
                // "bundle_images".
                intent.putParcelableArrayListExtra("bundle_images", buckets.get(position).imageList);
                // Only true flags are forwarded; an absent or false flag is left out of the new
                // intent.
                if (getIntent().getBooleanExtra("sel_business_photo", false)) intent.putExtra("sel_business_photo", true);
                if (getIntent().getBooleanExtra("sel_userinfo_photo", false)) intent.putExtra("sel_userinfo_photo", true);
                if (getIntent().getBooleanExtra("from_card_edit", false)) intent.putExtra("from_card_edit", true);
                startActivity(intent);
                // Finishing here means leaving the picker does not return to this album list.
                finish();
            }
        });
    }

    /**
     * the device's pictures (MediaStore), grouped by album, newest first
     */
    static List<ImageBucket> getImageBuckets(Context context)
    {
        // Keyed by album display name with insertion order kept; because rows arrive newest first,
        // each album's place is set by its newest picture. Example: rows A (time 9), B (time 8), A
        // (time 5) give [A with 2 pictures, B with 1].
        LinkedHashMap<String, ImageBucket> buckets = new LinkedHashMap<String, ImageBucket>();
        String[] columns = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATE_MODIFIED};
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null,
                MediaStore.Images.Media.DATE_MODIFIED + " DESC");
        // A null cursor gives an empty list instead of a failure.
        if (cursor == null) return new ArrayList<ImageBucket>();
        while (cursor.moveToNext())
        {
            // Column indexes follow the columns array: 0 is the file path, 1 the album name, 2 the
            // modified time.
            String name = cursor.getString(1);
            ImageBucket bucket = buckets.get(name);
            if (bucket == null)
            {
                bucket = new ImageBucket();
                bucket.bucketName = name;
                bucket.imageList = new ArrayList<ImageItem>();
                buckets.put(name, bucket);
            }
            ImageItem item = new ImageItem();
            item.imagePath = cursor.getString(0);
            bucket.imageList.add(item);
            bucket.count++;
            // Keeps the latest modified time seen; with descending rows this is the bucket's first
            // row.
            bucket.lastModified = Math.max(bucket.lastModified, cursor.getLong(2));
        }
        cursor.close();
        // Copies the buckets into a new list in insertion order.
        return new ArrayList<ImageBucket>(buckets.values());
    }
}
