/*
 * Loads the documents merge actions configuration as a DOM through DOMDataHandler. When the XML
 * cannot be parsed, it logs the location and the parser message and returns a new empty document
 * instead of throwing, so callers still get a usable DOM.
 */
package com.cydevia.alm.shared.dle.compare;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.platform.internal.service.repository.LocationUtils;
import com.cydevia.platform.repository.spi.config.DOMDataHandler;
import com.cydevia.subterra.base.location.ILocation;

import java.io.InputStream;

import org.apache.log4j.Logger;
import org.xml.sax.SAXParseException;

@GwtIncompatible
public class DocumentsMergeActionsDataHandler extends DOMDataHandler {
    private static final Logger logger = Logger.getLogger(DocumentsMergeActionsDataHandler.class);

    @Override
    protected Object processData(InputStream content, ILocation location) throws Exception {
        try {
            return super.processData(content, location);
        } catch (SAXParseException e) {
            logger.error("Error parsing documents merge actions configuration from location: "
                    + LocationUtils.getLocationString(location) + ": " + e.getMessage());
            return DOMHelper.createDocument();
        }
    }
}
