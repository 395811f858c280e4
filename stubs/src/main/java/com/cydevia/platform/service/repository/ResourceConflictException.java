// Stand-in for the host's error on writing a repository resource that another change got to first.
package com.cydevia.platform.service.repository;

public class ResourceConflictException extends RepositoryException {

    private static final long serialVersionUID = 1L;

    public ResourceConflictException(String message) {
        super(message);
    }
}
