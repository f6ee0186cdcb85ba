/*
 * Runs at launch so that the embedded runtime and any bundled content are unpacked before control
 * passes to ConnectivityService. onCreate checks the external cache directory, creates the cache
 * folders and queues each installer whose files are missing or whose MD5 differs. A Handler drives
 * the queue one installer at a time: each PROCESS_NEXT_INSTALLER message pops and executes one
 * installer, its onFinish callback posts the next message, and an empty queue posts PROCESS_START.
 * Installer progress fills one bar split into 100 units per queued installer, and a failure shows
 * an error dialog whose only button quits.
 */
package com.torberex.gma.monitor;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.torberex.gma.client.widgets.AlertDialog;
import com.torberex.gma.core.Path;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.installer.AbstractInstaller;
import com.torberex.gma.installer.ApplicationInstaller;
import com.torberex.gma.installer.FglRunInstaller;
import com.torberex.gma.installer.GbcRuntimeInstaller;

import java.io.IOException;
import java.util.LinkedList;

public class Startup extends AppCompatActivity implements Handler.Callback, AbstractInstaller.Callback
{
    /**
     * Set to true only once start has run, after the activity was told to finish.
     */
    public static boolean READY = false;

    private static final int PROCESS_NEXT_INSTALLER = 1000;
    private static final int PROCESS_START          = 2000;

    /**
     * Pending installers in the order they were added. The one being executed has already been
     * popped, which the progress computation relies on.
     */
    private LinkedList<AbstractInstaller> mInstallersToRun = new LinkedList<>();

    /**
     * Built during construction of the activity, so its messages are handled on that thread's
     * Looper, with this activity as the callback.
     */
    private final Handler mHandler = new Handler(this);

    private ProgressBar mProgressBar;
    /**
     * Number of installers queued before the first was popped, used to place each installer's
     * slice on the progress bar.
     */
    private int         mInstallersInitialCount;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.v("protected void onCreate(savedInstanceState='", savedInstanceState, "')");

        Thread.currentThread().setName("GMA");

