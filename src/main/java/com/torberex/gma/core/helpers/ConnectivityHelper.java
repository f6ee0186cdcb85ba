package com.torberex.gma.core.helpers;

import com.torberex.gma.monitor.ConnectivityService;
import com.torberex.gma.vm.server.RemoteFglServer;

/** Various functions for the ConnectivityService to help
 * check different checks of various its components.
 */
public class ConnectivityHelper
{
    /** Checks that the remote fgl server is running
     * @return true if running false otherwise
     */
    public static boolean isRemoteFglServerRunning()
    {
        ConnectivityService connectivityService = ConnectivityService.getInstance();
        if (connectivityService != null)
        {
            RemoteFglServer remoteFglServer = connectivityService.getRemoteFglServer();
            // A missing server, or one whose thread has finished, counts as not running. So does a
            // missing service.
            return remoteFglServer != null && remoteFglServer.getThread().isAlive();
        }
        return false;
    }
}
