/*
 * Builds gallery folders from the device's MediaStore images and videos, shows them in a grid, and
 * relays a pick made in the file screen back to its own caller. onCreate runs loadGallery before
 * creating the adapter, which is handed the same folders list. Tapping a folder starts
 * ChooseGalleryFileActivity with request code 1, and onActivityResult forwards the returned
 * "media" extra with RESULT_OK and finishes. Back and the up arrow finish with RESULT_CANCELED.
 * Folders are keyed by bucket name, and each folder's items end up newest first.
 */
package com.milatro.chat.ui.kit.activity;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.milatro.stringeex.R;

import app.gallery.MediaFolderAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import androidx.appcompat.app.ActionBar;

import base.BaseActivity;

import app.model.ImageItem;
import app.model.MediaFolder;
import app.model.MediaItem;
import app.model.VideoItem;

public class ChooseGalleryFolderActivity extends BaseActivity
{
    private ActionBar actionBar;
    private MediaFolderAdapter folderAdapter;
    private List<MediaFolder> folders = new ArrayList();
    private GridView gridView;
    /**
     * Set by the bucket search in loadGallery to say whether the current row's bucket already has
     * a folder. It is read right after each search.
     */
    private boolean matched = false;

    // Newest items first
    private static int compareByDate(MediaItem first, MediaItem second) {
        // Orders by descending date. For example, first=200 and second=100 gives -1, so the item
        // modified at 200 sorts before the one at 100; equal dates give 0.
        return second.getDateModified() < first.getDateModified() ? -1 : (second.getDateModified() == first.getDateModified() ? 0 : 1);
    }

