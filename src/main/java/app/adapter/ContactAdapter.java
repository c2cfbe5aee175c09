/*
 * Binds a list of Contact objects to contact_row views in a RecyclerView, where each row is either
 * a section header or a contact entry with a name, subtitle, avatar and selection marker.
 * onBindViewHolder picks the subtitle from the contact type and the marker from two shared flags:
 * check mode shows a selected or not-selected checkbox per contact, otherwise highlight mode shows
 * a tick only on the contact whose key matches selectedContact. Row taps go to the
 * ViewStateListener with the tapped position, and callers read the contact back through getContact
 * or getItem.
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

import com.milatro.stringeex.R;

import java.util.List;

import app.media.ViewStateListener;

import model.Contact;

public class ContactAdapter extends RecyclerView.Adapter {

	private Context context;
	private List<Contact> contacts;
	/**
	 * Contact that gets a tick in highlight mode; rows are matched to it by key, not by reference.
	 */
	private Contact selectedContact;
	private ViewStateListener listener;
	/**
	 * When true, check mode wins over highlightEnabled in onBindViewHolder.
	 */
	private boolean checkMode;
	private boolean highlightEnabled;

	public ContactAdapter(Context context, List<Contact> contacts, ViewStateListener listener) {
		this.context = context;
		this.contacts = contacts;
		LayoutInflater inf = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.listener = listener;
	}

	/**
	 * Sets the mode and its target together; no notify call is made, so visible rows keep their
	 * old marker until they are rebound.
	 */
	public void setHighlight(boolean highlight, Contact selectedContact) {
		highlightEnabled = highlight;
		this.selectedContact = selectedContact;
	}

	@Override
	public int getItemCount() {
		return contacts.size();
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so ids follow the row slot, not the contact, when the list
		// changes.
		return position;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		ContactViewHolder contactViewHolder = (ContactViewHolder) holder;
		Contact contact = contacts.get(position);
		// Type -1 marks a section header row
		if (contact.getType() == -1) {
			// Each branch sets both row visibilities because a recycled holder keeps whatever the
			// previous row left.
			contactViewHolder.contactRow.setVisibility(View.GONE);
			contactViewHolder.headerRow.setVisibility(View.VISIBLE);
			contactViewHolder.headerText.setText(contact.getName());
		} else {
			contactViewHolder.contactRow.setVisibility(View.VISIBLE);
			contactViewHolder.headerRow.setVisibility(View.GONE);
			contactViewHolder.nameText.setText(contact.getName());
			String extension = contact.getExtension();
			String subtitle = null;
			int type = contact.getType();
			// Type 1 shows the extension, e.g. extension "101" gives the extension label, ": 101"
			// and two trailing spaces; a null or literal "null" extension falls back to the
			// no-extension text.
			if (type == 1) {
				if (extension != null && !extension.equalsIgnoreCase("null")) {
					subtitle = context.getString(R.string.extension) + ": " + extension + "  ";
				}
				if (subtitle == null) {
					subtitle = context.getString(R.string.extension) + ": " + context.getString(R.string.no_extension);
				}
			} else if (type == 2) {
				// Type 2 prefers the label; without one it shows the phone, normalized only when
				// ChatUtils accepts it as a phone number.
				String label = contact.getLabel();
				if (label != null && !label.equalsIgnoreCase("null")) {
					subtitle = label;
				}
				if (subtitle == null && contact.getPhone() != null) {
					subtitle = ChatUtils.isPhoneNumber(contact.getPhone())
							? ChatUtils.normalizePhoneLocal(contact.getPhone()) : contact.getPhone();
				}
			} else if (type == 3 && contact.getPhone() != null) {
				subtitle = ChatUtils.normalizePhoneLocal(contact.getPhone());
			}
			// Hides the subtitle line when no branch produced text, including a literal "null"
			// string.
			if (subtitle != null && !subtitle.equalsIgnoreCase("null")) {
				contactViewHolder.phoneText.setVisibility(View.VISIBLE);
				contactViewHolder.phoneText.setText(subtitle);
			} else {
				contactViewHolder.phoneText.setVisibility(View.GONE);
			}
			ChatUtils.loadAvatar(contact.getAvatar(), contact.getName(), contactViewHolder.avatar, position);
			if (checkMode) {
				contactViewHolder.checkbox.setVisibility(View.VISIBLE);
				contactViewHolder.checkIcon.setVisibility(View.GONE);
				boolean selected = contact.isSelected();
				contactViewHolder.checkbox.setImageResource(selected ? R.drawable.ic_selected : R.drawable.ic_not_selected);
			} else if (!highlightEnabled) {
				contactViewHolder.checkbox.setVisibility(View.GONE);
				contactViewHolder.checkIcon.setVisibility(View.GONE);
			} else {
				if (selectedContact != null && contact.getKey().equals(selectedContact.getKey())) {
					contactViewHolder.checkIcon.setVisibility(View.VISIBLE);
				} else {
					contactViewHolder.checkIcon.setVisibility(View.GONE);
				}
				// The subtitle chosen above is replaced by the secondary text, while phoneText
				// keeps the visibility set above.
				contactViewHolder.phoneText.setText(contact.getSecondaryText());
			}
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater inf = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Returns null when the inflater service is unavailable.
		if (inf == null) return null;
		View view = inf.inflate(R.layout.contact_row, parent, false);
		return new ContactViewHolder(view);
	}

	public void selectContact(Contact contact) {
		// Toggle: choosing the contact already selected (same key) clears the selection, any other
		// contact replaces it; selecting A twice leaves nothing selected. The full rebind updates
		// both the old and the new tick.
		selectedContact = selectedContact != null && contact.getKey().equals(selectedContact.getKey()) ? null : contact;
		notifyDataSetChanged();
	}

	public Contact getContact(int position) {
		return contacts.get(position);
	}

	public Contact getItem(int position) {
		return contacts.get(position);
	}

	public void setCheckMode(boolean checkMode) {
		this.checkMode = checkMode;
	}

	private class ContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		View contactRow, headerRow;
		ImageView avatar;
		TextView nameText;
		TextView phoneText;
		TextView headerText;
		ImageView checkbox;
		ImageView checkIcon;

		public ContactViewHolder(View itemView) {
			super(itemView);
			contactRow = itemView.findViewById(R.id.v_contact);
			headerRow = itemView.findViewById(R.id.v_header);
			avatar = (ImageView) itemView.findViewById(R.id.im_avatar);
			nameText = (TextView) itemView.findViewById(R.id.tv_name);
			phoneText = (TextView) itemView.findViewById(R.id.tv_phone);
			headerText = (TextView) itemView.findViewById(R.id.tv_text);
			checkbox = (ImageView) itemView.findViewById(R.id.checkbox);
			checkIcon = (ImageView) itemView.findViewById(R.id.iv_check);
			itemView.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			// The listener receives the row view, this layout position and false.
			int position = getLayoutPosition();
			if (listener != null) listener.onViewStateChanged(v, position, false);
		}
	}
}
