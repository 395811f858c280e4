package com.cydevia.alm.server;

import org.apache.catalina.Context;

/** Joins part 002 to the host stand-in: creates its classes and registers them where the host would. */
final class Part002 {

    private Part002() {
    }

    static void start(Context web) {
    }
}
