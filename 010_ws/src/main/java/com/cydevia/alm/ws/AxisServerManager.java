package com.cydevia.alm.ws;

import com.cydevia.alm.ws.configuration.CydeviaEngineConfiguration;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.logging.Logger;

import java.io.InputStream;
import java.net.ServerSocket;

import org.apache.axis.configuration.FileProvider;
import org.apache.axis.transport.http.SimpleAxisServer;
import org.jetbrains.annotations.NotNull;

/**
 * Wraps a SimpleAxisServer whose engine configuration is read from a WSDD stream and enhanced with
 * the Cydevia type handling.
 */
public class AxisServerManager {

    private static final Logger LOGGER = Logger.getLogger(AxisServerManager.class);

    /** The AXIS server delegate */
    @NotNull
    private final SimpleAxisServer server;

    @NotNull
    private final Class classLoaderContextClass;

    /**
     * 
     * @param wsDescriptor
     *            InputStream for reading the web service deployment descriptor
     * @param classLoaderContextClass
     *            class whose class loader is used as context class loader while starting
     */
    public AxisServerManager(@NotNull final InputStream wsDescriptor, @NotNull final Class classLoaderContextClass) {
        this.classLoaderContextClass = classLoaderContextClass;

        // The stream is handed to FileProvider here; this constructor does not close it.
        server = new SimpleAxisServer();
        // new instance of a configuration
        final FileProvider fileConfiguration = new FileProvider(wsDescriptor);
        final CydeviaEngineConfiguration cydeviaConfiguration = new CydeviaEngineConfiguration(fileConfiguration);
        server.setMyConfig(cydeviaConfiguration);
    }

    /**
     * @param port
     *            the port number
     */
    public void start(final int port) throws Exception {
        // The previous context class loader is saved so the finally block can restore it even when
        // opening the socket or starting fails.
        final ClassLoader previousLoader = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(classLoaderContextClass.getClassLoader());
        try {
            // Binding the ServerSocket here means a port already in use throws before the server
            // is started.
            this.server.setServerSocket(new ServerSocket(port));
            this.server.start();
        } finally {
            Thread.currentThread().setContextClassLoader(previousLoader);
        }
    }

    /**
     * Stops the INTERNAL Axis server.
     */
    public void stop() {
        server.stop();
    }

    /**
     * Reflectively clears a static field of SimpleAxisServer; a failure is only logged, never
     * rethrown.
     */
    public static void clearAxisServerReference() {
        // SimpleAxisServer keeps a static reference in 'myAxisServer'; clear it so the server
        // and its configuration are not kept in memory
        try {
            ObjectUtils.setStaticFieldValue(SimpleAxisServer.class, "myAxisServer", null);
        } catch (RuntimeException e) {
            LOGGER.error("Unable to clear AXIS server reference", e);
        }
    }

}
