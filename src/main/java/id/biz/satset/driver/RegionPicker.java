/*
 * Runs a modal dialog that walks the user down the region hierarchy one level at a time, fetching
 * each level's entries on a background thread and listing them with a live text filter. Each load
 * resets the view, queues a fetch for the children of the previously chosen id, and posts the
 * result back to the main thread, where a generation token drops results that are out of date.
 * Tapping an entry records it in a private copy of the selection and either loads the next level
 * or, at the last level, closes the dialog and hands the copy to the callback.
 */
package id.biz.satset.driver;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

// Dialog pemilih wilayah bertingkat: provinsi, kabupaten/kota, kecamatan, lalu desa/kelurahan.
public final class RegionPicker {
    private final Activity activity;

    /**
     * Called only after an entry at lastLevel is tapped; closing or backing out never calls it.
     */
    private final Consumer<RegionSelection> chosen;
    /**
     * Built from the caller's JSON in the constructor, so choices made while browsing change only
     * this object until it is passed to chosen.
     */
    private final RegionSelection selection;
    /**
     * One worker thread runs the fetches in order; it is shut down when the dialog is dismissed,
     * so each instance is shown once.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final String[] titles = {"Provinsi", "Kabupaten / Kota", "Kecamatan", "Desa / Kelurahan"};

    private AlertDialog dialog;

    private ListView list;
    private TextView title;

    private TextView crumb;
    private TextView status;

    private TextView back;
    private EditText search;
    /**
     * Entries for the current level; filtered holds the subset matching the search text and backs
     * the adapter, so a click position indexes into filtered.
     */
    private List<RegionDirectory.Entry> rows = new ArrayList<>();

    private List<RegionDirectory.Entry> filtered = new ArrayList<>();

    /**
     * Level indexes titles and the selection arrays (0 to lastLevel); generation rises on every
     * load and on dismiss, and loading is true from a load's start until its result is applied.
     */
    private int level;
    private int generation;
    private boolean loading;

    /**
     * Index of the final level: 3 picks down to village, openCity lowers it to 1 so the flow stops
     * after the city.
     */
    private int lastLevel = 3;

    private RegionPicker(Activity activity, RegionSelection selection,
                            Consumer<RegionSelection> chosen) {
        this.activity = activity;
        this.chosen = chosen;

        // Round-tripping through JSON gives a separate object, so the caller's selection is not
        // changed while browsing.
        this.selection = new RegionSelection(selection.json());
    }

    public static void open(Activity activity, RegionSelection selection,
                            Consumer<RegionSelection> chosen) {

        new RegionPicker(activity, selection, chosen).show();
    }

    public static void openCity(Activity activity, RegionSelection selection,
                                Consumer<RegionSelection> chosen) {

        RegionPicker picker = new RegionPicker(activity, selection, chosen);
        // With lastLevel 1 the title reads "1 / 2" and a city tap finishes the dialog.
        picker.lastLevel = 1;
        picker.show();
    }

    private int dp(int value) {
        // Converts dp to pixels, e.g. 20 at density 2.75 gives 55.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private TextView text(String label, int textSize, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(label);
        view.setTextSize(textSize);
        view.setTextColor(0xff142b49);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    private void show() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(dp(20), dp(18), dp(20), dp(18));
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xffffffff);
        background.setCornerRadius(dp(22));
        layout.setBackground(background);

        LinearLayout header = new LinearLayout(activity);
        back = text("Kembali", 14, true);
        back.setGravity(Gravity.CENTER);
        back.setMinHeight(dp(48));
        header.addView(back, new LinearLayout.LayoutParams(dp(72), dp(48)));

