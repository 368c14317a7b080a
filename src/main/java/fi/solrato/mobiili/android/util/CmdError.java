package fi.solrato.mobiili.android.util;

import com.fasterxml.jackson.annotation.JsonProperty;

import app.util.StringUtils;

import model.BaseModel;

/**
 * CmdError contains the possible error situations of an operation
 */
public class CmdError extends BaseModel
{
    public static int DEFAULT_CODE = -1;
    public static int SILENT_CODE  = -2;

    /**
     * These three fields are filled only when Jackson builds an instance from an error response;
     * the factory methods leave them null.
     */
    @com.fasterxml.jackson.annotation.JsonProperty("code")
    private String mCodeString;

    @JsonProperty("error")
    private String mErrorString;

    @com.fasterxml.jackson.annotation.JsonProperty("message")
    private String mErrorMessage;

    /**
     * Types of occurred error
     *
     */
    public enum ErrorType
    {
        ERROR_SERVICE,
        ERROR_NETWORK,
        ERROR_DATA,
        ERROR_SILENT
    }

    /**
     * Jackson-built instances keep this default type and a statusCode of 0 unless setStatusCode is
     * called. dataError and silentError also leave statusCode at 0.
     */
    private ErrorType errorType = ErrorType.ERROR_SERVICE;

    private int statusCode = 0;
    /**
     * This defaults to 0, and only setExtraCode changes it.
     */
    private int extraCode;

    /**
     * Private constructor, instances are created by the static factory methods
     */
    private CmdError()
    {}

    /**
     * Static factory method for data error.
     *
     * @return New instance.
     */
    public static CmdError dataError()
    {
        CmdError cmdError = new CmdError();
        cmdError.errorType  = ErrorType.ERROR_DATA;
        return cmdError;
    }

    /**
     * Static factory method for an error of the given type, with custom code.
     *
     * @param code The error code.
     * @param type The error type.
     * @return New instance.
     */
    public static CmdError ofType(int code, ErrorType type)
    {
        // The caller chooses the type, so networkError(code) gives the same result as ofType(code,
        // ERROR_NETWORK).
        CmdError cmdError = new CmdError();
        cmdError.statusCode = code;
        cmdError.errorType  = type;
        return cmdError;
    }

    /**
     * Static factory method for network error, with custom code.
     *
     * @param code The network error code.
     * @return New instance.
     */
    public static CmdError networkError(int code)
    {
        CmdError cmdError = new CmdError();
        cmdError.statusCode = code;
        cmdError.errorType = ErrorType.ERROR_NETWORK;
        return cmdError;
    }

    /**
     * Static factory method for silent error (no message on UI)
     *
     * @return New instance.
     */
    public static CmdError silentError()
    {
        CmdError cmdError = new CmdError();
        cmdError.errorType = ErrorType.ERROR_SILENT;

        return cmdError;
    }

    /**
     * Gets the string representation of the status code.
     *
     * @return Error code, if any.
     */
    public String getCodeString()
    {
        return mCodeString;
    }

    /**
     * Gets the status code of the error.
     *
     * @return The status code.
     */
    public int getStatusCode()
    {
        return statusCode;
    }

    /**
     * Gets the string representation of the error.
     *
     * @return Error string, if any.
     */
    public String getErrorString()
    {
        return mErrorString;
    }

    /**
     * Gets the type of error (service, network, data or silent).
     *
     * @return The error type.
     */
    public ErrorType getErrorType()
    {
        return errorType;
    }

    /**
     * get additional status code, used mainly to override status code
     *
     * @return additional extra code
     */
    public int getExtraCode()
    {
        return extraCode;
    }

    /**
     * Gets the error message.
     *
     * @return Error message, if any.
     */
    public String getErrorMessage()
    {
        return mErrorMessage;
    }

    /**
     * Indicates whether the error message was successfully retrieved (i.e. retrieved and non-empty).
     *
     * @return True if present, false otherwise.
     */
    public boolean hasErrorMessage()
    {
        // Only a message read from a response can count. Instances from the factory methods have
        // no message, so this is false for them.
        return StringUtils.isNotBlank(mErrorMessage);
    }

    /*
     * Setters
     */

    public void setStatusCode(int statusCode)
    {
        this.statusCode = statusCode;
    }

    /**
     * set the additional status code, used mainly to override status code
     *
     * @param externalCode the additional status code
     */
    public void setExtraCode(int externalCode)
    {
        extraCode = externalCode;
    }


}
