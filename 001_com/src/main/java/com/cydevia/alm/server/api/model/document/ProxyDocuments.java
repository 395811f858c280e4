/*
 * Acts as the transaction's entry point for documents. It resolves document references to
 * module-backed documents, checks whether documents exist, and supplies document helpers: rich
 * text renderers, an HTML fragment parser, layout help, export configuration access, the type
 * accessor and permissions. A reference becomes a module in four steps: look up the tracker
 * service, find the project by id, build a location from the space path, name and optional
 * revision, then ask the module manager. Lookups through getBy check the base class cache first
 * and build a new proxy only on a miss. Space paths that are blank after trimming map to the
 * _default space in both the lookup and the existence check.
 */
package com.cydevia.alm.server.api.model.document;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.server.api.model.ExportConfigurationProvider;
import com.cydevia.alm.server.api.model.ProxyCachedModelObjectsBase;
import com.cydevia.alm.server.api.model.ProxyTypesAccessor;
import com.cydevia.alm.server.html.HtmlFragmentParser;
import com.cydevia.alm.server.html.ServerHtmlNodeFactory;
import com.cydevia.alm.server.rt.parts.PlaceholderFieldRichTextRenderer;
import com.cydevia.alm.server.rt.parts.ServerFieldRichTextRenderer;
import com.cydevia.alm.server.rt.parts.WorkItemHeightEstimator;
import com.cydevia.alm.server.rt.parts.WorkItemHeightEstimatorImpl;
import com.cydevia.alm.shared.api.model.PrototypeEnum;
import com.cydevia.alm.shared.api.model.TypesAccessor;
import com.cydevia.alm.shared.api.model.document.Document;
import com.cydevia.alm.shared.api.model.document.DocumentReference;
import com.cydevia.alm.shared.api.model.document.DocumentSelector;
import com.cydevia.alm.shared.api.model.document.DocumentsPermissions;
import com.cydevia.alm.shared.api.model.document.internal.InternalDocuments;
import com.cydevia.alm.shared.api.model.internal.ExportConfiguration;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.rt.parts.FieldRichTextRenderer;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.tracker.IModuleManager;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.ui.server.tracker.ModuleHandlerLayouts;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ProxyDocuments extends ProxyCachedModelObjectsBase<Document, DocumentReference> implements InternalDocuments {

    public ProxyDocuments(@NotNull InternalReadOnlyTransaction transaction) {
        super(transaction);
    }

    @NotNull
    @Override
    public PrototypeEnum prototype() {
        return PrototypeEnum.Document;
    }

    @NotNull
    @Override
    public String getOldApiPrototype() {
        // Documents are backed by objects of the underlying Module prototype.
        return "Module";
    }

    @NotNull
    @Override
    public DocumentSelector<Document> getBy() {
        // A new selector is created on each call. Its reference resolution goes through
        // getDocument, so a selected document comes from the cache when one is present.
        return new DocumentSelectorImpl<Document>() {
            @NotNull
            @Override
            public Document reference(@NotNull DocumentReference reference) {
                return getDocument(reference);
            }
        };
    }

    @NotNull
    @Override
    public DocumentSelector<Boolean> exists() {
        return new DocumentSelectorImpl<Boolean>() {
            @NotNull
            @Override
            public Boolean reference(@NotNull DocumentReference reference) {
                // Applies the same blank-space rule and revision handling as getModule, so
                // existence is checked at exactly the location a later lookup would use.
                String spaceName = reference.spaceReference().spacePath();
                ILocation location = getModuleLocation(StringUtils.isEmptyTrimmed(spaceName) ? "_default" : spaceName,
                    reference.name(), reference.requestedRevision());
                ITrackerService trackerService = PlatformContext.getPlatform().lookupService(ITrackerService.class);
                IProject project = trackerService.getProjectsService().getProject(reference.projectId());
                IModuleManager manager = trackerService.getModuleManager();

                // Only asks the manager about existence; no document proxy is built and the cache
                // is not consulted.
                return manager.existModule(project, location);
            }
        };
    }

    @NotNull
    private Document getDocument(@NotNull DocumentReference reference) {
        // A cache hit returns the previously cached document; on a miss getObjectImpl builds a new
        // proxy.
        Document cachedObject = getCachedObject(reference);
        if (cachedObject != null) {
            return cachedObject;
        }

        return getObjectImpl(reference);
    }

    @NotNull
    @Override
    protected Document getObjectImpl(@NotNull DocumentReference reference) {
        // The requested revision is passed along, so a reference pinned to a revision resolves to
        // that revision of the module.
        IModule module = getModule(reference.projectId(),
            reference.spaceReference().spacePath(),
            reference.name(), reference.requestedRevision());
        return new ProxyDocument(module, transaction);
    }

    /**
     * Shared resolution path for document lookup and export configuration. Space paths that are
     * blank after trimming become _default before the location is built. No existence check is
     * made here; exists() provides that separately.
     */
    private IModule getModule(String projectId, String spaceName, String name, String revision) {
        ITrackerService trackerService = PlatformContext.getPlatform().lookupService(ITrackerService.class);
        IModuleManager manager = trackerService.getModuleManager();
        IProject project = trackerService.getProjectsService().getProject(projectId);
        spaceName = StringUtils.isEmptyTrimmed(spaceName) ? "_default" : spaceName;
        ILocation location = getModuleLocation(spaceName, name, revision);
        IModule module = manager.getModule(project, location);
        return module;
    }

    @NotNull
    private ILocation getModuleLocation(@NotNull String spaceName, @NotNull String name,
                                        @Nullable String revision) {
        // Example: a reference with a blank space and a revision of three spaces resolves to the
        // _default space location with no revision. The whitespace-only revision fails the
        // trimmed-length test, so setRevision is not called.
        ILocation location = Location.getLocation(spaceName).append(name);
        if (revision != null && revision.trim().length() > 0) {
            location = location.setRevision(revision);
        }
        return location;
    }

    @NotNull
    @Override
    public FieldRichTextRenderer createFieldRichTextRenderer() {
        return new ServerFieldRichTextRenderer(transaction);
    }

    @NotNull
    @Override
    public FieldRichTextRenderer createPlaceholderFieldRichTextRenderer() {
        WorkItemHeightEstimator heightEstimator = new WorkItemHeightEstimatorImpl();
        // Each call builds its own standard renderer and a new height estimator and wraps them in
        // the placeholder renderer.
        return new PlaceholderFieldRichTextRenderer(transaction, createFieldRichTextRenderer(), heightEstimator);
    }

    @NotNull
    @Override
    public StrictList<HtmlNode> parseHtmlFragment(@NotNull String html) {
        // A new parser is created for each call, and nodes are produced by the server-side node
        // factory.
        return new HtmlFragmentParser(html).getHtmlNodes(new ServerHtmlNodeFactory());
    }

    @NotNull
    @Override
    public String getLayoutHelpHtml() {
        return ModuleHandlerLayouts.getLayoutHelpHTML();
    }

    @NotNull
    @Override
    public ExportConfiguration getExportConfiguration(@NotNull DocumentReference documentReference) {
        // Export configuration is always read from the location without a revision; the
        // reference's requested revision is ignored and null is passed instead.
        IModule module = getModule(documentReference.projectId(),
                documentReference.spaceReference().spacePath(),
                documentReference.name(), null);
        return new ExportConfigurationProvider(module).getExportConfiguration();
    }

    @Override
    public boolean saveExportConfiguration(@NotNull ExportConfiguration configuration,
                                           @NotNull DocumentReference documentReference) {
        IModule module = getModule(documentReference.projectId(),
                documentReference.spaceReference().spacePath(),
                documentReference.name(), null);
        // Saving also targets the location without a revision. The boolean returned is whatever
        // the provider reports.
        return new ExportConfigurationProvider(module).saveExportConfiguration(configuration);
    }

    @NotNull
    @Override
    public TypesAccessor types() {
        // A new accessor is created on each call, bound to the documents/document-type path and
        // this transaction.
        return new ProxyTypesAccessor("documents/document-type", transaction);
    }

    @NotNull
    @Override
    public DocumentsPermissions can() {
        // Collection-level permissions come from a new DocumentsPermissionsImpl on each call.
        return new DocumentsPermissionsImpl();
    }

}
