/*
 * Browses a folder tree under the public Documents directory at PAR/Store/Data, lets the user
 * create and delete folders and files there, and previews a .txt file as a parameter list plus a
 * spectrum line chart. loadFiles rebuilds the list for the base folder or a relative subfolder,
 * records currentFolder and inSubFolder, and rearranges the toolbar buttons to suit the level.
 * openTxtFile parses the file with parseTxtFile, replaces the list's adapter with parameter rows,
 * plots resampled spectrum points and sets inFilePreview. onReturnPressed unwinds in a fixed
 * order: preview first, then subfolder, and only then pops this fragment. Row heights come from
 * one sixth of fileLayout's measured height, so the first load is posted until layout has run.
 */
package com.example.par.modules.setting.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.par.R;
import com.example.par.components.charts.SpecturmChart;
import com.example.par.modules.main.contract.DeviceStatus;
import com.example.par.modules.main.view.MainActivity;
import com.example.par.modules.parmaps.view.ParMapsFragment;
import com.example.par.modules.setting.adapter.FileAdapter;
import com.example.par.modules.setting.adapter.ParamResultAdapter;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FileManagementFragment extends Fragment {

    /**
     * Container whose LinearLayout params carry the list's weight when setLayoutWeight splits
     * space between the list and the chart.
     */
    private LinearLayout folderRecyclerLayout;
    /**
     * True while the list shows a folder below the base. loadFiles sets it from its argument, and
     * the return paths clear it; the choose button reads it to pick between selection mode and
     * select-all.
     */
    private boolean inSubFolder = false;
    private TextView parameterTextView, resultTextView;
    private RecyclerView fileRecycler;
    private TextView tvFileWavelengthValue, tvFileRelativeSpectrumValue;
    private View fileLayout;
    private View addFileBtn, closeBtn, deleteFileBtn, chooseBtn, deleteFileFileBtn, openFileBtn, returnFolderListBtn;
    private LinearLayout spectrumChartLayout;
    private FileAdapter fileAdapter;
    /**
     * Recomputed on every loadFiles: true only when the listed folder has at least one entry and
     * every entry is a non-directory whose name ends in .txt, ignoring case.
     */
    private boolean onlyTxt = false;
    private SpecturmChart filespectrumChart;
    /**
     * Folder most recently passed through loadFiles; onReturnPressed turns it back into a relative
     * path so that leaving a preview reopens the same folder.
     */
    private File currentFolder = null;
    /**
     * Set by openTxtFile and cleared by either return path; while true, the return button closes
     * the preview instead of leaving the folder.
     */
    private boolean inFilePreview = false;
    /**
     * Receives the entries that no longer exist after a confirmed delete, which can be fewer than
     * were selected.
     */
    public interface OnDeleteCompleteListener {
        void onDeleteComplete(List<File> deletedFiles);
    }
    private OnDeleteCompleteListener deleteCompleteListener;
    /**
     * The listener is optional; both delete handlers check it for null before calling it.
     */
    public void setOnDeleteCompleteListener(OnDeleteCompleteListener listener) {
        this.deleteCompleteListener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_file_management, container, false);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Goes through onReturnPressed, so one press closes a preview, a second leaves a
        // subfolder, and a third leaves the screen.
        TextView returnBtn = view.findViewById(R.id.return_btn);

        returnBtn.setOnClickListener(v -> onReturnPressed());

        View statusDot = view.findViewById(R.id.status_indicator);

        // Follows the shared device-status LiveData for the lifetime of the view; a null value
        // counts as offline because only Boolean.TRUE turns the dot green.
        DeviceStatus.get().getParInitialised().observe(getViewLifecycleOwner(), isOnline -> {
            if (Boolean.TRUE.equals(isOnline)) {
                statusDot.setBackgroundResource(R.drawable.status_dot_green);
            } else {
                statusDot.setBackgroundResource(R.drawable.status_dot_red);
            }
        });

        TextView generalBtn = view.findViewById(R.id.general_btn);
        TextView parMapsBtn = view.findViewById(R.id.par_maps_btn);
        TextView recordsBtn = view.findViewById(R.id.records_btn);
        TextView settingBtn = view.findViewById(R.id.setting_btn);
        // With more than one back-stack entry it pops everything above the first entry and keeps
        // that entry (flag 0); with one or none it pops just the top.
        generalBtn.setOnClickListener(v -> {
            FragmentManager fm = requireActivity().getSupportFragmentManager();
            if (fm.getBackStackEntryCount() > 1) {
                fm.popBackStack(
                        fm.getBackStackEntryAt(0).getId(),
                        0
                );
            } else {
                fm.popBackStack();
            }
        });

        parMapsBtn.setOnClickListener(v -> navigateToNewPage("PARMAPS"));
        recordsBtn.setOnClickListener(v -> {
        });
        settingBtn.setOnClickListener(v -> navigateToNewPage("SETTING"));

        filespectrumChart = view.findViewById(R.id.file_spectrum_chart);
        filespectrumChart.setYAxisUnit("W/(sqm*nm)");

        spectrumChartLayout = view.findViewById(R.id.spectrum_chart_layout);
        tvFileWavelengthValue = view.findViewById(R.id.wavelength_textview_value);
        tvFileRelativeSpectrumValue = view.findViewById(R.id.Relative_Spectrum_textview_value);

        folderRecyclerLayout = view.findViewById(R.id.folder_recycler_layout);
        fileRecycler = view.findViewById(R.id.folder_recycler);

        fileRecycler.setLayoutManager(new LinearLayoutManager(requireContext()));

        // Spacing is 12 dp in pixels; at density 2.0 that is 24 px.
        int spacing = (int) (12 * getResources().getDisplayMetrics().density);

        // Every row gets side spacing and half spacing on top, and every row except the last also
        // gets full spacing below, so two neighbouring rows sit spacing plus spacing/2 apart, e.g.
        // 24 + 12 = 36 px.
        fileRecycler.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                int position = parent.getChildAdapterPosition(view);
                if (position != parent.getAdapter().getItemCount() - 1) {
                    outRect.bottom = spacing;
                }
                outRect.left = spacing;
                outRect.right = spacing;
                outRect.top = spacing / 2;
            }
        });

        fileLayout = view.findViewById(R.id.file_layout);
        parameterTextView = view.findViewById(R.id.parameter_textview);
        resultTextView = view.findViewById(R.id.result_textview);

        // Before layout the height is 0, so the first load waits for a measured height; a 1200 px
        // layout gives 200 px rows. The base folder is listed with the list taking all the space.
        fileLayout.post(() -> {
            int h = fileLayout.getHeight();
            loadFiles(null, h/6);
            setLayoutWeight(2f, 0f);
        });

        addFileBtn = view.findViewById(R.id.add_file_btn);
        closeBtn = view.findViewById(R.id.close_btn);
        deleteFileBtn = view.findViewById(R.id.delete_file_btn);
        chooseBtn = view.findViewById(R.id.choose_btn);
        deleteFileFileBtn = view.findViewById(R.id.delete_file_file_btn);
        openFileBtn = view.findViewById(R.id.open_file_btn);
        returnFolderListBtn = view.findViewById(R.id.return_folder_list_btn);

        // New folders are always created directly in the base folder.
        addFileBtn.setOnClickListener(v -> showAddFileDialog());

        closeBtn.setOnClickListener(v -> backToHome());

        // In the base folder this swaps the add and delete buttons and turns the adapter's
        // selection mode on or off; in a subfolder it selects or clears every row instead. The
        // open button is then refreshed to match.
        chooseBtn.setOnClickListener(v -> {
            if (!inSubFolder) {
                if (deleteFileBtn.getVisibility() == View.GONE) {
                    addFileBtn.setVisibility(View.GONE);
                    deleteFileBtn.setVisibility(View.VISIBLE);
                    if (fileAdapter != null) fileAdapter.setSelectionMode(true);
                } else {
                    deleteFileBtn.setVisibility(View.GONE);
                    addFileBtn.setVisibility(View.VISIBLE);
                    if (fileAdapter != null) fileAdapter.setSelectionMode(false);
                }
            } else {
                toggleSelectAll();
            }
            updateOpenFileBtnState();
        });

        // Deletes selected files or folders from the base list. The selection is copied into its
        // own list before the dialog opens, and that copy is what gets deleted, filtered and
        // reported.
        deleteFileBtn.setOnClickListener(v -> {
            if (fileAdapter == null || fileAdapter.getSelectedFiles().isEmpty()) {
                Toast.makeText(requireContext(), "Please choose File or Folder", Toast.LENGTH_SHORT).show();
                return;
            }
            List<File> deleted = new ArrayList<>(fileAdapter.getSelectedFiles());
            View dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_delete_confirm, null);
            View cancelBtn = dialogView.findViewById(R.id.cancel_btn);
            View deleteBtn = dialogView.findViewById(R.id.delete_btn);
            // Not cancelable, so only its cancel and delete buttons close it.
            AlertDialog dialog = new AlertDialog.Builder(requireContext())
                    .setView(dialogView)
                    .setCancelable(false)
                    .create();
            cancelBtn.setOnClickListener(v2 -> dialog.dismiss());
            deleteBtn.setOnClickListener(v2 -> {
                // Entries that still exist after the delete are dropped, so the listener and the
                // toast report only what was deleted.
                for (File f : deleted) deleteRecursively(f);
                deleted.removeIf(File::exists);
                // The list is rebuilt from the base folder with rows one sixth of the current
                // layout height.
                loadFiles(null, fileLayout.getHeight()/6);
                setLayoutWeight(2f, 0f);
                if (deleteCompleteListener != null) deleteCompleteListener.onDeleteComplete(deleted);
                Toast.makeText(requireContext(),
                        "Delete " + deleted.size() + " Files/Folders",
                        Toast.LENGTH_SHORT).show();
                // Leaves selection mode and restores the add button, matching the state the choose
                // button starts from.
                deleteFileBtn.setVisibility(View.GONE);
                addFileBtn.setVisibility(View.VISIBLE);
                if (fileAdapter != null) fileAdapter.setSelectionMode(false);
                dialog.dismiss();
            });
            dialog.show();
        });

        // Deletes selected files from inside a subfolder with the same confirm dialog, then
        // reloads the base folder, which clears inSubFolder through loadFiles.
        deleteFileFileBtn.setOnClickListener(v -> {
            if (fileAdapter == null || fileAdapter.getSelectedFiles().isEmpty()) {
                Toast.makeText(requireContext(),"Please choose File", Toast.LENGTH_SHORT).show();
                return;
            }
            List<File> deleted = new ArrayList<>(fileAdapter.getSelectedFiles());
            View dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_delete_confirm, null);
            View cancelBtn = dialogView.findViewById(R.id.cancel_btn);
            View deleteBtn = dialogView.findViewById(R.id.delete_btn);
            AlertDialog dialog = new AlertDialog.Builder(requireContext())
                    .setView(dialogView)
                    .setCancelable(false)
                    .create();
            cancelBtn.setOnClickListener(v2 -> dialog.dismiss());
            deleteBtn.setOnClickListener(v2 -> {
                for (File f : deleted) deleteRecursively(f);
                deleted.removeIf(File::exists);
                loadFiles(null, fileLayout.getHeight()/6);
                setLayoutWeight(2f, 0f);
                if (deleteCompleteListener != null) deleteCompleteListener.onDeleteComplete(deleted);
                Toast.makeText(requireContext(), "Delete " +deleted.size() + " Files",Toast.LENGTH_SHORT).show();
                dialog.dismiss();
            });
            dialog.show();
        });

        // Jumps straight from a subfolder or preview back to the base list, clearing both flags
        // and hiding the chart and parameter headings.
        returnFolderListBtn.setOnClickListener(v -> {
            inSubFolder = false;
            inFilePreview = false;
            spectrumChartLayout.setVisibility(View.GONE);
            setLayoutWeight(2f, 0f);
            loadFiles(null, fileLayout.getHeight()/6);
            closeBtn.setVisibility(View.VISIBLE);
            chooseBtn.setVisibility(View.VISIBLE);
            parameterTextView.setVisibility(View.GONE);
            resultTextView.setVisibility(View.GONE);
            returnFolderListBtn.setVisibility(View.GONE);
        });

        // Acts only when exactly one row is selected; the list and chart are split 1:1 before the
        // file type is checked.
        openFileBtn.setOnClickListener(v ->{
            if (fileAdapter == null || fileAdapter.getSelectedFiles().size() != 1) return;
            File file = fileAdapter.getSelectedFiles().iterator().next();

            setLayoutWeight(1f, 1f);

            // This suffix check is case-sensitive, so a name ending in .TXT is refused here, while
            // a row tap lowercases the name first.
            if (file.isFile() && file.getName().endsWith(".txt")) {
                openTxtFile(file);
            } else {
                Toast.makeText(requireContext(), "Please select a .txt file", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Holder filled by parseTxtFile. wavelengths and values are added in pairs, so they always
     * have equal length; -1 in a header field means that header line was not found or did not
     * parse.
     */
    private static class TxtParseResult {
        List<ParamResultAdapter.ParamResult> paramResults = new ArrayList<>();
        List<Float> wavelengths = new ArrayList<>();
        List<Float> values = new ArrayList<>();
        float headerMinWl = -1f;
        float headerMaxWl = -1f;
    }

    /**
     * Undoes one level per press: a preview, then a subfolder, then the fragment itself.
     */
    private void onReturnPressed() {
        if (inFilePreview) {
            inFilePreview = false;
            setLayoutWeight(2f, 0f);

            spectrumChartLayout.setVisibility(View.GONE);
            parameterTextView.setVisibility(View.GONE);
            resultTextView.setVisibility(View.GONE);

            fileLayout.setVisibility(View.VISIBLE);
            closeBtn.setVisibility(View.VISIBLE);
            chooseBtn.setVisibility(View.VISIBLE);

            // The return-to-list button stays visible only when the preview was opened from a
            // subfolder.
            returnFolderListBtn.setVisibility(inSubFolder ? View.VISIBLE : View.GONE);

            File base = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
                    "PAR/Store/Data");
            String targetRel = null;
            // Canonical paths resolve links and dot segments before the prefix test. If the base
            // is /…/PAR/Store/Data and the current folder is /…/PAR/Store/Data/Run1, the relative
            // path is "Run1". If the current folder is the base itself or lies outside it, or
            // canonicalising throws, the path stays null and the base folder is reloaded.
            try {
                if (currentFolder != null) {
                    String basePath = base.getCanonicalPath();
                    String curPath  = currentFolder.getCanonicalPath();
                    if (!curPath.equals(basePath) && curPath.startsWith(basePath)) {
                        targetRel = curPath.substring(basePath.length());
                        if (targetRel.startsWith(File.separator)) {
                            targetRel = targetRel.substring(1);
                        }
                    }
                }
            } catch (IOException ignored) {
            }

            final String reloadRel = targetRel;
            // Posted so the height is read after the list becomes visible again. Rows are the
            // larger of h/6 and 56 dp, or 56 dp when the height is still 0; for h = 240 px at
            // density 2.0 that is max(40, 112) = 112 px.
            fileLayout.post(() -> {
                int h = fileLayout.getHeight();
                int unit = h > 0 ? Math.max(h / 6, dp2px(56)) : dp2px(56);
                loadFiles(reloadRel, unit);
            });
            return;
        }

        // Leaving a subfolder reloads the base folder; loadFiles resets the toolbar buttons for
        // that level.
        if (inSubFolder) {
            inSubFolder = false;
            setLayoutWeight(2f, 0f);
            fileLayout.post(() -> {
                int h = fileLayout.getHeight();
                int unit = h > 0 ? Math.max(h / 6, dp2px(56)) : dp2px(56);
                loadFiles(null, unit);
            });

            closeBtn.setVisibility(View.VISIBLE);
            chooseBtn.setVisibility(View.VISIBLE);
            parameterTextView.setVisibility(View.GONE);
            resultTextView.setVisibility(View.GONE);
            returnFolderListBtn.setVisibility(View.GONE);
            return;
        }

        // Leaving the screen pops the activity's back stack and shows the fragment tagged SETTING
        // again if it is hidden.
        requireActivity().getSupportFragmentManager().popBackStack();
        Fragment setting = getParentFragmentManager().findFragmentByTag("SETTING");
        if (setting != null && setting.isHidden()) {
            getParentFragmentManager().beginTransaction()
                    .show(setting)
                    .commit();
        }
    }

    // Linearly resamples the spectrum at steps of 1 along the wavelength axis
    private List<Entry> interpolateData(List<Float> wl, List<Float> val) {
        // Resamples the spectrum at steps of 1 from the first to the last wavelength by linear
        // interpolation, assuming wavelengths ascend. With wl [400, 402] and val [1, 3] it yields
        // (400, 1), (401, 2), (402, 3). Empty or mismatched lists give an empty result, and
        // descending data gives no points because the loop never runs.
        List<Entry> result = new ArrayList<>();
        if (wl.isEmpty() || wl.size() != val.size()) return result;

        int i = 0;
        float startWl = wl.get(0);
        float endWl = wl.get(wl.size() - 1);

        // The step is added in float, so the end wavelength is included only when the running
        // total reaches it exactly.
        for (float targetWl = startWl; targetWl <= endWl; targetWl += 1.0f) {
            while (i < wl.size() - 1 && wl.get(i + 1) < targetWl) i++;
            // The unnumbered loop above moves i forward while the next sample is still below the
            // target, so the target lies between samples i and i+1. At the last sample there is no
            // upper neighbour and its value is held flat.
            float xLow = wl.get(i);
            float yLow = val.get(i);
            float yTarget = yLow;

            if (i < wl.size() - 1) {
                float xHigh = wl.get(i + 1);
                float yHigh = val.get(i + 1);
                // Two samples at the same wavelength would divide by zero, so the lower sample's
                // value is kept.
                if (xHigh - xLow != 0) {
                    yTarget = yLow + (targetWl - xLow) / (xHigh - xLow) * (yHigh - yLow);
                }
            }
            result.add(new Entry(targetWl, yTarget));
        }
        return result;
    }

    /**
     * Runs only when hosted by MainActivity. The fragment in content_container is hidden with a
     * fade using commitNow, so the hide completes before the back stack is popped synchronously,
     * and the target page is then opened full-page. An unknown tag still hides and pops but opens
     * nothing.
     */
    private void navigateToNewPage(String pageTag) {
        if (!(requireActivity() instanceof MainActivity)) return;
        MainActivity activity = (MainActivity) requireActivity();

        FragmentManager fm = requireActivity().getSupportFragmentManager();

        Fragment currentFragment = getParentFragmentManager().findFragmentById(R.id.content_container);
        if (currentFragment != null) {
            getParentFragmentManager().beginTransaction()
                    .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                    .hide(currentFragment)
                    .commitNow();
        }

        fm.popBackStackImmediate();

        Fragment newFragment;
        switch (pageTag) {
            case "PARMAPS":
                newFragment = new ParMapsFragment();
                activity.switchToFullPage(newFragment, "PARMAPS");
                break;

            case "SETTING":
                newFragment = new SettingFragment();
                activity.switchToFullPage(newFragment, "SETTING");
                break;

            default:
                break;
        }
    }

    /**
     * A height of 0 plus a weight lets the parent LinearLayout share its space by ratio: 2:0 gives
     * the list all of it, and 1:1 gives each half.
     */
    private void setLayoutWeight(float folderWeight, float spectrumWeight) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) folderRecyclerLayout.getLayoutParams();
        params.height = 0;
        params.weight = folderWeight;
        fileRecycler.setLayoutParams(params);

        LinearLayout.LayoutParams chartParams = (LinearLayout.LayoutParams) spectrumChartLayout.getLayoutParams();
        chartParams.height = 0;
        chartParams.weight = spectrumWeight;
        spectrumChartLayout.setLayoutParams(chartParams);

        // Asks for a new layout pass so the changed weights take effect.
        fileLayout.requestLayout();
    }

    /**
     * Deletes children before their folder because File.delete fails on a non-empty directory.
     * Failures are not reported; callers find what survived with exists(). If listFiles returns
     * null, only the folder itself is attempted.
     */
    private void deleteRecursively(File f) {
        if (f.isDirectory()) {
            File[] children = f.listFiles();
            if (children != null) {
                for (File c : children) deleteRecursively(c);
            }
        }
        f.delete();
    }

    /**
     * The name is trimmed; a blank name keeps the dialog open and shows an error on the input
     * field instead of creating anything.
     */
    private void showAddFileDialog() {
        View dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_file_add, null);
        EditText nameInput = dialogView.findViewById(R.id.file_name_input);
        View cancelBtn = dialogView.findViewById(R.id.cancel_btn);
        View saveBtn = dialogView.findViewById(R.id.save_btn);

        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setView(dialogView)
                .setCancelable(false)
                .create();

        cancelBtn.setOnClickListener(v -> dialog.dismiss());
        saveBtn.setOnClickListener(v -> {
            String folderName = nameInput.getText().toString().trim();
            if (!folderName.isEmpty()) {
                createNewFolder(folderName);
                dialog.dismiss();
            } else {
                nameInput.setError("请输入文件夹名称");
            }
        });
        dialog.show();
    }

    /**
     * Creates the base folder if needed, then the named folder. If the name already exists or
     * mkdirs fails, nothing happens and the list is not reloaded.
     */
    private void createNewFolder(String folderName) {
        File parentDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "PAR/Store/Data");
        if (!parentDir.exists()) parentDir.mkdirs();

        File newFolder = new File(parentDir, folderName);
        if (!newFolder.exists()) {
            if (newFolder.mkdirs()) {
                loadFiles(null, fileLayout.getHeight()/6);
                setLayoutWeight(2f, 0f);
            }
        }
    }

    /**
     * Natural ordering: runs of digits compare by numeric value and other characters compare
     * case-insensitively. "run2" and "run10" match on "run", then 2 < 10, so run2 sorts first.
     */
    private int compareNaturally(String s1, String s2) {
        int i = 0, j = 0;
        while (i < s1.length() && j < s2.length()) {
            char c1 = s1.charAt(i);
            char c2 = s2.charAt(j);
            if (Character.isDigit(c1) && Character.isDigit(c2)) {
                StringBuilder n1 = new StringBuilder();
                while (i < s1.length() && Character.isDigit(s1.charAt(i))) n1.append(s1.charAt(i++));
                StringBuilder n2 = new StringBuilder();
                while (j < s2.length() && Character.isDigit(s2.charAt(j))) n2.append(s2.charAt(j++));
                // Parsed as BigInteger, so digit runs of any length, such as timestamps, compare by
                // value.
                java.math.BigInteger num1 = new java.math.BigInteger(n1.toString());
                java.math.BigInteger num2 = new java.math.BigInteger(n2.toString());
                // Equal numbers, such as "007" and "7", let the scan continue past both runs.
                if (num1.compareTo(num2) != 0) return num1.compareTo(num2);
            } else {
                if (c1 != c2) return Character.compare(Character.toLowerCase(c1), Character.toLowerCase(c2));
                i++;
                j++;
            }
        }
        // When one name is a prefix of the other, or numbers matched, the shorter name comes
        // first; "file7" precedes "file007" (5 vs 7 characters).
        return Integer.compare(s1.length(), s2.length());
    }

    /**
     * A folder's time is the newest lastModified among its direct children, or its own when it is
     * empty or cannot be listed; a file uses its own time.
     */
    private long getDetectTime(File f) {
        if (f.isDirectory()) {
            File[] kids = f.listFiles();
            if (kids == null || kids.length == 0) {
                return f.lastModified();
            } else {
                long maxChild = 0L;
                for (File c : kids) {
                    long t = c.lastModified();
                    if (t > maxChild) maxChild = t;
                }
                return maxChild;
            }
        } else {
            return f.lastModified();
        }
    }

    /**
     * Lists the base folder when folderName is null, otherwise the path relative to the base,
     * creating it if missing. Each call builds a new FileAdapter, so any earlier selection is
     * dropped, and it sets currentFolder, inSubFolder and onlyTxt. A non-positive row height falls
     * back to 56 dp.
     */
    private void loadFiles(String folderName, int rowHeightPx) {
        File base = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "PAR/Store/Data");
        File target = folderName == null ? base : new File(base, folderName);
        // Creating the folder first means a first run shows an empty list; if listing still fails,
        // listFiles returns null and the list stays empty.
        if (!target.exists()) target.mkdirs();

        currentFolder = target;
        boolean inSub = folderName != null;
        inSubFolder = inSub;

        if (rowHeightPx <= 0) rowHeightPx = dp2px(56);

        if (fileLayout != null) fileLayout.setVisibility(View.VISIBLE);
        if (fileRecycler != null) fileRecycler.setVisibility(View.VISIBLE);

        File[] files = target.listFiles();
        List<File> fileList = new ArrayList<>();

        // Reset here so an empty or unreadable folder never keeps the value from a previous
        // folder.
        onlyTxt = false;

        if (files != null && files.length > 0) {
            onlyTxt = true;
            for (File f : files) {
                fileList.add(f);
                if (f.isDirectory() || !f.getName().toLowerCase().endsWith(".txt")) {
                    onlyTxt = false;
                }
            }

            // Each time is computed once before sorting, so the comparator gives the same answer
            // throughout. A comparator whose results changed mid-sort could make List.sort throw
            // IllegalArgumentException.
            java.util.Map<File, Long> detectTimes = new java.util.HashMap<>();
            for (File f : fileList) {
                detectTimes.put(f, computeDetectTimeOnce(f));
            }

            // Newest first, then natural name order
            fileList.sort((f1, f2) -> {
                long t1 = detectTimes.getOrDefault(f1, 0L);
                long t2 = detectTimes.getOrDefault(f2, 0L);
                int cmp = Long.compare(t2, t1);
                if (cmp != 0) return cmp;
                return compareNaturally(f1.getName(), f2.getName());
            });
        }

        // Copied into a final local so the click lambda can capture it.
        final int rh = rowHeightPx;
        // The click handler reuses this row height when it opens a subfolder, so row sizes stay
        // consistent. A folder opens by its path relative to the base, so nested folders resolve.
        fileAdapter = new FileAdapter(fileList, f -> {
            if (f.isDirectory()) {
                loadFiles(folderName == null ? f.getName() : folderName + File.separator + f.getName(), rh);
                setLayoutWeight(2f, 0f);
            } else if (f.isFile() && f.getName().toLowerCase().endsWith(".txt")) {
                openTxtFile(f);
            } else {
                Toast.makeText(requireContext(), "Unsupported file type", Toast.LENGTH_SHORT).show();
            }
        }, rh);

        // Replaces whichever adapter was set before, including the parameter adapter left by a
        // preview.
        fileRecycler.setAdapter(fileAdapter);

        // Every selection change re-evaluates whether the open button is enabled.
        fileAdapter.setOnSelectionChangeListener(() -> {
            updateOpenFileBtnState();
        });

        // Base folder: folders can be added or picked for deletion; the subfolder-only buttons are
        // hidden.
        if (!inSub) {
            addFileBtn.setVisibility(View.VISIBLE);
            deleteFileBtn.setVisibility(View.GONE);

            chooseBtn.setVisibility(View.VISIBLE);
            deleteFileFileBtn.setVisibility(View.GONE);
            openFileBtn.setVisibility(View.GONE);
            returnFolderListBtn.setVisibility(View.GONE);
        } else {
            returnFolderListBtn.setVisibility(View.VISIBLE);

            // A non-empty subfolder of only .txt files gets select-all through the choose button
            // and the file delete button. In the other case the choose button keeps whatever
            // visibility it already had.
            if (onlyTxt && fileList.size() > 0) {
                fileAdapter.setSelectionMode(false);
                chooseBtn.setVisibility(View.VISIBLE);
                chooseBtn.setEnabled(true);
                chooseBtn.setAlpha(1.0f);

                deleteFileFileBtn.setVisibility(View.VISIBLE);
                openFileBtn.setVisibility(View.GONE);
                addFileBtn.setVisibility(View.GONE);
                deleteFileBtn.setVisibility(View.GONE);
            } else {
                deleteFileFileBtn.setVisibility(View.GONE);
                openFileBtn.setVisibility(View.GONE);
                addFileBtn.setVisibility(View.GONE);
                deleteFileBtn.setVisibility(View.GONE);
            }
        }
        // Brings the open button in line with the new adapter's selection.
        updateOpenFileBtnState();
    }

    /**
     * Sort key for loadFiles. A folder modified at 100 whose children were modified at 150 and 120
     * gets 150; an empty or unlistable folder gets its own time. Because the maximum starts at 0,
     * children reporting 0 give 0.
     */
    private long computeDetectTimeOnce(File f) {
        if (f.isDirectory()) {
            File[] kids = f.listFiles();
            if (kids == null || kids.length == 0) return f.lastModified();
            long maxChild = 0L;
            for (File c : kids) {
                long t = c.lastModified();
                if (t > maxChild) maxChild = t;
            }
            return maxChild;
        }
        return f.lastModified();
    }

    /**
     * Clears the selection when every row is selected, otherwise selects all. An empty list counts
     * as fully selected (0 == 0) and is cleared.
     */
    private void toggleSelectAll() {
        if (fileAdapter == null) return;

        if (fileAdapter.getSelectedFiles().size() == fileAdapter.getItemCount()) {
            fileAdapter.clearSelection();
        } else {
            fileAdapter.selectAll();
        }
        updateOpenFileBtnState();
    }

    /**
     * The open button is enabled and tinted green only for a selection of exactly one; any other
     * count, including zero, greys it out. Text colour follows the tint when the button is a
     * TextView.
     */
    private void updateOpenFileBtnState() {
        if (fileAdapter == null) return;
        if (fileAdapter.getSelectedFiles().size() == 1) {
            openFileBtn.setEnabled(true);
            openFileBtn.setBackgroundTintList(
                    ColorStateList.valueOf(
                            ContextCompat.getColor(requireContext(), R.color.par_green)
                    )
            );
            if (openFileBtn instanceof TextView) {
                ((TextView) openFileBtn).setTextColor(
                        ContextCompat.getColor(requireContext(), R.color.par_green)
                );
            }
        } else {
            openFileBtn.setEnabled(false);
            openFileBtn.setBackgroundTintList(
                    ColorStateList.valueOf(
                            ContextCompat.getColor(requireContext(), R.color.par_gray)
                    )
            );
            if (openFileBtn instanceof TextView) {
                ((TextView) openFileBtn).setTextColor(
                        ContextCompat.getColor(requireContext(), R.color.par_gray)
                );
            }
        }
    }

    /**
     * Pops the parent fragment's child back stack when nested, otherwise the activity's.
     */
    private void backToHome() {
        if (getParentFragment() != null) {
            getParentFragment().getChildFragmentManager().popBackStack();
        } else {
            requireActivity().getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Reads a comma-separated text file. Before the wavelength row, every line containing a comma
     * becomes a key/value parameter, so the Min_Wavelength and Max_Wavelength lines also appear as
     * parameters. A Wavelength row switches to spectrum mode, and a later Value row supplies the
     * values. An IOException ends reading and returns whatever had been collected.
     */
    private TxtParseResult parseTxtFile(File file) {
        TxtParseResult result = new TxtParseResult();
        List<String> wStr = null;
        List<String> vStr = null;
        boolean readingSpectrum = false;

        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = br.readLine()) != null) {

                // 识别 header 里的最小/最大波长
                if (line.startsWith("Min_Wavelength")) {
                    String[] tokens = line.split(",");
                    if (tokens.length >= 2) {
                        try {
                            // The second field becomes the header bound; if it fails to parse, the
                            // field stays -1 and the chart falls back to the sample range.
                            result.headerMinWl = Float.parseFloat(tokens[1].trim());
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (line.startsWith("Max_Wavelength")) {
                    String[] tokens = line.split(",");
                    if (tokens.length >= 2) {
                        try {
                            result.headerMaxWl = Float.parseFloat(tokens[1].trim());
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Both spellings start the spectrum. continue skips the remaining checks for this
                // row, and from here on no line is read as a parameter.
                if (line.startsWith("WaveLength") || line.startsWith("Wavelength")) {
                    wStr = new ArrayList<>();
                    String[] split = line.split(",");
                    for (int i = 1; i < split.length; i++) {
                        wStr.add(split[i].trim());
                    }
                    readingSpectrum = true;
                    continue;
                }

                // A Value row counts only after a wavelength row; a later Value row replaces the
                // earlier one.
                if (readingSpectrum && line.startsWith("Value")) {
                    vStr = new ArrayList<>();
                    String[] split = line.split(",");
                    for (int i = 1; i < split.length; i++) {
                        vStr.add(split[i].trim());
                    }
                }

                if (!readingSpectrum && line.contains(",")) {
                    // A limit of 2 keeps later commas in the value: "Operator,A,B" gives key
                    // "Operator" and value "A,B", and "Key," gives an empty value.
                    String[] split = line.split(",", 2);
                    if (split.length == 2) {
                        String paramKey = split[0];
                        String paramVal = split[1];
                        result.paramResults.add(new ParamResultAdapter.ParamResult(paramKey, paramVal));
                    }
                }
            }

            if (wStr != null && vStr != null) {
                // Only as many points as the shorter row: 3 wavelengths and 2 values give 2
                // points. A pair with either side non-numeric is dropped as a whole, so the two
                // lists stay aligned.
                int size = Math.min(wStr.size(), vStr.size());
                for (int i = 0; i < size; i++) {
                    try {
                        float wv = Float.parseFloat(wStr.get(i));
                        float vv = Float.parseFloat(vStr.get(i));
                        result.wavelengths.add(wv);
                        result.values.add(vv);
                    } catch (NumberFormatException ignored) { }
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 56 dp at density 2.625 rounds to 147 px.
     */
    private int dp2px(int dp) {
        float scale = getResources().getDisplayMetrics().density;
        return Math.round(dp * scale);
    }

    /**
     * Enters preview mode: the list and chart share space 1:1, and the list shows the parsed
     * parameters in place of the files.
     */
    private void openTxtFile(File file) {
        inFilePreview = true;

        setLayoutWeight(1f, 1f);

        TxtParseResult parsed = parseTxtFile(file);

        // The file adapter is dropped here; loadFiles builds a new one when the user returns.
        fileRecycler.setLayoutManager(new LinearLayoutManager(requireContext()));
        fileRecycler.setAdapter(new ParamResultAdapter(parsed.paramResults));

        // Without spectrum points the chart area's visibility is left as it was.
        if (!parsed.wavelengths.isEmpty()) {
            spectrumChartLayout.setVisibility(View.VISIBLE);
            filespectrumChart.setVisibility(View.VISIBLE);

            float minWl, maxWl;
            // Header bounds are used only when both were found; otherwise the first and last
            // samples set the range. A header value of exactly -1 counts as missing.
            if (parsed.headerMinWl != -1f && parsed.headerMaxWl != -1f) {
                minWl = parsed.headerMinWl;
                maxWl = parsed.headerMaxWl;
            } else {
                minWl = parsed.wavelengths.get(0);
                maxWl = parsed.wavelengths.get(parsed.wavelengths.size() - 1);
            }

            List<Entry> interpolated = interpolateData(parsed.wavelengths, parsed.values);

            // Keeps resampled points inside the range. If none fall inside, for example a 700–800
            // header with 400–500 samples, all points are plotted while the axis stays fixed to
            // the header range.
            List<Entry> rangeData = new ArrayList<>();
            for (Entry e : interpolated) {
                if (e.getX() >= minWl && e.getX() <= maxWl) {
                    rangeData.add(e);
                }
            }
            if (rangeData.isEmpty()) {
                rangeData = interpolated;
            }

            int parGreen = ContextCompat.getColor(requireContext(), R.color.par_green);

            LineDataSet dataSet = new LineDataSet(rangeData, "");
            dataSet.setColor(parGreen);
            dataSet.setDrawCircles(false);
            dataSet.setLineWidth(1f);

            dataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);

            dataSet.setDrawValues(false);
            dataSet.setHighlightEnabled(true);
            dataSet.setDrawHorizontalHighlightIndicator(false);
            dataSet.setDrawVerticalHighlightIndicator(true);
            dataSet.setHighLightColor(ContextCompat.getColor(requireContext(), R.color.par_gray));

            LineData lineData = new LineData(dataSet);

            // Resets zoom and clears the highlight before new data is set, so the previous file's
            // view and selection do not carry over.
            filespectrumChart.fitScreen();
            filespectrumChart.highlightValue(null);

            filespectrumChart.setData(lineData);
            // The y axis starts at 0 and only the left axis is shown.
            filespectrumChart.getAxisLeft().setAxisMinimum(0f);
            filespectrumChart.getAxisRight().setEnabled(false);

            // Old limits are cleared before the new x range is fixed to minWl..maxWl.
            filespectrumChart.getXAxis().resetAxisMinimum();
            filespectrumChart.getXAxis().resetAxisMaximum();

            filespectrumChart.getXAxis().setAxisMinimum(minWl);
            filespectrumChart.getXAxis().setAxisMaximum(maxWl);

            filespectrumChart.getXAxis().setValueFormatter(new ValueFormatter() {
                @Override
                public String getAxisLabel(float value, AxisBase axis) {
                    // Labels are truncated to whole numbers: 400.7 shows as "400".
                    return String.valueOf((int) value);
                }
            });

            filespectrumChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
                @Override
                public void onValueSelected(Entry e, Highlight h) {
                    // The touched x is rounded to the nearest whole wavelength and clamped to the
                    // range, e.g. 512.6 becomes 513. The y shown is that of the entry the data set
                    // returns for that x, or the touched entry's y when none is returned.
                    float step = 1f;
                    float realX = Math.round(e.getX() / step) * step;

                    if (realX < minWl) realX = minWl;
                    if (realX > maxWl) realX = maxWl;

                    if (tvFileWavelengthValue != null) {
                        tvFileWavelengthValue.setText(String.format("%.0f", realX));
                    }

                    LineData cData = filespectrumChart.getData();
                    LineDataSet set = (LineDataSet) cData.getDataSetByIndex(0);
                    if (set != null) {
                        Entry foundEntry = set.getEntryForXValue(realX, Float.NaN);
                        if (foundEntry != null) {
                            if (tvFileRelativeSpectrumValue != null) {
                                tvFileRelativeSpectrumValue.setText(
                                        String.format("%.4f", foundEntry.getY())
                                );
                            }
                        } else {
                            if (tvFileRelativeSpectrumValue != null) {
                                tvFileRelativeSpectrumValue.setText(
                                        String.format("%.4f", e.getY())
                                );
                            }
                        }
                    }
                }
                @Override
                public void onNothingSelected() {}
            });

            // Keep the parent from intercepting chart gestures
            filespectrumChart.setOnTouchListener((v, event) -> {
                // Returning false leaves the event to the chart's own touch handling.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            });

            // Tells the chart its data changed and redraws it with the new settings.
            filespectrumChart.notifyDataSetChanged();
            filespectrumChart.invalidate();
        }

        // In preview the close and choose buttons are hidden and the parameter headings shown; the
        // return-to-list button becomes the way back to the base list.
        closeBtn.setVisibility(View.GONE);
        chooseBtn.setVisibility(View.GONE);
        parameterTextView.setVisibility(View.VISIBLE);
        resultTextView.setVisibility(View.VISIBLE);

        returnFolderListBtn.setVisibility(View.VISIBLE);
    }
}
