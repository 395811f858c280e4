/*
 * Turns an autocreate configuration stream into an AutocreateConfig by parsing it as XML, and
 * writes a DOM Document back to a repository location as serialized bytes. Merging configurations
 * and producing a stream from data both throw UnsupportedOperationException.
 */
package com.cydevia.alm.projects.internal;

import com.cydevia.alm.projects.AutocreateConfig;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.platform.repository.config.IDataHandler;
import com.cydevia.platform.repository.config.IDataHandlerContext;
import com.cydevia.platform.repository.spi.config.AbstractDataHandler;
import com.cydevia.subterra.base.location.ILocation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.w3c.dom.Document;

/**
 * A Data handler that reads an AutocreateConfig from the autocreate
 * configuration and writes configuration documents back to the repository.
 * 
 */
public class AutocreateDataHandler extends AbstractDataHandler implements IDataHandler {

	
	protected Object mergeData( Object previousResult, Object singleConf )
			throws Exception {
		throw new UnsupportedOperationException();
	}

	
	protected InputStream processConfig( Object data ) throws Exception {
		throw new UnsupportedOperationException();
	}

	
	/**
	 * The location is ignored; AutocreateConfig reads only the enabled flag here and reads the
	 * role list on the first request for it.
	 */
	protected Object processData( InputStream content, ILocation location ) throws Exception {
		Document doc = DOMHelper.parseDocument(content, null);
        return new AutocreateConfig(doc);
	}

    public void writeLocation(ILocation location, Object data, IDataHandlerContext context)
    {
        // The data must be a DOM Document, or this cast throws ClassCastException.
        Document d = (Document)data;
        // The document is fully serialized into memory first, so a write error becomes a
        // RuntimeException before any repository content is set.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            DOMHelper.writeDocument(d, baos);
        }
        catch (Exception e) {
            throw new RuntimeException("[Unexpected problem]", e);
        }
        context.getRepositoryService().getConnection(location).setContent(location, new ByteArrayInputStream(baos.toByteArray()));
    }
}
