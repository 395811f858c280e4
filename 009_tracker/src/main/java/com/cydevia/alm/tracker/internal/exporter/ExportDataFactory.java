/*
 * Builds IExportData adapters over documents, rich pages, plans, test runs, projects and users.
 * Each adapter is an anonymous class that reads the source object on every call rather than
 * copying values up front. A null source falls back to the project adapter with a null project,
 * whose values are all null or empty. Shared helpers resolve user display names and the localized
 * default-space label. They also supply the repository's last revision when an object has no
 * revision of its own. The configuration location points to an "export.xml" derived from the
 * object's location.
 */
package com.cydevia.alm.tracker.internal.exporter;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.IModuleManager;
import com.cydevia.alm.tracker.internal.ObjectWithWikiPersistence;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IPlan;
import com.cydevia.alm.tracker.model.IRichPage;
import com.cydevia.alm.tracker.model.ITestRun;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.service.repository.IRepositoryReadOnlyConnection;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.location.ILocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Creates {@link IExportData} for the objects which can be exported.
 */
public class ExportDataFactory {
    /**
     * Both services are looked up once, when the class initializes. The platform must therefore be
     * available before any method here is first used.
     */
    private static final IRepositoryService repoService = (IRepositoryService) PlatformContext.getPlatform().lookupService(IRepositoryService.class);
    private static final IProjectService projectService = (IProjectService) PlatformContext.getPlatform().lookupService(IProjectService.class);

    /**
     * The revision asked for is the last one of the parent location, not of the object's own
     * location. The location must therefore have a parent.
     */
    private static String getLastRevision(ILocation location) {
        ILocation parentLocation = location.getParentLocation();
        IRepositoryReadOnlyConnection readOnlyConnection = repoService.getReadOnlyConnection(parentLocation);
        return readOnlyConnection.getLastRevision(parentLocation);
    }

    /*
     * The default space is shown with its localized label.
     */
    private static String getSpaceLabel(String space) {
        // Only the exact last component of the default space location is replaced by the localized
        // label. Any other space, including null, is returned unchanged.
        String defaultSpace = IModuleManager.DEFAULT_SPACE_LOCATION.getLastComponent();
        return defaultSpace.equals(space) ? Localization.getString("definition.defaultSpace") : space;
    }

    public static String getCurrentUserName() {
        return getUserName(projectService.getCurrentUser());
    }

    @Nullable
    private static String getUserName(IUser user) {
        // Returns null for a missing or unresolvable user. Otherwise the display name is
        // preferred, and the id is the fallback when ObjectUtils.emptyString reports the name as
        // empty.
        if (user == null || user.isUnresolvable()) {
            return null;
        } else if (!ObjectUtils.emptyString(user.getName())) {
            return user.getName();
        } else {
            return user.getId();
        }
    }

    /**
     * Returns the export data of the given document, or project-less data when it is null.
     */
    @NotNull
    public static IExportData getData(@Nullable final IModule module) {
        // A null document yields the project-less adapter, with every value null or empty.
        if (module == null) {
            return getData((IProject) null);
        }

        // The adapter keeps a reference to the document, so later changes to it show up in every
        // getter.
        return new IExportData() {
            @Override
            @Nullable
            public String getName() {
                return module.getModuleName();
            }

            @Override
            @Nullable
            public String getSpace() {
                return getSpaceLabel(module.getModuleFolder());
            }

            @Override
            @Nullable
            public IProject getProject() {
                return module.getProject();
            }

            @Override
            @Nullable
            public Date getCreated() {
                return module.getCreated();
            }

            @Override
            @Nullable
            public Date getUpdated() {
                return module.getUpdated();
            }

            @Override
            @Nullable
            public String getUpdatedBy() {
                return getUserName(module.getUpdatedBy());
            }

            @Override
            @Nullable
            public String getAuthor() {
                return getUserName(module.getAuthor());
            }

            @Override
            @Nullable
            public String getRevision() {
                String revision = module.getRevision();
                // Without a stored revision, the document's "location" value feeds
                // getLastRevision. That value must then be set.
                return revision != null ? revision : getLastRevision((ILocation) module.getValue("location"));
            }

            @Override
            @NotNull
            public List<String> getCustomFields() {
                // Wrapped in a new list so that callers can change it without touching the
                // document's own list.
                return new ArrayList<String>(module.getCustomFieldsList());
            }

            @Override
            @Nullable
            public Object getCustomFieldValue(String field) {
                return module.getValue(field);
            }

            @Override
            @Nullable
            public IContextId getContextId() {
                return module.getContextId();
            }

            @Override
            @Nullable
            public ILocation getConfigurationLocation() {
                // The configuration file lies under the project's "modules" folder, at the
                // revision-free document location resolved against that folder. This requires the
                // document to have a project.
                ILocation modulesRoot = module.getProject().getLocation().append("modules");
                ILocation location = module.getModuleLocation().removeRevision().getAbsoluteLocation(modulesRoot).append("export.xml");
                return location;
            }

            @Override
            @Nullable
            public String getTitleOrName() {
                return module.getTitleOrName();
            }

            @Override
            @Nullable
            public String getSpaceTitleOrName() {
                // Uses the containing folder's title, so the document must have a folder.
                return module.getFolder().getTitleOrName();
            }
        };
    }

