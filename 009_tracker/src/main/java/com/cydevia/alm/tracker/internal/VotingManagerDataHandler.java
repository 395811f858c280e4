/*
 * Turns the repository file for the voting settings into a VotingManagerConfig, the object type
 * VotingManager expects from IConfig.getData(). The repository service from the handler context
 * opens a read-only connection; an existing file is parsed, and a missing one yields the defaults.
 * Writing is not supported, so this handler never changes the file.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.platform.repository.config.IDataHandler;
import com.cydevia.platform.repository.config.IDataHandlerContext;
import com.cydevia.platform.repository.config.RepositoryConfigurationException;
import com.cydevia.platform.service.repository.IRepositoryReadOnlyConnection;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.subterra.base.location.ILocation;

import java.util.List;

/**
 * VotingManagerDataHandler reads the config file
 *
 */
public class VotingManagerDataHandler implements IDataHandler {

	public Object readLocation(ILocation location,IDataHandlerContext context) {
		// Unlike readLocations, failures here propagate unwrapped.
		return parseLocation(location, context.getRepositoryService());
	}
	
	public Object readLocations(List locations, IDataHandlerContext context) {
		// Exactly one location is accepted; null, empty or several locations are rejected before
		// anything is read.
		if (locations == null || locations.size() != 1) {
	        throw new IllegalArgumentException();
		}
    	ILocation loc = (ILocation)locations.get(0);
    	try {
    		VotingManagerConfig rc = parseLocation(loc,context.getRepositoryService());
    		return rc;
    	} catch (Exception e) {
    		// Wrapping ties any parse or read failure to the location that caused it.
    		throw new RepositoryConfigurationException(loc, e);
    	}
	}

	public void writeLocation(ILocation location, Object data,IDataHandlerContext context) {
        throw new UnsupportedOperationException();
	}
	
	private VotingManagerConfig parseLocation(ILocation l, IRepositoryService rs) {
		IRepositoryReadOnlyConnection conn = rs.getReadOnlyConnection(l);
		if (conn.exists(l)) {
			// The VotingManagerConfig stream constructor closes the content stream itself and
			// turns unreadable XML into a RuntimeException.
			return new VotingManagerConfig(conn.getContent(l));
		} else {
			// A missing file gives the defaults: voting enabled and a limit of 10 votes per user.
			return new VotingManagerConfig();
		}
	}


}
