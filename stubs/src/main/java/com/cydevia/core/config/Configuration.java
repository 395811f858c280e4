// Stand-in for the host's configuration: the settings are Java System properties (the start loads alm.properties into them).
package com.cydevia.core.config;

public final class Configuration {

    private static final Configuration INSTANCE = new Configuration();

    private final ISecurityConfiguration security = new ISecurityConfiguration() {
        @Override
        public boolean canExecuteBuilds() {
            return !"false".equalsIgnoreCase(System.getProperty("alm.security.executeBuilds"));
        }

        @Override
        public boolean canExecuteCalculations() {
            return !"false".equalsIgnoreCase(System.getProperty("alm.security.executeCalculations"));
        }
    };

    private Configuration() {
    }

    public static Configuration getInstance() {
        return INSTANCE;
    }

    /** Builds and calculations may run unless alm.security.executeBuilds / alm.security.executeCalculations is false. */
    public ISecurityConfiguration security() {
        return security;
    }
}
