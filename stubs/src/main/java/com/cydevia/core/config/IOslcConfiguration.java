// Stand-in for the host's OSLC settings (System properties alm.oslc.*).
package com.cydevia.core.config;

import java.io.File;

public interface IOslcConfiguration {

    /** Whether the change management provider is offered (alm.oslc.cmProvider, default true). */
    boolean cmProvider();

    /** Whether the requirements management provider is offered (alm.oslc.rmProvider, default true). */
    boolean rmProvider();

    /** Whether the core provider for the PLM friend server is offered (alm.oslc.coreTeamcenterProvider, default false). */
    boolean coreTeamcenterProvider();

    /** Whether enumeration fields are given with their full data (alm.oslc.enumFieldsDataComplexMode, default false). */
    boolean enumFieldsDataComplexModeEnabled();

    /** The folder secrets are kept in (alm.oslc.secureVault), or null. */
    File secureVault();
}
