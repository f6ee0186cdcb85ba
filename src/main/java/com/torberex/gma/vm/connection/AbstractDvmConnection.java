package com.torberex.gma.vm.connection;

import android.os.Handler;
import android.preference.PreferenceManager;

import com.torberex.gma.client.AbstractClientActivity;
import com.torberex.gma.client.Parser;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.ssl.AllowedCertificate;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.DebugHelper;
import com.torberex.gma.monitor.ConnectivityService;
import com.torberex.gma.monitor.settings.SettingsActivity;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * A connection between the client and one runtime (DVM). It is registered as starting with the
 * ConnectivityService when built; the subclasses register it as connected once the runtime meta
 * line has been read.
 * <p>
 * The runtime meta line, "meta Connection{{encoding "UTF-8"}{procId "..."}{runtimeVersion "..."}
 * {rendering "native|universal[+key='url']"}...}", gives the encoding, the process id, the runtime
 * version and the rendering; the rendering is native when the line does not name one.
 */
public abstract class AbstractDvmConnection
{
    public enum Type
    {
        EMBEDDED,
        REMOTE,
        HTTP,
        LOG_PLAYER
    }

    /**
     * Told when the connection is closed.
     */
    public interface OnConnectionStateChanged
    {
        void onConnectionClosed(AbstractDvmConnection dvmConnection);
    }

    /**
     * Builds a connection and starts it.
     */
    public static abstract class Builder
    {
        public abstract AbstractDvmConnection getDvmConnection();

        public abstract void start();

        public Builder setOnConnectionStateChanged(final OnConnectionStateChanged onConnectionStateChanged)
        {
            Log.v("public Builder setOnConnectionStateChanged(onConnectionStateChanged='", onConnectionStateChanged, "')");
            getDvmConnection().setOnConnectionStateChanged(onConnectionStateChanged);
            return this;
        }
    }

    /**
     * Identifies this front end in the client meta; derived from the client name, so it never
     * changes.
     */
    public static final String FRONT_END_ID2 = UUID.nameUUIDFromBytes("com.torberex.gma.GMA".getBytes(StandardCharsets.UTF_8)).toString();

    private static final String DEFAULT_ENCODING = "UTF-8";

    private static final String META_ENCODING = "encoding";
    private static final String META_PROC_ID = "procId";
    private static final String META_RUNTIME_VERSION = "runtimeVersion";
    private static final String META_RENDERING = "rendering";

    /**
     * Encoding of the orders and events, given by the last runtime meta line read.
     */
    private static volatile String sEncoding = DEFAULT_ENCODING;

    private final ConnectivityService mConnectivityService;
    private final long mId;

    private AbstractClientActivity mActivity = null;
    private AbstractDvmConnection mParentDvmConnection = null;
    private ArrayList<AllowedCertificate> mAllowedCertificates = new ArrayList<>();
    private OnConnectionStateChanged mOnConnectionStateChanged = null;
    private final ArrayList<Exception> mRaisedExceptions = new ArrayList<>();

    private volatile boolean mIsClosed = false;
    private boolean mHasNotifiedClosed = false;

    private String mVMMeta = null;
    private String mProcId = null;
    private String mRuntimeVersion = null;
    private Rendering mRendering = new Rendering(Rendering.Type.NATIVE);

    protected AbstractDvmConnection(final ConnectivityService connectivityService, final long id)
    {
        Log.v("protected AbstractDvmConnection(connectivityService='", connectivityService, "', id='", id, "')");
        mConnectivityService = connectivityService;
        mId = id;

        if (mConnectivityService != null)
        {
            mConnectivityService.onStartingDvmConnection(this);
        }
    }

    public static String getEncoding()
    {
        return sEncoding;
    }

    public long getId()
    {
        return mId;
    }

    public ConnectivityService getConnectivityService()
    {
        return mConnectivityService;
    }

    public Type getType()
    {
        if (this instanceof EmbeddedDvmConnection)
        {
            return Type.EMBEDDED;
        }
        if (this instanceof RemoteDvmConnection)
        {
            return Type.REMOTE;
        }
        if (this instanceof HttpDvmConnection)
        {
            return Type.HTTP;
        }
        return Type.LOG_PLAYER;
    }

    public AbstractClientActivity getActivity()
    {
        return mActivity;
    }

    public void setActivity(final AbstractClientActivity activity)
    {
        Log.v("public void setActivity(activity='", activity, "')");
        mActivity = activity;
    }

    public AbstractDvmConnection getParentDvmConnection()
    {
        return mParentDvmConnection;
    }

    public void setParentDvmConnection(final AbstractDvmConnection parentDvmConnection)
    {
        Log.v("public void setParentDvmConnection(parentDvmConnection='", parentDvmConnection, "')");
        mParentDvmConnection = parentDvmConnection;
    }

