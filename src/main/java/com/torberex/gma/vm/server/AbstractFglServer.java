package com.torberex.gma.vm.server;

import android.content.Intent;

import com.torberex.gma.core.android.Log;
import com.torberex.gma.monitor.ConnectivityService;
import com.torberex.gma.vm.FglRun;
import com.torberex.gma.vm.connection.ApplicationSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

/**
 * A server the runtimes connect to. It can start an application in a FglRun process, which is
 * told through FGLSERVER ("host[:port]", port 6400 when not given) where to connect back.
 */
public abstract class AbstractFglServer
{
    public static final String FGLSERVER = "FGLSERVER";

    private final ConnectivityService mConnectivityService;
    private ApplicationSettings mApplicationSettings = null;

    public AbstractFglServer(final ConnectivityService service)
    {
        Log.v("public AbstractFglServer(service='", service, "')");
        mConnectivityService = service;
    }

    public ConnectivityService getConnectivityService()
    {
        return mConnectivityService;
    }

    /**
     * The settings of the last application started by this server, or null when none was; its id
     * is the id of the connection the application opens.
     */
    public ApplicationSettings getApplicationSettings()
    {
        return mApplicationSettings;
    }

    /**
     * Starts an application module (.42r/.42m) or configuration (.xcf) in a FglRun process.
     *
     * @return the id of the connection the application will open
     * @throws IOException              the xcf file could not be read
     * @throws IllegalArgumentException the file is missing or is not an application
     */
    public long startApplication(final String executablePath, final ArrayList<String> parameters, final Map<String, String> environmentVariables) throws IOException
    {
        Log.v("public long startApplication(executablePath='", executablePath, "', parameters='", parameters, "', environmentVariables='", environmentVariables, "')");

        final ApplicationSettings settings = new ApplicationSettings(executablePath, parameters, environmentVariables);

        final ArrayList<String> environment = new ArrayList<>();
        for (final Map.Entry<String, String> variable : settings.getEnvironmentVariables().entrySet())
        {
            if (!FGLSERVER.equals(variable.getKey()))
            {
                environment.add(variable.getKey() + "=" + variable.getValue());
            }
        }
        // The runtime must connect back to this server
        environment.add(FGLSERVER + "=" + getFGLServer());

        mApplicationSettings = settings;

        final Intent intent = new Intent(mConnectivityService, FglRun.class);
        intent.putExtra(FglRun.APPLICATION_PATH, settings.getApplicationDirectory());
        intent.putExtra(FglRun.APPLICATION_NAME, settings.getModule());
        intent.putExtra(FglRun.CONNECTION_ID, settings.getId());
        intent.putStringArrayListExtra(FglRun.PARAMETERS, settings.getParameters());
        intent.putStringArrayListExtra(FglRun.ENVIRONMENT, environment);
        mConnectivityService.startService(intent);

        Log.d("[VM][SERVER] Started application '", settings.getModule(), "' as connection ", settings.getId());
        return settings.getId();
    }

    public abstract void stop();

    /**
     * Address the runtime connects to, as "host[:port]".
     */
    public abstract String getFGLServer();
}
