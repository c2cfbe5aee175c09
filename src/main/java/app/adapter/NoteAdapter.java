/*
 * Shows a list of Note objects in swipeable rows and lets the user delete a note from the server.
 * Each bind fills the text fields, binds the row's SwipeRevealLayout through one shared
 * SwipeBinder and wires the revealed delete view to a confirmation dialog. Confirming sends an
 * authenticated HTTP DELETE through a shared Volley queue and removes the note from the local list
 * at once; the server reply or error only produces a toast. saveStates and restoreStates carry the
 * binder's swipe state through a Bundle.
 */
package app.adapter;

import app.helpers.ChatUtils;
import app.helpers.PrefsHelper;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.milatro.softphone.view.SwipeBinder;
import com.milatro.softphone.view.SwipeRevealLayout;
import com.milatro.stringeex.R;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.JsonObjectRequest;
import app.http.RequestQueues;

import model.Note;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NoteAdapter extends RecyclerView.Adapter {

	private Context context;
	private List<Note> notes;
	private LayoutInflater inflater;
	private final SwipeBinder viewBinderHelper = new SwipeBinder();

	public NoteAdapter(Context context, List<Note> notes) {
		this.context = context;
		this.notes = notes;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Set once before any row is bound, so the setting applies to every row bound through this
		// binder.
		viewBinderHelper.setOpenOnlyOne(true);
	}

	@Override
	public int getItemCount() {
		return notes.size();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		NoteViewHolder vh = (NoteViewHolder) holder;
		Note note = notes.get(position);

		vh.agentText.setText(note.getAgentName());
		vh.contentText.setText(note.getContent());
		vh.subjectText.setText(note.getSubject());
		// The created timestamp is shown as relative text formatted by ChatUtils.
		String time = ChatUtils.formatRelativeTime(context, note.getCreated());
		vh.timeText.setText(time);

		// Keyed by the note's string form rather than by the adapter position.
		viewBinderHelper.bind(vh.swipeLayout, String.valueOf(note));

		// Listeners are set again on every bind so a recycled holder acts on the note it currently
		// shows.
		vh.bindActions(note);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View itemView = inflater.inflate(R.layout.contact_note_row, parent, false);
		return new NoteViewHolder(itemView);
	}

	public void saveStates(Bundle outState) {
		viewBinderHelper.saveStates(outState);
	}

	public void restoreStates(Bundle inState) {
		viewBinderHelper.restoreStates(inState);
	}

	private class NoteViewHolder extends RecyclerView.ViewHolder {

		TextView agentText;
		TextView timeText;
		TextView subjectText;
		TextView contentText;
		SwipeRevealLayout swipeLayout;

		private View frontView;
		private View deleteView;

		public NoteViewHolder(View itemView) {
			super(itemView);

			swipeLayout = (SwipeRevealLayout) itemView.findViewById(R.id.swipe_layout);
			frontView = itemView.findViewById(R.id.v_front);
			deleteView = itemView.findViewById(R.id.v_delete);
			agentText = (TextView) itemView.findViewById(R.id.tv_note_agent);
			timeText = (TextView) itemView.findViewById(R.id.tv_note_time);
			subjectText = (TextView) itemView.findViewById(R.id.tv_note_subject);
			contentText = (TextView) itemView.findViewById(R.id.tv_note_content);
		}

		private void requestDelete(String noteId) {
			// URL is the stored base URL (or the built-in default) + "/v1/notecontact/" + id +
			// "?"; id 42 ends in "/v1/notecontact/42?".
			String deleteNoteUrl = PrefsHelper.getInstance(context).getString("com.milatro.softphone.url", "https://api.voip.example")
					+ "/v1/notecontact/" + noteId + "?";

			// No request body; success and failure are handled by handleDeleteResponse and
			// handleDeleteError on this holder.
			RequestQueues.sharedQueue(itemView.getContext()).add(new JsonObjectRequest(
					Request.Method.DELETE,
					deleteNoteUrl,
					null,
					response -> handleDeleteResponse(response),
					error -> handleDeleteError(error)
			) {
				// The token is read from preferences on each request and sent as an empty value
				// when none is stored.
				@Override
				public Map<String, String> getHeaders() {
					Map<String, String> params = new HashMap<>();
					params.put("X-MILATRO-AUTH",
							PrefsHelper.getInstance(itemView.getContext())
									.getString("com.milatro.softphone.authen_token", ""));
					return params;
				}
			});
		}

		private void onDeleteConfirmed(Note note, AlertDialog dialog, View confirmView) {
			// The request is only fired here; the row is removed without waiting for the reply.
			requestDelete(note.getId());
			notes.remove(getAdapterPosition());
			notifyItemRemoved(getAdapterPosition());
			notifyDataSetChanged();
			dialog.dismiss();
		}

		private static void dismissDialog(AlertDialog dialog, View cancelView) {
			dialog.dismiss();
		}

		/**
		 * Listeners are attached after show(); both buttons close the dialog, and OK also deletes.
		 */
		private void showDeleteDialog(Note note, View v) {
			View popupView = LayoutInflater.from(context).inflate(R.layout.popup_delete, null);

			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
			dialogBuilder.setView(popupView);
			AlertDialog dialog;
			TextView titleText = (TextView) popupView.findViewById(R.id.tv_title);
			Button okBtn = (Button) popupView.findViewById(R.id.btn_ok);
			Button cancelBtn = (Button) popupView.findViewById(R.id.btn_cancel);

			titleText.setText(R.string.delete_note);
			dialog = dialogBuilder.create();
			dialog.show();

			okBtn.setOnClickListener(confirmView -> onDeleteConfirmed(note, dialog, confirmView));
			cancelBtn.setOnClickListener(cancelView -> dismissDialog(dialog, cancelView));
		}

		private static void ignoreClick(View ignored) {
			// Consumes clicks on the front view
		}

		private void handleDeleteResponse(JSONObject response) {
			try {
				// getInt throws when "r" is missing or not numeric, which lands in the catch with
				// no toast.
				int r = response.getInt("r");
				// r == 0 means success; any other value shows the server's "msg", or an empty
				// string if it is absent.
				if (r == 0) {
					response.toString();
					ChatUtils.showLongToastRes(itemView.getContext(), R.string.delete_note_success);
				} else {
					ChatUtils.showLongToast(itemView.getContext(), response.optString("msg"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		private void handleDeleteError(VolleyError error) {
			// Some Volley errors carry no message, so toString is the fallback text.
			if (error.getMessage() != null) {
				ChatUtils.showLongToast(itemView.getContext(), error.getMessage());
			} else {
				ChatUtils.showLongToast(itemView.getContext(), error.toString());
			}
		}

		public void bindActions(Note note) {

			deleteView.setOnClickListener(v -> showDeleteDialog(note, v));

			// The front view gets a listener that does nothing; only the delete view triggers an
			// action.
			frontView.setOnClickListener(v -> ignoreClick(v));
		}
	}

}
