// Stand-in for the real-time communication client's accessor: hands out the one (unconfigured) RtServer.
package com.cydevia.rt.communication;

public final class RtServerAccessor {

    private static final RtServer SERVER = new RtServer();

    private RtServerAccessor() {
    }

    public static RtServer get() {
        return SERVER;
    }
}
