/*
 * RecyclerView adapter for a conversation's participants. Each row shows a coloured initial badge
 * and the participant's name, or the user ID when the name is empty. In group conversations, a
 * long press opens a context menu built from a string array. Choosing item ID 0 asks for
 * confirmation, removes that participant through the ChatMessage presenter and, on success, drops
 * the row. Both callback outcomes post their UI work through runOnUiThread, and every cast
 * requires the context to be a BaseActivity.
 */
package app.gallery;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.milatro.stringeex.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import base.BaseActivity;
import app.error.ChatError;
import app.helpers.AppState;
import app.helpers.ChatUtils;
import app.helpers.ColorPalette;
import app.event.ConversationCallback;
import app.message.ChatMessage;
import app.message.Participant;

public class ParticipantAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<Participant> participants;
    private ChatMessage presenter;

    public ParticipantAdapter(Context context, ChatMessage presenter, List<Participant> participants) {
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.presenter = presenter;
        this.participants = participants;
    }

    @Override
    public int getItemCount() {
        return participants.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        ParticipantViewHolder row = (ParticipantViewHolder) holder;
        Participant item = participants.get(i);
        String name = item.getFullName();
        // A null or empty full name falls back to the user ID, and the badge initial is taken
        // upper-cased from whichever is used.
        if (name == null || name.length() == 0) {
            name = item.getUserId();
        }
        char firstCharacter = name.toUpperCase().charAt(0);
        // The cast requires the badge background to be a GradientDrawable, so that setColor can
        // change its fill while keeping the shape.
        GradientDrawable drawable = (GradientDrawable) row.alphabetView.getBackground();
        // Colours cycle through the default palette by row, e.g. row 7 of five colours uses the third.
        drawable.setColor(ColorPalette.DEFAULT.getColor(i));
        row.alphabetView.setText(String.valueOf(firstCharacter));
        row.titleView.setText(name);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // getSystemService may return null, and in that case no row view is created.
        if (inflater == null) {
            return null;
        }
        View view = inflater.inflate(R.layout.participant_row, viewGroup, false);
        return new ParticipantViewHolder(view);
    }

    class ParticipantViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {

        /**
         * One listener per holder serves every menu entry. It reads the holder's adapter position
         * when an entry is clicked, not when the menu was built.
         */
        private final MenuItem.OnMenuItemClickListener menuListener = new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                final int position = getAdapterPosition();
                // A position at or past the end of the list is ignored but still reported as
                // handled by returning true.
                if (participants.size() <= position) {
                    return true;
                }

                final Participant selectedParticipant = participants.get(position);

                // The removal call takes a list, so the single participant is wrapped in one.
                final List<Participant> selected = new ArrayList<>();
                selected.add(selectedParticipant);

                // Menu item IDs equal their index in participants_options_menu, so ID 0 is the
                // first entry. Other entries do nothing here.
                if (item.getItemId() == 0) {
                    AlertDialog.Builder confirmDeleteBuilder = new AlertDialog.Builder(context);
                    confirmDeleteBuilder.setMessage(R.string.confirm_delete_participant);
                    confirmDeleteBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((BaseActivity) context).showProgress(R.string.executing);
                            presenter.removeParticipants(AppState.configStore, selected, new ConversationCallback<List<Participant>>() {
                                @Override
                                public void onError(final ChatError error) {
                                    ((BaseActivity) context).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ((BaseActivity) context).hideProgress();
                                            ChatUtils.showLongToast(context, error.getMessage());
                                        }
                                    });
                                }

                                @Override
                                public void onSuccess(List<Participant> data) {
                                    ((BaseActivity) context).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ((BaseActivity) context).hideProgress();
                                            // The participant leaves the local list only on
                                            // success. notifyDataSetChanged then rebinds every
                                            // row, which also recomputes each row's badge colour
                                            // from its new position.
                                            participants.remove(position);
                                            ParticipantAdapter.this.notifyDataSetChanged();
                                        }
                                    });
                                }
                            });
                        }
                    });
                    // Cancel only closes the dialog, and no removal request is made.
                    confirmDeleteBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    confirmDeleteBuilder.create().show();
                }

                return true;
            }
        };

        TextView titleView, alphabetView;
        CircleImageView avatarView;
        RelativeLayout rootLayout;

        public ParticipantViewHolder(View itemView) {
            super(itemView);
            rootLayout = itemView.findViewById(R.id.rootView);
            titleView = itemView.findViewById(R.id.tv_title);
            alphabetView = itemView.findViewById(R.id.tv_alphbet);
            avatarView = itemView.findViewById(R.id.im_avatar);
            // The context menu is registered on the row's root layout, so a long press there opens
            // it.
            rootLayout.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Non-group conversations get an empty menu, so no removal option is offered.
            if (!presenter.isGroup()) {
                return;
            }
            final int position = getAdapterPosition();
            if (participants.size() <= position) {
                return;
            }
            Participant selectedParticipant = participants.get(position);

            String name = selectedParticipant.getFullName();
            if (name == null || name.length() == 0) {
                name = selectedParticipant.getUserId();
            }
            // The header uses the same name fallback as the row title.
            menu.setHeaderTitle(name);

            final String[] menuItems = context.getResources().getStringArray(R.array.participants_options_menu);
            for (int i = 0; i < menuItems.length; i++) {
                // Each entry gets its array index as both item ID and order, which is how
                // menuListener tells the entries apart.
                MenuItem item = menu.add(Menu.NONE, i, i, menuItems[i]);
                item.setOnMenuItemClickListener(menuListener);
            }
        }
    }
}
