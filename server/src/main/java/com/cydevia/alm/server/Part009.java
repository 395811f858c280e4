package com.cydevia.alm.server;

import org.apache.catalina.Context;

/** Joins part 009 to the host stand-in: creates its classes and registers them where the host would. */
final class Part009 {

    private Part009() {
    }

    static void start(Context web) {
    }
}
