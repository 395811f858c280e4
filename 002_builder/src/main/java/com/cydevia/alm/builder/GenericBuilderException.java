package com.cydevia.alm.builder;

/**
 * Basic checked exception in builder.
 */
public class GenericBuilderException extends Exception
{
    /** Universal UID for serialization by impl of {@link java.io.Serializable} */
    private static final long serialVersionUID = -2067519498684396262L;

    /**
     * Empty (without message or cause) constructor.
     */
    public GenericBuilderException()
    {
        // The message and cause stay null and can only be set later through Throwable.
        super();
    }

    /**
     * Constructor setting a detail message.
     * 
     * @param msg
     *            detail message
     */
    public GenericBuilderException(String msg)
    {
        super(msg);
    }

    /**
     * Constructor setting a cause.
     * 
     * @param cause
     *            cause
     */
    public GenericBuilderException(Throwable cause)
    {
        // Through Throwable, the message is taken from cause.toString() when cause is non-null.
        super(cause);
    }

    /**
     * Constructor setting a detail message and a cause.
     * 
     * @param msg
     *            detail message
     * @param cause
     *            cause
     */
    public GenericBuilderException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
