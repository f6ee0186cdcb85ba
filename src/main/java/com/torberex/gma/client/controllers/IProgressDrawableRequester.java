package com.torberex.gma.client.controllers;

/**
 * Drawable requester that is also told when the drawable starts loading, so it can show progress
 * until onDrawableRetrieved.
 */
public interface IProgressDrawableRequester extends IDrawableRequester {
    void onLoading();
}
