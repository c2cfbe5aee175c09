/*
 * Shows the media items of one folder, passed in as the "folder" extra, in a grid. The tapped item
 * goes back to the caller as the "media" extra with RESULT_OK, while back or the up arrow returns
 * RESULT_CANCELED instead.
 */
package com.milatro.chat.ui.kit.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.milatro.stringeex.R;

import app.gallery.MediaFileAdapter;

import androidx.appcompat.app.ActionBar;

import base.BaseActivity;

import app.model.MediaFolder;
import app.model.MediaItem;

public class ChooseGalleryFileActivity extends BaseActivity
{
    private ActionBar actionBar;
    private MediaFileAdapter adapter;
    private MediaFolder folder;

    /**
     * Reads the item from the adapter by grid position, so the adapter must hold its items in the
     * order the grid shows them. The caller receives the result in its onActivityResult.
     */
    private void selectFile(AdapterView parent, View view, int position, long id) {
        Intent result = new Intent();
        result.putExtra("media", (MediaItem)this.adapter.getItem(position));
        this.setResult(-1, result);
        this.finish();
    }

    @Override
    public void onBackPressed() {
        this.setResult(0);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_select_gallery_file);
        // The folder extra must be present, because its name becomes the title and it feeds the
        // adapter; a null folder fails at getName below.
        this.folder = (MediaFolder)this.getIntent().getSerializableExtra("folder");
        this.actionBar = this.getTitleController();
        this.actionBar.setDisplayHomeAsUpEnabled(true);
        this.actionBar.setTitle(this.folder.getName());
        GridView gridView = (GridView)this.findViewById(R.id.galleryGridFile);
        MediaFileAdapter fileAdapter = new MediaFileAdapter(this, this.folder);
        this.adapter = fileAdapter;
        gridView.setAdapter(fileAdapter);
        gridView.setOnItemClickListener((parent, view, position, id) -> {
            this.selectFile(parent, view, position, id);
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow takes the same cancelling path as back. False is returned for every item.
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
        }

        return false;
    }
}