    private void openFolder(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this.getApplicationContext(), ChooseGalleryFileActivity.class);
        // The folder at that grid position goes into the intent as a serializable extra, and the
        // file screen reads it back under "folder".
        intent.putExtra("folder", this.folderAdapter.getItem(position));
        this.startActivityForResult(intent, 1);
    }

    // Groups the device's images and videos into folders by bucket name
    public void loadGallery() {
        // Clears first so that a repeat call rebuilds the folders instead of adding to them. The
        // list object itself is kept, so an adapter already holding it sees the new contents.
        this.folders.clear();
        Uri imagesUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] imageProjection = new String[]{"_data", "bucket_display_name", "date_modified"};
        Cursor cursor = this.getApplicationContext().getContentResolver().query(imagesUri, imageProjection, null, null, "date_modified DESC");
        int dataColumn = cursor.getColumnIndexOrThrow("_data");
        int bucketColumn = cursor.getColumnIndexOrThrow("bucket_display_name");
        int dateColumn = cursor.getColumnIndexOrThrow("date_modified");
        int folderIndex = 0;

        long dateModified;
        while (cursor.moveToNext()) {
            String path = cursor.getString(dataColumn);
            String dateString = cursor.getString(dateColumn);
            // A missing date becomes 0, which places the item after every dated item in the final
            // sort.
            if (dateString != null) {
                dateModified = Long.parseLong(dateString);
            } else {
                dateModified = 0L;
            }

            ImageItem image = new ImageItem(path, dateModified);

            // Linear search by bucket name. TextUtils.equals treats two null names as equal, so
            // rows without a bucket share one folder.
            for (int i = 0; i < this.folders.size(); ++i) {
                if (TextUtils.equals(this.folders.get(i).getName(), cursor.getString(bucketColumn))) {
                    this.matched = true;
                    folderIndex = i;
                    break;
                }

                this.matched = false;
            }

            if (this.matched) {
                // The items are copied into a new list, the image is appended and the new list is
                // set back, rather than adding to the folder's existing list.
                ArrayList items = new ArrayList(this.folders.get(folderIndex).getItems());
                items.add(image);
                this.folders.get(folderIndex).setItems(items);
            } else {
                ArrayList items = new ArrayList();
                items.add(image);
                MediaFolder folder = new MediaFolder();
                folder.setName(cursor.getString(bucketColumn));
                folder.setItems(items);
                this.folders.add(folder);
            }
        }
        cursor.close();

        // Videos are grouped by the same bucket names, so a video joins the image folder of the
        // same name when one exists.
        Uri videosUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        String[] videoProjection = new String[]{"_data", "duration", "date_modified", "bucket_display_name"};
        cursor = this.getApplicationContext().getContentResolver().query(videosUri, videoProjection, null, null, "date_modified DESC");
        dataColumn = cursor.getColumnIndexOrThrow("_data");
        bucketColumn = cursor.getColumnIndexOrThrow("bucket_display_name");
        dateColumn = cursor.getColumnIndexOrThrow("date_modified");
        int durationColumn = cursor.getColumnIndexOrThrow("duration");
        folderIndex = 0;

        while (cursor.moveToNext()) {
            String path = cursor.getString(dataColumn);
            String dateString = cursor.getString(dateColumn);
            if (dateString != null) {
                dateModified = Long.parseLong(dateString);
            } else {
                dateModified = 0L;
            }

            String durationString = cursor.getString(durationColumn);
            long durationMillis;
            if (durationString != null) {
                durationMillis = Long.parseLong(durationString);
            } else {
                durationMillis = 0L;
            }

            // Splits the duration into hours, minutes and seconds for display. For example,
            // 3725000 ms gives 1 hour, 62-60=2 minutes and 3725-3720=5 seconds, so "01:02:05"; a
            // missing duration gives "00:00:00".
            String duration = String.format("%02d:%02d:%02d", new Object[]{TimeUnit.MILLISECONDS.toHours(durationMillis), TimeUnit.MILLISECONDS.toMinutes(durationMillis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(durationMillis)), TimeUnit.MILLISECONDS.toSeconds(durationMillis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(durationMillis))});
            VideoItem video = new VideoItem(path, dateModified, duration);

            for (int i = 0; i < this.folders.size(); ++i) {
                if (TextUtils.equals(this.folders.get(i).getName(), cursor.getString(bucketColumn))) {
                    this.matched = true;
                    folderIndex = i;
                    break;
                }

                this.matched = false;
            }

            if (this.matched) {
                ArrayList items = new ArrayList(this.folders.get(folderIndex).getItems());
                items.add(video);
                this.folders.get(folderIndex).setItems(items);
            } else {
                ArrayList items = new ArrayList();
                items.add(video);
                MediaFolder folder = new MediaFolder();
                folder.setName(cursor.getString(bucketColumn));
                folder.setItems(items);
                this.folders.add(folder);
            }
        }
        cursor.close();

        // Each query was ordered by date on its own, but a folder holding both images and videos
        // has them one block after the other. Every folder is therefore sorted again here to
        // interleave them by date.
        for (int i = 0; i < this.folders.size(); ++i) {
            ArrayList<MediaItem> items = this.folders.get(i).getItems();
            Collections.sort(items, (first, second) -> {
                return compareByDate(first, second);
            });
            this.folders.get(i).setItems(items);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK from the file screen under request code 1 is forwarded. A cancelled
        // pick leaves this screen open.
        if (requestCode == 1 && resultCode == -1) {
            MediaItem media = (MediaItem)data.getSerializableExtra("media");
            Intent result = new Intent();
            result.putExtra("media", media);
            this.setResult(-1, result);
            this.finish();
        }

    }

    @Override
    public void onBackPressed() {
        this.setResult(0);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_select_gallery_folder);
        this.actionBar = this.getTitleController();
        this.actionBar.setDisplayHomeAsUpEnabled(true);
        this.actionBar.setTitle(R.string.gallery);
        this.gridView = (GridView)this.findViewById(R.id.galleryGridFolder);
        this.gridView.setOnItemClickListener((parent, view, position, id) -> {
            this.openFolder(parent, view, position, id);
        });
        // The gallery must be loaded before the adapter is built from folders. Both queries run on
        // the main thread as part of onCreate.
        this.loadGallery();
        this.folderAdapter = new MediaFolderAdapter(this, this.folders);
        this.gridView.setAdapter(this.folderAdapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow takes the same cancelling path as back. False is returned for every item,
        // including home.
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
        }

        return false;
    }
}
