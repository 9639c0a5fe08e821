/*
 * Builds its whole layout in code and keeps the folder on screen in mFolder, which show replaces
 * each time the user moves. onCreate reads the extras, wires the buttons and the list, sets a
 * cancelled result first and shows the start folder. List taps on folders go through show and taps
 * on files go through answer. answer is the only place that sets RESULT_OK and finishes the
 * activity.
 */
package com.calvivel.nuts.androidframe;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * In-app file and folder chooser, started for result by NutsFilePicker. It lists the folders and
 * then the files of START_PATH (files only when they end with one of FORMAT_FILTER), with "../" to
 * go up. In MODE_OPEN a tapped file is the answer, and with CAN_SELECT_DIR a button answers the
 * folder shown; in MODE_CREATE a name field and a button answer the folder plus the name. The
 * answer is RESULT_OK with the path in RESULT_PATH; leaving answers RESULT_CANCELED.
 */
public class NutsFileDialog extends Activity {
    private static final String PARENT = "../";

    /**
     * Folder now listed; both buttons and every list tap resolve names against it.
     */
    private File mFolder;
    /**
     * Endings from FORMAT_FILTER; null or empty lets every file through.
     */
    private String[] mFilter;
    private TextView mPathView;
    private ArrayAdapter<String> mEntries;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String start = intent.getStringExtra("START_PATH");
        mFilter = intent.getStringArrayExtra("FORMAT_FILTER");
        // Any mode other than MODE_CREATE, including a missing extra, behaves as open.
        boolean create = intent.getIntExtra("SELECTION_MODE", NutsFilePicker.MODE_OPEN) == NutsFilePicker.MODE_CREATE;

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        mPathView = new TextView(this);
        layout.addView(mPathView);
        if (create) {
            final EditText name = new EditText(this);
            name.setHint("File name");
            layout.addView(name);
            Button save = new Button(this);
            save.setText("Save");
            save.setOnClickListener(v -> {
                // An empty name is ignored and the dialog stays open.
                if (name.getText().length() > 0)
                    answer(new File(mFolder, name.getText().toString()));
            });
            layout.addView(save);
        } else if (intent.getBooleanExtra("CAN_SELECT_DIR", false)) {
            Button select = new Button(this);
            select.setText("Select folder");
            select.setOnClickListener(v -> answer(mFolder));
            layout.addView(select);
        }
        ListView list = new ListView(this);
        mEntries = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        list.setAdapter(mEntries);
        list.setOnItemClickListener((parent, view, position, id) -> {
            String entry = mEntries.getItem(position);
            // Folder entries carry a trailing '/', which is cut off before the child File is made.
            // In create mode, tapping a file does nothing.
            if (entry.equals(PARENT))
                show(mFolder.getParentFile());
            else if (entry.endsWith("/"))
                show(new File(mFolder, entry.substring(0, entry.length() - 1)));
            else if (!create)
                answer(new File(mFolder, entry));
        });
        // Height 0 with weight 1 gives the list whatever height the path, field and buttons leave.
        layout.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(layout);

        // Set before any answer, so leaving any other way reports cancellation.
        setResult(RESULT_CANCELED);
        // Without a START_PATH, the dialog starts in the first of the app's external files
        // folders.
        show(start != null && start.length() > 0 ? new File(start) : getExternalFilesDirs(null)[0]);
    }

    private void show(File folder) {
        mFolder = folder;
        mPathView.setText(folder.getAbsolutePath());
        List<String> folders = new ArrayList<>();
        List<String> files = new ArrayList<>();
        // listFiles gives null for an unreadable folder, which then shows only "../".
        File[] children = folder.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory())
                    folders.add(child.getName() + "/");
                else if (matches(child.getName()))
                    files.add(child.getName());
            }
        }
        folders.sort(String.CASE_INSENSITIVE_ORDER);
        files.sort(String.CASE_INSENSITIVE_ORDER);
        mEntries.clear();
        // The root, whose getParentFile is null, gets no parent entry.
        if (folder.getParentFile() != null)
            mEntries.add(PARENT);
        mEntries.addAll(folders);
        mEntries.addAll(files);
    }

    private boolean matches(String name) {
        if (mFilter == null || mFilter.length == 0)
            return true;
        String lower = name.toLowerCase(Locale.ROOT);
        // Suffix match that ignores case: a filter of ".MP4" accepts "clip.mp4".
        return Arrays.stream(mFilter).anyMatch(ending -> lower.endsWith(ending.toLowerCase(Locale.ROOT)));
    }

    private void answer(File path) {
        setResult(RESULT_OK, new Intent().putExtra("RESULT_PATH", path.getAbsolutePath()));
        finish();
    }
}
