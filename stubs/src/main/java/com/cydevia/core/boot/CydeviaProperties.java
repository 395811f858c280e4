// Stand-in for the host's boot properties.
package com.cydevia.core.boot;

import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

public final class CydeviaProperties {

    /** True where the system property alm.runningFromTests is "true". */
    public static final boolean RUNNING_FROM_TESTS = Boolean.getBoolean("alm.runningFromTests");

    /** The folder of a project's rich pages. */
    public static final ILocation RICHPAGE_DIR_NAME = Location.getLocation(".cydevia/pages/spaces");

    private CydeviaProperties() {
    }

    /** The folder of a project's documents (modules), below the project's location. */
    public static final ILocation MODULES_DIR_OLD = Location.getLocation("modules");

    /** The folder of a project's documents in the newer layout, which keeps the same folder. */
    public static final ILocation MODULES_DIR_NEW = Location.getLocation("modules");

    /** Where users get support (shown in the portal): the setting alm.supportContact (none by default). */
    public static final String SUPPORT_CONTACT = System.getProperty("alm.supportContact");
}
