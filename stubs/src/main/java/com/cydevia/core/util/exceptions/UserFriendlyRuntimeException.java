// Stand-in for the host's unchecked exception whose message is meant for users.
package com.cydevia.core.util.exceptions;

public class UserFriendlyRuntimeException extends RuntimeException implements IUserFriendlyException {

    private static final long serialVersionUID = 1L;

    public UserFriendlyRuntimeException(String message) {
        super(message);
    }

    public UserFriendlyRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    /** The cause's message shown to the user. */
    public UserFriendlyRuntimeException(Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
    }
}
