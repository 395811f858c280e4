/*
 * Parses planned start and end times for work items out of a DOM document once, in the
 * constructor, and then answers lookups from an in-memory map. Each work-item element under the
 * root's work-items element gives a project id, a work item id and two times in the form
 * yyyy-MM-dd HH:mm. The ids are turned into a cross-context object ID in the default cluster, and
 * repeated entries for one ID are merged into the widest span. After construction the map is only
 * read, either by object ID or as a set of URIs through the object resolver.
 */
package com.cydevia.alm.tracker.internal.planning;

import com.cydevia.core.util.logging.Logger;
import com.cydevia.core.util.types.ThreadSafeDateFormatWrapper;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.ContextId;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.base.data.identification.LocalId;
import com.cydevia.subterra.base.data.identification.ObjectId;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Deserializes planned start and planned end work item fields
 * from live-plan.xml 
 */
public class PlanDeserializer {
    private static Logger log = Logger.getLogger(PlanDeserializer.class);
    /**
     * One shared static formatter serves both parsing and PlanFields.toString, so both use the
     * same minute-precision pattern.
     */
    private static DateFormat dateTimeFormat = new ThreadSafeDateFormatWrapper(new SimpleDateFormat("yyyy-MM-dd HH:mm")); //$NON-NLS-1$
    private IObjectResolver objectResolver;

    public static class PlanFields {
        private Date plannedStart;
        private Date plannedEnd;

        public PlanFields(Date plannedStart, Date plannedEnd) {
            this.plannedStart = plannedStart;
            this.plannedEnd = plannedEnd;
        }

        /**
         * @return planned start field
         */
        public Date getPlannedStart() {
            return plannedStart;
        }

        /**
         * @return planned end field
         */
        public Date getPlannedEnd() {
            return plannedEnd;
        }

        @Override
        public String toString() {
            // A missing date prints as an empty string, so a PlanFields with only an end shows as
            // PlanFields[ > ...].
            String start = plannedStart != null ? dateTimeFormat.format(plannedStart) : ""; //$NON-NLS-1$
            String end = plannedEnd != null ? dateTimeFormat.format(plannedEnd) : ""; //$NON-NLS-1$
            return "PlanFields[" + start + " > " + end + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
    }

    /**
     * Filled only during construction; getPlanFields finds an entry only when given an ID equal to
     * one built by getObjectId.
     */
    private Map<IObjectId, PlanFields> cache = new HashMap<IObjectId, PlanFields>();

    /**
     * Constructor. 
     * @param objectResolver used to resolve the URIs of the work items
     * @param document where work item planned fields declared (parsed live-plan.xml content)
     */
    public PlanDeserializer(IObjectResolver objectResolver, Document document) {
        super();
        this.objectResolver = objectResolver;
        // Parsing runs here, so the whole document is read before the constructor returns and the
        // document is not kept afterwards.
        deserialize(document);
    }

    /**
     * @param objectId work item's object ID
     * @return planned start and end fields associated with requested object ID
     */
    public PlanFields getPlanFields(IObjectId objectId) {
        // Returns null for a work item that had no parsable entry in the document.
        return cache.get(objectId);
    }

    /**
     * @return collection containing all work item's URIs which had planned start or planned end fields in XML
     */
    public Collection<SubterraURI> getWorkItemURIs() {
        // A set is used, so object IDs that resolve to the same URI appear only once.
        Set<SubterraURI> uris = new HashSet<SubterraURI>();
        for (IObjectId objectId : cache.keySet()) {
            uris.add(objectResolver.getSubterraURIForObjectId(objectId));
        }
        return uris;
    }

    private IObjectId getObjectId(String projectId, String workItemId) {
        // The context is always built in the default cluster, with the project attribute as the
        // context name.
        IContextId contextId = ContextId.getContextIdFromClusterAndContext("default", projectId); //$NON-NLS-1$
        ILocalId localId = LocalId.getLocalId("WorkItem", workItemId); //$NON-NLS-1$
        return ObjectId.getCrossContextObjectId(contextId, localId);
    }

    private void deserialize(Document document) {
        Element workitemsEl = DOMHelper.getContainedElement(
                document.getDocumentElement(), "work-items"); //$NON-NLS-1$
        List<Element> containedElements = DOMHelper.getContainedElements(workitemsEl);
        for (Element wiElement : containedElements) {
            String tagName = wiElement.getTagName();
            // Child elements with any other tag name are skipped silently.
            if (tagName.equals("work-item") || tagName.equals("_work-item")) { //$NON-NLS-1$ //$NON-NLS-2$
                String projectId = wiElement.getAttribute("project"); //$NON-NLS-1$
                String workItemId = wiElement.getAttribute("id"); //$NON-NLS-1$
                try {
                    // Both dates are parsed inside one try, so if either fails to parse the whole
                    // element is dropped, valid start included, and only a warning is logged.
                    Date plannedStart = dateTimeFormat.parse(wiElement.getAttribute("start")); //$NON-NLS-1$
                    Date plannedEnd = dateTimeFormat.parse(wiElement.getAttribute("end")); //$NON-NLS-1$
                    updateCache(getObjectId(projectId, workItemId), plannedStart, plannedEnd);
                } catch (ParseException pe) {
                    if (log.isWarnEnabled()) {
                        log.warn("Cannot parse planned start/end from live-plan.xml. Work item: " + projectId + "/" + workItemId, pe); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    }
                }
            }
        }
    }

    /**
     * For an object ID seen several times we always select earliest planned start and latest planned end
     */
    private void updateCache(IObjectId objectId, Date plannedStart, Date plannedEnd) {
        // Merging makes the result independent of element order: cached 09:00 to 12:00 plus a new
        // 10:00 to 14:00 gives 09:00 to 14:00.
        PlanFields contained = cache.get(objectId);
        if (contained != null) {
            Date containedPlannedStart = contained.getPlannedStart();
            // A null new value keeps the cached one, and an earlier cached start replaces the new
            // one.
            if (plannedStart == null) {
                plannedStart = containedPlannedStart;
            } else if (containedPlannedStart != null && containedPlannedStart.before(plannedStart)) {
                plannedStart = containedPlannedStart;
            }
            Date containedPlannedEnd = contained.getPlannedEnd();
            // Mirrors the start rule, keeping the later of the two ends.
            if (plannedEnd == null) {
                plannedEnd = containedPlannedEnd;
            } else if (containedPlannedEnd != null && containedPlannedEnd.after(plannedEnd)) {
                plannedEnd = containedPlannedEnd;
            }
        }
        // The stored PlanFields is always replaced rather than changed in place.
        cache.put(objectId, new PlanFields(plannedStart, plannedEnd));
    }
}
