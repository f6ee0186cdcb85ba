package com.torberex.gma.vm;

import com.torberex.gma.core.android.Log;

/**
 * Checked exception carrying one of the status codes below and an optional description. No message
 * is passed to Exception, so getMessage() returns null.
 */
public class ComHttpException extends Exception
{
    // Default Error Values
    public static final int COM_ERROR_NONE = 0;

    /**
     * All codes are negative and distinct. -15553 is not defined.
     */
    public static final int COM_INVALID_PARAMETERS = -15535;

    /* If there is a message with an existing message type (a registered communication handler) */
    public static final int COM_WS_REGISTERED = -15545;
    public static final int COM_WS_FEATURE_OPTION_INVALID_VALUE  = -15546;
    public static final int COM_WS_UNSUPPORTED_ERROR  = -15547;

    /* HTTP Client errors */
    public static final int COM_BAD_URI  = -15548;
    public static final int COM_HTTP_RUNTIME_ERROR = -15549;

    public static final int COM_XML_RUNTIME_ERROR = -15550;
    public static final int COM_WSDL_GENERATION_ERROR = -15551;
    public static final int COM_CHARSET_RUNTIME_ERROR = -15552;
    public static final int COM_ERROR_INDEX_OUT_OF_BOUND    = -15554;

    // Stream transmission conditions
    public static final int COM_STREAM_UNSUPPORTED = -15555;
    public static final int COM_STREAM_NO_REQUEST_SENT = -15556;
    public static final int COM_STREAM_REQUEST_ALREADY_SENT = -15557;
    public static final int COM_STREAM_WAIT_FOR_RESPONSE = -15558;
    public static final int COM_STREAM_NO_STREAM = -15559;
    public static final int COM_STREAM_ENDED = -15560;
    public static final int COM_STREAM_IN_PROGRESS = -15561;
    public static final int COM_STREAM_NOT_STARTED = -15562;

    public static final int COM_STREAM_ALREADY_STARTED = -15563;

    // Stream peer has been shutdown
    public static final int COM_STREAM_PEER_SHUTDOWN = -15564;

    public static final int COM_WS_GETREQUEST_ERROR = -15565;
    // Operations Errors
    public static final int COM_ERROR_OPERATION_FAILED           = -15566;
    public static final int COM_ERROR_PARAMETER_NULL = -15567;

    /* Any of the internal errors go here */
    public static final int COM_ERROR_INTERNAL = -15599;


    /**
     * Not final. Both fields can be changed after construction through the setters.
     */
    private int status;
    private String comHttpDescription;

    /**
     * Parameter constructor
     *
     * @param errStatus Status code.
     */
    public ComHttpException(int errStatus)
    {
        Log.v("public ComHttpException(errStatus='", errStatus, "')");
        this.status = errStatus;
        // The description stays null until it is set, so getComHttpDescription can return null.
        this.comHttpDescription = null;
    }

    /**
     * Parameter constructor
     *
     * @param errStatus Status code.
     * @param ourDescription Description.
     */
    public ComHttpException(int errStatus, String ourDescription)
    {
        Log.v("public ComHttpException(errStatus='", errStatus, "', ourDescription='", ourDescription, "')");
        this.status = errStatus;
        this.comHttpDescription = ourDescription;
    }

    /**
     * Description setter
     *
     * @param ourDescription Description.
     */
    public void setComHttpDescription(String ourDescription)
    {
        Log.v("public void setComHttpDescription(ourDescription='", ourDescription, "')");
        this.comHttpDescription = ourDescription;
    }

    /**
     * Status setter
     *
     * @param errStatus Status code.
     */
    public void setStatus(int errStatus)
    {
        Log.v("public void setStatus(errStatus='", errStatus, "')");
        this.status = errStatus;
    }

    /**
     * Returns the description of this error.
     */
    public String getComHttpDescription()
    {
        return comHttpDescription;
    }

    /**
     * Returns the error status.
     * 
     * @return Error status code.
     */
    public int getStatus()
    {
        return this.status;
    }
}
