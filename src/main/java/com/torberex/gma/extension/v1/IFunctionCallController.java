package com.torberex.gma.extension.v1;

import android.app.Activity;
import android.content.Intent;

/**
 * Link between an IFunctionCall and the client. An IFunctionCall answers through returnValues or
 * raiseError, and may do so from onActivityResult. Only the startActivityForResult overload that
 * takes a requestCode lets onActivityResult tell apart several pending results. Every call except
 * getCurrentActivity and getClientHandler takes the IFunctionCall it acts for, so one controller
 * can serve several calls.
 */
public interface IFunctionCallController {
    /** Call this method to return some values for a calling {@link IFunctionCall}.
     *
     * Note that it is valid to call this method from an
     * {@link IFunctionCall#onActivityResult(int, int, Intent)} invocation.
     *
     * @param returnedValues An array of returned values for the associated {@link IFunctionCall}
     *                       instance.
     * @param functionCall   The {@link IFunctionCall} instance to return with values.
     */
    void returnValues(IFunctionCall functionCall, Object... returnedValues);

    /** Call this method to raise an error for the calling {@link IFunctionCall} instance.
     *
     * <p>Note that it is valid to call this method from an
     * {@link IFunctionCall#onActivityResult(int, int, Intent)} invocation.</p>
     *
     * @param functionCall The {@link IFunctionCall} instance to return with an error.
     * @param error An error message.
     */
    void raiseError(IFunctionCall functionCall, String error);

    /** Call this method to start a new activity.
     *
     * @param functionCall   The {@link IFunctionCall} instance starting the activity.
     * @param intent The description of the activity to start.
     */
    void startActivity(IFunctionCall functionCall, Intent intent);

    /** Call this method to start a new activity for result.
     *
     * The result is delivered through {@link IFunctionCall#onActivityResult(int, int, Intent)}.
     *
     * @param functionCall  The {@link IFunctionCall} instance to return with values.
     * @param intent        The description of the activity to start.
     */
    void startActivityForResult(IFunctionCall functionCall, Intent intent);

    /**
     * Same as {@link IFunctionCallController#startActivityForResult(IFunctionCall, Intent)} but with a requestCode
     * parameter to differentiate one activity's result from the other (i.e. {@link IFunctionCall#onActivityResult(int, int, Intent)}
     *
     * @param functionCall  The {@link IFunctionCall} instance to return with values.
     * @param intent        The description of the activity to start.
     * @param requestCode   Used to differentiate one activity's result from the others.
     */
    void startActivityForResult(IFunctionCall functionCall, Intent intent, int requestCode);

    /** Call this method to get the current "front" client Activity, in which this
     * <code>IFunctionCallController</code> instance operates.
     *
     * @return The current client <code>Activity</code>.
     */
    Activity getCurrentActivity();

    /** Call this method to get the Client Handler
     *
     * @return The <code>IClientHandler</code> instance, client handler.
     */
    IClientHandler getClientHandler();
}
