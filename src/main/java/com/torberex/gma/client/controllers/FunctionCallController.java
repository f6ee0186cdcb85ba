/*
 * Finds front-call classes and Cordova plugin classes among the app's classes, then runs one front
 * call for a function-call node. The static setup scan fills two static maps that every controller
 * shares. FUNCTIONS maps a lower-cased module name to lower-cased function names and their
 * no-argument constructors, and CORDOVA_PLUGINS maps simple class names to plugin classes. Each
 * controller posts its work to the application's DVM input handler, which resolves the node's
 * module and function, builds an instance, converts the parameter nodes to Java values and invokes
 * it, with outcomes going out through the Callback. Until setup has filled FUNCTIONS, every lookup
 * ends as UNKNOWN_MODULE. Saved state lets a call that was in progress be rebuilt and resumed,
 * after which any pending activity result is fetched.
 */
package com.torberex.gma.client.controllers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.util.Pair;

import com.torberex.gma.client.CordovaManager;
import com.torberex.gma.client.IActivityResultListener;
import com.torberex.gma.client.controllers.functioncalls.cordova.EmbeddedCordovaPlugins;
import com.torberex.gma.client.model.FunctionCallNode;
import com.torberex.gma.client.model.FunctionCallParameterNode;
import com.torberex.gma.client.userevents.FunctionCallEvent;
import com.torberex.gma.cordova.EmbeddedCordovaPlugin;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.MultiDexHelper;
import com.torberex.gma.extension.v1.IClientHandler;
import com.torberex.gma.extension.v1.IFunctionCall;
import com.torberex.gma.extension.v1.IFunctionCallController;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginManager;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FunctionCallController extends AbstractController implements IFunctionCallController, IActivityResultListener {
    /**
     * Bundle key written by onSaveInstanceState and read by onRestoreInstanceState to mark that a
     * call was running.
     */
    private static final String CALL_IN_PROGRESS = "CALL_IN_PROGRESS";
    /**
     * Keys at both levels are lower-cased with Locale.US, and only setup writes this map.
     */
    private static final HashMap<String, HashMap<String, Constructor>> FUNCTIONS = new HashMap<>();
    /**
     * Keys keep the simple class name's original case, and getCordovaPlugin compares them ignoring
     * case; two plugins with the same simple name in different packages leave only the one scanned
     * last.
     */
    private static final HashMap<String, Class<?>> CORDOVA_PLUGINS = new HashMap<>();

    /**
     * Null until the posted runnable resolves the call, unless onRestoreInstanceState set it
     * first; a non-null value in the runnable means a restored call to resume rather than a new
     * call to start.
     */
    private IFunctionCall mCurrentCall = null;
    private final Callback mCallback;
    /**
     * Bundle held from onRestoreInstanceState until the posted runnable hands it to the rebuilt
     * call.
     */
    private Bundle mSavedState = null;
    private FunctionCallNode mFunctionCall;

    /**
     * Once FUNCTIONS holds anything, later calls return at once; a scan that finds no front call
     * leaves it empty, so the next call scans again. A class that fails to load is logged and
     * skipped, while an IOException from listing the classes ends the whole scan.
     */
    public static void setup(Context context, ApplicationInfo appInfo) {
        Log.v("public void setup(appInfo='", appInfo, "')");

        try {
            if (!FUNCTIONS.isEmpty())
                return;

            for (String fullClassName : MultiDexHelper.getAllClasses(context, appInfo)) {
                // Internal front calls also start with "com.torberex.", so they must be exempted
                // before the framework prefixes are skipped.
                boolean isGmaInternalFrontCall = fullClassName.startsWith("com.torberex.gma.client.controllers.functioncalls.") ||
                        fullClassName.startsWith("com.torberex.gma.cordova");
                // Skip framework and internal classes that cannot be front calls
                if (!isGmaInternalFrontCall && (
                        fullClassName.startsWith("android.") ||
                        fullClassName.startsWith("androidx.") ||
                        fullClassName.startsWith("com.torberex.")))
                    continue;

                try {
                    Class<?> cls = Class.forName(fullClassName);
                    // A public, concrete IFunctionCall becomes a front call; failing that, any
                    // concrete CordovaPlugin subclass is recorded as a plugin, whether public or
                    // not.
                    if (Modifier.isPublic(cls.getModifiers()) &&
                            !Modifier.isAbstract(cls.getModifiers()) &&
                            IFunctionCall.class.isAssignableFrom(cls)) {
                        try {
                            @SuppressWarnings("rawtypes")
                            Constructor constructor = cls.getConstructor();
                            if (!Modifier.isPublic(constructor.getModifiers())) {
                                Log.e("[CLIENT][CONTROLLER] No public constructor without arguments for '",
                                        fullClassName, "'");
                                continue;
                            }

                            int classNameStart = fullClassName.lastIndexOf('.');
                            // A class in the default package has no dot, so it has no module name
                            // and is skipped.
                            if (classNameStart == -1)
                                continue;

                            // Internal classes use only their last package segment as the module
                            // name; other classes use the whole package. For example,
                            // "com.torberex.gma.client.controllers.functioncalls.mymod.MyFunc" gives
                            // module "mymod" and function "myfunc", and "org.example.Tools" gives
                            // "org.example" and "tools".
                            int packageNameStart = 0;
                            if (isGmaInternalFrontCall) {
                                // Searching back from just before the last dot finds the previous
                                // dot, and the +1 skips past it.
                                packageNameStart = fullClassName.lastIndexOf('.', classNameStart - 1) + 1;
                            }

                            String packageName = fullClassName.substring(packageNameStart, classNameStart).toLowerCase(Locale.US);
                            String className = fullClassName.substring(classNameStart + 1).toLowerCase(Locale.US);

                            HashMap<String, Constructor> pkg = FUNCTIONS.get(packageName);
                            if (pkg == null) {
                                pkg = new HashMap<>();
                                FUNCTIONS.put(packageName, pkg);
                            }

                            // A later class with the same module and function name replaces the
                            // constructor stored earlier.
                            pkg.put(className, constructor);
                        } catch (NoSuchMethodException e) {
                            Log.e("[CLIENT][CONTROLLER] Unable to find a constructor without arguments for '", fullClassName, "'");
                        }
                    } else if (!Modifier.isAbstract(cls.getModifiers()) && CordovaPlugin.class.isAssignableFrom(cls)) {
                        CORDOVA_PLUGINS.put(cls.getSimpleName(), cls);
                    }
                } catch (ClassNotFoundException e) {
                    Log.e("[CLIENT][CONTROLLER] unable to load the class corresponding to '", fullClassName, "'");
                } catch (NoClassDefFoundError e) {
                    Log.w("[CLIENT][CONTROLLER] no class defined corresponding to '", fullClassName, "'");
                }
            }
        } catch (IOException e) {
            Log.e("[CLIENT][CONTROLLER] Unable to open the current APK to search front-call");
        }
    }

    public FunctionCallController(FunctionCallNode functionCall, Callback callback) {
        super(functionCall);
        Log.v("public FunctionCallController(functionCall='", functionCall, "')");

        mFunctionCall = functionCall;
        mCallback = callback;

        // Lookup and invocation run later on the input handler, so a restore that lands before the
        // runnable runs is visible to it through mCurrentCall.
        mFunctionCall.getApplication().getDvmInputHandler().post(new Runnable() {
            @Override
            public void run() {
                if (mCurrentCall == null) {
                    Pair<IFunctionCall, FunctionCallEvent.Status> lookup = getFunctionCall();
                    // A non-null status means the lookup failed, so the callback receives a null
                    // call with UNKNOWN_MODULE or UNKNOWN_FUNCTION and nothing is invoked.
                    if (lookup.second != null) {
                        mCallback.onReturnValue(lookup.first, lookup.second);
                    } else {
                        try {
                            mCurrentCall = lookup.first;
                            mCurrentCall.invoke(parseArgs(mFunctionCall));
                        } catch (IllegalArgumentException e) {
                            final String msg = "Wrong number of arguments for the '" + mFunctionCall.getAuiName() + "' front call: " + e.getMessage();
                            Log.e(msg);
                            Log.e(e);

                            raiseStackError(mCurrentCall, msg);
                        } catch (Exception e) {
                            final String msg = "Unable to invoke the '" + mFunctionCall.getAuiName() + "' front call : " + e.getMessage();
                            Log.e(msg);
                            Log.e(e);

                            raiseError(mCurrentCall, e.getMessage());
                        }
                    }
                } else {
                    // Resumes a call rebuilt by onRestoreInstanceState: it first gets its saved
                    // Bundle, then the activity is asked to deliver to this controller any
                    // activity result that arrived while the call was gone.
                    mCurrentCall.onRestoreInstanceState(mSavedState);

                    mFunctionCall.getApplication().getActivity().fetchPendingActivityResult(FunctionCallController.this);
                }
            }
        });
    }

    /**
     * Converts each FunctionCallParameterNode child, in order, according to its data type. A value
     * that fails to parse is kept as its raw string: an INTEGER "42" gives Integer 42, while "4x2"
     * gives the string "4x2". The array is sized by the total child count, so slots beyond the
     * parameter nodes stay null.
     */
    private Object[] parseArgs(FunctionCallNode functionCall) {
        Log.v("private parseArgs(functionCall='", functionCall, "')");

        Object[] params = new Object[functionCall.getChildCount()];

        int i = 0;
        for (FunctionCallParameterNode paramNode : functionCall.getChildren(FunctionCallParameterNode.class)) {
            // A null flag of 1 yields null whatever the data type says.
            if (paramNode.getAuiIsNull() == 1)
                params[i] = null;
            else if (paramNode.getAuiDataType().equals("INTEGER") || paramNode.getAuiDataType().equals("SMALLINT")){
                try {
                    params[i] = Integer.valueOf(paramNode.getAuiValue());
                }
                catch(NumberFormatException e){
                    Log.e("[CLIENT][CONTROLLER] Parameter [" + paramNode.getAuiValue() + "] cannot be parsed as an Integer: " + e.getMessage());
                    // Let's try to keep it as a string..
                    params[i] = paramNode.getAuiValue();
                    Log.i ("Falling back to integer for [" + paramNode.getAuiValue() + "] ");
                }

            } else if (paramNode.getAuiDataType().equals("FLOAT") || paramNode.getAuiDataType().equals("DOUBLE")){
                try {
                    params[i] = Double.valueOf(paramNode.getAuiValue());
                }
                catch(NumberFormatException e){
                    Log.e("[CLIENT][CONTROLLER] Parameter [" + paramNode.getAuiValue() + "] cannot be parsed as a Double: " + e.getMessage());
                    // Let's try to keep it as a string...
                    params[i] = paramNode.getAuiValue();
                    Log.i ("Falling back to integer for [" + paramNode.getAuiValue() + "] ");
                }

            } else if (paramNode.getAuiDataType().equals("RECORD")) {
                try{
                    params[i] = new JSONObject(paramNode.getAuiValue());
                }
                catch ( JSONException e ){
                    Log.e("[CLIENT][CONTROLLER] Parameter [" + paramNode.getAuiValue() + "] cannot be parsed as a JSONObject: " + e.getMessage());
                    // Let's try to keep it as a string..
                    params[i] = paramNode.getAuiValue();
                    Log.i ("Falling back to json object for [" + paramNode.getAuiValue() + "] ");
                }

            } else if (paramNode.getAuiDataType().contains("ARRAY")) {
                try{
                    params[i] = new JSONArray(paramNode.getAuiValue());
                }
                catch ( JSONException e ){
                    Log.e("[CLIENT][CONTROLLER] Parameter [" + paramNode.getAuiValue() + "] cannot be parsed as a JSONArray: " + e.getMessage());
                    // Let's try to keep it as a string...
                    params[i] = paramNode.getAuiValue();
                    Log.i ("Falling back to json array for [" + paramNode.getAuiValue() + "] ");
                }

            } else
                params[i] = paramNode.getAuiValue();

            i++;
        }

        return params;
    }

    @Override
    public FunctionCallNode getNode() {
        return mFunctionCall;
    }

    /**
     * Lower-cases both names with Locale.US so that they match the keys setup stored; module
     * "MyMod" and name "MyFunc" are looked up as "mymod" and then "myfunc". Success returns a new
     * instance tied to this controller with a null status. A missing module gives UNKNOWN_MODULE,
     * and a missing function or a failed construction gives UNKNOWN_FUNCTION, both with a null
     * instance.
     */
    private Pair<IFunctionCall, FunctionCallEvent.Status> getFunctionCall() {
        String moduleName = mFunctionCall.getAuiModuleName().toLowerCase(Locale.US);
        HashMap<String, Constructor> module = FUNCTIONS.get(moduleName);
        if (module == null)
            return new Pair<>(null, FunctionCallEvent.Status.UNKNOWN_MODULE);

        String functionName = mFunctionCall.getAuiName().toLowerCase(Locale.US);
        @SuppressWarnings("rawtypes")
        Constructor constructor = module.get(functionName);
        if (constructor == null)
            return new Pair<>(null, FunctionCallEvent.Status.UNKNOWN_FUNCTION);

        try {
            IFunctionCall function = (IFunctionCall) constructor.newInstance();
            function.setFunctionCallController(this);
            return new Pair<>(function, null);
        } catch (InstantiationException e) {
            Log.e("[CLIENT][CONTROLLER] Unable to instantiate the front-call '", moduleName, ".", functionName, "'", e);
        } catch (IllegalAccessException e) {
            Log.e("[CLIENT][CONTROLLER] Unable to instantiate the front-call '", moduleName, ".", functionName, "'", e);
        } catch (InvocationTargetException e) {
            Log.e("[CLIENT][CONTROLLER] Unable to instantiate the front-call '", moduleName, ".", functionName, "'", e);
        }

        return new Pair<>(null, FunctionCallEvent.Status.UNKNOWN_FUNCTION);
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        Log.v("public void onSaveInstanceState(state='", state, "')");

        // Only an active call marks the Bundle; it then saves its own state into the same Bundle,
        // so its keys share that Bundle with CALL_IN_PROGRESS.
        if (mCurrentCall != null) {
            state.putBoolean(CALL_IN_PROGRESS, true);
            mCurrentCall.onSaveInstanceState(state);
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle state) {
        Log.v("public void onRestoreInstanceState(state='", state, "')");

        // Builds a fresh instance of the same function and keeps the Bundle for the posted
        // runnable. If the lookup fails, mCurrentCall stays null and the runnable handles it as a
        // new call, reporting the failure.
        if (state.getBoolean(CALL_IN_PROGRESS, false)) {
            mCurrentCall = getFunctionCall().first;
            mSavedState = state;
        }
    }

    @Override
    public void returnValues(IFunctionCall functionCall, Object... values) {
        Log.v("public void returnValues(functionCall='", functionCall, "', values='", values, "')");
        mCallback.onReturnValue(functionCall, FunctionCallEvent.Status.SUCCESS, values);
    }

    @Override
    public void raiseError(IFunctionCall functionCall, String message) {
        Log.v("public void raiseError(functionCall='", functionCall, "', message='", message, "')");
        mCallback.onRaiseError(functionCall, message);
    }

    /**
     * Unlike raiseError, this reports through onReturnValue, with STACK_ERROR and the message as
     * the only value.
     */
    private void raiseStackError(IFunctionCall functionCall, String message) {
        Log.v("private void raiseStackError(functionCall='", functionCall, "', message='", message, "')");
        mCallback.onReturnValue(functionCall, FunctionCallEvent.Status.STACK_ERROR, message);
    }

    @Override
    public void startActivity(IFunctionCall functionCall, Intent intent) {
        Log.v("public void startActivity(functionCall='", functionCall, "', intent='", intent, "')");
        mFunctionCall.getApplication().getActivity().startActivity(intent);
    }

    @Override
    public void startActivityForResult(IFunctionCall functionCall, Intent intent) {
        Log.v("public void startActivityForResult(functionCall='", functionCall, "', intent='", intent, "')");
        // Passes this controller as the listener, so the result comes back through
        // onActivityResult and on to the current call.
        mFunctionCall.getApplication().getActivity().startActivityForResult(intent, this);
    }

    @Override
    public void startActivityForResult(IFunctionCall functionCall, Intent intent, int requestCode) {
        Log.v("public void startActivityForResult(functionCall='", functionCall, "', intent='", intent, "', requestCode='", requestCode, "')");
        mFunctionCall.getApplication().getActivity().startActivityForResult(intent, requestCode, this);
    }

    @Override
    public Activity getCurrentActivity() {
        return mFunctionCall.getApplication().getActivity();
    }

    public IClientHandler getClientHandler() {
        return mFunctionCall.getApplication().getClientHandler();
    }

    @Override
    public void onActivityResult(int resultCode, Intent intent) {
        Log.v("public void onActivityResult(resultCode='", resultCode, "', intent='", intent, "')");

        // A result that arrives when no call is active is dropped.
        if (mCurrentCall != null) {
            mCurrentCall.onActivityResult(resultCode, intent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.v("public void onActivityResult(requestCode='", requestCode, "', resultCode='", resultCode, "', intent='", intent, "')");

        if (mCurrentCall != null) {
            mCurrentCall.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Returns the first running plugin manager whose key matches name while ignoring case, or null
     * if none matches.
     */
    public PluginManager getPluginManager(String name) {
        CordovaManager cordovaManager = getApplication().getCordovaManager();
        for (Map.Entry<String, PluginManager> entry : cordovaManager.getRunningPluginManagers().entrySet()) {
            if (entry.getKey().equalsIgnoreCase(name))
                return entry.getValue();
        }

        return null;
    }

    /**
     * An embedded plugin registered under the name comes first: its class is loaded by its Android
     * package name and instantiated. Otherwise the first scanned plugin whose simple name matches
     * ignoring case is used, and null is returned if neither exists. Each call creates a new
     * plugin instance under the name exactly as passed, and reflection failures are thrown to the
     * caller.
     */
    public PluginEntry getCordovaPlugin(String name) throws IllegalAccessException, InstantiationException, ClassNotFoundException {
        EmbeddedCordovaPlugin embeddedCordovaPlugin = EmbeddedCordovaPlugins.getCordovaPluginFromName(name);
        if (embeddedCordovaPlugin != null) {
            Class<?> cordovaPluginClazz = Class.forName(embeddedCordovaPlugin.getAndroidPackage());
            CordovaPlugin cordovaPlugin = (CordovaPlugin) cordovaPluginClazz.newInstance();

            return new PluginEntry(name, cordovaPlugin);
        }

        for (Map.Entry<String, Class<?>> entry : CORDOVA_PLUGINS.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(name)) {
                CordovaPlugin cordovaPlugin = (CordovaPlugin) entry.getValue().newInstance();
                return new PluginEntry(name, cordovaPlugin);
            }
        }

        return null;
    }

    /**
     * onReturnValue carries successes, lookup failures and stack errors, while onRaiseError
     * carries errors raised by a call or thrown while invoking it; the IFunctionCall argument is
     * null when the lookup failed.
     */
    public interface Callback {
        void onRaiseError(IFunctionCall functionCall, String message);
        void onReturnValue(IFunctionCall functionCall, FunctionCallEvent.Status status, Object... values);
    }
}
