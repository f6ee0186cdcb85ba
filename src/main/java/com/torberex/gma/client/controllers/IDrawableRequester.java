package com.torberex.gma.client.controllers;

import android.graphics.drawable.Drawable;

import com.torberex.gma.client.cache.DrawableFactory;

/**
 * Receives the drawable built by the DrawableFactory, on the UI thread. A null drawable with
 * LoadedBy.INIT clears the previous image before the real one arrives.
 */
public interface IDrawableRequester {
    void onDrawableRetrieved(Drawable drawable, DrawableFactory.LoadedBy loadedBy);
}
