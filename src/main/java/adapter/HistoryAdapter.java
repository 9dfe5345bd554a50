/*
 * A RecyclerView adapter that shows measurement records as rows. setItems swaps the whole list and
 * redraws, onBindViewHolder fills one row from its record, and a tap on a row calls the subclass's
 * onItemClicked with that record's id. The adapter keeps its own list: setItems copies the given
 * elements into it, so later changes to the caller's list show only after another setItems.
 */
package adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.exatools.laserlevel.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import model.MeasurementRecord;

/**
 * The rows of the measurement history: tool icon, date, value in degrees and note. A tap gives
 * the row's measurement id.
 */
public abstract class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.Holder> {
    private final List<MeasurementRecord> items = new ArrayList<>();

    public abstract void onItemClicked(long id);

    /**
     * Replaces every row at once and signals one full change rather than per-row changes, so all
     * visible rows are bound again.
     */
    public void setItems(ArrayList measurements) {
        items.clear();
        items.addAll(measurements);
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_history, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        MeasurementRecord measurement = items.get(position);
        // Type 1 gets the laser icon, 2 the bubble icon, and any other value the clino icon.
        int icon = measurement.type == 1 ? R.drawable.laser_menu_img_log_small
                : measurement.type == 2 ? R.drawable.bubble_menu_img_log_small : R.drawable.clino_menu_img_log_small;
        holder.type.setImageResource(icon);
        holder.date.setText(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(new Date(measurement.dateMillis)));
        // One decimal in the device locale, e.g. an xValue of 1.24 gives "1.2°".
        String value = String.format(Locale.getDefault(), "%.1f°", measurement.xValue);
        // Type 1 rows show x only. Other rows add y unless yValue is -9999, which the code treats
        // as no y reading: x 1.24 and y 3.0 give "1.2°  3.0°".
        if (measurement.type != 1 && measurement.yValue != -9999) {
            value += String.format(Locale.getDefault(), "  %.1f°", measurement.yValue);
        }
        holder.value.setText(value);
        holder.note.setText(measurement.note);
        // The lambda captures this row's record, so a recycled holder gets a new listener for its
        // new record.
        holder.itemView.setOnClickListener(v -> onItemClicked(measurement.id));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class Holder extends RecyclerView.ViewHolder {
        final ImageView type;
        final TextView date;
        final TextView value;
        final TextView note;

        Holder(View view) {
            super(view);
            type = view.findViewById(R.id.history_type);
            date = view.findViewById(R.id.history_date);
            value = view.findViewById(R.id.history_value);
            note = view.findViewById(R.id.history_note);
        }
    }
}
