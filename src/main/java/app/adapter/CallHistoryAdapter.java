/*
 * Feeds an AdapterView one row per CallHistoryItem. getCount, getItem and getView all index the
 * same list passed to the constructor, which is kept by reference and not copied, so later changes
 * to it show only when the widget asks again. getView reuses recycled rows through a holder kept
 * in the view tag, and fills each row with a relative time plus a short date, the duration, and an
 * icon chosen by call type.
 */
package app.adapter;

import app.helpers.DateUtils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.milatro.stringeex.R;

import java.util.List;

import model.CallHistoryItem;

public class CallHistoryAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<CallHistoryItem> calls;

    public CallHistoryAdapter(Context context, List<CallHistoryItem> calls) {
        this.context = context;
        this.calls = calls;
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return calls.size();
    }

    @Override
    public Object getItem(int i) {
        return calls.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids shift whenever entries are inserted or removed.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        final CallHistoryItem item = calls.get(i);

        final CallRowHolder holder;

        // A null view means no recycled row is offered, so only then is the layout inflated and
        // its child views looked up once into the holder.
        if (view == null) {
            view = this.inflater.inflate(R.layout.call_row, null);
            holder = new CallRowHolder();
            holder.nameView = (TextView) view.findViewById(R.id.tv_name);
            holder.durationView = (TextView) view.findViewById(R.id.tv_duration);
            holder.callIcon = (ImageView) view.findViewById(R.id.im_call);
            view.setTag(holder);
        } else {
            holder = (CallRowHolder) view.getTag();
        }

        // For a relative time R and a short date D the row reads "R  D", with two spaces between
        // them.
        holder.nameView.setText(DateUtils.formatRelativeTime(item.getDateTime(), context) + "  " + item.getShortDate());
        holder.durationView.setText(item.getDuration());

        // 2 and 3 are outgoing, 4 incoming, 5 and 6 missed calls
        if (item.getCallType() == 3 || item.getCallType() == 2) {
            holder.callIcon.setImageResource(R.drawable.call_outgoing);
        } else if (item.getCallType() == 4) {
            holder.callIcon.setImageResource(R.drawable.call_incoming);
        } else if (item.getCallType() == 5 || item.getCallType() == 6){
            holder.callIcon.setImageResource(R.drawable.call_miss);
        }

        return view;
    }

    private class CallRowHolder {
        TextView nameView;
        TextView durationView;
        ImageView callIcon;
    }
}
