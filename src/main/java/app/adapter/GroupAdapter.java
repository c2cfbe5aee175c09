/*
 * Lists agent groups by name in a RecyclerView and reports a tapped row to the ViewStateListener
 * given at construction. Each report passes the view, its adapter position and false. Each holder
 * registers itself as its row's click listener, so binding needs no click setup.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.milatro.stringeex.R;

import model.AgentGroup;

import app.media.ViewStateListener;

import java.util.List;

public class GroupAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<AgentGroup> groups;
    private ViewStateListener listener;

    public GroupAdapter(Context context, List<AgentGroup> groups, ViewStateListener listener) {
        this.context = context;
        this.groups = groups;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        GroupHolder groupHolder = (GroupHolder) holder;

        AgentGroup group = groups.get(position);
        String name = group.getName();
        // A null name shows an empty text.
        groupHolder.nameText.setText(name != null ? name : "");
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup group, int position) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // When the inflater service is unavailable, no holder is built and null is returned.
        if (inflater == null) {
            return null;
        }
        View convertView = inflater.inflate(R.layout.group_row, group, false);
        return new GroupHolder(convertView);
    }

    private class GroupHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView nameText;

        public GroupHolder(View convertView) {
            super(convertView);
            nameText = (TextView) convertView.findViewById(R.id.tv_name);
            convertView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition is RecyclerView.NO_POSITION (-1) while the row is being removed
            // or before layout, and that value is passed on unchanged.
            int position = getAdapterPosition();
            new StringBuilder().append("Position: ").append(position);
            // With a null listener, clicks do nothing.
            if (listener != null) {
                listener.onViewStateChanged(v, position, false);
            }
        }
    }
}
