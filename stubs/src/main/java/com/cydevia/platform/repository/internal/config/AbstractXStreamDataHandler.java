// Stand-in for the host's data handler of XStream-mapped configuration files: subclasses set up the xstream field in processAnnotations.
package com.cydevia.platform.repository.internal.config;

import com.cydevia.platform.repository.spi.config.AbstractDataHandler;
import com.cydevia.subterra.base.location.ILocation;
import com.thoughtworks.xstream.XStream;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public abstract class AbstractXStreamDataHandler extends AbstractDataHandler {

    protected XStream xstream;

    protected AbstractXStreamDataHandler() {
        xstream = new XStream();
        xstream.setClassLoader(getClass().getClassLoader());
        processAnnotations();
    }

    /** Registers the aliases, converters and implementations the files use. */
    public abstract void processAnnotations();

    @Override
    protected Object processData(InputStream content, ILocation location) throws Exception {
        return xstream.fromXML(content);
    }

    /** Reads the XML as a file of this handler is read: null where that works, else what went wrong. */
    public String processXml(String xml) {
        try {
            processData(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), null);
            return null;
        } catch (Exception e) {
            return e.getMessage() != null ? e.getMessage() : e.toString();
        }
    }

    /** A later file replaces an earlier one. */
    @Override
    protected Object mergeData(Object previousResult, Object singleConf) throws Exception {
        return singleConf;
    }

    @Override
    protected InputStream processConfig(Object data) throws Exception {
        return new ByteArrayInputStream(xstream.toXML(data).getBytes(StandardCharsets.UTF_8));
    }
}
