// Stand-in for the host's platform settings.
package com.cydevia.core.config;

public interface IPlatformConfiguration {

    /** Whether documents (LiveDocs) are switched on. */
    boolean liveDocs2010Enabled();
}
