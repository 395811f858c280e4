// Stand-in for the host's configuration: the settings are Java System properties (the start loads alm.properties into them).
package com.cydevia.core.config;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public final class Configuration implements IConfiguration {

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

    private final IUserManagementConfiguration userManagement = () -> {
        java.util.List<String> roles = new java.util.ArrayList<>();
        for (String r : System.getProperty("alm.userManagement.rolesForNewUserAccount", "").split(",")) {
            if (!r.trim().isEmpty()) {
                roles.add(r.trim());
            }
        }
        return roles;
    };

    /** The global roles of new user accounts: the comma-separated setting alm.userManagement.rolesForNewUserAccount. */
    public IUserManagementConfiguration userManagement() {
        return userManagement;
    }

    /** alm.baseURL, or http://127.0.0.1:<alm.port>/ (port 8080 by default). */
    @Override
    public URL getBaseURL() {
        String url = System.getProperty("alm.baseURL", "http://127.0.0.1:" + System.getProperty("alm.port", "8080") + "/");
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            throw new IllegalStateException("Invalid alm.baseURL: " + url, e);
        }
    }

    private final IOslcConfiguration oslc = new IOslcConfiguration() {
        @Override
        public boolean cmProvider() {
            return !"false".equalsIgnoreCase(System.getProperty("alm.oslc.cmProvider"));
        }

        @Override
        public boolean rmProvider() {
            return !"false".equalsIgnoreCase(System.getProperty("alm.oslc.rmProvider"));
        }

        @Override
        public boolean coreTeamcenterProvider() {
            return Boolean.getBoolean("alm.oslc.coreTeamcenterProvider");
        }

        @Override
        public boolean enumFieldsDataComplexModeEnabled() {
            return Boolean.getBoolean("alm.oslc.enumFieldsDataComplexMode");
        }

        @Override
        public File secureVault() {
            String path = System.getProperty("alm.oslc.secureVault");
            return path == null || path.trim().isEmpty() ? null : new File(path);
        }
    };

    /** The OSLC settings: System properties alm.oslc.*. */
    public IOslcConfiguration oslc() {
        return oslc;
    }

    private final IUiConfiguration ui = new IUiConfiguration() {
        @Override
        public boolean secureApprovals() {
            return Boolean.getBoolean("alm.ui.secureApprovals");
        }

        @Override
        public boolean wereOnlyCommentsChangedOptimized() {
            return Boolean.getBoolean("alm.ui.wereOnlyCommentsChangedOptimized");
        }

        @Override
        public boolean checkGWTClientVersion() {
            return Boolean.getBoolean("alm.ui.checkGWTClientVersion");
        }

        @Override
        public String defaultQuery() {
            return System.getProperty("alm.ui.defaultQuery", "");
        }

        @Override
        public boolean optimizeReadOnlyTransactions() {
            return Boolean.getBoolean("alm.ui.optimizeReadOnlyTransactions");
        }

        @Override
        public int testExtensionRecordsLimit() {
            return Integer.getInteger("alm.ui.testExtensionRecordsLimit", 100);
        }

        @Override
        public int testExecutionTestRunSearchLimit() {
            return Integer.getInteger("alm.ui.testExecutionTestRunSearchLimit", 1000);
        }

        @Override
        public int getWorkItemsSoftLimitForCompare() {
            return Integer.getInteger("alm.ui.workItemsSoftLimitForCompare", 1000);
        }
    };

    /** The user interface settings: System properties alm.ui.* (off by default; the limits default to 100, 1000 and 1000). */
    public IUiConfiguration ui() {
        return ui;
    }

    private final IPlatformConfiguration platform = () -> !"false".equalsIgnoreCase(System.getProperty("alm.platform.liveDocs"));

    /** The platform settings: documents are on unless alm.platform.liveDocs is false. */
    public IPlatformConfiguration platform() {
        return platform;
    }

    /** The folder of the server's work files: <alm.data>/work. */
    public File getWorkDir() {
        return new File(System.getProperty("alm.data", "data"), "work");
    }

    private final IDatabaseConfiguration database = new IDatabaseConfiguration() {
        @Override
        public String internalPG() {
            return System.getProperty("alm.database.internalPG");
        }

        @Override
        public boolean useStringPKs() {
            return !"false".equalsIgnoreCase(System.getProperty("alm.database.useStringPKs"));
        }

        @Override
        public boolean useNewStructTables() {
            return Boolean.getBoolean("alm.database.useNewStructTables");
        }
    };

    /** The internal PostgreSQL database: the setting alm.database.internalPG; unset, the embedded H2 database is used.
     *  The rows' keys are URIs as text unless alm.database.useStringPKs is false; alm.database.useNewStructTables is off by default. */
    public IDatabaseConfiguration database() {
        return database;
    }

    private final IPlanConfiguration plan = () -> Boolean.getBoolean("alm.plan.calculateResolvedRemainingEstimate");

    /** The plan settings: the remaining estimate of resolved items counts if alm.plan.calculateResolvedRemainingEstimate is true. */
    public IPlanConfiguration plan() {
        return plan;
    }
}
