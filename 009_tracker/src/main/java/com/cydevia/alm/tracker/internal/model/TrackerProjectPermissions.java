/*
 * Answers whether the current user may create or read certain objects in a project. It builds a
 * throwaway probe object under the system user, then asks the permission policy whether that
 * instance may be created, or, for reading documents, the probe's own can(). The probes are work
 * items of a given type, documents, wiki pages and rich pages placed in a space. A null space id
 * is mapped to "_default" before a probe is built. createWorkItemOfTypes repeats the single-type
 * check for every type option.
 */
package com.cydevia.alm.tracker.internal.model;

import com.cydevia.alm.tracker.IModuleManager;
import com.cydevia.alm.tracker.model.ILinkRoleOpt;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IRichPage;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.alm.tracker.model.ITrackerProjectPermissions;
import com.cydevia.alm.tracker.model.ITrackerUser;
import com.cydevia.alm.tracker.model.ITypeOpt;
import com.cydevia.alm.tracker.model.IWikiPage;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.persistence.internal.PObjectPermissions;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.base.location.Location;

import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TrackerProjectPermissions extends PObjectPermissions implements ITrackerProjectPermissions {
    
    public TrackerProjectPermissions(@NotNull TrackerProject trackerProject) {
        super(trackerProject);
    }

    @NotNull
    private TrackerProject getTrackerProject() {
        return (TrackerProject)pObject;
    }
    
    @NotNull
    private IWorkItem getTestWorkItem(@NotNull final String typeId) {
        // Resolved before entering the privileged block, so the author set below is the calling
        // user and not the system user.
        final String currentUser = pObject.getDataSvc().getSecurityService().getCurrentUser();
        final ITrackerUser user = getTrackerProject().getTrackerService().getTrackerUser(currentUser);
        return (IWorkItem)pObject.getDataSvc().getSecurityService().doAsSystemUser(new PrivilegedAction<IWorkItem>() {

            @Override
            public IWorkItem run() {
                WorkItem wi = (WorkItem)getTrackerProject().createWorkItem(null);
                IDataObject dao = wi.getData();
                // Type and author are written straight onto the data object, as the raw type id
                // and the user's URI, and then reattached to the work item.
                dao.setValue("type", typeId);
                dao.setValue("author", user.getUri());
                wi.setDao(dao);
                return wi;
            }
        });
    }

    private IModule getTestDocument(@NotNull final String spaceId) {
        return (IModule)pObject.getDataSvc().getSecurityService().doAsSystemUser(new PrivilegedAction<IModule>() {

            @Override
            public IModule run() {
                ITrackerProject project = getTrackerProject();
                IModuleManager moduleManager = project.getTrackerService().getModuleManager();
                IEnumeration wiLinkEnum = project.getDataSvc().getEnumerationForKey("WorkItem", "linkedWorkItems.LIST.role", project.getContextId());
                // The probe document uses the "parent" work item link role, the name "fake", an
                // empty list and a true flag, inside the given space.
                ILinkRoleOpt parentRole = (ILinkRoleOpt)wiLinkEnum.wrapOption("parent");
                return moduleManager.createModule(project, Location.getLocation(spaceId), "fake", Collections.EMPTY_LIST, parentRole, true);
            }
        });
    }

    @NotNull
    private IWikiPage getTestWikiPage(@NotNull final String spaceId) {
        return (IWikiPage)pObject.getDataSvc().getSecurityService().doAsSystemUser(new PrivilegedAction<IWikiPage>() {

            @Override
            public IWikiPage run() {
                ITrackerProject project = getTrackerProject();
                // Like the rich page probe, the wiki page carries project, location and space id,
                // so policies can evaluate it by space.
                IWikiPage page = (IWikiPage)pObject.getDataSvc().createInstance("WikiPage");
                page.setValue("project", project);
                page.setValue("location", Location.getLocation(spaceId));
                page.setValue("spaceId", spaceId);
                return page;
            }
        });
    }

    @NotNull
    private IRichPage getTestRichPage(@NotNull final String spaceId) {
        return (IRichPage)pObject.getDataSvc().getSecurityService().doAsSystemUser(new PrivilegedAction<IRichPage>() {

            @Override
            public IRichPage run() {
                ITrackerProject project = getTrackerProject();
                // The rich page path is set to the space id before the same project and location
                // fields are filled in.
                IRichPage page = project.getTrackerService().getRichPageManager().createRichPage().path(spaceId);
                page.setValue("project", project);
                page.setValue("location", Location.getLocation(spaceId));
                page.setValue("spaceId", spaceId);
                return page;
            }
        });
    }

    @Override
    public boolean createWorkItemOfType(@NotNull String typeId) {
        return policy().canCreateInstance(getTestWorkItem(typeId));
    }

    @Override
    @NotNull
    public Collection<ITypeOpt> createWorkItemOfTypes() {
        // The options are copied into a mutable list so types can be removed while iterating. Each
        // check builds a fresh probe work item. For example, with types A, B and C where only B
        // passes, the result is [B].
        List<ITypeOpt> allTypes = new ArrayList<>(getTrackerProject().getWorkItemTypeEnum().getAllOptions());
        Iterator<ITypeOpt> i = allTypes.iterator();
        while (i.hasNext()) {
            if (!createWorkItemOfType(i.next().getId())) {
                i.remove();
            }
        }
        return allTypes;
    }

    @Override
    public boolean readDocument(@Nullable String spaceId) {
        // Reading is decided by the probe document's own permissions, not by the policy's create
        // check.
        return getTestDocument(spaceId == null ? "_default" : spaceId).can().read();
    }

    @Override
    public boolean createDocument(@Nullable String spaceId) {
        // A null space id becomes "_default", so createDocument(null) checks the default space.
        return policy().canCreateInstance(getTestDocument(spaceId == null ? "_default" : spaceId));
    }

    @Override
    public boolean createWikiPage(@Nullable String spaceId) {
        return policy().canCreateInstance(getTestWikiPage(spaceId == null ? "_default" : spaceId));
    }

    @Override
    public boolean createRichPage(@Nullable String spaceId) {
        return policy().canCreateInstance(getTestRichPage(spaceId == null ? "_default" : spaceId));
    }

}
