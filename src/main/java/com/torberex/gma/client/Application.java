/*
 * Runs one client session: it owns the per-session managers, queues user events, writes them to
 * the VM connection and handles the messages that come back, all on one Handler callback. UI code
 * queues events through sendUserEvent, which posts PROCESS_EVENTS; handleMessage sends only when
 * the UI is not waiting and neither status is PROCESSING, and sendUserEventsToVM writes the batch
 * with writeAui and sets the status to PROCESSING. An AUI message is parsed by NodesManager, then
 * the status is refreshed from the user interface node, which lets the next batch through. The
 * rendering type picks the path: NATIVE messages are handled here, UNIVERSAL ones are forwarded to
 * the URApplication handler. The event lists are guarded by synchronized blocks, and the static
 * grid sizes are shared by the whole process.
 */
package com.torberex.gma.client;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.View;

import com.torberex.gma.client.cache.AbstractCacheManager;
import com.torberex.gma.client.cache.DrawableFactory;
import com.torberex.gma.client.cache.FakeResourcesCacheManager;
import com.torberex.gma.client.cache.HTTPResourcesCacheManager;
import com.torberex.gma.client.cache.ResourcesDiskCache;
import com.torberex.gma.client.controllers.DebugHighlightController;
import com.torberex.gma.client.controllers.functioncalls.qa.SendEvents;
import com.torberex.gma.client.fcm.FCMUtils;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.ActionNode;
import com.torberex.gma.client.model.FunctionCallNode;
import com.torberex.gma.client.model.IActionContainerNode;
import com.torberex.gma.client.model.IMenuActionNode;
import com.torberex.gma.client.model.IdleActionNode;
import com.torberex.gma.client.model.UserInterfaceNode;
import com.torberex.gma.client.model.WindowNode;
import com.torberex.gma.client.styles.StylesManager;
import com.torberex.gma.client.ur.URApplication;
import com.torberex.gma.client.ur.URNativeAction;
import com.torberex.gma.client.userevents.AbstractUserEvent;
import com.torberex.gma.client.userevents.ActionEvent;
import com.torberex.gma.client.userevents.FunctionCallEvent;
import com.torberex.gma.client.widgets.FEditText;
import com.torberex.gma.client.widgets.FLabel;
import com.torberex.gma.client.widgets.GeneroGridLayout;
import com.torberex.gma.core.Path;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.extension.v1.IClientHandler;
import com.torberex.gma.monitor.ConnectivityService;
import com.torberex.gma.vm.DvmChunk;
import com.torberex.gma.vm.connection.HttpDvmConnection;
import com.torberex.gma.vm.connection.Rendering;
import com.torberex.gma.vm.connection.StreamDvmConnection;

