package com.torberex.gma.extension.v1;

import android.content.Intent;
import android.os.Bundle;

/**
 * A function that can be called from the client. The controller is supplied through
 * setFunctionCallController and is the channel for answering with returnValues or raiseError, or
 * for starting activities. The activity lifecycle callbacks must be forwarded here by the owning
 * code. Both onActivityResult overloads are declared, so implementations must provide both. The
 * deprecated one has no request code, so it cannot tell apart results started with different
 * request codes.
 */
public interface IFunctionCall {
    /** Setup this <code>IFunctionCall</code> instance to be controlled by a
     * {@link IFunctionCallController}.
     *
     * @param functionCallController The {@link IFunctionCallController} to control this
     *                               <code>IFunctionCall</code> instance.
     */
    public void setFunctionCallController(IFunctionCallController functionCallController);

    /** Invoke this <code>IFunctionCall</code> instance.
     *
     * @param params Array of parameters to pass to the underlying function call.
     * @throws RuntimeException if there is an error during invoke.
     */
    public void invoke(Object[] params) throws RuntimeException;

    /** To be called when the associated activity saves any instance-specific state.
     *
     * @param outState As passed to the associated activity.
     */
    public void onSaveInstanceState(Bundle outState);

    /** To be called when the associated activity restores previously saved instance-specific state.
     * <code>onRestoreInstanceState</code> is always called after
     * <code>onResume</code>, and <code>onCreate</code> has completed.
     *
     * @param savedInstanceState As passed to the associated activity.
     */
    public void onRestoreInstanceState(Bundle savedInstanceState);

    /** To be called when the associated activity has completed its invocation to start another activity using
     * {@link IFunctionCallController#startActivityForResult}. It is possible that the activity will be killed by
     * the system before it resumes afterwards, so your implementation may not get called, if it does,
     * they are on the main UI thread prior to the activity's <code>onResume()</code>.
     *
     * @param resultCode The <code>resultCode</code> from the other activity.
     * @param data an <code>Intent</code>, which can return result data to the caller (various data can be attached to <code>Intent</code> "extras").
     *
     * @deprecated use {@link #onActivityResult(int, int, Intent)}
     */
    @Deprecated void onActivityResult(int resultCode, Intent data);

    /** To be called when the associated activity has completed its invocation to start another activity using
     * {@link IFunctionCallController#startActivityForResult}. It is possible that the activity will be killed by
     * the system before it resumes afterwards, so your implementation may not get called, if it does,
     * they are on the main UI thread prior to the activity's <code>onResume()</code>.
     *
     * @param requestCode The <code>requestCode</code> used for the start activity call.
     * @param resultCode The <code>resultCode</code> from the other activity.
     * @param data an <code>Intent</code>, which can return result data to the caller (various data can be attached to <code>Intent</code> "extras").
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data);
}
