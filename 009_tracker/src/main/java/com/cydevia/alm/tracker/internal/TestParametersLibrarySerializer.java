/*
 * Converts a ParametersLibraryImpl and its ParameterDefinitionImpl entries to and from XML with
 * XStream. The constructor fixes the whole setup once: no object references, a whitelist of
 * allowed types and the short element names library and parameter. serialize writes through a
 * caller-supplied Writer and leaves any XML header to the caller, while deserialize reads from a
 * stream and calls cleanUp on the result before returning it.
 */
package com.cydevia.alm.tracker.internal;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.security.ArrayTypePermission;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.InputStream;
import java.io.Writer;
import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class TestParametersLibrarySerializer {
    @NotNull
    private final XStream xstream;

    public TestParametersLibrarySerializer() {
        xstream = new XStream(new DomDriver());
        // With references switched off, an object reached twice is written out in full both times
        // instead of as a back-reference to its earlier element.
        xstream.setMode(XStream.NO_REFERENCES);

        // Permissions start from denying every type; the lines that follow then allow nulls,
        // primitives, arrays, Strings, the two library classes, any Collection or Map and every
        // class in this package.
        xstream.addPermission(NoTypePermission.NONE);
        xstream.addPermission(NullPermission.NULL);
        xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
        xstream.addPermission(ArrayTypePermission.ARRAYS);
        xstream.allowTypes(new Class[] { String.class, ParametersLibraryImpl.class, ParameterDefinitionImpl.class });
        xstream.allowTypeHierarchy(Collection.class);
        xstream.allowTypeHierarchy(Map.class);
        xstream.allowTypesByWildcard(new String[] { "com.cydevia.alm.tracker.internal.*" });

        // These aliases fix the XML element names, so renaming them changes the stored format and
        // breaks reading of files that already exist.
        xstream.alias("library", ParametersLibraryImpl.class);
        xstream.alias("parameter", ParameterDefinitionImpl.class);
    }

    public void serialize(@NotNull ParametersLibraryImpl definitions, @NotNull Writer out) {
        xstream.toXML(definitions, out);
    }

    @NotNull
    public ParametersLibraryImpl deserialize(@NotNull InputStream input) {
        // The context class loader is switched to this class's loader for the duration of the
        // parse and restored in finally, even when fromXML throws.
        ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
            ParametersLibraryImpl result = (ParametersLibraryImpl) xstream.fromXML(input);
            result.cleanUp();
            return result;
        } finally {
            Thread.currentThread().setContextClassLoader(contextClassLoader);
        }
    }
}
