/*
 * Drives the contact detail screen end to end under Robolectric. Each test seeds the static
 * contact and field-value lists, then opens the screen by intent or from the contacts tab. It taps
 * and types through real views and dialog fragments, then checks both what the screen shows and
 * what was written back to those lists. Every wait on work posted to the main looper goes through
 * waitFor, which advances the looper clock and can re-lay the window out so RecyclerViews bind
 * rows before they are looked up. Activities the screen starts are picked up and set up by next,
 * and once they finish, returnResult hands their result back, so each hand-off runs start, act,
 * finish, return.
 */
package com.milatro.softphone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.milatro.stringeex.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.milatro.softphone.view.SwipeRevealLayout;

import app.search.ContactsFragment;
import model.Contact;
import stubs.ContactDetailApi;
import stubs.ContactsApi;
import testing.ContactsTestSupport;
import testing.TestSupport;

/** The contact detail screen: fields, notes, tasks, account manager, edit, SMS and calling. */
@RunWith(RobolectricTestRunner.class)
public class ContactDetailTest {

    /**
     * Runs before each test. ContactsTestSupport.setUp comes first, then ContactDetailApi is
     * reset, because its lists are static and values stored by one test would otherwise show up in
     * the next.
     */
    @Before
    public void setUp() throws Exception {
        ContactsTestSupport.setUp();
        ContactDetailApi.reset();
    }

    // ---- helpers ----

    /** Lays a view tree out on a 480-pixel-wide screen so lists bind their rows. */
    private static void lay(View root) {
        // EXACTLY specs force the root to 480 by 4000 pixels whatever its layout params ask, so a
        // tall list lays out many rows at once and findViewHolderForAdapterPosition can reach
        // them.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 4000);
    }

    /** Runs the main looper (and its clock) until the condition holds, laying root out each round. */
    private static void waitFor(String what, BooleanSupplier condition) {
        // A null root skips the layout pass, for conditions that need no list rows bound.
        waitFor(what, null, condition);
    }

