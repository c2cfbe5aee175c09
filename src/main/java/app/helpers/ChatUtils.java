package app.helpers;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.provider.ContactsContract;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import model.CallHistoryItem;
import model.CallLogItem;
import model.Contact;

/**
 * Small helpers shared by the screens: toasts, the soft keyboard, formatting and the session.
 */
public class ChatUtils {

    public static void showLongToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void showLongToastRes(Context context, int messageRes) {
        Toast.makeText(context, messageRes, Toast.LENGTH_LONG).show();
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Shows the soft keyboard when hidden and hides it when shown (search screens open with it).
     */
    public static void toggleKeyboard(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    // ---- recent calls ----

    /**
     * A copy of the call log (newest first) with a header entry (type 0, its duration the day's
     * label: today, yesterday, a weekday or a date) above each day's calls.
     */
    public static List<CallLogItem> addDateHeaders(List<CallLogItem> items, Context context) {
        List<CallLogItem> result = new ArrayList<>();
        String lastDay = null;
        for (CallLogItem item : items) {
            String dateTime = item.getDateTime();
            String day = dateTime != null && dateTime.length() >= 8 ? dateTime.substring(0, 8) : "";
            if (!day.equals(lastDay)) {
                CallLogItem header = new CallLogItem();
                header.addCall(new CallHistoryItem(DateUtils.formatRelativeTime(dateTime, context), dateTime, 0), 1);
                result.add(header);
                lastDay = day;
            }
            result.add(item);
        }
        return result;
    }

    // ---- contact lists (contacts tab, search) ----

    /**
     * Drops old header rows (type -1), sorts by name and puts a header row (the upper-case first
     * letter, "#" for anything else) above each letter group.
     */
    public static void addAlphabetHeaders(List<Contact> contacts) {
        for (int i = contacts.size() - 1; i >= 0; i--) {
            if (contacts.get(i).getType() == -1) {
                contacts.remove(i);
            }
        }
        sortContacts(contacts);
        String last = null;
        for (int i = 0; i < contacts.size(); i++) {
            String letter = firstLetter(contacts.get(i).getName());
            if (!letter.equals(last)) {
                Contact header = new Contact();
                header.setType(-1);
                header.setName(letter);
                contacts.add(i, header);
                i++;
                last = letter;
            }
        }
    }

    private static String firstLetter(String name) {
        if (name == null || name.trim().length() == 0 || !Character.isLetter(name.trim().charAt(0))) {
            return "#";
        }
        return name.trim().substring(0, 1).toUpperCase();
    }

    public static void sortContacts(List<Contact> contacts) {
        Collections.sort(contacts, (o1, o2) -> String.valueOf(o1.getName()).compareToIgnoreCase(String.valueOf(o2.getName())));
    }

    /**
     * The phone book's numbers, one row (type 3) per number. Needs READ_CONTACTS.
     */
    public static List<Contact> loadContacts(Context context) {
        List<Contact> contacts = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
                null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Contact contact = new Contact();
                contact.setType(3);
                contact.setName(cursor.getString(0));
                contact.setPhone(cursor.getString(1));
                contacts.add(contact);
            }
            cursor.close();
        }
        return contacts;
    }

    public static List<Contact> loadPhoneContacts(Context context) {
        List<Contact> contacts = loadContacts(context);
        sortContacts(contacts);
        return contacts;
    }

    public static boolean hasMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    // ---- avatars ----

    /**
     * Loads the picture at url; without one, draws the name's initials on a palette colour
     * picked by position.
     */
    public static void loadAvatar(String url, String name, ImageView imageView, int position) {
        if (url != null && url.length() > 0 && !url.equalsIgnoreCase("null")) {
            Glide.with(imageView.getContext()).load(url).into(imageView);
            return;
        }
        int size = 96;
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(ColorPalette.DEFAULT.getColor(Math.abs(position)));
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(size * 0.4f);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(getInitials(name), size / 2f, size / 2f - (paint.descent() + paint.ascent()) / 2, paint);
        imageView.setImageBitmap(bitmap);
    }

