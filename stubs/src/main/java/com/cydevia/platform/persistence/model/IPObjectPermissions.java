// Stand-in for the host's permissions of the current user on one object.
package com.cydevia.platform.persistence.model;

public interface IPObjectPermissions {

    boolean read();

    /** Whether the current user may change the object. */
    boolean modify();

    boolean modifyKey(String key);

    boolean readKey(String key);

    /** Whether the current user may delete the object; the stand-in grants it with the right to change the object. */
    default boolean delete() {
        return modify();
    }
}
