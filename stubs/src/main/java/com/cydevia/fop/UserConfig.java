// Stand-in for the host's FOP user configuration: the file fop.xconf in the data folder, if there is one.
package com.cydevia.fop;

import java.io.File;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.DefaultConfigurationBuilder;

public final class UserConfig {

    private UserConfig() {
    }

    /** The parsed FOP user configuration, or null when the data folder holds no fop.xconf. */
    public static Configuration getUserConfig() throws Exception {
        File file = new File(System.getProperty("alm.data", "data"), "fop.xconf");
        if (!file.isFile()) {
            return null;
        }
        return new DefaultConfigurationBuilder().buildFromFile(file);
    }
}
