/*
 * Repository configuration handler that turns the file at one location into a WorkRecordsConfig.
 * readLocation and readLocations both go through parseLocation, which reads the file as UTF-8 XML
 * when it exists and otherwise falls back to the default config. processConfig turns a DOM
 * Document back into a byte stream.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.platform.repository.config.IDataHandlerContext;
import com.cydevia.platform.repository.config.RepositoryConfigurationException;
import com.cydevia.platform.repository.spi.config.AbstractDataHandler;
import com.cydevia.platform.service.repository.IRepositoryReadOnlyConnection;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.subterra.base.location.ILocation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.w3c.dom.Document;

public class WorkRecordsDataHandler extends AbstractDataHandler {

    public Object readLocation(ILocation location, IDataHandlerContext context) {
        return parseLocation(location, context.getRepositoryService());
    }

    public Object readLocations(List locations, IDataHandlerContext context) {
        // Only a single-location list is handled; null, empty or multi-location lists give null,
        // and no merging takes place.
        if (locations != null && locations.size() == 1) {
            ILocation loc = (ILocation) locations.get(0);
            return parseLocation(loc, context.getRepositoryService());
        } else {
            return null;
        }
    }


    private WorkRecordsConfig parseLocation(ILocation l, IRepositoryService rs) {
        try {
            IRepositoryReadOnlyConnection conn = rs.getReadOnlyConnection(l);
            if (conn.exists(l)) {
                Document dom = null;
                InputStream in = conn.getContent(l);
                // The stream is closed even when parsing throws, and errors on close are ignored.
                try {
                    dom = DOMHelper.parseDocument(in, "UTF-8");
                } finally {
                    try {
                        in.close();
                    } catch (IOException iex) {
                        // close and forget
                    }
                }
                if (dom != null) {
                    return new WorkRecordsConfig(dom);
                }
            }
            // A missing file, or a parse that yields no document, gives the default config with
            // both flags false.
            return new WorkRecordsConfig();
        } catch (Exception e) {
            // Every failure, repository access included, is wrapped together with the location it
            // came from.
            throw new RepositoryConfigurationException(l, e);
        }
    }

    @SuppressWarnings({"rawtypes", "unused"})
    protected Object mergeData(Object previousResult, Object singleConf) throws Exception {
        // not goal of this class
        return null;
    }

    @SuppressWarnings("unused")
    protected InputStream processConfig(Object data) throws Exception {
        // The data must be a DOM Document, otherwise the cast throws; the document is fully
        // serialized in memory before the stream is returned.
        Document document = (Document) data;
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        DOMHelper.writeDocument(document, outputStream);
        return new ByteArrayInputStream(outputStream.toByteArray());
    }

    @SuppressWarnings("rawtypes")
    protected Object processData(InputStream content, ILocation location) throws Exception {
        // not goal of this class
        return null;
    }
}
