/*
 * Edits one custom field of an object and sends changes to a REST API. onCreateDialog reads the
 * field, editor type, objectId and objectType from the fragment arguments, then shows one editor:
 * a text input, a drop-down list, a cascader tree, a multi-select list or a system-field list.
 * Click handlers decide whether to create a value (POST /v1/fieldvalue), delete one (DELETE
 * /v1/fieldvalue/{id}) or change the first stored value in memory. Before any work starts, the
 * listener gets the action name and item count through onError. It then gets one onResult per
 * completed item. Most paths end by dismissing the fragment tagged "CustomFieldOptions".
 */
package app.search;

import app.helpers.ChatUtils;
import app.helpers.PrefsHelper;
import app.helpers.ResponseCallback;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.CascaderAdapter;
import app.adapter.MultiSelectAdapter;
import app.adapter.SystemFieldAdapter;

import com.milatro.softphone.activity.EditSystemFieldActivity;
import com.milatro.stringeex.R;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.JsonObjectRequest;
import app.http.RequestQueues;

import model.CustomField;
import model.FieldOption;
import model.FieldValue;

import base.BaseActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * setListener must be called before any click or drop-down item is handled, because every action
 * path calls the listener without a null check.
 */
public class CustomFieldDialog extends DialogFragment {

    /**
     * Field being edited, read from the "customfield" argument; a null getValues() means no value
     * is stored yet, which is what selects create over update throughout the handlers.
     */
    private CustomField customField;
    /**
     * Editor type from the "type" argument; it only picks the editor in onCreateDialog, while
     * onOkClick branches on customField.getFieldType() instead.
     */
    private String fieldType;
    private String objectId;
    private String objectType;
    /**
     * Only assigned by setupMultiSelect, so onOkClick can read it only when a multi-select editor
     * was built.
     */
    private MultiSelectAdapter multiSelectAdapter;
    private LinearLayout contentLayout;
    private BaseActivity activity;
    private LinearLayout textLayout;
    private LinearLayout editLayout;
    private Button okButton;
    private Button cancelButton;
    private ResponseCallback listener;
    private EditText valueInput;
    private ScrollView dropDownView;
    private RecyclerView cascaderList;
    private RecyclerView multiValueList;
    private RecyclerView systemValueList;
    private CascaderAdapter cascaderAdapter;
    private SystemFieldAdapter systemFieldAdapter;
    /**
     * Rebuilt on every cascader OK click and filled leaf-first by collectCascaderPath.
     */
    private JSONArray cascaderPath;
    // Last selected option of the cascader, shared across dialog instances
    public static String selectedCascaderValue;

    /**
     * Tells the listener the delete count (possibly 0) up front, then issues one DELETE per value;
     * each response is handled on its own by onDeleteResponse.
     */
    private void deteleFieldValues(List<String> values) {
        listener.onError("delete", values.size());
        for (String value : values) {
            deleteFieldValue(customField, value);
        }
    }

    // Walks from the given option up through its parents, collecting values leaf-first
    private void collectCascaderPath(CustomField customField, String value) {
        // Recurses from the option whose value matches toward the root, so for options A (parent
        // "null"), B (parent A) and C (parent B), starting at C appends C, B, A. A value that
        // matches no option appends nothing. The string "null" marks a root option.
        for (FieldOption fieldOption : customField.getOptions()) {
            if (fieldOption.getValue().equals(value)) {
                cascaderPath.put(value);
                if (!fieldOption.getParentId().equals("null")) {
                    collectCascaderPath(customField, fieldOption.getParentId());
                }
            }
        }
    }

    /**
     * Orders by getName() with String.compareTo, which compares UTF-16 code values and is
     * case-sensitive, so "Zeta" sorts before "alpha".
     */
    private static int compareItems(CascaderAdapter.Option a, CascaderAdapter.Option b) {
        return a.getName().compareTo(b.getName());
    }