    private static void waitFor(String what, View root, BooleanSupplier condition) {
        TestSupport.waitUntil(what, () -> {
            // Each round moves the paused main looper's clock by 20 ms and runs what has come due,
            // so delayed posts and replies delivered to the main thread can finish;
            // TestSupport.waitUntil repeats the round until the condition is true.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (root != null) {
                lay(root);
            }
            return condition.getAsBoolean();
        });
    }

    /** The stand-in's record of a contact. */
    private static JSONObject stored(String id) {
        // A linear scan by id. optString gives an empty string for a record with no id, so such a
        // record never matches the ids used here.
        for (JSONObject c : ContactsApi.CONTACTS) {
            if (c.optString("id").equals(id)) {
                return c;
            }
        }
        // Throwing here makes a missing seed contact fail at the lookup instead of with a
        // NullPointerException later.
        throw new AssertionError("no contact " + id);
    }

    private static void storeValue(String contactId, String key, String value) throws Exception {
        // The id comes from the list size, so on an empty list storeValue("3", "interests",
        // "sports") adds id s0 and the next call adds s1; the key fills both field_id and
        // field_key, and object_id ties the value to the contact.
        ContactDetailApi.FIELD_VALUES.add(new JSONObject().put("id", "s" + ContactDetailApi.FIELD_VALUES.size())
                .put("field_id", key).put("field_key", key).put("field_value", value).put("object_id", contactId));
    }

    /**
     * Gathers the values for a key across all contacts, in insertion order. Tests assert an empty
     * or one-element list, so this checks deletions as well as writes.
     */
    private static List<String> storedValues(String key) {
        List<String> values = new ArrayList<>();
        for (JSONObject v : ContactDetailApi.FIELD_VALUES) {
            if (v.optString("field_key").equals(key)) {
                values.add(v.optString("field_value"));
            }
        }
        return values;
    }

    /** Opens a customer by id, as a ticket does, and waits for its custom fields. */
    private static ContactDetailActivity open(String id) {
        // contact_type 2 is how these tests open a customer.
        Intent intent = new Intent(TestSupport.context(), ContactDetailActivity.class)
                .putExtra("contact_id", id).putExtra("contact_type", 2);
        // setup() runs create, start and resume, so the views exist before the click below.
        ContactDetailActivity detail = Robolectric.buildActivity(ContactDetailActivity.class, intent).setup().get();
        // The detail section is selected before waiting; the Interests row appearing is the signal
        // that the custom field definitions have been bound.
        detail.findViewById(R.id.v_detail).performClick();
        waitFor("custom fields", decor(detail), () -> row(detail, "Interests") != null);
        return detail;
    }

    private static View decor(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** The custom field row named name, or null. */
    private static View row(Activity detail, String name) {
        // The null check in the loop condition makes row return null while the container is
        // absent, so waitFor conditions can poll it without throwing.
        ViewGroup fields = detail.findViewById(R.id.v_custom_field);
        for (int i = 0; fields != null && i < fields.getChildCount(); i++) {
            TextView label = fields.getChildAt(i).findViewById(R.id.tv_field_name);
            // contentEquals compares against any CharSequence, so styled label text still matches.
            // Every child is assumed to have a tv_field_name.
            if (name.contentEquals(label.getText())) {
                return fields.getChildAt(i);
            }
        }
        return null;
    }

    private static String value(Activity detail, String name) {
        // Assumes the row exists, so call this only after a wait has seen it.
        return ((TextView) row(detail, name).findViewById(R.id.tv_value)).getText().toString();
    }

    private static List<String> chips(Activity detail, String name) {
        // A multi-valued field shows one TextView chip per value in gl_multi_select; the texts
        // come back in grid order.
        GridLayout grid = row(detail, name).findViewById(R.id.gl_multi_select);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            texts.add(((TextView) grid.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    private static Dialog dialog(FragmentActivity activity, String tag) {
        // Waits for both the fragment and its dialog, because the fragment is findable by tag
        // before its dialog has been created.
        waitFor("dialog " + tag, null, () -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null
                && ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog() != null);
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** The view under parent showing exactly text. */
    private static View withText(View parent, String text) {
        // A depth-first, pre-order search that returns the first match. Buttons are TextViews, so
        // a button's label matches too.
        if (parent instanceof TextView && text.contentEquals(((TextView) parent).getText())) {
            return parent;
        }
        if (parent instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) parent).getChildCount(); i++) {
                View found = withText(((ViewGroup) parent).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View itemAt(RecyclerView list, int position) {
        // The list itself is passed as the root, so it is re-laid out each round until the holder
        // for that position is bound.
        waitFor("row " + position, list, () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Drags a row from its right edge to its left, as a finger would. */
    private static void swipeLeft(View row) {
        // All three events share one downTime so they form a single gesture. On a 480-wide row, x
        // goes from 475 to 5, a 470-pixel leftward drag within 60 ms.
        long t = SystemClock.uptimeMillis();
        float y = row.getHeight() / 2f;
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, row.getWidth() - 5, y, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 5, y, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 5, y, 0));
    }

    private static void confirmLatestAlert() {
        // Takes the most recently shown dialog and expects it to be an AlertDialog whose layout
        // holds btn_ok.
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        alert.findViewById(R.id.btn_ok).performClick();
    }

    /** The result list of the search fragment the screen opened. */
    private static RecyclerView search(FragmentActivity activity) {
        // Returns null until the SEARCH fragment exists and has a view, so wait conditions can
        // call it safely.
        androidx.fragment.app.Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("SEARCH");
        return fragment == null || fragment.getView() == null ? null : fragment.getView().findViewById(R.id.lv_search);
    }

    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity takes the intent off the queue. The class is checked before
        // building so a wrong screen fails with a clear message.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Hands an activity's result back to the screen that started it. */
    private static void returnResult(Activity from, Activity to, int requestCode) {
        // A result is only final once the activity has called finish.
        assertTrue(from.isFinishing());
        // receiveResult matches the started intent to its original request and delivers the code
        // and data to the starting screen.
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    // ---- jobs ----

    @Test
    public void openingACustomerFromTheContactsTabShowsPhoneEmailCompanyManagerAndFields() throws Exception {
        // The manager is seeded before the tab loads so both the list and the detail read it.
        stored("2").put("account_manager", "1").put("account_manager_name", "Alice Agent");
        // The stored option value is lower case; the screen shows its label, "Gold", checked at
        // the end.
        storeValue("2", "tier", "gold");
        com.milatro.softphone.activity.MainActivity main = ContactsTestSupport.openTab(R.string.tab_contacts);
        // Waits until more than three customers are loaded, then finds the row by name rather than
        // relying on a fixed index.
        waitFor("customers", () -> ContactsFragment.customers.size() > 3);
        int position = -1;
        for (int i = 0; i < ContactsFragment.customers.size(); i++) {
            if ("Customer 2".equals(ContactsFragment.customers.get(i).getName())) {
                position = i;
            }
        }
        RecyclerView customers = main.findViewById(R.id.lv_customers);
        itemAt(customers, position).performClick();
        ContactDetailActivity detail = next(main, ContactDetailActivity.class);
        detail.findViewById(R.id.v_detail).performClick();
        // Waits for the Tier value, not only the row, because the value can be bound after the
        // field definitions.
        waitFor("custom fields", decor(detail), () -> row(detail, "Tier") != null && !value(detail, "Tier").isEmpty());

        assertEquals("Customer 2", ((TextView) detail.findViewById(R.id.tv_name)).getText().toString());
        assertEquals(List.of("0902000002"), chips(detail, "Phone number"));
        assertEquals(List.of("customer2@mail.example"), chips(detail, "Email"));
        assertEquals("Acme Corp", ((TextView) detail.findViewById(R.id.tv_company_name)).getText().toString());
        assertEquals("Alice Agent", ((TextView) detail.findViewById(R.id.tv_account_manager)).getText().toString());
        assertEquals("Gold", value(detail, "Tier"));
    }

    @Test
    public void editingATextFieldSavesItAndAValueFailingThePatternIsRefused() {
        // "12-AB" fails the Customer code pattern, so the screen shows "Wrong format" and stores
        // nothing.
        ContactDetailActivity detail = open("3");
        row(detail, "Customer code").performClick();
        Dialog editor = dialog(detail, "CustomFieldOptions");
        ((EditText) editor.findViewById(R.id.et_value)).setText("12-AB");
        editor.findViewById(R.id.btn_ok).performClick();
        waitFor("refusal", () -> "Wrong format".equals(TestSupport.lastToast()));
        // Nothing is stored under customer_code, so the refusal happens before any write.
        assertTrue(storedValues("customer_code").isEmpty());

        row(detail, "Remarks").performClick();
        editor = dialog(detail, "CustomFieldOptions");
        ((EditText) editor.findViewById(R.id.et_value)).setText("Prefers email");
        editor.findViewById(R.id.btn_ok).performClick();
        // Waits for the shown value, then checks the save wrote exactly one stored value.
        waitFor("saved remark", () -> "Prefers email".equals(value(detail, "Remarks")));
        assertEquals(List.of("Prefers email"), storedValues("remarks"));
    }

    @Test
    public void choosingADropDownOptionStoresItsValueAndShowsItsLabel() {
        ContactDetailActivity detail = open("3");
        row(detail, "Tier").performClick();
        Dialog options = dialog(detail, "CustomFieldOptions");
        // The option is found by its visible label; the next lines show the label "Silver" is
        // displayed while the value "silver" is stored.
        withText(options.findViewById(R.id.v_drop_down), "Silver").performClick();
        waitFor("tier shown", () -> "Silver".equals(value(detail, "Tier")));
        assertEquals(List.of("silver"), storedValues("tier"));
    }

    @Test
    public void editingAMultiSelectCreatesTheTickedValuesAndDeletesTheUnticked() throws Exception {
        // One seeded value, so the multi-select opens with Sports already ticked.
        storeValue("3", "interests", "sports");
        ContactDetailActivity detail = open("3");
        assertEquals(List.of("Sports"), chips(detail, "Interests"));
        row(detail, "Interests").performClick();
        Dialog options = dialog(detail, "CustomFieldOptions");
        RecyclerView list = options.findViewById(R.id.rv_multi_value);
        // Each tap toggles a row; the final assertions show that row 0 is Sports and row 1 is
        // Music, so these taps untick Sports and tick Music.
        itemAt(list, 0).performClick();
        itemAt(list, 1).performClick();
        options.findViewById(R.id.btn_ok).performClick();
        waitFor("music only", () -> chips(detail, "Interests").equals(List.of("Music")));
        // The unticked "sports" value is deleted and "music" created, so only one value remains.
        assertEquals(List.of("music"), storedValues("interests"));
    }

    @Test
    public void addingASystemFieldValueChecksItsFormat() throws Exception {
        ContactDetailActivity detail = open("3");
        row(detail, "Email").performClick();
        Dialog dialog = dialog(detail, "CustomFieldOptions");
        // The pencil in the options dialog opens the system field editor as its own activity.
        dialog.findViewById(R.id.iv_edit).performClick();
        EditSystemFieldActivity edit = next(detail, EditSystemFieldActivity.class);
        assertEquals("Email", ((TextView) edit.findViewById(R.id.tv_title)).getText().toString());

        edit.findViewById(R.id.btn_add).performClick();
        RecyclerView values = edit.findViewById(R.id.rv_system_field_value);
        // btn_add appends an empty row after the existing email, at position 1.
        View newRow = itemAt(values, 1);
        ((EditText) newRow.findViewById(R.id.et_value)).setText("not-an-email");
        newRow.findViewById(R.id.btn_done).performClick();
        // Checked with no wait, so the format check runs before any request is sent.
        assertEquals("Wrong format", TestSupport.lastToast());

        ((EditText) newRow.findViewById(R.id.et_value)).setText("second@mail.example");
        newRow.findViewById(R.id.btn_done).performClick();
        // The test keeps this JSONArray and polls its length, so it relies on the save writing
        // into this same array.
        JSONArray emails = stored("3").getJSONArray("emails");
        waitFor("email stored", () -> emails.length() == 2);
        assertEquals("second@mail.example", emails.getJSONObject(1).getString("value"));

        // With the same text twice, deleting the first of them deletes that one. A row is added
        // only once the screen has the reply for the last one.
        waitFor("email saved", () -> edit.getString(R.string.update_ticket_success)
                .equals(TestSupport.lastToast()));
        // A second row with the same address as row 1.
        edit.findViewById(R.id.btn_add).performClick();
        View sameRow = itemAt(values, 2);
        ((EditText) sameRow.findViewById(R.id.et_value)).setText("second@mail.example");
        sameRow.findViewById(R.id.btn_done).performClick();
        waitFor("same email stored", () -> emails.length() == 3);
        // The id of the later duplicate is kept before deleting the earlier one at row 1.
        String kept = emails.getJSONObject(2).getString("fieldvalue_id");
        itemAt(values, 1).findViewById(R.id.btn_del).performClick();
        confirmLatestAlert();
        waitFor("email deleted", () -> emails.length() == 2);
        // The kept entry shifts to index 1; its id proves the deletion went by fieldvalue_id, not
        // by matching text.
        assertEquals(kept, emails.getJSONObject(1).getString("fieldvalue_id"));
    }

    @Test
    public void aNoteIsAddedAndSwipeDeleted() {
        ContactDetailActivity detail = open("4");
        // Switch to the notes section before pressing add.
        detail.findViewById(R.id.v_notes).performClick();
        detail.findViewById(R.id.btn_add).performClick();
        AddNoteActivity add = next(detail, AddNoteActivity.class);
        // Saving with an empty subject is refused before anything else is checked.
        add.findViewById(R.id.btn_add).performClick();
        assertEquals("Enter a subject", TestSupport.lastToast());
        ((EditText) add.findViewById(R.id.et_subject)).setText("Called back");
        ((EditText) add.findViewById(R.id.et_detail)).setText("Wants a quote");
        add.findViewById(R.id.btn_add).performClick();
        // The add screen finishes only after the save reply, so this waits for it.
        waitFor("note saved", add::isFinishing);
        returnResult(add, detail, 3);

        RecyclerView notes = detail.findViewById(R.id.lv_notes);
        View row = itemAt(notes, 0);
        assertEquals("Called back", ((TextView) row.findViewById(R.id.tv_note_subject)).getText().toString());
        // The drag goes to the SwipeRevealLayout itself; isOpened confirms the drag revealed the
        // delete action.
        swipeLeft(row.findViewById(R.id.swipe_layout));
        assertTrue(((SwipeRevealLayout) row.findViewById(R.id.swipe_layout)).isOpened());
        row.findViewById(R.id.v_delete).performClick();
        confirmLatestAlert();
        // Confirming the alert deletes the note; the adapter count is checked afterwards too, so
        // the list was updated as well as the store.
        waitFor("note deleted", () -> ContactDetailApi.NOTES.isEmpty());
        assertEquals(0, notes.getAdapter().getItemCount());
    }

    @Test
    public void aTaskNeedsASubjectAndDueDateAndIsSwipeDeleted() {
        ContactDetailActivity detail = open("4");
        detail.findViewById(R.id.v_tasks).performClick();
        detail.findViewById(R.id.btn_add).performClick();
        AddTaskActivity add = next(detail, AddTaskActivity.class);
        // Validation runs in order: the subject first, then the due date.
        add.findViewById(R.id.btn_add).performClick();
        assertEquals("Enter a subject", TestSupport.lastToast());
        ((EditText) add.findViewById(R.id.et_subject)).setText("Send quote");
        ((EditText) add.findViewById(R.id.et_detail)).setText("Price list 2027");
        add.findViewById(R.id.btn_add).performClick();
        // Subject and detail are filled, but without a due date the task is still refused.
        assertEquals("Choose a due date", TestSupport.lastToast());

        // The due date and the email reminder are both set; the reminder is a year and an hour
        // earlier.
        pickDateTime(add, R.id.tv_duedate, 2099, 10);
        pickDateTime(add, R.id.tv_email_remin, 2098, 9);
        add.findViewById(R.id.btn_add).performClick();
        waitFor("task saved", add::isFinishing);
        returnResult(add, detail, 4);

        RecyclerView tasks = detail.findViewById(R.id.lv_tasks);
        View row = itemAt(tasks, 0);
        assertEquals("Send quote", ((TextView) row.findViewById(R.id.tv_task_subject)).getText().toString());
        swipeLeft(row.findViewById(R.id.swipe_layout));
        assertTrue(((SwipeRevealLayout) row.findViewById(R.id.swipe_layout)).isOpened());
        row.findViewById(R.id.v_delete).performClick();
        confirmLatestAlert();
        waitFor("task deleted", () -> ContactDetailApi.NOTES.isEmpty());
    }

    /** Taps the view, then picks 1 March of year and hour:00 in the two pickers it opens. */
    private static void pickDateTime(Activity activity, int viewId, int year, int hour) {
        // The tap opens a date picker; month 2 in updateDate is March because months are
        // zero-based.
        activity.findViewById(viewId).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(year, 2, 1);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the date callback open the time picker before getLatestDialog reads it.
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, 0);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the time callback update the screen before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theAccountManagerIsChosenFromTheAccounts() throws Exception {
        ContactDetailActivity detail = open("5");
        detail.findViewById(R.id.v_account_manager).performClick();
        // The account list is a search fragment tagged SEARCH, filled only after its data arrives.
        waitFor("accounts", null, () -> search(detail) != null && search(detail).getAdapter() != null
                && search(detail).getAdapter().getItemCount() > 0);
        RecyclerView accounts = search(detail);
        // Every row is laid out and checked, and a row showing "Bob Agent" gets clicked.
        for (int i = 0; i < accounts.getAdapter().getItemCount(); i++) {
            View item = itemAt(accounts, i);
            if (withText(item, "Bob Agent") != null) {
                item.performClick();
            }
        }
        // btn_next confirms the choice and closes the search.
        detail.getSupportFragmentManager().findFragmentByTag("SEARCH").getView().findViewById(R.id.btn_next).performClick();
        waitFor("manager shown", () -> "Bob Agent".contentEquals(((TextView) detail.findViewById(R.id.tv_account_manager)).getText()));
        // The record stores the chosen account's id, "2", not its name.
        assertEquals("2", stored("5").getString("account_manager"));
    }

    @Test
    public void nameTitleAndCompanyAreUpdated() throws Exception {
        ContactDetailActivity detail = open("5");
        detail.findViewById(R.id.btn_edit).performClick();
        UpdateContactActivity update = next(detail, UpdateContactActivity.class);
        ((EditText) update.findViewById(R.id.et_name)).setText("Customer Five");
        ((EditText) update.findViewById(R.id.et_title)).setText("Owner");
        update.findViewById(R.id.tv_company).performClick();
        // The company search must list exactly three companies before the loop below clicks
        // Globex.
        waitFor("companies", null, () -> search(update) != null && search(update).getAdapter() != null
                && search(update).getAdapter().getItemCount() == 3);
        RecyclerView companies = search(update);
        for (int i = 0; i < 3; i++) {
            View item = itemAt(companies, i);
            if (withText(item, "Globex") != null) {
                item.performClick();
            }
        }
        update.findViewById(R.id.btn_update).performClick();
        waitFor("updated", update::isFinishing);
        returnResult(update, detail, 1);

        // After the result arrives, the screen shows the new values without being reopened.
        assertEquals("Customer Five", ((TextView) detail.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("Owner", ((TextView) detail.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("Globex", ((TextView) detail.findViewById(R.id.tv_company_name)).getText().toString());
        JSONObject c = stored("5");
        assertEquals("Customer Five", c.getString("name"));
        assertEquals("Owner", c.getString("job_title"));
        assertEquals("Globex", c.getString("company_name"));
    }

    @Test
    public void anSmsIsSentFromTheChosenSenderAndEmptyTextIsRefused() throws Exception {
        ContactDetailActivity detail = open("6");
        detail.findViewById(R.id.btn_sms).performClick();
        Dialog sms = dialog(detail, "SendSMSFragment");
        TextView sender = sms.findViewById(R.id.tv_sender);
        // The sender label fills in once the senders arrive, starting with ACME.
        waitFor("senders", () -> "ACME".contentEquals(sender.getText()));
        // Sending an empty message is refused with a toast.
        sms.findViewById(R.id.btn_send).performClick();
        assertEquals("Enter the message", TestSupport.lastToast());

        sms.findViewById(R.id.v_senders).performClick();
        // The sender list is a private field of SendSmsDialog, so reflection is used to reach its
        // ListView.
        Field list = app.search.SendSmsDialog.class.getDeclaredField("senderList");
        list.setAccessible(true);
        ListView senders = (ListView) list.get(detail.getSupportFragmentManager().findFragmentByTag("SendSMSFragment"));
        // Position 1 is the second sender, ACME-CARE, and the label updates at once.
        senders.performItemClick(null, 1, 1);
        assertEquals("ACME-CARE", sender.getText().toString());
        ((EditText) sms.findViewById(R.id.et_sms)).setText("Your order has shipped");
        sms.findViewById(R.id.btn_send).performClick();
        // The send is posted, so this waits until the sent list holds a message.
        waitFor("sent", () -> !ContactDetailApi.SENT_SMS.isEmpty());
        JSONObject sent = ContactDetailApi.SENT_SMS.get(0);
        assertEquals("ACME-CARE", sent.getString("from"));
        assertEquals("84902000006", sent.getString("to"));
        assertEquals("Your order has shipped", sent.getString("content"));
    }

    @Test
    public void withSeveralNumbersTheUserPicksOneBeforeTheCall() throws Exception {
        // A second phone is added before opening, so the screen shows two numbers.
        stored("7").getJSONArray("phones").put(new JSONObject().put("fieldvalue_id", "p7b").put("value", "0903111222"));
        ContactDetailActivity detail = open("7");
        waitFor("numbers", decor(detail), () -> chips(detail, "Phone number").size() == 2);
        // With two numbers, calling opens the ChooseContactNumber picker instead of calling
        // directly.
        detail.findViewById(R.id.btn_call_out).performClick();
        Dialog picker = dialog(detail, "ChooseContactNumber");
        withText(picker.getWindow().getDecorView(), "0903111222").performClick();

        // Picking a number starts the call screen at once, so no wait is needed.
        Intent call = shadowOf(detail).getNextStartedActivity();
        assertEquals(OutgoingCallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("0903111222", call.getStringExtra("phone"));
        // The defaults are the opposite of the expected values, so both checks prove the extras
        // were set explicitly.
        assertTrue(call.getBooleanExtra("callout", false));
        assertFalse(call.getBooleanExtra("video_call", true));
    }
}
