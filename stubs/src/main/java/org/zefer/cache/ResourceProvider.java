// Stand-in for the PDF renderer's (pd4ml, not served) loader of resources such as images that a page refers to; extra loaders are named in the setting pd4ml.extra.resource.loaders.
package org.zefer.cache;

import java.io.IOException;

public abstract class ResourceProvider {

    /** The bytes of the resource, or null where this loader can't load it. */
    public abstract byte[] getResourceAsBytes(String resource, boolean debugOn) throws IOException;
}
