package com.torberex.gma.client;

import android.view.Menu;
import android.view.MenuItem;

import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.core.android.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Tracks which nodes share each action bar item, so an item leaves the menu only when its last
 * node releases it.
 */
public class ActionBarManager
{
    private final HashMap<MenuItem, List<AbstractNode>> mMenuNodes = new HashMap<MenuItem, List<AbstractNode>>();

    private final Application mApplication;

    public class StaticMenuItem
    {
        public boolean mHasBeenCreated;
        public MenuItem mMenuItem;

        public StaticMenuItem( MenuItem a_menuItem, boolean hasBeenCreated )
        {
            Log.v( "public StaticMenuItem(menuItem='", a_menuItem, "', hasBeenCreated='", hasBeenCreated, "')" );
            mMenuItem = a_menuItem;
            mHasBeenCreated = hasBeenCreated;
        }

        public MenuItem getMenuItem()
        {
            return mMenuItem;
        }

        public boolean hasBeenCreated()
        {
            return mHasBeenCreated;
        }
    }

    public ActionBarManager( Application application )
    {
        Log.v( "public ActionBarManager(application='", application, "')" );
        mApplication = application;
    }

    /**
     * Reuses an item already in the menu under this id (hasBeenCreated false), otherwise adds one
     * that is always shown (true). The node is linked once, so repeated calls with the same node
     * add no duplicate.
     */
    public StaticMenuItem addOrGetLeftStaticMenuItem( AbstractNode a_node, final int a_uniqueId, int a_order, String a_title )
    {
        Log.v( "public StaticMenuItem addOrGetLeftStaticMenuItem(node='", a_node, "', itemId='", a_uniqueId, "', itemOrder='", a_order,
               "', title='", a_title, "')" );

        // Assumes the activity and its menu already exist, since neither is checked for null.
        Menu menu = mApplication.getActivity().getMenu();
        MenuItem menuItem = menu.findItem( a_uniqueId );

        StaticMenuItem staticMenuItem;
        // Stock action item
        if( menuItem != null )
        {
            staticMenuItem = new StaticMenuItem( menuItem, false );
        }
        else
        {
            // Add the stock action item
            menuItem = menu.add( Menu.NONE, a_uniqueId, a_order, a_title );
            menuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW );

            // Create the static action item
            staticMenuItem = new StaticMenuItem( menuItem, true );
        }
        // Update the map
        if( mMenuNodes.containsKey( menuItem ) )
        {
            // Item has already been created, only link the new node
            List<AbstractNode> acn = mMenuNodes.get( menuItem );
            if( !acn.contains( a_node ) )
            {
                acn.add( a_node );
            }
        }
        else
        {
            // Item has never been created, add it with the current node
            List<AbstractNode> acn = new ArrayList<AbstractNode>();
            acn.add( a_node );
            mMenuNodes.put( menuItem, acn );
        }

        return staticMenuItem;
    }

    /**
     * Unlinks the node and returns true only when that removed the last node, and with it the menu
     * item. An item found in the menu but never linked here stays and gives false.
     */
    public boolean removeLeftStaticMenuItem( AbstractNode a_node, int a_uniqueId )
    {
        Log.v( "public boolean removeLeftStaticMenuItem(node='", a_node, "', itemId='", a_uniqueId, "')" );

        // Get the menu
        Menu menu = mApplication.getActivity().getMenu();

        // Find the item to remove
        MenuItem menuItem = menu.findItem( a_uniqueId );

        // Check item to remove exists in the stock menu, if not do nothing
        if( menuItem != null )
        {
            if( mMenuNodes.containsKey( menuItem ) )
            {
                List<AbstractNode> acn = mMenuNodes.get( menuItem );

                // Try to remove the current node reference from the map
                acn.remove( a_node );

                if( acn.size() == 0 )
                {
                    // If we have removed the last reference to this item delete it
                    mMenuNodes.remove( menuItem );

                    // Remove the item from the stock action bar
                    menu.removeItem( menuItem.getItemId() );

                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Clears only the node links. Items already in the menu stay, so later removals of them return
     * false.
     */
    public void cleanup()
    {
        Log.v( "public void cleanup()" );
        mMenuNodes.clear();
    }
}