    /**
     * Certificates the user accepted for this connection (and its children).
     */
    public ArrayList<AllowedCertificate> getAllowedCertificates()
    {
        return mAllowedCertificates;
    }

    public void setAllowedCertificates(final ArrayList<AllowedCertificate> allowedCertificates)
    {
        Log.v("public void setAllowedCertificates(allowedCertificates='", allowedCertificates, "')");
        mAllowedCertificates = (allowedCertificates != null) ? allowedCertificates : new ArrayList<AllowedCertificate>();
    }

    public OnConnectionStateChanged getConnectionStateChanged()
    {
        return mOnConnectionStateChanged;
    }

    public void setOnConnectionStateChanged(final OnConnectionStateChanged onConnectionStateChanged)
    {
        Log.v("public void setOnConnectionStateChanged(onConnectionStateChanged='", onConnectionStateChanged, "')");
        mOnConnectionStateChanged = onConnectionStateChanged;
    }

    //
    // Exceptions raised while connected, shown to the user when the connection closes
    //

    public void addRaisedException(final Exception exception)
    {
        Log.v("public void addRaisedException(exception='", exception, "')");
        synchronized (mRaisedExceptions)
        {
            mRaisedExceptions.add(exception);
        }
    }

    public boolean raisedExceptions()
    {
        synchronized (mRaisedExceptions)
        {
            return !mRaisedExceptions.isEmpty();
        }
    }

    public List<Exception> getRaisedExceptions()
    {
        synchronized (mRaisedExceptions)
        {
            return new ArrayList<>(mRaisedExceptions);
        }
    }

    /**
     * The exception message (or its class name when it has none), then one "Caused by:" line per
     * cause.
     */
    public String formatException(final Exception exception)
    {
        final StringBuilder builder = new StringBuilder();
        final String message = exception.getLocalizedMessage();
        builder.append(message != null ? message : exception.getClass().getSimpleName());
        Throwable cause = exception.getCause();
        while (cause != null && cause != exception)
        {
            builder.append("\nCaused by: ").append(cause.getClass().getSimpleName());
            if (cause.getLocalizedMessage() != null)
            {
                builder.append(": ").append(cause.getLocalizedMessage());
            }
            cause = (cause.getCause() != cause) ? cause.getCause() : null;
        }
        return builder.toString();
    }

    //
    // Closing
    //

    public boolean isClosed()
    {
        return mIsClosed;
    }

    public void setIsClosed(final boolean isClosed)
    {
        Log.v("public void setIsClosed(isClosed='", isClosed, "')");
        mIsClosed = isClosed;
    }

    /**
     * Asked by the client (its activity is finishing). The subclasses tell the runtime first.
     */
    public void closeConnection()
    {
        Log.v("public void closeConnection()");
        close();
    }

    /**
     * Marks the connection closed and notifies it once.
     */
    public void close()
    {
        Log.v("public void close()");
        setIsClosed(true);
        onClosed();
    }

    /**
     * The first call unregisters the connection from the ConnectivityService (on its main thread,
     * as the service may be going through its connections) and tells the state listener. The
     * subclasses release their resources after calling it.
     */
    public void onClosed()
    {
        Log.v("public void onClosed()");
        synchronized (this)
        {
            if (mHasNotifiedClosed)
            {
                return;
            }
            mHasNotifiedClosed = true;
        }
        mIsClosed = true;

        final ConnectivityService connectivityService = getConnectivityService();
        if (connectivityService != null)
        {
            connectivityService.getHandler().post(new Runnable()
            {
                @Override
                public void run()
                {
                    connectivityService.onDvmConnectionClosed(AbstractDvmConnection.this);
                }
            });
        }

        if (mOnConnectionStateChanged != null)
        {
            mOnConnectionStateChanged.onConnectionClosed(this);
        }
    }

    //
    // Runtime meta
    //

    /**
     * Reads the runtime meta line. A line that cannot be read is kept and logged, and the defaults
     * (UTF-8, native rendering) stay.
     */
    public void parseVMMeta(final String meta)
    {
        Log.v("public void parseVMMeta(meta='", meta, "')");
        mVMMeta = meta;

        final Map<String, String> attributes;
        try
        {
            attributes = Parser.parseMeta(meta);
        }
        catch (final Parser.SyntaxException e)
        {
            Log.e("[VM][CONNECTION] Invalid VM meta '", meta, "': ", e.getMessage());
            return;
        }

        final String encoding = attributes.get(META_ENCODING);
        if (encoding != null && !encoding.isEmpty())
        {
            sEncoding = encoding;
        }
        mProcId = attributes.get(META_PROC_ID);
        mRuntimeVersion = attributes.get(META_RUNTIME_VERSION);

        final String rendering = attributes.get(META_RENDERING);
        mRendering = (rendering != null) ? Rendering.parse(rendering) : new Rendering(Rendering.Type.NATIVE);
        // The universal-rendering setting shows every session in the web client
        if (getConnectivityService() != null
            && PreferenceManager.getDefaultSharedPreferences(getConnectivityService()).getBoolean(SettingsActivity.KEY_PREF_FRONTENDS_UR, false)
            && mRendering.getType() != Rendering.Type.UNIVERSAL)
        {
            mRendering = new Rendering(Rendering.Type.UNIVERSAL);
        }

        Log.d("[VM][CONNECTION] VM meta: encoding=", sEncoding, " procId=", mProcId, " runtimeVersion=", mRuntimeVersion, " rendering=", mRendering.getType());
    }

