package app.adapter;

import app.helpers.ChatUtils;
import app.helpers.PrefsHelper;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;

import com.milatro.softphone.activity.TicketDetailActivity;
import com.milatro.softphone.common.BroadcastAction;
import com.milatro.stringeex.R;

import model.TicketNote;
import model.VideoCallLog;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import app.http.RequestQueues;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.VolleyError;

import app.media.AudioPlayerManager;

import app.storage.ContactHelper;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds one row per ticket note, with type 0 as a text note with an optional task and file, types
 * 1 and 2 as a call or voicemail log, and types 6 and 7 as comments. Any other type shows only the
 * header.
 */
public class TicketNoteAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<TicketNote> notes;
    /**
     * Bound to the looper of the thread that constructs the adapter. The progress refresh runs
     * there.
     */
    private Handler handler = new Handler();

    public TicketNoteAdapter(TicketDetailActivity activity, Context context, List<TicketNote> notes) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.notes = notes;
    }

    @Override
    public int getCount() {
        return notes.size();
    }

    @Override
    public Object getItem(int i) {
        return notes.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row id is simply the position.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parentView) {
        // convertView is never reused, so every row starts from the layout's default visibilities.
        // Sections are only ever switched on here, never reset.
        View v = inflater.inflate(R.layout.ticket_note_row, null);
        final ViewHolder vh = new ViewHolder(v);

        final TicketNote note = notes.get(position);

        ChatUtils.loadAvatar(note.getAvatar(), note.getOwnerName(), vh.imAvatar, position);

        String oName = note.getOwnerName();
        // The owner name can arrive as the literal text "null", and that is treated the same as
        // missing.
        if (oName == null || oName.length() == 0 || oName.equalsIgnoreCase("null")) {
            oName = context.getString(R.string.not_assigned);
        }
        vh.tvName.setText(oName);

        String relativeTime = ChatUtils.formatRelativeTime(context, note.getCreatedTime());
        vh.tvTime.setText(relativeTime);

        vh.vDetail.setBackgroundResource(note.isHighlighted() ? R.drawable.bg_yellow_circle10 : R.drawable.bg_white_circle10);

        final int type = note.getChannel();
        String content = note.getContent();
        String time;
        switch (type) {
            case 0: // text note, optionally with a task or a file
                vh.vText.setVisibility(View.VISIBLE);
                vh.tvNote.setText(content);

                if (note.getTaskStatus() == 1) {
                    vh.vTasks.setVisibility(View.VISIBLE);
                    // A task overrides the highlight background set above with the plain white
                    // one.
                    vh.vDetail.setBackgroundResource(R.drawable.bg_white_circle10);
                    time = ChatUtils.formatRelativeTime(context, note.getDueDate());
                    vh.tvTaskDuedate.setText(time);
                    time = ChatUtils.formatRelativeTime(context, note.getRemindTime());
                    vh.tvTaskRemind.setText(time);
                }

                // The file id is likewise treated as absent when it is the text "null".
                if (note.getFileId() != null && !note.getFileId().isEmpty() && !note.getFileId().equals("null")) {
                    vh.vFile.setVisibility(View.VISIBLE);
                    vh.tvFileName.setText(note.getFileName());
                    vh.vFile.setOnClickListener(v12 -> onDownloadClick(note, vh, v12));
                }
                break;
            case 1: // call
            case 2: // voicemail
                vh.vCallLog.setVisibility(View.VISIBLE);

                int title = type == 1 ? R.string.call_detail : R.string.voicemail_detail;
                vh.tvLogTitle.setText(title);

                vh.tvCallId.setText(context.getString(R.string.call_id, note.getCallId()));

                time = ChatUtils.formatFullDateTime(note.getStartTime());
                vh.tvStartTime.setText(context.getString(R.string.starting_time, time));

                String from = TextUtils.isEmpty(note.getFromName()) ? note.getCallerId() : note.getFromName();
                vh.tvFrom.setText(context.getString(R.string.call_from, from));

                String to = TextUtils.isEmpty(note.getToName()) ? note.getCalleeId() : note.getToName();
                vh.tvTo.setText(context.getString(R.string.call_to, to));

                // Without a positive duration there is nothing to play, so the recording section
                // is hidden and no video is set up.
                if (note.getCallDuration() <= 0) {
                    vh.vRecord.setVisibility(View.GONE);
                } else {
                    vh.tvCallDuration.setVisibility(View.VISIBLE);
                    String duration = ChatUtils.formatDuration(note.getCallDuration());
                    vh.tvCallDuration.setText(context.getString(R.string.call_length, duration));

                    if (note.isVideoCall()) {
                        vh.vVideo.setVisibility(View.VISIBLE);

                        // Video logs are keyed by participant number. A missing entry hides that
                        // side's view and spinner.
                        VideoCallLog vdcFrom = (VideoCallLog) note.getVideoLogs().get(note.getCallerId());
                        if (vdcFrom != null) {
                            vh.tvVideoFrom.setText(note.getFromName());
                            vh.tvTimeFrom.setText(ChatUtils.formatFullDateTime(vdcFrom.getStartTime())
                                    + " - " + ChatUtils.formatFullDateTime(vdcFrom.getEndTime()));

                            // The local file name is "<callId>-<logId>.mp4", so call 42 with log 7
                            // looks for "42-7.mp4". The video path and listeners are only set when
                            // that file exists.
                            String path = note.getCallId() + "-" + vdcFrom.getKey() + ".mp4";
                            File fileVideo = ContactHelper.getFile(path, context, "video/mp4");
                            String fileVideoPath = fileVideo.getAbsolutePath();

                            if (fileVideo.exists()) {
                                vh.vvFrom.setVideoPath(fileVideoPath);
                                vh.vvFrom.setOnPreparedListener(mp -> onFromVideoPrepared(vh, mp));
                                vh.vvFrom.setOnCompletionListener(mp -> onFromVideoCompleted(vh, mp));
                            }
                        } else {
                            vh.vVideoFrom.setVisibility(View.GONE);
                            vh.loadFrom.setVisibility(View.GONE);
                        }

                        VideoCallLog vdcTo = (VideoCallLog) note.getVideoLogs().get(note.getCalleeId());
                        if (vdcTo != null) {
                            vh.tvVideoTo.setText(note.getToName());
                            vh.tvTimeTo.setText(ChatUtils.formatFullDateTime(vdcTo.getStartTime())
                                    + " - " + ChatUtils.formatFullDateTime(vdcTo.getEndTime()));

                            String path = note.getCallId() + "-" + vdcTo.getKey() + ".mp4";
                            File fileVideo = ContactHelper.getFile(path, context, "video/mp4");
                            String fileVideoPath = fileVideo.getAbsolutePath();

                            if (fileVideo.exists()) {
                                vh.vvTo.setVideoPath(fileVideoPath);
                                vh.vvTo.setOnPreparedListener(mp -> onToVideoPrepared(vh, mp));
                                vh.vvTo.setOnCompletionListener(mp -> onToVideoCompleted(vh, mp));
                            }
                        } else {
                            vh.vVideoTo.setVisibility(View.GONE);
                            vh.loadTo.setVisibility(View.GONE);
                        }

                        vh.ibPlay.setOnClickListener(v1 -> toggleDualPlayback(vh, v1));
                        vh.ibPause.setOnClickListener(v1 -> pauseDualVideo(vh, v1));
                        vh.ibStop.setOnClickListener(v1 -> resetDualVideo(vh, v1));
                    } else {
                        String playTime = ChatUtils.formatDuration(note.getCallDuration());
                        vh.tvDuration.setText(playTime);

                        vh.vRecord.setVisibility(View.VISIBLE);

                        vh.imPlay.setOnClickListener(v1 -> onPlayRecordingClick(note, vh, v1));
                    }
                }
                break;
            // Types 6 and 7 are shown like text notes but can offer hide/unhide and reply actions.
            case 6:
            case 7: // comments
                vh.vText.setVisibility(View.VISIBLE);
                vh.tvNote.setText(content);

                List<String> items = new ArrayList<>();
                if (note.canHide()) {
                    String str = note.isHidden()
                            ? context.getString(R.string.unhide_cmt)
                            : context.getString(R.string.hide_cmt);
                    items.add(str);
                }

                if (note.canReply()) {
                    items.add(context.getString(R.string.reply_cmt));
                }

                // The context menu is only attached when at least one action applies.
                if (items.size() > 0) {
                    vh.vText.setOnCreateContextMenuListener((contextMenu, v13, contextMenuInfo) -> buildContextMenu(items, note, contextMenu, v13, contextMenuInfo));
                }
                break;
        }

        return v;
    }

    private void buildContextMenu(List<String> listFeature, TicketNote ticketNote, ContextMenu contextMenu, View v, ContextMenu.ContextMenuInfo contextMenuInfo1) {
        for (int i = 0; i < listFeature.size(); i++) {
            // Item ids are just list indices. The popup decides what to do from the item's title
            // text, so the titles must match the hide_cmt, unhide_cmt and reply_cmt strings
            // exactly.
            MenuItem menuItem = contextMenu.add(0, i, i, listFeature.get(i));
            menuItem.setOnMenuItemClickListener(item -> {
                showFeedbackActionPopup(menuItem, ticketNote, item);
                return true;
            });
        }
    }

    private boolean showFeedbackActionPopup(MenuItem po, TicketNote note, MenuItem item) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View subView = inflater.inflate(R.layout.popup_fb_action, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(subView);

        final TextView tvTitle = subView.findViewById(R.id.tv_title);
        final TextView tvContent = subView.findViewById(R.id.tv_content);
        final EditText etContent = subView.findViewById(R.id.et_content);
        final Button btnSend = subView.findViewById(R.id.btn_send);
        final Button btnCancel = subView.findViewById(R.id.btn_cancel);

        final AlertDialog dialog = builder.create();

        final CharSequence title = po.getTitle();
        int resId;
        // The action is chosen by comparing the title with the localized strings. A title that
        // matches none leaves the dialog with its layout defaults.
        if (title.equals(context.getString(R.string.hide_cmt))) {
            tvContent.setVisibility(View.VISIBLE);
            tvTitle.setText(po.getTitle());
            resId = R.string.hide_fb_cmt;
            tvContent.setText(resId);
            resId = R.string.confirm;
            btnSend.setText(resId);
        } else if (title.equals(context.getString(R.string.unhide_cmt))) {
            tvContent.setVisibility(View.VISIBLE);
            resId = R.string.unhide_cmt;
            tvTitle.setText(resId);
            resId = R.string.unhide_fb_cmt;
            tvContent.setText(resId);
            resId = R.string.confirm;
            btnSend.setText(resId);
        } else if (title.equals(context.getString(R.string.reply_cmt))) {
            etContent.setVisibility(View.VISIBLE);
            tvTitle.setText(po.getTitle());
            etContent.requestFocus();
            ChatUtils.toggleKeyboard(context);
            resId = R.string.send;
            btnSend.setText(resId);
        }

        btnCancel.setOnClickListener(view -> dismissDialog(dialog, view));

        btnSend.setOnClickListener(new View.OnClickListener() {

            // Dismisses first, then maps the title to the API action name. An unmatched title
            // sends nothing.
            private void handleNoteAction(AlertDialog dialog, CharSequence title) {
                dialog.dismiss();
                String action;
                if (title.equals(context.getString(R.string.hide_cmt))) {
                    action = "hide";
                } else if (title.equals(context.getString(R.string.unhide_cmt))) {
                    action = "unhide";
                } else if (title.equals(context.getString(R.string.reply_cmt))) {
                    action = "reply";
                } else {
                    return;
                }
                sendRequest(action);
            }

            @Override
            public void onClick(View view) {
                ChatUtils.runOnMainThread(() -> handleNoteAction(dialog, title));
            }

            private void handleResponse(String action, TicketNote note, JSONObject response) {
                try {
                    // "r" equal to 0 means success. Any other value shows the server's "msg" as
                    // given.
                    if (response.getInt("r") == 0) {
                        String msg;
                        if (action.equals("reply")) {
                            msg = context.getString(R.string.reply_cmt_success);
                            // A reply is not added locally; the broadcast asks the listener to
                            // reload the notes.
                            Intent intent = new Intent(BroadcastAction.UPDATE_TICKET_NOTE.getAction());
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        } else {
                            if (action.equals("hide")) {
                                msg = context.getString(R.string.hide_cmt_success);
                                note.setHidden(true);
                            } else {
                                msg = context.getString(R.string.unhide_cmt_success);
                                note.setHidden(false);
                            }
                            // Hide and unhide change the note in place. The redraw rebuilds its
                            // menu, so the label flips between hide and unhide.
                            notifyDataSetChanged();
                        }
                        ChatUtils.showLongToast(context, msg);
                    } else {
                        String msg = response.optString("msg");
                        ChatUtils.showLongToast(context, msg);
                    }
                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                    jsonException.toString();
                }
            }

            private void handleError(VolleyError requestError) {
                if (requestError.getMessage() != null) {
                    ChatUtils.showLongToast(context, requestError.getMessage());
                }
            }

            private void sendRequest(String action) {
                // The stored base URL wins, and the default is only used when none is stored.
                String url = PrefsHelper.getInstance(context).getString("com.milatro.softphone.url", "https://api.softphone.example");
                url += "/v1/ticketnote/comment-fb-action";

                JSONObject jobj = new JSONObject();
                try {
                    jobj.put("action", action);
                    // A reply sends the trimmed text. Hide and unhide both send true, because the
                    // action name alone carries the direction.
                    jobj.put("action_value", action.equals("reply") ? etContent.getText().toString().trim() : true);
                    jobj.put("fb_page_id", note.getFbPageId());
                    jobj.put("ticket_note_id", note.getId());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // method 1 is POST
                RequestQueues.sharedQueue(context).add(new JsonObjectRequest(Request.Method.POST, url, jobj,
                        response -> handleResponse(action, note, response),
                        error -> handleError(error)) {
                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> params = new HashMap<>();
                        // An empty token is sent when none is stored.
                        params.put("X-MILATRO-AUTH", PrefsHelper.getInstance(context).getString("com.milatro.softphone.authen_token", ""));
                        return params;
                    }
                });
            }
        });
        dialog.show();
        return true;
    }

    /**
     * Either side finishing rewinds both sides. Through the seek-complete listeners set on
     * prepare, the rewind also pauses both, so they stay in step for the next play.
     */
    private void onFromVideoCompleted(ViewHolder vh, MediaPlayer mp) {
        vh.ibPause.setVisibility(View.GONE);
        vh.ibPlay.setVisibility(View.VISIBLE);
        vh.vvFrom.seekTo(0);
        vh.vvTo.seekTo(0);
    }

    private void onToVideoCompleted(ViewHolder vh, MediaPlayer mp) {
        vh.ibPause.setVisibility(View.GONE);
        vh.ibPlay.setVisibility(View.VISIBLE);
        vh.vvFrom.seekTo(0);
        vh.vvTo.seekTo(0);
    }

    /**
     * The seek-complete listener stays attached to this player. Every later seekTo on this view,
     * from the stop button or from either video completing, also pauses it.
     */
    private void onFromVideoPrepared(ViewHolder vh, MediaPlayer mp) {
        vh.loadFrom.setVisibility(View.GONE);
        vh.vvFrom.seekTo(0);
        mp.setOnSeekCompleteListener(vfrom -> pauseFromVideo(vh, vfrom));
    }

    private void onToVideoPrepared(ViewHolder vh, MediaPlayer mp) {
        vh.loadTo.setVisibility(View.GONE);
        vh.vvTo.seekTo(0);
        mp.setOnSeekCompleteListener(vto -> pauseToVideo(vh, vto));
    }

    private void toggleDualPlayback(ViewHolder vh, View v) {
        // Playback only starts once both spinners are hidden. A side's spinner is hidden when its
        // video is prepared or when the call has no log for that side. A side whose local file is
        // missing keeps its spinner, so the button does nothing.
        if (vh.loadFrom.getVisibility() != View.VISIBLE && vh.loadTo.getVisibility() != View.VISIBLE) {
            vh.ibPlay.setVisibility(View.GONE);
            vh.ibPause.setVisibility(View.VISIBLE);

            // Absolute difference of the two durations, in ms. Example: from 10000 and to 7000
            // give 3000.
            long duration = vh.vvFrom.getDuration() - vh.vvTo.getDuration();
            duration = duration > 0 ? duration : 0 - duration;
            // Absolute difference of the two current positions, so the delay below shrinks by how
            // far apart the two playheads already are. Example: positions 0 and 0 with a duration
            // gap of 3000 give a delay of 3000 ms.
            long currentPos = vh.vvFrom.getCurrentPosition() - vh.vvTo.getCurrentPosition();
            currentPos = currentPos > 0 ? currentPos : 0 - currentPos;

            // Equal lengths start together. Otherwise the longer video starts first and the
            // shorter one joins once the gap has run, so both end at the same moment.
            if (duration == 0) {
                vh.vvFrom.start();
                vh.vvTo.start();
            } else if (duration > 0) {
                // start the longer video first, the shorter one joins after the difference
                if (vh.vvFrom.getDuration() >= vh.vvTo.getDuration()) {
                    vh.vvFrom.start();
                    ChatUtils.runDelayed(() -> syncFromPlayback(vh), duration - currentPos);
                } else {
                    vh.vvTo.start();
                    ChatUtils.runDelayed(() -> syncToPlayback(vh), duration - currentPos);
                }
            }
        }
    }

    private void pauseDualVideo(ViewHolder vh, View v) {
        vh.ibPause.setVisibility(View.GONE);
        vh.ibPlay.setVisibility(View.VISIBLE);

        vh.vvFrom.pause();
        vh.vvTo.pause();
    }

    /**
     * Only the seeks are needed here; the seek-complete listeners do the pausing.
     */
    private void resetDualVideo(ViewHolder vh, View v) {
        vh.ibPause.setVisibility(View.GONE);
        vh.ibPlay.setVisibility(View.VISIBLE);

        vh.vvFrom.seekTo(0);
        vh.vvTo.seekTo(0);
    }

    private void syncFromPlayback(ViewHolder vh) {
        if (vh.vvFrom.isPlaying()) {
            vh.vvTo.start();
        }
    }

    private void syncToPlayback(ViewHolder vh) {
        if (vh.vvTo.isPlaying()) {
            vh.vvFrom.start();
        }
    }

    private void pauseToVideo(ViewHolder vh, MediaPlayer mp) {
        vh.vvTo.pause();
    }

    private void pauseFromVideo(ViewHolder vh, MediaPlayer mp) {
        vh.vvFrom.pause();
    }

    private void onPlayRecordingClick(TicketNote note, ViewHolder vh, View v) {
        playRecording(note, vh);
    }

    public void playRecording(TicketNote note, ViewHolder vh) {
        String url = PrefsHelper.getInstance(context).getString("com.milatro.softphone.url", "https://api.softphone.example") + "/v1/recordfile/play?";
        url += "callId=" + note.getCallId();
        url += "&access_token=" + PrefsHelper.getInstance(context).getString("com.milatro.softphone.authen_token", "");
        // The icon is chosen after playCall, from the manager's state for this callId, so it shows
        // whatever state playCall left the player in.
        AudioPlayerManager.getInstance(context).playCall(url, note, vh.imPlay, vh.audioSeekbar, vh.tvDuration);
        String callId = note.getCallId();

        // state 1 means playing
        if (AudioPlayerManager.getInstance(context).getPlayerState(callId) == 1) {
            vh.imPlay.setImageResource(R.drawable.ic_call_pause);
        } else {
            vh.imPlay.setImageResource(R.drawable.ic_play_call);
        }
        updateAudioProgressBar(note, vh);
    }

    private void refreshAudioProgress(TicketNote note, ViewHolder vh) {
        updateAudioProgressBar(note, vh);
    }

    /**
     * The player is looked up by callId. A null player means nothing is loaded for this note, so
     * the bar is reset to 0.
     */
    private void updateAudioProgressBar(TicketNote note, ViewHolder vh) {
        final String callId = note.getCallId();
        MediaPlayer player = AudioPlayerManager.getInstance(context).getPlayer(callId);
        if (player == null) {
            vh.audioSeekbar.setProgress(0);
            return;
        }

        if (player.isPlaying()) {
            vh.audioSeekbar.setMax(player.getDuration());
            vh.audioSeekbar.setProgress(player.getCurrentPosition());

            // A delay of 0 reposts the refresh at once on the handler's thread. The bar keeps
            // updating until the player for this callId stops playing or is gone.
            handler.postDelayed(() -> refreshAudioProgress(note, vh), 0);
        } else {
            vh.audioSeekbar.setMax(player.getDuration());
            vh.audioSeekbar.setProgress(player.getCurrentPosition());
        }
    }

    private void onDownloadClick(TicketNote note, ViewHolder vh, View v) {
        downloadFile(note.getFileId(), note.getFileName(), vh.vFile);
    }

    private void downloadFile(String fileId, final String title, View view) {
        String url = PrefsHelper.getInstance(context).getString("com.milatro.softphone.url", "https://api.softphone.example");
        url += "/v1/file/" + fileId;

        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), title);
        final String filePath = file.getAbsolutePath();
        String fileName = title;
        try {
            // URLEncoder turns spaces into "+", which is replaced with "%20". Example: "my
            // report.pdf" becomes "my%20report.pdf".
            fileName = URLEncoder.encode(title, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The encoded name is the one used for the download's title and destination and for the
        // MIME lookup. The existence check above uses the raw title.
        final String finalName = fileName;

        if (!file.exists()) {
            // The row stays unclickable until this download finishes.
            view.setClickable(false);

            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setDescription(fileName);
            request.setTitle(fileName);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            request.addRequestHeader("X-MILATRO-AUTH", PrefsHelper.getInstance(context).getString("com.milatro.softphone.authen_token", ""));
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            final DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            // The request is enqueued first so the query below looks at this download only.
            final long downloadId = manager.enqueue(request);
            DownloadManager.Query q = new DownloadManager.Query();
            q.setFilterById(downloadId);
            // The status constants are bit flags, so OR-ing them matches any of the four states.
            q.setFilterByStatus(
                    DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING
                            | DownloadManager.STATUS_SUCCESSFUL | DownloadManager.STATUS_FAILED);
            // The query is filtered by this download's id, so the first row is this file.
            Cursor c = manager.query(q);
            if (c.moveToFirst()) {
                int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));

                new StringBuilder()
                        .append("getFile: ")
                        .append(status);

                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    view.setClickable(true);
                    view.setOnClickListener(v -> openFile(filePath, finalName, v));
                }
            }
            c.close();
            context.getApplicationContext().registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context ctx, Intent intent) {
                    if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != downloadId) {
                        return;
                    }
                    context.getApplicationContext().unregisterReceiver(this);
                    view.setClickable(true);
                    if (isDownloadSuccessful(manager, downloadId)) {
                        view.setOnClickListener(v -> openFile(filePath, finalName, v));
                    }
                }
            }, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        } else {
            openFile(filePath, fileName, view);
        }
    }

    private static boolean isDownloadSuccessful(DownloadManager manager, long id) {
        Cursor c = manager.query(new DownloadManager.Query().setFilterById(id));
        try {
            return c.moveToFirst()
                    && c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL;
        } finally {
            c.close();
        }
    }

    private void openFile(String filePath, String fileName, View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(fileName));
        intent.setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".chatfiles", new File(filePath)), mimeType);
        // NEW_TASK is needed because the context may not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooserIntent = Intent.createChooser(intent, context.getString(R.string.open_with));
        context.startActivity(chooserIntent);
    }

    private static void dismissDialog(AlertDialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * A fresh holder is made for each inflated row and is not stored as a tag. The listeners
     * capture it directly.
     */
    private class ViewHolder {
        TextView tvName, tvTime;
        ImageView imAvatar;

        // detail
        View vText;
        View vTasks;
        View vDetail;
        View vFile;
        TextView tvNote;
        TextView tvTaskDuedate;
        TextView tvTaskRemind;
        TextView tvFileName;

        // Call log detail
        View vCallLog;
        TextView tvFrom, tvTo, tvLogTitle, tvStartTime, tvCallId, tvCallDuration;

        // Recording
        View vRecord;
        TextView tvDuration;
        ImageView imPlay;
        SeekBar audioSeekbar;

        // call video
        View vVideoFrom, vVideoTo, vVideo;
        VideoView vvFrom, vvTo;
        TextView tvVideoFrom, tvTimeFrom, tvVideoTo, tvTimeTo;
        ImageButton ibPlay, ibPause, ibStop;
        ProgressBar loadFrom, loadTo;

        public ViewHolder(View v) {
            tvName = v.findViewById(R.id.tv_name);
            tvTime = v.findViewById(R.id.tv_time);
            imAvatar = v.findViewById(R.id.im_avatar);

            // detail
            vText = v.findViewById(R.id.v_text);
            vTasks = v.findViewById(R.id.v_tasks);
            vDetail = v.findViewById(R.id.v_detail);
            vFile = v.findViewById(R.id.v_file);
            tvNote = v.findViewById(R.id.tv_note);
            tvTaskDuedate = v.findViewById(R.id.tv_task_duedate);
            tvTaskRemind = v.findViewById(R.id.tv_task_remin);
            tvFileName = v.findViewById(R.id.tv_file_name);

            // Call log detail
            vCallLog = v.findViewById(R.id.v_call_log);
            tvFrom = v.findViewById(R.id.tv_from);
            tvTo = v.findViewById(R.id.tv_to);
            tvLogTitle = v.findViewById(R.id.tv_log_title);
            tvStartTime = v.findViewById(R.id.tv_start_time);
            tvCallId = v.findViewById(R.id.tv_call_id);
            tvCallDuration = v.findViewById(R.id.tv_call_duration);

            // Recording
            vRecord = v.findViewById(R.id.v_record);
            tvDuration = v.findViewById(R.id.tv_duration);
            imPlay = v.findViewById(R.id.im_play);
            audioSeekbar = v.findViewById(R.id.audioSeekbar);

            // call video
            vVideoFrom = v.findViewById(R.id.v_video_from);
            vVideoTo = v.findViewById(R.id.v_video_to);
            vVideo = v.findViewById(R.id.v_video);
            vvFrom = v.findViewById(R.id.vv_from);
            vvTo = v.findViewById(R.id.vv_to);
            tvVideoFrom = v.findViewById(R.id.tv_video_from);
            tvTimeFrom = v.findViewById(R.id.tv_time_from);
            tvVideoTo = v.findViewById(R.id.tv_video_to);
            tvTimeTo = v.findViewById(R.id.tv_time_to);
            ibPlay = v.findViewById(R.id.ib_play);
            ibPause = v.findViewById(R.id.ib_pause);
            ibStop = v.findViewById(R.id.ib_stop);
            loadFrom = v.findViewById(R.id.load_from);
            loadTo = v.findViewById(R.id.load_to);
        }
    }
}
