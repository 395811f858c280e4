// Stand-in for the host's URI of a persistent object.
package com.cydevia.subterra.base;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;

public final class SubterraURI implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String uri;

    private SubterraURI(String uri) {
        this.uri = uri;
    }

    public static SubterraURI getSubterraURI(String uri) throws URISyntaxException {
        // an object's URI names its prototype in braces and its revision after '%' ("…/<context>${<prototype>}<id>%<revision>")
        new URI(uri.replace("%", "%25").replace("{", "%7B").replace("}", "%7D"));
        return new SubterraURI(uri);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SubterraURI && uri.equals(((SubterraURI) o).uri);
    }

    @Override
    public int hashCode() {
        return uri.hashCode();
    }

    @Override
    public String toString() {
        return uri;
    }

    /** As getSubterraURI, for text known to be a URI (a malformed one throws IllegalArgumentException). */
    public static SubterraURI fromString(String uri) {
        try {
            return getSubterraURI(uri);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The URI "subterra:<service>:<path>", e.g. of the data service's objects. */
    public static SubterraURI getSubterraURI(String service, String path) {
        return fromString("subterra:" + service + ":" + path);
    }
}
