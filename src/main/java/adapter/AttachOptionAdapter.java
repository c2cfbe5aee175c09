/*
 * Gives an AdapterView one cell per name. getView inflates item_attach_option only when no
 * recycled view is passed in. It then fills that cell with the icon at the same index of the
 * TypedArray and with the name text.
 */
package adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.milatro.stringeex.R;

import java.util.List;

/**
 * Grid of the attach options in ChatFragment's popup: one icon and name per entry of
 * multimediaOptions / multimediaOptionIcons, in array order.
 */
public class AttachOptionAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Read by position in step with names. The count comes from names, so this array must hold an
     * entry for each name. getResourceId returns 0 when an entry has no resource id.
     */
    private final TypedArray icons;
    private final List<String> names;

    public AttachOptionAdapter(Context context, TypedArray icons, List<String> names) {
        this.context = context;
        this.icons = icons;
        this.names = names;
    }

    @Override
    public int getCount() {
        return names.size();
    }

    @Override
    public Object getItem(int position) {
        return names.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, since the rows are fixed array entries with no ids of
        // their own.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell already holds both views, so only the icon and text are replaced.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_attach_option, parent, false);
        }
        ((ImageView) convertView.findViewById(R.id.iv_attach_icon)).setImageResource(icons.getResourceId(position, 0));
        ((TextView) convertView.findViewById(R.id.tv_attach_name)).setText(names.get(position));
        return convertView;
    }
}
