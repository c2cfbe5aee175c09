/*
 * Lets the user walk the external-storage folder tree and hands back the absolute path of a chosen
 * file. onCreate ties a ListView to a FileListAdapter and fills it once from the storage root.
 * Each later tap either calls showFolder again for the tapped folder or back row, replacing the
 * adapter's rows, or finishes with the file's path. The row type that typeOf assigns decides which
 * of the two a tap does.
 */
package com.milatro.chat.ui.kit.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ListView;

import com.milatro.stringeex.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.gallery.FileListAdapter;
import app.model.FileItem;
import base.BaseActivity;

/**
 * The file picker ConversationActivity.openFilePicker opens: browses folders from external
 * storage with FileListAdapter and returns the tapped file's path under "file_path".
 */
public class FilePickerActivity extends BaseActivity {

    /**
     * Holds the rows of the folder shown last; showFolder replaces them all on each navigation.
     */
    private FileListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_picker);
        getTitleController().setDisplayHomeAsUpEnabled(true);
        getTitleController().setTitle(R.string.select_file);
        ListView listView = findViewById(R.id.lv_files);
        adapter = new FileListAdapter(this, new ArrayList<FileItem>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            FileItem item = (FileItem) adapter.getItem(position);
            // Type -1 is the ".." row built in showFolder and 1 is a folder from typeOf, so both
            // navigate. Any other type (0, 2, 3, 5, 6) is a file and ends the picker with its
            // path.
            if (item.getType() == -1 || item.getType() == 1) {
                showFolder(new File(item.getPath()));
            } else {
                setResult(RESULT_OK, new Intent().putExtra("file_path", item.getPath()));
                finish();
            }
        });
        showFolder(Environment.getExternalStorageDirectory());
    }

    /**
     * Lists a folder: a back row to its parent (unless at the start folder), then folders and
     * files sorted by name.
     */
    private void showFolder(File dir) {
        List<FileItem> items = new ArrayList<>();
        // The back row is left out at the storage root, so the user cannot climb above it, and
        // also for a folder with no parent.
        if (!dir.equals(Environment.getExternalStorageDirectory()) && dir.getParentFile() != null) {
            // The row stores the parent's path with size 0 and type -1, which the click handler
            // treats like a folder.
            items.add(new FileItem("..", dir.getParent(), 0, -1));
        }
        // listFiles returns null for a folder that can't be read; the screen then shows only the
        // back row instead of failing.
        File[] files = dir.listFiles();
        if (files != null) {
            // File's natural order is by path name, so folders and files end up in one interleaved
            // name order rather than in groups.
            Arrays.sort(files);
            for (File f : files) {
                items.add(new FileItem(f.getName(), f.getAbsolutePath(), f.isDirectory() ? 0 : f.length(), typeOf(f)));
            }
        }
        adapter.setFiles(items);
    }

    /**
     * The row type FileListAdapter draws: 1 folder, 2 document, 3 audio, 5 image, 6 zip, 0 other.
     */
    private static int typeOf(File f) {
        if (f.isDirectory()) {
            return 1;
        }
        // Lower-casing lets "Photo.JPG" match like "photo.jpg". Each pattern must match the whole
        // name, so only the last extension counts: "a.zip.txt" is a document (2).
        String name = f.getName().toLowerCase();
        if (name.matches(".*\\.(pdf|doc|docx|txt|xls|xlsx|ppt|pptx)$")) {
            return 2;
        }
        if (name.matches(".*\\.(mp3|m4a|aac|wav|amr|ogg)$")) {
            return 3;
        }
        if (name.matches(".*\\.(jpg|jpeg|png|gif|bmp|webp)$")) {
            return 5;
        }
        if (name.matches(".*\\.(zip|rar|7z)$")) {
            return 6;
        }
        return 0;
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
