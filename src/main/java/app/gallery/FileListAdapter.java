/*
 * ListView adapter for FileItem rows. Each row shows the file name, an optional size, a selection
 * checkbox and an icon chosen from the item's numeric type. setFiles swaps the backing list and
 * asks the list view to redraw. getView builds each row from the file_row layout on every call and
 * never reuses the recycled view. Item IDs are simply positions.
 */
package app.gallery;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.milatro.stringeex.R;

import java.util.List;

import app.model.FileItem;

public class FileListAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<FileItem> files;

    public FileListAdapter(Context context, List<FileItem> files) {
        this.context = context;
        // The inflater is fetched once here and reused by every getView call.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.files = files;
    }

    /**
     * The list is kept by reference, so changes made to it elsewhere appear only after
     * notifyDataSetChanged runs.
     */
    public void setFiles(List<FileItem> files) {
        this.files = files;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public Object getItem(int i) {
        return files.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @SuppressLint("ViewHolder")
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // The passed-in view is ignored and a fresh row is inflated with no parent, which is why
        // the ViewHolder lint warning is suppressed. The holder lives only for this call.
        view = inflater.inflate(R.layout.file_row, null);

        FileViewHolder holder = new FileViewHolder();
        holder.nameView = view.findViewById(R.id.tv_file_name);
        holder.sizeView = view.findViewById(R.id.tv_file_sum);
        holder.iconView = view.findViewById(R.id.im_type_file);
        holder.checkBox = view.findViewById(R.id.cb_select);
        holder.thumbView = view.findViewById(R.id.im_file);

        FileItem item = files.get(i);

        holder.nameView.setText(item.getName());
        // A size of 0 or less hides the size field with GONE, so it takes no space in the row.
        if (item.getSize() > 0) {
            holder.sizeView.setText(item.getSizeText());
            holder.sizeView.setVisibility(View.VISIBLE);
        } else {
            holder.sizeView.setVisibility(View.GONE);
        }

        holder.checkBox.setChecked(item.isSelected());

        // Only type 4 changes the visibility of iconView and thumbView. Because every row is
        // freshly inflated, all other types keep the layout's default visibility and no stale
        // thumbnail carries over.
        switch (item.getType()) {
            case 1:
                holder.iconView.setImageResource(R.drawable.ic_type_folder);
                break;
            case -1:
                holder.iconView.setImageResource(R.drawable.ic_type_back);
                break;
            case 2:
                holder.iconView.setImageResource(R.drawable.ic_type_document);
                break;
            case 5:
                holder.iconView.setImageResource(R.drawable.ic_type_image);
                break;
            case 3:
                holder.iconView.setImageResource(R.drawable.ic_type_audio);
                break;
            case 6:
                holder.iconView.setImageResource(R.drawable.ic_type_zip);
                break;
            case 4:
                // Shows a thumbnail of the file instead of a type icon
                holder.iconView.setVisibility(View.GONE);
                holder.thumbView.setVisibility(View.VISIBLE);
                // Glide loads the thumbnail asynchronously into thumbView, so the row can appear
                // before its image does.
                Glide.with(context).load(Uri.parse("file:///" + item.getPath())).into(holder.thumbView);
                break;
            default:
                holder.iconView.setImageResource(R.drawable.ic_type_other);
                break;
        }

        return view;
    }

    private class FileViewHolder {
        TextView nameView, sizeView;
        ImageView iconView;
        CheckBox checkBox;
        ImageView thumbView;
    }
}
