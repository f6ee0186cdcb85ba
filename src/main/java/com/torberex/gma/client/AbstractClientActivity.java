/*
 * Base activity that attaches to a DVM connection, builds an Application on it, and drives that
 * Application through the Android lifecycle. The connection ID comes from the saved state or from
 * the launching intent. For an EMBEDDED connection it binds to the FglRun service and sends it
 * Messenger messages to go foreground, leave foreground or stop; every send is gated on mBound,
 * which the ServiceConnection callbacks set and clear. The connection gets the Application's input
 * handler in bootstrapInteractivity, run from onCreateOptionsMenu, so DVM messages start being
 * handled only once the options menu exists. Pause and resume flip the static mIsInBackground flag
 * and fire the "enterbackground"/"enterforeground" actions of the current window. Activity
 * results, touch events and key events are relayed to registered listeners, and a result with no
 * waiting listener is kept pending and saved across recreation.
 */
package com.torberex.gma.client;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torberex.gma.client.controllers.FunctionCallController;
import com.torberex.gma.client.controllers.IKeyEventsListener;
import com.torberex.gma.client.controllers.ITouchEventsListener;
import com.torberex.gma.client.controllers.WindowSplitViewController;
import com.torberex.gma.client.controllers.functioncalls.cordova.EmbeddedCordovaPlugins;
import com.torberex.gma.client.fcm.FCMUtils;
import com.torberex.gma.client.model.IActionContainerNode;
import com.torberex.gma.client.model.IActionNode;
import com.torberex.gma.client.model.IMenuActionNode;
import com.torberex.gma.client.model.UserInterfaceNode;
import com.torberex.gma.client.model.WindowNode;
import com.torberex.gma.client.userevents.ActionEvent;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.AppCompatRequestPermissionsActivity;
import com.torberex.gma.core.android.Boast;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.ActivityHelper;
import com.torberex.gma.extension.v1.ApplicationState;
import com.torberex.gma.extension.v1.OnApplicationStateChangedListener;
import com.torberex.gma.monitor.ConnectivityService;
import com.torberex.gma.monitor.Startup;
import com.torberex.gma.monitor.debug.DebugService;
import com.torberex.gma.vm.FglRun;
import com.torberex.gma.vm.connection.AbstractDvmConnection;

import java.util.ArrayList;

/**
 * Per-activity state lives in instance fields, except mIsInBackground, which is static and so
 * shared by every instance of every subclass.
 */
public abstract class AbstractClientActivity extends AppCompatRequestPermissionsActivity {

    /**
     * Bundle keys for an undelivered activity result, written by onSaveInstanceState and read back
     * by onRestoreInstanceState; the result-code key also marks whether a result was saved at all.
     */
    private final static String PENDING_ACTIVITY_RESULT_REQUEST_CODE = "PENDING_ACTIVITY_RESULT_REQUEST_CODE";
    private final static String PENDING_ACTIVITY_RESULT_RESULT_CODE = "PENDING_ACTIVITY_RESULT_RESULT_CODE";
    private static final String PENDING_ACTIVITY_RESULT_DATA = "PENDING_ACTIVITY_RESULT_DATA";

    /**
     * Tried in this order by searchBackAction: the first name that exists in the current window
     * and is active answers the Back key, so if close and accept are both active, close wins.
     */
    public static final String[] BACK_ACTIONS = new String[] {"close", "cancel", "accept"};
    /**
     * Key for the long connection ID, used in both the saved-state Bundle and the launching
     * intent's extras; -1 is read back as "absent".
     */
    public static final String DVM_CONNECTION_ID = "dvmConnectionId";

    /**
     * Created in onCreate only after a connection was found; it stays null when onCreate returned
     * early, and onResume, bootstrapInteractivity and onRestoreInstanceState answer that by
     * finishing.
     */
    private Application mApplication;
    /**
     * Set in onCreateOptionsMenu; onResume treats a non-null value as proof that
     * bootstrapInteractivity already ran, and re-attaches the input handler to the connection.
     */
    private Menu mMenu = null;
    /**
     * A single slot: only the listener from the most recent startActivityForResult call is kept,
     * and it is cleared after one delivery.
     */
    private IActivityResultListener mActivityResultListener;
    /**
     * Each registered listener sees every touch event before the normal dispatch; both listener
     * lists are emptied when the activity finishes.
     */
    private ArrayList<ITouchEventsListener> mTouchEventsListeners = new ArrayList<>();
    private ArrayList<IKeyEventsListener> mKeyEventsListeners = new ArrayList<>();

