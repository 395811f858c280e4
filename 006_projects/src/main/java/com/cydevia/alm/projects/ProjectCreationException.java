package com.cydevia.alm.projects;

/**
 * A project could not be created, marked or unmarked.
 */
public class ProjectCreationException extends RuntimeException {

    /**
     * Being unchecked, it can pass through callers that do not declare it.
     */
    private static final long serialVersionUID = 1L;

    public ProjectCreationException() {
        super();
    }

    public ProjectCreationException(String message) {
        super(message);
    }

    public ProjectCreationException(Throwable cause) {
        super(cause);
    }

    public ProjectCreationException(String message, Throwable cause) {
        super(message, cause);
    }
}
