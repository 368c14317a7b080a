/*
 * RecyclerView adapter for the messages of the day. Each row is inflated from motd_item, and its
 * holder keeps the date and text views found once. Binding fills them from the message at that
 * position, with the date in the long date format.
 */
package ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.util.DateUtils;

import fi.solrato.mobiili.android.R;
import fi.solrato.mobiili.android.main.requests.Motds;

import java.util.List;

/**
 * Rows of the messages of the day: each message's date and text.
 */
public class MotdAdapter extends RecyclerView.Adapter<MotdAdapter.Holder> {
    private final List<Motds.Motd> motds;
    private final Context context;

    public MotdAdapter(List<Motds.Motd> motds, Context context) {
        // The list is kept by reference. Later changes to it show only after the adapter is
        // notified, as RecyclerView requires.
        this.motds = motds;
        this.context = context;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // only so that layout parameters resolve.
        return new Holder(LayoutInflater.from(context).inflate(R.layout.motd_item, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        Motds.Motd motd = motds.get(position);
        holder.date.setText(DateUtils.longDateFormat.format(motd.getDate()));
        holder.text.setText(motd.getText());
    }

    @Override
    public int getItemCount() {
        return motds.size();
    }

    /**
     * The holder looks up both views once, so binding does no view search.
     */
    static class Holder extends RecyclerView.ViewHolder {
        final TextView date;
        final TextView text;

        Holder(View itemView) {
            super(itemView);
            date = itemView.findViewById(R.id.motd_date);
            text = itemView.findViewById(R.id.motd_text);
        }
    }
}