    /**
     * The position indexes customField.getOptions() in the same order buildDropDown created the
     * rows. With no stored value a POST is sent. Otherwise the first stored FieldValue is changed
     * in memory and reported as "update" with no request.
     */
    private void onDropDownItemClick(int position, View view) {
        if (customField.getValues() == null) {
            listener.onError("create", 1);
            saveFieldValue(customField, customField.getOptions().get(position).getValue());
        } else {
            listener.onError("update", 1);
            FieldValue newValue = (FieldValue) customField.getValues().get(0);
            newValue.setValue(customField.getOptions().get(position).getValue());
            listener.onResult(customField, "update", newValue);
        }
        refreshOptionsDialog();
    }

    /**
     * A response with "r" equal to 0 is a success; a FieldValue is built from the returned "id"
     * and the text that was sent. Only failure paths reach the toast; each success path returns
     * before it.
     */
    private void onSaveResponse(String text, CustomField customField, JSONObject response) {
        try {
            String message;
            int r = response.getInt("r");
            if (r == 0) {
                String fieldValueId = response.optString("id");
                FieldValue fieldValue = new FieldValue();
                fieldValue.setId(fieldValueId);
                fieldValue.setValue(text);
                fieldValue.setObjectId(objectId);
                fieldValue.setFieldKey(customField.getFieldKey());
                fieldValue.setFieldId(customField.getId());
                // Regexp fields are checked a second time against the live input text, not the
                // sent value, before the new value is reported.
                if (!customField.getFieldType().equals("regexp")) {
                    listener.onResult(customField, "create", fieldValue);
                    return;
                }
                // String.matches needs the whole string to match the pattern, not just a
                // substring.
                boolean result = valueInput.getText().toString().matches(customField.getPattern());
                if (result) {
                    listener.onResult(customField, "create", fieldValue);
                    return;
                }
                // A saved regexp value whose input no longer matches is not reported to the
                // listener; only the format toast is shown.
                message = getContext().getResources().getString(R.string.wrong_text_format);
            } else {
                message = response.optString("msg");
            }
            ChatUtils.showLongToast(getContext(), message);
        } catch (JSONException e) {
            e.printStackTrace();
            ChatUtils.showLongToast(getContext(), getContext().getResources().getString(R.string.error_occured));
        }
    }

    /**
     * Only shows a toast, and only when Volley supplied a message; the listener is not told about
     * the failure.
     */
    private void onSaveError(VolleyError error) {
        if (error.getMessage() != null) {
            ChatUtils.showLongToast(getContext(), error.getMessage());
        }
    }

    /**
     * On success the FieldValue is removed from the field's own values list before the listener
     * hears of it, so later diffs in syncMultiSelect see the updated list.
     */
    private void onDeleteResponse(CustomField customField, FieldValue fieldValue, JSONObject response) {
        try {
            String message;
            int r = response.getInt("r");
            if (r == 0) {
                customField.getValues().remove(fieldValue);
                listener.onResult(customField, "delete", fieldValue);
                return;
            }
            message = response.optString("msg");
            ChatUtils.showLongToast(getContext(), message);
        } catch (JSONException e) {
            e.printStackTrace();
            ChatUtils.showLongToast(getContext(), getContext().getResources().getString(R.string.error_occured));
        }
    }

    private void onDeleteError(VolleyError error) {
        if (error.getMessage() != null) {
            ChatUtils.showLongToast(getContext(), error.getMessage());
        }
    }

    /**
     * Dismisses the options dialog first, then hands objectId, objectType and the whole field to
     * EditSystemFieldActivity.
     */
    private void onEditSystemFieldClick(View view) {
        refreshOptionsDialog();
        Intent intent = new Intent(getContext(), EditSystemFieldActivity.class);
        intent.putExtra("objectId", objectId);
        intent.putExtra("objectType", objectType);
        intent.putExtra("custom_field", customField);
        getContext().startActivity(intent);
    }

