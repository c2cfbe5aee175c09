/*
 * Binds each row of a conversation from one shared layout. onBindViewHolder first hides every
 * optional view and aligns the row by direction. It then switches on the message type so that
 * exactly one of date, photo, voice player or text shows. source picks where media is loaded from,
 * shared by the photo, voice and file branches. A voice row's play button hands this message and
 * the holder's views to the AudioPlayerManager singleton.
 */
package adapter;

import android.content.Context;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.milatro.stringeex.R;

import java.io.File;
import java.util.List;

import app.helpers.ChatUtils;
import app.helpers.DateUtils;
import app.media.AudioPlayerManager;
import app.message.ChatMessage;
import app.message.Message;

/**
 * Rows of a conversation in ChatFragment: a date separator (type 1000), text, photo, voice
 * message (type 4, played through AudioPlayerManager), location, contact card or file name. Messages the
 * local user sent (direction 0) sit on the right.
 */
public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageViewHolder> {

    private final Context context;
    private final List<Message> messages;
    private final ChatMessage conversation;

    public MessageAdapter(Context context, List<Message> messages, ChatMessage conversation) {
        this.context = context;
        this.messages = messages;
        this.conversation = conversation;
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // getItemViewType isn't overridden, so every row inflates the same layout, and
        // onBindViewHolder alone decides which parts show.
        View view = LayoutInflater.from(context).inflate(R.layout.item_message, parent, false);
        return new MessageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MessageViewHolder holder, int position) {
        final Message message = messages.get(position);
        // Holders are reused across messages, so anything a previous message showed is hidden here
        // first. Without this, a reused row could keep a stale photo or player beside new text.
        holder.dateView.setVisibility(View.GONE);
        holder.contentView.setVisibility(View.GONE);
        holder.photoView.setVisibility(View.GONE);
        holder.voiceLayout.setVisibility(View.GONE);
        // Direction 0 aligns the bubble to END and any other value to START. The date case below
        // overrides this with CENTER.
        holder.root.setGravity(message.getDirection() == 0 ? Gravity.END : Gravity.START);

        switch (message.getType()) {
            case 1000:
                holder.root.setGravity(Gravity.CENTER);
                holder.dateView.setVisibility(View.VISIBLE);
                holder.dateView.setText(ChatUtils.formatDate(message.getCreatedAt()));
                break;
            case 2:
                holder.photoView.setVisibility(View.VISIBLE);
                Glide.with(context).load(source(message)).into(holder.photoView);
                break;
            case 4:
                holder.voiceLayout.setVisibility(View.VISIBLE);
                holder.voiceTimeView.setText(DateUtils.formatDuration(message.getDuration()));
                // The lambda captures this message and holder. Rebinding the holder replaces the
                // listener, so a click always plays the message currently shown.
                holder.playView.setOnClickListener(v -> AudioPlayerManager.getInstance(context).playTrack(
                        Uri.parse(source(message)), message, holder.playView, holder.seekBar, holder.voiceTimeView));
                break;
            case 9:
                showText(holder, message.getLatitude() + ", " + message.getLongitude());
                break;
            case 10:
                showText(holder, message.getContact());
                break;
            case 1:
                showText(holder, message.getText());
                break;
            default:
                String path = source(message);
                showText(holder, message.getFileName() != null ? message.getFileName()
                        : path != null ? new File(path).getName() : message.getText());
                break;
        }
    }

    /**
     * A local file when the message has one (sent from this device), else the server's URL.
     */
    private static String source(Message message) {
        if (message.getFilePath() != null && new File(message.getFilePath()).exists()) {
            return Uri.fromFile(new File(message.getFilePath())).toString();
        }
        return message.getFileUrl() != null ? message.getFileUrl() : message.getFilePath();
    }

    private static void showText(MessageViewHolder holder, String text) {
        holder.contentView.setVisibility(View.VISIBLE);
        holder.contentView.setText(text);
    }

    static class MessageViewHolder extends RecyclerView.ViewHolder {
        LinearLayout root;
        TextView dateView, contentView, voiceTimeView;
        ImageView photoView, playView;
        View voiceLayout;
        SeekBar seekBar;

        MessageViewHolder(View itemView) {
            super(itemView);
            // The layout root must be a LinearLayout, because onBindViewHolder positions the
            // bubble through its gravity.
            root = (LinearLayout) itemView;
            dateView = itemView.findViewById(R.id.tv_message_date);
            contentView = itemView.findViewById(R.id.tv_message_content);
            photoView = itemView.findViewById(R.id.iv_message_photo);
            voiceLayout = itemView.findViewById(R.id.ll_message_voice);
            playView = itemView.findViewById(R.id.iv_message_play);
            seekBar = itemView.findViewById(R.id.sb_message_voice);
            voiceTimeView = itemView.findViewById(R.id.tv_message_voice_time);
        }
    }
}
