/*
 * Repository data handler that loads working calendar XML files into a WorkingCalendars registry
 * and stores one back. Reads go through parseLocation, which returns null for a missing location
 * and wraps any read or parse failure in RepositoryConfigurationException. Writes serialize the
 * registry's document into memory and then set it as the location's content.
 */
package com.cydevia.alm.tracker.internal.calendar;

import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.platform.repository.config.IDataHandler;
import com.cydevia.platform.repository.config.IDataHandlerContext;
import com.cydevia.platform.repository.config.RepositoryConfigurationException;
import com.cydevia.platform.service.repository.IRepositoryReadOnlyConnection;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.subterra.base.location.ILocation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;

public class WorkingCalendarsDataHandler implements IDataHandler {

    @SuppressWarnings("unchecked")
    @Override
    public Object readLocation(ILocation location, IDataHandlerContext context) {
        Document calendarsDoc = parseLocation(location, context.getRepositoryService());
        if (calendarsDoc != null) {
            return new WorkingCalendars(Collections.singletonList(calendarsDoc));
        }
        return null;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public Object readLocations(List locations, IDataHandlerContext context) {
        if (locations.isEmpty()) {
            return null;
        }
        List calendarDocs = new ArrayList(locations.size());
        for (Iterator iter = locations.iterator(); iter.hasNext();) {
            ILocation location = (ILocation) iter.next();
            Document calendarDoc = parseLocation(location, context.getRepositoryService());
            if (calendarDoc != null) {
                calendarDocs.add(calendarDoc);
            }
        }
        return new WorkingCalendars(calendarDocs);
    }

    @Override
    public void writeLocation(ILocation location, Object data, IDataHandlerContext context) {
        WorkingCalendars calendars = (WorkingCalendars) data;
        // The document is fully serialized into a buffer before the repository is touched, so a
        // serialization failure never reaches setContent.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            DOMHelper.writeDocument(calendars.toDocument(), baos);
        } catch (Exception e) {
            throw new RuntimeException("[Unexpected problem]", e);
        }
        context.getRepositoryService().getConnection(location).setContent(location, new ByteArrayInputStream(baos.toByteArray()));
    }

    private Document parseLocation(ILocation l, IRepositoryService rs) {
        try {
            IRepositoryReadOnlyConnection conn = rs.getReadOnlyConnection(l);
            if (!conn.exists(l)) {
                return null;
            }
            // Content is decoded as UTF-8; any exception, including a failed existence check, is
            // reported against the location.
            return DOMHelper.parseDocument(conn.getContent(l), "UTF-8");
        } catch (Exception e) {
            throw new RepositoryConfigurationException(l, "Unable to parse xml of working calendars configuration", e);
        }
    }

}