        TextView close = text("Tutup", 14, true);
        close.setGravity(Gravity.CENTER);
        // The zero-width spacer with weight 1 takes the free space and pushes the close label to
        // the right edge.
        header.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1f));
        header.addView(close, new LinearLayout.LayoutParams(dp(64), dp(48)));
        layout.addView(header);

        title = text("", 22, true);
        layout.addView(title);
        crumb = text("", 12, false);
        crumb.setTextColor(0xff617187);
        crumb.setMaxLines(3);
        layout.addView(crumb);

        search = new EditText(activity);
        search.setSingleLine(true);
        search.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        search.setHint("Cari nama wilayah");
        search.setPadding(dp(12), dp(10), dp(12), dp(10));
        GradientDrawable searchBg = new GradientDrawable();
        searchBg.setColor(0xfff0f4fa);
        searchBg.setCornerRadius(dp(12));
        search.setBackground(searchBg);
        LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(
                -1, dp(50));
        searchParams.topMargin = dp(14);
        searchParams.bottomMargin = dp(10);
        layout.addView(search, searchParams);

        status = text("", 13, false);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        layout.addView(status);

        list = new ListView(activity);
        list.setDivider(new ColorDrawable(0xffe9eef5));
        list.setDividerHeight(dp(1));
        // Height 0 with weight 1 lets the list fill whatever space remains below the status line.
        layout.addView(list, new LinearLayout.LayoutParams(-1, 0, 1f));

        dialog = new AlertDialog.Builder(activity).setView(layout).create();

        // Bumping generation makes any fetch still running fail its token check, so nothing is
        // posted into a dismissed dialog.
        dialog.setOnDismissListener(dialogInterface -> {
            generation++;
            io.shutdownNow();
        });
        close.setOnClickListener(v -> dialog.dismiss());
        // At the first level going back means leaving; otherwise the parent level is reloaded,
        // which also clears its filter.
        back.setOnClickListener(v -> {
            if (level == 0) dialog.dismiss();
            else load(level - 1);
        });

        // After a failed load the status text asks to be tapped; this reloads the same level
        // unless a fetch is already running.
        status.setOnClickListener(v -> {
            if (!loading) load(level);
        });
        search.addTextChangedListener(new TextWatcher() {

            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence text, int start, int before, int count) {
                // Also fires when load clears the search field, which empties the list while a
                // fetch is running.
                filter();
            }

            public void afterTextChanged(Editable editable) {
            }
        });
        list.setOnItemClickListener((adapterView, view, position, id) -> {
            // Ignores taps while a newer level is loading or on positions past the current
            // filtered list.
            if (loading || position >= filtered.size()) return;
            RegionDirectory.Entry entry = filtered.get(position);
            // choose checks the id against the parent chosen one level up and throws
            // IllegalArgumentException on a mismatch.
            selection.choose(level, entry.id, entry.parent, entry.name);
            if (level < lastLevel) load(level + 1);
            else {
                dialog.dismiss();
                chosen.accept(selection);
            }
        });

        dialog.setOnKeyListener((dialogInterface, code, event) -> {
            // Hardware back on key release steps up one level; at level 0 returning false leaves
            // the dialog's default handling in place.
            if (code == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && level > 0) {

                load(level - 1);
                return true;
            }
            return false;
        });
        dialog.show();

        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Width is the smaller of screen width minus 24dp and 480dp, e.g. 1080px at density 3
            // gives min(1008, 1440) = 1008; height is the smaller of 84% of screen height and
            // 690dp.
            window.setLayout(Math.min(activity.getResources().getDisplayMetrics().widthPixels - dp(24), dp(480)),
                    Math.min((int) (activity.getResources().getDisplayMetrics().heightPixels * .84), dp(690)));
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        // Giving focus to the container instead of the search field keeps the field from taking
        // initial focus.
        layout.setFocusableInTouchMode(true);
        layout.requestFocus();
        load(0);
    }

    private void filter() {
        // An empty needle is contained in every name, so a blank search lists all rows.
        String needle = search.getText().toString().trim()
                .toLowerCase(new Locale("id", "ID"));
        filtered = new ArrayList<>();
        for (RegionDirectory.Entry entry : rows) {
            if (entry.name.toLowerCase(new Locale("id", "ID")).contains(needle)) filtered.add(entry);
        }
        // A fresh adapter is set on each call because filtered is replaced by a new list.
        list.setAdapter(new ArrayAdapter<RegionDirectory.Entry>(activity,
                android.R.layout.simple_list_item_1, filtered) {

            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                row.setTextColor(0xff142b49);
                row.setTextSize(15);
                row.setMinHeight(dp(52));
                row.setPadding(dp(8), dp(12), dp(8), dp(12));
                return row;
            }
        });
        // While loading, the status keeps the loading or error message instead of a match count.
        if (!loading) status.setText(filtered.isEmpty() ? "Nama wilayah tidak ditemukan."
                : filtered.size() + " pilihan • Ketuk salah satu");
    }

    private void load(int newLevel) {
        level = newLevel;
        // The token captures this load's generation; any later load or a dismiss invalidates it.
        int token = ++generation;
        loading = true;
        rows.clear();
        // Clearing the text triggers filter on the already cleared rows, so the old entries
        // disappear at once.
        search.setText("");
        search.setHint("Cari " + titles[level].toLowerCase(new Locale("id", "ID")));
        // E.g. level 2 with lastLevel 3 shows "3 / 4 • Kecamatan", and the crumb joins names[0]
        // and names[1].
        title.setText((level + 1) + " / " + (lastLevel + 1) + " • " + titles[level]);
        StringBuilder path = new StringBuilder();
        for (int i = 0; i < level; i++) {
            if (i > 0) path.append(" › ");
            path.append(selection.names[i]);
        }
        crumb.setText(path);
        status.setText("Memuat pilihan wilayah…");
        // Level 0 has no parent; deeper levels ask for children of the id chosen one level up.
        String parent = level == 0 ? "" : selection.ids[level - 1];

        // Copied because level may change before the worker runs.
        int requestedLevel = level;
        io.execute(() -> {
            List<RegionDirectory.Entry> result = null;
            try {
                result = RegionDirectory.children(activity, requestedLevel, parent);
            } catch (Exception ignored) {

                // Null menandai gagal memuat; UI lalu menampilkan pesan coba lagi.
            }
            List<RegionDirectory.Entry> finalResult = result;
            main.post(() -> {
                // Applies the result only if the activity and dialog are still alive and no newer
                // load or dismiss has happened since.
                if (activity.isFinishing() || activity.isDestroyed() || !dialog.isShowing() || token != generation)
                    return;
                loading = false;
                if (finalResult == null) {
                    rows.clear();
                    filter();
                    status.setText("Data wilayah belum dapat dibuka. Ketuk untuk mencoba lagi.");
                } else {
                    rows = finalResult;
                    filter();
                }
            });
        });
    }
}
