/*
 * Shows the values of one field of the record identified by objectId and objectType as rows that
 * switch between a read-only label and an inline editor. When the list is editable, each row's
 * edit, delete, done and undo buttons drive the flow. startEditing marks one row in
 * selectedPosition, and onSaveClicked checks the trimmed input before saveEdit sends a PUT for a
 * value that already has text or a POST for one that has none. Deletion asks for confirmation and
 * then sends a DELETE. Replies with r equal to 0 change the CustomField's value list in place and
 * rebind the rows, and for phone and email fields they also broadcast the first value. Every
 * request goes through the shared Volley queue with an auth token header read from preferences.
 */
package app.adapter;

import app.helpers.ChatUtils;
import app.helpers.PrefsHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.text.InputType;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.milatro.softphone.common.BroadcastAction;
import com.milatro.stringeex.R;

import model.CustomField;
import model.FieldValue;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.JsonObjectRequest;
import app.http.RequestQueues;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class SystemFieldAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private Activity activity;
    /**
     * Position of the row now in edit mode, or -1 when no row is. It is set by startEditing and
     * reset by saveEdit and onCancelClicked, and onBindViewHolder reads it to decide which row
     * shows its editor.
     */
    public int selectedPosition = -1;
    /**
     * The getValues() list of this field is both the data the rows show and the list that create,
     * delete and cancel change. The constructor stores the caller's object, so rows appended from
     * outside appear after refresh.
     */
    private CustomField customField;
    /**
     * When false, the action bar is hidden, row clicks do nothing and no edit buttons get
     * listeners.
     */
    private boolean editable;
    /**
     * Sent with create requests and set on a newly created value, together with objectType.
     */
    private String objectId;
    private String objectType;

    public SystemFieldAdapter(Context context, Activity activity, CustomField customField, boolean editable, String objectId, String objectType) {
        this.context = context;
        this.activity = activity;
        this.customField = customField;
        this.editable = editable;
        this.objectId = objectId;
        this.objectType = objectType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.system_field_value_row, parent, false);
        return new FieldValueHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder h, int position) {
        FieldValueHolder holder = (FieldValueHolder) h;
        if (customField != null) {
            FieldValue fv = customField.getValues().get(position);
            holder.valueText.setText(fv.getFieldValue());
            holder.valueInput.setText(fv.getFieldValue());

            if (!editable) {
                holder.itemView.setOnClickListener(v -> {
                    doNothing(v);
                });
            } else {
                if (selectedPosition == position) {
                    holder.valueView.setVisibility(View.GONE);
                    holder.editView.setVisibility(View.VISIBLE);
                    holder.valueInput.requestFocus(holder.valueInput.getText().length());
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(holder.valueInput, InputMethodManager.SHOW_FORCED);
                } else {
                    holder.valueView.setVisibility(View.VISIBLE);
                    holder.editView.setVisibility(View.GONE);
                }
                // The listeners capture this bind's position and value, so they are set again on
                // each bind to match whatever row the reused holder now shows.
                holder.editButton.setOnClickListener(v -> {
                    startEditing(position, holder, v);
                });
                holder.deleteButton.setOnClickListener(v -> {
                    onDeleteClicked(fv, v);
                });
                holder.doneButton.setOnClickListener(v -> {
                    onSaveClicked(holder, fv, v);
                });
                holder.undoButton.setOnClickListener(v -> {
                    onCancelClicked(holder, position, v);
                });
            }
        }
    }

    /**
     * Rebinding the previously selected row first returns it to view mode. This row is then marked
     * and switched straight away, without waiting for a rebind, and the keyboard is shown for its
     * input.
     */
    private void startEditing(int position, FieldValueHolder holder, View v) {
        notifyItemChanged(selectedPosition);
        selectedPosition = position;
        holder.valueView.setVisibility(View.GONE);
        holder.editView.setVisibility(View.VISIBLE);
        holder.valueInput.requestFocus(holder.valueInput.getText().length());
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(holder.valueInput, InputMethodManager.SHOW_FORCED);
    }

    private void onDeleteClicked(FieldValue fv, View v) {
        showDeleteDialog(customField, fv);
    }

    /**
     * Holds one row's view-mode and edit-mode parts. Setup that depends only on the adapter, not
     * on the row, runs here once per holder. The action bar is hidden for read-only lists, and the
     * input type comes from the field key: "phone" gets a numeric keypad with the decimal flag,
     * "email" gets an email keyboard, and any other key keeps the layout's input type.
     */
    private class FieldValueHolder extends RecyclerView.ViewHolder {
        private View actionView, valueView, editView;
        private TextView valueText;
        private EditText valueInput;
        private ImageButton editButton, deleteButton, doneButton, undoButton;

        public FieldValueHolder(View itemView) {
            super(itemView);
            actionView = itemView.findViewById(R.id.v_action);
            valueView = itemView.findViewById(R.id.v_value);
            editView = itemView.findViewById(R.id.v_edit);
            valueText = itemView.findViewById(R.id.tv_value);
            valueInput = itemView.findViewById(R.id.et_value);
            editButton = itemView.findViewById(R.id.btn_edit);
            deleteButton = itemView.findViewById(R.id.btn_del);
            doneButton = itemView.findViewById(R.id.btn_done);
            undoButton = itemView.findViewById(R.id.btn_undo);
            if (!editable) {
                actionView.setVisibility(View.GONE);
                valueView.setClickable(true);
                valueView.setBackground(context.getResources().getDrawable(R.drawable.bg_white_selector));
            }
            switch (customField.getFieldKey()) {
                case "email":
                    valueInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    break;
                case "phone":
                    valueInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    break;
            }
        }
    }

    /** Rebinds every row, e.g. after EditSystemFieldActivity appends a value. */
    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null values list counts as zero rows.
        if (customField.getValues() != null) {
            return customField.getValues().size();
        }
        return 0;
    }

    private void doNothing(View v) {
    }

    /**
     * Builds the confirmation from the delete popup layout, titled with the delete_field text
     * followed by the value in single quotes. The dialog is created before the buttons get
     * listeners, so that both listeners can dismiss it.
     */
    private void showDeleteDialog(CustomField customField, FieldValue fieldValue) {
        View v = LayoutInflater.from(context).inflate(R.layout.popup_delete, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(v);

        TextView tvTitle = (TextView) v.findViewById(R.id.tv_title);
        tvTitle.setText(context.getResources().getString(R.string.delete_field) + " '" + fieldValue.getFieldValue() + "'");

        TextView tvContent = (TextView) v.findViewById(R.id.tv_content);
        tvContent.setText(R.string.delete_field_confirm);

        Button btnOk = (Button) v.findViewById(R.id.btn_ok);
        Button btnCancel = (Button) v.findViewById(R.id.btn_cancel);
        AlertDialog dialog = builder.create();

        btnOk.setOnClickListener(v1 -> {
            confirmDelete(customField, fieldValue, dialog, v1);
        });
        btnCancel.setOnClickListener(v1 -> {
            dismissDialog(dialog, v1);
        });

        dialog.show();
    }

    /**
     * The chosen element itself is passed on. A value that was never stored is removed locally. The
     * dialog closes right away, without waiting for the server.
     */
    private void confirmDelete(CustomField customField, FieldValue fieldValue, AlertDialog dialog, View v1) {
        if (fieldValue.getFieldValue() == null) {
            customField.getValues().remove(fieldValue);
            notifyDataSetChanged();
        } else {
            deleteFieldValue(customField, fieldValue);
        }
        dialog.dismiss();
    }

    private static void dismissDialog(AlertDialog dialog, View v1) {
        dialog.dismiss();
    }

    /**
     * Posts a new value with is_system_field set to 1 and the field's id and key. A JSONException
     * is only printed, so the request still goes out with whichever keys were already put. The URL
     * is the stored base URL, or a built-in default, followed by /v1/fieldvalue.
     */
    private void createFieldValue(CustomField customField, String value) {
        JSONObject json = new JSONObject();
        try {
            json.put("object_id", objectId);
            json.put("object_type", objectType);
            json.put("is_system_field", 1);
            json.put("field_id", customField.getId());
            json.put("field_key", customField.getFieldKey());
            json.put("field_value", value);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = PrefsHelper.getInstance(context).getString("com.milatro.softphone.url", "https://api.contactcenter.example") + "/v1/fieldvalue";
        RequestQueue queue = RequestQueues.sharedQueue(context);
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, url, json,
                response -> onCreateSuccess(customField, value, response),
                error -> onCreateError(error)) {
            // The token is read from preferences each time headers are built, and an empty string
            // is sent when none is stored.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("X-MILATRO-AUTH", PrefsHelper.getInstance(SystemFieldAdapter.this.context).getString("com.milatro.softphone.authen_token", ""));
                return params;
            }
        };
        queue.add(jsonRequest);
    }

    /**
     * Sends a DELETE to /v1/fieldvalue/ followed by the value's id. The value leaves the list only
     * in onDeleteSuccess, once the server replies.
     */
    private void deleteFieldValue(CustomField customField, FieldValue fv2) {
        String url = PrefsHelper.getInstance(context).getString("com.milatro.softphone.url", "https://api.contactcenter.example") + "/v1/fieldvalue/" + fv2.getId();
        RequestQueue queue = RequestQueues.sharedQueue(context);
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.DELETE, url, null,
                response -> onDeleteSuccess(customField, fv2, response),
                error -> onDeleteError(error)) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("X-MILATRO-AUTH", PrefsHelper.getInstance(SystemFieldAdapter.this.context).getString("com.milatro.softphone.authen_token", ""));
                return params;
            }
        };
        queue.add(jsonRequest);
    }

    /**
     * A failed request only shows a toast, and only when the error has a message. The list is left
     * unchanged, so the row keeps showing the text that saveEdit put there.
     */
    private void onCreateError(VolleyError error) {
        if (error.getMessage() != null) {
            ChatUtils.showLongToast(context, error.getMessage());
        }
    }

    /**
     * Treats the last element of the values list as the entry being created, the row appended for
     * a new value. It fills that entry with the returned id, the text and the identifying fields.
     * For example, with values [a, new] and a reply {r:0, id:"42"}, index 1 gets id 42. Any r
     * other than 0 shows the server's msg, and a reply without r falls into the catch and shows a
     * generic error.
     */
    private void onCreateSuccess(CustomField customField, String value, JSONObject json) {
        try {
            if (json.getInt("r") == 0) {
                ChatUtils.showShortToast(context, context.getResources().getString(R.string.update_ticket_success));
                String id = json.optString("id");
                int idx = customField.getValues().size() - 1;
                FieldValue fieldValue = customField.getValues().get(idx);
                fieldValue.setId(id);
                fieldValue.setValue(value);
                fieldValue.setObjectId(objectId);
                fieldValue.setFieldKey(customField.getFieldKey());
                fieldValue.setFieldId(customField.getId());
                sendFieldUpdate();
                notifyDataSetChanged();
            } else {
                ChatUtils.showLongToast(context, json.optString("msg"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ChatUtils.showLongToast(context, context.getResources().getString(R.string.error_occured));
        }
    }

    /**
     * Removes the same element that was chosen in the dialog, then rebinds every row. Any r other
     * than 0 leaves the list unchanged and shows the server's msg.
     */
    private void onDeleteSuccess(CustomField customField, FieldValue fieldValue, JSONObject json) {
        try {
            if (json.getInt("r") == 0) {
                ChatUtils.showShortToast(context, context.getResources().getString(R.string.update_ticket_success));
                customField.getValues().remove(fieldValue);
                notifyDataSetChanged();
            } else {
                ChatUtils.showLongToast(context, json.optString("msg"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ChatUtils.showLongToast(context, context.getResources().getString(R.string.error_occured));
        }
    }

    private void onDeleteError(VolleyError error) {
        if (error.getMessage() != null) {
            ChatUtils.showLongToast(context, error.getMessage());
        }
    }

    /**
     * Trims the input and rejects empty text with the empty-field message. A phone value must be 5
     * to 19 digits and nothing else: "12345" passes, while "1234" is too short and "12-345" fails
     * on the dash. An email value must fully match Android's email address pattern, and any other
     * key is saved as typed. A rejected value only shows a toast and leaves the editor open for
     * correction.
     */
    private void onSaveClicked(FieldValueHolder holder, FieldValue fieldValue, View v) {
        String inputText = "";
        if (holder.valueInput.getText() != null) {
            inputText = holder.valueInput.getText().toString().trim();
        }
        String invalidResponse = "", regexPattern = "";
        if (!inputText.equals("")) {
            switch (customField.getFieldKey()) {
                case "phone":
                    invalidResponse = context.getResources().getString(R.string.wrong_text_format);
                    regexPattern = "^\\d{5,19}$";
                    boolean phoneMatches = Pattern.compile(regexPattern).matcher(inputText).matches();
                    if (phoneMatches) saveEdit(customField, fieldValue, inputText, holder);
                    else ChatUtils.showLongToast(context, invalidResponse);
                    break;
                case "email":
                    invalidResponse = context.getResources().getString(R.string.wrong_text_format);
                    regexPattern = Patterns.EMAIL_ADDRESS.pattern();
                    boolean emailMatches = Pattern.compile(regexPattern).matcher(inputText).matches();
                    if (emailMatches) saveEdit(customField, fieldValue, inputText, holder);
                    else ChatUtils.showLongToast(context, invalidResponse);
                    break;
                default:
                    saveEdit(customField, fieldValue, inputText, holder);
            }
        } else {
            invalidResponse = context.getResources().getString(R.string.empty_field);
            ChatUtils.showLongToast(context, invalidResponse);
        }

    }

    /**
     * Closes the editor, clears the selection and hides the keyboard. A row whose label is empty
     * holds no saved text, because saving rejects empty input, so it is dropped from the list at
     * the position captured when the row was bound.
     */
    private void onCancelClicked(FieldValueHolder holder, int idx, View v) {
        holder.valueView.setVisibility(View.VISIBLE);
        holder.editView.setVisibility(View.GONE);
        selectedPosition = -1;
        ChatUtils.hideKeyboardAndResize(activity, holder.valueInput);
        if (holder.valueText.getText().toString().equals("")) {
            customField.getValues().remove(idx);
        }
        notifyDataSetChanged();
    }

    /**
     * Switches the row back to view mode and shows the new text at once, before the server
     * answers. A value with no text yet is created with a POST, and any other value is updated
     * with a PUT by its id.
     */
    private void saveEdit(CustomField customField, FieldValue fieldValue, String value, FieldValueHolder holder) {
        holder.valueView.setVisibility(View.VISIBLE);
        holder.editView.setVisibility(View.GONE);
        selectedPosition = -1;
        ChatUtils.hideKeyboardAndResize(activity, holder.valueInput);
        if (fieldValue.getFieldValue() != null) {
            updateFieldValue(fieldValue, value);
        } else {
            createFieldValue(customField, value);
        }
        holder.valueText.setText(value);
    }

    /**
     * Sends a PUT to /v1/fieldvalue/ followed by the id, and repeats the id in the body next to
     * field_value. The local value changes only in onUpdateSuccess.
     */
    private void updateFieldValue(FieldValue fv, String value) {
        String url = PrefsHelper.getInstance(context).getString("com.milatro.softphone.url", "https://api.contactcenter.example") + "/v1/fieldvalue/" + fv.getId();
        RequestQueue queue = RequestQueues.sharedQueue(context);
        JSONObject json = new JSONObject();
        try {
            json.put("id", fv.getId());
            json.put("field_value", value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.PUT, url, json,
                response -> onUpdateSuccess(fv, value, response),
                error -> onUpdateError(error)) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("X-MILATRO-AUTH", PrefsHelper.getInstance(SystemFieldAdapter.this.context).getString("com.milatro.softphone.authen_token", ""));
                return params;
            }
        };
        queue.add(jsonRequest);
    }

    /**
     * When r is 0, stores the new text, broadcasts phone or email changes and rebinds every row.
     * Otherwise it shows the server's msg and leaves the stored value as it was.
     */
    private void onUpdateSuccess(FieldValue fieldValue, String value, JSONObject json) {
        try {
            if (json.getInt("r") == 0) {
                ChatUtils.showShortToast(context, context.getResources().getString(R.string.update_ticket_success));
                fieldValue.setValue(value);
                sendFieldUpdate();
                notifyDataSetChanged();
            } else {
                ChatUtils.showLongToast(context, json.optString("msg"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ChatUtils.showLongToast(context, context.getResources().getString(R.string.error_occured));
        }
    }

    /** Sends a phone or email field's new first value to ContactDetailActivity (UPDATE_CONTACT_FIELD). */
    private void sendFieldUpdate() {
        String key = customField.getFieldKey();
        if (key.equals("phone") || key.equals("email")) {
            Intent intent = new Intent(BroadcastAction.UPDATE_CONTACT_FIELD.getAction());
            // Element 0 is sent whichever value was edited, and the extra is named after the field
            // key itself, "phone" or "email".
            intent.putExtra(key, customField.getValues().get(0).getFieldValue());
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    private void onUpdateError(VolleyError error) {
        if (error.getMessage() != null) {
            ChatUtils.showLongToast(context, error.getMessage());
        }
    }
}