    private AbstractDvmConnection mDvmConnection;
    /**
     * Replacing it through setFcmBroadcastReceiver unregisters the previous receiver first.
     */
    private BroadcastReceiver mFcmBroadcastReceiver;
    /**
     * Last known orientation, compared by onConfigurationChanged and setRequestedOrientation so an
     * orientation change is dispatched only when the value really differs.
     */
    private int mCurrentOrientation;

    // The fglrun process Messenger service to which this activity is bound, if any
    private Messenger mService = null;


    /*
    * Start the fglrun process to foreground
    */
    public void startFglrunForeground() {
        // Sends FglRun.START_FOREGROUND; onPause calls this for an EMBEDDED connection unless the
        // UI style turns androidKeepForeground off.
        Log.v("public void startFglrunForeground()");
        // Messages can only be sent once bound to the fglrun service
        if (!mBound) {
            Log.d("[CLIENT] Couldn\'t start fglrun process to foreground: not bound");
            return;
        }
        // start foreground message
        Message msg = Message.obtain(null, FglRun.START_FOREGROUND, 0, 0);
        // A RemoteException means the service process is gone; it is only logged, and mBound stays
        // true until onServiceDisconnected arrives.
        try {
            mService.send(msg);
        } catch (RemoteException e) {
            Log.e(e);
        }
    }

    /*
    * Stop the fglrun process
    */
    public void stopFglrun() {
        // Sends FglRun.STOP; onDestroy calls it only when the activity is finishing, before
        // unbinding from the service.
        Log.v("public void stopFglrun()");
        // Messages can only be sent once bound to the fglrun service
        if (!mBound) {
            Log.d("[CLIENT] Couldn\'t stop FGLRUN: not bound");
            return;
        }
        // stop fglrun message
        Message msg = Message.obtain(null, FglRun.STOP, 0, 0);
        try {
            mService.send(msg);
        } catch (RemoteException e) {
            Log.e(e);
        }
    }


    /*
    * Stop the fglrun process from foreground
    */
    public void stopFglrunForeground() {
        // Sends FglRun.STOP_FOREGROUND; onResume calls it for every EMBEDDED connection, undoing
        // the request made in onPause.
        Log.v("public void stopFglrunForeground()");
        // Messages can only be sent once bound to the fglrun service
        if (!mBound) {
            Log.d("[CLIENT] Couldn\'t stop fglrun process from foreground: not bound");
            return;
        }
        // stop foreground message
        Message msg = Message.obtain(null, FglRun.STOP_FOREGROUND, 0, 0);
        try {
            mService.send(msg);
        } catch (RemoteException e) {
            Log.e(e);
        }
    }

