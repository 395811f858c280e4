// Stand-in for the host platform's rights on a path given by the access file, from least to most.
package com.cydevia.platform.spi.security;

public enum AuthenticationSourcePermission {
    NONE, READ, READ_WRITE;

    public boolean canWrite() {
        return this == READ_WRITE;
    }
}
