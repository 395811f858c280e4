// Stand-in for the host portal's factory of Velocity runtimes: templates from the class path, log to log4j.
package com.cydevia.portal.velocity;

import org.apache.velocity.runtime.RuntimeInstance;

public final class CydeviaVelocityFactory {

    private CydeviaVelocityFactory() {
    }

    /** A new initialized runtime. */
    public static RuntimeInstance createInstance() throws Exception {
        RuntimeInstance instance = new RuntimeInstance();
        instance.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.Log4JLogChute");
        // a named logger: Velocity's log4j chute adds no file of its own (velocity.log in the working folder)
        instance.setProperty("runtime.log.logsystem.log4j.logger", "org.apache.velocity");
        instance.setProperty("resource.loader", "class");
        instance.setProperty("class.resource.loader.class", "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
        instance.init();
        return instance;
    }
}