    /**
     * Class for interacting with the main interface of the service.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        // Runs asynchronously after bindService in onCreate; until it does, the three FglRun
        // senders above only log "not bound".
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            Log.v("public void onServiceConnected(className='", className, "', service='", service, "')");
            // This is called when the connection with the service has been
            // established, giving us the object we can use to
            // interact with the service.  We are communicating with the
            // service using a Messenger, so here we get a client-side
            // representation of that from the raw IBinder object.
            Log.d("[CLIENT] Fglrun process bound");
            mService = new Messenger(service);
            mBound = true;
        }

        // Clearing both fields makes later sends log and return instead of going through a
        // Messenger whose service has died.
        public void onServiceDisconnected(ComponentName className) {
            Log.v("public void onServiceDisconnected(className='", className, "')");
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            Log.d("[CLIENT] Fglrun process unbound");
            mService = null;
            mBound = false;
        }
    };

    // Store the PendingActivityResult's parameters (to be supplied to IActivityResultListeners)
    private static class PendingActivityResult {

        public int resultCode;
        public Intent data;
        public int requestCode;

        /**
         * Holds the three values exactly as onActivityResult received them; data may be null when
         * the finished activity returned no intent.
         */
        public PendingActivityResult(int requestCode, int resultCode, Intent data) {
            Log.v("public PendingActivityResult(resultCode='", resultCode, "', data='", data, "')");
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            this.data = data;
        }
    }

    // Non-null means: an activity result has been received without a listener, waiting for deferred retrieval (via fetchPendingActivityResult)
    private PendingActivityResult mPendingActivityResult = null;

    //Flag to indicate if the activity is bound to the service.
    private boolean mBound;

    /**
     * Static, so it is shared across activity instances and survives recreation. It starts false,
     * so the first onResume fires no enterforeground action: only a true value triggers it.
     */
    public static boolean mIsInBackground = false;

    /**
     * Receives START, RESUME, PAUSE and STOP from the matching lifecycle callbacks; it is cleared
     * when the activity finishes.
     */
    private OnApplicationStateChangedListener mOnApplicationStateChangedListener;

    /**
     * Optional; when set, it is synced after creation, told about configuration changes and
     * offered options-item clicks.
     */
    private ActionBarDrawerToggle mDrawerToggle;

    /**
     * Action names that callAction looks up in the current action container, on every pause and on
     * a resume that follows a pause.
     */
    public static final String BACKGROUND_ACTION_NAME = "enterbackground";
    public static final String FOREGROUND_ACTION_NAME = "enterforeground";

    /**
     * When set, it receives every options-item click before the drawer toggle or the default
     * handling.
     */
    private MenuItem.OnMenuItemClickListener mOnNavigationBackClickListener;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v("protected void onCreate(savedInstanceState='", savedInstanceState, "')");

        super.onCreate(savedInstanceState);

        // Lookup order: the saved state first, for a recreated activity, then the launching
        // intent; both sources use -1 for "not present".
        long dvmConnectionId = -1;
        if (savedInstanceState != null) {
            dvmConnectionId = savedInstanceState.getLong(DVM_CONNECTION_ID, -1);
        }
        if (dvmConnectionId == -1) {
            dvmConnectionId = getIntent().getLongExtra(DVM_CONNECTION_ID, -1);
            // With no ID from either source the user sees a toast and the activity is marked
            // finishing.
            if (dvmConnectionId == -1) {
                Log.e("[CLIENT] Activity started without connection ID. Aborting");
                Boast.showText(this, R.string.activity_started_without_connection_id, Toast.LENGTH_LONG);
                finish();
            }
        }

        // A null singleton sends the user back through Startup and ends this activity before any
        // connection lookup.
        ConnectivityService connectivityService = ConnectivityService.getInstance();
        if (connectivityService==null)
        {
            // No connectivity service: restart from the startup activity
            startActivity(new Intent(this, Startup.class));
            finish();
            return;
        }

        // A null connection makes onCreate return early and leaves mApplication null, so onResume
        // then finishes the activity.
        mDvmConnection = connectivityService.getDvmConnection(dvmConnectionId);
        if (mDvmConnection == null) {
            Log.d("[CLIENT] DVM has stopped while the activity was in background. Stopping");
            return;
        }
        // The connection is told which activity hosts it before the Application is created on top
        // of it.
        mDvmConnection.setActivity(this);
        // Only an EMBEDDED connection binds to FglRun. BIND_IMPORTANT raises the bound service's
        // priority, and mBound becomes true later in onServiceConnected.
        if(mDvmConnection.getType() == AbstractDvmConnection.Type.EMBEDDED){
            Log.d("[CLIENT] Binding fglrun process");
            Intent intent = new Intent(this, FglRun.class);
            bindService(intent, mConnection, Context.BIND_IMPORTANT);
        }

        // Window features have to be requested before setContentView, so this step comes before
        // the layout is inflated.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        // The debug service is pointed at this activity here and again in onResume, and released
        // in finish.
        if (DebugService.getInstance() != null) {
            DebugService.getInstance().setActivity(this);
        }

        Log.d("[CLIENT] Activity created");

        // The Application is built from this activity and takes its QA flag from the connectivity
        // service.
        mApplication = new Application(this);
        mApplication.setQAEnabled(connectivityService.isQAEnabled());

        new Bundle();
        // Function-call support and embedded Cordova plugins are set up before the layout is
        // inflated.
        FunctionCallController.setup(this, getApplicationInfo());
        EmbeddedCordovaPlugins.lookForEmbeddedCordovaPlugins(this);

        setContentView(R.layout.gma_activity_layout_with_sidebar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        Intent myIntent = new Intent("RECEIVER_NOTIFICATION");
        myIntent.putExtra("IS_RUNNING", false);
        sendBroadcast(myIntent);
        // Seeds mCurrentOrientation so that the first onConfigurationChanged compares against the
        // real starting orientation.
        mCurrentOrientation = getResources().getConfiguration().orientation;
    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Syncs the drawer indicator after the activity's state has been restored; does nothing
        // when no toggle was set.
        Log.v("protected void onPostCreate(savedInstanceState='", savedInstanceState, "')");
        super.onPostCreate(savedInstanceState);
        if (mDrawerToggle != null) {
            mDrawerToggle.syncState();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.v("public boolean onCreateOptionsMenu(menu='", menu, "')");
        super.onCreateOptionsMenu(menu);
        mMenu = menu;
        Log.d("[CLIENT] Create option menu");
        // Interaction starts here rather than in onCreate, so DVM messages are processed only once
        // the menu exists; returning true keeps the menu shown.
        bootstrapInteractivity();
        return true;
    }

    @Override
    protected void onPause() {
        Log.v("protected void onPause()");
        super.onPause();

        // Marks the app as backgrounded and fires enterbackground before the media players stop
        // and the service is pushed to the foreground.
        applicationDidEnterBackground();

        if(mApplication != null) {
            mApplication.stopMediaPlayers();

            UserInterfaceNode uiNode = mApplication.getUserInterfaceNode();

            // A local broadcast, delivered only within this process, asking the background timer
            // service to go foreground; onResume sends the matching STOP broadcast.
            Intent intent = new Intent("BACKGROUND_TIMER_SERVICE_START_FOREGROUND");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

            if (mDvmConnection != null && mDvmConnection.getType() == AbstractDvmConnection.Type.EMBEDDED) {
                // androidKeepForeground defaults to true, so a UI node without the attribute still
                // keeps FglRun in the foreground; a null UI node takes the warning branch instead.
                if (uiNode != null && uiNode.getStyleAttributeBool("androidKeepForeground", true)) {
                    startFglrunForeground();
                } else {
                    Log.w("Keep foreground mechanism has been disabled: that means that android may interrupt the application execution at any time." +
                    "Fglrun service is kept foreground thanks to the notification component, and avoid service/activities finishes." +
                     "Enable it if you encounter application exit issues.");
                }
            }
        }
        if (mOnApplicationStateChangedListener != null) {
            mOnApplicationStateChangedListener.stateChanged(ApplicationState.PAUSE);
        }
    }

    @Override
    protected void onResume() {
        Log.v("protected void onResume()");
        super.onResume();

        // A null Application means onCreate stopped early; finishing here keeps the code below
        // from using it.
        if (mApplication == null) {
            Log.e("[CLIENT] Application instance doesn't exist: finishing the application");
            finish();
            return;
        }
        // The static flag is still true from onPause at this point, because
        // applicationWillEnterForeground runs last. So every resume after a pause sends the stop
        // request, and the very first resume does not.
        if (!isForeground()) {
            Intent intent = new Intent("BACKGROUND_TIMER_SERVICE_STOP_FOREGROUND");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        }
        // A non-null menu means bootstrapInteractivity already ran on an earlier pass, so the
        // input handler is handed to the connection again on each later resume.
        if (mMenu!=null) {
            mDvmConnection.setHandler(mApplication.getDvmInputHandler());
        }
        if(mDvmConnection != null) {
            // Undoes the foreground request sent from onPause; if the service is not bound yet,
            // the call only logs.
            if(mDvmConnection.getType() == AbstractDvmConnection.Type.EMBEDDED){
                stopFglrunForeground();
            }
        }
        if (mOnApplicationStateChangedListener != null) {
            mOnApplicationStateChangedListener.stateChanged(ApplicationState.RESUME);
        }

        if (DebugService.getInstance() != null) {
            DebugService.getInstance().setActivity(this);
        }
        // Runs last, so enterforeground fires after the state listener and the debug service have
        // been updated.
        applicationWillEnterForeground();
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        Log.v("protected void onSaveInstanceState(state='", state, "')");
        super.onSaveInstanceState(state);
        // Saves only the connection ID, any pending activity result and the Application's own
        // state; without both objects, nothing beyond the framework state is written.
        if ((mDvmConnection != null) && (mApplication != null))
        {
            Log.i("Saving the application state");

            super.onSaveInstanceState(state);
            // The ID lets the recreated activity's onCreate find the same connection in
            // ConnectivityService.
            state.putLong(DVM_CONNECTION_ID, mDvmConnection.getId());
            if (mPendingActivityResult != null) {
                state.putInt(PENDING_ACTIVITY_RESULT_REQUEST_CODE, mPendingActivityResult.requestCode);
                state.putInt(PENDING_ACTIVITY_RESULT_RESULT_CODE, mPendingActivityResult.resultCode);
                state.putParcelable(PENDING_ACTIVITY_RESULT_DATA, mPendingActivityResult.data);
            }

            mApplication.onSaveInstanceState(state);
        }
        else
        {
        	Log.e("[CLIENT] No dvm connection or application instance, cannot call onSaveInstanceState");
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        Log.v("protected void onRestoreInstanceState(state='", state, "')");
        super.onRestoreInstanceState(state);
        final int requestCode = state.getInt(PENDING_ACTIVITY_RESULT_REQUEST_CODE);
        // Integer.MIN_VALUE as the default tells "no result saved" apart from real result codes
        // such as 0 (RESULT_CANCELED) or -1 (RESULT_OK).
        final int resultCode = state.getInt(PENDING_ACTIVITY_RESULT_RESULT_CODE, Integer.MIN_VALUE);
        if (resultCode != Integer.MIN_VALUE) { // MIN_INT means: no pending activity result
            final Intent data = state.getParcelable(PENDING_ACTIVITY_RESULT_DATA);
            mPendingActivityResult = new PendingActivityResult(requestCode, resultCode, data);
        }

        long dvmConnectionId = state.getLong(DVM_CONNECTION_ID, -1);
        // Re-resolves the connection from the saved ID, which is -1 when none was saved.
        mDvmConnection = ConnectivityService.getInstance().getDvmConnection(dvmConnectionId);

        super.onRestoreInstanceState(state);
        // Invalidating the options menu makes the framework call onCreateOptionsMenu again, which
        // re-runs bootstrapInteractivity.
        invalidateOptionsMenu();

        // Without an Application, the restored state has nowhere to go, so the activity ends.
        if(mApplication != null) {
            mApplication.onRestoreInstanceState(state);
        } else {
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.v("public void onActivityResult(requestCode='", requestCode, "', resultCode='", resultCode, "', data='", data, "')");
        super.onActivityResult(requestCode, resultCode, data);

        // A waiting listener gets both the two-argument and the three-argument callback, with any
        // exception only logged; the slot is then cleared so each listener is used once.
        if (mActivityResultListener != null) { // Deliver to activity result listener immediately

            try {
                mActivityResultListener.onActivityResult(resultCode, data);
                mActivityResultListener.onActivityResult(requestCode, resultCode, data);
            } catch (Exception e) {
                Log.e(e);
            }

            mActivityResultListener = null;

        } else { // No activity result listener => Store the activity's result parameters in order to deliver them later

            // The result is kept until fetchPendingActivityResult is called; a second result that
            // arrives with no listener replaces the first.
            mPendingActivityResult = new PendingActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.v("public boolean onOptionsItemSelected(item='", item, "')");
        super.onOptionsItemSelected(item);
        // A navigation-back listener, when set, alone decides the outcome; the drawer toggle is
        // tried only when there is none.
        if (mOnNavigationBackClickListener != null) {
            return mOnNavigationBackClickListener.onMenuItemClick(item);
        }

        // Activate the navigation drawer toggle ...
        return (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item))
                // Or nothing and let the default system implementation handle the click
                || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        Log.v("public void onBackPressed()");
        // Back first fires the first active close, cancel or accept action of the current window.
        IActionNode action = searchBackAction();
        if (action != null) {
            (new ActionEvent(action)).fire();
            return;
        }

        // If the current window is a split view one, try to trigger the implicit split view right action
        UserInterfaceNode ui = mApplication.getUserInterfaceNode();
        if (ui != null) {
            WindowNode window = ui.getCurrentWindowNode();
            if (window != null) {
                WindowSplitViewController split = window.getSplitViewController();
                if (split != null && split.triggerImplicitRightAction()) return;
            }
        }
    }

    @Override
    public void onRestart() {
        Log.v("public void onRestart()");
        super.onRestart();
    }

    @Override
    public void onStart() {
        Log.v("public void onStart()");
        super.onStart();
        // Forwards START to the state listener; onStop forwards STOP the same way.
        if (mOnApplicationStateChangedListener != null) {
            mOnApplicationStateChangedListener.stateChanged(ApplicationState.START);
        }
    }

    @Override
    public void onStop() {
        Log.v("public void onStop()");
        super.onStop();
        if (mOnApplicationStateChangedListener != null) {
            mOnApplicationStateChangedListener.stateChanged(ApplicationState.STOP);
        }
    }

    @Override
    protected void onDestroy() {
        Log.v("protected void onDestroy()");
    	// Teardown happens only when the activity is really finishing. A destroy caused by a
    	// configuration change keeps the DVM connection and the fglrun binding, releasing only this
    	// instance's FCM receiver, so the recreated activity can reattach through the saved
    	// connection ID.
    	if (isFinishing()) {
            if (mApplication != null) {
                // The Application is recycled and its media players stopped before the listeners
                // and the connection are released.
                mApplication.recycle();
                mApplication.stopMediaPlayers();
            }

            // Clean all the listeners lists ...
            mTouchEventsListeners.clear();
            mKeyEventsListeners.clear();

            unregisterFcmReceiver();

            if (mDvmConnection != null) {
                // The connection is closed first; stopFglrun then sends only if the service is
                // still bound, and the binding is dropped after that.
                mDvmConnection.closeConnection();
                if(mDvmConnection.getType() == AbstractDvmConnection.Type.EMBEDDED){
                    // Stop fglrun
                    stopFglrun();
                    if (mConnection != null) {
                        // Unbind from fglrun process
                        unbindService(mConnection);
                    }
                }
            }
            mOnApplicationStateChangedListener = null;
            mOnNavigationBackClickListener = null;
            ActivityHelper.hideSoftKeyboard(this);
        } else {
            unregisterFcmReceiver();
        }
    	// super.onDestroy runs last in both branches, after this class's own teardown.
    	super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d("[CLIENT] onConfigurationChanged ", (newConfig != null ? newConfig : "(null)"));
        super.onConfigurationChanged(newConfig);
        // Check if the drawerToggle is enabled to handle the changes
        if (mDrawerToggle != null) {
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
        // Example: portrait to landscape changes the stored value and dispatches once; a change of
        // some other setting with the same orientation dispatches nothing.
        if (newConfig!=null)
        {
            // Avoid to send event if there is no change for the orientation
            final int lastOrientation = mCurrentOrientation;
            mCurrentOrientation = newConfig.orientation;
            // Dispatching also needs an Application that already has a UI node.
            if (lastOrientation != newConfig.orientation && getCurrentApplication() != null && getCurrentApplication().getUserInterfaceNode() != null) {
                getCurrentApplication().dispatchOnOrientationChanged();
            }
        }
    }

    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        super.setRequestedOrientation(requestedOrientation);
        Log.v("public void setRequestedOrientation(requestedOrientation='", requestedOrientation, "')");
        // Avoid to send event if there is no change for the orientation
        final int lastOrientation = mCurrentOrientation;
        // Reads the orientation right after super; if the configuration still reports the old
        // orientation, the values match and nothing is dispatched from here.
        mCurrentOrientation = getResources().getConfiguration().orientation;
        if (lastOrientation != mCurrentOrientation && getCurrentApplication() != null && getCurrentApplication().getUserInterfaceNode() != null) {
            getCurrentApplication().dispatchOnOrientationChanged();
        }
    }

    @Override
    public void onLowMemory() {
        Log.v("public void onLowMemory()");
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        Log.v("public void onTrimMemory(level='", level, "')");
        super.onTrimMemory(level);
    }

    @Override
    public void finish() {
        Log.v("public void finish()");
        // Clears the debug service's activity reference on every finish call, including the early
        // finishes in onCreate, onResume and onRestoreInstanceState.
        super.finish();
        if (DebugService.getInstance() != null) {
            DebugService.getInstance().setActivity(null);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Send the event to all the registered listeners
        for (ITouchEventsListener controller : mTouchEventsListeners) {
            controller.onDispatchTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent ev) {
        // Same contract as touch events: every key listener is called first, then the normal
        // dispatch always runs.
        for (IKeyEventsListener controller : mKeyEventsListeners) {
            controller.onDispatchKeyEvent(ev);
        }
        return super.dispatchKeyEvent(ev);
    }

    protected void bootstrapInteractivity() // May be overridden to change the default bootstrapping behavior
    {
        Log.v("protected void bootstrapInteractivity()");
        if (mApplication != null) {
            // Start being interactive by allowing the connectivity to process incoming dvm messages:
            AbstractDvmConnection connection = getDvmConnection();
            // Handing the Application's input handler to the connection is what lets DVM messages
            // reach the UI.
            connection.setHandler(mApplication.getDvmInputHandler());

            // The FCM broadcast is registered only when an FCM project is stored in shared
            // preferences.
            if (FCMUtils.hasProjectInSharedPreferences(this)) {
                FCMUtils.registerBroadcast(this);
            }

            // The nodes manager processes DVM events only after the handler is in place.
            mApplication.getNodesManager().handleDvmEvents();
            ActivityHelper.hideSoftKeyboard(this);
        } else {
            finish();
        }
    }

    /**
     * Returns active TPL menu, if any.
     *
     * @return Menu instance, or NULL
     */
    public Menu getMenu() {
        return mMenu;
    }

    public void setOnNavigationBackClickListener(
            MenuItem.OnMenuItemClickListener onNavigationBackClickListener) {
        Log.v("public void setOnNavigationBackClickListener(onNavigationBackClickListener='", onNavigationBackClickListener, "')");
        mOnNavigationBackClickListener = onNavigationBackClickListener;
    }

    public IActionNode searchBackAction() {
        Log.v("public IActionNode searchBackAction()");
        // Returns null when there is no UI node, no current window, or when none of BACK_ACTIONS
        // is present and active in that window.
        UserInterfaceNode ui = mApplication.getUserInterfaceNode();
        if (ui != null) {
            WindowNode win = ui.getCurrentWindowNode();
            if (win != null) {
                for (String actionName : BACK_ACTIONS) {
                    IActionNode action = win.getActionNode(actionName);
                    if (action != null && action.isActionActive()) {
                        return action;
                    }
                }
            }
        }
        return null;
    }

    public boolean isForeground() {
        // Reads the static flag, so it reflects the last pause or resume of any instance.
        return !mIsInBackground;
    }

    public Application getCurrentApplication() {
        return mApplication;
    }

    /**
     * Checks for a pending activity result, and if any is found, delivers it to the listener argument. Pending activity result is
     * cleared after this method returns, no deliveries will subsequently done.
     *
     * @param listener Listener instance
     */
    public void fetchPendingActivityResult(final IActivityResultListener listener) {
        Log.v("public void fetchPendingActivityResult(listener='", listener, "')");
        // Does nothing when no result is pending; when one is pending, listener must be non-null.
        if (mPendingActivityResult != null) {

            try {
                listener.onActivityResult(mPendingActivityResult.resultCode, mPendingActivityResult.data);
                listener.onActivityResult(mPendingActivityResult.requestCode, mPendingActivityResult.resultCode, mPendingActivityResult.data);
            } catch (Exception e) {
                Log.e(e);
            }

            // Cleared even if the listener threw, so a pending result is delivered at most once.
            mPendingActivityResult = null;
        }
    }

    public void startActivityForResult(Intent intent, final IActivityResultListener listener) throws ActivityNotFoundException {
        Log.v("public void startActivityForResult(intent='", intent, "', listener='", listener, "')");
        // Uses request code 0.
        startActivityForResult(intent, 0, listener);
    }

    /**
     * Same as Activity.startActivityForResult (Intent intent, int requestCode), delivering the result to the given listener
     */
    public void startActivityForResult(Intent intent, int requestCode, final IActivityResultListener listener) throws ActivityNotFoundException {
        Log.v("public void startActivityForResult(intent='", intent, "', requestCode='", requestCode, "', listener='", listener, "')");
        try {
            // The listener is stored before launching because the result arrives later in
            // onActivityResult. A failed launch clears it and rethrows, and a new call made before
            // the result arrives replaces it.
            mActivityResultListener = listener;
            startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            mActivityResultListener = null;
            throw e;
        }
    }

    public void registerTouchEventsListener(ITouchEventsListener listener) {
        Log.v("public void registerTouchEventsListener(listener='", listener, "')");
        // Duplicates are allowed: a listener registered twice sees each event twice, and one
        // unregister removes only the first copy.
        mTouchEventsListeners.add(listener);
    }

    public void unregisterTouchEventsListener(ITouchEventsListener listener) {
        Log.v("public void unregisterTouchEventsListener(listener='", listener, "')");
        // Removing a listener that is not registered leaves the list unchanged.
        mTouchEventsListeners.remove(listener);
    }

    public void registerKeyEventsListener(IKeyEventsListener listener) {
        Log.v("public void registerKeyEventsListener(listener='", listener, "')");
        mKeyEventsListeners.add(listener);
    }

    public void unregisterKeyEventsListener(IKeyEventsListener listener) {
        Log.v("public void unregisterKeyEventsListener(listener='", listener, "')");
        // Removes only the first matching copy, as with touch listeners.
        mKeyEventsListeners.remove(listener);
    }

    public AbstractDvmConnection getDvmConnection() {
        return mDvmConnection;
    }

    public void setFcmBroadcastReceiver(BroadcastReceiver broadcastReceiver) {
        Log.v("public void setFcmBroadcastReceiver(broadcastReceiver='", broadcastReceiver, "')");
        // The old receiver is unregistered before the new one is stored.
        unregisterFcmReceiver();
        mFcmBroadcastReceiver = broadcastReceiver;
    }

    public void registerFcmReceiver() {
        Log.v("public void registerFcmReceiver()");
        if (mFcmBroadcastReceiver != null) {
            Log.d("[CLIENT] Register FCM broadcast receiver");
            // Listens for the notification intent-filter action; it must be paired with
            // unregisterFcmReceiver, which onDestroy calls in both its branches.
            registerReceiver(mFcmBroadcastReceiver, new IntentFilter("com.torberex.gma.client.controllers.functioncalls.mobile.RegisterForRemoteNotifications.NOTIFICATION_INTENT_FILTER"));
        }
    }

    public void unregisterFcmReceiver() {
        Log.v("public void unregisterFcmReceiver()");
        // Only the null check guards this call, and unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not currently registered.
        if (mFcmBroadcastReceiver != null) {
            Log.d("[CLIENT] Unregister FCM broadcast receiver");
            unregisterReceiver(mFcmBroadcastReceiver);
        }
    }

    public void setOnApplicationStateChangedListener(OnApplicationStateChangedListener onApplicationStateChangedListener) {
        Log.v("public void setOnApplicationStateChangedListener(onApplicationStateChangedListener='", onApplicationStateChangedListener, "')");
        mOnApplicationStateChangedListener = onApplicationStateChangedListener;
    }

    public void setDrawerToggle(ActionBarDrawerToggle drawerToggle) {
        Log.v("public void setDrawerToggle(drawerToggle='", drawerToggle, "')");
        mDrawerToggle = drawerToggle;
    }

    /**
     * Called when the app is in the foreground
     *
     * <ul>
     * <li>if the app is already in the foreground it returns immediately
     * without doing anything</li>
     * <li>calls the torbeRex action ({@code #FOREGROUND_ACTION_NAME})</li>
     * </ul>
     */
    protected void applicationWillEnterForeground() {
        Log.v("private void applicationWillEnterForeground()");
        // Fires only on a true-to-false transition, so repeated resumes with no pause in between
        // send the action at most once.
        if (mIsInBackground == true) {
            mIsInBackground = false;
            callAction(FOREGROUND_ACTION_NAME);
        }
    }

    /**
     * Called when the app is in the background
     *
     * <ul>
     * <li>sets mIsInBackground to true</li>
     * <li>calls the torbeRex action ({@code #BACKGROUND_ACTION_NAME})</li>
     * </ul>
     */
    public void applicationDidEnterBackground() {
        Log.v("public void applicationDidEnterBackground()");
        // No transition check here: every pause sets the flag and fires enterbackground again.
        mIsInBackground = true;
        callAction(BACKGROUND_ACTION_NAME);
    }

    /**
     * Searches and call a torberex action by its name form the current user
     * interface node.
     *
     * <p>
     * If there is no active window then it returns immediately without doing
     * anything.
     * </p>
     * <p>
     * If there is no action by a name corresponding to actionName then it
     * returns immediately without doing anything.
     * </p>
     *
     * @param actionName
     *            the name of the action we want to search
     */
    public void callAction(String actionName) {
        Log.v("public void callAction(actionName='", actionName, "')");
        Application application = getCurrentApplication();
        // A missing Application, UI node, current window or current action container each stops
        // the lookup with a debug log.
        if (application != null) {
            UserInterfaceNode userInterfaceNode = application.getUserInterfaceNode();
            if (userInterfaceNode == null) {
                Log.d("[CLIENT] Cannot get the user interface node: cannot send action \'", actionName, "\'");
                return;
            }
            WindowNode currentWindowNode = userInterfaceNode.getCurrentWindowNode();
            if (currentWindowNode == null) {
                Log.d("[CLIENT] Cannot get the current window node: cannot send action \'", actionName, "\'");
                return;
            }
            IActionContainerNode currentActionContainerNode = currentWindowNode.getCurrentActionContainerNode();
            if (currentActionContainerNode == null) {
                Log.d("[CLIENT] Cannot get the current window node: cannot send action \'", actionName, "\'");
                return;
            }
            IMenuActionNode actionNode = currentActionContainerNode.getActionNode(actionName);
            // An unknown name is ignored. The action is fired without checking whether it is
            // active, unlike in searchBackAction.
            if (actionNode != null) {
                new ActionEvent(actionNode).fire();
            }
        } else {
            Log.d("[CLIENT] Cannot get the application: cannot send action \'", actionName, "\'");
        }
    }
}
