package com.cydevia.alm.tracker.internal.planning;

import com.cydevia.alm.builder.IReportsRepository;
import com.cydevia.core.util.logging.Logger;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;
import com.cydevia.subterra.persistence.IDerivedFieldsContributor;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Contributes to computed fields of a work item. This implementation adds planned start and planned end fields using live-plan.xml report. 
 * 
 */
public class PlanFieldsProvider implements IDerivedFieldsContributor {

    private static Logger log = Logger.getLogger(PlanFieldsProvider.class);

    private IReportsRepository reportsRepository;
    private IObjectResolver objectResolver;
    /**
     * A value of -1 means the file has not been read yet, so the first call always tries to load
     * it.
     */
    private long lastReportTimestamp = -1;
    private ILocation livePlanXMLLocation;
    private Set<String> derivedFieldIds;
    private PlanDeserializer planFieldsDeserializer;
    
    public PlanFieldsProvider(IReportsRepository reportsRepository, IObjectResolver objectResolver) {
        this.reportsRepository = reportsRepository;
        this.objectResolver = objectResolver;
        derivedFieldIds = new HashSet<String>();
        derivedFieldIds.add("plannedStart"); //$NON-NLS-1$
        derivedFieldIds.add("plannedEnd"); //$NON-NLS-1$

        livePlanXMLLocation = getLivePlanXmlLocation(reportsRepository);
        log.info("livePlanXMLLocation: " + livePlanXMLLocation); //$NON-NLS-1$
    }

    private void readIfNeeded() {
        // The XML is reloaded only when the modification time differs from the one last read. A
        // timestamp of 0 is logged but still compared, so it can trigger a reload attempt.
        if (lastReportTimestamp != -1) {
            long lastModificationTime = reportsRepository.getLastModificationTime(livePlanXMLLocation);
            if (lastModificationTime == 0) {
                log.debug("Cannot read live-plan.xml timestamp"); //$NON-NLS-1$
            }
            if (lastModificationTime == lastReportTimestamp) {
                // nothing to do
                return;
            }
        }
        // The old data is dropped before reading. A missing file or a read or parse failure
        // therefore leaves no plan fields, not stale ones.
        planFieldsDeserializer = null;
        try {
            if (reportsRepository.exists(livePlanXMLLocation)) {
                long lastModificationTime = reportsRepository.getLastModificationTime(livePlanXMLLocation);
                // The timestamp is stored before parsing. A file that fails to parse is not
                // retried until it changes again.
                lastReportTimestamp = lastModificationTime;
                InputStream is = reportsRepository.readFile(livePlanXMLLocation);
                Document document = DOMHelper.parseDocument(new InputStreamReader(is, "UTF-8"));  //$NON-NLS-1$
                planFieldsDeserializer = new PlanDeserializer(objectResolver, document);
            }
        } catch (IOException e) {
            if (log.isDebugEnabled()) {
                log.debug("Cannot read live-plan.xml", e); //$NON-NLS-1$
            }
        } catch (ParserConfigurationException e) {
            if (log.isErrorEnabled()) {
                log.error("Cannot parse live-plan.xml", e); //$NON-NLS-1$
            }
        } catch (SAXException e) {
            if (log.isErrorEnabled()) {
                log.error("Cannot parse live-plan.xml", e); //$NON-NLS-1$
            }
        }
    }

    /**
     * Synchronized because readIfNeeded replaces the shared deserializer and timestamp. Concurrent
     * callers would otherwise race on reloading.
     */
    private synchronized PlanDeserializer.PlanFields getPlanFields(IObjectId objectId) {
        if (objectId == null) {
            return null;
        }
        readIfNeeded();
        return planFieldsDeserializer != null ? planFieldsDeserializer.getPlanFields(objectId) : null;
    }
    
    /**
     * Method retrieving object identifiers, dependent on those, that were changed in this transaction
     * @param updatedObjects A collection of object identifiers, changed during this transaction
     * @return A set of object identifiers dependent on those changed in this transaction
     */
    public Set getObjectsToInvalidate(Collection updatedObjects) {
        // Nothing is invalidated here. Derived values change only when the live-plan file's
        // timestamp changes.
        return Collections.EMPTY_SET;
    }

    /**
     * Returns a Map of derived fields for the given object and data object
     * @param objectId A stable identifier of a persistent object
     * @param dao A data object, representing physical representation of a persistent object.
     * @return A map of computed fields. May vary from call to call. 
     *         Is {@code Null} if there are no derived fields for a particular object id. 
     */
    public Map getDerivedFields(IObjectId objectId, IDataObject dao) {
        PlanDeserializer.PlanFields planFields = getPlanFields(objectId);
        if (planFields == null) {
            // Null signals that this object has no derived plan fields, either because it is not
            // in the file or because the file is unavailable.
            return null;
        }
        Map fields = new HashMap();
        fields.put("plannedStart", planFields.getPlannedStart()); //$NON-NLS-1$
        fields.put("plannedEnd", planFields.getPlannedEnd()); //$NON-NLS-1$
        return fields;
    }

    public Set<String> getDerivedFieldIds(IObjectId objectId, IDataObject dao) {
        // The same shared set is returned for every object, so callers must not modify it.
        return derivedFieldIds;
    }

    public static ILocation getLivePlanXmlLocation(IReportsRepository rr) {
        ILocation rootGroupLocation = Location.getLocation("/default");  //$NON-NLS-1$
        return rr.getFolderReportsLocation(rootGroupLocation).append("xml/live-plan.xml");  //$NON-NLS-1$
    }
}
