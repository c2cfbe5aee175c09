/*
 * Grid adapter over the items of one MediaFolder. Each cell shows a Glide thumbnail, and videos
 * also get a duration overlay. The item list is read from the folder once, at construction. Cells
 * are reused through convertView, with a holder kept in the view's tag, so each bind must set the
 * overlay's visibility again.
 */
package app.gallery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.milatro.stringeex.R;

import java.util.List;

import app.model.ImageItem;
import app.model.MediaFolder;
import app.model.MediaItem;
import app.model.VideoItem;

public class MediaFileAdapter extends BaseAdapter {

    private List<MediaItem> items;
    private Context context;

    public MediaFileAdapter(Context context, MediaFolder folder) {
        this.context = context;
        this.items = folder.getItems();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        FileItemHolder holder;
        // A null convertView means no recycled cell is available. A new one is inflated against
        // the parent without being attached, and its child views are cached in the tag.
        if (convertView == null) {
            holder = new FileItemHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_galleryfile, viewGroup, false);
            holder.thumbView = convertView.findViewById(R.id.iv_image);
            holder.durationView = convertView.findViewById(R.id.tv_duration_grid);
            holder.infoLayout = convertView.findViewById(R.id.info_video);
            convertView.setTag(holder);
        } else {
            holder = (FileItemHolder) convertView.getTag();
        }

        MediaItem item = items.get(i);

        // An item of neither subclass changes nothing, so a reused cell keeps its previous
        // thumbnail and overlay.
        if (item instanceof ImageItem) {
            holder.infoLayout.setVisibility(View.GONE);
            Glide.with(context).load(item.getPath()).into(holder.thumbView);
        }

        if (item instanceof VideoItem) {
            holder.infoLayout.setVisibility(View.VISIBLE);
            Glide.with(context).load(item.getPath()).into(holder.thumbView);
            // Any exception while setting the duration is swallowed, leaving whatever text a
            // reused cell last showed.
            try {
                holder.durationView.setText(item.getDuration());
            } catch (Exception e) {
            }
        }

        return convertView;
    }

    private static class FileItemHolder {
        ImageView thumbView;
        TextView durationView;
        RelativeLayout infoLayout;
    }
}
