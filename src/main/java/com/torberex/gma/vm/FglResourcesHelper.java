package com.torberex.gma.vm;

import android.content.Context;

import com.torberex.gma.core.Path;
import com.torberex.gma.core.android.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;

/**
 * Helper class containing utilities methods to retrieve information on the AppVM filesystem
 */
public class FglResourcesHelper
{
    private static final String LOGS_STDERR_FILENAME = "stderr.log";
    private static final String LOGS_STDOUT_FILENAME = "stdout.log";

    /**
     * Looks for the stderr log file of the most recent connection
     * @param context Application context
     * @return The stderr log file
     * @throws FileNotFoundException
     */
    public static File getFGLVMStderrFile(final Context context) throws FileNotFoundException
    {
        return getFGLVMLogFileFromName(context, LOGS_STDERR_FILENAME);
    }

    /**
     * Looks for the stdout log file of the most recent connection
     * @param context Application context
     * @return The stdout log file
     * @throws FileNotFoundException
     */
    public static File getFGLVMStdoutFile(final Context context) throws FileNotFoundException
    {
        return getFGLVMLogFileFromName(context, LOGS_STDOUT_FILENAME);
    }

    /**
     * Retrieve an FGLVM log file from a name
     * @param context   Application context
     * @param fileName  Looks for fileName in the most recent connection
     * @return The File
     * @throws FileNotFoundException
     */
    public static File getFGLVMLogFileFromName(final Context context, final String fileName) throws FileNotFoundException
    {
        final File connectionsDir = new File(Path.getPrivateCacheConnectionsPath(context));
        // list() returns null when the path is not a directory or cannot be read.
        final String[] dirs = connectionsDir.list();

        if(dirs != null && dirs.length > 0)
        {
            // Directory names are sorted as strings and walked from the last one down.
            Arrays.sort(dirs);
            for(int i = dirs.length - 1; i >= 0; --i)
            {
                try
                {
                    // Names that are not numbers are skipped.
                    final long connectionId = Long.parseLong(dirs[i]);
                    final File path = new File(Path.getPrivateAppVMLogsCachePath(context, connectionId), fileName);
                    if(path.exists())
                    {
                        return path;
                    }
                    // Only the first numeric directory reached is checked. If the file is missing
                    // there, this throws at once without trying the other directories, since only
                    // NumberFormatException is caught.
                    throw new FileNotFoundException("FGL log file path " + path.getAbsolutePath() + " doesn't exist");
                }
                catch(NumberFormatException ignore)
                {
                    // Move on to next directory when this one is not related to a connection
                    Log.e("[VM] Unable to convert '", dirs[i], "' to a connection ID");
                }
            }
        }

        // Reached when there are no directories or none has a numeric name.
        throw new FileNotFoundException("FGL log file " + fileName + " not found");
    }
}
