/*
 * Lists queues by name in a RecyclerView and reports taps to the ViewStateListener passed in, with
 * the row view, its adapter position and false. The click handler is attached once per holder and
 * reads the position at click time, so it stays correct as rows are recycled.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.milatro.stringeex.R;

import model.Queue2;

import app.media.ViewStateListener;

import java.util.List;

public class QueueAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<Queue2> queues;
    private ViewStateListener listener;

    public QueueAdapter(Context context, List<Queue2> queues, ViewStateListener listener) {
        this.context = context;
        this.queues = queues;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return queues.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is the row index. RecyclerView reads it only when stable ids are enabled.
        return position;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        QueueHolder queueHolder = (QueueHolder) holder;
        Queue2 queue = queues.get(position);
        queueHolder.nameText.setText(queue.getName());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int position) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Without an inflater service, no holder is built and null is returned.
        if (inflater == null) {
            return null;
        }
        View convertView = inflater.inflate(R.layout.queue_row, parent, false);
        return new QueueHolder(convertView);
    }

    private class QueueHolder extends RecyclerView.ViewHolder {
        TextView nameText;

        public QueueHolder(View convertView) {
            super(convertView);
            nameText = (TextView) convertView.findViewById(R.id.tv_name);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // Reads the position when clicked. It is RecyclerView.NO_POSITION (-1) if
                        // the row is being removed, and that value is passed on as is.
                        int position = getAdapterPosition();
                        listener.onViewStateChanged(v, position, false);
                    }
                }
            });
        }
    }
}
