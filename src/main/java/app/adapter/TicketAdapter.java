/*
 * Binds a list of tickets to rows that show the agent's avatar, "#number subject", priority stars,
 * the assignee, the creation time, a status badge, a channel icon and an optional rating. Row
 * clicks are passed to the ViewStateListener with the row's adapter position, so the host decides
 * what happens next. The adapter only reads the list it was given.
 */
package app.adapter;

import app.helpers.ChatUtils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatRatingBar;
import androidx.recyclerview.widget.RecyclerView;

import com.milatro.stringeex.R;

import model.Ticket;

import java.util.List;
import java.util.Map;

import app.media.ViewStateListener;

public class TicketAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    /**
     * May be null, in which case row clicks are ignored.
     */
    private ViewStateListener listener;
    private LayoutInflater inflater;
    private List<Ticket> tickets;

    public TicketAdapter(Context context, List<Ticket> tickets, ViewStateListener listener) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.tickets = tickets;
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.ticket_row, parent, false);
        return new TicketHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder h, int position) {
        TicketHolder holder = (TicketHolder) h;

        Ticket ticket = tickets.get(position);

        ChatUtils.loadAvatar(ticket.getAgentAvatar(), ticket.getAgentName(), holder.avatarImage, position);
        holder.subjectText.setText("#" + ticket.getNumber() + " " + ticket.getSubject());
        holder.priorityBar.setRating(ticket.getPriority());

        // The agent name counts as missing when it is null, empty or the text "null" in any case,
        // such as "NULL". Such tickets show the not-assigned label instead.
        String agent = ticket.getAgentName();
        if (agent != null && agent.length() > 0 && !agent.equalsIgnoreCase("null")) {
            holder.agentText.setText(agent);
        } else {
            holder.agentText.setText(R.string.not_assigned);
        }
        holder.timeText.setText(ChatUtils.formatChatTime(context, ticket.getCreatedTime()));
        // Status codes 0 to 3 map to new, processing, pending and closed, each with its own text
        // and badge background.
        int status = ticket.getStatus();
        switch (status) {
            case 0:
                holder.statusText.setText(R.string.status_new);
                holder.statusText.setBackgroundResource(R.drawable.status_new);
                break;
            case 1:
                holder.statusText.setText(R.string.status_processing);
                holder.statusText.setBackgroundResource(R.drawable.status_processing);
                break;
            case 2:
                holder.statusText.setText(R.string.status_pending);
                holder.statusText.setBackgroundResource(R.drawable.status_pending);
                break;
            case 3:
                holder.statusText.setText(R.string.status_closed);
                holder.statusText.setBackgroundResource(R.drawable.status_close);
                break;
        }

        // The channel type picks the icon. Codes not listed, such as 3, 4, 7 or 11, fall back to
        // the generic agent icon.
        switch (ticket.getChannelType()) {
            case 0:
                holder.agentImage.setImageResource(R.drawable.ic_ticket_star);
                break;
            case 1:
                holder.agentImage.setImageResource(R.drawable.call_outgoing);
                break;
            case 2:
                holder.agentImage.setImageResource(R.drawable.call_incoming);
                break;
            case 5:
                holder.agentImage.setImageResource(R.drawable.ic_chat);
                break;
            case 6:
                holder.agentImage.setImageResource(R.drawable.ic_voice_mail);
                break;
            case 8:
                holder.agentImage.setImageResource(R.drawable.call_miss);
                break;
            case 9:
                holder.agentImage.setImageResource(R.drawable.ic_fb_cmt);
                break;
            case 10:
                holder.agentImage.setImageResource(R.drawable.ic_fb_mess);
                break;
            case 12:
                holder.agentImage.setImageResource(R.drawable.ic_zalo);
                break;
            case 13:
                holder.agentImage.setImageResource(R.drawable.ic_email);
                break;
            case 14:
                holder.agentImage.setImageResource(R.drawable.ic_gmail);
                break;
            default:
                holder.agentImage.setImageResource(R.drawable.ic_agent);
                break;
        }

        // The rating bar is shown only when the custom data holds the rating key. Its value is
        // cast to String and parsed as a float, so it must be numeric text, and "4" gives 4.0
        // stars. The bar is hidden in every other case because holders are reused.
        if (ticket.getCustomData() != null) {
            Map customData = ticket.getCustomData();
            if (customData.containsKey("haravan-call-rating")) {
                holder.ratingBar.setVisibility(View.VISIBLE);
                holder.ratingBar.setRating(Float.parseFloat((String) customData.get("haravan-call-rating")));
            } else {
                holder.ratingBar.setVisibility(View.GONE);
            }
        } else {
            holder.ratingBar.setVisibility(View.GONE);
        }

    }

    @Override
    public int getItemCount() {
        return tickets.size();
    }

    private class TicketHolder extends RecyclerView.ViewHolder {
        TextView timeText, agentText, statusText, subjectText;
        AppCompatRatingBar priorityBar, ratingBar;
        ImageView agentImage;
        ImageView avatarImage;

        public TicketHolder(View itemView) {
            super(itemView);
            timeText = itemView.findViewById(R.id.tv_time);
            agentText = itemView.findViewById(R.id.tv_agent);
            statusText = itemView.findViewById(R.id.tv_status);
            subjectText = itemView.findViewById(R.id.tv_subject);
            priorityBar = itemView.findViewById(R.id.priorityRatingBar);
            ratingBar = itemView.findViewById(R.id.rating_bar);
            agentImage = itemView.findViewById(R.id.imAgent);
            avatarImage = itemView.findViewById(R.id.im_avatar);
            itemView.setOnClickListener((View v) -> {
                onItemClick(v);
            });
        }

        /**
         * Passes the clicked view, its current adapter position and false as the state flag.
         */
        private void onItemClick(View v) {
            if (listener != null)
                listener.onViewStateChanged(v, getAdapterPosition(), false);
        }
    }
}
