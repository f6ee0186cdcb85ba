package com.torberex.gma.client.userevents;

import com.torberex.gma.client.Parser;
import com.torberex.gma.client.model.FunctionCallNode;
import com.torberex.gma.core.android.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * The result of a front call, answering a FunctionCall node:
 * <pre>
 * {an 0 FunctionCallEvent &lt;id&gt; {{idRef "&lt;FunctionCall node&gt;"}{status "&lt;code&gt;"}[{errorMessage "..."}]}
 *   {{an &lt;id&gt; FunctionCallParameter &lt;pid&gt; {{dataType "&lt;type&gt;"}{isNull "0|1"}{value "..."}} {}}...}}
 * </pre>
 * One FunctionCallParameter child per returned value, in order. The data type is INTEGER (Integer,
 * Short, Byte), BIGINT (Long), FLOAT (Float, Double), DECIMAL (BigDecimal), BOOLEAN (Boolean, value
 * "1" or "0"), RECORD (JSONObject, as JSON), DYNAMIC ARRAY (JSONArray, as JSON) or STRING (any
 * other value, as text); a null value is a STRING with isNull "1".
 */
public class FunctionCallEvent extends AbstractUserEvent
{
    public enum Status
    {
        SUCCESS(0),
        UNKNOWN_MODULE(1),
        UNKNOWN_FUNCTION(2),
        STACK_ERROR(3),
        FUNCTION_ERROR(4);

        private final int mCode;

        Status(final int code)
        {
            mCode = code;
        }

        public int getCode()
        {
            return mCode;
        }
    }

    private Status mStatus = Status.SUCCESS;
    private String mErrorMessage = null;
    private final ArrayList<String> mParameters = new ArrayList<>();

    public FunctionCallEvent(final FunctionCallNode node)
    {
        super(node);
        Log.v("public FunctionCallEvent(node='", node, "')");
    }

    /**
     * Sets the status and the returned values.
     */
    public FunctionCallEvent set(final Status status, final Object... values)
    {
        Log.v("public FunctionCallEvent set(status='", status, "', values='", values, "')");
        mStatus = status;
        mParameters.clear();
        if (values != null)
        {
            for (final Object value : values)
            {
                mParameters.add(formatParameter(value));
            }
        }
        return this;
    }

    /**
     * The front call failed: status FUNCTION_ERROR with the message, and no value.
     */
    public FunctionCallEvent setError(final String message)
    {
        Log.v("public FunctionCallEvent setError(message='", message, "')");
        mStatus = Status.FUNCTION_ERROR;
        mErrorMessage = message != null ? message : "";
        mParameters.clear();
        return this;
    }

    private String formatParameter(final Object value)
    {
        final String dataType;
        final String text;
        if (value == null)
        {
            dataType = "STRING";
            text = null;
        }
        else if (value instanceof Integer || value instanceof Short || value instanceof Byte)
        {
            dataType = "INTEGER";
            text = value.toString();
        }
        else if (value instanceof Long)
        {
            dataType = "BIGINT";
            text = value.toString();
        }
        else if (value instanceof Float || value instanceof Double)
        {
            dataType = "FLOAT";
            text = value.toString();
        }
        else if (value instanceof BigDecimal)
        {
            dataType = "DECIMAL";
            text = ((BigDecimal) value).toPlainString();
        }
        else if (value instanceof Boolean)
        {
            dataType = "BOOLEAN";
            text = ((Boolean) value) ? "1" : "0";
        }
        else if (value instanceof JSONObject)
        {
            dataType = "RECORD";
            text = value.toString();
        }
        else if (value instanceof JSONArray)
        {
            dataType = "DYNAMIC ARRAY";
            text = value.toString();
        }
        else
        {
            dataType = "STRING";
            text = value.toString();
        }

        final StringBuilder builder = new StringBuilder();
        builder.append("{an ").append(getEventId()).append(" FunctionCallParameter ").append(nextEventId()).append(" {");
        Parser.appendAttribute(builder, "dataType", dataType);
        Parser.appendAttribute(builder, "isNull", text == null ? "1" : "0");
        Parser.appendAttribute(builder, "value", text);
        builder.append("} {}}");
        return builder.toString();
    }

    @Override
    protected String getEventName()
    {
        return "FunctionCallEvent";
    }

    @Override
    protected void appendAttributes(final StringBuilder builder)
    {
        Parser.appendAttribute(builder, "status", Integer.toString(mStatus.getCode()));
        if (mErrorMessage != null)
        {
            Parser.appendAttribute(builder, "errorMessage", mErrorMessage);
        }
    }

    @Override
    protected void appendChildren(final StringBuilder builder)
    {
        for (final String parameter : mParameters)
        {
            builder.append(parameter);
        }
    }
}
