/*
 * Lets the user pick one contact from a searchable list and returns it to the caller as the
 * "contact" extra with RESULT_OK. onCreate loads and sorts the contacts through ChatUtils and
 * shows them in a RecyclerView. The search view in the options menu replaces the adapter on every
 * text change with one built over either the filtered list or the full list. Each adapter gets a
 * listener that indexes the same list it was built from, so a tapped position maps to the contact
 * shown in that row.
 */
package com.milatro.chat.ui.kit.activity;

import app.helpers.ChatUtils;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.milatro.stringeex.R;

import java.util.ArrayList;
import java.util.List;

import app.media.ViewStateListener;

import androidx.appcompat.app.ActionBar;

import model.Contact;

import app.adapter.ContactAdapter;

import base.BaseActivity;

public class ContactActivity extends BaseActivity
{
    private ContactAdapter adapter;
    private List<Contact> contacts = new ArrayList();
    /**
     * Holds the result of the latest non-blank search. It is replaced with a new list on each
     * query change, not updated in place.
     */
    private List<Contact> filteredContacts = new ArrayList();
    private RecyclerView recyclerView;

    /**
     * Case-insensitive substring match on the contact name that keeps the order of contacts. For
     * example, the query "AB" matches names "abc" and "Cab".
     */
    private List<Contact> filterContacts(String query) {
        ArrayList result = new ArrayList();

        for (int i = 0; i < this.contacts.size(); ++i) {
            if (this.contacts.get(i).getName().toLowerCase().contains(query.toLowerCase())) {
                result.add(this.contacts.get(i));
            }
        }

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_contacts);
        Toolbar toolbar = (Toolbar)this.findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        ActionBar titleController = this.getTitleController();
        titleController.setDisplayHomeAsUpEnabled(true);
        titleController.setTitle(R.string.select_contact);
        this.getTitleController().show();
        this.recyclerView = (RecyclerView)this.findViewById(R.id.lv_customers);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        this.recyclerView.setHasFixedSize(true);
        // The loaded list replaces contacts and is sorted before the first adapter is built, so
        // list positions match the rows shown.
        this.contacts = ChatUtils.loadContacts(this);
        ChatUtils.sortContacts(this.contacts);
        ContactAdapter contactAdapter = new ContactAdapter(this, this.contacts, new ViewStateListener() {
            @Override
            public void onViewStateChanged(View view, int position, boolean selected) {
                Contact contact = (Contact)ContactActivity.this.contacts.get(position);
                // Entries whose id is "-1" do nothing when tapped. Any other contact ends the
                // screen with RESULT_OK.
                if (!"-1".equals(contact.getId())) {
                    Intent result = new Intent();
                    result.putExtra("contact", contact);
                    ContactActivity.this.setResult(-1, result);
                    ContactActivity.this.finish();
                }

            }
        });
        this.adapter = contactAdapter;
        this.recyclerView.setAdapter(contactAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu_contacts, menu);
        MenuItem searchItem = menu.findItem(R.id.menu_search);
        ((SearchView)searchItem.getActionView()).setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                ContactActivity activity;
                ContactAdapter newAdapter;
                // The query is trimmed before both the blank test and the match. So "  ab "
                // filters on "ab", and a query of only spaces shows the full list again.
                if (query.trim().length() > 0) {
                    ContactActivity owner = ContactActivity.this;
                    owner.filteredContacts = owner.filterContacts(query.trim());
                    activity = ContactActivity.this;
                    newAdapter = new ContactAdapter(activity, activity.filteredContacts, new ViewStateListener() {
                        @Override
                        public void onViewStateChanged(View view, int position, boolean selected) {
                            Contact contact = (Contact)ContactActivity.this.filteredContacts.get(position);
                            if (!"-1".equals(contact.getId())) {
                                Intent result = new Intent();
                                result.putExtra("contact", contact);
                                ContactActivity.this.setResult(-1, result);
                                ContactActivity.this.finish();
                            }

                        }
                    });
                } else {
                    activity = ContactActivity.this;
                    newAdapter = new ContactAdapter(activity, activity.contacts, new ViewStateListener() {
                        @Override
                        public void onViewStateChanged(View view, int position, boolean selected) {
                            Contact contact = (Contact)ContactActivity.this.contacts.get(position);
                            if (!"-1".equals(contact.getId())) {
                                Intent result = new Intent();
                                result.putExtra("contact", contact);
                                ContactActivity.this.setResult(-1, result);
                                ContactActivity.this.finish();
                            }

                        }
                    });
                }

                // The new adapter replaces the old one on the RecyclerView. Searching never
                // changes the full contacts list itself.
                activity.adapter = newAdapter;
                ContactActivity.this.recyclerView.setAdapter(ContactActivity.this.adapter);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting adds nothing, because filtering already happens as the text changes;
                // returning false leaves the submit to the search view.
                return false;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes through onBackPressed. False is returned for every item.
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
        }

        return false;
    }
}
