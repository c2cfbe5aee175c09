/*
 * Shows the values of one custom field for an object in a list and lets the user add more. The
 * field, the object id and the object type arrive as intent extras "custom_field", "objectId" and
 * "objectType". The field must be present, because its name and key are read right away. The
 * adapter receives the same CustomField instance, so rows appended to its value list by the add
 * button appear after refresh, and selectedPosition marks the new row.
 */
package com.milatro.softphone.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.milatro.stringeex.R;

import model.CustomField;
import model.FieldValue;

import java.util.ArrayList;

import base.BaseActivity;

import app.adapter.SystemFieldAdapter;

public class EditSystemFieldActivity extends BaseActivity {

    private CustomField customField;
    private String objectId, objectType;

    private TextView titleText;
    private ImageButton backButton, addButton;

    private RecyclerView valuesRecyclerView;
    private SystemFieldAdapter valueAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_system_field);

        customField = (CustomField) getIntent().getSerializableExtra("custom_field");
        objectId = getIntent().getStringExtra("objectId");
        objectType = getIntent().getStringExtra("objectType");

        titleText = findViewById(R.id.tv_title);
        // The name must be non-empty or substring(0, 1) throws. For example, "email" becomes
        // "Email", while the "phone" key replaces the title with a localized string.
        String title = customField.getName();
        title = title.substring(0, 1).toUpperCase() + title.substring(1);
        if (customField.getFieldKey().equals("phone")) {
            title = getResources().getString(R.string.phone_number);
        }
        titleText.setText(title);

        backButton = (ImageButton) findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);
        addButton = (ImageButton) findViewById(R.id.btn_add);
        addButton.setOnClickListener(this);

        valuesRecyclerView = findViewById(R.id.rv_system_field_value);
        valuesRecyclerView.setVisibility(View.VISIBLE);
        valuesRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The RecyclerView's own size does not depend on its adapter's contents, so item changes
        // skip a full relayout.
        valuesRecyclerView.setHasFixedSize(true);
        valueAdapter = new SystemFieldAdapter(this, this, customField, true, objectId, objectType);
        valuesRecyclerView.setAdapter(valueAdapter);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onClick(View v) {
        // The base class sees the click first, then this screen handles its own buttons.
        super.onClick(v);

        switch (v.getId()) {
            case R.id.btn_back:
                onBackPressed();
                break;

            case R.id.btn_add:
                // There are three cases. A null list is created, and a blank value is added and
                // selected at 0. A non-empty list gets a blank value at its end, selected at the
                // new last index (with 2 values the new row is at index 2). An empty list gets a
                // blank value selected at 0.
                if (customField.getValues() == null) {
                    ArrayList<FieldValue> values = new ArrayList<>();
                    customField.setValues(values);
                    customField.getValues().add(new FieldValue());
                    // selectedPosition is set before refresh so the redrawn list reflects the new
                    // selection.
                    valueAdapter.selectedPosition = 0;
                    valueAdapter.refresh();
                } else if (customField.getValues().size() != 0) {
                    // Only add a new row once the last one has a value
                    if (customField.getValues().get(customField.getValues().size() - 1).getFieldValue() == null) {
                        // Nothing is added and the current selection stays unchanged.
                        return;
                    }
                    customField.getValues().add(new FieldValue());
                    valueAdapter.selectedPosition = customField.getValues().size() - 1;
                    valueAdapter.refresh();
                } else {
                    customField.getValues().add(new FieldValue());
                    valueAdapter.selectedPosition = 0;
                    valueAdapter.refresh();
                }
        }
    }
}
