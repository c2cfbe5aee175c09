/*
 * Shows one conversation's message list with a composer, and lets the user join a pending request,
 * page back through older history, attach media and send messages. onCreate takes a conversation,
 * a join request or a conversation id from the arguments or saved state. onCreateView then picks
 * which panel to show and starts loading through setupAdapter, either at once or after the
 * conversation is fetched or the request is answered. loadMessages, the scroll pager,
 * onMessageReceived and onMessageUpdated all change the shared messages list that MessageAdapter
 * renders, and each change is followed by notifyDataSetChanged. The lifecycle methods set
 * AppState.initialized and AppState.currentVersionName, which decide whether arriving messages are
 * marked read.
 */
package app.chat;

import app.helpers.AppState;
import app.helpers.ChatUtils;
import app.helpers.NotificationHelper;
import app.helpers.PrefsHelper;
import app.message.ChatMessage;
import app.message.ChatRequest;
import app.message.Message;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.milatro.chat.ui.kit.activity.ConversationActivity;
import com.milatro.chat.ui.kit.activity.MilatroLocationActivity;
import com.milatro.stringeex.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import adapter.AttachOptionAdapter;
import adapter.MessageAdapter;
import app.gallery.MediaListAdapter;

import model.Contact;

import app.storage.ContactHelper;
import app.permission.PermissionDialog;
import app.permission.PermissionHelper;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import app.model.ImageItem;
import app.model.MediaItem;
import app.model.VideoItem;

import app.error.ChatError;

import app.callback.ActionCallback;

import app.event.ConversationCallback;

/**
 * The public send methods and onClick call conversation.sendMessage without a null check, so they
 * need conversation to be set first, by the arguments, by requestCallData or by a successful join.
 */
public class ChatFragment extends Fragment implements View.OnClickListener {
    private MessageAdapter messageAdapter;
    private LinearLayoutManager layoutManager;
    /**
     * The same list object is handed to MessageAdapter, so every change here must be followed by
     * notifyDataSetChanged. It is kept oldest first and also holds type-1000 separator rows.
     */
    private List<Message> messages = new ArrayList<>();

    private RecyclerView messagesRecyclerView;
    private View chatView, joinView;
    private EditText messageEditText;
    private ImageButton attachButton, recordButton, sendButton;
    private TextView noMessageText;
    private ProgressBar loadingProgress;

    /**
     * Stays null until it is read from the arguments or saved state, fetched by id in
     * onCreateView, or returned by a successful chatRequest.answer.
     */
    private ChatMessage conversation;

    private Dialog attachDialog;
    /**
     * While this is non-null the user has not joined. No messages load and the title comes from
     * the request. A successful answer sets it back to null.
     */
    private ChatRequest chatRequest;
    /**
     * Used in onCreateView only when no conversation was passed, to fetch the conversation
     * asynchronously.
     */
    private String convId;

    /**
     * True while an older-page request is in flight, so that repeated onScrolled calls at the top
     * start only one request.
     */
    private boolean loadingMore;
    /**
     * Set when a page returns fewer than 25 messages. It stops further paging and makes
     * insertDateSeparators add a leading separator.
     */
    private boolean reachedStart = false;
    /**
     * Stays false until the user first touches the list, so that being at the top after a
     * programmatic scroll or with a short list does not start paging.
     */
    private boolean userTouched;

    /**
     * Appends the message at the end, treating it as the newest, and adds no date separator. It is
     * marked read only when the fragment is resumed (initialized is true only between onResume and
     * onPause), its id matches the active conversation id, and its direction is 1.
     */
    public void onMessageReceived(Message message) {
        // Until the history has loaded there is no list to add the message to.
        if (conversation == null || messageAdapter == null) {
            return;
        }
        // Events for other conversations are ignored.
        if (!message.getConversationId().equals(conversation.getConversationId())) {
            return;
        }
        noMessageText.setVisibility(View.GONE);
        messages.add(message);
        messageAdapter.notifyDataSetChanged();
        // Jumps to the newly added last row.
        messagesRecyclerView.scrollToPosition(messages.size() - 1);

        // currentVersionName is set to the conversation id in onCreateView and after a join, so
        // this check matches only while this conversation is the active one.
        if (AppState.initialized && AppState.currentVersionName != null && AppState.currentVersionName.equals(message.getConversationId())) {
            if (message.getDirection() == 1) {
                message.markAsRead(AppState.configStore, new ActionCallback() {
                    @Override
                    public void onSuccess() {

                    }
                });
            }
        }
    }

