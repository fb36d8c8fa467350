package com.example.par.modules.main.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.example.par.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * List of top-level items plus one trailing "Add PFD" row. The "cri" row expands to show 15 RA
 * sub-items, R1 to R15. The order of both levels is kept in "pro_prefs".
 */
public class ProAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    // ---------------- Model Class ----------------
    private static final int TYPE_NORMAL = 0;
    private static final int TYPE_ADD_PFD = 1;

    public static class ProItem {
        public String id;
        public String mainText;
        public String subText;
        public boolean isSubItem;
        public String value;

        public ProItem(String id, String mainText, String subText, boolean isSubItem) {
            this.id = id;
            this.mainText = mainText;
            this.subText = subText;
            this.isSubItem = isSubItem;
            this.value = "--"; // default
        }

        public JSONObject toJson() throws JSONException {
            JSONObject obj = new JSONObject();
            obj.put("id", id);
            obj.put("mainText", mainText);
            obj.put("subText", subText);
            obj.put("isSubItem", isSubItem);
            return obj;
        }

        public static ProItem fromJson(JSONObject obj) throws JSONException {
            return new ProItem(
                    obj.getString("id"),
                    obj.getString("mainText"),
                    obj.optString("subText", ""),
                    obj.getBoolean("isSubItem")
            );
        }
    }

    // ---------------- Adapter Fields ----------------
    private final List<ProItem> items;
    private final int itemHeightPx;
    private final List<ProItem> raSubItems;
    private final Context context;
    private final String mode;
    private boolean isRaExpanded = false;

    // AddPFD button
    private final Runnable onAddClicked;
    private boolean deleteMode = false;

    public ProAdapter(Context context, List<ProItem> items, int totalHeightPx, String mode, Runnable onAddClicked) {
        this.context = context;
        this.items = items;
        this.mode = mode;
        // Each row is 1/12 of the given height. For example, 1200px gives 100px rows.
        this.itemHeightPx = totalHeightPx / 12;
        this.onAddClicked = onAddClicked;

        // ---------- Prepare RA subitems ----------
        raSubItems = new ArrayList<>();
        for (int i = 1; i <= 15; i++) {
            raSubItems.add(new ProItem("ra" + i, "R" + i, "", true));
        }

        // ---------- Restore saved RA sub-items order ----------
        try {
            SharedPreferences prefs = context.getSharedPreferences("pro_prefs", Context.MODE_PRIVATE);
            String savedRaStr = prefs.getString("order_ra_subitems", null);
            // Rebuilds the sub-item order from the saved ids. Unknown ids are dropped, and any of
            // ra1 to ra15 not in the saved list are appended, so all 15 are always present exactly
            // once. Corrupt JSON leaves the default order.
            if (savedRaStr != null) {
                JSONArray savedRaArr = new JSONArray(savedRaStr);
                List<ProItem> ordered = new ArrayList<>();
                for (int j = 0; j < savedRaArr.length(); j++) {
                    String id = savedRaArr.getString(j);
                    for (ProItem sub : raSubItems) {
                        if (sub.id.equals(id)) {
                            ordered.add(sub);
                            break;
                        }
                    }
                }
                // Add missing subitems at end
                for (ProItem sub : raSubItems) {
                    boolean exists = false;
                    for (ProItem o : ordered) if (o.id.equals(sub.id)) { exists = true; break; }
                    if (!exists) ordered.add(sub);
                }
                raSubItems.clear();
                raSubItems.addAll(ordered);
            }
        } catch (Exception ignored) {}
    }

    public ProAdapter(Context context, List<ProItem> items, int totalHeightPx, String mode) {
        this(context, items, totalHeightPx, mode, null);
    }

    @Override
    public int getItemViewType(int position) {
        // LAST extra item = Add PFD button
        if (position == items.size()) {
            return TYPE_ADD_PFD;
        }
        return TYPE_NORMAL;
    }

    // ---------------- ViewHolders ----------------
    static class ProViewHolder extends RecyclerView.ViewHolder {
        TextView mainText, subText, valueView;
        View dragHandle;

        ProViewHolder(@NonNull View itemView) {
            super(itemView);
            mainText = itemView.findViewById(R.id.itemMainText);
            subText = itemView.findViewById(R.id.itemSubText);
            valueView = itemView.findViewById(R.id.itemValue);
            dragHandle = itemView.findViewById(R.id.dragHandle);
        }
    }

    static class AddPfdViewHolder extends RecyclerView.ViewHolder {
        TextView textAdd;

        AddPfdViewHolder(@NonNull View itemView) {
            super(itemView);
            textAdd = itemView.findViewById(R.id.text_add_new);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        if (viewType == TYPE_ADD_PFD) {
            View view = inflater.inflate(R.layout.item_add_pfd_measurement, parent, false);
            return new AddPfdViewHolder(view);
        }

        View view = inflater.inflate(R.layout.pro_recycleview_item, parent, false);
        return new ProViewHolder(view);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // ---------------- Normal Item ----------------
        if (holder instanceof ProViewHolder) {

            ProItem item = items.get(position);
            ProViewHolder vh = (ProViewHolder) holder;

            vh.mainText.setText(item.mainText);
            vh.subText.setText(item.subText);
            vh.valueView.setText(item.value);

            // ---------- Fit text ----------
            vh.mainText.post(() -> {
                // Main text is set to 20% of the measured row height. post() is used because the
                // height is 0 until layout.
                float textSize = vh.itemView.getHeight() * 2f / 10f;
                vh.mainText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            });

            // ---------- Set dynamic height ----------
            ViewGroup.LayoutParams params = vh.itemView.getLayoutParams();
            params.height = itemHeightPx;
            vh.itemView.setLayoutParams(params);

            // ---------- RA Expand ----------
            if (!item.isSubItem && "cri".equals(item.id)) {
                vh.itemView.setOnClickListener(v -> {
                    int p = vh.getAdapterPosition();
                    if (p == RecyclerView.NO_POSITION) return;

                    // These inserts and removals assume the sub-items sit right after the header
                    // row at p. If isRaExpanded goes out of step with the list, the notify ranges
                    // are wrong.
                    if (isRaExpanded) {
                        items.removeAll(raSubItems);
                        notifyItemRangeRemoved(p + 1, raSubItems.size());
                    } else {
                        items.addAll(p + 1, raSubItems);
                        notifyItemRangeInserted(p + 1, raSubItems.size());
                    }

                    isRaExpanded = !isRaExpanded;
                });
            } else {
                vh.itemView.setOnClickListener(null);
            }

        }

        // ---------------- Add PFD Button ----------------
        else if (holder instanceof AddPfdViewHolder) {

            AddPfdViewHolder btn = (AddPfdViewHolder) holder;
            if (deleteMode) {
                btn.textAdd.setText("Drag To Delete"); // Change text to the delete hint
            } else {
                btn.textAdd.setText("+ Add PFD Measurement");
            }

            btn.itemView.setOnClickListener(v -> {
                if (!deleteMode && onAddClicked != null) {
                    onAddClicked.run();
                }
            });

            // Re-apply height forcing for safety
            ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
            if (params != null) {
                params.height = itemHeightPx;
                holder.itemView.setLayoutParams(params);
            }
        }

    }

    @Override
    public int getItemCount() {
        // +1 => Add PFD button
        return items.size() + 1;
    }

    public void setDeleteMode(boolean deleteMode) {
        if (this.deleteMode == deleteMode) return;
        this.deleteMode = deleteMode;
        // Only the button row depends on delete mode, so only that row is rebound.
        notifyItemChanged(items.size());
    }

    public void deleteItem(int position) {
        if (position >= 0 && position < items.size()) {
            ProItem item = items.get(position);
            // Only allow deleting custom PFD items (starting with pfd_custom_)
            if (item.id != null && item.id.startsWith("pfd_custom_")) {
                items.remove(position);
                notifyItemRemoved(position);
                saveOrder();
            }
        }
    }

    /**
     * Returns false to reject a drag step. The list changes only when this returns true.
     */
    public boolean moveItem(int fromPos, int toPos) {
        if (fromPos < 0 || toPos < 0 || fromPos >= items.size() || toPos >= items.size()) return false;

        // ---------- Main RA sub-items reordering ----------
        // Allow dragging R. CRI (top-level) up/down even when expanded.
        ProItem moving = items.get(fromPos);
        // While expanded, dragging the header moves the whole block of header plus sub-items by
        // one row. It does this by moving the neighbouring row to the other side of the block.
        if (!moving.isSubItem && "cri".equals(moving.id) && isRaExpanded) {
            // Move the top-level R. CRI row up/down by swapping with its prev/next item
            int delta = toPos - fromPos;
            if (delta == 0) return false;

            int subStart = fromPos + 1;
            int subEnd = subStart + raSubItems.size() - 1; // last R. subitem index (current)

            // Clamp in case list changed
            if (subEnd >= items.size()) subEnd = items.size() - 1;

            if (delta > 0) {
                // Move down by swapping with the item below the RA block
                int swapIndex = subEnd + 1;
                if (swapIndex >= items.size()) return false;
                ProItem below = items.remove(swapIndex);
                // The row from below is inserted above the header, which shifts the whole block
                // down by one.
                items.add(fromPos, below);
            } else {
                // Move up by swapping with the item above the RA header
                int swapIndex = fromPos - 1;
                if (swapIndex < 0) return false;
                ProItem above = items.remove(swapIndex);
                // The RA block shifted up by 1, so subEnd now lies just past it
                items.add(subEnd, above);
            }
            // A block move shifts many positions, so a single notifyItemMoved cannot describe it.
            notifyDataSetChanged();
            return true;
        }

        ProItem movingState = items.get(fromPos);
        ProItem targetState = items.get(toPos);

        // Find the relative position of "R. CRI" so we can treat sub-items as a movable group
        int raIndex = -1;
        for (int i = 0; i < items.size(); i++) {
            ProItem it = items.get(i);
            if (!it.isSubItem && "cri".equals(it.id)) {
                raIndex = i;
                break;
            }
        }

        // When collapsed, sub-items are absent from the list, so any top-level reorder is allowed.
        if (!isRaExpanded) {
            // When collapsed, sub-items are NOT in the main list.
            // Only allow reordering of top-level items
            if (movingState.isSubItem || targetState.isSubItem) return false;
            ProItem movedItem = items.remove(fromPos);
            items.add(toPos, movedItem);
            notifyItemMoved(fromPos, toPos);
            return true;
        }

        if (raIndex == -1) {
            // Fallback: without R. CRI there is no group to protect, so move freely
            ProItem movedItem = items.remove(fromPos);
            items.add(toPos, movedItem);
            notifyItemMoved(fromPos, toPos);
            return true;
        }

        int subStartPosNew = raIndex + 1; // immediately after R. CRI
        int subEndPosNew = subStartPosNew + raSubItems.size() - 1;

        // This assumes the sub-items start directly after the header. If they do not, the region
        // check below would be wrong.
        if (subStartPosNew >= items.size()) return false; // structure broken

        // Clamp end to current list length (defensive)
        if (subEndPosNew >= items.size()) subEndPosNew = items.size() - 1;

        // Allow free reordering inside the sub-items region only.
        // Block dragging across the RA boundary to keep "grouped drag" behavior intact.
        boolean movingIsSub = movingState.isSubItem;
        boolean targetIsSub = targetState.isSubItem;

        // If user drags a sub-item outside the sub-items region, ignore
        if (movingIsSub && (toPos < subStartPosNew || toPos > subEndPosNew)) return false;

        // If user drags a top-level item into the sub-items region, ignore. A row from above the
        // header leaves its place first, which lifts the header and its sub-items by one row.
        int lift = fromPos < raIndex ? 1 : 0;
        if (!movingIsSub && (toPos >= subStartPosNew - lift && toPos <= subEndPosNew - lift)) return false;

        ProItem movedItem = items.remove(fromPos);
        items.add(toPos, movedItem);
        notifyItemMoved(fromPos, toPos);

        // When expanded, update raSubItems to the current contiguous sub-items block for consistent expand/collapse behavior;
        // a top-level row moved across the block shifts it by one, so the whole list is read.
        if (isRaExpanded) {
            raSubItems.clear();
            for (int i = 0; i < items.size(); i++) {
                ProItem it = items.get(i);
                if (it.isSubItem) {
                    raSubItems.add(it);
                }
            }
        }

        return true;
    }


    // ---------------- Public methods ----------------
    public List<ProItem> getItems() {
        return items;
    }

    public void updateValue(String id, String newValue, RecyclerView recyclerView) {
        // Update main items
        for (int i = 0; i < items.size(); i++) {
            ProItem item = items.get(i);
            // Only the first match is updated. A visible holder is patched directly, avoiding a
            // full rebind and its text-fit post.
            if (item.id.equals(id)) {
                item.value = newValue;

                RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(i);
                if (holder instanceof ProViewHolder) {
                    ((ProViewHolder) holder).valueView.setText(newValue);
                } else {
                    notifyItemChanged(i);
                }
                return;
            }
        }

        // Update RA sub-items
        for (ProItem sub : raSubItems) {
            if (sub.id.equals(id)) {
                sub.value = newValue;
                break;
            }
        }
    }

    // ---------------- RA Sub-item logic ----------------
    public void saveOrder() {
        JSONArray jsonArray = new JSONArray();
        try {
            // Save only top-level main items (exclude sub-items)
            for (ProItem item : items) {
                if (!item.isSubItem) {
                    jsonArray.put(item.toJson());
                }
            }

            // Save RA sub-items order
            JSONArray raArray = new JSONArray();
            for (ProItem sub : raSubItems) {
                raArray.put(sub.id);
            }

            SharedPreferences prefs = context.getSharedPreferences("pro_prefs", Context.MODE_PRIVATE);
            prefs.edit()
                    .putString("order_shared_pro", jsonArray.toString())
                    .putString("order_ra_subitems", raArray.toString())
                    .apply();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Item values are not stored, so restored items show "--". Bad JSON keeps the items parsed so
     * far. An empty list means nothing was saved.
     */
    public static List<ProItem> loadOrder(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("pro_prefs", Context.MODE_PRIVATE);
        String orderStr = prefs.getString("order_shared_pro", null);
        List<ProItem> items = new ArrayList<>();
        if (orderStr != null) {
            try {
                JSONArray jsonArray = new JSONArray(orderStr);
                for (int i = 0; i < jsonArray.length(); i++) {
                    ProItem item = ProItem.fromJson(jsonArray.getJSONObject(i));
                    items.add(item);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return items;
    }
}
