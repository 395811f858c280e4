/*
 * Turns a configuration location into a LocationConfig: the XML is loaded from the repository,
 * handed to the subclass's parseConfig, and wrapped with the location it came from. A file that is
 * absent or fails to parse becomes a null document, so subclasses must accept null. Any exception
 * is rethrown as a RepositoryConfigurationException. At most one file is read, writing is refused,
 * and validation accepts any data.
 */
package com.cydevia.alm.tracker.web.internal.server;

import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.platform.internal.service.repository.LocationUtils;
import com.cydevia.platform.repository.config.IDataHandlerContext;
import com.cydevia.platform.repository.config.IValidatingDataHandler;
import com.cydevia.platform.repository.config.RepositoryConfigurationException;
import com.cydevia.platform.service.repository.IRepositoryReadOnlyConnection;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.subterra.base.location.ILocation;

import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

/**
 * Abstract implementation of IDataHandler for reading tracker configuration files
 * ignoring errors in single configuration.
 */
public abstract class PDIDataHandler implements IValidatingDataHandler {
	private static final Logger logger = Logger.getLogger(PDIDataHandler.class);

	@Override
	public Object readLocation(ILocation location, IDataHandlerContext context) {
	    try {
            Document layoutDoc = null;
            if(location != null) {
                // With no location, parseConfig still runs, with a null document and a null
                // location, so the subclass decides what an undefined configuration yields.
                layoutDoc = loadDocument(location, context.getRepositoryService());
            }
            return new LocationConfig(parseConfig(layoutDoc, location, context.getRepositoryService()), location);
	    } catch(Exception e) {
	        throw new RepositoryConfigurationException(location, e);
	    }
	}

	/**
	 * Loads Document from ILocation of Cydevia IRepositoryService,
	 * returns null if it does not exist or cannot be parsed.
	 */
	private Document loadDocument(ILocation location, IRepositoryService rs) {
	    IRepositoryReadOnlyConnection conn = rs.getReadOnlyConnection(location);
	    // A missing file returns null without logging; only parse failures are logged.
	    if(conn.exists(location)) {
    		try {
                return DOMHelper.parseDocument(conn.getContent(location), "UTF-8");
    		} catch(Exception e) {
    			logger.error("Unable to parse xml configuration: " + LocationUtils.getLocationString(location) + " due to " + e.getLocalizedMessage());
			}
        }
        return null;
	}
	
	public abstract Object parseConfig(Document document, ILocation location, IRepositoryService rs);
	
	@Override
	public Object readLocations(List locations, IDataHandlerContext context) {
		if(locations.isEmpty()) {
			logger.debug("Not defined PDI configuration");
			return readLocation(null, context);
		}
		// Extra locations are logged as an error and ignored; only the first is read.
		if(locations.size() > 1) {
			logger.error("Not allowed merging of PDI configuration xml files");
		}
		return readLocation((ILocation)locations.get(0), context);
	}
	 
	@Override
	public void writeLocation(ILocation location, Object data, IDataHandlerContext context) {
		throw new UnsupportedOperationException("write of PDI configurations is not supported");
	}

    @Override
    public String validate(ILocation location, Object data, IDataHandlerContext context) {
        // Returning null accepts any data.
        return null;
    }
	
}
