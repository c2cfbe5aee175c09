/*
 * Adapter listing media folders. Each row shows the folder name, its item count and its first
 * item's image as cover. Rows are recycled through convertView with a holder kept in the view tag,
 * and getItem returns the MediaFolder type.
 */
package app.gallery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.milatro.stringeex.R;

import java.util.List;

import app.model.MediaFolder;
import app.model.MediaItem;

public class MediaFolderAdapter extends BaseAdapter {

    private List<MediaFolder> folders;
    private Context context;

    public MediaFolderAdapter(Context context, List<MediaFolder> folders) {
        this.folders = folders;
        this.context = context;
    }

    @Override
    public MediaFolder getItem(int i) {
        return folders.get(i);
    }

    @Override
    public int getCount() {
        return folders.size();
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        FolderViewHolder holder;
        // Inflating with the parent but without attaching lets the parent supply the layout
        // params, while the list adds the row itself.
        if (convertView == null) {
            holder = new FolderViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_galleryfolder, viewGroup, false);
            holder.nameView = convertView.findViewById(R.id.tv_folder_name);
            holder.countView = convertView.findViewById(R.id.tv_folder_size);
            holder.coverView = convertView.findViewById(R.id.iv_imageFolder);
            convertView.setTag(holder);
        } else {
            holder = (FolderViewHolder) convertView.getTag();
        }

        holder.nameView.setText(folders.get(i).getName());
        // Appending an empty string turns the count into text. Passing the int alone would make
        // setText treat it as a string resource ID.
        holder.countView.setText(folders.get(i).getItems().size() + "");
        // The cover comes from get(0), so each folder shown must hold at least one item or this
        // call throws.
        Glide.with(context).load(((MediaItem) folders.get(i).getItems().get(0)).getPath()).into(holder.coverView);

        return convertView;
    }

    private static class FolderViewHolder {
        TextView nameView;
        TextView countView;
        ImageView coverView;
    }
}
