/*
 * Shows ParamResult name and value pairs in RecyclerView rows, one pair per row, filling the two
 * text views of the param_result_item layout.
 */
package com.example.par.modules.setting.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.par.R;

import java.util.List;

public class ParamResultAdapter extends RecyclerView.Adapter<ParamResultAdapter.ParamResultViewHolder> {
    /**
     * Held by reference, so changes to the caller's list show only after the caller notifies the
     * adapter.
     */
    private final List<ParamResult> items;

    /**
     * An immutable pair of display strings, set once in the constructor and read at bind time.
     */
    public static class ParamResult {
        private final String param;
        private final String value;
        public ParamResult(String param, String value) {
            this.param = param;
            this.value = value;
        }
        public String getParam() { return param; }
        public String getValue() { return value; }
    }

    public ParamResultAdapter(List<ParamResult> items) {
        this.items = items;
    }

    @Override
    public ParamResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.param_result_item, parent, false);
        return new ParamResultViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ParamResultViewHolder holder, int position) {
        // Rows hold no other state, so setting both texts fully rebinds a recycled holder.
        ParamResult item = items.get(position);
        holder.paramText.setText(item.getParam());
        holder.valueText.setText(item.getValue());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ParamResultViewHolder extends RecyclerView.ViewHolder {
        TextView paramText, valueText;
        ParamResultViewHolder(View itemView) {
            super(itemView);
            // Looked up once per inflated row and reused on every rebind.
            paramText = itemView.findViewById(R.id.param_text);
            valueText = itemView.findViewById(R.id.value_text);
        }
    }
}
