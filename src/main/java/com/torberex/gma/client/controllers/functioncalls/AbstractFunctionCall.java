/*
 * Serves as the base for function calls, sending their results, errors and activity launches to
 * the controller given through setFunctionCallController. That setter must run before
 * returnValues, raiseError, startActivity or getCurrentActivity, since each of these dereferences
 * the stored controller. The lifecycle hooks only log and are marked CallSuper for subclasses that
 * override them. Helpers build argument-count errors, turn absolute file paths into FileProvider
 * URIs, and copy a JSON object's entries into intent extras.
 */
package com.torberex.gma.client.controllers.functioncalls;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.FileHelper;
import com.torberex.gma.extension.v1.IFunctionCall;
import com.torberex.gma.extension.v1.IFunctionCallController;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractFunctionCall implements IFunctionCall {
    /**
     * Receives every result, error and activity request made by this call; it stays null until
     * setFunctionCallController runs.
     */
    private IFunctionCallController mController;

    /**
     * Status values a subclass passes to returnValues, as AskForPermission does with OK.
     */
    public static final String OK = "ok";
    public static final String CANCEL = "cancel";
    public static final String FAILED = "failed";

    @Override
    public void setFunctionCallController(@NonNull IFunctionCallController controller) {
        Log.v("public void setFunctionCallController(controller='", controller, "')");
        mController = controller;
    }

    @NonNull
    public IFunctionCallController getFunctionCallController() {
        return mController;
    }

    @CallSuper
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        Log.v("public void onSaveInstanceState(state='", outState, "')");
    }

    @CallSuper
    @Override
    public void onRestoreInstanceState(@NonNull Bundle inState) {
        Log.v("public void onRestoreInstanceState(state='", inState, "')");
    }

    @CallSuper
    @Override
    public void onActivityResult(int resultCode, @Nullable Intent data) {
        Log.v("public void onActivityResult(resultCode='", resultCode, "', data='", data, "')");
    }

    @CallSuper
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        Log.v("public void onActivityResult(requestCode='", requestCode, "',resultCode='", resultCode, "', data='", data, "')");
    }

    public void returnValues(Object... values) {
        Log.v("public void returnValues(values='", values, "')");
        // This call is passed along with the values, so the controller knows which pending call is
        // finishing.
        mController.returnValues(this, values);
    }

    public void raiseError(String errorMessage) {
        Log.v("public void raiseError(message='", errorMessage, "')");
        mController.raiseError(this, errorMessage);
    }

    public void startActivity(Intent intent) {
        Log.v("public void startActivity(intent='", intent, "')");
        mController.startActivity(this, intent);
    }

    public void startActivityForResult(Intent intent) {
        Log.v("public void startActivityForResult(intent='", intent, "')");
        mController.startActivityForResult(this, intent);
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        Log.v("public void startActivityForResult(intent='", intent, "')");
        mController.startActivityForResult(this, intent, requestCode);
    }

    public Activity getCurrentActivity() {
        return mController.getCurrentActivity();
    }

    /**
     * The lowercased constant names are used as words in argument-count error messages.
     */
    protected enum Arg {
        NO,
        ONE,
        TWO,
        THREE,
        FOUR,
        FIVE,
        SIX,
        SEVEN,
        EIGHT,
        NINE,
        TEN,
        MORE
    }

    /**
     * Always throws; for example (ONE, TWO) joins to "one or two", giving "expects one or two
     * argument(s)".
     */
    protected void throwIllegalArgumentException(Arg... arguments) {
        Log.v("protected void throwIllegalArgumentException(arguments='", arguments, "')");
        final StringBuilder joinedMsg = new StringBuilder();
        for (Arg arg : arguments) {
            joinedMsg.append(arg.name().toLowerCase(Locale.US));
            if (arguments[arguments.length - 1] != arg) {
                joinedMsg.append(" or ");
            }
        }
        throw new IllegalArgumentException("expects " + joinedMsg.toString() + " argument(s)");
    }

    @NonNull
    protected Uri getFinalUriFromFileProvider(@NonNull Uri uri) throws FileNotFoundException {
        if (uri.getPath() != null &&
            FileHelper.isUnixAbsolute(uri.getPath())) {
            final File file = new File(uri.getPath());
            if (file.exists()) {
                return FileProvider.getUriForFile(getCurrentActivity(), getCurrentActivity().getPackageName() + ".provider", file);
            }
        }
        throw new FileNotFoundException("File from uri " + uri.toString() + " doesn't exist");
    }

    protected void parseExtras(@NonNull Intent intent, @NonNull JSONObject jsonObject) throws JSONException {
        Log.v("protected void parseExtras(intent='", intent, "', jsonObject='", jsonObject, "')");
        // Each key is visited once per object; recursion copies nested entries into the same
        // intent, so an inner key overwrites an outer one with the same name.
        for (final Iterator<?> iter = jsonObject.keys(); iter.hasNext(); ) {
            final String key = (String) iter.next();
            final Object value = jsonObject.get(key);

            // Values are matched by runtime type so each becomes a typed extra; anything else,
            // such as a string or array, is stored through getString.
            if (value instanceof Integer) {
                intent.putExtra(key, jsonObject.getInt(key));
            } else if (value instanceof Boolean) {
                intent.putExtra(key, jsonObject.getBoolean(key));
            } else if (value instanceof Long) {
                intent.putExtra(key, jsonObject.getLong(key));
            } else if (value instanceof Double) {
                intent.putExtra(key, jsonObject.getDouble(key));
            } else if (value instanceof JSONObject) {
                // nested objects are flattened into the same intent
                parseExtras(intent, jsonObject.getJSONObject(key));
            } else {
                intent.putExtra(key, jsonObject.getString(key));
            }
        }
    }
}
