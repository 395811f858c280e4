package com.cydevia.alm.ws;

/**
 * Runs the web services on a standalone AXIS server configured from
 * <code>server-config.wsdd</code>.
 */
public class StandaloneAxis {

    private final AxisServerManager serverManager;

    /**
     * Loads server-config.wsdd from this class's own class loader and also uses that loader as the
     * context loader while starting.
     */
    public StandaloneAxis() {
        final Class executionContextClass = StandaloneAxis.class;
        this.serverManager = new AxisServerManager(executionContextClass.getClassLoader().getResourceAsStream("server-config.wsdd"), executionContextClass);
    }

    /**
     * @param port
     *            the port number
     */
    public void start(final int port) throws Exception {
        // Throws whatever the server manager throws, for example when the port cannot be bound.
        serverManager.start(port);
    }

    /**
     * Stops the INTERNAL AXIS server.
     */
    public void stop() {
        serverManager.stop();
    }

}
