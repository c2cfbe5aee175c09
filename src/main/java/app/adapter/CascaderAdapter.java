/*
 * Shows one level of a tree of options from a CustomField as a list. Tapping a row's body drills
 * into that option's children, and the first row's back control climbs to its parent's level. A
 * checkbox picks the single value kept in the static CustomFieldDialog.selectedCascaderValue.
 * filterByParent and showSiblings rebuild the shown rows from source.getOptions() by matching
 * parent ids, then sort them by name and redraw. Because the chosen value lives outside the
 * adapter, the check mark follows the chosen id across levels and rebinds.
 */
package app.adapter;

import app.helpers.ChatUtils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.search.CustomFieldDialog;

import com.milatro.stringeex.R;

import model.CustomField;
import model.FieldOption;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CascaderAdapter extends RecyclerView.Adapter {
    private Context context;
    /**
     * Rows currently shown. This starts as the caller's own list, sorted in place, and is replaced
     * on each level change.
     */
    private List<Option> options;
    /**
     * Holds the whole option tree. Each level is rebuilt from its getOptions(), whose parent ids
     * link children to parents.
     */
    private CustomField source;

    public CascaderAdapter(Context context, List<Option> options, CustomField source) {
        this.context = context;
        this.source = source;
        // String.compareTo is case-sensitive, so "Zeta" sorts before "apple" because uppercase
        // letters have lower code points. The sort reorders the caller's list itself, since that
        // same list is kept as options.
        Collections.sort(options, new Comparator<Option>() {
            @Override
            public int compare(Option o1, Option o2) {
                return o1.getName().compareTo(o2.getName());
            }
        });
        this.options = options;
    }

    /**
     * Replaces the rows with the children of parentId. An option with no children gives an empty
     * list, so the current level stays as it is and tapping a leaf changes nothing.
     */
    final void filterByParent(String parentId) {
        final List<Option> parentOptions = new ArrayList<>();
        parentOptions.clear();
        for (FieldOption fieldOption : source.getOptions()) {
            if (fieldOption.getParentId().equals(parentId)) {
                // Option takes (id, name, parentId), so value, label and parent id are passed in
                // that order.
                parentOptions.add(new Option(fieldOption.getValue(), fieldOption.getLabel(), fieldOption.getParentId()));
            }
        }
        if (parentOptions.size() > 0) {
            // Empties the old list before dropping it. On the first change, that is the list the
            // caller passed in.
            this.options.clear();
            this.options = parentOptions;
            Collections.sort(parentOptions, new Comparator<Option>() {
                @Override
                public int compare(Option o1, Option o2) {
                    return o1.getName().compareTo(o2.getName());
                }
            });
            notifyDataSetChanged();
        }
    }

    /**
     * Called with a row's parent id, it shows the level that parent sits in: the parent itself
     * plus every option sharing its parent id. For example, for a parent B whose own parent is A,
     * the rows become B and A's other children, sorted by name.
     */
    private void showSiblings(String optionId) {
        final List<Option> siblingOptions = new ArrayList<>();
        // Filled by the loop below from the option whose value equals optionId. If several match,
        // the last one wins.
        Option siblingCurrentOption = new Option();
        siblingOptions.clear();
        for (FieldOption fieldOption : source.getOptions()) {
            if (fieldOption.getValue().equals(optionId)) {
                siblingCurrentOption.setId(fieldOption.getValue());
                siblingCurrentOption.setParentId(fieldOption.getParentId());
                siblingCurrentOption.setName(fieldOption.getLabel());
            }
        }
        siblingOptions.add(siblingCurrentOption);
        for (FieldOption fieldOption : source.getOptions()) {
            // The id check keeps the parent from appearing twice, since it was already added
            // above.
            if (fieldOption.getParentId().equals(siblingCurrentOption.getParentId()) && !fieldOption.getValue().equals(siblingCurrentOption.getId())) {
                siblingOptions.add(new Option(fieldOption.getValue(), fieldOption.getLabel(), fieldOption.getParentId()));
            }
        }
        if (siblingOptions.size() > 0) {
            this.options.clear();
            this.options = siblingOptions;
            Collections.sort(siblingOptions, new Comparator<Option>() {
                @Override
                public int compare(Option o1, Option o2) {
                    return o1.getName().compareTo(o2.getName());
                }
            });
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return this.options.size();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
        final OptionHolder holder = (OptionHolder) viewHolder;
        final Option option = this.options.get(position);
        holder.labelText.setText(option.getName());

        // A row is checked only when its id equals the shared selection. With no selection every
        // row is cleared, which matters because recycled holders keep their old checked state.
        if (CustomFieldDialog.selectedCascaderValue != null) {
            holder.checkBox.setChecked(option.getId().equals(CustomFieldDialog.selectedCascaderValue));
        } else {
            holder.checkBox.setChecked(false);
        }
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // By the time onClick runs the checkbox has already toggled, so a tick stores this
                // id and an untick clears the selection. The full redraw then unchecks whichever
                // other row held the old value.
                CustomFieldDialog.selectedCascaderValue = holder.checkBox.isChecked() ? option.getId() : null;
                ChatUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        notifyDataSetChanged();
                    }
                });
            }
        });
        holder.optionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChatUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        filterByParent(option.getId());
                    }
                });
            }
        });

        // Only the first row handles the back control. A parent id of the string "null" marks the
        // top level, where it is hidden. Other rows always hide backView.
        if (position == 0) {
            if (!option.getParentId().equals("null")) {
                holder.backView.setVisibility(View.VISIBLE);
                // Lắng nghe sự kiện click
                holder.backView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Passes the parent id, so the list climbs one level to where the parent
                        // and its siblings sit.
                        showSiblings(option.getParentId());
                    }
                });

            } else {
                holder.backView.setVisibility(View.GONE);
            }
        } else {
            holder.backView.setVisibility(View.GONE);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup group, int position) {
        View optionView = LayoutInflater.from(this.context).inflate(R.layout.custom_field_cascader_row, group, false);
        return new OptionHolder(optionView);
    }

    /**
     * Caches the row views found in custom_field_cascader_row, so binding does not search the
     * layout each time.
     */
    private class OptionHolder extends RecyclerView.ViewHolder {
        private TextView labelText;
        private CheckBox checkBox;
        private View optionView;
        private View backView;

        public OptionHolder(View view) {
            super(view);
            labelText = view.findViewById(R.id.tv_option);
            backView = view.findViewById(R.id.v_back);
            optionView = view.findViewById(R.id.v_option);
            checkBox = view.findViewById(R.id.cb);
        }
    }

    /**
     * Plain holder for a shown row. A parentId of the string "null" marks a top-level option,
     * which the back-control check relies on.
     */
    public static class Option {
        private String id;
        private String parentId;
        private String name;

        public Option() {
        }

        public Option(String id, String name, String parentId) {
            this.id = id;
            this.name = name;
            this.parentId = parentId;
        }

        public String getId() {
            return this.id;
        }

        public String getParentId() {
            return this.parentId;
        }

        public String getName() {
            return this.name;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setParentId(String parentId) {
            this.parentId = parentId;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
