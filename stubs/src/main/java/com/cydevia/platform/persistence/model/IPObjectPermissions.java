// Stand-in for the host's permissions of the current user on one object.
package com.cydevia.platform.persistence.model;

public interface IPObjectPermissions {

    boolean read();

    /** Whether the current user may change the object. */
    boolean modify();

    boolean modifyKey(String key);

    boolean readKey(String key);
}
