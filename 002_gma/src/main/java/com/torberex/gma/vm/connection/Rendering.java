/*
 * Parses a front-end identifier into a rendering type and an optional URL. The text before the
 * first '+' is upper-cased with the root locale and matched against Type. Any text after it is
 * split on '='; when that gives exactly two parts, the value becomes the URL after one surrounding
 * quote is removed from each end. A null input or an unknown type name yields UNKNOWN with no URL.
 */
package com.torberex.gma.vm.connection;

import com.torberex.gma.core.android.Log;

import java.util.Locale;

public class Rendering
{
    public enum Type
    {
        UNDEFINED,
        
        UNKNOWN,
        NATIVE,
        UNIVERSAL,
    }

    private final Type   mType;
    private       String mUrl          = null;
    /**
     * This flag becomes true on any setUrl call, even when the value passed is null.
     */
    private       boolean       mHasUri = false;
    
    Rendering( final Type type )
    {
        mType = type;
    }
    
    public static Rendering parse( final String frontEndID )
    {
        Log.v( "public Rendering parse(value='", frontEndID, "')" );
        if ( frontEndID != null )
        {
            // For example, "native+url='x'" splits into "native" and "url='x'". Only the first two
            // pieces are read.
            String[] rendering = frontEndID.split("\\+");
            String type = rendering[0];
            try
            {
                // Type.valueOf throws IllegalArgumentException for a name that is not a constant;
                // that exception is caught below. "undefined" maps to UNDEFINED.
                final Type renderingType = Type.valueOf( type.toUpperCase( Locale.ROOT ) );
                Rendering renderingObject = new Rendering( renderingType );
                if ( rendering.length > 1 )
                {
                    final String fullURL = rendering[1];
                    String[] splitted = fullURL.split( "=" );
                    // A value that itself contains '=' splits into more than two parts, and in
                    // that case no URL is set.
                    if ( splitted.length == 2 )
                    {
                        String url = splitted[1];
                        // At most one quote is removed from each end, and the two quotes need not
                        // match: 'abc" gives abc.
                        if (url.startsWith("\"") || url.startsWith("'"))
                        {
                            url = url.substring(1);
                        }
                        if (url.endsWith("\"") || url.endsWith("'"))
                        {
                            url = url.substring(0, url.length()-1);
                        }
                        renderingObject.setUrl( url );
                    }
                }
                return renderingObject;
            }
            catch ( IllegalArgumentException e )
            {
                Log.w( e );
            }
        }

        return new Rendering( Type.UNKNOWN );
    }

    public void setUrl( final String url )
    {
        Log.v( "public void setRenderingBaseUri(url='", url, "')" );
        mHasUri = true;
        mUrl = url;
    }
    
    public String getUrl()
    {
        return mUrl;
    }
    
    public boolean hasUri()
    {
        return mHasUri;
    }
    
    public Type getType()
    {
        return mType;
    }
}
