/*
 * Loads linking settings from one repository location into a LinkingConfig. It reads only two
 * boolean flags, taken from the first auto-suspect element and the first external-linking element
 * found anywhere in the document. A missing file gives a LinkingConfig with its initial field
 * values. Reads return a LinkingConfig, but writes expect a DOM Document, which is serialized and
 * stored as is.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.alm.tracker.LinkingConfig;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.platform.repository.config.IDataHandler;
import com.cydevia.platform.repository.config.IDataHandlerContext;
import com.cydevia.platform.repository.config.RepositoryConfigurationException;
import com.cydevia.platform.service.repository.IRepositoryReadOnlyConnection;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.subterra.base.location.ILocation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class LinkingDataHandler implements IDataHandler {
    /**
     * @see com.cydevia.platform.repository.config.IDataHandler
     */
    public Object readLocation(ILocation loc, IDataHandlerContext context) {
        return parseLocation(loc, context.getRepositoryService());
    }

    /**
     * @see com.cydevia.platform.repository.config.IDataHandler
     */
    public Object readLocations(List locs, IDataHandlerContext context) {
        // Exactly one location is supported; a null list, an empty list or several locations all
        // throw IllegalArgumentException.
        if (locs != null && locs.size() == 1) {
            ILocation loc = (ILocation) locs.get(0);
            return parseLocation(loc, context.getRepositoryService());
        }
        throw new IllegalArgumentException();
    }

    /**
     * @see com.cydevia.platform.repository.config.IDataHandler
     */
    public void writeLocation(ILocation location, Object data,
            IDataHandlerContext context) {
        // The cast requires the caller to pass a Document, not the LinkingConfig that reads
        // return.
        Document d = (Document) data;

        // Convert the DOM data to a byte array
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            // Only serialization errors are wrapped here; failures from the repository write below
            // propagate as thrown.
            DOMHelper.writeDocument(d, baos);
        } catch (Exception e) {
            throw new RuntimeException("[Unexpected problem]", e);
        }

        // Write the data to the location
        context.getRepositoryService().getConnection(location).setContent(
                location,
                new ByteArrayInputStream(baos.toByteArray()));
    }

    /**
     * Any failure while reading or parsing is rethrown as RepositoryConfigurationException for
     * this location.
     */
    private LinkingConfig parseLocation(ILocation l,
            IRepositoryService rs) {
        try {
            LinkingConfig config = new LinkingConfig();
            IRepositoryReadOnlyConnection conn = rs.getReadOnlyConnection(l);
            // When the file does not exist, parsing is skipped and the new config keeps its
            // initial values.
            if (conn.exists(l)) {

                Document dom = null;
                InputStream in = conn.getContent(l);
                try {
                    // Parses as UTF-8. The finally block closes the stream even when parsing
                    // throws, and it swallows close errors so they cannot replace the parse result
                    // or its exception.
                    dom = DOMHelper.parseDocument(in, "UTF-8");
                } finally {
                    try {
                        in.close();
                    } catch (IOException e) {
                        // ignore exception at closing stream
                    }
                }

                if (dom != null) {
                    // getElementsByTagName searches the whole tree, so nesting depth does not
                    // matter; only the first match is used.
                    NodeList elmsDis = dom.getElementsByTagName("auto-suspect");
                    if (elmsDis.getLength() > 0) {
                        String disText = DOMHelper.getContainedText(elmsDis
                                .item(0));
                        // Empty or missing text keeps the existing value. Boolean.valueOf gives
                        // true only for "true", ignoring case, so "yes" gives false.
                        if (disText != null && disText.length() > 0) {
                            config.autoSuspect = Boolean.valueOf(disText);
                        }
                    }
                    // Reuses the same NodeList variable; the external-linking flag follows the
                    // same first-match and empty-text rules as auto-suspect.
                    elmsDis = dom.getElementsByTagName("external-linking");
                    if (elmsDis.getLength() > 0) {
                        String disText = DOMHelper.getContainedText(elmsDis.item(0));
                        if (disText != null && disText.length() > 0) {
                            config.externalLinking = Boolean.valueOf(disText);
                        }
                    }
                }
            }
            return config;
        } catch (Exception e) {
            throw new RepositoryConfigurationException(l, e);
        }
    }
}
