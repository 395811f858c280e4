package com.cydevia.alm.ws;

import com.cydevia.alm.ws.configuration.CydeviaEngineConfiguration;

import java.util.Map;

import org.apache.axis.AxisFault;
import org.apache.axis.EngineConfiguration;
import org.apache.axis.server.AxisServer;
import org.apache.axis.server.AxisServerFactory;

/**
 * Injects enhanced type handling into the axis configuration
 * 
 */
public class WsFactory implements AxisServerFactory {

    /** Creates a wrapped configuration, at the moment TypeMappings. */
    public AxisServer getServer(Map environment) throws AxisFault {
        // Expects the engine configuration under "engineConfig" in the environment map; it is
        // wrapped, not replaced.
        CydeviaEngineConfiguration configuration = new CydeviaEngineConfiguration((EngineConfiguration) environment.get("engineConfig"));
        // Every call builds a new AxisServer over a new wrapper.
        return new AxisServer(configuration);
    }

}
