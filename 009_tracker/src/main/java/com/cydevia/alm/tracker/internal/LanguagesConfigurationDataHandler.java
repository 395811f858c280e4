/*
 * Reads the languages XML through LanguagesConfigurationSerializer and writes it back the same
 * way. A configuration counts as global only when it is read from the fixed root location
 * "default:/.cydevia/portal/languages.xml". On write, an empty configuration deletes the file
 * instead of storing an empty document. Merging several configurations is not supported.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.platform.repository.config.IDataHandlerContext;
import com.cydevia.platform.repository.config.RepositoryConfigurationException;
import com.cydevia.platform.repository.spi.config.AbstractDataHandler;
import com.cydevia.platform.service.repository.IRepositoryConnection;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.w3c.dom.Document;

public class LanguagesConfigurationDataHandler extends AbstractDataHandler {

    private final LanguagesConfigurationSerializer serializer = new LanguagesConfigurationSerializer();
    
    @Override
    protected Object processData(InputStream content, ILocation location)
            throws Exception {
        // The location is built fresh on every read and compared by equals, so any other path,
        // including project-level copies, yields a non-global configuration.
        ILocation rootLocation = Location.getLocation("default", "/", null);
        rootLocation = rootLocation.append(".cydevia/portal/languages.xml");
        LanguagesConfiguration deserialize = this.serializer.deserialize(
                content, rootLocation.equals(location));
        return deserialize;
    }

    /**
     * Always throws, so this handler cannot combine results from multiple locations.
     */
    @Override
    protected Object mergeData(Object previousResult, Object singleConf)
            throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    protected InputStream processConfig(Object data) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if(data instanceof Document) {
            DOMHelper.writeDocument((Document) data, out);
        }
        else {
            this.serializer.serialize((LanguagesConfiguration) data, out);
        }
        return new ByteArrayInputStream(out.toByteArray());
    }

    /**
     * Resolves the connection by the location's repository name. Any failure, including a wrong
     * data type, is rethrown as RepositoryConfigurationException for that location.
     */
    public void writeLocation(ILocation location, Object data,
            IDataHandlerContext context) {
        LanguagesConfiguration languagesConfiguration = (LanguagesConfiguration) data;

        try {
            IRepositoryConnection connection = context.getRepositoryService().getConnection(location.getRepositoryName());

            if (languagesConfiguration.isEmpty()) {
                connection.delete(location);
            } else {
                InputStream content = processConfig(languagesConfiguration);
                connection.setContent(location, content);
            }
        } catch (Exception e) {
            throw new RepositoryConfigurationException(location, e);
        }
    }

}
