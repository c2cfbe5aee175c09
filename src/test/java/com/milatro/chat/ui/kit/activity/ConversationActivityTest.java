package com.milatro.chat.ui.kit.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuItemImpl;
import com.milatro.softphone.service.ConnectMilatroService;
import com.milatro.stringeex.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import app.helpers.AppState;
import app.media.AudioPlayerManager;
import app.sdk.request.ServerConfig;
import stubs.SignalChat;
import stubs.SignalServer;
import stubs.StubData;
import storage.ChatDatabase;
import testing.ContactsTestSupport;
import testing.TestSupport;

/** The chat screens: a conversation, its attach pickers, its menu and its notification. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConversationActivityTest.ShadowViewAnimationUtils.class)
public class ConversationActivityTest {

    /** The attach popup's circular reveal needs a hardware renderer; here it is a plain animator. */
    @Implements(ViewAnimationUtils.class)
    public static class ShadowViewAnimationUtils {
        @Implementation
        protected static Animator createCircularReveal(View view, int centerX, int centerY, float startRadius, float endRadius) {
            return ValueAnimator.ofFloat(startRadius, endRadius);
        }
    }

    private static final String CUSTOMER = "cust-1";

    private String me;
    private ActivityController<ConversationActivity> controller;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        if (AppState.configStore != null) {
            AppState.configStore.disconnect();
        }
        AppState.configStore = null;
        AppState.currentVersionName = null;
        ChatDatabase.instance = null;
        TestSupport.resetStatics(AudioPlayerManager.class, ConversationActivity.class);
        SignalChat.reset();
        Application app = (Application) TestSupport.context();
        AppState.appContext = app;
        // Location is granted as "Approximate", which the picker accepts as well as precise.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS, Manifest.permission.ACCESS_COARSE_LOCATION);
        SignalServer.reset();
        ServerConfig.servers.clear();
        TestSupport.login();
        Intent start = new Intent(app, ConnectMilatroService.class).setAction("ACTION_START_FOREGROUND_SERVICE");
        Robolectric.buildService(ConnectMilatroService.class, start).create().startCommand(0, 1);
        TestSupport.waitUntil("chat connection", () -> AppState.configStore != null && AppState.configStore.isConnected());
        me = StubData.get().accounts.get("agent1").id;
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (AppState.configStore != null) {
            AppState.configStore.disconnect();
        }
        SignalServer.reset();
    }

    private ConversationActivity open(Intent intent) {
        controller = Robolectric.buildActivity(ConversationActivity.class, intent).setup();
        return controller.get();
    }

    private ConversationActivity open(String convId) {
        return open(new Intent(TestSupport.context(), ConversationActivity.class).putExtra("convId", convId));
    }

    /** The text each row of the message list shows, bound as the list binds it. */
    private static List<String> rows(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.messagesRecyclerView);
        List<String> texts = new ArrayList<>();
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            texts.add(((TextView) holder.itemView.findViewById(R.id.tv_message_content)).getText().toString());
        }
        return texts;
    }

    /** The chat notifications showing (the service's own notice is left out). */
    private static List<Notification> chatNotifications() {
        NotificationManager nm = (NotificationManager) TestSupport.context().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> chat = new ArrayList<>();
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if ("com.milatro.stringeex.chat".equals(n.getChannelId())) {
                chat.add(n);
            }
        }
        return chat;
    }

    private static JSONObject lastSent(String convId) {
        List<JSONObject> messages = SignalChat.messages(convId);
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    /** Opens the attach popup and taps the option at the given position of multimediaOptions. */
    private static void attach(Activity activity, int option) {
        activity.findViewById(R.id.attachButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        GridView grid = dialog.findViewById(R.id.attachGrid);
        grid.performItemClick(null, option, option);
    }

    /** Hands the started picker's result back to the conversation, as the system would. */
    private static void returnResult(Activity from, Intent result) {
        Intent started = shadowOf(from).getNextStartedActivityForResult().intent;
        shadowOf(from).receiveResult(started, Activity.RESULT_OK, result);
    }

    private static JSONObject text(String text) throws Exception {
        return new JSONObject().put("content", text).put("text", text);
    }

    @Test
    public void notificationOpensTheConversationWithItsMessages() throws Exception {
        String conv = SignalChat.conversation("", false, CUSTOMER, me);
        SignalChat.say(conv, CUSTOMER, 1, text("Is my order on its way?"));

        TestSupport.waitUntil("chat notification", () -> chatNotifications().size() > 0);
        Intent opened = shadowOf(chatNotifications().get(0).contentIntent).getSavedIntent();

        ConversationActivity activity = open(opened);
        TestSupport.waitUntil("messages shown", () -> rows(activity).contains("Is my order on its way?"));
        assertEquals(0, chatNotifications().size());
    }

    @Test
    public void typedMessageIsSent() throws Exception {
        String conv = SignalChat.conversation("", false, CUSTOMER, me);
        ConversationActivity activity = open(conv);
        TestSupport.waitUntil("conversation loaded", () -> activity.findViewById(R.id.messagesRecyclerView) != null
                && ((RecyclerView) activity.findViewById(R.id.messagesRecyclerView)).getAdapter() != null);

        ((EditText) activity.findViewById(R.id.messageEditText)).setText("Yes, it ships today");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sendMessageButton).getVisibility());
        activity.findViewById(R.id.sendMessageButton).performClick();

        TestSupport.waitUntil("message at the server", () -> lastSent(conv) != null);
        assertEquals("Yes, it ships today", lastSent(conv).getJSONObject("content").optString("content"));
        assertEquals("", ((EditText) activity.findViewById(R.id.messageEditText)).getText().toString());
        TestSupport.waitUntil("message in the list", () -> rows(activity).contains("Yes, it ships today"));
    }

    @Test
    public void incomingMessageAppearsInTheOpenConversation() throws Exception {
        String conv = SignalChat.conversation("", false, CUSTOMER, me);
        SignalChat.say(conv, CUSTOMER, 1, text("Hello"));
        ConversationActivity activity = open(conv);
        TestSupport.waitUntil("history shown", () -> rows(activity).contains("Hello"));

        SignalChat.say(conv, CUSTOMER, 1, text("Are you there?"));

        TestSupport.waitUntil("new message shown", () -> rows(activity).contains("Are you there?"));
        assertEquals(0, chatNotifications().size());
    }

    /** The device's photos, as MediaStore lists them. */
    public static class Gallery extends ContactsTestSupport.QueryOnlyProvider {
        static final List<String[]> IMAGES = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.toString().contains("/images/")) {
                for (String[] image : IMAGES) {
                    Object[] row = new Object[projection.length];
                    for (int i = 0; i < projection.length; i++) {
                        row[i] = projection[i].equals("_data") ? image[0]
                                : projection[i].equals("bucket_display_name") ? image[1] : "1700000000";
                    }
                    cursor.addRow(row);
                }
            }
            return cursor;
        }
    }

    @Test
    public void imagePickedFromTheGalleryIsSent() throws Exception {
        File photo = new File(TestSupport.context().getFilesDir(), "beach.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Gallery.IMAGES.clear();
        Gallery.IMAGES.add(new String[]{photo.getAbsolutePath(), "Camera"});
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        String conv = SignalChat.conversation("", false, CUSTOMER, me);
        ConversationActivity activity = open(conv);

        attach(activity, 1);
        Intent toFolders = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(ChooseGalleryFolderActivity.class.getName(), toFolders.getComponent().getClassName());
        ChooseGalleryFolderActivity folders = Robolectric.buildActivity(ChooseGalleryFolderActivity.class, toFolders).setup().get();
        GridView folderGrid = folders.findViewById(R.id.galleryGridFolder);
        folderGrid.performItemClick(null, 0, 0);
        Intent toFiles = shadowOf(folders).getNextStartedActivityForResult().intent;
        ChooseGalleryFileActivity files = Robolectric.buildActivity(ChooseGalleryFileActivity.class, toFiles).setup().get();
        ((GridView) files.findViewById(R.id.galleryGridFile)).performItemClick(null, 0, 0);
        assertTrue(files.isFinishing());
        shadowOf(folders).receiveResult(toFiles, Activity.RESULT_OK, shadowOf(files).getResultIntent());
        returnResult(activity, shadowOf(folders).getResultIntent());

        TestSupport.waitUntil("photo at the server", () -> lastSent(conv) != null);
        assertEquals(2, lastSent(conv).getInt("type"));
        assertTrue(lastSent(conv).getJSONObject("content").getJSONObject("photo").getString("filePath").contains("/v1/chat/files/"));
    }

    @Test
    public void cameraPhotoIsSentWhenTheScreenWasRecreatedMeanwhile() throws Exception {
        String conv = SignalChat.conversation("", false, CUSTOMER, me);
        open(conv);
        attach(controller.get(), 0);
        ShadowActivity.IntentForResult camera = shadowOf(controller.get()).getNextStartedActivityForResult();
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Context context = TestSupport.context();
        File cache = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
        try (OutputStream out = new FileOutputStream(new File(cache, output.getLastPathSegment()))) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The system recreates the chat screen while the camera app is in front.
        controller.recreate();
        TestSupport.waitUntil("conversation loaded", () -> ConversationActivity.getOpenChat().getConversation() != null);
        shadowOf(controller.get()).callOnActivityResult(camera.requestCode, Activity.RESULT_OK, null);

        TestSupport.waitUntil("photo at the server", () -> lastSent(conv) != null);
        assertEquals(2, lastSent(conv).getInt("type"));
    }

    @Test
    public void recordedVoiceMessageIsSent() throws Exception {
        byte[] voice = {0, 1, 2, (byte) 0xff};
        Uri recording = Uri.parse("content://media/external/audio/media/41");
        shadowOf(TestSupport.context().getContentResolver()).registerInputStream(recording, new ByteArrayInputStream(voice));
        ShadowMediaMetadataRetriever.addMetadata(new File(TestSupport.context().getCacheDir(), "41").getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        String conv = SignalChat.conversation("", false, CUSTOMER, me);
        ConversationActivity activity = open(conv);
        TestSupport.waitUntil("conversation loaded", () -> ConversationActivity.getOpenChat().getConversation() != null);

        activity.findViewById(R.id.recordButton).performClick();
        returnResult(activity, new Intent().setData(recording));

        TestSupport.waitUntil("voice message at the server", () -> lastSent(conv) != null);
        assertEquals(4, lastSent(conv).getInt("type"));
        JSONObject audio = lastSent(conv).getJSONObject("content").getJSONObject("audio");
        assertEquals(3000, audio.getInt("duration"));
        try (InputStream in = new URL(audio.getString("filePath")).openStream()) {
            assertArrayEquals(voice, in.readAllBytes());
        }
    }

    @Test
    public void pickedContactIsSentAsACard() throws Exception {
        ContactsTestSupport.phoneBook("Alice Nguyen", "0901234567");
        String conv = SignalChat.conversation("", false, CUSTOMER, me);
        ConversationActivity activity = open(conv);

        attach(activity, 5);
        Intent toContacts = shadowOf(activity).peekNextStartedActivityForResult().intent;
        ContactActivity contacts = Robolectric.buildActivity(ContactActivity.class, toContacts).setup().get();
        RecyclerView list = contacts.findViewById(R.id.lv_customers);
        RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(0));
        list.getAdapter().bindViewHolder(row, 0);
        row.itemView.performClick();
        assertTrue(contacts.isFinishing());
        returnResult(activity, shadowOf(contacts).getResultIntent());

        TestSupport.waitUntil("card at the server", () -> lastSent(conv) != null);
        assertEquals(10, lastSent(conv).getInt("type"));
        String vcard = lastSent(conv).getJSONObject("content").getJSONObject("contact").getString("vcard");
        assertTrue(vcard, vcard.contains("Alice Nguyen") && vcard.contains("0901234567"));
    }

    @Test
    public void locationIsSent() throws Exception {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(10.7769);
        here.setLongitude(106.7009);
        LocationManager lm = (LocationManager) TestSupport.context().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        String conv = SignalChat.conversation("", false, CUSTOMER, me);
        ConversationActivity activity = open(conv);

        attach(activity, 6);
        Intent toMap = shadowOf(activity).peekNextStartedActivityForResult().intent;
        MilatroLocationActivity map = Robolectric.buildActivity(MilatroLocationActivity.class, toMap).setup().get();
        map.findViewById(R.id.btn_send_location).performClick();
        assertTrue(map.isFinishing());
        returnResult(activity, shadowOf(map).getResultIntent());

        TestSupport.waitUntil("location at the server", () -> lastSent(conv) != null);
        assertEquals(9, lastSent(conv).getInt("type"));
        JSONObject location = lastSent(conv).getJSONObject("content").getJSONObject("location");
        assertEquals(10.7769, location.getDouble("lat"), 1e-6);
        assertEquals(106.7009, location.getDouble("lon"), 1e-6);
    }

    @Test
    public void routedChatIsEndedFromTheMenu() throws Exception {
        String conv = SignalChat.routeToAgent(CUSTOMER, "Carol", 1);
        app.message.ChatRequest request = new app.message.ChatRequest();
        request.setConversationId(conv);
        request.answer(AppState.configStore, true, result -> { });
        TestSupport.waitUntil("chat accepted", () -> SignalChat.members(conv).contains(me));
        ConversationActivity activity = open(conv);
        TestSupport.waitUntil("conversation loaded", () -> ConversationActivity.getOpenChat() != null && ConversationActivity.getOpenChat().getConversation() != null);

        shadowOf(activity).clickMenuItem(R.id.menu_end_chat);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        TestSupport.waitUntil("chat ended", () -> activity.isFinishing());
        assertTrue(SignalChat.ended(conv));
    }

    @Test
    public void routedRequestIsJoinedFromTheScreenAndTheAgentSends() throws Exception {
        String conv = SignalChat.routeToAgent(CUSTOMER, "Carol", 1);
        TestSupport.waitUntil("chat request notification", () -> chatNotifications().size() == 1);
        ConversationActivity activity = open(shadowOf(chatNotifications().get(0).contentIntent).getSavedIntent());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.v_join).getVisibility());

        activity.findViewById(R.id.v_join).performClick();

        TestSupport.waitUntil("chat joined", () -> SignalChat.members(conv).contains(me)
                && activity.findViewById(R.id.v_chat).getVisibility() == View.VISIBLE);
        assertEquals(0, chatNotifications().size());
        ((EditText) activity.findViewById(R.id.messageEditText)).setText("How can I help?");
        activity.findViewById(R.id.sendMessageButton).performClick();
        TestSupport.waitUntil("message at the server", () -> lastSent(conv) != null);
        assertEquals("How can I help?", lastSent(conv).getJSONObject("content").optString("content"));

        shadowOf(activity).clickMenuItem(R.id.menu_end_chat);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil("chat ended", () -> activity.isFinishing());
        assertTrue(SignalChat.ended(conv));
    }

    @Test
    public void participantIsRemovedFromTheInfoList() throws Exception {
        String other = StubData.get().accounts.get("agent2").id;
        String conv = SignalChat.conversation("Support team", true, me, other, CUSTOMER);
        ConversationActivity activity = open(conv);
        TestSupport.waitUntil("conversation loaded", () -> ConversationActivity.getOpenChat() != null && ConversationActivity.getOpenChat().getConversation() != null);

        shadowOf(activity).clickMenuItem(R.id.menu_info);
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.rv_participants);
        int index = -1;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, 0);
            list.getAdapter().bindViewHolder(row, i);
            if (((TextView) row.itemView.findViewById(R.id.tv_title)).getText().toString().equals(StubData.get().accounts.get("agent2").name)) {
                index = i;
            }
        }
        assertTrue(index >= 0);
        int before = list.getAdapter().getItemCount();
        list.getLayoutManager().scrollToPosition(index);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        View rowView = list.findViewHolderForAdapterPosition(index).itemView.findViewById(R.id.rootView);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        rowView.createContextMenu(menu);
        ((MenuItemImpl) menu.getItem(0)).invoke();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        TestSupport.waitUntil("participant removed", () -> !SignalChat.members(conv).contains(other));
        TestSupport.waitUntil("row removed", () -> list.getAdapter().getItemCount() == before - 1);
    }

    @Test
    public void voiceMessagePlays() throws Exception {
        String url = "https://" + TestSupport.DOMAIN + "/v1/chat/files/9/voice.m4a";
        String conv = SignalChat.conversation("", false, CUSTOMER, me);
        SignalChat.say(conv, CUSTOMER, 4, new JSONObject().put("audio", new JSONObject().put("filePath", url).put("duration", 4000)));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TestSupport.context(), Uri.parse(url)), new ShadowMediaPlayer.MediaInfo(4000, 0));
        ConversationActivity activity = open(conv);
        RecyclerView list = activity.findViewById(R.id.messagesRecyclerView);
        TestSupport.waitUntil("voice message shown", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);

        RecyclerView.ViewHolder row = null;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
            list.getAdapter().bindViewHolder(holder, i);
            if (holder.itemView.findViewById(R.id.ll_message_voice).getVisibility() == View.VISIBLE) {
                row = holder;
            }
        }
        assertTrue(row != null);
        assertEquals("00:04", ((TextView) row.itemView.findViewById(R.id.tv_message_voice_time)).getText().toString());
        row.itemView.findViewById(R.id.iv_message_play).performClick();

        assertEquals(1, AudioPlayerManager.getInstance(activity).getPlayerState(url));
    }

    @Test
    public void blankTextKeepsTheAttachButtonAndSendsNothing() {
        String conv = SignalChat.conversation("", false, CUSTOMER, me);
        ConversationActivity activity = open(conv);

        ((EditText) activity.findViewById(R.id.messageEditText)).setText("   ");

        assertEquals(View.GONE, activity.findViewById(R.id.sendMessageButton).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.attachButton).getVisibility());
        assertTrue(SignalChat.messages(conv).isEmpty());
    }

    @Test
    public void messageOfAnotherConversationIsNotifiedNotShown() throws Exception {
        String open = SignalChat.conversation("", false, CUSTOMER, me);
        String other = SignalChat.conversation("", false, "cust-2", me);
        SignalChat.say(open, CUSTOMER, 1, text("First"));
        ConversationActivity activity = open(open);
        TestSupport.waitUntil("history shown", () -> rows(activity).contains("First"));

        SignalChat.say(other, "cust-2", 1, text("Anyone there?"));

        TestSupport.waitUntil("chat notification", () -> chatNotifications().size() == 1);
        assertFalse(rows(activity).contains("Anyone there?"));
        assertEquals(other, shadowOf(chatNotifications().get(0).contentIntent).getSavedIntent().getStringExtra("convId"));
    }

    @Test
    public void draggingTheListAtItsTopLoadsTheOlderPage() throws Exception {
        String conv = SignalChat.conversation("", false, CUSTOMER, me);
        for (int i = 1; i <= 30; i++) {
            SignalChat.say(conv, CUSTOMER, 1, text("message " + i));
        }
        ConversationActivity activity = open(conv);
        TestSupport.waitUntil("newest page shown", () -> rows(activity).containsAll(List.of("message 6", "message 30")));
        assertFalse(rows(activity).contains("message 1"));

        RecyclerView list = activity.findViewById(R.id.messagesRecyclerView);
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        for (int y = 50; y <= 20000; y += 50) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 20000, 0));

        TestSupport.waitUntil("older page shown", () -> rows(activity).contains("message 1"));
    }
}
