/*
 * Lists files and folders in RecyclerView rows of a fixed pixel height. A folder row shows how
 * many direct entries it has and the earliest and latest modification time among them. A .txt row
 * shows PPFD, PAR and PFD values scanned from its text, and any other file is marked unknown. In
 * selection mode, row taps, checkbox taps, selectAll and clearSelection all edit one shared set of
 * selected files and then notify the selection listener; outside it, taps go to the item listener.
 * The delete icon asks for confirmation, deletes on disk, and drops the row and its selection
 * entry once the file is gone.
 */
package com.example.par.modules.setting.adapter;

import android.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.example.par.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class FileAdapter extends RecyclerView.Adapter<FileAdapter.ViewHolder> {
    /**
     * The caller's list, held by reference; confirmed deletions remove entries from it, so the
     * caller sees the shorter list.
     */
    private final List<File> fileList;
    private final OnItemClickListener listener;
    /**
     * Row height in pixels, applied to every row created in onCreateViewHolder.
     */
    private final int itemHeight;
    /**
     * File equality compares paths, so a separately built File for the same path counts as
     * selected.
     */
    private final Set<File> selectedFiles = new HashSet<>();
    /**
     * Decides what a row tap does and whether checkboxes are visible; turning it off through
     * setSelectionMode also empties the selection.
     */
    private boolean selectionMode = false;
    private OnSelectionChangeListener selectionChangeListener;

    public interface OnItemClickListener {
        void onItemClick(File file);
    }

    /**
     * Holds the views of one row, found once when the row is inflated and reused on every rebind.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView fileIcon, fileName, fileInfo, fileTimeStart, fileTimeEnd;
        CheckBox checkBox;
        ImageView deleteIcon;
        ViewHolder(View itemView) {
            super(itemView);
            fileName = itemView.findViewById(R.id.file_name);
            fileInfo = itemView.findViewById(R.id.file_info);
            fileTimeStart = itemView.findViewById(R.id.file_time_start);
            fileTimeEnd = itemView.findViewById(R.id.file_time_end);
            checkBox = itemView.findViewById(R.id.file_checkbox);
            deleteIcon = itemView.findViewById(R.id.delete_icon);
        }
    }

    public FileAdapter(List<File> fileList, OnItemClickListener listener, int itemHeight) {
        this.fileList = fileList;
        this.listener = listener;
        this.itemHeight = itemHeight;
    }

    public void setOnSelectionChangeListener(OnSelectionChangeListener listener) {
        this.selectionChangeListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_folder, parent, false);
        // 動態設置高度
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight));
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        File file = fileList.get(position);
        holder.fileName.setText(file.getName());
        // Formats as year/month/day hour:minute in the device locale, and is built once per bind
        // for use in all branches.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());
        String timeStr = fmt.format(new Date(file.lastModified()));
        if (file.isDirectory()) {
            // listFiles returns null for an unreadable folder, which is shown as zero items with
            // dash times.
            File[] files = file.listFiles();
            int itemCount = files != null ? files.length : 0;
            String label = "Items: ";
            String valueStr = String.valueOf(itemCount);
            SpannableStringBuilder ssb = new SpannableStringBuilder();
            int color = ContextCompat.getColor(holder.itemView.getContext(), R.color.par_green);
            ssb.append(label).append(valueStr);
            // Only the number is coloured: for "Items: 3" the span runs from 7, the label length,
            // to 8.
            ssb.setSpan(new ForegroundColorSpan(color), label.length(), ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.fileInfo.setText(ssb);
            // 取所有檔案的 lastModified
            if (files != null && files.length > 0) {
                // Only direct children are scanned, not nested ones; with children modified at 100
                // and 300 ms the row shows 100 as start and 300 as end.
                long minTime = Long.MAX_VALUE, maxTime = 0;
                for (File f : files) {
                    long t = f.lastModified();
                    if (t < minTime) minTime = t;
                    if (t > maxTime) maxTime = t;
                }
                holder.fileTimeStart.setText("Start Time: " + fmt.format(new Date(minTime)));
                holder.fileTimeEnd.setText("End Time:   " + fmt.format(new Date(maxTime)));
            } else {
                holder.fileTimeStart.setText("Start Time: -");
                holder.fileTimeEnd.setText("End Time:   -");
            }
        } else {
            // The extension check is case-insensitive, so a name ending in ".TXT" is parsed too.
            if (file.isFile() && file.getName().toLowerCase().endsWith(".txt")) {
                // 解析 PPFD, PAR, PFD
                String ppfd = null, par = null, pfd = null;
                // The file is read on every bind, stopping at the end of the file or as soon as
                // all three values are found.
                try (BufferedReader br = new BufferedReader(new FileReader(file))) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        line = line.trim();
                        // Each value comes from the first line that matches, and later lines
                        // cannot replace it; the number after the keyword is captured, so "PPFD:
                        // 512.5 umol" gives "512.5".
                        if (ppfd == null && line.matches(".*PPFD[^\\d]*(\\d+(\\.\\d+)?).*")) {
                            ppfd = line.replaceAll(".*PPFD[^\\d]*(\\d+(\\.\\d+)?).*", "$1");
                        }
                        if (par == null && line.matches(".*PAR[^\\d]*(\\d+(\\.\\d+)?).*")) {
                            par = line.replaceAll(".*PAR[^\\d]*(\\d+(\\.\\d+)?).*", "$1");
                        }
                        // PFD 需為獨立單字（不匹配 PPFD）
                        if (pfd == null && line.matches(".*\\bPFD\\b[^\\d]*(\\d+(\\.\\d+)?).*")) {
                            pfd = line.replaceAll(".*\\bPFD\\b[^\\d]*(\\d+(\\.\\d+)?).*", "$1");
                        }
                        if (ppfd != null && par != null && pfd != null) break;
                    }
                } catch (IOException ignored) {}
                // 組字串
                SpannableStringBuilder ssb = new SpannableStringBuilder();
                int color = ContextCompat.getColor(holder.itemView.getContext(), R.color.par_green);
                // Spans are offset by the current builder length: with PPFD "512" the span covers
                // 6 to 9, and the PAR label then starts at 11, after the two trailing spaces.
                if (ppfd != null) {
                    String label = "PPFD: ";
                    int start = ssb.length();
                    ssb.append(label).append(ppfd).append("  ");
                    ssb.setSpan(new ForegroundColorSpan(color), start+label.length(), start+label.length()+ppfd.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (par != null) {
                    String label = "PAR: ";
                    int start = ssb.length();
                    ssb.append(label).append(par).append("  ");
                    ssb.setSpan(new ForegroundColorSpan(color), start+label.length(), start+label.length()+par.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (pfd != null) {
                    String label = "PFD MAX: ";
                    int start = ssb.length();
                    ssb.append(label).append(pfd).append("  ");
                    ssb.setSpan(new ForegroundColorSpan(color), start+label.length(), start+label.length()+pfd.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                // When none of the three values is found, the info line ends up empty.
                holder.fileInfo.setText(ssb);
                holder.fileTimeStart.setText("Start Time: " + timeStr);
                // A single file has one modification time, so start and end show the same value.
                holder.fileTimeEnd.setText("End Time: " + timeStr);
            } else {
                holder.fileInfo.setText("Unknown file");
                holder.fileTimeStart.setText("Start Time: " + timeStr);
                holder.fileTimeEnd.setText("End Time: " + timeStr);
            }
        }
        // Both are reset on every bind because holders are recycled between files.
        holder.checkBox.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
        holder.checkBox.setChecked(selectedFiles.contains(file));

        // Toggles membership and this holder's checkbox directly, without a rebind.
        holder.itemView.setOnClickListener(v -> {
            if (selectionMode) {
                if (selectedFiles.contains(file)) {
                    selectedFiles.remove(file);
                    holder.checkBox.setChecked(false);
                } else {
                    selectedFiles.add(file);
                    holder.checkBox.setChecked(true);
                }
                if (selectionChangeListener != null) selectionChangeListener.onSelectionChanged();
            } else {
                // listener is used without a null check, so it must be non-null whenever selection
                // mode is off.
                listener.onItemClick(file);
            }
        });

        // The CheckBox has already flipped its own state when this runs, so isChecked gives the
        // new state to copy into the set.
        holder.checkBox.setOnClickListener(v -> {
            if (selectionMode) {
                if (holder.checkBox.isChecked()) {
                    selectedFiles.add(file);
                } else {
                    selectedFiles.remove(file);
                }
                if (selectionChangeListener != null) selectionChangeListener.onSelectionChanged();
            }
        });

        // 刪除 icon 點擊
        holder.deleteIcon.setOnClickListener(v -> {
            new AlertDialog.Builder(holder.itemView.getContext())
                    .setTitle("Delete File")
                    .setMessage("Are you sure you want to delete " + file.getName() + "?")
                    .setPositiveButton("Delete", (dialog, which) -> {
                        // 刪除檔案或資料夾
                        if (file.isDirectory()) {
                            deleteRecursive(file);
                        } else {
                            // The return value of delete is ignored here; the exists check after
                            // it decides whether the row is removed.
                            file.delete();
                        }
                        // The position is read at confirm time, not bind time, because earlier
                        // deletions may have shifted the rows. The row is removed, and the entry
                        // leaves the selection, only once the delete on disk succeeded.
                        int pos = holder.getAdapterPosition();
                        if (pos != RecyclerView.NO_POSITION && !file.exists()) {
                            fileList.remove(pos);
                            notifyItemRemoved(pos);
                            selectedFiles.remove(file);
                            if (selectionChangeListener != null) selectionChangeListener.onSelectionChanged();
                        }
                    })
                    .setNegativeButton("Cancel", null)
                    .show();
        });
    }

    // 遞迴刪除資料夾
    private void deleteRecursive(File file) {
        // Children are deleted before their parent because File.delete removes only empty
        // directories; when listFiles returns null, the directory itself is still tried.
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) deleteRecursive(child);
            }
        }
        file.delete();
    }

    @Override
    public int getItemCount() { return fileList.size(); }

    /**
     * notifyDataSetChanged rebinds every row so the checkboxes appear or disappear.
     */
    public void setSelectionMode(boolean enabled) {
        selectionMode = enabled;
        if (!enabled) selectedFiles.clear();
        notifyDataSetChanged();
    }
    public boolean isSelectionMode() { return selectionMode; }
    /**
     * Returns the live set, not a copy, so callers see later changes, and edits made through it
     * change the adapter's selection.
     */
    public Set<File> getSelectedFiles() { return selectedFiles; }
    /**
     * Selects every entry in fileList whether or not selection mode is on, then rebinds all rows
     * so the checkboxes show the new state.
     */
    public void selectAll() {
        selectedFiles.clear();
        selectedFiles.addAll(fileList);
        notifyDataSetChanged();
        if (selectionChangeListener != null) selectionChangeListener.onSelectionChanged();
    }
    /**
     * Empties the selection but leaves selection mode as it is.
     */
    public void clearSelection() {
        selectedFiles.clear();
        notifyDataSetChanged();
        if (selectionChangeListener != null) selectionChangeListener.onSelectionChanged();
    }

    public interface OnSelectionChangeListener { void onSelectionChanged(); }

    /**
     * Runs a keyword scan like the one in onBindViewHolder but builds plain text: PPFD 512 and PAR
     * 300 with no PFD give "PPFD:512  PAR:300" once the trailing spaces are trimmed, and no match
     * at all gives "No PPFD/PAR info".
     */
    private String extractPreviewInfo(File file) {
        String ppfd = null, par = null, pfd = null;
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = br.readLine()) != null) {
                line = line.trim();
                if (ppfd == null && line.matches(".*PPFD[^\\d]*(\\d+(\\.\\d+)?).*")) {
                    ppfd = line.replaceAll(".*PPFD[^\\d]*(\\d+(\\.\\d+)?).*", "$1");
                }
                if (par == null && line.matches(".*PAR[^\\d]*(\\d+(\\.\\d+)?).*")) {
                    par = line.replaceAll(".*PAR[^\\d]*(\\d+(\\.\\d+)?).*", "$1");
                }
                if (pfd == null && line.matches(".*PFD[^\\d]*(\\d+(\\.\\d+)?).*")) {
                    pfd = line.replaceAll(".*PFD[^\\d]*(\\d+(\\.\\d+)?).*", "$1");
                }
                if (ppfd != null && par != null && pfd != null) break;
            }
        } catch (IOException ignored) {}
        StringBuilder sb = new StringBuilder();
        if (ppfd != null) sb.append("PPFD:").append(ppfd).append("  ");
        if (par != null) sb.append("PAR:").append(par).append("  ");
        if (pfd != null) sb.append("PFD:").append(pfd);
        return sb.length() > 0 ? sb.toString().trim() : "No PPFD/PAR info";
    }
}
