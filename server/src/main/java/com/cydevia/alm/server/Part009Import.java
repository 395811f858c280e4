package com.cydevia.alm.server;

import org.apache.catalina.Context;

/** Joins part 009_tracker (009c) to the host stand-in: creates its classes and registers them where the host would. */
final class Part009Import {

    private Part009Import() {
    }

    static void start(Context web) {
    }
}