    /**
     * Applies a status update on the UI thread, walking from newest to oldest. A direction-0
     * update replaces the entry with the same local id. Then each direction-0 entry whose sequence
     * is at or below the update's is raised to the update's status, and the walk stops at the
     * first such entry already at that status or higher. Entries with other directions or higher
     * sequences are skipped.
     */
    public void onMessageUpdated(Message message) {
        if (conversation == null) {
            return;
        }
        if (!message.getConversationId().equals(conversation.getConversationId())) {
            return;
        }
        ChatFragment.this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (int i = messages.size() - 1; i >= 0; i--) {
                    Message m = messages.get(i);
                    if (m.getLocalId() != null && message.getLocalId() != null) {
                        if (message.getDirection() == 0 && m.getLocalId().equals(message.getLocalId())) {
                            messages.set(i, message);
                        }
                    }

                    // Example: outgoing sequences 5, 6 and 7 with status values 2, 1 and 1, and an
                    // update for sequence 7 with value 2. Entries 7 and 6 become 2. At 5, 2 > 2 is
                    // false, so the loop breaks.
                    if (m.getDirection() == 0 && message.getSequence() >= m.getSequence()) {
                        if (message.getStatus().getValue() > m.getStatus().getValue()) {
                            m.setStatus(message.getStatus());
                        } else {
                            break;
                        }
                    }
                }
                messageAdapter.notifyDataSetChanged();
            }
        });
    }

    public ChatMessage getConversation() {
        return conversation;
    }

    /**
     * Does nothing if the attach sheet was never built.
     */
    public void dismissAttachDialog() {
        if (attachDialog != null) {
            attachDialog.dismiss();
        }
    }

    /**
     * Send and attach swap places so exactly one of them is visible. The record button is not
     * touched.
     */
    public void updateSendButton(boolean show) {
        sendButton.setVisibility(show ? View.VISIBLE : View.GONE);
        attachButton.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    /**
     * Needs conversation and messagesRecyclerView to be set. It is called from onCreateView, from
     * the requestCallData callback and from the join callback. It binds the adapter to the shared
     * list before loadMessages fills it.
     */
    private void setupAdapter() {
        messageAdapter = new MessageAdapter(getActivity(), messages, conversation);
        messagesRecyclerView.setAdapter(messageAdapter);
        loadMessages();
    }

    /**
     * Inflates the layout, picks a panel, wires the composer and the paging list, and then,
     * depending on which of chatRequest, conversation and convId is set, shows a join prompt,
     * loads at once, or fetches the conversation first.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat, container, false);
        loadingProgress = view.findViewById(R.id.prLoading);
        chatView = view.findViewById(R.id.v_chat);
        joinView = view.findViewById(R.id.v_join);
        joinView.setOnClickListener(this);
        TextView joinConvTextView = view.findViewById(R.id.tv_join_conv);
        ProgressBar joinLoading = view.findViewById(R.id.prJoinLoading);

        // Panel choice: a deleted conversation hides both panels. Any other conversation shows the
        // chat. With no conversation, the join panel shows when convId is null, otherwise the chat
        // shows while the conversation is fetched.
        if (conversation != null) {
            if (conversation.isDeleted()) {
                joinView.setVisibility(View.GONE);
                chatView.setVisibility(View.GONE);
            } else {
                joinView.setVisibility(View.GONE);
                chatView.setVisibility(View.VISIBLE);
            }
        } else {
            if (convId == null) {
                joinView.setVisibility(View.VISIBLE);
                chatView.setVisibility(View.GONE);
            } else {
                joinView.setVisibility(View.GONE);
                chatView.setVisibility(View.VISIBLE);
            }
        }

        noMessageText = view.findViewById(R.id.tv_no_message);

        attachButton = view.findViewById(R.id.attachButton);
        attachButton.setOnClickListener(this);
        recordButton = view.findViewById(R.id.recordButton);
        recordButton.setOnClickListener(this);
        sendButton = view.findViewById(R.id.sendMessageButton);
        sendButton.setOnClickListener(this);

        messageEditText = view.findViewById(R.id.messageEditText);
        // A tap on the field, or the field gaining focus, scrolls the list to its last row after a
        // 500 ms delay.
        messageEditText.setOnClickListener(this::onEditClicked);
        messageEditText.setOnFocusChangeListener(this::onEditFocusChanged);
        messageEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Whitespace-only input counts as empty, so typing "   " keeps the attach button
                // shown instead of send.
                updateSendButton(s.toString().trim().length() > 0);
            }
        });

        messagesRecyclerView = view.findViewById(R.id.messagesRecyclerView);
        layoutManager = new LinearLayoutManager(getActivity());
        messagesRecyclerView.setLayoutManager(layoutManager);
        messagesRecyclerView.setHasFixedSize(true);

        // Returns false so the touch still reaches the list's own scrolling. It only records that
        // the user has interacted.
        messagesRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                userTouched = true;
                return false;
            }
        });
        messagesRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Deleted conversations never page back.
                if (conversation.isDeleted()) {
                    return;
                }

                // Load older messages once the user has scrolled to the top
                if (!recyclerView.canScrollVertically(-1)
                        && !loadingMore
                        && !reachedStart
                        && userTouched) {
                    // Captured before the insert so the position can be restored once older rows
                    // are added above it.
                    int firstVisible = layoutManager.findFirstVisibleItemPosition();
                    loadingMore = true;
                    loadingProgress.setVisibility(View.VISIBLE);

                    // The anchor is the sequence of the first non-separator row, which is the
                    // oldest real message. If the list holds only separators or is empty, the
                    // anchor stays 0.
                    long dateTime = 0;
                    for (int i = 0; i < messages.size(); i++) {
                        Message message1 = messages.get(i);
                        if (message1.getType() != 1000) {
                            dateTime = message1.getSequence();
                            break;
                        }
                    }

                    conversation.loadMessagesBefore(AppState.configStore, dateTime, 25, new ConversationCallback<List<Message>>() {
                        @Override
                        public void onSuccess(List<Message> messages) {
                            if (getActivity() == null) return;
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A short page means history is exhausted. For example, 10
                                    // rows returned sets reachedStart, and no further request is
                                    // made.
                                    if (messages.size() < 25) {
                                        reachedStart = true;
                                    }
                                    loadingProgress.setVisibility(View.GONE);
                                    if (messages.size() > 0) {
                                        // Separators are added within the new page alone. Since
                                        // reachedStart may already be set, a leading separator can
                                        // also be added here.
                                        insertDateSeparators(messages);
                                        // Drops separator rows from the head of the current list
                                        // before the page is joined on, so that the boundary can
                                        // be decided again below.
                                        for (int i = 0; i < ChatFragment.this.messages.size(); i++) {
                                            Message m = ChatFragment.this.messages.get(0);
                                            if (m.getType() == 1000) {
                                                ChatFragment.this.messages.remove(0);
                                            } else {
                                                break;
                                            }
                                        }

                                        // When the page's last message and the current head are at
                                        // least one day apart by ChatUtils.daysBetween, a
                                        // separator dated with the current head is appended to the
                                        // page, so it sits between the two groups after insertion.
                                        if (ChatUtils.daysBetween(
                                                new Date(messages.get(messages.size() - 1).getCreatedAt()),
                                                new Date(ChatFragment.this.messages.get(0).getCreatedAt())
                                        ) >= 1) {
                                            Message m = new Message(1000);
                                            m.setCreatedAt(ChatFragment.this.messages.get(0).getCreatedAt());
                                            messages.add(m);
                                        }

                                        ChatFragment.this.messages.addAll(0, messages);
                                        messageAdapter.notifyDataSetChanged();
                                        // Shifts the view by the inserted count so the previously
                                        // visible row stays in place. For example, firstVisible 0
                                        // and 26 inserted rows gives position 25.
                                        messagesRecyclerView.scrollToPosition(firstVisible + messages.size() - 1);
                                    }
                                    // Cleared even when the page was empty, so another top scroll
                                    // can try again unless reachedStart was set.
                                    loadingMore = false;
                                }
                            });
                        }
                    });
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });


        // A pending request loads nothing. It only shows the join prompt text.
        if (chatRequest != null) {
            noMessageText.setVisibility(View.VISIBLE);
            noMessageText.setText(R.string.join_to_see_messages);
            loadingProgress.setVisibility(View.GONE);
        } else {
            if (conversation != null) {
                // A deleted conversation still gets an adapter so local history shows, but it is
                // not made the active conversation id, so arriving messages are not marked read.
                // loadMessages also stops before the server load.
                if (conversation.isDeleted()) {
                    noMessageText.setVisibility(View.VISIBLE);
                    noMessageText.setText(R.string.join_to_see_messages);
                    loadingProgress.setVisibility(View.GONE);
                } else {
                    // Marks this conversation as the active one, which onMessageReceived checks
                    // before marking messages read.
                    AppState.currentVersionName = conversation.getConversationId();
                }
                setupAdapter();
            } else {
                if (convId != null) {
                    AppState.currentVersionName = convId;
                    // The conversation arrives asynchronously. setupAdapter and the title, which
                    // need it, are set only once it is.
                    AppState.configStore.requestCallData(AppState.currentVersionName, new ConversationCallback<ChatMessage>() {
                        @Override
                        public void onSuccess(ChatMessage chatMessage) {
                            conversation = chatMessage;
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (conversation.isDeleted()) {
                                        joinView.setVisibility(View.GONE);
                                        chatView.setVisibility(View.GONE);
                                    }
                                    setupAdapter();
                                    ((ConversationActivity) getActivity()).getTitleController().setTitle(ChatUtils.getConversationName(conversation.getUserId(), conversation));
                                }
                            });
                        }
                    });
                }
            }
        }

        // Also called in onCreate, so the menu callbacks below run for this fragment.
        setHasOptionsMenu(true);

        return view;
    }

    /**
     * Dispatches on the clicked view: send text, open the recorder, open the attach sheet (or a
     * permission dialog first), or answer the join request.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.sendMessageButton) {
            String content = messageEditText.getText().toString().trim();
            // Empty or whitespace-only text is ignored. The field is cleared right after the call,
            // whatever the send outcome, since both callbacks are empty.
            if (content.length() > 0) {
                Message chatMessage = new Message(content);
                conversation.sendMessage(AppState.configStore, chatMessage, new ActionCallback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError(ChatError error) {

                    }
                });
                messageEditText.setText("");
            }
        } else if (id == R.id.recordButton) {
            ((ConversationActivity) Objects.requireNonNull(getActivity())).openRecorder((ConversationActivity) getActivity());
        } else if (id == R.id.attachButton) {
            ((ConversationActivity) Objects.requireNonNull(getActivity())).hideKeyboard(attachButton);
            // On devices where ChatUtils.hasMarshmallow is true and PermissionHelper reports
            // missing permissions, the permission dialog is shown instead and no sheet is built on
            // this tap.
            if (ChatUtils.hasMarshmallow() && PermissionHelper.needsPermission(getActivity())) {
                PermissionDialog permissionDialog = new PermissionDialog(getActivity());
                permissionDialog.show();
            } else {
                // Each tap builds a new dialog and replaces attachDialog, which
                // dismissAttachDialog and onAttachOptionSelected then act on.
                final View popupView = View.inflate(getContext(), R.layout.popup_window, null);
                attachDialog = new Dialog(Objects.requireNonNull(getContext()));
                attachDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                attachDialog.setContentView(popupView);

                GridView gvMultimedia = attachDialog.findViewById(R.id.attachGrid);
                RecyclerView recyclerView = attachDialog.findViewById(R.id.imageRecyclerView);
                recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
                // Fills the option grid and the horizontal strip of recent images and videos.
                setupAttachOptions(gvMultimedia, recyclerView);

                gvMultimedia.setOnItemClickListener((parent, view, position, itemId) -> this.onAttachOptionSelected(popupView, parent, view, position, itemId));

                // Opening plays the reveal animation. The back key is routed to the closing
                // animation, which dismisses the dialog when it ends.
                attachDialog.setOnShowListener(dialog -> this.onDialogShown(popupView, dialog));

                attachDialog.setOnKeyListener((dialog, keyCode, event) -> this.onDialogKey(popupView, dialog, keyCode, event));

                // A transparent window, full width and anchored to the bottom, so only the
                // revealed content view is seen.
                Objects.requireNonNull(attachDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                attachDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                attachDialog.getWindow().setGravity(Gravity.BOTTOM);

                attachDialog.show();
            }
        } else if (id == R.id.v_join) {
            // Accepting the routed request joins its conversation, which then replaces the join panel.
            chatRequest.answer(AppState.configStore, true, new ConversationCallback<ChatMessage>() {
                @Override
                public void onSuccess(ChatMessage chatMessage) {
                    // Runs on the UI thread. It swaps in the joined conversation, clears the
                    // request, marks it active, shows the chat panel, starts loading, and
                    // invalidates the menu so the end and info items appear.
                    getActivity().runOnUiThread(() -> {
                        conversation = chatMessage;
                        chatRequest = null;
                        AppState.currentVersionName = conversation.getConversationId();
                        joinView.setVisibility(View.GONE);
                        chatView.setVisibility(View.VISIBLE);
                        setupAdapter();
                        getActivity().invalidateOptionsMenu();
                    });
                }
            });
        }
    }

    /**
     * The grid adapter is built from R.array.multimediaOptions, so each position maps by index to
     * that array. The position is recorded on the activity before anything is launched.
     */
    private void onAttachOptionSelected(View popupView, AdapterView parent, View v, int position, long id) {

        ((ConversationActivity) getActivity()).setAttachOption(position);
        // Positions 0 to 6 launch a picker and fall through to an immediate dismiss. Position 7
        // closes with the animation, which dismisses at its end. Any other position does nothing
        // and leaves the sheet open.
        switch (position) {
            case 0:
                ((ConversationActivity) getActivity()).openCamera(getActivity());
                break;
            case 1:
                ((ConversationActivity) getActivity()).openGallery(getActivity());
                break;
            case 2:
                ((ConversationActivity) getActivity()).openVideoCamera(getActivity());
                break;
            case 3:
                ((ConversationActivity) getActivity()).openRecorder((ConversationActivity) getActivity());
                break;
            case 4:
                ((ConversationActivity) getActivity()).openFilePicker(getActivity());
                break;
            case 5:
                ((ConversationActivity) getActivity()).openContactPicker(getActivity());
                break;
            case 6:
                Intent intent = new Intent(getActivity(), MilatroLocationActivity.class);
                // Started with request code 1, so the result comes back to the activity's
                // onActivityResult under that code.
                getActivity().startActivityForResult(intent, 1);
                break;
            case 7:
                animateDialog(popupView, false, attachDialog);
                return;
            default:
                return;
        }
        attachDialog.dismiss();
    }

    /**
     * Plays the expanding reveal. No dialog is passed because only the closing path dismisses.
     */
    private void onDialogShown(View popupView, DialogInterface dialog) {
        animateDialog(popupView, true, null);
    }

    /**
     * Returning true for back consumes the key so the dialog's default dismissal does not cut the
     * closing animation short. Other keys return false and keep their default handling.
     */
    private boolean onDialogKey(View popupView, DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            animateDialog(popupView, false, attachDialog);
            return true;
        }
        return false;
    }

    /**
     * Scrolls to the last row 500 ms after the field is tapped.
     */
    private void onEditClicked(View view) {
        messageEditText.postDelayed(() -> {
            scrollToEndDelayed();
        }, 500);
    }

    /**
     * Only gaining focus scrolls. Losing focus does nothing.
     */
    private void onEditFocusChanged(View v, boolean hasFocus) {
        if (hasFocus) {
            messageEditText.postDelayed(() -> {
                scrollToEnd();
            }, 500);
        }
    }

    private void scrollToEnd() {
        messagesRecyclerView.scrollToPosition(messages.size() - 1);
    }

    private void scrollToEndDelayed() {

        messagesRecyclerView.scrollToPosition(messages.size() - 1);
    }

    /**
     * Compares b to a, so the newest item sorts first. For example, a=100 and b=200 gives a
     * positive result, putting a after b.
     */
    private static int compareByTime(MediaItem a, MediaItem b) {
        return Long.compare(b.getDateModified(), a.getDateModified());
    }

    /**
     * Option labels and icons are paired by index from two parallel resource arrays. The media
     * strip gets this fragment along with the items.
     */
    private void setupAttachOptions(GridView gvMultimedia, RecyclerView
            recyclerView) {
        String[] mediaOptions = getResources().getStringArray(R.array.multimediaOptions);
        TypedArray mediaOptionIcons = getResources().obtainTypedArray(R.array.multimediaOptionIcons);
        gvMultimedia.setAdapter(new AttachOptionAdapter(getContext(), mediaOptionIcons, Arrays.asList(mediaOptions)));

        // Queries MediaStore again, on the calling thread, each time the sheet is built.
        recyclerView.setAdapter(new MediaListAdapter(getActivity(), this, loadMediaItems()));
    }

    /**
     * Finds the newest direction-1 row and marks it read if its status is below READ. Only one
     * message is marked. The caller passes the fragment's own list, so the size and the rows read
     * come from the same list.
     */
    private void markLastIncomingRead(List<Message> messages) {
        if (messages.size() == 0) {
            return;
        }

        Message lastIncomingMessage = null;
        for (int i = (messages.size() - 1); i >= 0; i--) {
            Message message = this.messages.get(i);
            if (message.getDirection() == 1) {
                lastIncomingMessage = message;
                break;
            }
        }

        if (lastIncomingMessage != null) {
            if (lastIncomingMessage.getStatus().getValue() < Message.MessageStatus.READ.getValue()) {
                lastIncomingMessage.markAsRead(AppState.configStore, new ActionCallback() {
                    @Override
                    public void onSuccess() {
                    }
                });
            }
        }
    }

    /**
     * Runs a 300 ms circular reveal centred near the attach button. Opening grows the radius from
     * 0 to the view's diagonal. Closing shrinks it back and then dismisses the given dialog and
     * hides the view. Example: a 300 by 400 view gives a radius of 500.
     */
    private void animateDialog(View popupView, boolean start, Dialog dialog) {
        View dialogView = popupView.findViewById(R.id.dialog);

        int x = dialogView.getWidth();
        int y = dialogView.getHeight();
        // The diagonal is the smallest radius that covers the whole rectangle from a corner, so
        // the reveal ends with the view fully shown.
        int hypotenuse = (int) Math.hypot(x, y);

        Animator anim;
        int cx = (int) (attachButton.getX() + (attachButton.getWidth() >> 1) + 580);
        int cy = (int) (attachButton.getY() + (attachButton.getHeight() >> 1) + 530);
        if (start) {
            anim = ViewAnimationUtils.createCircularReveal(dialogView, cx, cy, 0, hypotenuse);
            dialogView.setVisibility(View.VISIBLE);
        } else {
            anim = ViewAnimationUtils.createCircularReveal(dialogView, cx, cy, hypotenuse, 0);
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    dialog.dismiss();
                    dialogView.setVisibility(View.INVISIBLE);
                }
            });
        }
        anim.setDuration(300);
        anim.start();
    }

    // Type 1000 marks a date separator row between messages of different days
    private void insertDateSeparators(List<Message> messages) {
        // Walks from the end toward the start so that inserting at i does not shift the indices
        // still to be visited. Pairs where either row is already a separator are skipped, so
        // running it again on a list that already has them adds none between those rows.
        if (messages.size() == 0) {
            return;
        }
        for (int i = messages.size() - 1; i > 0; i--) {
            Message message = messages.get(i);
            Message previousMessage = messages.get(i - 1);

            if (message.getType() != 1000 && previousMessage.getType() != 1000) {
                // The separator takes the later message's timestamp. Example: [A Mon, B Mon, C
                // Tue] becomes [A, B, sep(C), C] when i=2, and nothing is added at i=1.
                if (ChatUtils.daysBetween(new Date(previousMessage.getCreatedAt()), new Date(message.getCreatedAt())) >= 1) {
                    Message separator = new Message(1000);
                    separator.setCreatedAt(message.getCreatedAt());
                    messages.add(i, separator);
                }
            }
        }

        // Once the start of history is reached, the oldest message also gets a leading separator,
        // unless one is already first.
        if (reachedStart && messages.get(0).getType() != 1000) {
            Message separator = new Message(1000);
            separator.setCreatedAt(messages.get(0).getCreatedAt());
            messages.add(0, separator);
        }
    }

    /**
     * Merges images and videos from shared storage into one list, newest first by date modified.
     */
    private ArrayList<MediaItem> loadMediaItems() {
        ArrayList<MediaItem> mediaItems = new ArrayList<>(queryImages(Objects.requireNonNull(getActivity())));
        mediaItems.addAll(queryVideos(getActivity()));

        Collections.sort(mediaItems, (a, b) -> compareByTime((MediaItem) a, (MediaItem) b));

        return mediaItems;
    }

    /**
     * Reads the file path and date modified of every external image, with no filter or sort order.
     * A missing date becomes 0, so the item sorts last. getColumnIndexOrThrow throws if a column
     * is absent.
     */
    @SuppressLint("Recycle")
    private ArrayList<ImageItem> queryImages(
            Activity activity) {
        ArrayList<ImageItem> items = new ArrayList<>();

        final Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        final String[] projection = {
                MediaStore.Images.ImageColumns.DATA,
                MediaStore.Images.ImageColumns.DATE_MODIFIED
        };

        final Cursor mediaCursor = activity.getContentResolver().query(uri, projection, null, null, null);

        final int columnDataIndex =
                mediaCursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
        final int columnDateIndex =
                mediaCursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_MODIFIED);

        while (mediaCursor.moveToNext()) {
            final String absolutePathOfImage = mediaCursor.getString(columnDataIndex);
            final String dateMod = mediaCursor.getString(columnDateIndex);

            long date;
            if (dateMod != null) {
                date = Long.parseLong(dateMod);
            } else {
                date = 0;
            }

            final ImageItem item = new ImageItem(absolutePathOfImage, date);
            items.add(item);
        }
        mediaCursor.close();
        return items;
    }

    /**
     * Same as queryImages, but for videos, and it also turns each video's duration in milliseconds
     * into an HH:MM:SS string. A null duration becomes 0.
     */
    private ArrayList<VideoItem> queryVideos(
            Activity activity) {
        ArrayList<VideoItem> items = new ArrayList<>();

        final Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

        final String[] projection = {
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DATE_MODIFIED,
                MediaStore.Video.Media.DURATION
        };

        final Cursor mediaCursor = activity.getContentResolver().query(uri, projection, null, null, null);

        final int columnDataIndex =
                mediaCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
        final int columnDateIndex =
                mediaCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_MODIFIED);
        final int columnDuration =
                mediaCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION);

        while (mediaCursor.moveToNext()) {
            final String absolutePathOfImage = mediaCursor.getString(columnDataIndex);
            final String dateMod = mediaCursor.getString(columnDateIndex);

            long date;
            if (dateMod != null) {
                date = Long.parseLong(dateMod);
            } else {
                date = 0;
            }

            final String duration = mediaCursor.getString(columnDuration);
            long durationMilli;
            if (duration != null) {
                durationMilli = Long.parseLong(duration);
            } else {
                durationMilli = 0;
            }

            // Each part subtracts the larger units already counted. Example: 3,725,000 ms gives 1
            // hour, 62 - 60 = 2 minutes and 3725 - 3720 = 5 seconds, so "01:02:05".
            @SuppressLint("DefaultLocale") final String durationString = String.format("%02d:%02d:%02d",
                    TimeUnit.MILLISECONDS.toHours(durationMilli),
                    TimeUnit.MILLISECONDS.toMinutes(durationMilli) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(durationMilli)),
                    TimeUnit.MILLISECONDS.toSeconds(durationMilli) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(durationMilli))
            );

            final VideoItem item = new VideoItem(absolutePathOfImage, date, durationString);
            items.add(item);
        }
        mediaCursor.close();
        return items;
    }

    /**
     * Loads in two stages on the UI thread. Up to 25 local messages are appended and shown first.
     * Then, unless the conversation is deleted, a server page of 25 replaces the whole list, sets
     * reachedStart when short, marks the last direction-1 message read and updates the empty-state
     * text.
     */
    private void loadMessages() {
        conversation.fetchLocalMessages(AppState.configStore, 25, new ConversationCallback<List<Message>>() {
            // No stored message yet (error -3): the server load still runs.
            @Override
            public void onError(ChatError error) {
                onSuccess(new ArrayList<>());
            }

            @Override
            public void onSuccess(List<Message> messages) {
                if (getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // When there are no local rows, the spinner stays up and the empty text
                        // keeps its state until the server stage finishes.
                        if (messages.size() > 0) {
                            loadingProgress.setVisibility(View.GONE);
                            noMessageText.setVisibility(View.GONE);
                        }

                        // Appended to any rows already present, such as ones that arrived through
                        // onMessageReceived in the meantime.
                        ChatFragment.this.messages.addAll(messages);
                        insertDateSeparators(ChatFragment.this.messages);
                        messageAdapter.notifyDataSetChanged();
                        messagesRecyclerView.scrollToPosition(ChatFragment.this.messages.size() - 1);

                        if (conversation.isDeleted()) {
                            return;
                        }

                        conversation.loadMessages(AppState.configStore, 25, new ConversationCallback<List<Message>>() {
                            @Override
                            public void onSuccess(List<Message> messages) {
                                if (getActivity() == null) return;
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadingProgress.setVisibility(View.GONE);
                                        if (getActivity() == null) return;
                                        if (messages.size() < 25) {
                                            reachedStart = true;
                                        }
                                        // The server page replaces everything. Local rows and rows
                                        // received in between stay only if the page also contains
                                        // them.
                                        ChatFragment.this.messages.clear();
                                        ChatFragment.this.messages.addAll(messages);
                                        insertDateSeparators(ChatFragment.this.messages);
                                        messageAdapter.notifyDataSetChanged();
                                        messagesRecyclerView.scrollToPosition(ChatFragment.this.messages.size() - 1);

                                        markLastIncomingRead(ChatFragment.this.messages);

                                        // The empty text appears only if the server page came back
                                        // empty.
                                        noMessageText.setVisibility(ChatFragment.this.messages.size() == 0 ? View.VISIBLE : View.GONE);

                                    }
                                });
                            }
                        });

                    }
                });
            }
        });
    }

    /**
     * Sends a type-2 message that carries only the file path. Both outcomes are ignored by the
     * empty callback.
     */
    public void sendImage(String filePath) {
        Message message = new Message(2);
        message.setFilePath(filePath);
        conversation.sendMessage(AppState.configStore, message, new ActionCallback() {
            @Override
            public void onSuccess() {

            }
        });
    }

    /**
     * The duration is read from the file's metadata before the type-4 message is built. If the
     * metadata has no duration, parseInt throws and nothing is sent.
     */
    public void sendVideo(String filePath) {
        Uri fileUri = Uri.parse(filePath);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(getActivity(), fileUri);
        String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        try { retriever.release(); } catch (java.io.IOException ignored) { }
        int timeInMillisec = Integer.parseInt(time);

        Message message = new Message(4);
        message.setFilePath(filePath);
        message.setDuration(timeInMillisec);
        conversation.sendMessage(AppState.configStore, message, new ActionCallback() {
            @Override
            public void onSuccess() {

            }
        });
    }

    /**
     * Sends a type-5 message that carries only the file path.
     */
    public void sendFile(String filePath) {
        Message message = new Message(5);
        message.setFilePath(filePath);
        conversation.sendMessage(AppState.configStore, message, new ActionCallback() {
            @Override
            public void onSuccess() {

            }
        });
    }

    /**
     * Builds a type-3 message from the file's absolute path and its metadata duration. The
     * duration is parsed before the retriever is released, and a missing value makes parseInt
     * throw before anything is sent.
     */
    public void sendAudio(File audioFile) {
        Message message = new Message(3);
        message.setFilePath(audioFile.getAbsolutePath());
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(getActivity(), Uri.fromFile(audioFile));
        String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        message.setDuration(Integer.parseInt(time));
        try { retriever.release(); } catch (java.io.IOException ignored) { }
        conversation.sendMessage(AppState.configStore, message, new ActionCallback() {
            @Override
            public void onSuccess() {

            }
        });
    }

    /**
     * Sends a type-9 message that carries only the two coordinates.
     */
    public void sendLocation(double latitude, double longitude) {
        Message message = new Message(9);
        message.setLatitude(latitude);
        message.setLongitude(longitude);
        conversation.sendMessage(AppState.configStore, message, new ActionCallback() {
            @Override
            public void onSuccess() {

            }
        });
    }

    /**
     * Turns the contact into vCard text with ContactHelper and sends it in a type-10 message.
     */
    public void sendContact(Contact contact) {
        String vCard = ContactHelper.toVCard(contact, Objects.requireNonNull(getActivity()));

        Message message = new Message(10);
        message.setContact(vCard);
        conversation.sendMessage(AppState.configStore, message, new ActionCallback() {
            @Override
            public void onSuccess() {

            }
        });
    }

    /**
     * Arguments take precedence. Saved state is read only when there are no arguments, using the
     * same keys that onSaveInstanceState writes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        Bundle bundle = getArguments();
        if (bundle != null) {
            conversation = (ChatMessage) bundle.getSerializable("conversation");
            chatRequest = (ChatRequest) bundle.getSerializable("chat_request");
            convId = bundle.getString("convId");
        } else {
            if (savedInstanceState == null) {
                return;
            }

            conversation = (ChatMessage) savedInstanceState.getSerializable("conversation");
            chatRequest = (ChatRequest) savedInstanceState.getSerializable("chat_request");
            convId = savedInstanceState.getString("convId");
        }
    }

    /**
     * End-chat and info are shown only for an existing, non-deleted conversation.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (conversation != null && !conversation.isDeleted()) {
            menu.findItem(R.id.menu_end_chat).setVisible(true);
            menu.findItem(R.id.menu_info).setVisible(true);
        } else {
            menu.findItem(R.id.menu_end_chat).setVisible(false);
            menu.findItem(R.id.menu_info).setVisible(false);
        }
    }

    /**
     * Repeats the rule each time the menu is prepared, so after invalidateOptionsMenu in the join
     * flow the items appear without rebuilding the menu.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (conversation != null && !conversation.isDeleted()) {
            menu.findItem(R.id.menu_end_chat).setVisible(true);
            menu.findItem(R.id.menu_info).setVisible(true);
        } else {
            menu.findItem(R.id.menu_end_chat).setVisible(false);
            menu.findItem(R.id.menu_info).setVisible(false);
        }
    }

    /**
     * End-chat asks for confirmation, then shows progress and calls requestInfo. On success it
     * shows a toast and finishes the activity. It always returns false, so the selection is not
     * reported as handled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_end_chat) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.confirm_end_chat);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ((ConversationActivity) getActivity()).showProgress(R.string.executing);
                    conversation.requestInfo(AppState.configStore, new ActionCallback() {
                        @Override
                        public void onSuccess() {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ChatUtils.showLongToastRes(getActivity(), R.string.end_chat_success);
                                    getActivity().finish();
                                }
                            });
                        }
                    });
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
        return false;
    }

    /**
     * Marks the fragment as resumed for onMessageReceived and sets the title. A request uses its
     * name, or its id when the name is null or empty. A conversation clears notifications, takes
     * its name from ChatUtils with the stored account id, and marks the last row read if it has
     * direction 1 and is below READ.
     */
    @Override
    public void onResume() {
        super.onResume();
        AppState.initialized = true;
        ActionBar titleController = ((ConversationActivity) getActivity()).getTitleController();
        if (chatRequest != null) {
            String convName = chatRequest.getName();
            if (convName == null || convName.length() == 0) {
                titleController.setTitle(chatRequest.getId());
            } else {
                titleController.setTitle(convName);
            }
        } else if (conversation != null) {
            NotificationHelper.clearNotifications(getActivity());
            PrefsHelper mPref = PrefsHelper.getInstance(getActivity());
            String userId = mPref.getString("com.milatro.softphone.account_id", "");

            titleController.setTitle(ChatUtils.getConversationName(userId, conversation));

            if (messages.size() > 0) {
                Message lastMsg = messages.get(messages.size() - 1);
                if (lastMsg != null) {
                    if (lastMsg.getDirection() == 1) {
                        if (lastMsg.getStatus().getValue() < Message.MessageStatus.READ.getValue()) {
                            lastMsg.markAsRead(AppState.configStore, new ActionCallback() {
                                @Override
                                public void onSuccess() {

                                }
                            });
                        }
                    }
                }
            }
        }
    }

    /**
     * Once paused, onMessageReceived no longer marks arriving messages read.
     */
    @Override
    public void onPause() {
        super.onPause();
        AppState.initialized = false;
    }

    /**
     * Writes only the values that are non-null, under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (conversation != null) {
            outState.putSerializable("conversation", conversation);
        }
        if (chatRequest != null) {
            outState.putSerializable("chat_request", chatRequest);
        }
        if (convId != null) {
            outState.putString("convId", convId);
        }
    }
}