    /**
     * Branches on the field's own type: cascader, multi_select, or any other type, which is
     * treated as free text.
     */
    private void onOkClick(View view) {
        if (customField.getFieldType().equals("cascader")) {
            // A null selection with a stored value means the user cleared the cascader, so the
            // first stored value is deleted.
            if (selectedCascaderValue != null) {
                cascaderPath = new JSONArray();
                collectCascaderPath(customField, selectedCascaderValue);
                JSONArray valuePost = new JSONArray();
                // Reverses the leaf-first path into root-first order; for C, B, A the posted
                // string is ["A","B","C"], which is the form onCreateDialog parses back.
                for (int i = cascaderPath.length() - 1; i >= 0; i--) {
                    valuePost.put(cascaderPath.optString(i));
                }
                if (customField.getValues() == null) {
                    listener.onError("create", 1);
                    saveFieldValue(customField, String.valueOf(valuePost));
                } else {
                    listener.onError("update", 1);
                    FieldValue newValue = (FieldValue) customField.getValues().get(0);
                    newValue.setValue(String.valueOf(valuePost));
                    listener.onResult(customField, "update", newValue);
                }
            } else {
                if (customField.getValues() != null) {
                    listener.onError("delete", 1);
                    deleteFieldValue(customField, ((FieldValue) customField.getValues().get(0)).getFieldValue());
                }
            }
        } else if (customField.getFieldType().equals("multi_select")) {
            List<String> selectedOptions = new ArrayList<>();

            // Hands the adapter's current selection to the diff, which creates and deletes values
            // as needed.
            syncMultiSelect(multiSelectAdapter.getSelectedValues());
        } else {
            String message;
            // Blank or whitespace-only input is rejected with a toast, and the dialog stays open
            // because this path returns before refreshOptionsDialog.
            if (valueInput.getText().toString().trim().equals("")) {
                message = getContext().getResources().getString(R.string.empty_field);
                ChatUtils.showLongToast(getContext(), message);
                return;
            }
            if (customField.getFieldType().equals("regexp")) {
                // The untrimmed text is matched, but the trimmed text is what gets saved or
                // stored.
                boolean result = valueInput.getText().toString().matches(customField.getPattern());
                if (result) {
                    // Create paths dismiss and return early; update paths change the first
                    // FieldValue in memory and fall through to the shared dismiss at the end.
                    if (customField.getValues() == null) {
                        listener.onError("create", 1);
                        saveFieldValue(customField, valueInput.getText().toString().trim());
                        refreshOptionsDialog();
                        return;
                    } else {
                        listener.onError("update", 1);
                        FieldValue newValue = (FieldValue) customField.getValues().get(0);
                        newValue.setValue(valueInput.getText().toString().trim());
                        listener.onResult(customField, "update", newValue);
                    }
                } else {
                    // A mismatch shows the format toast and still dismisses the options dialog.
                    ChatUtils.showLongToast(getContext(), getContext().getResources().getString(R.string.wrong_text_format));
                    refreshOptionsDialog();
                    return;
                }
            } else {
                if (customField.getValues() == null) {
                    listener.onError("create", 1);
                    saveFieldValue(customField, valueInput.getText().toString().trim());
                    refreshOptionsDialog();
                    return;
                } else {
                    listener.onError("update", 1);
                    FieldValue newValue = (FieldValue) customField.getValues().get(0);
                    newValue.setValue(valueInput.getText().toString().trim());
                    listener.onResult(customField, "update", newValue);
                }
            }
        }
        // Shared dismiss for the cascader, multi-select and update paths.
        refreshOptionsDialog();
    }

    /**
     * Cancel only dismisses the options dialog; nothing is saved.
     */
    private void onCancelClick(View view) {
        refreshOptionsDialog();
    }

