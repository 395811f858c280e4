/*
 * Gives newly created objects in a structured document numeric ids, with the counter kept by the
 * persistence IdGenerator on file storage. Each request picks where the counter lives: one tracker
 * folder per context for work items, the document's parent folder for everything else. It then
 * picks a checker that tests candidate numbers against attachment folder names or existing object
 * ids, builds the new local id, and reassigns it inside the document. When no number is produced
 * the old id is kept; any other error is logged and rethrown as RuntimeException.
 */
package com.cydevia.alm.tracker.internal.persistence;

import com.cydevia.core.util.logging.Logger;
import com.cydevia.platform.persistence.internal.pe.idgenerator.IIdChecker;
import com.cydevia.platform.persistence.internal.pe.idgenerator.IdGenerator;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.LocalId;
import com.cydevia.subterra.base.data.identification.ObjectId;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.persistence.IPersistenceEngine;
import com.cydevia.subterra.persistence.IPersistenceModule;
import com.cydevia.subterra.persistence.context.IContext;
import com.cydevia.subterra.persistence.document.IIdGenerator;
import com.cydevia.subterra.persistence.document.IStructuredDocument;
import com.cydevia.subterra.persistence.file.IFileStorage;

import java.security.PrivilegedExceptionAction;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CustomIdGenerator implements IIdGenerator {
    @NotNull
    private final IPersistenceEngine engine;
    @NotNull
    private final ISecurityService securityService;
    @NotNull
    private final IdGenerator idGenerator;

    public CustomIdGenerator(@NotNull IPersistenceEngine engine, @NotNull ISecurityService securityService) {
        this.engine = engine;
        this.securityService = securityService;
        // One IdGenerator over the engine's file storage is created here and shared by every
        // generateObjectId call.
        this.idGenerator = new IdGenerator(engine.getFileStorage());
    }

    @Override
    @NotNull
    public ILocalId generateObjectId(@NotNull IStructuredDocument doc, @NotNull ILocalId oldLocalId) {
        try {
            final IContext context = engine.getContextManager().getContext(doc.getDocumentStorage().getContextId());

            // Creating the LocalIdCreator already reads the work item prefix, so the project
            // lookup happens once per call, before any candidate id is checked.
            LocalIdCreator idCreator = new LocalIdCreator(context, oldLocalId);
            final String protoName = oldLocalId.getPrototypeName();

            ILocation idfileLocation;
            if ("WorkItem".equals(protoName)) {
                // All work items of a context share this one counter location, whatever document
                // they are created in.
                idfileLocation = context.getLocation().append(".cydevia/tracker/workitems");
            } else {
                // For other prototypes the document's location is made absolute against the
                // context location, and the counter lives in its parent folder.
                idfileLocation = doc.getLocation().getAbsoluteLocation(context.getLocation()).getParentLocation();
            }

            IIdChecker checker;
            if ("Attachment".equals(protoName)) {
                // Attachments are checked against folder names in the counter location; every
                // other prototype is checked through the persistence module.
                checker = new AttachmentIdChecker(idfileLocation);
            } else {
                checker = new GeneralIdChecker(context.getId(), idCreator, idfileLocation);
            }

            int num = 0;
            try {
                num = idGenerator.generateNewId(idfileLocation, protoName, checker);
            } catch (Exception e) {
                // A generator failure is only logged; num stays 0, so the old id is returned
                // below.
                Logger.getLogger(this).error("INTERNAL ERROR", e);
            }

            // no id could be generated, keep the old one
            if (num == 0) {
                return oldLocalId;
            }

            final ILocalId newLocalId = idCreator.createLocalId(num);
            // The document is updated here, so callers get an id that is already assigned in the
            // document.
            doc.assignObjectId(oldLocalId, newLocalId);

            return newLocalId;
        } catch (Exception e) {
            Logger.getLogger(this).error("INTERNAL ERROR", e);
            // Failures outside the generator call, such as the context or prefix lookup, reach the
            // caller as RuntimeException.
            throw new RuntimeException("INTERNAL ERROR", e);
        }
    }

    /**
     * Turns a number into the local id string for the old id's prototype, keeping the old id's
     * container when it has one.
     */
    private class LocalIdCreator {
        @NotNull
        private IContext context;
        @NotNull
        private ILocalId oldLocalId;
        /**
         * Only set for work items; for other prototypes it stays null and is never read.
         */
        @Nullable
        private String prefix;

        public LocalIdCreator(@NotNull final IContext context, @NotNull final ILocalId oldLocalId) throws Exception {
            this.context = context;
            this.oldLocalId = oldLocalId;

            if (isPrototype("WorkItem")) {
                prefix = getWorkItemPrefix();
            }
        }

        private boolean isPrototype(@NotNull String prototype) {
            return prototype.equals(oldLocalId.getPrototypeName());
        }

        @NotNull
        public ILocalId createLocalId(int id) {
            String realId;
            if (isPrototype("WorkItem")) {
                // With the prefix "WI" and id 42 this gives "WI-42".
                realId = prefix + '-' + id;
            } else if (isPrototype("Attachment")) {
                String oldName = oldLocalId.getObjectName();
                int dashIndex = oldName.indexOf('-');
                if (dashIndex > -1) {
                    // Text up to and including the first dash is dropped, so "3-report.pdf" with
                    // id 7 becomes "7-report.pdf", and "report.pdf" also becomes "7-report.pdf".
                    oldName = oldName.substring(dashIndex + 1);
                }
                realId = String.valueOf(id) + '-' + oldName;
            } else {
                realId = String.valueOf(id);
            }

            ILocalId newLocalId;
            if (oldLocalId.getContainerId() != null) {
                newLocalId = LocalId.getLocalIdWithContainer(oldLocalId.getPrototypeName(), oldLocalId.getContainerId(),
                        realId);
            } else {
                newLocalId = LocalId.getLocalId(oldLocalId.getPrototypeName(), realId);
            }
            return newLocalId;
        }

        @NotNull
        private String getWorkItemPrefix() throws Exception {
            // The project object is read inside doAsSystemUser, and any exception from the lookup
            // propagates to the constructor and from there to generateObjectId.
            return (String) securityService.doAsSystemUser(new PrivilegedExceptionAction<String>() {
                @Override
                @NotNull
                public String run() throws Exception {
                    // Takes the first object returned for the context URI; an empty result makes
                    // next throw NoSuchElementException.
                    IDataObject project = (IDataObject) engine.getObjects(Collections.singleton(context.getSubterraURI())).iterator()
                            .next();

                    String projectPrefix = (String) project.getValue("trackerPrefix");
                    if (projectPrefix == null) {
                        // Projects without a trackerPrefix value get "WI".
                        projectPrefix = "WI";
                    }
                    return projectPrefix;
                }
            });
        }
    }

    /**
     * Treats a number as free when the persistence module accepts the cross-context object id
     * built by the same LocalIdCreator. The id tested is therefore exactly the one that would be
     * assigned. skipGaps is passed straight through.
     */
    private class GeneralIdChecker implements IIdChecker {
        @NotNull
        private final IContextId contextId;
        @NotNull
        private final LocalIdCreator localIdCreator;
        @NotNull
        private final IPersistenceModule persistenceModule;

        public GeneralIdChecker(@NotNull IContextId contextId, @NotNull LocalIdCreator localIdCreator,
                @NotNull ILocation location) {
            this.contextId = contextId;
            this.localIdCreator = localIdCreator;
            // The persistence module is resolved once, from the counter location, and reused for
            // every candidate number.
            this.persistenceModule = engine.getPersistenceModuleForLocation(location);
        }

        public boolean isIdFree(int id, boolean skipGaps, @NotNull IFileStorage storage) throws Exception {
            final ILocalId localId = localIdCreator.createLocalId(id);

            final IObjectId objectId = ObjectId.getCrossContextObjectId(contextId, localId);
            return persistenceModule.internalCheckNewObjectId(objectId, skipGaps);
        }
    }

    /**
     * Treats a number as free when no sublocation of the counter folder has a name beginning with
     * "attachment", the number and a dash.
     */
    private class AttachmentIdChecker implements IIdChecker {
        @NotNull
        private static final String ATT = "attachment";
        private final @NotNull
        ILocation location;

        public AttachmentIdChecker(@NotNull ILocation location) {
            this.location = location;
        }

        public boolean isIdFree(int id, boolean skipGaps, @NotNull IFileStorage storage) throws Exception {
            // The trailing dash keeps id 7, with prefix "attachment7-", from matching a folder
            // such as "attachment70-x".
            final String prefix = ATT + id + "-";

            @SuppressWarnings("unchecked")
            final Collection<ILocation> subLocations = storage.getSubLocations(location, false);
            Iterator<ILocation> iterator = subLocations.iterator();
            while (iterator.hasNext()) {
                String name = iterator.next().getLastComponent();
                if (name.startsWith(prefix)) {
                    // The scan stops at the first matching name.
                    return false;
                }
            }
            return true;
        }
    }

}
