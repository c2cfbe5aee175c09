/*
 * Binds a list of Company objects to a RecyclerView, one company_row per entry. onBindViewHolder
 * shows each name, and shows the about text only when it holds real content, hiding that view
 * otherwise. Each holder installs a single click listener when it is created. The listener reports
 * the tapped view and its current adapter position to the ViewStateListener, always passing false
 * as the third argument.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.media.ViewStateListener;

import com.milatro.stringeex.R;

import java.util.List;

import model.Company;

public class CompanyAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<Company> companies;
    private ViewStateListener clickListener;

    public CompanyAdapter(Context context, List<Company> companies, ViewStateListener clickListener) {
        this.context = context;
        this.companies = companies;
        LayoutInflater layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.clickListener = clickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (layoutInflater == null) {
            return null;
        }
        View itemView = layoutInflater.inflate(R.layout.company_row, parent, false);
        return new CompanyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final Company company = this.companies.get(position);
        CompanyViewHolder companyHolder = (CompanyViewHolder) holder;
        companyHolder.nameView.setText(company.getName());

        String about = company.getAbout();
        // The about view is hidden when the text is null, empty, or the word "null" in any case,
        // such as "NULL". GONE frees the row space, and the explicit VISIBLE undoes that on a
        // recycled holder.
        if (about != null && about.length() > 0 && !about.equalsIgnoreCase("null")) {
            companyHolder.aboutView.setVisibility(View.VISIBLE);
            companyHolder.aboutView.setText(about);
        } else {
            companyHolder.aboutView.setVisibility(View.GONE);
        }

    }

    @Override
    public int getItemCount() {
        return this.companies.size();
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    private class CompanyViewHolder extends RecyclerView.ViewHolder {

        TextView nameView;
        TextView aboutView;

        public CompanyViewHolder(final View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.tv_name);
            aboutView = (TextView) itemView.findViewById(R.id.tv_about);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is looked up at click time rather than captured at bind time,
                    // so it follows later moves. It can be RecyclerView.NO_POSITION (-1) during a
                    // pending removal and is passed on unchanged.
                    int position = getAdapterPosition();
                    clickListener.onViewStateChanged(view, position, false);
                }
            });
        }
    }
}
