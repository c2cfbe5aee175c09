/*
 * Collects a subject, a detail and two date-times for a task on a contact, checks them and POSTs
 * them to the server's notecontact endpoint. Tapping either date field records which field is
 * being edited in pickerTarget, builds a fresh date and time dialog pair and shows the date
 * dialog. The date listener stores the chosen date and opens the time dialog, whose listener
 * writes "date time" text into the chosen field. The add button reads that text back and parses it
 * with the same dd/MM/yyyy HH:mm pattern in submit and createTask. The Volley callbacks close the
 * screen with RESULT_OK once the server replies with r equal to 0.
 */
package com.milatro.softphone.activity;

import app.helpers.ChatUtils;
import app.helpers.PrefsHelper;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import app.http.RequestQueues;

import com.milatro.stringeex.R;

import com.android.volley.VolleyError;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.appcompat.app.ActionBar;

import base.BaseActivity;

public class AddTaskActivity extends BaseActivity {

    private TextView dueDateView, reminderDateView;
    private EditText subjectInput, detailInput;
    private Button addButton;
    DatePickerDialog datePickerDialog;
    TimePickerDialog timePickerDialog;
    /**
     * selectedDate and selectedTime are shared by both date fields and keep their last values
     * between picks; the listeners write them as unpadded text such as 5/3/2030 and 9:7.
     */
    String selectedDate;
    String selectedTime;
    /**
     * 1 while the due date is being picked and 2 for the reminder; the time listener reads it to
     * choose which view receives the text.
     */
    int pickerTarget;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_task);
        bindViews();
        setupToolbar();
    }

    private void bindViews() {
        subjectInput = findViewById(R.id.et_subject);
        detailInput = findViewById(R.id.et_detail);
        dueDateView = findViewById(R.id.tv_duedate);
        // The activity itself is the click listener, and onClick tells the three clickable views
        // apart by id.
        dueDateView.setOnClickListener(this);
        reminderDateView = findViewById(R.id.tv_email_remin);
        reminderDateView.setOnClickListener(this);
        addButton = findViewById(R.id.btn_add);
        addButton.setOnClickListener(this);
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.add_task);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_back_white);
        actionBar.setHomeButtonEnabled(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_add:
                submit();
                break;
            case R.id.tv_duedate:
                // The dialogs are rebuilt on every tap so each opens at the current moment, and
                // pickerTarget has to be set before the time listener runs.
                pickerTarget = 1;
                createPickers();
                datePickerDialog.show();
                break;
            case R.id.tv_email_remin:
                pickerTarget = 2;
                createPickers();
                datePickerDialog.show();
                break;
        }
    }

    /**
     * Validates the form and starts createTask only when every check passes; otherwise it shows
     * the message of the first failing check. Checks run in order: subject, detail, due text,
     * reminder text, then due after now, due after reminder, reminder after now. Example: with now
     * at 01/06/2030 08:00, due 10/06/2030 09:00 and reminder 09/06/2030 09:00, all three time
     * checks pass.
     */
    private void submit() {
        String due = dueDateView.getText().toString();
        String remin = reminderDateView.getText().toString();
        Date currentTime = Calendar.getInstance().getTime();
        // When parsing, the digit count of numeric fields is ignored, so unpadded picker text such
        // as 5/3/2030 9:7 is still accepted.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        Date firstDate = null, secondDate = null;
        try {
            firstDate = sdf.parse(due);
            secondDate = sdf.parse(remin);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        boolean isVal = true;
        // error is only read when a branch below has set isVal to false.
        int error = R.string.subject_missing;
        if (subjectInput.getText().toString().equals("")) {
            isVal = false;
            error = R.string.subject_missing;
        } else if (detailInput.getText().toString().equals("")) {
            isVal = false;
            error = R.string.detail_missing;
        } else if (dueDateView.getText().toString().equals("")) {
            isVal = false;
            error = R.string.due_date_missing;
        } else if (reminderDateView.getText().toString().equals("")) {
            isVal = false;
            error = R.string.email_remin_missing;
        } else if (firstDate.compareTo(currentTime) <= 0) {
            error = R.string.wrong_due_date;
            isVal = false;
        } else if (firstDate.compareTo(secondDate) <= 0) {
            error = R.string.wrong_email_remin1;
            isVal = false;
        } else if (secondDate.compareTo(currentTime) <= 0) {
            error = R.string.wrong_email_remin2;
            isVal = false;
        }
        if (isVal) {
            // The contact id comes from the contact_id extra of the launching intent.
            String contactId = getIntent().getStringExtra("contact_id");
            createTask(contactId);
        } else {
            ChatUtils.showLongToastRes(this, error);
        }
    }

    /**
     * Builds the JSON body from the form and queues a POST to the stored base URL plus
     * /v1/notecontact, with a built-in default URL when none is saved. Dates are sent as epoch
     * milliseconds. If the due date fails to parse, dueDateTime stays 0 and both date keys are
     * left out.
     */
    private void createTask(String contactId) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        String endpoint = PrefsHelper.getInstance(this).getString("com.milatro.softphone.url", "https://api.softphone.example") + "/v1/notecontact";
        String subject = subjectInput.getText().toString();
        String detail = detailInput.getText().toString();
        long dueDateTime = 0L;
        long reminderDateTime = 0L;

        try {
            Date date = sdf.parse(dueDateView.getText().toString());
            dueDateTime = date.getTime();
            Date date1 = sdf.parse(reminderDateView.getText().toString());
            reminderDateTime = date1.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // An empty subject or detail is omitted instead of being sent as an empty string, and
        // task_type is always 1 for this screen.
        JSONObject jo = new JSONObject();
        try {
            if (subject.length() > 0) {
                jo.put("title", subject);
            }
            if (detail.length() > 0) {
                jo.put("note", detail);
            }
            if (dueDateTime != 0L) {
                jo.put("task_due_date", dueDateTime);
            }
            if (dueDateTime != 0L) {
                jo.put("task_reminder_time", reminderDateTime);
            }
            jo.put("task_type", 1);
            jo.put("contact_id", contactId);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Responses go to onCreateResponse and failures go to onCreateError, both on this
        // activity.
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, endpoint, jo,
                this::onCreateResponse, this::onCreateError) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                String token = PrefsHelper.getInstance(AddTaskActivity.this).getString("com.milatro.softphone.authen_token", "");
                headers.put("X-MILATRO-AUTH", token);
                return headers;
            }
        };
        // The shared queue runs the request asynchronously, and the screen stays open until a
        // callback finishes it.
        RequestQueues.sharedQueue(this).add(jsonRequest);
    }

    /**
     * Runs after the time dialog and writes "date time" into the due view when pickerTarget is 1,
     * or into the reminder view when it is 2. Example: picking 14:05 after 5 March 2030 sets
     * selectedTime to 14:5 and the view text to 5/3/2030 14:5, which the pattern in submit still
     * parses. If no date has been stored yet, both date and time are filled from Calendar instead
     * of the picked values.
     */
    private TimePickerDialog.OnTimeSetListener onTimeSetListener = (timePicker, hourOfDay, minuteOfHour) -> {
        selectedTime = hourOfDay + ":" + minuteOfHour;
        if (pickerTarget == 1) {
            if (selectedDate == null) {
                Calendar c = Calendar.getInstance();
                int yr = c.get(Calendar.YEAR);
                int month = c.get(Calendar.MONTH);
                int day = c.get(Calendar.DAY_OF_MONTH);
                int hr = c.get(Calendar.HOUR_OF_DAY);
                int min = c.get(Calendar.MINUTE);

                selectedDate = day + "/" + month + "/" + yr;
                selectedTime = hr + ":" + min;
                dueDateView.setText(selectedDate + " " + selectedTime);
            } else {
                if (selectedTime == null) {
                    Calendar c = Calendar.getInstance();
                    int hr = c.get(Calendar.HOUR_OF_DAY);
                    int min = c.get(Calendar.MINUTE);
                    selectedTime = hr + ":" + min;
                    dueDateView.setText(selectedDate + " " + selectedTime);
                } else
                    dueDateView.setText(selectedDate + " " + selectedTime);
            }
        }

        if (pickerTarget == 2) {
            if (selectedDate == null) {
                Calendar c = Calendar.getInstance();
                int yr = c.get(Calendar.YEAR);
                int month = c.get(Calendar.MONTH);
                int day = c.get(Calendar.DAY_OF_MONTH);
                int hr = c.get(Calendar.HOUR_OF_DAY);
                int min = c.get(Calendar.MINUTE);
                selectedDate = day + "/" + month + "/" + yr;
                selectedTime = hr + ":" + min;
                reminderDateView.setText(selectedDate + " " + selectedTime);
            } else {
                if (selectedTime == null) {
                    Calendar c = Calendar.getInstance();
                    int hr = c.get(Calendar.HOUR_OF_DAY);
                    int min = c.get(Calendar.MINUTE);
                    selectedTime = hr + ":" + min;
                    reminderDateView.setText(selectedDate + " " + selectedTime);
                } else
                    reminderDateView.setText(selectedDate + " " + selectedTime);
            }
        }
    };

    /**
     * Stores the picked date with the zero-based month shifted by one (year 2030, month 2, day 5
     * gives 5/3/2030), then opens the time dialog so the time step follows the date step.
     */
    private DatePickerDialog.OnDateSetListener onDateSetListener = (datePicker, year, month, dayOfMonth) -> {
        selectedDate = dayOfMonth + "/" + (month + 1) + "/" + year;
        timePickerDialog.show();
    };

    /**
     * Creates both dialogs together because the date listener calls timePickerDialog.show() and
     * needs it already built. Both open at the current moment, the time dialog in 24-hour mode.
     * Neither dialog closes on back or on an outside tap.
     */
    private void createPickers() {
        Calendar cal = Calendar.getInstance();
        int yr = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);

        datePickerDialog = new DatePickerDialog(AddTaskActivity.this, onDateSetListener,
                yr, month, day);
        datePickerDialog.setCancelable(false);
        timePickerDialog = new TimePickerDialog(AddTaskActivity.this, onTimeSetListener, hour, minute, true);
        timePickerDialog.setCancelable(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    /**
     * The server signals success with r equal to 0. Success returns RESULT_OK to the caller and
     * closes the screen; any other code shows the server's msg text. A body without r is only
     * logged.
     */
    private void onCreateResponse(JSONObject jo) {
        hideProgress();
        try {
            int code = jo.getInt("r");
            if (code == 0) {
                ChatUtils.showLongToastRes(this, R.string.create_task_success);
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                finish();
            } else {
                String message = jo.optString("msg");
                ChatUtils.showLongToast(this, message);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * An error without a message shows no toast, and the form stays open for another try.
     */
    private void onCreateError(VolleyError error) {
        hideProgress();
        if (error.getMessage() != null) {
            ChatUtils.showLongToast(this, error.getMessage());
        }
    }
}
