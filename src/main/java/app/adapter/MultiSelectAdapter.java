/*
 * Shows a field's options as a multi-select list with a check icon on chosen rows. The constructor
 * wraps each FieldOption in an Item, in source order, and marks those whose value appears among
 * the given FieldValues. Taps then toggle an Item's flag, and getSelectedValues reads the flags
 * back. Selections live only in the wrappers, so the caller must call getSelectedValues to learn
 * the result.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.milatro.stringeex.R;

import model.FieldOption;
import model.FieldValue;

import java.util.ArrayList;
import java.util.List;

public class MultiSelectAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<FieldOption> items;
    private List<FieldValue> selectedItems;
    /**
     * One Item per source option at the same index, which is also its adapter position.
     */
    private List<Item> itemWrappers;

    public MultiSelectAdapter(Context context, List<FieldOption> sourceItems, List<FieldValue> selectedItems) {
        this.context = context;
        this.items = sourceItems;
        this.selectedItems = selectedItems;

        itemWrappers = new ArrayList<>();

        for (FieldOption item : sourceItems) {
            itemWrappers.add(new Item(item.getValue(), item.getLabel(), false));
        }

        // Pre-selects wrappers whose value equals a stored FieldValue's value. A null selectedItems starts
        // with nothing selected, and a duplicate id just sets the same flag again.
        for (Item item : itemWrappers) {
            if (selectedItems != null) {
                for (FieldValue selectedItem : selectedItems) {
                    if (item.getValue().equals(selectedItem.getFieldValue())) {
                        item.setSelected(true);
                    }
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return this.itemWrappers.size();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        final ItemHolder itemHolder = (ItemHolder) viewHolder;
        final Item item = this.itemWrappers.get(position);
        itemHolder.labelText.setText(item.getLabel());
        // Holders are reused, so both the visible and the GONE state are set on every bind.
        itemHolder.checkIcon.setVisibility(item.isSelected() ? View.VISIBLE : View.GONE);
        itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips only this wrapper and redraws just its row. For example, a checked row
                // loses its icon on the next tap and regains it on the one after.
                item.setSelected(!item.isSelected());
                notifyItemChanged(position);
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup group, int position) {
        View optionView = LayoutInflater.from(this.context).inflate(R.layout.custom_field_multi_select_row, group, false);
        return new ItemHolder(optionView);
    }

    /**
     * Collects the values of selected wrappers in source order, so options a, b, c with a and c
     * chosen give [a, c]. With nothing selected it returns an empty list, not null.
     */
    public List<String> getSelectedValues() {
        List<String> selectedValues = new ArrayList<>();
        for (Item item : itemWrappers) {
            if (item.isSelected()) {
                selectedValues.add(item.getValue());
            }
        }
        return selectedValues;
    }

    private class ItemHolder extends RecyclerView.ViewHolder {
        private TextView labelText;
        private ImageView checkIcon;

        public ItemHolder(View view) {
            super(view);
            labelText = view.findViewById(R.id.tv_option);
            checkIcon = view.findViewById(R.id.iv_check);
        }
    }

    /**
     * Row state: the option's value and label plus a mutable selected flag.
     */
    public class Item {
        private String value;
        private String label;
        private boolean selected;

        public Item(String value, String label, boolean selected) {
            this.value = value;
            this.label = label;
            this.selected = selected;
        }

        public String getValue() {
            return value;
        }

        public String getLabel() {
            return label;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }
}