    @NotNull
    public static IExportData getData(@Nullable final IRichPage page) {
        // A null page yields the project-less adapter.
        if (page == null) {
            return getData((IProject) null);
        }

        return new IExportData() {
            @Override
            @Nullable
            public String getName() {
                return page.getPageName();
            }

            @Override
            @Nullable
            public String getSpace() {
                // The page's space id goes through the same default-space relabeling as a
                // document's folder.
                return getSpaceLabel(page.getSpaceId());
            }

            @Override
            @Nullable
            public IProject getProject() {
                return page.getProject();
            }

            @Override
            @Nullable
            public Date getCreated() {
                return page.getCreated();
            }

            @Override
            @Nullable
            public Date getUpdated() {
                return page.getUpdated();
            }

            @Override
            @Nullable
            public String getUpdatedBy() {
                return getUserName(page.getUpdatedBy());
            }

            @Override
            @Nullable
            public String getAuthor() {
                return getUserName(page.getAuthor());
            }

            @Override
            @Nullable
            public String getRevision() {
                String revision = page.getRevision();
                return revision != null ? revision : getLastRevision((ILocation) page.getValue("location"));
            }

            @Override
            @NotNull
            public List<String> getCustomFields() {
                // Pages expose no custom fields, which matches getCustomFieldValue always
                // returning null.
                return Collections.emptyList();
            }

            @Override
            @Nullable
            public Object getCustomFieldValue(String field) {
                return null;
            }

            @Override
            @Nullable
            public IContextId getContextId() {
                return page.getContextId();
            }

            @Override
            @Nullable
            public ILocation getConfigurationLocation() {
                ILocation location = (ILocation) page.getValue("location");
                // The configuration file sits in the parent of the page's revision-free location.
                // There is none when the page has no location value.
                return location != null ? location.removeRevision().getParentLocation().append("export.xml") : null;
            }

            @Override
            @Nullable
            public String getTitleOrName() {
                return page.getTitleOrName();
            }

            @Override
            @Nullable
            public String getSpaceTitleOrName() {
                return page.getFolder().getTitleOrName();
            }
        };
    }

    @NotNull
    public static IExportData getData(@Nullable final IPlan plan) {
        if (plan == null) {
            // A null plan yields the project-less adapter.
            return getData((IProject) null);
        }

        return new IExportData() {
            @Override
            @Nullable
            public String getName() {
                return plan.getLabel();
            }

            @Override
            @Nullable
            public String getSpace() {
                // Plans report neither a space nor an updater. Their name and title both come from
                // the label.
                return null;
            }

            @Override
            @Nullable
            public IProject getProject() {
                return plan.getProject();
            }

            @Override
            @Nullable
            public Date getCreated() {
                return plan.getCreated();
            }

            @Override
            @Nullable
            public Date getUpdated() {
                return plan.getUpdated();
            }

            @Override
            @Nullable
            public String getUpdatedBy() {
                return null;
            }

            @Override
            @Nullable
            public String getAuthor() {
                return getUserName(plan.getAuthor());
            }

            @Override
            @Nullable
            public String getRevision() {
                String revision = plan.getRevision();
                return revision != null ? revision : getLastRevision((ILocation) plan.getValue("location"));
            }

            @Override
            @NotNull
            public List<String> getCustomFields() {
                return new ArrayList<String>(plan.getCustomFieldsList());
            }

            @Override
            @Nullable
            public Object getCustomFieldValue(String field) {
                return plan.getValue(field);
            }

            @Override
            @Nullable
            public IContextId getContextId() {
                return plan.getContextId();
            }

            @Override
            @Nullable
            public ILocation getConfigurationLocation() {
                ILocation location = (ILocation) plan.getValue("location");
                return location != null ? location.removeRevision().getParentLocation().append("export.xml") : null;
            }

            @Override
            @Nullable
            public String getTitleOrName() {
                return plan.getLabel();
            }

            @Override
            @Nullable
            public String getSpaceTitleOrName() {
                return null;
            }
        };
    }

