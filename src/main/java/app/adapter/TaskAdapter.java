/*
 * Lists tasks in swipeable rows whose hidden panel offers deletion. A SwipeBinder, set up with
 * setOpenOnlyOne(true), is given each row's swipe layout and a key, and saveState and restoreState
 * pass its state through a Bundle. Deleting goes through a confirmation dialog. On confirm, the
 * task is taken out of the list and the view at once while a DELETE request is sent, and the reply
 * only produces a toast.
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

import model.Task;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.JsonObjectRequest;
import app.http.RequestQueues;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private List<Task> tasks;
    private final SwipeBinder swipeBinder = new SwipeBinder();
    private LayoutInflater inflater;

    public TaskAdapter(Context context, List<Task> tasks) {
        this.context = context;
        this.tasks = tasks;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        swipeBinder.setOpenOnlyOne(true);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.contact_task_row, parent, false);
        return new TaskHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder h, int position) {
        TaskHolder holder = (TaskHolder) h;
        Task task = tasks.get(position);
        holder.agentText.setText(task.getAgentName());
        holder.timeText.setText(ChatUtils.formatRelativeTime(context, task.getCreated()));
        holder.subjectText.setText(task.getSubject());
        holder.detailText.setText(task.getContent());
        holder.dueDateText.setText(ChatUtils.formatRelativeTime(context, task.getDueDate()));
        holder.reminderText.setText(ChatUtils.formatRelativeTime(context, task.getReminder()));
        swipeBinder.bind(holder.swipeLayout, String.valueOf(task));
        holder.bindClickListeners(task);
    }

    @Override
    public int getItemCount() {
        return tasks.size();
    }

    /**
     * Pair this with restoreState, passing the same Bundle, so the binder's saved state survives
     * the host being recreated.
     */
    public void saveState(Bundle outState) {
        swipeBinder.saveStates(outState);
    }

    public void restoreState(Bundle inState) {
        swipeBinder.restoreStates(inState);
    }

    /**
     * Owns the row's views and its delete flow. Because it is an inner class, it can reach the
     * adapter's task list and context.
     */
    private class TaskHolder extends RecyclerView.ViewHolder {
        TextView agentText, timeText, subjectText, detailText, dueDateText, reminderText;
        private View frontView, deleteView;
        SwipeRevealLayout swipeLayout;

        public TaskHolder(View itemView) {
            super(itemView);
            swipeLayout = (SwipeRevealLayout) itemView.findViewById(R.id.swipe_layout);
            frontView = itemView.findViewById(R.id.v_front);
            deleteView = itemView.findViewById(R.id.v_delete);
            agentText = itemView.findViewById(R.id.tv_task_agent);
            timeText = itemView.findViewById(R.id.tv_task_time);
            subjectText = itemView.findViewById(R.id.tv_task_subject);
            detailText = itemView.findViewById(R.id.tv_task_detail);
            reminderText = itemView.findViewById(R.id.tv_task_remin);
            dueDateText = itemView.findViewById(R.id.tv_task_duedate);
        }

        private void doNothing(View v) {
        }

        public void bindClickListeners(Task task) {
            deleteView.setOnClickListener(v -> {
                showDeleteDialog(task, v);
            });
            frontView.setOnClickListener(v -> {
                doNothing(v);
            });
        }

        /**
         * The dialog is shown before its buttons get listeners. Both listeners are attached in
         * this same main-thread call, so they are in place before any click can be handled.
         */
        private void showDeleteDialog(Task task, View v) {
            View view = LayoutInflater.from(context).inflate(R.layout.popup_delete, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setView(view);

            TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
            Button btnOk = (Button) view.findViewById(R.id.btn_ok);
            Button btnCancel = (Button) view.findViewById(R.id.btn_cancel);
            tvTitle.setText(R.string.delete_task);

            TextView tvContent = (TextView) view.findViewById(R.id.tv_content);
            tvContent.setText(R.string.delete_task_confirm);

            AlertDialog dialog = builder.create();
            dialog.show();

            btnOk.setOnClickListener(vOK -> {
                onDeleteConfirmed(task, dialog, vOK);
            });
            btnCancel.setOnClickListener(vCancel -> {
                dismissDialog(dialog, vCancel);
            });
        }

        /**
         * Sends the request, then removes the task at the holder's current position without
         * waiting for the reply. A failed delete only shows a toast and does not put the task back
         * into the list.
         */
        private void onDeleteConfirmed(Task task, AlertDialog dialog, View vOK) {
            deleteTask(task.getId());
            tasks.remove(getAdapterPosition());
            TaskAdapter.this.notifyItemRemoved(getAdapterPosition());
            TaskAdapter.this.notifyDataSetChanged();
            dialog.dismiss();
        }

        private static void dismissDialog(AlertDialog dialog, View vCancel) {
            dialog.dismiss();
        }

        /**
         * Deletes by id at /v1/notecontact/ followed by the id and a trailing "?" with no query.
         * The queue and the auth header use the row's own context rather than the adapter's.
         */
        private void deleteTask(String id) {
            String url = PrefsHelper.getInstance(context).getString("com.milatro.softphone.url", "https://api.contactcenter.example") + "/v1/notecontact/" + id + "?";

            RequestQueue queue = RequestQueues.sharedQueue(itemView.getContext());
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.DELETE, url, null, (JSONObject response) -> {
                onDeleteSuccess(response);
            }, (VolleyError error) -> {
                onDeleteError(error);
            }) {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> params = new HashMap<>();
                    params.put("X-MILATRO-AUTH", PrefsHelper.getInstance(TaskHolder.this.itemView.getContext()).getString("com.milatro.softphone.authen_token", ""));
                    return params;
                }
            };
            queue.add(request);
        }

        private void onDeleteError(VolleyError error) {
            if (error.getMessage() != null) {
                ChatUtils.showLongToast(itemView.getContext(), error.getMessage());
            }
        }

        /**
         * An r of 0 shows the success message, and any other code shows the server's msg. A reply
         * without r is only printed, with no toast.
         */
        private void onDeleteSuccess(JSONObject json) {
            try {
                if (json.getInt("r") == 0) {
                    json.toString();
                    ChatUtils.showLongToastRes(itemView.getContext(), R.string.delete_task_success);
                } else {
                    ChatUtils.showLongToast(itemView.getContext(), json.optString("msg"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
