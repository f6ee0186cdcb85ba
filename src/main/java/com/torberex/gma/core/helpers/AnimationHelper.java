package com.torberex.gma.core.helpers;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

/**
 * View animation utilities.
 */
public class AnimationHelper {

    /**
     * Fades the view out with the platform's fade-out animation.
     */
    public static void fadeOut(Context context, View view) {
        final Animation animation = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
        view.startAnimation(animation);
    }
}
