/*
 * Lets the user browse two app roots, a private and a public apps folder, and pick a program file
 * to start. A program file is one ending in .xcf, .42r or .42m. A folder is listed only if such a
 * file exists somewhere beneath it. createGeneroAppsBrowser is the single place the list is
 * rebuilt. With a null search it lists the current folder, or the roots when mCurrentFolder is
 * null; with a search string it filters the last unfiltered snapshot by name prefix. Tapping a
 * folder or the back icon changes mCurrentFolder and rebuilds the list, and tapping a file hands
 * its path to ConnectivityService. A broadcast receiver drives the refresh spinner.
 */
package com.torberex.gma.monitor;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.torberex.gma.core.Path;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.graphics.GeneroIconicsDrawable;
import com.torberex.gma.vm.connection.AbstractDvmConnection;
import com.mikepenz.material_design_iconic_typeface_library.MaterialDesignIconic;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class ApplicationsBrowserActivity extends AppCompatActivity {

    private BroadcastReceiver mRefreshBroadcastReceiver;

    /**
     * Entries currently shown; the adapter is built over this list, so it is cleared and refilled
     * rather than replaced.
     */
    private ArrayList<File> mBrowserEntries = new ArrayList<>();
    /**
     * Snapshot of the last unfiltered, sorted list; search filters from it so that clearing the
     * query restores every entry.
     */
    private ArrayList<File> mInitialBrowserEntries = new ArrayList<>();
    /**
     * Holds the tapped program only until startEmbedded consumes and clears it.
     */
    private File            mApplication = null;
    private SearchView      mSearchView;
    private ListView        mFileList;
    private TextView        mPathTextView;
    private ImageView       mNavigationBackIcon;

    /**
     * Null means the root view, the two app folders or the folder auto-opened from them.
     */
    private File mCurrentFolder = null;
    /**
     * Set when the root view collapses to a single folder that is opened automatically;
     * up-navigation treats it as the root.
     */
    private File mInitialFolder = null;
    private File mAppsFolder    = null;
    private File mExtAppsFolder = null;
    /**
     * Prefix shown before every displayed relative path.
     */
    private final String FOLDER_PATH = "./";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v("protected void onCreate(savedInstanceState='", savedInstanceState, "')");
        setContentView(R.layout.gma_activity_monitor_applications_browser_popup);

        mFileList = findViewById(R.id.monitorApplicationsList);
        mSearchView = findViewById(R.id.monitorSearchView);
        mPathTextView = findViewById(R.id.monitorPathTextView);
        mNavigationBackIcon = findViewById(R.id.monitorNavigationBackIcon);

        // Expanded at once so the search field appears without tapping an icon first.
        mSearchView.onActionViewExpanded();

        mPathTextView.setText(FOLDER_PATH);
        mNavigationBackIcon.setImageDrawable(new GeneroIconicsDrawable(this)
            .icon(MaterialDesignIconic.Icon.gmi_arrow_back)
            .color(getResources().getColor(R.color.primary_dark)));

        mNavigationBackIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Log.v("public void onClick(v='", v, "')");
                browserGeneroAppOneLevelUp();
            }
        });

        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            public boolean onQueryTextSubmit(String query) {
                Log.v("public boolean onQueryTextSubmit(query='", query, "')");
                return false;
            }

            public boolean onQueryTextChange(String newText) {
                // Every keystroke refilters from the snapshot; returning false keeps the default
                // SearchView handling.
                createGeneroAppsBrowser(newText);
                return false;
            }
        });

        mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                Log.v("public boolean onClose()");
                // Closing the search rebuilds the unfiltered list for the current folder.
                createGeneroAppsBrowser(null);
                return false;
            }
        });

        final SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.monitorRefreshLayout);
        // The swipe gesture is disabled; the spinner is driven only by the broadcast below.
        swipeRefreshLayout.setEnabled(false);
        swipeRefreshLayout.setColorSchemeResources(R.color.primary);

        mRefreshBroadcastReceiver = new BroadcastReceiver() {
            public void onReceive(final Context context, final Intent intent) {
                Log.v("public void onReceive(context='", context, "', intent='", intent, "')");

                // Only broadcasts with an IS_RUNNING extra toggle the spinner, and the change is
                // posted to the view's UI queue.
                if (intent.hasExtra("IS_RUNNING")) {
                    final boolean isRefreshing = intent.getBooleanExtra("IS_RUNNING", false);

                    swipeRefreshLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            swipeRefreshLayout.setRefreshing(isRefreshing);
                        }
                    });
                }
            }
        };

        // Registered here and unregistered in onDestroy, so the two must stay paired.
        registerReceiver(mRefreshBroadcastReceiver,
                new IntentFilter("RECEIVER_NOTIFICATION"));

        resetGeneroAppsBrowser();
    }

    private void resetGeneroAppsBrowser() {
        Log.v("private void resetGeneroAppsBrowser()");
        mCurrentFolder = null;
        // Root paths are recomputed on each reset, and mCurrentFolder is cleared so the list
        // starts at the root view.
        mAppsFolder = new File(Path.getPrivateAppsPath(this));
        mExtAppsFolder = new File(Path.getPublicAppsPath(this));
        createGeneroAppsBrowser(null);
    }

    @SuppressLint("SetTextI18n")
    private void createGeneroAppsBrowser(final String searchString) {
        Log.v("private void createGeneroAppsBrowser()");
        if (searchString != null) {
            ArrayList<File> filteredBrowserEntries = new ArrayList<>();
            for (File f : mInitialBrowserEntries) {
                // The prefix match is case-sensitive: "dem" matches "demo.42r" but not "Demo.42r".
                if (f != null && f.getName().startsWith(searchString)) {
                    filteredBrowserEntries.add(f);
                }
            }

            mBrowserEntries.clear();
            mBrowserEntries.addAll(filteredBrowserEntries);
        } else {
            // Clears the query without submitting it, so a rebuild after navigation starts
            // unfiltered.
            mSearchView.setQuery("", false);
            mSearchView.clearFocus();

            mBrowserEntries.clear();
            if (mCurrentFolder == null) {
                mPathTextView.setText(FOLDER_PATH);

                // A root folder is listed only if it contains at least one program file at any
                // depth.
                if (mAppsFolder != null && mAppsFolder.exists() && mAppsFolder.isDirectory() && containsExecutable(mAppsFolder)) {
                    mBrowserEntries.add(mAppsFolder);
                }

                if (mExtAppsFolder != null && mExtAppsFolder.exists()
                        && mExtAppsFolder.isDirectory()
                        && containsExecutable(mExtAppsFolder)) {
                    mBrowserEntries.add(mExtAppsFolder);
                }

                // With no usable root, the activity finishes with RESULT_CANCELED and a noFile
                // extra; the rest of the method still runs this time.
                if (mBrowserEntries.size() == 0) {
                    final Intent intent = new Intent();
                    intent.putExtra("noFile", true);
                    setResult(RESULT_CANCELED, intent);
                    finish();
                }

                // while there is only a single folder, open it directly
                while (mBrowserEntries.size() == 1 && mBrowserEntries.get(0).isDirectory()) {
                    mInitialFolder = mBrowserEntries.get(0);
                    mBrowserEntries.clear();
                    listAndAddChildren(mInitialFolder);
                }

                if (mInitialFolder != null) {
                    // show the path relative to the GeneroApps folder
                    mPathTextView.setText(FOLDER_PATH + mInitialFolder.getAbsolutePath()
                            .substring(mInitialFolder.getAbsolutePath().indexOf("GeneroApps")
                                    + (mInitialFolder.getAbsolutePath().endsWith("GeneroApps") ? 10 : 11)));
                }

            } else {
                // show the path relative to the GeneroApps folder
                mPathTextView.setText(FOLDER_PATH + mCurrentFolder.getAbsolutePath()
                        .substring(mCurrentFolder.getAbsolutePath().indexOf("GeneroApps")
                                + (mCurrentFolder.getAbsolutePath().endsWith("GeneroApps") ? 10 : 11)));
                listAndAddChildren(mCurrentFolder);
            }

            LinearLayout searchViewLinearLayout = findViewById(R.id.monitorSearchViewLinearLayout);
            // The search bar appears only when 10 or more entries are listed.
            if (mBrowserEntries.size() >= 10) {
                searchViewLinearLayout.setVisibility(View.VISIBLE);
            } else {
                searchViewLinearLayout.setVisibility(View.GONE);
            }

            // Nulls sort first, then directories before files, each group compared by lower-cased
            // name in the default locale.
            Collections.sort(mBrowserEntries, new Comparator<File>() {
                @Override
                public int compare(final File lhs, final File rhs) {
                    Log.v("public int compare(lhs='", lhs, "', rhs='", rhs, "')");

                    if (lhs == null) {
                        return -1;
                    } else if (rhs == null) {
                        return 1;
                    } else if ((lhs.isDirectory() && rhs.isDirectory()) || (lhs.isFile() && rhs.isFile())) {
                        return lhs.getName().toLowerCase(Locale.getDefault())
                                .compareTo(rhs.getName().toLowerCase(Locale.getDefault()));
                    } else if (lhs.isDirectory()) {
                        return -1;
                    } else {
                        return 1;
                    }
                }
            });

            // The snapshot is taken after sorting, so filtered results keep the same order.
            mInitialBrowserEntries.clear();
            mInitialBrowserEntries.addAll(mBrowserEntries);
        }

        ArrayAdapter<File> arrayAdapter = new ArrayAdapter<File>(this, android.R.layout.simple_list_item_activated_1, mBrowserEntries) {
            @Override
            public View getView(final int position, final View convertView, final ViewGroup parent) {
                // Recycles convertView when given; otherwise it inflates the custom row layout,
                // ignoring the adapter's simple layout.
                View view = convertView == null ? getLayoutInflater().inflate(R.layout.gma_monitor_applications_list_item_program, null) : convertView;
                TextView   mainText = view.findViewById(R.id.monitorListItemProgramText);
                ImageView externalIndicator = view.findViewById(R.id.monitorListItemProgramIcon);
                final File             entry     = (File) mFileList.getItemAtPosition(position);

                // Folders get a folder icon and program files a play icon; both show only the file
                // name.
                if (entry.isDirectory()) {
                    externalIndicator.setImageDrawable(new GeneroIconicsDrawable(ApplicationsBrowserActivity.this)
                        .icon(MaterialDesignIconic.Icon.gmi_folder)
                        .color(getResources().getColor(R.color.primary_dark)));
                    mainText.setText(entry.getName());
                } else {
                    externalIndicator.setImageDrawable(new GeneroIconicsDrawable(ApplicationsBrowserActivity.this)
                        .icon(MaterialDesignIconic.Icon.gmi_play_circle_outline)
                        .color(getResources().getColor(R.color.primary_dark)));
                    mainText.setText(entry.getName());
                }
                return view;
            }
        };

        mFileList.setAdapter(arrayAdapter);
        mFileList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mFileList.setDivider(null);
        mFileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> arg0, final View currentView, final int position, final long arg3) {
                Log.v("public void onItemClick(arg0='", arg0, "', currentView='", currentView, "', position='", position, "', arg3='", arg3, "')");

                // A folder becomes the current folder and is listed; a file is started.
                final File file = (File) mFileList.getAdapter().getItem(position);

                if (file.isDirectory()) {
                    mCurrentFolder = file;
                    createGeneroAppsBrowser(null);
                } else {
                    mApplication = file;
                    startEmbedded();
                }
            }
        });
    }

    private void startEmbedded() {
        Log.v("private void startApplication()");
        // A null selection simply closes the browser; otherwise the activity stays open after
        // launching.
        if (mApplication == null) {
            finish();
        } else {
            ConnectivityService.getInstance()
                               .startApplication(
                                   AbstractDvmConnection.Type.EMBEDDED,
                                   mApplication.getPath(),
                                   null,
                                   null);
            // Cleared so that a later call without a new selection finishes the activity instead
            // of restarting the program.
            mApplication = null;
        }
    }

    private void listAndAddChildren(File file) {
        Log.v("private void listAndAddChildren(file='", file, "')");
        final File[] children = file.listFiles();
        // listFiles returns null on an I/O error or for a non-directory, and then nothing is
        // added.
        if (children == null) {
            return;
        }
        for (File f : children) {
            // Subfolders without program files are hidden, and other files are ignored.
            if (f.isDirectory() && containsExecutable(f)) {
                mBrowserEntries.add(f);
            } else if (isExecutable(f)) {
                mBrowserEntries.add(f);
            }
        }
    }

    private boolean isExecutable(File file) {
        // Matches by suffix and is case-sensitive, so "APP.42R" is not a program.
        return file.getName().endsWith(".xcf")
            || file.getName().endsWith(".42r")
            || file.getName().endsWith(".42m");
    }

    /**
     * Searches depth-first and stops at the first hit. For example, a/b/c.42m makes a qualify
     * after descending through b.
     */
    private boolean containsExecutable(File parentFile) {
        Log.v("private boolean containsExecutable(parentFile='", parentFile, "')");
        boolean result = false;
        final File[] files = parentFile != null ? parentFile.listFiles() : null;
        if (files != null) {
            for (File file : files) {
                // A subfolder's result overwrites result, and a true result stops the scan before
                // any later files are checked.
                if (file.isDirectory()) result = containsExecutable(file);
                if (result) break;
                if (isExecutable(file)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Moves one level up: the root view finishes the activity. Either app root, or a direct child
     * of the auto-opened folder, returns to the root view, which reopens that folder. Any other
     * folder moves to its parent.
     */
    private void browserGeneroAppOneLevelUp() {
        Log.v("private void browserGeneroAppOneLevelUp()");
        // terminate on the root level
        if (mCurrentFolder == null) {
            finish();
        } else if (mCurrentFolder.getAbsolutePath().equals(mAppsFolder.getAbsolutePath())) {
            mCurrentFolder = null;
        } else if (mCurrentFolder.getAbsolutePath().equals(mExtAppsFolder.getAbsolutePath())) {
            mCurrentFolder = null;
        } else if (mInitialFolder != null
                   && mCurrentFolder.getParentFile().getAbsolutePath().equals(mInitialFolder.getAbsolutePath())) {
            mCurrentFolder = null;
        } else {
            mCurrentFolder = mCurrentFolder.getParentFile();
        }

        // create new list
        createGeneroAppsBrowser(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v("public void onDestroy()");

        if (mRefreshBroadcastReceiver != null) {
            // Pairs with the registerReceiver call in onCreate.
            unregisterReceiver(mRefreshBroadcastReceiver);
        }
    }
}
