// Stand-in for the host's platform information service.
package com.cydevia.platform;

public interface IPlatformService {

    /** The product's name as shown to users. */
    String getCydeviaProductName();

    /** The product's version as shown to users (and written into exported documents). */
    String getCydeviaVersion();
}
