package com.cydevia.alm.server;

import org.apache.catalina.Context;

/** Joins part 006 to the host stand-in: creates its classes and registers them where the host would. */
final class Part006 {

    private Part006() {
    }

    static void start(Context web) {
    }
}
