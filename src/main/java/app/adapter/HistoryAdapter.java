/*
 * Adapts a list of CallLogItem entries to an AdapterView: type 0 entries act as section headers
 * and all others as call rows. Call rows show a name that falls back to the number, plus time,
 * duration, avatar and a call-type icon, and get a click listener and a context menu on each bind.
 * A click on type 1, 2 or 5 opens ContactDetailActivity straight from the entry. Other types first
 * search for the contact by number over HTTP with Volley and open the detail screen from the
 * reply. The first context-menu item deletes the entry from AppState.sDataSink and from the shared
 * histories list.
 */
package app.adapter;

import app.helpers.AppState;
import app.helpers.ChatUtils;
import app.helpers.PrefsHelper;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import app.http.RequestQueues;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.milatro.softphone.activity.ContactDetailActivity;
import com.milatro.stringeex.R;

import model.CallLogItem;
import model.Contact;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<CallLogItem> histories;
    /**
     * Set just before each ContactDetailActivity launch and sent as the "contact_type" extra: 3
     * for direct opens, 2 when the search finds a contact, 4 when it finds none. It only ever
     * holds the last value used.
     */
    private int contactType;

    public HistoryAdapter(Context context, List<CallLogItem> histories) {
        this.context = context;
        this.histories = histories;
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return histories.size();
    }

    @Override
    public Object getItem(int i) {
        return histories.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final CallLogItem history = this.histories.get(i);

        final HistoryRowHolder holder;

        // Only a null view means a fresh row; otherwise the holder stored in the tag is reused, so
        // every field set below must be reset on each bind.
        if (view == null) {
            view = this.inflater.inflate(R.layout.history_row, null);
            holder = new HistoryRowHolder();
            holder.historyView = view.findViewById(R.id.v_history);
            holder.headerView = view.findViewById(R.id.v_header);
            holder.avatarView = (ImageView) view.findViewById(R.id.im_avatar);
            holder.nameView = (TextView) view.findViewById(R.id.tv_name);
            holder.timeView = (TextView) view.findViewById(R.id.tv_time);
            holder.durationView = (TextView) view.findViewById(R.id.tv_duration);
            holder.headerText = (TextView) view.findViewById(R.id.tv_header);
            holder.callTypeIcon = (ImageView) view.findViewById(R.id.im_call);
            view.setTag(holder);
        } else {
            holder = (HistoryRowHolder) view.getTag();
        }

        // type 0 marks a section header row
        if (history.getType() == 0) {
            holder.historyView.setVisibility(View.GONE);
            holder.headerView.setVisibility(View.VISIBLE);

            holder.headerText.setText(history.getDuration());
        } else {
            holder.historyView.setVisibility(View.VISIBLE);
            holder.headerView.setVisibility(View.GONE);

            String name = history.getName();
            // Whatever the type, a name that is null, empty or the word "null" in any case is
            // replaced by the entry's number. For example, a nameless entry with number 0901 shows
            // 0901.
            if (name == null || name.equalsIgnoreCase("null") || name.length() == 0) {
                if (history.getType() == 2 || history.getType() == 1) {
                    name = history.getNumber();
                } else {
                    name = history.getNumber();
                }
            }
            holder.nameView.setText(name);
            holder.durationView.setText(history.getDuration());
            holder.timeView.setText(history.getTime());
            ChatUtils.loadAvatar(null, name, holder.avatarView, i);

            // Types 2 and 3 show the outgoing icon, 1 and 4 the incoming icon, and 5 and 6 the
            // missed icon; any other type sets no icon.
            if (history.getType() == 3 || history.getType() == 2) {
                holder.callTypeIcon.setImageResource(R.drawable.call_outgoing);
            } else if (history.getType() == 4 || history.getType() == 1) {
                holder.callTypeIcon.setImageResource(R.drawable.call_incoming);
            } else if (history.getType() == 5 || history.getType() == 6) {
                holder.callTypeIcon.setImageResource(R.drawable.call_miss);
            }

            final String finalName = name;
            // Listeners are set on every bind, not at inflation, so a recycled row's listeners
            // capture this entry and position instead of the previous one.
            view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
                    buildContextMenu(finalName, history, i, contextMenu, view, contextMenuInfo);
                }
            });

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (history.getType() != 0) {
                        int type = history.getType();
                        // These types skip the network: the detail screen gets a Contact built
                        // from the entry's name, with its number as the user id and source 1.
                        if (type == 1 || type == 2 || type == 5) {
                            Contact contact = new Contact();
                            contact.setName(history.getName());
                            contact.setUserId(history.getNumber());
                            contact.setSource(1);
                            contactType = 3;

                            Intent intent = new Intent(context, ContactDetailActivity.class);
                            intent.putExtra("contact", contact);
                            intent.putExtra("contact_type", contactType);
                            context.startActivity(intent);
                        } else {
                            // The search text sent is the entry's phone number.
                            searchContact(history.getNumber());
                        }

                    }
                }

                // Builds the search URL from the stored base URL, falling back to the built-in
                // default, and appends the URI-encoded number, so "+84 123" is sent as
                // "%2B84%20123". The request runs on the shared Volley queue and ends in
                // onContactFound or onSearchError.
                private void searchContact(String phone) {
                    PrefsHelper helper = PrefsHelper.getInstance(context);
                    String baseUrl = helper.getString("com.milatro.softphone.url", "https://api.softphone.example");
                    final String baseUrlFinal = baseUrl + "/v1/contact?full_text_search=" + Uri.encode(phone);
                    RequestQueues.sharedQueue(context).add(new JsonObjectRequest(Request.Method.GET, baseUrlFinal, null,
                            jsonObject -> onContactFound(history, jsonObject),
                            requestError -> onSearchError(requestError)) {
                        @Override
                        public Map<String, String> getHeaders() {
                            // Volley calls this when it sends the request, so the token is read
                            // from PrefsHelper at that moment rather than when the URL was built.
                            Map<String, String> headers = new HashMap<>();
                            headers.put("X-MILATRO-AUTH", PrefsHelper.getInstance(HistoryAdapter.this.context).getString("com.milatro.softphone.authen_token", ""));
                            return headers;
                        }
                    });
                }

                private void onSearchError(VolleyError requestError) {
                    if (requestError.getMessage() != null) {
                        ChatUtils.showLongToast(context, requestError.getMessage());
                    }
                }

                // A reply counts as a success only when "r" is 0, and the contact is then read
                // from data.rows. A missing "r", data, rows or required row field throws
                // JSONException, which is printed, and no screen is opened.
                private void onContactFound(CallLogItem history, JSONObject res) {
                    try {
                        int r = res.getInt("r");
                        if (r == 0) {
                            JSONObject data = res.getJSONObject("data");
                            JSONArray rows = data.getJSONArray("rows");

                            if (rows.length() > 0) {
                                // Only the first row is used, even when the search matches several
                                // contacts.
                                JSONObject el = rows.getJSONObject(0);
                                Contact contact = new Contact();
                                contact.setSource(2);
                                contact.setId(el.getString("id"));
                                contact.setName(el.getString("name"));
                                contact.setAvatar(el.getString("avatar"));
                                contact.setContactType(el.getInt("contact_type"));
                                contact.setJobTitle(el.getString("job_title"));
                                contact.setCompanyName(el.getString("company_name"));
                                // The server value is in seconds; multiplying by 1000 gives
                                // milliseconds, so 1500 becomes 1500000.
                                contact.setCreated(el.getLong("created") * 1000);

                                // Phones and emails are optional and read with optJSONArray; only
                                // the first entry of each is copied, together with its
                                // fieldvalue_id.
                                JSONArray phones = el.optJSONArray("phones");
                                if (phones != null && phones.length() > 0) {
                                    JSONObject p = phones.getJSONObject(0);
                                    contact.setPhoneFieldId(p.getString("fieldvalue_id"));
                                    contact.setPhone(p.getString("value"));
                                }

                                JSONArray emails = el.optJSONArray("emails");
                                if (emails != null && emails.length() > 0) {
                                    JSONObject e = emails.getJSONObject(0);
                                    contact.setEmailFieldId(e.getString("fieldvalue_id"));
                                    contact.setEmail(e.getString("value"));
                                }
                                contactType = 2;
                                Intent intent = new Intent(context, ContactDetailActivity.class);
                                intent.putExtra("contact", contact);
                                intent.putExtra("contact_type", contactType);
                                context.startActivity(intent);
                            } else {
                                // A search with no match still opens the detail screen, built from
                                // the entry's own name and number with source 3 and contact_type
                                // 4.
                                Contact contact = new Contact();
                                contactType = 4;
                                contact.setName(history.getName());
                                contact.setPhone(history.getNumber());
                                contact.setSource(3);

                                Intent intent = new Intent(context, ContactDetailActivity.class);
                                intent.putExtra("contact", contact);
                                intent.putExtra("contact_type", contactType);
                                context.startActivity(intent);
                            }

                        } else {
                            String msg = res.optString("msg");
                            ChatUtils.showLongToast(context, msg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        return view;
    }

    /**
     * Only the menu item with id 0 deletes; every item returns true, which marks the click as
     * handled. The position is the one captured when the row was last bound, and
     * notifyDataSetChanged rebinds rows so it stays current after each deletion.
     */
    private boolean deleteHistory(MenuItem menuItem, CallLogItem history, int position, MenuItem menuItem1) {
        if (menuItem.getItemId() == 0) {
            AppState.sDataSink.deleteByPhoneNumber(history);
            // drop the header too when the removed row was the only one under it
            if (position > 0 && histories.get(position - 1).getType() == 0 && (position == histories.size() - 1 || histories.get(position + 1).getType() == 0)) {
                // The row is removed before its header because removing position - 1 first would
                // shift the row down one index. For [H1, A, H2], deleting A at 1 finds H1 before
                // it and H2 after it, leaving [H2]. The size check comes first, so deleting the
                // last row never reads past the end.
                histories.remove(position);
                histories.remove(position - 1);
            } else {
                histories.remove(position);
            }
            notifyDataSetChanged();
        }

        return true;
    }

    /**
     * Menu item ids are the indices into recent_options_menu, so id 0 is that array's first
     * string; every item routes to deleteHistory.
     */
    private void buildContextMenu(String name, final CallLogItem history, final int position, ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        contextMenu.setHeaderTitle(name);
        String[] menuItems = context.getResources().getStringArray(R.array.recent_options_menu);
        for (int i = 0; i < menuItems.length; i++) {
            final MenuItem item = contextMenu.add(0, i, i, menuItems[i]);
            item.setOnMenuItemClickListener(menuItem -> deleteHistory(item, history, position, menuItem));
        }
    }

    private class HistoryRowHolder {
        View historyView;
        View headerView;
        ImageView avatarView;
        ImageView callTypeIcon;
        TextView nameView;
        TextView timeView;
        TextView durationView;
        TextView headerText;
    }
}
