package com.torberex.gma.client.widgets;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets TabHost run its own code on the host, as on a device: Robolectric's own shadows of TabHost
 * and TabSpec replace addTab and setIndicator and add no tab indicators, so the Folder's and
 * About's tabs would show nothing. Registered for every run in robolectric.properties.
 */
@Implements(TabHost.class)
public class ShadowTabHost extends ShadowViewGroup {

    /** Lets TabSpec build its own indicator and content. */
    @Implements(TabHost.TabSpec.class)
    public static class ShadowTabSpec {
    }
}
