/*
 * Loads the custom-field definitions and stored values for one object, named by objectType and
 * objectId, from the HTTP API through Volley. It renders one row per field into a container view
 * and lets the user edit or delete the values. loadFields starts a chain: the field-list response
 * fills fields, then fetchFieldValues requests the values, and that handler calls renderFields.
 * Each row's tap dispatches on field type to a date picker, a checkbox toggle, an external link or
 * the options dialog. Edits go back as POST, PUT or DELETE requests, and their responses rewrite
 * both the in-memory values and that row's views. Shared counters of expected and completed
 * operations decide when one success toast appears after a batch.
 */
package app.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatRatingBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import app.search.CustomFieldDialog;

import com.milatro.stringeex.R;

import model.CustomField;
import model.FieldValue;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.JsonObjectRequest;
import app.http.RequestQueues;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class to help show custom fields.
 */

public class CustomFieldPanel {

    /**
     * Used for resources, preferences, toasts, the shared request queue and starting activities;
     * setup must have filled it before any request goes out.
     */
    private Context context;
    /**
     * Supplies the layout inflater and resources. showFieldOptions and showFragment cast it to
     * FragmentActivity, so it must be one for dialog-based field types to open.
     */
    private Activity activity;
    /**
     * Built by showDatePicker and shown right after by onFieldClicked, so those two calls must
     * stay in that order; it holds only the most recently built picker.
     */
    private DatePickerDialog datePickerDialog;
    /**
     * Receives one inflated row per field; renderFields clears it first, so re-rendering replaces
     * rows rather than appending them.
     */
    private ViewGroup container;
    /**
     * This field and the view fields below it are overwritten for every row in renderFields, so
     * after rendering they refer to the last row only; per-row handlers get their own views as
     * parameters instead.
     */
    private View fieldRowView;
    private TextView fieldNameView;
    private GridLayout multiSelectLayout;
    /**
     * Sent as a query parameter and in request bodies. renderFields switches on it for row
     * spacing, and onFieldValuesLoaded reads values from the data key of the same name.
     */
    private String objectType;
    /**
     * Identifies the object whose values are read and written; it goes into every value request
     * and into each saved FieldValue.
     */
    private String objectId;
    private ImageView arrowView;
    private ImageView arrowForwardView;
    /**
     * Field definitions in the order they were parsed. Handlers here set a field's values to null
     * rather than leave an empty list. Nothing here clears this list, so a repeat loadFields
     * appends the definitions again.
     */
    private List<CustomField> fields = new ArrayList<>();

    /**
     * Batch counters. An expected count is set, and its completed count reset to zero, when a
     * batch starts through a callback's onError method; each successful response increments the
     * completed count, and a success toast appears when they match. Example: deleting 3 values
     * sets expectedDeletes to 3, and the toast follows the third successful delete response.
     */
    private int expectedDeletes = 0;
    private int completedDeletes = 0;
    private int expectedCreates = 0;
    private int completedCreates = 0;
    private int expectedUpdates = 0;
    private int completedUpdates = 0;
    /**
     * Receives successful delete responses from onDeleteResponse and the batch size from
     * confirmDelete. onCreateFieldMenu replaces it every time a row's context menu opens, so it
     * acts on the views of the row whose menu opened last.
     */
    private ResponseCallback optionsListener;
    /**
     * Told the option label whenever a drop-down with the rating key is shown or updated;
     * loadFields must receive a non-null listener, since those paths call it directly.
     */
    private MapCallback ratingListener;
    /**
     * Optional; renderFields hands it the values of the system field keyed "phone" when that field
     * has values, so it must be set before rendering to receive them.
     */
    private ListCallback phoneCallback;

    // creation method
    public CustomFieldPanel setup(Context context, Activity activity, String objectType, String objectId,
                                   String type, ViewGroup container) {
        // Builds and returns a fresh panel holding these references; the panel this is called on
        // is not changed, so callers must keep and use the returned instance. The type argument is
        // not stored.
        CustomFieldPanel panel = new CustomFieldPanel();
        panel.context = context;
        panel.activity = activity;
        panel.objectType = objectType;
        panel.objectId = objectId;
        panel.container = container;
        return panel;
    }

    public void setPhoneCallback(ListCallback phoneCallback) {
        this.phoneCallback = phoneCallback;
    }

