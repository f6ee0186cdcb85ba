/*
 * Holds a function call's status, returned values and error message, and turns them into the JSON
 * string sent with the FUNCTION_CALL broadcast.
 */
package com.torberex.gma.client.ur;

import androidx.annotation.NonNull;

import com.torberex.gma.client.userevents.FunctionCallEvent;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class URFunctionCallAnswer {

    private static final String STATUS_ATTRIBUTE = "status";
    private static final String RESULT_ATTRIBUTE = "result";
    private static final String ERROR_MESSAGE_ATTRIBUTE = "errorMessage";

    private final FunctionCallEvent.Status mStatus;
    private final List<Object> mValues;
    private final String mErrorMessage;

    URFunctionCallAnswer(final FunctionCallEvent.Status status, final List<Object> values, @NonNull final String errorMessage) {
        mStatus = status;
        mValues = values;
        mErrorMessage = errorMessage;
    }

    String toJson() throws JSONException {
        final JSONObject jsonObject = new JSONObject();

        jsonObject.put(STATUS_ATTRIBUTE, mStatus.getCode());
        // Result shape depends on the value count: more than one becomes an array, exactly one is
        // put as is, none becomes an empty string. E.g. [42] gives 42, [1,"a"] gives [1,"a"], []
        // gives "".
        jsonObject.put(RESULT_ATTRIBUTE, (mValues.size() > 1) ? new JSONArray(mValues) : (mValues.size() == 1) ? mValues.get(0) : "");
        jsonObject.put(ERROR_MESSAGE_ATTRIBUTE, mErrorMessage);

        return jsonObject.toString();
    }
}