    /**
     * Diffs stored values against the selection. With stored [a, b] and selected [b, c], it
     * deletes [a] and creates [c]. Delete requests are queued before create requests, and every
     * item becomes its own request.
     */
    private void syncMultiSelect(List<String> selectedValues) {
        List<String> allValues = new ArrayList<>();
        List<String> deleteValues = new ArrayList<>();
        List<String> createValues = new ArrayList<>();

        if (customField.getValues() != null) {
            for (FieldValue fieldValue : customField.getValues()) {
                allValues.add(fieldValue.getFieldValue());
            }
        }

        for (String value : allValues) {
            if (!selectedValues.contains(value)) {
                deleteValues.add(value);
            }
        }

        for (String value : selectedValues) {
            if (!allValues.contains(value)) {
                createValues.add(value);
            }
        }

        deteleFieldValues(deleteValues);
        createFieldValues(createValues);
    }

    /**
     * Receives only root options and wraps each as an adapter Option built from (value, label,
     * parentId). The options are sorted by compareItems before the list is shown.
     */
    private void setupCascader(CustomField customField, List<FieldOption> values) {
        List<CascaderAdapter.Option> firstLevel = new ArrayList<>();

        for (FieldOption fieldOption : values) {
            firstLevel.add(new CascaderAdapter.Option(fieldOption.getValue(), fieldOption.getLabel(), fieldOption.getParentId()));
        }

        // The list becomes visible only here, so a cascader field with no root options shows no
        // list.
        Collections.sort(firstLevel, (a, b) -> compareItems(a, b));

        cascaderList.setVisibility(View.VISIBLE);
        cascaderList.setLayoutManager(new LinearLayoutManager(getContext()));
        cascaderList.setHasFixedSize(true);
        cascaderAdapter = new CascaderAdapter(getContext(), firstLevel, customField);
        cascaderList.setAdapter(cascaderAdapter);
    }

