/*
 * Shows tickets as rows with number and subject, creation time, agent, a colored status label and
 * an icon chosen by channel. Row taps go to an optional ViewStateListener. The two-argument
 * constructor leaves the listener null, so its rows ignore taps, while the three-argument one
 * forwards the view, adapter position and false. Each constructor fetches the inflater once, and
 * onCreateViewHolder reuses it.
 */
package app.adapter;

import app.helpers.ChatUtils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.media.ViewStateListener;

import com.milatro.stringeex.R;

import java.util.List;

import model.Ticket;

public class TicketAdapter2 extends RecyclerView.Adapter {
    private Context context;
    private List<Ticket> tickets;
    /**
     * Fetched from the context in both constructors; onCreateViewHolder depends on it being set.
     */
    private LayoutInflater inflater;
    private ViewStateListener listener;

    public TicketAdapter2(Context context, List<Ticket> tickets) {
        this.context = context;
        this.tickets = tickets;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public TicketAdapter2(Context context, List<Ticket> tickets, ViewStateListener listener) {
        this.context = context;
        this.tickets = tickets;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return tickets.size();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        TicketHolder holder = (TicketHolder) viewHolder;
        Ticket ticket = tickets.get(position);
        // Number 42 with subject "Refund request" shows as "#42 Refund request". A null subject
        // prints as "null" through string concatenation.
        holder.subjectText.setText("#" + ticket.getNumber() + " " + ticket.getSubject());
        // Creation time is formatted by ChatUtils.formatChatTime with this adapter's context.
        holder.timeText.setText(ChatUtils.formatChatTime(context, ticket.getCreatedTime()));
        holder.agentText.setText(ticket.getAgentName());

        // Status codes 0 to 3 map to new, processing, pending and closed, each setting both the
        // label text and its background drawable. Any other code matches no case and leaves the
        // label untouched.
        switch (ticket.getStatus()) {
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
        // Call tickets get a direction icon, all other channels the agent icon
        switch (ticket.getChannelType()) {
            // Types 1, 2 and 8 get call icons, and 0, 3 to 6 and any other type, such as 7, get
            // the agent icon.
            case 1:
                holder.avatarImage.setImageResource(R.drawable.call_outgoing);
                break;
            case 2:
                holder.avatarImage.setImageResource(R.drawable.call_incoming);
                break;
            case 8:
                holder.avatarImage.setImageResource(R.drawable.call_miss);
                break;
            case 0:
            case 3:
            case 4:
            case 5:
            case 6:
            default:
                holder.avatarImage.setImageResource(R.drawable.ic_agent);
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup group, int position) {
        View convertView = inflater.inflate(R.layout.contact_ticket_row, group, false);
        TicketHolder holder = new TicketHolder(convertView);

        return holder;

    }

    /**
     * Holds the row's views, looked up once when the holder is created.
     */
    private class TicketHolder extends RecyclerView.ViewHolder {
        TextView subjectText;
        TextView statusText;
        TextView timeText;
        TextView agentText;
        ImageView avatarImage;

        public TicketHolder(View convertView) {
            super(convertView);
            subjectText = (TextView) convertView.findViewById(R.id.tv_ticket_subject);
            statusText = (TextView) convertView.findViewById(R.id.tv_ticket_status);
            timeText = (TextView) convertView.findViewById(R.id.tv_ticket_time);
            agentText = (TextView) convertView.findViewById(R.id.tv_ticket_agent);
            avatarImage = (ImageView) convertView.findViewById(R.id.imAgent);

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // The position is read at click time, so it follows any reordering since
                        // binding. A null listener drops the tap.
                        listener.onViewStateChanged(v, getAdapterPosition(), false);
                    }
                }
            });
        }
    }
}