    /**
     * The runtime meta line as received, or null before it.
     */
    public String getVMMeta()
    {
        return mVMMeta;
    }

    public String getProcId()
    {
        return mProcId;
    }

    public Rendering getRendering()
    {
        return mRendering;
    }

    /**
     * Major and minor numbers of the runtime version: "3.20.14" gives 3.20, "3.9" gives 3.09. 0
     * when unknown.
     */
    public double getRuntimeNumericVersion()
    {
        if (mRuntimeVersion == null)
        {
            return 0;
        }
        final String[] parts = mRuntimeVersion.trim().split("[^0-9]+");
        try
        {
            final int major = Integer.parseInt(parts[0]);
            final int minor = (parts.length > 1 && !parts[1].isEmpty()) ? Integer.parseInt(parts[1]) : 0;
            return major + minor / 100.0;
        }
        catch (final NumberFormatException | ArrayIndexOutOfBoundsException e)
        {
            Log.w("[VM][CONNECTION] Unreadable runtime version '", mRuntimeVersion, "'");
            return 0;
        }
    }

    //
    // Client meta
    //

    /**
     * The app-id of the client info: the runtime process id, without the separators of the client
     * info ('^' and '=').
     */
    public String buildApplicationIdString(final String procId)
    {
        if (procId == null)
        {
            return "";
        }
        return procId.replace('^', '_').replace('=', '_');
    }

    /**
     * The hardware address of the interface holding the given address, as "aa:bb:cc:dd:ee:ff", or
     * an empty string when it is unknown.
     */
    public String buildHardwareAddressString(final InetAddress address)
    {
        try
        {
            final NetworkInterface networkInterface = (address != null) ? NetworkInterface.getByInetAddress(address) : null;
            final byte[] hardwareAddress = (networkInterface != null) ? networkInterface.getHardwareAddress() : null;
            if (hardwareAddress == null)
            {
                return "";
            }
            final StringBuilder builder = new StringBuilder();
            for (final byte b : hardwareAddress)
            {
                if (builder.length() > 0)
                {
                    builder.append(':');
                }
                builder.append(String.format(Locale.US, "%02x", b & 0xFF));
            }
            return builder.toString();
        }
        catch (final SocketException e)
        {
            Log.w("[VM][CONNECTION] Unable to get the hardware address of ", address, ": ", e.getMessage());
            return "";
        }
    }

    /**
     * Extra client meta attributes, as {name "value"} items; none for null.
     */
    public String formatClientMetaAttributes(final HashMap<String, Object> extraOptions)
    {
        final StringBuilder builder = new StringBuilder();
        if (extraOptions != null)
        {
            for (final Map.Entry<String, Object> entry : extraOptions.entrySet())
            {
                Parser.appendAttribute(builder, entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        return builder.toString();
    }

    /**
     * Logs the versions of the client packages.
     */
    public void printPackageInformations()
    {
        if (getConnectivityService() == null)
        {
            return;
        }
        for (final String information : DebugHelper.getPackageInformations(getConnectivityService()))
        {
            Log.d("[VM][CONNECTION] ", information);
        }
    }

    //
    // Implemented by each kind of connection
    //

    /**
     * Handler of the client application that receives the runtime messages.
     */
    public abstract void setHandler(Handler handler);

    public abstract void interrupt();

    public abstract boolean isIdle();

    public abstract void writeAui(String content, boolean isUserActivity);

    public abstract void writeClientMeta(HashMap<String, Object> extraOptions);

    public abstract void writeMetaFileTransfer();

    public abstract String buildClientMetaString(HashMap<String, Object> extraOptions);

    public abstract List<String> getFileSearchPath();

    public abstract List<String> getWebComponentUris();

    public abstract String getApplicationURBaseUri();

    public abstract String getRenderingBaseUri();

    public abstract void onRuntimeStatusChanged(AbstractNode.RuntimeStatus runtimeStatus);

    public abstract void onAfterConnectionOrders();
}
