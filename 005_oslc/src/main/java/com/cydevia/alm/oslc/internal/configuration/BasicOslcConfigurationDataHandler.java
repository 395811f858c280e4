/*
 * Converts OSLC configuration objects to and from XML with XStream for the repository
 * configuration framework. The constructor sets up the vault folder when one is configured,
 * restricts which types may be read, disables object references, maps Collection fields to
 * ArrayList and registers the XML aliases of the configuration classes. Writing prepends an XML
 * declaration and returns the bytes as a stream. Reading swaps the thread's context class loader
 * for the duration of the parse. Merging several sources is not supported.
 */
package com.cydevia.alm.oslc.internal.configuration;

import com.cydevia.core.config.Configuration;
import com.cydevia.core.util.FileHelper;
import com.cydevia.platform.repository.spi.config.AbstractDataHandler;
import com.cydevia.subterra.base.location.ILocation;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.ConversionException;
import com.thoughtworks.xstream.converters.basic.AbstractSingleValueConverter;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BasicOslcConfigurationDataHandler extends AbstractDataHandler {

    /**
     * Taken from the OSLC settings when the handler is created; null means no vault folder is
     * used.
     */
    protected @Nullable File secureVaultPath = Configuration.getInstance().oslc().secureVault();

    /**
     * Lets URI fields appear as plain text in the XML: writing relies on the inherited toString,
     * and reading wraps syntax errors in XStream's ConversionException so they surface as
     * conversion failures.
     */
    public static class URIConverter extends AbstractSingleValueConverter {
        @Override
        public boolean canConvert(Class type) {
            return type.equals(URI.class);
        }

        @Override
        public Object fromString(String value) {
            try {
                return new URI(value);
            } catch (URISyntaxException e) {
                throw new ConversionException(e);
            }
        }
    }

    protected @NotNull XStream xstream;

    public BasicOslcConfigurationDataHandler() {
        // The vault folder is created eagerly; if that fails, the handler cannot be constructed at
        // all.
        if (secureVaultPath != null) {
            try {
                FileHelper.mkdirs(secureVaultPath);
            } catch (IOException e) {
                throw new RuntimeException("Unable to create OSLC secure vault folder", e);
            }
        }
        xstream = new XStream(new DomDriver());
        // Only types under com.cydevia.alm.oslc and URI may be deserialized; any other class in
        // the XML is rejected.
        XStream.setupDefaultSecurity(xstream);
        xstream.allowTypesByWildcard(new String[] { "com.cydevia.alm.oslc.**" });
        xstream.allowTypes(new Class[] { URI.class });
        // Objects that occur more than once are written out in full each time, so no reference
        // attributes appear in the XML.
        xstream.setMode(XStream.NO_REFERENCES);

        // Fields typed as Collection are read back as ArrayList.
        xstream.addDefaultImplementation(ArrayList.class, Collection.class);

        // Registers the annotated aliases and converters, such as the element names and the secret
        // converter, which XML read and written by this handler depends on.
        xstream.processAnnotations(OslcConfiguration.class);
        xstream.processAnnotations(FriendServerConfiguration.class);
        xstream.processAnnotations(OslcServiceProvidersConfiguration.class);
        xstream.processAnnotations(ServiceProviderConfiguration.class);
        xstream.processAnnotations(ServiceProviderConfiguration.OslcServiceProviderDomains.class);
    }

    @Override
    protected InputStream processConfig(Object config) throws Exception {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        final Writer writer = new OutputStreamWriter(baos, "UTF-8");
        writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        xstream.toXML(config, writer);
        return new ByteArrayInputStream(baos.toByteArray());
    }

    @Override
    protected Object processData(InputStream content, ILocation location) throws Exception {
        ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            // XStream resolves classes through the context loader, so it is pointed at this
            // class's loader for the parse and restored in finally, even when parsing throws.
            Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
            return xstream.fromXML(content);
        } finally {
            Thread.currentThread().setContextClassLoader(contextClassLoader);
        }
    }

    @Override
    protected Object mergeData(Object previousResult, Object singleConf) throws Exception {
        // Each configuration is read from a single source; asking to combine two results always
        // fails.
        throw new UnsupportedOperationException();
    }
}