    /**
     * First letters of the first and last words, upper case: "Ann Lee" gives "AL".
     */
    public static String getInitials(String name) {
        if (name == null || name.trim().length() == 0) {
            return "";
        }
        String[] words = name.trim().split("\\s+");
        String initials = words[0].substring(0, 1);
        if (words.length > 1) {
            initials += words[words.length - 1].substring(0, 1);
        }
        return initials.toUpperCase();
    }

    // ---- time ----

    /**
     * Calendar days from d1 to d2 in the default time zone (negative when d2 is earlier).
     */
    public static long daysBetween(Date d1, Date d2) {
        return Math.round((startOfDay(d2) - startOfDay(d1)) / 86400000.0);
    }

    private static long startOfDay(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    public static boolean isThisYear(long time) {
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        c.setTimeInMillis(time);
        return c.get(Calendar.YEAR) == year;
    }

    // ---- contact detail (fields, notes, tasks, phone numbers) ----

    public static void showShortToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** Hides the soft keyboard that the given view is typing into. */
    public static void hideKeyboardAndResize(Activity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Ends the session: queues the push token for unregistering on the next connection,
     * disconnects and drops the shared client, stops the connection service, clears the session
     * prefs and opens SubDomainActivity as a new task. Any context will do.
     */
    public static void logout(Context context) {
        if (AppState.configStore != null) {
            app.sdk.request.LocalStore.getInstance(context).savePushUnregister(context.getPackageName(),
                    AppState.configStore.getProjectId(), AppState.configStore.getProjectVersion());
            AppState.configStore.disconnect();
            AppState.configStore = null;
        }
        context.stopService(new android.content.Intent(context, com.milatro.softphone.service.ConnectMilatroService.class));
        clearSession(context);
        android.content.Intent intent = new android.content.Intent(context, com.milatro.softphone.activity.SubDomainActivity.class);
        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK | android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /** Forgets the logged-in session: every stored pref (tokens, hosts, user, domain). */
    public static void clearSession(Context context) {
        PrefsHelper.getInstance(context).clear();
    }

    public static void runOnMainThread(Runnable runnable) {
        new android.os.Handler(android.os.Looper.getMainLooper()).post(runnable);
    }

    /** The caller number without a "video_" or "btncall_" call prefix. */
    public static String stripCallPrefix(String phone) {
        if (phone != null && phone.startsWith("video_")) {
            return phone.substring("video_".length());
        }
        if (phone != null && phone.startsWith("btncall_")) {
            return phone.substring("btncall_".length());
        }
        return phone;
    }

    /** Runs on the main thread after delayMillis. */
    public static void runDelayed(Runnable runnable, long delayMillis) {
        new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(runnable, delayMillis);
    }

    /** Epoch milliseconds as dd/MM/yyyy, the form the date fields are edited in. */
    public static String formatDate(long time) {
        return new java.text.SimpleDateFormat("dd/MM/yyyy").format(new Date(time));
    }

    /** Epoch milliseconds as HH:mm today, otherwise dd/MM/yyyy HH:mm. */
    public static String formatRelativeTime(Context context, long time) {
        String pattern = daysBetween(new Date(time), new Date()) == 0 ? "HH:mm" : "dd/MM/yyyy HH:mm";
        return new java.text.SimpleDateFormat(pattern).format(new Date(time));
    }

    public static boolean isDigits(String text) {
        return text != null && text.length() > 0 && android.text.TextUtils.isDigitsOnly(text);
    }

    public static boolean isPhoneNumber(String text) {
        return text != null && android.util.Patterns.PHONE.matcher(text).matches();
    }

    /** The number in international form without "+": spaces and dashes dropped, a leading 0 becomes 84. */
    public static String normalizePhone(String phone) {
        if (phone == null) {
            return null;
        }
        String digits = phone.replaceAll("[\\s\\-.()+]", "");
        return digits.startsWith("0") ? "84" + digits.substring(1) : digits;
    }

    /** The number as dialled at home: a leading 84 (or +84) becomes 0. */
    public static String normalizePhoneLocal(String phone) {
        if (phone == null) {
            return null;
        }
        String digits = phone.replaceAll("[\\s\\-.()+]", "");
        return digits.startsWith("84") ? "0" + digits.substring(2) : digits;
    }

    /**
     * Reads a field definition's "settings": its options ({value, label, parent}; a missing or
     * null parent reads as the text "null", a top-level option) and a regexp field's pattern.
     */
    public static model.CustomField applyFieldSettings(model.CustomField field, org.json.JSONObject jFieldObj) {
        org.json.JSONObject settings = jFieldObj.optJSONObject("settings");
        List<model.FieldOption> options = new ArrayList<>();
        if (settings != null) {
            org.json.JSONArray jOptions = settings.optJSONArray("options");
            for (int i = 0; jOptions != null && i < jOptions.length(); i++) {
                org.json.JSONObject jOption = jOptions.optJSONObject(i);
                model.FieldOption option = new model.FieldOption();
                option.setValue(jOption.optString("value"));
                option.setLabel(jOption.optString("label"));
                option.setParent(jOption.isNull("parent") ? "null" : jOption.optString("parent"));
                options.add(option);
            }
            field.setPattern(settings.optString("pattern", null));
        }
        field.setOptions(options);
        return field;
    }

    /**
     * A conversation's title: its name when it has one, otherwise the other participant's name
     * (or id) as seen by the user userId.
     */
    public static String getConversationName(String userId, app.message.ChatMessage conversation) {
        String name = conversation.getName();
        if ((name == null || name.length() == 0) && conversation.getParticipants() != null) {
            for (app.message.Participant participant : conversation.getParticipants()) {
                if (!participant.getUserId().equals(userId)) {
                    name = participant.getFullName() != null && participant.getFullName().length() > 0
                            ? participant.getFullName() : participant.getUserId();
                    break;
                }
            }
        }
        return name;
    }

    /** A short time for lists: HH:mm for today, dd/MM/yyyy otherwise (epoch milliseconds). */
    public static String formatChatTime(Context context, long time) {
        String pattern = daysBetween(new Date(time), new Date()) == 0 ? "HH:mm" : "dd/MM/yyyy";
        return new java.text.SimpleDateFormat(pattern).format(new Date(time));
    }

    /** Epoch milliseconds as dd/MM/yyyy HH:mm:ss. */
    public static String formatFullDateTime(long time) {
        return new java.text.SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(time));
    }

    /** A length in milliseconds as mm:ss, e.g. 125000 gives 02:05. */
    public static String formatDuration(long millis) {
        long seconds = millis / 1000;
        return String.format("%02d:%02d", seconds / 60, seconds % 60);
    }

    public static void showToast(Context context, int messageRes) {
        Toast.makeText(context, messageRes, Toast.LENGTH_SHORT).show();
    }

    /**
     * Copies what uri points at (a picked or recorded file, content: or file:) into the app's cache,
     * named after the uri's last segment, and returns the copy, which the send may change freely.
     */
    public static java.io.File copyToCache(Context context, android.net.Uri uri) {
        java.io.File file = new java.io.File(context.getCacheDir(), new java.io.File(uri.getLastPathSegment()).getName());
        try (java.io.InputStream in = context.getContentResolver().openInputStream(uri);
             java.io.OutputStream out = new java.io.FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } catch (java.io.IOException e) {
            e.printStackTrace();
            file.delete();
            return null;
        }
        return file;
    }

    /** Downloads url into filePath in the background and tells callback when it is done. */
    public static void downloadFile(String url, String filePath, app.callback.ActionCallback callback) {
        new app.media.FileDownloadTask(url, filePath, callback).execute();
    }
}
