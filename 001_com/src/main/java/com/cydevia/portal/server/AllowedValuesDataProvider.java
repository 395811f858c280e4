/*
 * Server-side loaders for the values a field may take: either the options of an enumeration or the
 * candidates for a reference field. Each loader has a callback form that runs the synchronous form
 * inside TransactionalExecuter.executeInTransaction and passes the result to the IJSRPCCallback.
 * The services are looked up once, when the class loads. Each synchronous loader first calls
 * simulateDelay, which pauses only when a system property asks for it.
 */
package com.cydevia.portal.server;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.portal.server.transformer.AbstractTransformer;
import com.cydevia.portal.shared.IAllowedValues;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.ListAllowedValues;
import com.cydevia.reina.web.shared.rpc.IJSRPCCallback;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.ContextId;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.model.IReferenceType;
import com.cydevia.subterra.base.data.model.TypeFactory;
import com.cydevia.subterra.base.data.model.internal.ReferenceType;

import java.net.URISyntaxException;
import java.util.ArrayList;

public class AllowedValuesDataProvider {

    /**
     * Read in milliseconds through Integer.getInteger from the system property of the same name.
     * It is 0 when the property is unset or not a number, which turns the delay off.
     */
    private static final int debugLoadAllowedValuesDelay = Integer.getInteger("debugLoadAllowedValuesDelay", 0);
    private static IDataService dataService = (IDataService) PlatformContext.getPlatform().lookupService(IDataService.class);
    private static IProjectService projectService = (IProjectService) PlatformContext.getPlatform().lookupService(IProjectService.class);

    /**
     * The callback is invoked from inside the Runnable, so it receives the result while
     * executeInTransaction is still running.
     */
    public static void loadEnumAllowedValues(final String enumId, final String normalizedContextId, final String controlValue, final IJSRPCCallback callback) {
        TransactionalExecuter.executeInTransaction(new Runnable() {
            public void run() {
                callback.callback(loadEnumAllowedValues(enumId, normalizedContextId, controlValue));
            }
        });
    }

    /**
     * Parses the normalized context id string and fetches the enumeration for the enum type in
     * that context. It asks the enumeration for the options available given controlValue and wraps
     * their JS form in a ListAllowedValues.
     */
    public static IAllowedValues loadEnumAllowedValues(String enumId, String normalizedContextId, String controlValue) {
        simulateDelay();

        IContextId contextId = ContextId.getContextIdFromString(normalizedContextId);
        IEnumeration enumeration = dataService.getEnumerationForEnumId(TypeFactory.getInstance().getEnumType(enumId), contextId);
        ArrayList<JSEnumOption> list = AbstractTransformer.transformEnumCollectionToJS(enumeration.getAvailableOptions(controlValue));
        return new ListAllowedValues(list);
    }

    public static void simulateDelay() {
        // Only a positive setting sleeps, and an interruption ends the pause early.
        if (debugLoadAllowedValuesDelay > 0) {
            try {
                Thread.sleep(debugLoadAllowedValuesDelay);
            } catch (InterruptedException e) {
                // ignore it
            }
        }
    }

    public static void loadReferenceAllowedValues(final String uri, final String prototype, final String projectId,
            final String type, final String fieldId, final String referencePrototype, final IJSRPCCallback callback) {
        TransactionalExecuter.executeInTransaction(new Runnable() {
            public void run() {
                callback.callback(loadReferenceAllowedValues(uri, prototype, projectId, type, fieldId,
                        referencePrototype));
            }
        });
    }

    /**
     * Shorthand that calls the full loader with lazy loading turned off.
     */
    public static IAllowedValues loadReferenceAllowedValues(final String uri, final String prototype,
            final String projectId, final String type, final String fieldId, final String referencePrototype) {
        return loadReferenceAllowedValues(uri, prototype, projectId, type, fieldId, referencePrototype, false);
    }

    /**
     * Loads or builds the object whose field is being edited, then lets its IJSObjectTransformer
     * adapter compute the allowed values for fieldId.
     */
    public static IAllowedValues loadReferenceAllowedValues(final String uri, final String prototype,
            final String projectId, final String type, final String fieldId, final String referencePrototype,
            boolean allowLazyLoading) {
        simulateDelay();

        try {
            IPObject instance;
            if (uri != null) { // editing existing object
                instance = dataService.getInstance(SubterraURI.getSubterraURI(uri));
            } else { // creating new object
                instance = dataService.createInstance(prototype);
                IPrototype proto = instance.getPrototype();
                // The project is set only when an id is given and the prototype has a project key
                // whose type is a reference. Otherwise the new object stays without a project.
                if (projectId != null && proto.getKeyNames().contains("project")
                        && proto.getKeyType("project") instanceof IReferenceType) {
                    instance.setValue("project", projectService.getProject(projectId));
                }
                // The type is applied only when the prototype is WorkItem, and only in that case
                // is the instance cast to IWorkItem.
                if (type != null && "WorkItem".equals(prototype)) {
                    IWorkItem wi = (IWorkItem) instance;
                    wi.setEnumerationValue("type", type);
                }
            }

            IJSObjectTransformer transformer = (IJSObjectTransformer) instance.adapt(IJSObjectTransformer.class);
            // Without a reference prototype, the transformer receives null as the reference type.
            IReferenceType refType = referencePrototype != null ? new ReferenceType(referencePrototype) : null;
            return transformer.getReferenceAllowedValues(fieldId, refType, allowLazyLoading, true);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }
}
