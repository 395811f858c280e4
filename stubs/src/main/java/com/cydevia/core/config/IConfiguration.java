// Stand-in for the host's configuration contract (what Configuration offers).
package com.cydevia.core.config;

import java.net.URL;

public interface IConfiguration {

    /** The URL the server is reached at, e.g. http://127.0.0.1:8080/. */
    URL getBaseURL();
}
