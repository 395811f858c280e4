// Stand-in for the host's generator of unique ids.
package com.cydevia.core.util;

public final class UUID {

    private UUID() {
    }

    /** A new random id (32 hexadecimal digits). */
    public static String nextUUID() {
        return java.util.UUID.randomUUID().toString().replace("-", "");
    }
}
