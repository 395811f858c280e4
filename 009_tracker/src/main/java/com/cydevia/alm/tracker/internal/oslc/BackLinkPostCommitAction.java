/*
 * Base for post-commit actions that create or remove an OSLC back link for a work item. The label,
 * URI, role and work item are XStream attributes, with the URI and work item going through the
 * nested converters, so an action can be written as XML and rebuilt. The service and any exception
 * are left out of the XML, and each constructor re-injects the service from the global Guice
 * injector. Subclasses make the service call in execute and store a failure in exception.
 */
package com.cydevia.alm.tracker.internal.oslc;

import com.google.inject.Inject;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.internal.model.WorkItem;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.guice.internal.GuicePlatform;
import com.cydevia.platform.postcommit.IPostCommitAction;
import com.cydevia.subterra.base.SubterraURI;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamConverter;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.thoughtworks.xstream.converters.basic.AbstractSingleValueConverter;

import java.net.URI;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BackLinkPostCommitAction implements IPostCommitAction {

    @XStreamAsAttribute
    protected String oslcItemLabel;

    @XStreamAsAttribute
    @XStreamConverter(URIConverter.class)
    protected URI oslcItemURI;

    @XStreamAsAttribute
    protected String oslcRole;

    @XStreamAsAttribute
    @XStreamConverter(WorkItemConverter.class)
    protected IWorkItem workItem;

    /**
     * Filled by injectMembers in the constructors, not by Guice creating the object, and omitted
     * from XML because it is re-injected after rebuilding.
     */
    @XStreamOmitField
    @Inject
    protected IBackLinkService backLinkService;

    /**
     * Null until an execute call fails; it is not serialized, so a rebuilt action starts with no
     * recorded failure.
     */
    @XStreamOmitField
    @Nullable
    protected Exception exception;

    @SuppressWarnings("unused")
    protected BackLinkPostCommitAction() {
        // Without this call an action built through this constructor would have a null back-link
        // service when execute runs.
        GuicePlatform.getGlobalInjector().injectMembers(this);
    }

    public BackLinkPostCommitAction(@NotNull String oslcItemLabel, @NotNull URI oslcItemURI, @NotNull String oslcRole, @NotNull IWorkItem workItem) {
        this.oslcItemURI = oslcItemURI;
        this.oslcItemLabel = oslcItemLabel;
        this.oslcRole = oslcRole;
        this.workItem = workItem;
        GuicePlatform.getGlobalInjector().injectMembers(this);
    }

    @Override
    @Nullable
    public Exception getException() {
        return exception;
    }

    /**
     * Writes a work item as its URI string and reads it back by looking the work item up through
     * the tracker service. canConvert matches only the WorkItem class exactly, not other IWorkItem
     * implementations.
     */
    public static class WorkItemConverter extends AbstractSingleValueConverter {

        @NotNull
        private ITrackerService trackerService;

        public WorkItemConverter() {
            // The tracker service is looked up once per converter instance and reused for every
            // fromString call.
            this.trackerService = (ITrackerService) PlatformContext.getPlatform().lookupService(ITrackerService.class);
        }

        @Override
        public boolean canConvert(@SuppressWarnings("rawtypes") Class type) {
            return type.equals(WorkItem.class);
        }

        @Override
        public Object fromString(String str) {
            return trackerService.getWorkItem(SubterraURI.fromString(str));
        }

        @Override
        public String toString(Object obj) {
            // The cast matches canConvert, which only admits WorkItem.
            return ((WorkItem) obj).getUri().toString();
        }
    }

    /**
     * Round-trips a URI through toASCIIString and URI.create. Non-ASCII characters are
     * percent-escaped on write, and a malformed string makes URI.create throw
     * IllegalArgumentException on read.
     */
    public static class URIConverter extends AbstractSingleValueConverter {

        @Override
        public boolean canConvert(@SuppressWarnings("rawtypes") Class type) {
            return type.equals(URI.class);
        }

        @Override
        public Object fromString(String str) {
            return URI.create(str);
        }

        @Override
        public String toString(Object obj) {
            return ((URI) obj).toASCIIString();
        }
    }
}
