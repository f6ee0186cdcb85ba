/*
 * Implements the extension client handler on top of the application. Posting a dialog action walks
 * from the user interface node to the current window and then to its current action container,
 * looks up the named action and fires an ActionEvent. The pending check and cancellation scan the
 * application's shared user event list while holding a lock on that list, matching ActionEvents by
 * action name. The listener setter passes the listener to the activity when one was available at
 * construction.
 */
package com.torberex.gma.client;

import com.torberex.gma.client.model.IActionContainerNode;
import com.torberex.gma.client.model.IActionNode;
import com.torberex.gma.client.model.UserInterfaceNode;
import com.torberex.gma.client.model.WindowNode;
import com.torberex.gma.client.userevents.AbstractUserEvent;
import com.torberex.gma.client.userevents.ActionEvent;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.extension.v1.IClientHandler;
import com.torberex.gma.extension.v1.OnApplicationStateChangedListener;

import java.util.ArrayList;

public class ApplicationClientHandler implements IClientHandler
{
    private final Application mApplication;
    private final AbstractClientActivity mActivity;
    /**
     * Same list object as the application's, so cancelling here removes the event from the
     * application's own queue. The synchronized blocks below only exclude other code that locks on
     * this same list.
     */
    private final ArrayList<AbstractUserEvent> mUserEvents;

    public ApplicationClientHandler( Application a_application )
    {
        Log.v( "public ApplicationClientHandler(application='", a_application, "')" );
        mApplication = a_application;
        mUserEvents = mApplication.getUserEvents();
        mActivity = mApplication.getActivity();
    }

    @Override
    public void postDialogAction( String a_action )
    {
        Log.v( "public void postDialogAction(action='", a_action, "')" );

        // Get the current screen
        UserInterfaceNode uiNode = mApplication.getUserInterfaceNode();
        // If any link in the chain is missing (UI node, window, current menu or matching action),
        // the call does nothing and reports no error.
        if( uiNode != null )
        {
            WindowNode window = uiNode.getCurrentWindowNode();
            if( window != null )
            {
                // Get the current menu
                IActionContainerNode currentMenu = window.getCurrentActionContainerNode();
                if( currentMenu != null )
                {
                    // Get the current menu action node associated to the specified action name
                    IActionNode actionNode = currentMenu.getActionNode( a_action );
                    if( actionNode != null )
                    {
                        // Send action to server
                        final ActionEvent event = new ActionEvent( actionNode );
                        event.fire();
                    }
                }
            }
        }
    }

    @Override
    public boolean isDialogActionPending( String a_action )
    {
        synchronized( mUserEvents )
        {
            for( AbstractUserEvent userEvent : mUserEvents )
            {
                if( userEvent instanceof ActionEvent )
                {
                    ActionEvent actionEvent = (ActionEvent) userEvent;
                    // Compares the node's action name with a_action, so a null a_action never
                    // matches and gives false.
                    if( actionEvent.getNode().getActionName().equals( a_action ) )
                    {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    @Override
    public boolean cancelDialogAction( String a_action )
    {
        Log.v( "public boolean cancelDialogAction(action='", a_action, "')" );

        synchronized( mUserEvents )
        {
            // Find the pending action event with the specified action name
            ActionEvent actionEventToRemove = null;
            for( AbstractUserEvent userEvent : mUserEvents )
            {
                if( userEvent instanceof ActionEvent )
                {
                    ActionEvent actionEvent = (ActionEvent) userEvent;
                    if( actionEvent.getNode().getActionName().equals( a_action ) )
                    {
                        actionEventToRemove = actionEvent;
                        // Stops at the first match, so when several pending events share a name
                        // only the earliest in the list is removed.
                        break;
                    }
                }
            }
            // Remove the pending action event just found
            if( actionEventToRemove != null )
            {
                mUserEvents.remove( actionEventToRemove );
                return true;
            }
            else
            {
                return false;
            }
        }
    }

    @Override
    public void setOnApplicationStateChangedListener( OnApplicationStateChangedListener a_onApplicationStateChanged )
    {
        Log.v( "public void setOnApplicationStateChangedListener(onApplicationStateChanged='", a_onApplicationStateChanged, "')" );
        // mActivity is read once at construction. If it was null then, the listener is dropped
        // silently.
        if( mActivity != null )
        {
            mActivity.setOnApplicationStateChangedListener( a_onApplicationStateChanged );
        }
    }
}