    /**
     * Starts the load chain with a GET for the field definitions of objectType; on success
     * parseFieldList fills fields and triggers the values request. The base URL comes from
     * preferences, with a built-in fallback.
     */
    public void loadFields(MapCallback ratingListener) {
        this.ratingListener = ratingListener;
        String url = PrefsHelper.getInstance(context).getString(
                "com.milatro.softphone.url",
                "https://api.callcenter.example") + "/v1/field/list?object_type=" + objectType;
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, response -> parseFieldList(response),
                error -> onFieldListError(error)) {


            // Every request in this class attaches the stored auth token under the same header;
            // with no token saved, the header carries an empty string.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                String token = PrefsHelper.getInstance(context).getString("com.milatro.softphone.authen_token", "");
                headers.put("X-MILATRO-AUTH", token);
                return headers;
            }

        };
        RequestQueues.sharedQueue(context).add(request);
    }

    /**
     * Expects r == 0 for success, and data as an object keyed by arbitrary names, each holding one
     * field definition; any other r shows the server's msg as a toast. A JSONException from
     * reading r stops parsing, leaving only a stack trace.
     */
    private void parseFieldList(JSONObject response) {
        try {
            int r = response.getInt("r");
            if (r == 0) {
                JSONObject data = response.optJSONObject("data");
                if (data != null) {
                    JSONArray jsonArray = data.names();
                    if (jsonArray != null && jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jFieldObj = data.optJSONObject(jsonArray.optString(i));
                            CustomField field = new CustomField();

                            // Flags arrive as ints: 0 or a missing key (optInt defaults to 0)
                            // means false, and any other number means true; is_read_only and
                            // multiple follow the same rule.
                            if (jFieldObj.optInt("is_system_field") == 0) {
                                field.setSystemField(false);
                            } else {
                                field.setSystemField(true);
                            }
                            if (jFieldObj.optInt("is_read_only") == 0) {
                                field.setReadOnly(false);
                            } else {
                                field.setReadOnly(true);
                            }
                            field.setId(jFieldObj.optString("id"));
                            field.setFieldKey(jFieldObj.optString("field_key"));
                            field.setFieldName(jFieldObj.optString("field_name"));
                            field.setFieldType(jFieldObj.optString("field_type"));
                            if (jFieldObj.optInt("multiple") == 0) {
                                field.setMultiple(false);
                            } else {
                                field.setMultiple(true);
                            }

                            // Only non-system fields get type settings, through
                            // ChatUtils.applyFieldSettings, whose result replaces the field, plus
                            // a required flag; system fields keep their defaults.
                            if (!field.isSystemField()) {
                                field = ChatUtils.applyFieldSettings(field, jFieldObj);
                                if (jFieldObj.optInt("field_required") == 0) {
                                    field.setRequired(false);
                                } else {
                                    field.setRequired(true);
                                }
                            }
                            fields.add(field);
                        }
                        // Values are fetched only once at least one definition was parsed; an
                        // empty or missing data object leaves the panel with no rows rendered.
                        fetchFieldValues();

                    }
                }
            } else {
                ChatUtils.showLongToast(context, response.optString("msg"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A Volley error without a message shows nothing; every error handler in this class follows
     * the same pattern.
     */
    private void onFieldListError(VolleyError error) {
        if (error.getMessage() != null) {
            ChatUtils.showLongToast(context, error.getMessage());
        }
    }

    /**
     * Requests every stored value for this object in one GET; the response handler assigns them to
     * fields by field key.
     */
    private void fetchFieldValues() {
        String url = PrefsHelper.getInstance(context).getString(
                "com.milatro.softphone.url",
                "https://api.callcenter.example") + "/v1/fieldvalue?object_type=" + objectType + "&object_id=" + objectId;
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, response -> onFieldValuesLoaded(response),
                error -> onFieldValuesError(error)) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                String token = PrefsHelper.getInstance(context).getString(
                        "com.milatro.softphone.authen_token", "");
                headers.put("X-MILATRO-AUTH", token);
                return headers;
            }
        };
        RequestQueues.sharedQueue(context).add(request);
    }

    /**
     * Values arrive as data[objectType][fieldKey] -> array. A field whose key is absent keeps its
     * current values (null at first). A present but empty array sets null, as an emptied list does.
     */
    private void onFieldValuesLoaded(JSONObject response) {
        try {
            int r = response.getInt("r");
            if (r == 0) {
                // getJSONObject throws when data is missing, which skips renderFields entirely;
                // the optJSONObject lookup for the type tolerates absence and leaves all values
                // untouched.
                JSONObject data = response.getJSONObject("data");
                JSONObject firstObj = data.optJSONObject(objectType);
                if (firstObj != null) {
                    for (int i = 0; i < fields.size(); i++) {
                        CustomField field = fields.get(i);
                        List<FieldValue> values = new ArrayList<>();
                        JSONArray jFieldValueArray = firstObj.optJSONArray(field.getFieldKey());
                        if (jFieldValueArray != null) {
                            if (jFieldValueArray.length() > 0) {
                                for (int j = 0; j < jFieldValueArray.length(); j++) {
                                    JSONObject jValueObj = jFieldValueArray.optJSONObject(j);
                                    FieldValue value = new FieldValue();
                                    value.setId(jValueObj.optString("id"));
                                    value.setFieldId(jValueObj.optString("field_id"));
                                    value.setFieldKey(jValueObj.optString("field_key"));
                                    value.setValue(jValueObj.optString("field_value"));
                                    value.setObjectId(jValueObj.optString("object_id"));

                                    values.add(value);
                                }
                            }
                            field.setValues(values.isEmpty() ? null : values);
                        }
                    }
                }
            } else {
                ChatUtils.showLongToast(context, response.optString("msg"));
            }
            // Runs after a success and after a non-zero r alike, so rows render with whatever
            // values are held, unless a JSONException escaped first.
            renderFields();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void onFieldValuesError(VolleyError error) {
        if (error.getMessage() != null) {
            ChatUtils.showLongToast(context, error.getMessage());
        }
    }

    /**
     * Rebuilds every row from fields: inflate, apply objectType spacing, set the label, bind the
     * value, then attach listeners. Each row's views are looked up inside the loop and passed on
     * as arguments, because the matching fields are overwritten by the next row.
     */
    private void renderFields() {
        container.removeAllViews();
        for (int i = 0; i < fields.size(); i++) {
            final int index = i;
            // Inflated without a parent, so layout params are set by hand; they are LinearLayout
            // params, which the ticket branch reads back to set margins.
            View view = activity.getLayoutInflater().inflate(R.layout.custom_field_row, null);
            view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
            // Only "contact" and "ticket" adjust spacing; other object types keep the row layout's
            // own padding, margins and background.
            switch (objectType) {
                case "contact":
                    view.setPadding(ChatUtils.dpToPx(context, 20), ChatUtils.dpToPx(context, 20), 0, 0);
                    break;
                case "ticket":
                    lp.setMargins(ChatUtils.dpToPx(context, 15), ChatUtils.dpToPx(context, 10),
                            ChatUtils.dpToPx(context, 15), 0);
                    view.setBackground(activity.getResources().getDrawable(R.drawable.item_selector));
                    view.setPadding(0, ChatUtils.dpToPx(context, 10), 0, 0);
                    break;
            }
            view.setClickable(true);
            container.addView(view);
            fieldRowView = view.findViewById(R.id.v_custom_field);
            String name = fields.get(index).getName();
            // System field names get their first letter upper-cased, so "email" becomes "Email".
            // The "phone" key uses a localized string instead, and its values are also handed to
            // phoneCallback.
            if (fields.get(index).isSystemField()) {
                name = name.substring(0, 1).toUpperCase() + name.substring(1);
                if (fields.get(index).getFieldKey().equals("phone")) {
                    name = context.getResources().getString(R.string.phone_number);
                    if (phoneCallback != null && fields.get(index).getValues() != null) {
                        phoneCallback.onResults(fields.get(index).getValues());
                    }
                }
            }
            fieldNameView = view.findViewById(R.id.tv_field_name);
            fieldNameView.setText(name);
            final TextView fieldValueView = view.findViewById(R.id.tv_value);
            arrowView = view.findViewById(R.id.iv_arrow);
            arrowForwardView = view.findViewById(R.id.iv_arrow_forward);
            CheckBox cb = view.findViewById(R.id.cb);
            // The checkbox only displays state. Toggling happens in onFieldClicked through the row
            // click, so the box itself must not consume taps.
            cb.setClickable(false);
            multiSelectLayout = view.findViewById(R.id.gl_multi_select);
            final AppCompatRatingBar ratingBar = view.findViewById(R.id.rating_bar);

            // Contact rows use larger text for name and value, and a right margin on the value
            // area.
            if (objectType.equals("contact")) {
                fieldNameView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        activity.getResources().getDimension(R.dimen.text_size_16));
                fieldValueView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        activity.getResources().getDimension(R.dimen.text_size_16));
                LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) fieldRowView.getLayoutParams();
                lp2.setMargins(0, 0, ChatUtils.dpToPx(context, 20), 0);
            }

            bindFieldValue(fields.get(index), fieldValueView, cb, multiSelectLayout, arrowView, arrowForwardView, ratingBar);

            // click event

            setFieldListeners(view, fields.get(index), cb, fieldValueView, multiSelectLayout, arrowView, arrowForwardView, ratingBar);

        }


    }

    /**
     * A tap dispatches to onFieldClicked and a long press builds the context menu; both close over
     * this row's field and views.
     */
    private void setFieldListeners(View view, CustomField field, CheckBox checkBox, TextView textView, GridLayout multiSelectLayout,
                                   ImageView arrowView, ImageView arrowForwardView, AppCompatRatingBar ratingBar) {
        view.setOnClickListener(view1 -> onFieldClicked(field, textView, arrowView, arrowForwardView, ratingBar, checkBox, multiSelectLayout, view1));

        view.setOnCreateContextMenuListener((contextMenu, view12, contextMenuInfo) -> onCreateFieldMenu(field, textView, checkBox, multiSelectLayout, arrowView, arrowForwardView, ratingBar, contextMenu, view12, contextMenuInfo));
    }

    /**
     * Adds one menu item per string in the options array, each with an id equal to its index. It
     * also installs a fresh optionsListener bound to this row's views, so the delete responses
     * that follow refresh this row.
     */
    private void onCreateFieldMenu(CustomField field, TextView textView, CheckBox checkBox, GridLayout multiSelectLayout, ImageView arrowView, ImageView arrowForwardView, AppCompatRatingBar ratingBar, ContextMenu contextMenu, View view1, ContextMenu.ContextMenuInfo contextMenuInfo) {
        String[] menuArr = context.getResources().getStringArray(R.array.custom_field_options_menu);
        for (int i = 0; i < menuArr.length; i++) {
            MenuItem item = contextMenu.add(Menu.NONE, i, i, menuArr[i]);
            item.setOnMenuItemClickListener(menuItem -> onMenuItemSelected(item, field, menuItem));

        }
        setOptionsListener(new ResponseCallback() {
            @Override
            public void onResult(CustomField field, String operation, FieldValue value) {
                // A confirmed delete removes that exact value object from the field's list and
                // rebinds the row; an emptied list becomes null to keep the no-values convention.
                if ("delete".equals(operation)) {
                    completedDeletes++;
                    field.getValues().remove(value);
                    if (field.getValues().size() == 0) {
                        field.setValues(null);
                    }
                    bindFieldValue(field, textView, checkBox, multiSelectLayout, arrowView, arrowForwardView, ratingBar);
                }
                // Checked after any operation; with the counts set by confirmDelete, the toast
                // appears once the last delete of the batch succeeds.
                if (completedDeletes == expectedDeletes) {
                    ChatUtils.showShortToast(context, context.getResources().getString(R.string.update_ticket_success));
                }
            }

            // Called by confirmDelete before any request goes out, to announce the batch size
            // rather than to report a failure.
            @Override
            public void onError(String operation, int size) {
                if ("delete".equals(operation)) {
                    expectedDeletes = size;
                    completedDeletes = 0;
                }
            }
        });
    }

    /**
     * Only item id 0, the first entry of the options array, does anything: it opens the delete
     * confirmation. Other items are consumed with no action.
     */
    private boolean onMenuItemSelected(MenuItem familyRow, CustomField field, MenuItem menuItem) {
        switch (familyRow.getItemId()) {
            case 0:
                showDeleteDialog(field);
                break;

        }
        return true;
    }

    /**
     * Maps the field type to a dialog type and to the extra view the dialog result must refresh.
     * multi_select passes the chip grid; drop_down and integer pass the rating bar; textarea,
     * regexp and decimal become plain text; cascader passes neither. Date, text, checkbox and
     * unknown types are handled here and return without opening the dialog.
     */
    private void onFieldClicked(CustomField field, TextView textView, ImageView arrowView, ImageView arrowForwardView, AppCompatRatingBar ratingBar, CheckBox checkBox, GridLayout multiSelectLayout, View view) {
        String type;
        GridLayout optionsLayout = null;
        AppCompatRatingBar optionsRatingBar = null;
        switch (field.getFieldType()) {
            case "multi_select":
                type = "multi_select";
                optionsLayout = multiSelectLayout;
                break;

            case "textarea":
            case "regexp":
            case "decimal":
                type = "text";
                break;

            case "drop_down":
                type = "drop_down";
                optionsRatingBar = ratingBar;
                break;

            case "date":
                // showDatePicker must run first: it builds datePickerDialog, which is then shown.
                showDatePicker(field, textView);
                datePickerDialog.show();
                return;

            case "text":
                // Only the one order-link text key reacts to taps; other text fields do nothing.
                // With no value it opens a fixed page. Otherwise the stored value is a label, a
                // dash and a link, and everything from the first "https" onward is opened, so
                // "Order 7-https…" opens the part starting at "https".
                if (field.getFieldKey().equals("haravan-last-order")) {
                    if (field.getValues() == null) {
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://shop.example/adminv2/orders/1070231954/reorder"));
                        context.startActivity(intent);
                        return;
                    }
                    String valueUrl = field.getValues().get(0).getFieldValue();
                    String url = valueUrl.substring(valueUrl.indexOf("https"));
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(url));
                    context.startActivity(intent);
                }
                return;

            case "cascader":
                type = "cascader";
                break;

            case "checkbox":
                // The box is toggled before saving, so the sent value is the new state as "true"
                // or "false". With no stored value a new value is created by POST. Otherwise the
                // first value is changed in place and sent by PUT, with no view to refresh, since
                // the box already shows the state.
                if (checkBox.isChecked()) checkBox.setChecked(false);
                else checkBox.setChecked(true);
                if (field.getValues() == null) {
                    saveFieldValue(field, String.valueOf(checkBox.isChecked()), checkBox, null, null);
                    return;
                }
                field.getValues().get(0).setValue(String.valueOf(checkBox.isChecked()));
                updateFieldValue(field, null, null);
                return;

            case "integer":
                type = "text";
                optionsRatingBar = ratingBar;
                break;

            default:
                return;
        }
        showFieldOptions(field, type, textView, optionsLayout, arrowView, arrowForwardView, optionsRatingBar);
    }

    /**
     * Opens on today's date unless the value view holds text that parses as dd/MM/yyyy, in which
     * case that date is preselected; unparseable text falls back to today. The picker is only
     * built here, not shown.
     */
    private void showDatePicker(CustomField field, TextView fieldValueView) {
        // Get Current Date
        final Calendar c = Calendar.getInstance();

        int mYear = c.get(Calendar.YEAR);
        int mMonth = c.get(Calendar.MONTH);
        int mDay = c.get(Calendar.DAY_OF_MONTH);

        final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        if (!fieldValueView.getText().equals("")) {
            try {

                Date date = sdf.parse(fieldValueView.getText().toString());
                c.setTime(date);
                mYear = c.get(Calendar.YEAR);
                mMonth = c.get(Calendar.MONTH);
                mDay = c.get(Calendar.DAY_OF_MONTH);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        datePickerDialog = new DatePickerDialog(context,
                (view, year, monthOfYear, dayOfMonth) -> {
                    onDateSet(sdf, field, fieldValueView, view, year, monthOfYear, dayOfMonth);

                }, mYear, mMonth, mDay);
        datePickerDialog.setCancelable(true);
    }

    /**
     * monthOfYear is zero-based, so 1 is added before parsing: day 5 with month index 0 becomes
     * "5/1/<year>", parsed as local midnight of that day. That moment is stored as epoch
     * milliseconds in a string. It is created by POST when the field has no value; otherwise it is
     * written into the first value and sent by PUT.
     */
    private void onDateSet(SimpleDateFormat sdf, CustomField field, TextView fieldValueView, DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        try {
            Date date = sdf.parse(dayOfMonth + "/"
                    + (monthOfYear + 1) + "/" + year);
            if (field.getValues() == null) {
                saveFieldValue(field, String.valueOf(date.getTime()), null, fieldValueView, null);
            } else {
                field.getValues().get(0).setValue(String.valueOf(date.getTime()));
                updateFieldValue(field, fieldValueView, null);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills a row's views from the field's first value, except that system fields and multi_select
     * show every value. Date values are epoch milliseconds turned into display text by
     * ChatUtils.formatDate before any branch uses them.
     */
    private void bindFieldValue(CustomField field, TextView fieldValueView, CheckBox cb,
                                GridLayout multiSelectLayout, ImageView arrowView, ImageView arrowForwardView, AppCompatRatingBar ratingBar) {
        String value = "";
        if (field.getValues() != null) {
            value = field.getValues().get(0).getFieldValue();
            if (field.getFieldType().equals("date")) {
                value = ChatUtils.formatDate(Long.valueOf(value));
            }
        }
        // System fields ignore their type: every value is shown raw as a chip, with the forward
        // arrow.
        if (field.isSystemField()) {
            fieldValueView.setVisibility(View.GONE);
            multiSelectLayout.setVisibility(View.VISIBLE);
            arrowForwardView.setVisibility(View.VISIBLE);
            showSelectedValues(field, multiSelectLayout);
        } else {
            switch (field.getFieldType()) {
                case "multi_select":
                    arrowView.setVisibility(View.VISIBLE);
                    fieldValueView.setVisibility(View.GONE);
                    multiSelectLayout.setVisibility(View.VISIBLE);
                    showMultiSelectValues(field, multiSelectLayout);
                    break;

                case "drop_down":
                    arrowView.setVisibility(View.VISIBLE);
                    setDropDownValue(field, fieldValueView, ratingBar);
                    break;

                case "text":
                    // The order-link key shows the stored text before "-https", underlined, or a
                    // fixed placeholder label when there is no value; "Order 7-https…" shows
                    // "Order 7".
                    if (field.getFieldKey().equals("haravan-last-order")) {
                        arrowView.setVisibility(View.VISIBLE);
                        arrowForwardView.setVisibility(View.GONE);
                        String name = TextUtils.isEmpty(value) ? "Tạo đơn" : value.substring(0, value.indexOf("-https"));
                        SpannableString content = new SpannableString(name);
                        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                        fieldValueView.setText(content);
                    } else {
                        fieldValueView.setText(value);
                    }
                    fieldValueView.setTextColor(context.getResources().getColor(R.color.alphabet_a));
                    break;
                case "cascader":
                    arrowView.setVisibility(View.VISIBLE);
                    setCascaderText(field, fieldValueView);
                    break;
                case "checkbox":
                    fieldValueView.setVisibility(View.GONE);
                    // cb is null when a row is rebound after a dialog result, so the checkbox is
                    // then left as it is.
                    if (cb != null) {
                        cb.setVisibility(View.VISIBLE);
                        if (field.getValues() != null) {
                            cb.setChecked(Boolean.parseBoolean(field.getValues().get(0).getFieldValue()));
                        } else {
                            cb.setChecked(false);
                        }
                    }
                    break;
                case "textarea":
                case "regexp":
                case "date":
                case "decimal":
                case "integer":
                    fieldValueView.setText(value);
                    arrowForwardView.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    /**
     * Finds the option whose value equals the first stored value and shows its label. For the
     * rating key the label itself is read as a number, so label "4" gives 4.0 stars, and it is
     * reported to ratingListener. With no value the text clears and the rating resets to 0; a
     * value matching no option leaves the text as it was.
     */
    private void setDropDownValue(CustomField field, TextView fieldValueView, RatingBar ratingBar) {
        if (field.getValues() != null) {
            for (int j = 0; j < field.getOptions().size(); j++) {
                if (field.getValues().get(0).getFieldValue().equals(field.getOptions().get(j).getValue())) {
                    fieldValueView.setText(field.getOptions().get(j).getLabel());
                    if (field.getFieldKey().equals("haravan-call-rating")) {
                        ratingBar.setVisibility(View.VISIBLE);
                        ratingBar.setRating(Float.parseFloat(field.getOptions().get(j).getLabel()));
                        Map<String, String> map = new HashMap<>();
                        map.put("haravan-call-rating", field.getOptions().get(j).getLabel());
                        ratingListener.onResult(map);
                    }
                }
            }
        } else {
            fieldValueView.setText("");
            if (field.getFieldKey().equals("haravan-call-rating")) {
                ratingBar.setVisibility(View.VISIBLE);
                ratingBar.setRating(0);
            }
        }
    }

    /**
     * Clears the grid, then adds one chip per stored value per matching option, showing the
     * option's label. Values without a matching option add nothing, and an option listed twice
     * adds a chip for each match.
     */
    private void showMultiSelectValues(CustomField field, GridLayout multiSelectLayout) {
        multiSelectLayout.removeAllViews();
        if (field.getValues() != null) {
            for (int k = 0; k < field.getValues().size(); k++) {
                for (int j = 0; j < field.getOptions().size(); j++) {
                    if (field.getValues().get(k).getFieldValue().equals(field.getOptions().get(j).getValue())) {
                        TextView tv = new TextView(context);
                        tv.setTextColor(activity.getResources().getColor(R.color.text_dark));
                        tv.setGravity(Gravity.CENTER);
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                activity.getResources().getDimension(R.dimen.text_size_14));
                        tv.setBackground(activity.getResources().getDrawable(R.drawable.text_box));
                        tv.setPadding(ChatUtils.dpToPx(context, 5), ChatUtils.dpToPx(context, 2),
                                ChatUtils.dpToPx(context, 5), ChatUtils.dpToPx(context, 2));
                        LinearLayout.LayoutParams layoutParams =
                                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT);
                        layoutParams.setMargins(ChatUtils.dpToPx(context, 2), ChatUtils.dpToPx(context, 2),
                                ChatUtils.dpToPx(context, 2), ChatUtils.dpToPx(context, 2));
                        tv.setLayoutParams(layoutParams);
                        tv.setText(field.getOptions().get(j).getLabel());
                        multiSelectLayout.addView(tv);
                    }
                }
            }
        }
    }

    /**
     * Unlike showMultiSelectValues, shows each stored value's raw text with no option lookup;
     * bindFieldValue uses it for system fields.
     */
    private void showSelectedValues(CustomField field, GridLayout multiSelectLayout) {
        multiSelectLayout.removeAllViews();
        if (field.getValues() != null) {
            for (int k = 0; k < field.getValues().size(); k++) {
                TextView tv = new TextView(context);
                tv.setTextColor(activity.getResources().getColor(R.color.text_dark));
                tv.setGravity(Gravity.CENTER);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        activity.getResources().getDimension(R.dimen.text_size_14));
                tv.setBackground(activity.getResources().getDrawable(R.drawable.text_box));
                tv.setPadding(ChatUtils.dpToPx(context, 5), ChatUtils.dpToPx(context, 2),
                        ChatUtils.dpToPx(context, 5), ChatUtils.dpToPx(context, 2));
                LinearLayout.LayoutParams layoutParams =
                        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(ChatUtils.dpToPx(context, 2), ChatUtils.dpToPx(context, 2),
                        ChatUtils.dpToPx(context, 2), ChatUtils.dpToPx(context, 2));
                tv.setLayoutParams(layoutParams);
                tv.setText(field.getValues().get(k).getFieldValue());
                multiSelectLayout.addView(tv);
            }
        }
    }

    /**
     * The stored value is a JSON array holding a path, and only its last element is matched
     * against option values: ["north","city"] shows the label of the option whose value is "city".
     * Text that is not an array is logged and leaves the view as it was.
     */
    private void setCascaderText(CustomField field, TextView fieldValueView) {
        if (field.getValues() != null) {
            try {
                JSONArray jArray = new JSONArray(field.getValues().get(0).getFieldValue());
                for (int i = 0; i < field.getOptions().size(); i++) {
                    if (jArray.optString(jArray.length() - 1).equals(field.getOptions().get(i).getValue())) {
                        fieldValueView.setText(field.getOptions().get(i).getLabel());
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            fieldValueView.setText("");
        }
    }

    /**
     * Opens the options dialog for one field, handing it the field, the mapped type and the object
     * identity. The listener installed here updates this row: create appends to the value list,
     * update copies the new text into the first value and sends the PUT, and delete removes the
     * value. It shares the counters with the context menu, and its toast needs all three pairs to
     * match.
     */
    private void showFieldOptions(CustomField field, String type, TextView fieldValueView, GridLayout multiSelectLayout, ImageView arrowView, ImageView arrowForwardView, AppCompatRatingBar ratingBar) {
        String TAG_FRAGMENT = "CustomFieldOptions";
        Fragment prev = ((FragmentActivity) activity)
                .getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT);
        // Removes any earlier dialog with this tag before the new one is built; showFragment
        // checks again and dismisses one if still found.
        if (prev != null) {
            ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction().remove(prev).commit();
        }

        CustomFieldDialog customFieldDialog = new CustomFieldDialog();
        Bundle args = new Bundle();
        args.putSerializable("customfield", field);
        args.putString("type", type);
        args.putString("objectId", objectId);
        args.putString("objectType", objectType);
        customFieldDialog.setArguments(args);

        customFieldDialog.setListener(new ResponseCallback() {
            @Override
            public void onResult(CustomField field, String operation, FieldValue value) {

                // When the field has values, this is the field's own list, so the add and remove
                // below change it in place.
                List<FieldValue> values = new ArrayList<>();
                if (field.getValues() != null) {
                    values = field.getValues();
                }

                switch (operation) {
                    case "create":
                        completedCreates++;
                        values.add(value);
                        field.setValues(values);
                        // The null checkbox skips the checkbox branch; checkbox fields never open
                        // this dialog, because onFieldClicked handles them directly.
                        bindFieldValue(field, fieldValueView, null, multiSelectLayout, arrowView, arrowForwardView, ratingBar);
                        break;

                    case "update":
                        completedUpdates++;
                        // The dialog reports only the new text; the server write happens here
                        // through updateFieldValue, whose response refreshes the value view.
                        field.getValues().get(0).setValue(value.getFieldValue());
                        updateFieldValue(field, fieldValueView, ratingBar);
                        break;

                    case "delete":
                        completedDeletes++;
                        values.remove(value);
                        field.setValues(values);
                        if (values.size() == 0) {
                            field.setValues(null);
                        }
                        // Only multi_select and cascader rows are redrawn after a delete here;
                        // other types keep their displayed text.
                        switch (field.getFieldType()) {
                            case "multi_select":
                                showMultiSelectValues(field, multiSelectLayout);
                                break;

                            case "cascader":
                                setCascaderText(field, fieldValueView);
                                break;
                        }
                        break;
                }
                // Pairs of a kind with no announced batch stay at equal counts, so a batch of one
                // kind can satisfy this check on its own.
                if (completedCreates == expectedCreates &&
                        completedDeletes == expectedDeletes &&
                        completedUpdates == expectedUpdates
                ) {
                    ChatUtils.showShortToast(context, context.getResources().getString(R.string.update_ticket_success));
                }
            }

            // The dialog announces a batch size through onError before sending; it sets the
            // expected count of that kind and restarts its completed count at 0.
            @Override
            public void onError(String operation, int size) {
                switch (operation) {
                    case "create":
                        expectedCreates = size;
                        completedCreates = 0;
                        break;
                    case "update":
                        expectedUpdates = size;
                        completedUpdates = 0;
                        break;

                    case "delete":
                        expectedDeletes = size;
                        completedDeletes = 0;
                        break;
                }
            }
        });
        showFragment(customFieldDialog, TAG_FRAGMENT);
    }

    /**
     * Sends the field's first value as a PUT to that value's id; other values of the field are not
     * sent. is_system_field is always 0, and checkbox values go as JSON booleans parsed from the
     * stored text, so "true" gives true and anything else false.
     */
    private void updateFieldValue(CustomField field, TextView nameView, RatingBar ratingBar) {
        FieldValue value = field.getValues().get(0);
        String url = PrefsHelper.getInstance(context).getString(
                "com.milatro.softphone.url",
                "https://api.callcenter.example") + "/v1/fieldvalue/" + value.getId();
        RequestQueue rq = RequestQueues.sharedQueue(context);
        JSONObject params = new JSONObject();
        try {
            params.put("id", value.getId());
            params.put("field_key", field.getFieldKey());
            params.put("field_type", field.getFieldType());
            params.put("object_id", objectId);
            params.put("object_type", objectType);
            params.put("is_system_field", 0);
            if (field.getFieldType().equals("checkbox")) {
                params.put("field_value", Boolean.parseBoolean(value.getFieldValue()));
            } else {
                params.put("field_value", value.getFieldValue());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // nameView and ratingBar may be null; the response handler skips the view refresh when the
        // text view is null.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.PUT, url, params, response -> onFieldValueUpdated(nameView, field, ratingBar, response),
                error -> onUpdateError(error)) {


            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                String token = PrefsHelper.getInstance(context).getString("com.milatro.softphone.authen_token", "");
                headers.put("X-MILATRO-AUTH", token);
                return headers;
            }

        };

        rq.add(request);
    }

    private void onUpdateError(VolleyError error) {
        if (error.getMessage() != null) {
            ChatUtils.showLongToast(context, error.getMessage());
        }
    }

    /**
     * On r == 0, redraws the value view by type from the field's already-updated first value: the
     * drop-down label (plus the rating for the rating key), the formatted date, the cascader leaf
     * label, or the raw text. A non-zero r shows msg, but the in-memory value stays changed.
     */
    private void onFieldValueUpdated(TextView fieldValueView, CustomField field, RatingBar ratingBar, JSONObject response) {

        try {
            int r = response.getInt("r");
            if (r == 0) {
                if (fieldValueView != null) {

                    switch (field.getFieldType()) {
                        case "drop_down":
                            for (int i = 0; i < field.getOptions().size(); i++) {
                                if (field.getValues().get(0).getFieldValue().equals(field.getOptions().get(i).getValue())) {
                                    fieldValueView.setText(field.getOptions().get(i).getLabel());

                                    if (field.getFieldKey().equals("haravan-call-rating")) {
                                        ratingBar.setVisibility(View.VISIBLE);
                                        ratingBar.setRating(Float.parseFloat(field.getOptions().get(i).getLabel()));

                                        Map<String, String> map = new HashMap<>();
                                        map.put("haravan-call-rating", field.getOptions().get(i).getLabel());
                                        ratingListener.onResult(map);
                                    }
                                }
                            }
                            break;
                        case "date":
                            fieldValueView.setText(ChatUtils.formatDate(Long.valueOf(field.getValues().get(0).getFieldValue())));
                            break;
                        case "cascader":
                            if (field.getValues() != null) {
                                try {
                                    JSONArray jArray = new JSONArray(field.getValues().get(0).getFieldValue());
                                    for (int j = 0; j < field.getOptions().size(); j++) {
                                        if (jArray.optString(jArray.length() - 1).equals(field.getOptions().get(j).getValue())) {
                                            fieldValueView.setText(field.getOptions().get(j).getLabel());
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            break;

                        default:
                            fieldValueView.setText(field.getValues().get(0).getFieldValue());
                            break;
                    }
                }
            } else {
                ChatUtils.showLongToast(context, response.optString("msg"));
            }
        } catch (JSONException e) {
            ChatUtils.showLongToast(context, context.getResources().getString(R.string.error_occured));
            e.printStackTrace();
        }
    }

    /**
     * Deletes the value at index, by its id. The value object is captured now so the response
     * removes that exact object, even if the list shifts as other deletes of the same batch
     * complete first.
     */
    private void deleteFieldValue(CustomField field, int index) {
        String url = PrefsHelper.getInstance(context).getString(
                "com.milatro.softphone.url",
                "https://api.callcenter.example") + "/v1/fieldvalue/" + field.getValues().get(index).getId();
        RequestQueue rq = RequestQueues.sharedQueue(context);
        FieldValue value = field.getValues().get(index);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.DELETE, url, null, response -> onDeleteResponse(field, value, response),
                error -> onDeleteError(error)) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                String token = PrefsHelper.getInstance(context).getString("com.milatro.softphone.authen_token", "");
                headers.put("X-MILATRO-AUTH", token);
                return headers;
            }

        };

        rq.add(request);
    }

    private void onDeleteError(VolleyError error) {
        if (error.getMessage() != null) {
            ChatUtils.showLongToast(context, error.getMessage());
        }
    }

    /**
     * Success is routed to optionsListener, the listener from the most recently opened context
     * menu, which updates the counts and views; a non-zero r shows msg and leaves the value in
     * place.
     */
    private void onDeleteResponse(CustomField field, FieldValue value, JSONObject response) {
        try {
            int r = response.getInt("r");
            if (r == 0) {
                optionsListener.onResult(field, "delete", value);
            } else {
                ChatUtils.showLongToast(context, response.optString("msg"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ChatUtils.showLongToast(context, context.getResources().getString(R.string.error_occured));
        }
    }

    /**
     * Dismisses any dialog already shown under the tag, then shows the new one in a transaction
     * added to the back stack.
     */
    private void showFragment(DialogFragment dialogFragment, String tag) {
        DialogFragment prev = (DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(tag);
        if (prev != null) {
            prev.dismiss();
        }
        FragmentTransaction f = ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction();
        f.addToBackStack(null);
        dialogFragment.show(f, tag);
    }

    private void setOptionsListener(ResponseCallback callback) {
        optionsListener = callback;
    }

    /**
     * Creates a value by POST, sending the object identity, the field id and key, and the value as
     * text. The response handler replaces the field's whole value list with one entry built from
     * the sent text and the id the server returns.
     */
    private void saveFieldValue(CustomField field, String value, CheckBox cb, TextView fieldValueView, RatingBar rb) {
        JSONObject params = new JSONObject();
        try {
            params.put("object_id", objectId);
            params.put("object_type", objectType);
            params.put("is_system_field", 0);
            params.put("field_id", field.getId());
            params.put("field_key", field.getFieldKey());
            params.put("field_value", value);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = PrefsHelper.getInstance(context).getString(
                "com.milatro.softphone.url", "https://api.callcenter.example") + "/v1/fieldvalue";
        RequestQueue rq = RequestQueues.sharedQueue(context);

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, params, response -> onSaveResponse(value, field, cb, fieldValueView, rb, response),
                error -> onSaveError(error)) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                String token = PrefsHelper.getInstance(context).getString(
                        "com.milatro.softphone.authen_token", "");
                headers.put("X-MILATRO-AUTH", token);
                return headers;
            }

        };

        rq.add(request);
    }

    private void onSaveError(VolleyError error) {
        if (error.getMessage() != null) {
            ChatUtils.showLongToast(context, error.getMessage());
        }
    }

    /**
     * On r == 0, shows the success toast at once, regardless of the batch counters, then rebuilds
     * the values and updates whichever of the checkbox and value view were passed. A non-zero r
     * leaves the field's values as they were.
     */
    private void onSaveResponse(String value, CustomField field, CheckBox cb, TextView fieldValueView, RatingBar ratingBar, JSONObject response) {
        try {
            int r = response.getInt("r");
            if (r == 0) {
                ChatUtils.showShortToast(context, context.getResources().getString(R.string.update_ticket_success));

                String id = response.optString("id");
                List<FieldValue> values = new ArrayList<>();
                FieldValue fieldValue = new FieldValue();
                fieldValue.setId(id);
                fieldValue.setValue(value);
                fieldValue.setObjectId(objectId);
                fieldValue.setFieldKey(field.getFieldKey());
                fieldValue.setFieldId(field.getId());
                values.add(fieldValue);
                field.setValues(values);
                if (cb != null) {
                    cb.setChecked(Boolean.parseBoolean(value));
                }
                if (fieldValueView != null) {
                    switch (field.getFieldType()) {
                        case "drop_down":
                            for (int i = 0; i < field.getOptions().size(); i++) {
                                if (field.getValues().get(0).getFieldValue().equals(field.getOptions().get(i).getValue())) {
                                    fieldValueView.setText(field.getOptions().get(i).getLabel());

                                    if (field.getFieldKey().equals("haravan-call-rating")) {
                                        ratingBar.setVisibility(View.VISIBLE);
                                        ratingBar.setRating(TextUtils.isEmpty(field.getValues().get(i).getFieldValue()) ? 0 : Float.parseFloat(field.getValues().get(i).getFieldValue()));
                                        Map<String, String> map = new HashMap<>();
                                        map.put("haravan-call-rating", field.getOptions().get(i).getLabel());
                                        ratingListener.onResult(map);
                                    }
                                }
                            }
                            break;
                        case "date":
                            fieldValueView.setText(ChatUtils.formatDate(Long.valueOf(field.getValues().get(0).getFieldValue())));
                            break;
                        case "cascader":
                            if (field.getValues() != null) {
                                try {
                                    JSONArray jArray = new JSONArray(field.getValues().get(0).getFieldValue());
                                    for (int j = 0; j < field.getOptions().size(); j++) {
                                        if (jArray.optString(jArray.length() - 1).equals(field.getOptions().get(j).getValue())) {
                                            fieldValueView.setText(field.getOptions().get(j).getLabel());
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            break;

                        default:
                            fieldValueView.setText(field.getValues().get(0).getFieldValue());
                            break;
                    }
                }
            } else {
                ChatUtils.showLongToast(context, response.optString("msg"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ChatUtils.showLongToast(context, context.getResources().getString(R.string.error_occured));
        }
    }

    /**
     * Confirms deleting all values of a field. With no values it only reports that and hides
     * Cancel; OK then just closes the dialog, since confirmDelete sends nothing.
     */
    private void showDeleteDialog(CustomField field) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.popup_delete, null);
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setView(view);

        TextView tvTitle = view.findViewById(R.id.tv_title);
        tvTitle.setText(context.getResources().getString(R.string.delete_field) + " '" + field.getName() + "'");

        TextView tvContent = view.findViewById(R.id.tv_content);
        Button btnOk = view.findViewById(R.id.btn_ok);
        Button btnCancel = view.findViewById(R.id.btn_cancel);

        if (field.getValues() == null) {
            tvContent.setText(R.string.custom_field_no_value);
            btnCancel.setVisibility(View.GONE);
        } else {
            tvContent.setText(R.string.delete_field_confirm);
        }

        AlertDialog alertDialog = dialog.create();
        btnOk.setOnClickListener(v -> confirmDelete(field, alertDialog, v));

        btnCancel.setOnClickListener(v -> dismissDialog(alertDialog, v));

        alertDialog.show();
    }

    private static void dismissDialog(AlertDialog alertDialog, View v) {
        alertDialog.dismiss();
    }

    /**
     * Announces the batch size first so the counters are ready, then sends one DELETE per value by
     * index. The list is not modified until responses arrive, so indices stay valid through the
     * loop. Example: 2 values set expectedDeletes to 2 and send requests for indices 0 and 1.
     */
    private void confirmDelete(CustomField field, AlertDialog alertDialog, View v) {
        if (field.getValues() != null) {
            optionsListener.onError("delete", field.getValues().size());
            for (int i = 0; i < field.getValues().size(); i++) {
                deleteFieldValue(field, i);
            }
        }
        alertDialog.dismiss();
    }
}
