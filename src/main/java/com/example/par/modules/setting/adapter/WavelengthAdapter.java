/*
 * Renders a RecyclerView over a caller-owned list of WavelengthItem. Each position below the list
 * size is a data row, and the position equal to it is the Add row; getItemViewType picks the
 * layout and holder from that comparison. Binding fills in the name and range and wires the edit,
 * delete and Add taps to the callbacks given at construction. updateItem and removeItem change the
 * shared list first and then notify, so the list and the adapter stay in step.
 */
package com.example.par.modules.setting.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.example.par.R;
import com.example.par.modules.setting.datamodel.WavelengthItem;

import java.util.List;

/**
 * Wavelength ranges, one row each, plus one trailing "Add" row. Built-in rows show neither edit
 * nor delete. The list is held by reference, so the caller's additions are seen here.
 */
public class WavelengthAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View types returned by getItemViewType and read back in onCreateViewHolder.
     */
    private static final int TYPE_NORMAL = 0;
    private static final int TYPE_ADD = 1;

    /**
     * Called from the edit and delete buttons, which only non-default rows show; position is the
     * one the row was last bound at.
     */
    public interface OnItemActionListener {
        void onEdit(int position, WavelengthItem item);
        void onDelete(int position, WavelengthItem item);
    }

    private final List<WavelengthItem> items;
    /**
     * May be null, in which case tapping the Add row does nothing.
     */
    private final Runnable onAdd;
    private final OnItemActionListener listener;

    public WavelengthAdapter(List<WavelengthItem> items, Runnable onAdd, OnItemActionListener listener) {
        this.items = items;
        this.onAdd = onAdd;
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // The extra last position is the Add row.
        return position == items.size() ? TYPE_ADD : TYPE_NORMAL;
    }

    static class WavelengthViewHolder extends RecyclerView.ViewHolder {
        TextView name, range;
        View edit, delete;
        WavelengthViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.text_wavelength_name);
            range = itemView.findViewById(R.id.text_wavelength_range);
            edit = itemView.findViewById(R.id.btn_edit);
            delete = itemView.findViewById(R.id.btn_delete);
        }
    }

    static class AddViewHolder extends RecyclerView.ViewHolder {
        TextView textAdd;
        AddViewHolder(View itemView) {
            super(itemView);
            textAdd = itemView.findViewById(R.id.text_add_new);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_ADD) {
            return new AddViewHolder(inflater.inflate(R.layout.item_add_new_wavelength, parent, false));
        }
        return new WavelengthViewHolder(inflater.inflate(R.layout.item_wavelength, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof AddViewHolder) {
            holder.itemView.setOnClickListener(v -> {
                if (onAdd != null) onAdd.run();
            });
            return;
        }
        // The cast holds because only two holder types are created, and the Add row has already
        // returned above.
        WavelengthViewHolder h = (WavelengthViewHolder) holder;
        WavelengthItem item = items.get(position);
        h.name.setText(item.getName());
        h.range.setText(item.getRange());
        // Visibility is set on every bind because holders are recycled: a holder that last showed
        // a default row would otherwise keep its buttons hidden.
        int actionVisibility = item.isDefault() ? View.GONE : View.VISIBLE;
        h.edit.setVisibility(actionVisibility);
        h.delete.setVisibility(actionVisibility);
        h.edit.setOnClickListener(v -> {
            if (listener != null) listener.onEdit(position, item);
        });
        h.delete.setOnClickListener(v -> {
            if (listener != null) listener.onDelete(position, item);
        });
    }

    @Override
    public int getItemCount() {
        // The Add row is always counted, so an empty list still shows one row.
        return items.size() + 1;
    }

    /**
     * position must lie within the list; the new item replaces the old entry and only that row is
     * rebound.
     */
    public void updateItem(int position, WavelengthItem item) {
        items.set(position, item);
        notifyItemChanged(position);
    }

    /**
     * Example: with five items plus the Add row, removing position 2 leaves four items. The range
     * notified below is then 4 + 1 − 2 = 3 rows, positions 2 to 4, the last being the Add row.
     */
    public void removeItem(int position) {
        items.remove(position);
        notifyItemRemoved(position);
        // Later rows move up, so their bound positions are refreshed too.
        notifyItemRangeChanged(position, items.size() + 1 - position);
    }
}