        // Without an external cache directory nothing is installed; only the error dialog is
        // shown, and its quit button ends the activity.
        if (!Path.doesExternalCacheDirExists(this))
        {
            showErrorDialog(R.string.external_cache_dir_doesnt_exists);
        }
        else
        {
            try
            {
                Path.createStaticCacheFolders(this);
                updateResources();
            }
            catch (IOException e)
            {
                // Covers both a folder creation failure and the missing embedded runtime reported
                // by updateResources.
                showErrorDialog(e.getMessage());
            }
        }
    }

    private void showErrorDialog(int id)
    {
        Log.v("private void showErrorDialog(id='", id, "')");

        showErrorDialog(getResources().getString(id));
    }

    private void showErrorDialog(String stringId)
    {
        Log.v("private void showErrorDialog(stringId='", stringId, "')");

        AlertDialog alertDialog = new AlertDialog(this, getResources().getString(R.string.error), stringId);
        alertDialog.setIcon(R.drawable.gma_ic_droid_broken);
        // Quitting is the only way out of the dialog: it dismisses itself and finishes the
        // activity.
        alertDialog.setPositiveButton(R.string.quit, new DialogInterface.OnClickListener()
        {
            public void onClick(final DialogInterface dialog, final int which)
            {
                Log.v("public void onClick(dialog='", dialog, "', which='", which, "')");

                dialog.cancel();
                finish();
            }
        });
        alertDialog.show();
    }

    private void updateResources() throws IOException
    {
        Log.v("private void updateResources()");

        FglRunInstaller     fglrunInstaller     = new FglRunInstaller(this);
        ApplicationInstaller applicationInstaller = new ApplicationInstaller(this);
        GbcRuntimeInstaller gbcRuntimeInstaller = new GbcRuntimeInstaller(this);

        // The runtime installer is mandatory. The application and GBC runtime installers are only
        // queued when their assets are bundled.
        if (!fglrunInstaller.doesExistInAssets())
            throw new IOException("Embedded FGLGWS doesn't exist");

        // Queued when never installed or when the installed copy's MD5 differs from the bundled
        // one, so an unchanged package skips reinstalling.
        if (!fglrunInstaller.isInstalled() || !fglrunInstaller.hasSameMD5())
        {
            Log.d("[MONITOR][INSTALLER] Ask for FGLGWS installation");
            mInstallersToRun.add(fglrunInstaller);
        }

        if (applicationInstaller.doesExistInAssets())
        {
            if (!applicationInstaller.isInstalled() || !applicationInstaller.hasSameMD5())
            {
                Log.d("[MONITOR][INSTALLER] Ask for applications installation");
                mInstallersToRun.add(applicationInstaller);
            }
        }

        if (gbcRuntimeInstaller.doesExistInAssets())
        {
            if (!gbcRuntimeInstaller.isInstalled() || !gbcRuntimeInstaller.hasSameMD5())
            {
                Log.d("[MONITOR][INSTALLER] Ask for UR runtime installation");
                mInstallersToRun.add(gbcRuntimeInstaller);
            }
        }

        // The startup layout and progress bar are set up only when something must be installed;
        // otherwise the activity goes straight to start without any content view.
        if (mInstallersToRun.size() > 0)
        {
            setContentView(R.layout.gma_activity_startup);

            mProgressBar = findViewById(R.id.startupProgressBar);
            mProgressBar.getProgressDrawable().setColorFilter(getResources().getColor(R.color.primary), PorterDuff.Mode.SRC_IN);
            // Each installer owns 100 units of the bar; with 3 installers the maximum is 300.
            mProgressBar.setMax(mInstallersToRun.size() * 100);
            mInstallersInitialCount = mInstallersToRun.size();

            // Posted rather than called directly, so the queue is processed on the handler's
            // thread after onCreate returns.
            mHandler.sendEmptyMessage(PROCESS_NEXT_INSTALLER);
        }
        else
        {
            mHandler.sendEmptyMessage(PROCESS_START);
        }
    }

    private void start()
    {
        Log.v("private void start()");

        Bundle parameters = getIntent().getExtras();

        ConnectivityService connectivityService = ConnectivityService.getInstance();

        // A null instance means the service is not running, so it is started with the launch
        // parameters. A running service receives them directly unless it is in auto-start mode,
        // where they are dropped.
        if (connectivityService == null)
        {
            Intent connectServiceIntent = new Intent(this, ConnectivityService.class);
            // Falls back to Bundle.EMPTY when the launching intent has no extras, so the service
            // always receives a non-null bundle.
            connectServiceIntent.putExtra("STARTUP_PARAMETERS", (parameters != null) ? parameters : Bundle.EMPTY);
            startService(connectServiceIntent);
        }
        else if (!connectivityService.isAutoStart())
            connectivityService.parseStartupParameters((parameters != null) ? parameters : Bundle.EMPTY);
        else
            Log.i("Package contains an auto-start application. You haven't right to send startup options");

        // The activity finishes whichever branch was taken.
        finish();

        READY = true;
    }

    @Override
    public boolean handleMessage(Message msg)
    {
        Log.v("public boolean handleMessage(msg='", msg, "')");

        switch (msg.what)
        {
            case PROCESS_NEXT_INSTALLER:
            {
                // An empty queue also covers the last installer having succeeded, since onFinish
                // posts this message after each success.
                if (mInstallersToRun.isEmpty())
                {
                    Log.d("[MONITOR][INSTALLER] Installation ended");
                    mHandler.sendEmptyMessage(PROCESS_START);
                }
                else
                {
                    // Popping before execute means the running installer is no longer in the queue
                    // while it reports progress.
                    AbstractInstaller installer = mInstallersToRun.pop();
                    Log.d("[MONITOR][INSTALLER] Installing ", installer.getName());
                    installer.execute(this);
                }
                break;
            }
            case PROCESS_START:
            {
                start();
                break;
            }
        }

        // Returning true marks every message as handled, including unknown codes.
        return true;
    }

    @Override
    public void onFinish(AbstractInstaller installer, boolean state)
    {
        Log.v("public void onFinish(state='", state, "')");
        Log.d("[MONITOR][INSTALLER] ", installer.getName(), " finished to install");

        if (state)
            mHandler.sendEmptyMessage(PROCESS_NEXT_INSTALLER);
        else
        {
            showErrorDialog("Something went wrong when installing " + installer.getName());
            // Drops all pending messages, so neither another installer nor start runs after a
            // failure.
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onProgress(AbstractInstaller installer, int progress)
    {
        Log.v("public void onProgress(installer='", installer, "', progress='", progress, "')");

        // runOnUiThread makes the bar update run on the UI thread, whichever thread reports the
        // progress.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Finished installers are those neither queued nor running, times 100. With 3
                // installers and the second running, 1 remains queued: (3 - (1 + 1)) * 100 = 100,
                // so a progress of 40 shows 140 out of 300.
                int delta = (mInstallersInitialCount - (mInstallersToRun.size() + 1)) * 100;

                // The animated setProgress overload exists only from Android N on.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    mProgressBar.setProgress(delta + progress, true);
                else
                    mProgressBar.setProgress(delta + progress);
            }
        });
    }
}
