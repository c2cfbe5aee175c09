/*
 * Backs an AdapterView list of number strings and marks one row, at selectedPosition, with a
 * select icon. setSelectedPosition stores the index and refreshes every visible row. getView
 * reuses rows through a holder kept in the view's tag.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.milatro.stringeex.R;

import java.util.List;

public class NumberAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<String> numbers;
    /**
     * Defaults to 0, so the first number shows the icon until a position is set. An index outside
     * the list, such as -1, marks no row.
     */
    private int selectedPosition;

    public NumberAdapter(Context context, List<String> numbers) {
        this.numbers = numbers;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return numbers.size();
    }

    @Override
    public Object getItem(int position) {
        return numbers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NumberHolder holder;
        if (convertView == null) {
            holder = new NumberHolder();
            convertView = inflater.inflate(R.layout.number_row, null);
            holder.numberText = (TextView) convertView.findViewById(R.id.tv_number);
            holder.selectIcon = (ImageView) convertView.findViewById(R.id.im_select);
            convertView.setTag(holder);

        } else {
            // A recycled view carries the holder stored in its tag when it was first inflated.
            holder = (NumberHolder) convertView.getTag();
        }
        String number = numbers.get(position);
        holder.numberText.setText(number);
        // INVISIBLE rather than GONE keeps the icon's space, so the row text stays aligned.
        holder.selectIcon.setVisibility(position == selectedPosition ? View.VISIBLE : View.INVISIBLE);
        return convertView;
    }

    private class NumberHolder {
        TextView numberText;
        ImageView selectIcon;
    }
}