import java.io.File;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Application implements Handler.Callback, IRuntimeStatusListener {
    /**
     * Grid unit sizes in pixels, -1 until the first Application is built; every constructor call
     * measures them again and overwrites them for the whole process.
     */
    public static int BASE_WIDTH = -1;
    public static int BASE_HEIGHT = -1;

    /**
     * Text and button metrics measured from real widgets in setupCharacterSizes; MENU_ICON_SIZE
     * comes from a dimension resource in setupComponentsDimensions.
     */
    static public int TEXT_LINE_HEIGHT = -1;
    static public int TEXT_PADDING_TOP = -1;
    static public int TEXT_PADDING_LEFT = -1;
    static public int TEXT_PADDING_RIGHT = -1;
    static public int TEXT_PADDING_BOTTOM = -1;
    static public int BUTTON_LINE_HEIGHT = -1;
    static public int MENU_ICON_SIZE = -1;

    private final NodesManager mNodesManager;
    /**
     * Receives PROCESS_EVENTS, AUI and CLOSE messages; handleMessage runs on the looper of the
     * thread that built this object.
     */
    private Handler mDvmInputHandler;
    /**
     * New events waiting for the next PROCESS_EVENTS pass; every read and write that can race goes
     * through synchronized(mUserEvents).
     */
    private final ArrayList<AbstractUserEvent> mUserEvents = new ArrayList<>();
    /**
     * Events held back while a function call event is sent alone; they are merged back in front of
     * new events on the next send without a function call.
     */
    private final ArrayList<AbstractUserEvent> mPendingUserEvents = new ArrayList<>();
    /**
     * Events buffered while a web component holds the lock; unlockUserEventsFromWebComponent moves
     * them to the front of mUserEvents.
     */
    private final ArrayList<AbstractUserEvent> mPendingWebComponentUserEvents = new ArrayList<>();
    /**
     * QA events, sent only on a pass where mUserEvents and mPendingUserEvents are both empty.
     */
    private final ArrayList<AbstractUserEvent> mUserQAEvents = new ArrayList<>();
    /**
     * Scripted QA steps consumed one at a time by handleQAEvent after each finished AUI parse.
     */
    private final ArrayList<SendEvents.IEvent> mQASendEvents = new ArrayList<>();
    private String mWebComponentPath;

    /**
     * While true, PROCESS_EVENTS passes send nothing and only repost themselves; releaseUserEvents
     * clears it.
     */
    private boolean mWaitForUIBeforeSendingUserEvents = false;
    private boolean mLockUserEventsFromWebComponent;

    /**
     * While true, sendUserEventsToVM only sends a batch that holds at least one FunctionCallEvent.
     */
    private boolean mWaitForFunctionCallReturn = false;

    @SuppressWarnings("FieldCanBeLocal")
    private AbstractNode.RuntimeStatus mCurrentRuntimeStatus = null;
    private ArrayList<String> mQAErrors = new ArrayList<>();

    private boolean mQAEnabled = false;
    /**
     * Milliseconds waited before each scripted QA event, on top of any Sleep step.
     */
    private int mQADelay = 500; // QA delay between actions

    private final AbstractClientActivity mActivity;
    private final IClientHandler mClientHandler;
    private final DrawableFactory mDrawableFactory;
    private final ActionBarManager mActionBarManager;
    private final CordovaManager mCordovaManager;
    private final StylesManager mStylesManager;
    private final ArrayList<MediaPlayer> mMediaPlayers;
    private final OrientationManager mOrientationManager;

    private boolean mHasCalledStylesUpdate = false;
    /**
     * Time of the first send of a user interaction; the AUI handler logs the time elapsed since
     * then once no work is left.
     */
    private long mCurrentTimeMillis;
    private boolean mDetectedUserInteraction;
    /**
     * Set by raiseError and consumed by finishUI, which shows the message once and resets both
     * fields.
     */
    private boolean mErrorRaised;
    private String mErrorMessage;
    private URApplication mURApplication;
    /**
     * Second Handler with the same callback, so messages sent to it also go through handleMessage.
     */
    private final Handler mHandler = new Handler(this);

    private static final int PROGRESSBAR_INDETERMINATE_DELAY = 400;

    /**
     * Receives each ordered batch just before it is written to the VM.
     */
    public interface OnRecordingEvents {
        public void record(List<AbstractUserEvent> userEvents);
    }

    private OnRecordingEvents mOnRecordingEvents = null;
    /**
     * Makes sure GeneroGridLayout.initialMeasuresDone runs once, on the first send of this
     * Application.
     */
    private boolean mIsInitialized = false;

    private static final String QA_ENABLED = "QA_ENABLED";

    /**
     * Set to PROCESSING after each write and refreshed from the user interface node after each AUI
     * message; a NATIVE PROCESS_EVENTS pass does not send while it is PROCESSING.
     */
    private AbstractNode.RuntimeStatus mApplicationRuntimeStatus;
    private AbstractCacheManager mResourcesCacheManager;
	/**
	 * Always built, even when another manager is active, so recycle can close it.
	 */
	private final HTTPResourcesCacheManager mHTTPResourcesCacheManager;

	/**
	 * Passed to writeAui; false when the last batch held an idle action.
	 */
	private boolean mIsUserActivity = true;

	public IClientHandler getClientHandler() {
		return mClientHandler;
	}

	/**
	 * Local message codes 1000, 1001 and 1002; handleMessage tests the AUI and CLOSE chunk bytes
	 * first, so these codes are reached only while they differ from those bytes.
	 */
	private static final int PROCESS_EVENTS = 1000;
    public static final int PROCESS_BOOTSTRAP = PROCESS_EVENTS + 1;
    public static final int CONNECTION_ORDERS_ENDED = PROCESS_BOOTSTRAP + 1;

    /**
     * Measures the static sizes first, then picks the cache manager from the connection type:
     * HttpDvmConnection uses the HTTP manager, StreamDvmConnection uses the shared FGL manager
     * from ConnectivityService, and any other type gets a fake manager. The connection must
     * already exist, since its id is read here. NodesManager is built before the drawable factory
     * and the other managers, so those fields are still null while its constructor runs.
     */
    public Application(final AbstractClientActivity activity) {
        Log.v("public Application(activity='", activity, "')");

        setupCharacterSizes(activity);
        setupComponentsDimensions(activity);

        // Handler(Callback) binds to the calling thread's Looper, so the constructor must run on a
        // thread that has one.
        mDvmInputHandler = new Handler(this);
        mMediaPlayers = new ArrayList<>();
        mActivity = activity;
        // The temporary HTTP cache directory is derived from the connection id, so each connection
        // gets its own directory.
        File appHttpTempCache = new File(Path.getPrivateAppHttpTempCachePath(activity, mActivity.getDvmConnection().getId()));
        ResourcesDiskCache.ResourcesCacheParams appHttpTempCacheParams = new ResourcesDiskCache.ResourcesCacheParams(appHttpTempCache);
        ResourcesDiskCache httpTempResourcesDiskCache = new ResourcesDiskCache(appHttpTempCacheParams);
        mHTTPResourcesCacheManager = new HTTPResourcesCacheManager(httpTempResourcesDiskCache);
        if (mActivity.getDvmConnection() instanceof HttpDvmConnection) {
            Log.d("[CLIENT][CACHE] Created GAS cache manager");
            mResourcesCacheManager = mHTTPResourcesCacheManager;
        } else if (mActivity.getDvmConnection() instanceof StreamDvmConnection) {
            Log.d("[CLIENT][CACHE] Created FGL cache manager");
            mResourcesCacheManager = ConnectivityService.getInstance().getFglResourcesCacheManager();
        } else {
            Log.d("[CLIENT][CACHE] Created a fake cache manager");
            mResourcesCacheManager = new FakeResourcesCacheManager();
        }
        mNodesManager = new NodesManager(this);
        mDrawableFactory = new DrawableFactory(this);
		mClientHandler = new ApplicationClientHandler( this );
        mActionBarManager = new ActionBarManager(this);
        mCordovaManager = new CordovaManager();
        mStylesManager = new StylesManager(activity);
        mOrientationManager = new OrientationManager(activity);
    }
    /**
     * Returns the drawable factory
     * @return the Drawable factory
     */
    public DrawableFactory getDrawableFactory() {
        return mDrawableFactory;
    }

    /**
     * Returns the value of mActivity
     * @return the mActivity
     */
    public final AbstractClientActivity getActivity() {
        return mActivity;
    }

    public ActionBarManager getActionBarManager() {
        return mActionBarManager;
    }

    public CordovaManager getCordovaManager() {
        return mCordovaManager;
    }

    public StylesManager getStylesManager() {
        return mStylesManager;
    }

	public AbstractCacheManager getResourcesCacheManager() {
		return mResourcesCacheManager;
	}

	public HTTPResourcesCacheManager getHTTPResourcesCacheManager() {
		return mHTTPResourcesCacheManager;
	}

    public String getWebComponentPath() {
        return mWebComponentPath;
    }

    public void setWebComponentPath(final String webComponentPath) {
        Log.v("public void setWebComponentPath(webComponentPath='", webComponentPath, "')");
        mWebComponentPath = webComponentPath;
    }

    public ArrayList<AbstractUserEvent> getUserEvents() {
        return mUserEvents;
    }

    /**
     * Queue a newUserEvent into mUserEvents ArrayList and eventually send a PROCESS_EVENTS message
     * @param newUserEvent the user event to queue
     */
    public void sendUserEvent(final AbstractUserEvent newUserEvent) {
        if (isUserEventsLockedByWebComponent()) {
            sendPendingWebComponentUserEvent(newUserEvent);
            return;
        }

        final UserInterfaceNode userInterfaceNode = getUserInterfaceNode();
        if (userInterfaceNode == null) {
            return;
        }

        boolean willAdd = true;
        synchronized (mUserEvents) {
            if (newUserEvent.isNoSibling()) {
                willAdd = !mUserEvents.contains(newUserEvent) && !mPendingUserEvents.contains(newUserEvent);
            }

            if (willAdd) {
                mUserEvents.add(newUserEvent);
                notifyProcessEvents();
            } else {
                notifyProcessEventsDelayed(200);
            }
        }
    }

    /**
     * Buffers without posting PROCESS_EVENTS, because unlocking sends the buffer directly; a
     * noSibling event is checked only against this buffer.
     */
    private void sendPendingWebComponentUserEvent(AbstractUserEvent newUserEvent) {
        final UserInterfaceNode userInterfaceNode = getUserInterfaceNode();
        if(userInterfaceNode == null) {
            return;
        }
        boolean willAdd = true;
        synchronized (mPendingWebComponentUserEvents) {
            if (newUserEvent.isNoSibling()) {
                willAdd = !mPendingWebComponentUserEvents.contains(newUserEvent);
            }

            if (willAdd) {
                mPendingWebComponentUserEvents.add(newUserEvent);
            }
        }
    }

    /**
     * Notify this class there are some UserEvents pending and have to be sent to the Dvm.
     */
    public void notifyProcessEvents() {
        // The hasMessages check folds many requests into one queued PROCESS_EVENTS.
        if (mDvmInputHandler != null && !mDvmInputHandler.hasMessages(PROCESS_EVENTS)) {
            mDvmInputHandler.sendEmptyMessage(PROCESS_EVENTS);
        }
    }

    /**
     * Does nothing when a PROCESS_EVENTS is already queued, whether it is immediate or delayed.
     */
    private void notifyProcessEventsDelayed(int delay) {
        if (mDvmInputHandler != null && !mDvmInputHandler.hasMessages(PROCESS_EVENTS)) {
            mDvmInputHandler.sendEmptyMessageDelayed(PROCESS_EVENTS, delay);
        }
    }

    private boolean hasUserEvents() {
        return !mUserEvents.isEmpty();
    }

    private boolean hasQaEvents() {
        return !mQASendEvents.isEmpty();
    }

    /**
     * We are waiting an action response
     * @return true if we are waiting for an action response
     */
    private boolean hasPendingUserEvents() {
        return !mPendingUserEvents.isEmpty();
    }

    /**
     * Pairs with releaseUserEvents; events keep queuing in between and go out on the first pass
     * after the release.
     */
    public void waitForUiToSendUserEvents() {
        Log.v("public void waitForUiToSendUserEvents()");
        mWaitForUIBeforeSendingUserEvents = true;
    }

    /**
     * @return true if we are waiting for ui
     * @see #waitForUiToSendUserEvents()
     */
    private boolean waitForUIBeforeSendingUserEvents() {
        return mWaitForUIBeforeSendingUserEvents;
    }

    public void releaseUserEvents() {
        Log.v("public void releaseUserEvents()");
        mWaitForUIBeforeSendingUserEvents = false;
        notifyProcessEvents();
    }

    /**
     * Removing the queued PROCESS_EVENTS stops any send during the lock; events already in
     * mUserEvents stay there until the unlock.
     */
    public void lockUserEventsFromWebComponent() {
        this.mLockUserEventsFromWebComponent = true;
        getDvmInputHandler().removeMessages(PROCESS_EVENTS);
    }

    /**
     * Buffered web component events go ahead of the events already queued and are sent at once,
     * with no runtime status check. The buffer is copied under its own lock before mUserEvents is
     * locked, so the two locks are never held at the same time.
     */
    public void unlockUserEventsFromWebComponent() {
        this.mLockUserEventsFromWebComponent = false;
        // when unlocking user events, we have to send all pending web component user events and user
        // events to the VM.
        ArrayList<AbstractUserEvent> userEvents;
        synchronized (mPendingWebComponentUserEvents) {
            userEvents = new ArrayList<>(mPendingWebComponentUserEvents);
            mPendingWebComponentUserEvents.clear();
        }
        synchronized (mUserEvents) {
            mUserEvents.addAll(0, userEvents);
            sendUserEventsToVM(mUserEvents);
        }
    }

    /**
     * Follows the user interface node to the current window, then to its current action container,
     * and returns null at the first missing link. A found action comes back as a noSibling, low
     * priority ActionEvent.
     */
    private AbstractUserEvent searchForAction(String actionName) {
        final UserInterfaceNode userInterfaceNode = getUserInterfaceNode();
        if (userInterfaceNode == null) {
            Log.d("[CLIENT] Cannot get the user interface node: cannot send action '", actionName, "'");
            return null;
        }
        final WindowNode currentWindowNode = userInterfaceNode.getCurrentWindowNode();
        if (currentWindowNode == null) {
            Log.d("[CLIENT] Cannot get the current window node: cannot send action '", actionName, "'");
            return null;
        }
        final IActionContainerNode currentActionContainerNode = currentWindowNode.getCurrentActionContainerNode();
        if (currentActionContainerNode == null) {
            Log.d("[CLIENT] Cannot get the current window node: cannot send action '", actionName, "'");
            return null;
        }
        final IMenuActionNode actionNode = currentActionContainerNode.getActionNode(actionName);
        if (actionNode != null) {
            return (new ActionEvent(actionNode)).noSibling().lowPriority();
        }
        return null;
    }

    public boolean isUserEventsLockedByWebComponent() {
        return mLockUserEventsFromWebComponent;
    }

    public void setOnRecordingEvents(OnRecordingEvents onRecordingEvents) {
        mOnRecordingEvents = onRecordingEvents;
    }

    /**
     * Sends the given user events to the VM. While waiting for a function call return, only
     * function call events are sent. Function call events are sent alone and the other events
     * are kept pending; otherwise pending and new events are sent, high priority ones first.
     * @param userEvents the list of user events to send
     */
    private void sendUserEventsToVM(AbstractList<AbstractUserEvent> userEvents) {
        boolean canSendUsersEvents = true;
        // When no FunctionCallEvent is in the batch, nothing is sent and the pass is retried after
        // 500 ms.
        if (mWaitForFunctionCallReturn) {
            canSendUsersEvents = false;

            for(AbstractUserEvent userEvent : userEvents) {
                if(userEvent instanceof FunctionCallEvent) {
                    canSendUsersEvents = true;
                    break;
                }
            }
        }
        if(canSendUsersEvents) {
            boolean hasFunctionCallEvent = false;
            List<AbstractUserEvent> userEventsToProcess = new ArrayList<>();

            // Function call events are pulled out of the caller's list first, so they head the
            // sent batch.
            for(AbstractUserEvent userEvent : userEvents) {
                if(userEvent instanceof FunctionCallEvent) {
                    userEventsToProcess.add(userEvent);
                    if (!hasFunctionCallEvent) {
                        hasFunctionCallEvent = true;
                    }
                }
            }

            /* Function call events are processed first */
            for(AbstractUserEvent userEvent : userEventsToProcess) {
                userEvents.remove(userEvent);
            }

            // With no function call, pending events come before new ones, then a stable split puts
            // high priority events first. Example: pending [A low], new [B high, C low] gives [B,
            // A, C].
            if ( !hasFunctionCallEvent ) {
                /* If there is no function call, pop all pending actions, including the new ones */
                List<AbstractUserEvent> unorganizedUserEvents = new ArrayList<>();
                if (hasPendingUserEvents()) {
                    unorganizedUserEvents.addAll(mPendingUserEvents);
                    mPendingUserEvents.clear();
                }
                unorganizedUserEvents.addAll(userEvents);

                List<AbstractUserEvent> highPriorityEvents = new ArrayList<>();
                for(AbstractUserEvent userEvent : unorganizedUserEvents) {
                    if (!userEvent.isLowPriority()) {
                        highPriorityEvents.add(userEvent);
                        userEventsToProcess.add(userEvent);
                    }
                }
                for( AbstractUserEvent userEvent : highPriorityEvents ) {
                    unorganizedUserEvents.remove( userEvent );
                }
                highPriorityEvents.clear();
                userEventsToProcess.addAll(unorganizedUserEvents);
            } else {
                /* Otherwise only add the new ones to the existing pending ones */
                for(AbstractUserEvent userEvent : userEvents) {
                    if (!mPendingUserEvents.contains(userEvent)) {
                        mPendingUserEvents.add(userEvent);
                    }
                }
            }

            // Empties the caller's queue; the mUserEvents and mUserQAEvents callers hold that
            // list's lock, and singleton lists are thrown away.
            userEvents.clear();
            setIsUserActivity(true); // we know that user events exist so this is user activity
            if (mOnRecordingEvents != null) {
                mOnRecordingEvents.record(userEventsToProcess);
            }

            StringBuilder formattedUserEvents = new StringBuilder();
            // toString outputs are joined with no separator to form the AUI payload.
            for(AbstractUserEvent userEvent : userEventsToProcess) {
                formattedUserEvents.append(userEvent.toString());
                // an idle action event means this is not user activity
                if (getIsUserActivity() && userEvent.getNode() instanceof IdleActionNode) {
                    setIsUserActivity(false);
                }
            }
            // Runs once, before the first write of this Application.
            if (!mIsInitialized){
                GeneroGridLayout.initialMeasuresDone();
                mIsInitialized = true;
            }
            mActivity.getDvmConnection().writeAui(formattedUserEvents.toString(), mIsUserActivity);
            // PROCESSING blocks further NATIVE sends until the next AUI message refreshes the
            // status from the user interface node.
            setApplicationRuntimeStatus(AbstractNode.RuntimeStatus.PROCESSING);
            // The next pass sees PROCESSING and reposts itself after 200 ms while anything is
            // still queued.
            notifyProcessEvents();
        } else {
            notifyProcessEventsDelayed(500);
        }
    }

    /**
     * Idle only when the UI is INTERACTIVE, no user events are queued, the input handler has no
     * AUI or PROCESS_EVENTS message waiting and the connection reports itself idle.
     */
    public boolean isIdle() {
        final UserInterfaceNode userInterfaceNode = getUserInterfaceNode();
        final Handler handler = getDvmInputHandler();

        final boolean isInteractive = userInterfaceNode != null && userInterfaceNode.getAuiRuntimeStatus() == AbstractNode.RuntimeStatus.INTERACTIVE;
        final boolean hasntUserEvents = getUserEvents().isEmpty();
        final boolean hasntWaitingAuiEvents = !handler.hasMessages(DvmChunk.Type.AUI.getByte()) && !handler.hasMessages(PROCESS_EVENTS);
        final boolean connectionIsIdle = this.getActivity().getDvmConnection().isIdle();

        return isInteractive && hasntUserEvents && hasntWaitingAuiEvents && connectionIsIdle;
    }

    /**
     * The application is blocked, waiting for a FunctionCall node to return a value.
     * We should wait until the VM responses to pick up events
     * @return true if the mWaitForFunctionCallReturn flag is true.
     */
    public boolean waitForFunctionCallReturn() {
        return mWaitForFunctionCallReturn;
    }

    /**
     * Set while the VM waits for a function call result; it narrows what sendUserEventsToVM will
     * send.
     */
    public void setWaitForFunctionCallReturn(final boolean value) {
        mWaitForFunctionCallReturn = value;
    }

    /**
     * Calls onOrientationChanged on every node registered in NodesManager.
     */
    public void dispatchOnOrientationChanged() {
        final SparseArray<AbstractNode> nodes = mNodesManager.getNodes();
        for (int i = 0; i < nodes.size(); i++) {
            final AbstractNode node = nodes.valueAt(i);
            node.onOrientationChanged();
        }
    }

    /**
     * Runs at most once between two finished AUI parses, because handleMessage resets the flag
     * after each one; it goes through the flat node map.
     */
    public void updateNodeStyleMappingRecursively() {
        if( !mHasCalledStylesUpdate ) {
            final SparseArray<AbstractNode> nodes = mNodesManager.getNodes();
            for (int i = 0; i < nodes.size(); i++) {
                final AbstractNode node = nodes.valueAt(i);
                node.updateStylesMapping();
                node.onUpdateStyles();
            }
            mHasCalledStylesUpdate = true;
        }
    }

    public UserInterfaceNode getUserInterfaceNode() {
        return mNodesManager.getUserInterfaceNode();
    }

    @Override
	public void onRuntimeStatusChanged(AbstractNode.RuntimeStatus runtimeStatus) {
        getActivity().getDvmConnection().onRuntimeStatusChanged(runtimeStatus);
        mDrawableFactory.onRuntimeStatusChanged(runtimeStatus);
    }

    public NodesManager getNodesManager() {
        return mNodesManager;
    }

    public OrientationManager getOrientationManager() {
        return mOrientationManager;
    }

    /**
     * Saves the QA flag next to the node state so a recreated activity keeps QA mode.
     */
    public final void onSaveInstanceState(final Bundle outState) {
        mNodesManager.onSaveInstanceState(outState);
        outState.putBoolean( QA_ENABLED, mQAEnabled );
    }

    /**
     * Assumes the restored nodes hold a user interface node, since its status is read at once to
     * restore the application status.
     */
    public final void onRestoreInstanceState(final Bundle bundle) {
        mQAEnabled = bundle.getBoolean( QA_ENABLED );

        mNodesManager.onRestoreInstanceState(bundle);

        setApplicationRuntimeStatus(getUserInterfaceNode().getAuiRuntimeStatus());

    }

    public void addMediaPlayer(final MediaPlayer mediaPlayer) {
        Log.v("public void addMediaPlayer(mediaPlayer='", mediaPlayer, "')");
        mMediaPlayers.add(mediaPlayer);
    }

    /**
     * Stops and releases only the players that are playing; an IllegalStateException skips that
     * player so the loop goes on, and the list is emptied either way.
     */
    public void stopMediaPlayers() {
        Log.v("public void stopMediaPlayers()");
        for (final MediaPlayer mediaPlayer : mMediaPlayers) {
            try {
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                    mediaPlayer.release();
                }
            } catch (final IllegalStateException e) {
            }
        }
        mMediaPlayers.clear();
    }

    /**
     * Drops every queued message and posted runnable on the input handler, including QA runnables,
     * before clearing the queues and stopping the managers.
     */
    public void recycle() {
        Log.v("public void recycle()");

        if (mDvmInputHandler != null) {
            mDvmInputHandler.removeCallbacksAndMessages(null);
        }

        if( mHTTPResourcesCacheManager != null ) {
            mHTTPResourcesCacheManager.close();
        }

        mUserEvents.clear();
        mPendingUserEvents.clear();
        mMediaPlayers.clear();
        mQAErrors.clear();
        mQASendEvents.clear();
        mDrawableFactory.stop();
        mActionBarManager.cleanup();
        mCordovaManager.cleanup();
        mNodesManager.cleanup();
        mOrientationManager.cleanup();
    }

    /**
     * A null status is ignored. The controller gets the given status, while mCurrentRuntimeStatus
     * stores the node's own AUI status for handleDvmImplicitActions to replay.
     */
    public void setApplicationRuntimeStatus(AbstractNode.RuntimeStatus runtimeStatus) {
        if( runtimeStatus == null ) {
            return;
        }

        mApplicationRuntimeStatus = runtimeStatus;

        UserInterfaceNode userInterfaceNode = getUserInterfaceNode();
        if( userInterfaceNode != null && userInterfaceNode.getController() != null) {
            mCurrentRuntimeStatus = userInterfaceNode.getAuiRuntimeStatus();
            userInterfaceNode.getController().onRuntimeStatusChanged(runtimeStatus);
        }
    }

    public AbstractNode.RuntimeStatus getApplicationRuntimeStatus() {
        return mApplicationRuntimeStatus;
    }

    /**
     * When raiseError stored a message, a MessagePopupActivity with TITLE and MESSAGE extras
     * starts before this activity finishes; the fields are reset so the popup shows once.
     */
    public void finishUI() {
        AbstractClientActivity activity = getActivity();
        if(mErrorRaised) {
            Intent errorIntent = new Intent(activity, MessagePopupActivity.class);
            errorIntent.putExtra("TITLE", activity.getString(R.string.error));
            errorIntent.putExtra("MESSAGE", mErrorMessage);
            activity.startActivity(errorIntent);
            mErrorRaised = false;
            mErrorMessage = null;
        }
        activity.finish();
    }

    /**
     * Finishes the activity right away; the message stays stored until finishUI runs.
     */
    public void raiseError(String message) {
        mErrorRaised = true;
        mErrorMessage = message;
        mActivity.finish();
    }

    /**
     * BASE_WIDTH and BASE_HEIGHT are 10 sp in pixels, truncated by the int cast; for example, a
     * scaled density of 2.625 gives 26.25, stored as 26. The line height is the FLabel text size
     * rounded up. The top and bottom paddings reuse the FEditText left padding, and the button
     * line is 48 sp.
     */
    static private void setupCharacterSizes(Context context) {
        Log.v("protected void setupCharacterSizes(context='", context, "')");
        BASE_WIDTH = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
				10.0F,
				context.getResources()
						.getDisplayMetrics());
		BASE_HEIGHT = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
				10.0F,
				context.getResources()
						.getDisplayMetrics());

        // Measure the text line height and the text paddings
        FLabel label = new FLabel(context);

        TEXT_LINE_HEIGHT = (int) Math.ceil(label.getTextSize());

        FEditText et = new FEditText(context);
        TEXT_PADDING_LEFT = et.getPaddingLeft();
        TEXT_PADDING_RIGHT = et.getPaddingRight();
        TEXT_PADDING_TOP = TEXT_PADDING_LEFT;
        TEXT_PADDING_BOTTOM = TEXT_PADDING_LEFT;

        BUTTON_LINE_HEIGHT = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 48, context.getResources().getDisplayMetrics());

        Log.d("[CLIENT] Grid units setup: line height=", TEXT_LINE_HEIGHT, " , BASE_WIDTH=", BASE_WIDTH, " BASE_HEIGHT=", BASE_HEIGHT);
    }

    /**
     * getDimensionPixelSize rounds the resource dimension to whole pixels.
     */
    static private void setupComponentsDimensions(Context context) {
        MENU_ICON_SIZE = context.getResources().getDimensionPixelSize(R.dimen.menu_icon_size);
    }

    /**
     * NATIVE builds a DebugHighlightController for the node; UNIVERSAL hands off to
     * mURApplication, which must be set through setURApplication first; other types are ignored.
     */
    public void highlight(int idRef) {
        Log.v("public void highlight(idRef='", idRef, "')");
        final Rendering.Type type = getActivity().getDvmConnection().getRendering().getType();
        switch (type) {
        case NATIVE:
            new DebugHighlightController(this, idRef);
            break;
        case UNIVERSAL:
            mURApplication.highlight(idRef);
            break;
        default:
            break;
        }
    }

    public void setQAEnabled(boolean enableQA) {
        Log.v("public void setQAEnabled(enable='", enableQA, "')");
        mQAEnabled = enableQA;
    }

    public boolean isQAEnabled() {
        return mQAEnabled;
    }

    /**
     * Dispatch runs on the UI thread and is skipped when no user interface node is left by then.
     */
    private void processOneQAEvent(final SendEvents.IEvent event) {
        Log.v("public void processOneQAEvent(event='", event, "')");
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getUserInterfaceNode() != null) {
                    event.dispatch();
                }
            }
        });
    }

    /**
     * Queues a scripted step; steps run only after a finished NATIVE AUI parse with QA enabled.
     */
    public void addQASendEvent(SendEvents.IEvent sendEvent) {
        Log.v("public void addQASendEvent(event='", sendEvent, "')");
        synchronized (mQASendEvents) {
            this.mQASendEvents.add(sendEvent);
        }
    }

    public void setQADelay(int delay) {
        Log.v("public void setQADelay(delay='", delay, "')");
        this.mQADelay = delay;
    }

    public ArrayList<String> getQAErrors() {
        return mQAErrors;
    }

    public void addQAError(String error) {
        Log.v("public void addQAError(error='", error, "')");
        mQAErrors.add(error);
    }

    /**
     * Kept apart from normal events, so QA input goes out only when nothing else is queued; it is
     * dropped when there is no user interface node.
     */
    public void sendUserQAEvent(AbstractUserEvent event) {
        final UserInterfaceNode userInterfaceNode = getUserInterfaceNode();
        if(userInterfaceNode == null) {
            return;
        }
        synchronized (mUserQAEvents) {
            mUserQAEvents.add(event);
        }
        notifyProcessEvents();
    }


    /**
     * Dispatches on message.what and always returns true, so the Handler never falls back to its
     * own handleMessage.
     */
    public final boolean handleMessage(Message message) {
        final Rendering.Type type = getActivity().getDvmConnection().getRendering().getType();
        Log.d("Handle message '", message.what, "' with ", String.valueOf(message.obj));
        if (message.what == DvmChunk.Type.AUI.getByte()) {
            // Replays the saved runtime status and posts PROCESS_EVENTS before the new orders are
            // parsed.
            handleDvmImplicitActions();

            // Only FINISHED and ERROR get extra handling; any other result goes straight to the
            // status update below.
            final Parser.ParseResult parseResult = mNodesManager.parse((String)message.obj);
            switch (parseResult) {
            case FINISHED:
                switch (type) {
                case NATIVE:
                    // NATIVE handles the DVM events here, then may start the next scripted QA
                    // step.
                    mNodesManager.handleDvmEvents();
                    handleQAEvent();
                    break;
                case UNIVERSAL:
                    mNodesManager.onSetAttributes();
                    mNodesManager.getDvmEvents().clear();
                    if (mURApplication != null && mURApplication.getHandler() != null){
                        // Message.obtain copies the message, because the Looper recycles the
                        // original once this callback returns.
                        mURApplication.getHandler().sendMessage(Message.obtain(message));
                    }
                    break;
                }
                // Lets the next updateNodeStyleMappingRecursively call go through the nodes again.
                mHasCalledStylesUpdate=false;

                // Leftover pending events, Cordova data or push data start another pass; otherwise
                // the interaction timer is logged. Example: first send at 1000 ms and parse done
                // at 1350 ms logs 350 ms and 0.35 s.
                if (hasPendingUserEvents()
                    || mCordovaManager.hasPendingData()
                    || FCMUtils.hasPendingData(getActivity())) {
                    notifyProcessEvents();
                }
                else {
                    if( mDetectedUserInteraction ) {
                        mDetectedUserInteraction = false;
                        final long diffMs = System.currentTimeMillis() - mCurrentTimeMillis;
                        Log.d("[CLIENT] VM/CLIENT order load time = (", diffMs, "ms, ", diffMs / 1000.0f, "s)");
                    }
                }
                break;
            case ERROR:
                Log.e(mNodesManager.getParser().getError());
                break;
            }
            // Without a user interface node the status falls back to INTERACTIVE.
            if (getUserInterfaceNode() !=  null) {
                setApplicationRuntimeStatus(getUserInterfaceNode().getAuiRuntimeStatus());
            }
            else {
                setApplicationRuntimeStatus(AbstractNode.RuntimeStatus.INTERACTIVE);
            }
        }
        else if (message.what == DvmChunk.Type.CLOSE.getByte()) {
            // The root node is removed here before the activity finishes.
            AbstractNode userInterfaceNode = mNodesManager.getUserInterfaceNode();
            if( userInterfaceNode != null ) {
                Log.i("Remove node 0 by our own");
                mNodesManager.removeNode(userInterfaceNode);
            }
            finishUI();
        } else if (message.what == PROCESS_BOOTSTRAP) {
            switch (type) {
            case NATIVE:
                // NATIVE bootstrap writes the client meta data with a null argument; UNIVERSAL
                // forwards a bootstrap message to the UR handler.
                getActivity().getDvmConnection().writeClientMeta(null);
                break;
            case UNIVERSAL:
                if (mURApplication != null && mURApplication.getHandler() != null){
                    mURApplication.getHandler().sendEmptyMessage(URApplication.PROCESS_BOOTSTRAP);
                }
                break;
            }
        } else if (message.what == PROCESS_EVENTS) {
            // NATIVE sends only when the UI is not waiting and neither status is PROCESSING.
            // Queued user events come first, then QA events, then the Cordova and push callbacks,
            // each pushed through a named action.
            final UserInterfaceNode userInterfaceNode = getUserInterfaceNode();
            switch (type) {
            case NATIVE:
                if (userInterfaceNode != null) {
                    final boolean waitForUIBeforeSendingUserEvents = waitForUIBeforeSendingUserEvents();
                    final boolean userInterfaceNodeIsProcessing = (userInterfaceNode.getAuiRuntimeStatus() == AbstractNode.RuntimeStatus.PROCESSING);
                    final boolean runtimeStatusIsProcessing = (mApplicationRuntimeStatus == AbstractNode.RuntimeStatus.PROCESSING);
					if (!waitForUIBeforeSendingUserEvents
					&& !userInterfaceNodeIsProcessing
					&& !runtimeStatusIsProcessing) {
						// When only pending events exist, the else branch sends the empty
						// mUserEvents, and sendUserEventsToVM merges the pending events into that
						// batch.
						if (!hasUserEvents() && !hasPendingUserEvents()) {
							if (!mUserQAEvents.isEmpty()) {
								synchronized (mUserQAEvents) {
									sendUserEventsToVM(mUserQAEvents);
								}
							}
							else {
								// Cordova and push data each get their own write, and both can go
								// out in the same pass; when the action is not in the current
								// container, nothing is sent.
								if (mCordovaManager.hasPendingData()) {
									AbstractUserEvent cordovaCallbackEvent = searchForAction("cordovacallback");
									if (cordovaCallbackEvent != null) {
										sendUserEventsToVM(new ArrayList<>(Collections.singleton(cordovaCallbackEvent)));
									}
								}
								if (FCMUtils.hasPendingData(getActivity())){
									AbstractUserEvent FCMuserEvent = searchForAction("notificationpushed");
									if (FCMuserEvent != null){
										sendUserEventsToVM(new ArrayList<>(Collections.singleton(FCMuserEvent)));
									}
								}
							}
						} else {
                                    // While a web component holds the lock, nothing is sent or
                                    // reposted; the events wait for the unlock.
                                    if( !isUserEventsLockedByWebComponent() ) {
                                        // The timestamp is taken only on the first batch; the AUI
                                        // handler resets the flag once no work is left.
                                        if (!mDetectedUserInteraction) {
                                            mCurrentTimeMillis = System.currentTimeMillis();
                                            mDetectedUserInteraction = true;
                                        }
                                        synchronized (mUserEvents) {
                                            sendUserEventsToVM(mUserEvents);
                                        }
                                    }
                                } // end if (!hasUserEvents())

                            } else {
                                // Logs the first blocking reason found, then reposts a copy of
                                // this message after 200 ms, but only while something is queued.
                                if( waitForUIBeforeSendingUserEvents ) {
                                    Log.d("[CLIENT] Waiting for UI");
                                } else if( userInterfaceNodeIsProcessing ) {
                                    Log.d("[CLIENT] Runtime status is PROCESSING");
                                } else if( runtimeStatusIsProcessing ) {
                                    Log.d("[CLIENT] Application runtime status is PROCESSING");
                                }
                                if( hasUserEvents() || hasPendingUserEvents() || !mUserQAEvents.isEmpty() ) {
                                    Log.d("[CLIENT] Posting PROCESS_EVENTS");
                                    mDvmInputHandler.sendMessageDelayed(Message.obtain(message), 200);
                                }
                            }
                    }
                break;
            case UNIVERSAL:
                // Cordova and push data are forwarded to the UR handler; the hasMessages check
                // keeps a single native action queued, so a queued cordova callback holds back the
                // notification until a later pass.
                if (userInterfaceNode != null && userInterfaceNode.getAuiRuntimeStatus() != AbstractNode.RuntimeStatus.PROCESSING) {
                    if (mCordovaManager.hasPendingData()) {
                        if (mURApplication != null && mURApplication.getHandler() != null) {
                            if (!mURApplication.getHandler().hasMessages(URApplication.PROCESS_NATIVE_ACTION))
                                mURApplication.getHandler().sendMessage(Message.obtain(null, URApplication.PROCESS_NATIVE_ACTION, URNativeAction.CORDOVA_CALLBACK));
                        }
                    }
                    if (FCMUtils.hasPendingData(getActivity())){
                        if (mURApplication != null && mURApplication.getHandler() != null){
                            if (!mURApplication.getHandler().hasMessages(URApplication.PROCESS_NATIVE_ACTION))
                                mURApplication.getHandler().sendMessage(Message.obtain(null, URApplication.PROCESS_NATIVE_ACTION, URNativeAction.NOTIFICATION_PUSHED));
                        }
                    }
                }
                break;
            }
		} else if (message.what == CONNECTION_ORDERS_ENDED) {
			// Lets the connection run its steps after the connection orders are done.
			getActivity().getDvmConnection().onAfterConnectionOrders();
        } else {
            Log.w("Unhandled message type: '" + message.what + "'");
        }
        return true;
    }

    /**
     * Gives the controller the status captured by setApplicationRuntimeStatus once, then asks for
     * a PROCESS_EVENTS pass.
     */
    private void handleDvmImplicitActions() {
        Log.v("private void handleDvmImplicitActions()");
        final UserInterfaceNode userInterfaceNode = getUserInterfaceNode();
        if(userInterfaceNode == null || userInterfaceNode.getController() == null) {
            return;
        }
        if (mCurrentRuntimeStatus != null) {
            userInterfaceNode.getController().onRuntimeStatusChanged(mCurrentRuntimeStatus);
            mCurrentRuntimeStatus = null;
        }
        notifyProcessEvents();
    }

    /**
     * A quality test must have sent an event.
     * We will wait for the DVM events,
     * and then send the event or the Sleep action.
     */
    private void handleQAEvent() {
        Log.v("private void handleQAEvent()");
        // Does nothing unless QA is enabled, a user interface node exists and scripted steps are
        // queued.
        if (!mQAEnabled) {
            return;
        }

        final UserInterfaceNode userInterfaceNode = getUserInterfaceNode();
        if (userInterfaceNode == null || !hasQaEvents()) {
            return;
        }

        // If the vm is waiting for a function call, postpone event
        if (userInterfaceNode.getDescendants(FunctionCallNode.class).iterator().hasNext() || !mUserEvents.isEmpty()) {
            return;
        }

        synchronized (mQASendEvents) {
            int sleepTime = 0;
            SendEvents.IEvent qaEvent;
            // The list cannot be empty here, because hasQaEvents was checked; a null entry is
            // skipped by calling this method again, and intrinsic locks are reentrant, so that
            // call can take the lock again.
            qaEvent = mQASendEvents.remove(0);

            if (qaEvent == null) {
                handleQAEvent();
                return;
            } else if (qaEvent instanceof SendEvents.Sleep) {
                // A Sleep step adds its duration to the delay of the step after it; a Sleep with
                // nothing after it is consumed, and the recursive call then returns. Example:
                // [Sleep 1000, Tap] with the default 500 ms delay runs Tap after 1500 ms.
                SendEvents.Sleep sleep = (SendEvents.Sleep) qaEvent;
                sleepTime = sleep.getDuration();
                qaEvent = mQASendEvents.isEmpty() ? null : mQASendEvents.remove(0);

                if (qaEvent == null) {
                    handleQAEvent();
                    return;
                }
            }

            final int finalSleepTime = sleepTime;
            final SendEvents.IEvent finalEvent = qaEvent;
            // The wait runs on a separate thread so the handler thread is never blocked. The step
            // then moves to the UI thread and is posted to the input handler, where it is
            // dispatched and the next step is scheduled.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(mQADelay + finalSleepTime);
                    } catch (InterruptedException e) {
                        Log.e(e);
                    }

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            final Handler dvmInputHandler = getDvmInputHandler();
                            if (dvmInputHandler != null) {
                                dvmInputHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        processOneQAEvent(finalEvent);
                                        handleQAEvent();
                                    }
                                });
                            }
                        }
                    });
                }
            }
            ).start();

        }
    }

    public final Handler getDvmInputHandler() {
        return mDvmInputHandler;
    }

    /**
     * Needed by the UNIVERSAL paths; most uses are skipped while it is null, but highlight calls
     * it without a null check.
     */
    public void setURApplication(URApplication application) {
        mURApplication = application;
    }

    public Handler getHandler() {
        return mHandler;
    }

    /**
     * Measured size of the drawer layout view; View.getWidth and getHeight return 0 before layout.
     */
    public int getRootWidth() {
        View v = getActivity().findViewById(R.id.drawer_layout);
        return v.getWidth();
    }

    public int getRootHeight() {
        View v = getActivity().findViewById(R.id.drawer_layout);
        return v.getHeight();
    }

    /**
     * Uses searchForAction only to find the node, then fires a new ActionEvent marked only low
     * priority, so it carries no noSibling flag.
     */
    public void fireAcceleratorActionEvent(String accelerator) {
        AbstractUserEvent userEvent = searchForAction(accelerator);
        if (userEvent != null) {
            ActionNode actionNode = (ActionNode) userEvent.getNode();
            if (actionNode != null) {
                AbstractUserEvent lowPriorityUserEvent = new ActionEvent(actionNode).lowPriority();
                lowPriorityUserEvent.fire();
            }
        }
    }

	public boolean getIsUserActivity() {
		return mIsUserActivity;
	}
	/**
	 * Reset to true by every send, then set to false when the batch holds an idle action.
	 */
	private void setIsUserActivity(boolean userActivity) {
		mIsUserActivity = userActivity;
	}
}