    /**
     * Builds one 50dp clickable row per option, each followed by a 1dp separator, inside a
     * vertical layout that is added to the scroll view.
     */
    private void buildDropDown() {
        LinearLayout subView = new LinearLayout(getContext());
        subView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        subView.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < customField.getOptions().size(); i++) {
            TextView textView = new TextView(getContext());
            textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ChatUtils.dpToPx(getContext(), 50)));
            textView.setTextColor(getActivity().getResources().getColor(R.color.text_normal));
            textView.setGravity(Gravity.CENTER_VERTICAL);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) activity.getResources().getDimension(R.dimen.text_size_16));
            textView.setBackground(getActivity().getResources().getDrawable(R.drawable.bg_white_selector));
            textView.setClickable(true);
            textView.setText(customField.getOptions().get(i).getLabel());
            subView.addView(textView);
            View separator = new View(getContext());
            separator.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ChatUtils.dpToPx(getContext(), 1)));
            separator.setBackgroundColor(activity.getResources().getColor(R.color.separator));
            subView.addView(separator);
            // The loop index is copied into an effectively final local so the click lambda can
            // capture it.
            int finalI = i;
            textView.setOnClickListener(v1 -> onDropDownItemClick(finalI, v1));
        }

        dropDownView.addView(subView);

    }

    private void setupMultiSelect() {
        multiValueList.setVisibility(View.VISIBLE);
        multiValueList.setLayoutManager(new LinearLayoutManager(getContext()));
        multiValueList.setHasFixedSize(true);
        // The adapter receives the field's current values, which are null when nothing is stored
        // yet.
        multiSelectAdapter = new MultiSelectAdapter(getContext(), customField.getOptions(), customField.getValues());
        multiValueList.setAdapter(multiSelectAdapter);
    }

    private void setupSystemFieldList() {
        systemValueList.setVisibility(View.VISIBLE);
        systemValueList.setLayoutManager(new LinearLayoutManager(getContext()));
        systemValueList.setHasFixedSize(true);
        // Passes false plus the object's id and type to the adapter that lists the system field's
        // values.
        systemFieldAdapter = new SystemFieldAdapter(getContext(), getActivity(), customField, false, objectId, objectType);
        systemValueList.setAdapter(systemFieldAdapter);
    }

    /**
     * Looks up the fragment tagged "CustomFieldOptions" in the activity's support fragment manager
     * and dismisses it; it does nothing when no such fragment exists.
     */
    private void refreshOptionsDialog() {
        DialogFragment optionsDialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("CustomFieldOptions");
        if (optionsDialog != null) {
            optionsDialog.dismiss();
        }
    }

    /**
     * Posts the value with is_system_field 0. The base URL comes from preferences and falls back
     * to the default API host. The sent value and field are captured so onSaveResponse can build
     * the FieldValue from them.
     */
    private void saveFieldValue(CustomField customField, String value) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("object_id", this.objectId);
            obj.put("object_type", this.objectType);
            obj.put("is_system_field", 0);
            obj.put("field_id", customField.getId());
            obj.put("field_key", customField.getFieldKey());
            obj.put("field_value", value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = PrefsHelper.getInstance(getContext()).getString("com.milatro.softphone.url", "https://api.stringeex.com") + "/v1/fieldvalue";
        RequestQueues.sharedQueue(getContext()).add(new JsonObjectRequest(Request.Method.POST, url, obj, response -> onSaveResponse(value, customField, response), error -> onSaveError(error)) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("X-MILATRO-AUTH", PrefsHelper.getInstance(CustomFieldDialog.this.getContext()).getString("com.milatro.softphone.authen_token", ""));
                return headers;
            }
        });
    }

    /**
     * Mirrors deteleFieldValues: one announcement with the count, then one POST per value.
     */
    private void createFieldValues(List<String> values) {
        listener.onError("create", values.size());
        for (String value : values) {
            saveFieldValue(customField, value);
        }
    }

    /**
     * Callers only reach here with non-null values, because the loop iterates getValues()
     * directly. If several stored values share the text, the last match supplies the id used in
     * the URL.
     */
    private void deleteFieldValue(CustomField customField, String value) {
        FieldValue deleteFieldValue = new FieldValue();
        for (FieldValue fieldValue : customField.getValues()) {
            if (fieldValue.getFieldValue().equals(value)) {
                deleteFieldValue = fieldValue;
            }
        }
        String url = PrefsHelper.getInstance(getContext()).getString("com.milatro.softphone.url", "https://api.stringeex.com") + "/v1/fieldvalue/" + deleteFieldValue.getId();
        // The reassigned local is copied into an effectively final variable so the response lambda
        // can capture it.
        FieldValue finalDeleteFieldValue = deleteFieldValue;
        RequestQueues.sharedQueue(getContext()).add(new JsonObjectRequest(Request.Method.DELETE, url, null, response -> onDeleteResponse(customField, finalDeleteFieldValue, response), error -> onDeleteError(error)) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("X-MILATRO-AUTH", PrefsHelper.getInstance(CustomFieldDialog.this.getContext()).getString("com.milatro.softphone.authen_token", ""));
                return headers;
            }
        });
    }

    /**
     * Must be set before the dialog handles input; see the class note.
     */
    public void setListener(ResponseCallback listener) {
        this.listener = listener;
    }

    /**
     * Expects the host to be a BaseActivity and the arguments to hold "customfield", "type",
     * "objectId" and "objectType". Every view is looked up before the editor branch, because each
     * branch only toggles visibility and fills in its own view.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        activity = (BaseActivity) getActivity();
        Bundle bundle = getArguments();
        customField = (CustomField) bundle.getSerializable("customfield");
        fieldType = bundle.getString("type");
        objectId = bundle.getString("objectId");
        objectType = bundle.getString("objectType");

        contentLayout = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.fragment_custom_field_text, null);

        // Dialog title
        View dialogTitle = activity.getLayoutInflater().inflate(R.layout.custom_dialog_titile, null);
        TextView tvDialogTitle = (TextView) dialogTitle.findViewById(R.id.tv_title);
        ImageView ivEditField = (ImageView) dialogTitle.findViewById(R.id.iv_edit);
        tvDialogTitle.setText(customField.getName());

        // Text layout
        textLayout = (LinearLayout) contentLayout.findViewById(R.id.v_text);
        okButton = (Button) contentLayout.findViewById(R.id.btn_ok);
        cancelButton = (Button) contentLayout.findViewById(R.id.btn_cancel);
        valueInput = (EditText) contentLayout.findViewById(R.id.et_value);

        // Drop down
        dropDownView = (ScrollView) contentLayout.findViewById(R.id.v_drop_down);

        // Cascader list view
        cascaderList = (RecyclerView) contentLayout.findViewById(R.id.v_cascader);

        // Multi-select list view
        multiValueList = (RecyclerView) contentLayout.findViewById(R.id.rv_multi_value);

        // System field list view
        systemValueList = (RecyclerView) contentLayout.findViewById(R.id.rv_system_field_value);

        editLayout = (LinearLayout) contentLayout.findViewById(R.id.v_et);

        // System fields hide the text editor, capitalise the title's first letter, and show the
        // edit icon that opens EditSystemFieldActivity. The "phone" key uses a localized label
        // instead of the field name.
        if (customField.isSystemField()) {
            textLayout.setVisibility(View.GONE);
            String name = customField.getName();
            String newName = name.substring(0, 1).toUpperCase() + name.substring(1);
            if (customField.getFieldKey().equals("phone")) {
                newName = getContext().getResources().getString(R.string.phone_number);
            }
            ivEditField.setVisibility(View.VISIBLE);
            tvDialogTitle.setText(newName);
            ivEditField.setOnClickListener(this::onEditSystemFieldClick);
            setupSystemFieldList();
        } else if (fieldType.equals("text")) {
            // Prefills the input with the first stored value, or leaves it empty when there is
            // none.
            valueInput.setText(customField.getValues() == null ? "" : customField.getValues().get(0).getFieldValue());
            // Field types not listed keep the input type set by the layout.
            switch (customField.getFieldType()) {
                case "regexp":
                    valueInput.setInputType(InputType.TYPE_CLASS_TEXT);
                    break;
                case "textarea":
                    valueInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                    break;
                case "integer":
                    valueInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                    break;
                case "decimal":
                    valueInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    break;
                case "text":
                    valueInput.setInputType(InputType.TYPE_CLASS_TEXT);
                    valueInput.setLines(1);
                    break;
            }
            // Focuses the input, puts the cursor after the prefilled text, and forces the soft
            // keyboard open.
            valueInput.requestFocus();
            valueInput.setSelection(valueInput.getText().length());
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        } else if (fieldType.equals("drop_down")) {
            textLayout.setVisibility(View.GONE);
            dropDownView.setVisibility(View.VISIBLE);
            buildDropDown();
        } else if (fieldType.equals("cascader")) {
            editLayout.setVisibility(View.GONE);
            // The selection is static, so it is reset here to stop a previous dialog's choice from
            // carrying over. It is then restored from the stored JSON array's last element, the
            // leaf; ["A","B","C"] gives "C".
            selectedCascaderValue = null;
            List<FieldOption> values = new ArrayList<>();
            if (customField.getValues() != null) {
                try {
                    JSONArray self = new JSONArray(customField.getValues().get(0).getFieldValue());
                    selectedCascaderValue = self.optString(self.length() - 1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Only root options, those whose parent id is the string "null", go to setupCascader.
            for (FieldOption fieldOption : customField.getOptions()) {
                if (fieldOption.getParentId().equals("null")) {
                    values.add(fieldOption);
                }
            }
            if (values.size() > 0) {
                setupCascader(customField, values);
            }
        } else if (fieldType.equals("multi_select")) {
            editLayout.setVisibility(View.GONE);
            setupMultiSelect();
        }

        okButton.setOnClickListener(this::onOkClick);
        cancelButton.setOnClickListener(this::onCancelClick);

        // The builder adds no buttons of its own; OK and Cancel come from the inflated layout and
        // the listeners wired above.
        return new AlertDialog.Builder(getContext())
                .setCustomTitle(dialogTitle)
                .setView(contentLayout)
                .create();
    }
}
