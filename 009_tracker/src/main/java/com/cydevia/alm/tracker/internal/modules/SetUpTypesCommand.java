/*
 * Copies the bundled document type configuration templates into the repository location of the
 * group entity resolved from a context id, overwriting existing files, and returns localized
 * report messages. Callers set the project service, repository service and context id through the
 * chained setters before calling execute. execute resolves the location and connection into
 * fields, and copyConfiguration then reads those fields. Exceptions inside the import or its
 * reporting are logged and become a failure message instead of being thrown, but a failed lookup
 * of the group entity or connection propagates from execute.
 */
package com.cydevia.alm.tracker.internal.modules;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IGroupEntity;
import com.cydevia.alm.tracker.internal.Activator;
import com.cydevia.alm.tracker.internal.RecursiveRepositoryImport;
import com.cydevia.core.util.eclipse.BundleHelper;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.service.repository.IRepositoryConnection;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.location.ILocation;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Asserts configuration for document type for selected location
 */
public class SetUpTypesCommand {

    @NotNull
    private static final Logger log = Logger.getLogger(SetUpTypesCommand.class);

    private IProjectService projectService;
    private IRepositoryService repositoryService;

    /**
     * Stays null until setContextId is called, and execute passes it to the project service as it
     * is.
     */
    @Nullable
    private IContextId contextId;
    /**
     * Replaced with a new list on each execute, so messages from an earlier run never leak into
     * the next report.
     */
    private List<String> messages;
    /**
     * Set by execute and read by copyConfiguration, so copyConfiguration only works after execute
     * has filled this field and rootLocation.
     */
    private IRepositoryConnection connection;
    private ILocation rootLocation;

    @NotNull
    public SetUpTypesCommand setContextId(@NotNull IContextId contextId) {
        this.contextId = contextId;
        return this;
    }

    public SetUpTypesCommand setProjectService(IProjectService projectService) {
        this.projectService = projectService;
        return this;
    }

    public SetUpTypesCommand setRepositoryService(@NotNull IRepositoryService repositoryService) {
        this.repositoryService = repositoryService;
        return this;
    }

    public List<String> execute() {
        messages = new ArrayList<String>();

        IGroupEntity groupEntity = projectService.getGroupEntityForContextId(contextId);
        rootLocation = groupEntity.getLocation();
        connection = repositoryService.getConnection(rootLocation);

        copyConfiguration();

        // Callers get a read-only view and cannot add to the report.
        return Collections.unmodifiableList(messages);
    }

    private void copyConfiguration() {
        // The template directory is resolved from this plugin's bundle, so the copied files come
        // from the installed plugin and not from the repository.
        final File templateRoot = new File(BundleHelper.getPath(Activator.getPluginId(), "configuration/documentTypes"));
        try {
            // setOverwrite makes files that already exist at the target be replaced, and the
            // importer counts them so they can be reported below.
            RecursiveRepositoryImport importer = new RecursiveRepositoryImport(connection).setOverwrite();
            importer.execute(templateRoot, rootLocation);

            log.info(importer.getCopiedFilesCount() + " file(s) copied from " + templateRoot + " to " + rootLocation.getLocationPath());
            messages.add(Localization.getString("setUpDocumentTypes.report.copyFiles.success"));

            // The overwritten-count message is added only when at least one file was replaced;
            // otherwise the success line is the whole report.
            if (importer.getOverwrittenFilesCount() > 0) {
                messages.add(Localization.getString("setUpDocumentTypes.report.copyFiles.overwritten", new String[] { String.valueOf(importer.getOverwrittenFilesCount()) }));
            }
        } catch (Exception e) {
            // The exception is logged at info level, and the caller sees only the generic failure
            // text.
            log.info("Exception during copy of file", e);
            messages.add(Localization.getString("setUpDocumentTypes.report.copyFiles.failure"));
        }
    }
}