    @NotNull
    public static IExportData getData(@Nullable final ITestRun testRun) {
        if (testRun == null) {
            // A null test run yields the project-less adapter.
            return getData((IProject) null);
        }

        return new IExportData() {
            @Override
            @Nullable
            public String getName() {
                return testRun.getLabel();
            }

            @Override
            @Nullable
            public String getSpace() {
                // Like plans, test runs have no space and no updater, and both name and title use
                // the label.
                return null;
            }

            @Override
            @Nullable
            public IProject getProject() {
                return testRun.getProject();
            }

            @Override
            @Nullable
            public Date getCreated() {
                return testRun.getCreated();
            }

            @Override
            @Nullable
            public Date getUpdated() {
                return testRun.getUpdated();
            }

            @Override
            @Nullable
            public String getUpdatedBy() {
                return null;
            }

            @Override
            @Nullable
            public String getAuthor() {
                return getUserName(testRun.getAuthor());
            }

            @Override
            @Nullable
            public String getRevision() {
                String revision = testRun.getRevision();
                return revision != null ? revision : getLastRevision((ILocation) testRun.getValue("location"));
            }

            @Override
            @NotNull
            public List<String> getCustomFields() {
                // A fresh list, as for documents and plans, so callers may modify it.
                return new ArrayList<String>(testRun.getCustomFieldsList());
            }

            @Override
            @Nullable
            public Object getCustomFieldValue(String field) {
                return testRun.getValue(field);
            }

            @Override
            @Nullable
            public IContextId getContextId() {
                return testRun.getContextId();
            }

            @Override
            @Nullable
            public ILocation getConfigurationLocation() {
                ILocation location = (ILocation) testRun.getValue("location");
                return location != null ? location.removeRevision().getParentLocation().append("export.xml") : null;
            }

            @Override
            @Nullable
            public String getTitleOrName() {
                return testRun.getLabel();
            }

            @Override
            @Nullable
            public String getSpaceTitleOrName() {
                return null;
            }
        };
    }

    /**
     * Used directly for project exports and as the fallback for every null source. Only the
     * project and its context id carry data, and both are null when the project is null.
     */
    @NotNull
    public static IExportData getData(@Nullable final IProject project) {
        return new IExportData() {
            @Override
            @Nullable
            public String getName() {
                return null;
            }

            @Override
            @Nullable
            public String getSpace() {
                return null;
            }

            @Override
            @Nullable
            public IProject getProject() {
                return project;
            }

            @Override
            @Nullable
            public Date getCreated() {
                return null;
            }

            @Override
            @Nullable
            public Date getUpdated() {
                return null;
            }

            @Override
            @Nullable
            public String getUpdatedBy() {
                return null;
            }

            @Override
            @Nullable
            public String getAuthor() {
                return null;
            }

            @Override
            @Nullable
            public String getRevision() {
                return null;
            }

            @Override
            @NotNull
            public List<String> getCustomFields() {
                return Collections.emptyList();
            }

            @Override
            @Nullable
            public Object getCustomFieldValue(String field) {
                return null;
            }

            @Override
            @Nullable
            public IContextId getContextId() {
                // Guarded because the null-source fallback passes a null project.
                return project != null ? project.getContextId() : null;
            }

            @Override
            @Nullable
            public ILocation getConfigurationLocation() {
                return null;
            }

            @Override
            @Nullable
            public String getTitleOrName() {
                return null;
            }

            @Override
            @Nullable
            public String getSpaceTitleOrName() {
                return null;
            }
        };
    }

    @NotNull
    public static IExportData getData(@NotNull final IUser user) {
        return new IExportData() {
            @Override
            @Nullable
            public String getName() {
                return user.getName();
            }

            @Override
            @Nullable
            public String getTitleOrName() {
                return Localization.getString("navigation.topic.myCydevia");
            }

            @Override
            @Nullable
            public String getSpace() {
                return null;
            }

            @Override
            @Nullable
            public IProject getProject() {
                return null;
            }

            @Override
            @Nullable
            public IContextId getContextId() {
                return null;
            }

            @Override
            @Nullable
            public Date getCreated() {
                return null;
            }

            @Override
            @Nullable
            public Date getUpdated() {
                return null;
            }

            @Override
            @Nullable
            public String getUpdatedBy() {
                return null;
            }

            @Override
            @Nullable
            public String getAuthor() {
                return null;
            }

            @Override
            @Nullable
            public String getRevision() {
                String revision = user.getRevision();
                // Without a stored revision, the user's wiki page repository location supplies the
                // last revision.
                return revision != null ? revision : getLastRevision(new ObjectWithWikiPersistence(user).getWikiPageRepositoryLocation());
            }

            @Override
            @NotNull
            public List<String> getCustomFields() {
                // The user's list is cast and returned directly, without the fresh copy made by
                // the document, plan and test-run adapters.
                return (List) user.getCustomFieldsList();
            }

            @Override
            @Nullable
            public Object getCustomFieldValue(String field) {
                return user.getCustomField(field);
            }

            @Override
            @Nullable
            public ILocation getConfigurationLocation() {
                return null;
            }

            @Override
            @Nullable
            public String getSpaceTitleOrName() {
                return null;
            }
        };
    }
}
