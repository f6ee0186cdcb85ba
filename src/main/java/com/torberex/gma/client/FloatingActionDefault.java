/*
 * Maps a fixed set of action names to default icons for floating actions: new, append and insert
 * use a plus icon, and update and edit use an edit icon. A static table built once from values()
 * resolves a name to its constant. valuesAsString lists the names in declaration order.
 */
package com.torberex.gma.client;

import com.torberex.gma.core.android.Log;
import com.mikepenz.iconics.typeface.IIcon;
import com.mikepenz.material_design_iconic_typeface_library.MaterialDesignIconic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public enum FloatingActionDefault
{
    NEW( "new", MaterialDesignIconic.Icon.gmi_plus ),
    APPEND( "append", MaterialDesignIconic.Icon.gmi_plus ),
    INSERT( "insert", MaterialDesignIconic.Icon.gmi_plus ),
    UPDATE( "update", MaterialDesignIconic.Icon.gmi_edit ),
    EDIT( "edit", MaterialDesignIconic.Icon.gmi_edit );

    private String mActionName;
    private IIcon mIcon;

    /**
     * Filled in the static block, which runs after all constants are constructed, so every
     * constant's name is present.
     */
    private final static HashMap<String, FloatingActionDefault> mLookup;

    static
    {
        mLookup = new HashMap<String, FloatingActionDefault>();
        for( FloatingActionDefault fad : FloatingActionDefault.values() )
        {
            mLookup.put( fad.getActionName(), fad );
        }
    }

    private FloatingActionDefault( String a_actionName, IIcon a_icon )
    {
        mActionName = a_actionName;
        mIcon = a_icon;
    }

    public String getActionName()
    {
        return mActionName;
    }

    public IIcon getIcon()
    {
        return mIcon;
    }

    public static String[] valuesAsString()
    {
        Log.v( "public valuesAsString()" );

        List<String> values = new ArrayList<String>();
        for( FloatingActionDefault action : FloatingActionDefault.values() )
        {
            values.add( action.getActionName() );
        }
        return values.toArray( new String[values.size()] );
    }

    public static FloatingActionDefault fromName( String a_actionName )
    {
        Log.v( "public FloatingActionDefault getCordovaPluginFromName(actionName='", a_actionName, "')" );
        // Returns null for any name not in the table, including a name in different case such as
        // "New".
        return mLookup.get( a_actionName );
    }
}
