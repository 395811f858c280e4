/*
 * Serves the repository access-management screens over RPC by listing repository files and
 * folders, showing the access rules on each one and saving edits to those rules. Each public RPC
 * method runs its work through TransactionalExecuter and converts between client URIs and
 * repository locations with FileOrFolder. getResourcesImpl and loadResource build JSResource rows,
 * and fill reads the group, user, effective and overridden ACL data from IAuthenticationSource.
 * saveResource loads the stored state, compares it with the edited resource and writes back only
 * removed and changed entries. Whether the caller is a global administrator decides if reads run
 * as the system user and whether context prefixes on role ids are hidden or kept.
 */
package com.cydevia.alm.ui.server.model;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.projects.web.server.RolesDataProvider;
import com.cydevia.alm.ui.client.model.RepoAMService;
import com.cydevia.alm.ui.server.rpc.RPCServlet;
import com.cydevia.alm.ui.shared.JSEditorEnum;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.collection.CollectionsUtil;
import com.cydevia.platform.context.IContextService;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.security.AdministrationPermission;
import com.cydevia.platform.security.IPermission;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.service.repository.IRepositoryConnection;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.platform.spi.security.IAuthenticationSource;
import com.cydevia.portal.internal.server.navigation.ProjectTreeProvider;
import com.cydevia.portal.internal.shared.navigation.JSSlave;
import com.cydevia.portal.server.PObjectDataProvider;
import com.cydevia.portal.server.PObjectTableDataProvider;
import com.cydevia.portal.server.TransactionalExecuter;
import com.cydevia.portal.shared.IAccessRightsHolder;
import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.portal.shared.JSResource;
import com.cydevia.portal.shared.JSRole;
import com.cydevia.portal.shared.JSRoleAssignment;
import com.cydevia.portal.shared.JSUser;
import com.cydevia.portal.shared.JSUserAssignment;
import com.cydevia.portal.shared.ListAllowedValues;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.viewers.treetable.JSUIOTableData;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.subterra.base.data.identification.ContextId;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;
import com.cydevia.subterra.index.DoNotFillDateFieldsContext;

import java.security.PrivilegedAction;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds no instance state; the only shared state is the static comparators, field lists and the
 * THREE_DOTS placeholder, while user and effective-user caches are created per call.
 */
public class RepoAMServiceImpl extends RPCServlet implements RepoAMService {
    
    /**
     * Pairs a repository location with a file/folder flag, orders entries for display and converts
     * them to and from the client URI string.
     */
    private static class FileOrFolder implements Comparable<FileOrFolder> {

        @NotNull
        private final ILocation location;
        private final boolean file;
        
        // URI format: access flags '|' file flag '|' repository label followed by the location path
        public static FileOrFolder fromURI(String uri) {
            // With "++-|1|Label/a/b" ix is 3 and lix is 5, so the flag is the char at 4 ('1', a
            // file); with "/" both indexes are -1, the flag stays null and the whole string
            // remains as the path.
            int ix = uri.indexOf('|');
            int lix = uri.lastIndexOf('|');
            Boolean file = ix < lix? '1' == uri.charAt(ix + 1): null;
            uri = uri.substring(lix + 1);
            final String repoLabel = getRepositoryLabel();
            // Removes the display label that toURI puts in front of the path; a label different
            // from the one current when parsing is left in place and becomes part of the path.
            if( uri.startsWith(repoLabel) ) {
                uri = uri.substring(repoLabel.length());
            }
            // Every URI resolves into the "default" repository, whatever label it carried.
            final ILocation loc = Location.getLocationWithRepository("default", uri);
            // Without a flag in the URI the repository itself is asked; doPrivilegedIfAdmin runs
            // the check as the system user only for global administrators.
            if (file == null) {
                file = RepoAMServiceImpl.doPrivilegedIfAdmin(new PrivilegedAction<Boolean>() {
                    @Override
                    @NotNull
                    public Boolean run() {
                        return PlatformContext.getPlatform().lookupService(IRepositoryService.class).getConnection(loc).isFile(loc);
                    }});
            }
            return new FileOrFolder(loc, file);
        }

        @NotNull
        private static String getRepositoryLabel(){
            JSSlave currentSlave = ProjectTreeProvider.getCurrentSlave();
            // Uses the current slave's label plus the localized repository word when there is a
            // slave, otherwise the localized default-repository label, so URIs depend on the
            // caller's navigation context.
            return currentSlave != null ? (currentSlave.label + " " + Localization.getString("definition.repository")) : Localization.getString("definition.defaultRepository");
        }
        
        public FileOrFolder(@NotNull ILocation location, boolean file) {
            super();
            this.location = location;
            this.file = file;
        }

        @Override
        public int compareTo(FileOrFolder other) {
            // Folders sort before files: folder versus file gives 0 - 1 = -1; within the same
            // kind, names compare case-insensitively.
            int c = (file? 1: 0) - (other.file? 1: 0);
            if (c == 0) {
                c = location.getLastComponent().compareToIgnoreCase(other.location.getLastComponent());
            }
            return c;
        }
        
        public String toURI() {
            StringBuilder sb = new StringBuilder();
            // Walks from this location up through each parent and inserts a char at the front each
            // time, so the first char belongs to the topmost location; '+' means the current user
            // passes the read check there, '-' means not.
            for (ILocation parent = location; parent != null; parent = parent.getParentLocation()) {
                sb.insert(0, can(null, parent, false)? '+' : '-');
            }
            // The flag char sits right after the first '|', which is where fromURI reads it back.
            sb.append('|').append(file? '1': '0').append('|');
            sb.append(getRepositoryLabel()).append(location.getLocationPath());
            return sb.toString();
        }
        
        @Override
        public String toString() {
            return toURI();
        }
    }
    
    /**
     * Read-only list view used while saving for non-administrators: project roles get the context
     * prefix added back to their ids, so they match the group ids stored in the ACL.
     */
    static class RolesList extends AbstractList<IAccessRightsHolder> {

        final String prefix;
        private final List<IAccessRightsHolder> inner;
        
        public RolesList(String prefix, List<IAccessRightsHolder> inner) {
            this.prefix = prefix;
            this.inner = inner;
        }
        
        @Override
        public int size() {
            return inner.size();
        }

        @Override
        public IAccessRightsHolder get(int index) {
            // Builds a new wrapper on each get; everything except the id is passed through from
            // the wrapped holder unchanged.
            final IAccessRightsHolder h = inner.get(index);
            return new IAccessRightsHolder() {
                @Override
                public String getUserId() {
                    return h.isProjectRole()? prefix + h.getUserId(): h.getUserId();
                }
                @Override
                public String getPerms() {
                    return h.getPerms();
                }
                @Override
                public boolean isRemoved() {
                    return h.isRemoved();
                }
                @Override
                public boolean isProjectRole() {
                    return h.isProjectRole();
                }
            };
        }
        
    }
    
    @NotNull
    private static final List<String> USER_FIELDS = Arrays.asList("id", "name", "email", "description", "initials");

    @NotNull
    static final List<String> ROLE_FIELDS = Arrays.asList("id");
    
    /**
     * When limitUsers is true, at most this many effective users are loaded per list, and a
     * THREE_DOTS entry follows the shortened list.
     */
    private static final int MAX_USERS_IN_TABLE_CELL = 10;
    
    /**
     * Read once at class load from a system property that defaults to "true"; when set,
     * addEditorInfo offers the complement of each role.
     */
    private static final boolean USE_TILDA_FEATURE_FOR_ROLES = Boolean.valueOf(System.getProperty("com.cydevia.accessmngmt.useTildaFeatureForRoles", "true"));
    private static final boolean USE_TILDA_FEATURE_FOR_USERS = false;
    
    /**
     * Global administrators run the action as the system user so repository reads are not limited
     * by their own ACL; everyone else runs it under their own identity.
     */
    private static <T> T doPrivilegedIfAdmin(PrivilegedAction<T> action) {
        return isGlobalAdmin()? PlatformContext.getPlatform().lookupService(ISecurityService.class).doAsSystemUser(action): action.run();
    }

    @NotNull
    private static final Comparator<IAccessRightsHolder> assComp = new Comparator<IAccessRightsHolder>() {
        @Override
        public int compare(IAccessRightsHolder o1, IAccessRightsHolder o2) {
            String s1 = o1.getUserId();
            String s2 = o2.getUserId();
            if( s1 == null || s2 == null ) {
                return 0;
            }
            boolean n1 = s1.startsWith("~");
            boolean n2 = s2.startsWith("~");
            if( n1 && !n2 ) {
                return 1;
            }
            if( !n1 && n2 ) {
                return -1;
            }
            return s1.compareTo(s2);
        }
    };
    
    @NotNull
    private static final Comparator<JSUser> usersComparator = new Comparator<JSUser>() {
        @Override
        public int compare(JSUser o1, JSUser o2) {
            return o1.getLabel().compareTo(o2.getLabel());
        }
    };
    
    @NotNull
    private static final JSUser THREE_DOTS = new JSUser("...", Collections.EMPTY_MAP);

    static {
        THREE_DOTS.setName("...");
    }

    @NotNull
    private static IContextId getContextId(@NotNull ILocation loc) {
        return ObjectUtils.notNull(getContextId(loc, false));
    }
    
    @Nullable
    private static IContextId getContextId(@NotNull ILocation loc, boolean returnNullIfRoot) {
        IContextService cs = PlatformContext.getPlatform().lookupService(IContextService.class);
        IContextId ctxid = cs.getLocationContext(loc, true).getId();
        // Reports the global context of the same cluster as null, so getAvailableRoles then offers
        // only global roles.
        if( returnNullIfRoot && ContextId.getGlobalContextId(ctxid.getClusterName()).equals(ctxid)) {
            ctxid = null;
        }
        return ctxid;
    }
    
    /**
     * A null user checks the current caller; edit selects the "modify" administration action over
     * "read", checked in the context that owns the location.
     */
    private static boolean can(@Nullable String user, @NotNull ILocation loc, boolean edit) {
        IContextId contextId = getContextId(loc);
        ISecurityService ss = PlatformContext.getPlatform().lookupService(ISecurityService.class);
        IPermission permission = AdministrationPermission.forAction(edit? "modify": "read");
        return user != null ? ss.hasPermission(user, permission, contextId) : ss.hasPermission(permission, contextId);
    }

    public static boolean isGlobalAdmin() {
        // Global administration means modify rights on the root of the default repository; the
        // check is repeated on each call, not cached.
        return can(null, Location.getLocationWithRepository("default", "/"), true);
    }
    
    @NotNull
    private static Collection getContextUsers(@NotNull ILocation loc) {
        IContextId contextId = PlatformContext.getPlatform().lookupService(IContextService.class).getLocationContext(loc, true).getId();
        ISecurityService ss = PlatformContext.getPlatform().lookupService(ISecurityService.class);
        return ss.getUsersWithContextRole(contextId);
    }

    @NotNull
    private static List<FileOrFolder> getSubLocations(@NotNull final ILocation root) {
        // Lists only direct children, querying each one's file flag, and sorts them folders first
        // and then by name.
        return doPrivilegedIfAdmin(new PrivilegedAction<List<FileOrFolder>>() {
            @Override
            @NotNull
            public List<FileOrFolder> run() {
                IRepositoryConnection rc = PlatformContext.getPlatform().lookupService(IRepositoryService.class).getConnection(root); 
                List<FileOrFolder> result = new ArrayList<>();
                for( ILocation loc : rc.getSubLocations(root, false) ) {
                    result.add( new FileOrFolder(loc, rc.isFile(loc)) );
                }
                Collections.sort(result);
                return result;
            }});
    }
    
    @NotNull
    private static JSUIOTableData getResourcesImpl(@Nullable IScope scope, @Nullable String parent, int visibleRowsCount, boolean includeParent) {
        JSUIOTableData result = new JSUIOTableData();
        List<FileOrFolder> resources = new ArrayList<>();
        IContextService cs = PlatformContext.getPlatform().lookupService(IContextService.class);
        FileOrFolder root;
        if( parent != null && parent.length() > 0 ) {
            root = FileOrFolder.fromURI(parent);
        } else if( scope != null && scope.getProjectId() != null ) {
            root = new FileOrFolder(ObjectUtils.notNull(cs.getContextforId(RolesDataProvider.scopeToContextId(scope)).getLocation()), false);
        } else {
            root = FileOrFolder.fromURI("/");
        }
        result.moduleRevision = root.toURI();
        if (includeParent) {
            // includeParent makes the root itself the first row, ahead of its children.
            resources.add(0, root);
        }
        resources.addAll(getSubLocations(root.location));
        @SuppressWarnings("unchecked")
        Map<String, List<String>>[] effRef = createEffCacheImpl(resources);
        Map<String, JSUser> userCache = new HashMap<>();
        visibleRowsCount = resources.size();
        ArrayList<IJSUIObject> fullLoadedItems = new ArrayList<>(visibleRowsCount);
        for (int i=0; i<visibleRowsCount; ++i) {
            FileOrFolder fof = resources.get(i);
            // Rows are filled with limitUsers true and forForm false, so no editor info is
            // attached and the assignment fields end up read-only.
            JSResource jsResource = loadResource(fof, true, true, false, effRef, userCache);
            // Swaps field values for their rendered forms before the row goes to the client.
            PObjectTableDataProvider.replaceWithRenderedValues(jsResource, true, null, false);
            fullLoadedItems.add(jsResource);
        }
        result.fullLoadedItems = fullLoadedItems;
        ArrayList<String> remainingItemUris = new ArrayList<>();
        for( int i=visibleRowsCount; i<resources.size(); ++i ) {
            FileOrFolder fof = resources.get(i);
            remainingItemUris.add(fof.location.getLocationPath());
        }
        result.remainingItemUris = remainingItemUris;
        return result;
    }

    @NotNull
    private static JSResource loadResource(@NotNull FileOrFolder fof, boolean fill, boolean limitUsers, boolean forForm, @Nullable Map<String, List<String>>[] effRef, @Nullable Map<String, JSUser> userCache) {
        JSResource result = new JSResource();
        String name = fof.location.getLastComponent();
        // The repository root has no last component and is shown as "/".
        if (name == null) {
            name = "/";
        }
        result.setName(name);
        result.setUri(fof.toURI());
        result.setFullPath(fof.location.getLocationPath());
        // Stored as the string "true" or "false", true for folders.
        result.setFolder(String.valueOf(!fof.file));
        if (fill) {
            // A null user cache is replaced with the CollectionsUtil map so loadUserById always
            // has a map to work with.
            fill(fof.location, result, limitUsers, forForm, effRef, userCache != null ? userCache : CollectionsUtil.WRITABLE_EMPTY_MAP);
        }
        // Derived fields are always read-only, whether or not the resource was filled.
        result.setReadOnly("name");
        result.setReadOnly("fullPath");
        result.setReadOnly("permissionsInheritedFrom");
        result.setReadOnly("usersAndRolesWithReadAndWritePermission");
        result.setReadOnly("usersAndRolesWithReadPermission");
        return result;
    }
    
    /**
     * Fills the resource with where its ACL comes from, its direct role and user assignments,
     * optional effective users, subfolders that override it, and either editor choices or
     * read-only markers.
     */
    private static void fill(@NotNull ILocation origloc, @NotNull JSResource result, boolean limitUsers, boolean forForm, @Nullable Map<String, List<String>>[] effRef, @NotNull Map<String, JSUser> userCache) {
        IProjectService projectService = PlatformContext.getPlatform().lookupService(IProjectService.class);
        IAuthenticationSource authSource = PlatformContext.getPlatform().lookupService(IAuthenticationSource.class);
        
        ILocation from = null;
        // Stops at the first location, starting with origloc itself, that has its own ACL; "."
        // then means its own, otherwise the ancestor's path is recorded.
        for( ILocation loc = origloc; from == null && loc != null; loc = loc.getParentLocation() ) {
            if( authSource.hasACL(loc.getLocationPath()) ) {
                from = loc;
            }
        }
        if( from != null ) {
            result.setPermsInheritedFrom(from.equals(origloc)? ".": from.getLocationPath());
        }
        
        ArrayList<JSRoleAssignment> rass = new ArrayList<>();
        // Maps each group id to its permission string for this exact path.
        Map<String, String> rr = authSource.getGroupACLRights(origloc.getLocationPath());
        for( Map.Entry<String, String> e : rr.entrySet() ) {
            String groupId = e.getKey();
            String perms = e.getValue();
            JSRole role = RolesDataProvider.loadRole(groupId, null, ROLE_FIELDS, true, false);
            JSRoleAssignment ra = new JSRoleAssignment(role, perms);
            rass.add(ra);
        }
        boolean isGlobalAdmin = isGlobalAdmin();
        // Non-administrators see project role ids without the context prefix, for example
        // "proj-dev" becomes "dev" in context "proj"; saveResource adds it back through RolesList.
        if( !isGlobalAdmin ) {
            transformRolesAssignment(origloc, rass);
        }
        
        result.setRolesAssignment(rass);
        
        ArrayList<JSUserAssignment> uass = new ArrayList<>();
        Map<String, String> ur = authSource.getUserACLRights(origloc.getLocationPath());
        for( Map.Entry<String, String> e : ur.entrySet() ) {
            String userId = e.getKey();
            String perms = e.getValue();
            JSUser user = loadUserById(projectService, userId, userCache, null); 
            JSUserAssignment ua = new JSUserAssignment(user, perms);
            uass.add(ua);
        }
        
        result.setUsersAssignment(uass);
        
        String origpath = origloc.getLocationPath();
        // Collects the ids that are named directly or otherwise known: assigned users, all project
        // users, each assigned role as "@" plus its id, and the members of those roles; effective
        // entries outside this set are loaded with italic true.
        if( forForm ) {
            Set<String> allUsersAndRoles = new HashSet<>(ur.size() + rr.size());
            allUsersAndRoles.addAll(ur.keySet());
            addNotPasswdUsers(projectService, allUsersAndRoles);
            for( String role : rr.keySet() ) {
                allUsersAndRoles.add( "@" + role );
                allUsersAndRoles.addAll(authSource.getUsersForGlobalRole(role));
            }
            
            // Uses the shared cache when given, else queries this one path; the lookup with the
            // true flag fills the read-write list, the one with false the read-only list.
            List<String> effRW = effRef != null? (effRef[0].get(origpath)): (List<String>) authSource.getEffectiveGroupsAndUsers(Collections.singletonList(origpath), true).get(origpath);
            // With 25 effective entries and limitUsers set, s is 10, so ten users are loaded and
            // THREE_DOTS is appended after sorting.
            int s = limitUsers? Math.min(effRW.size(), MAX_USERS_IN_TABLE_CELL): effRW.size();
            ArrayList<JSUser> effectiveReadAndWriteUsers = new ArrayList<>(s);
            for( int i = 0; i < s; ++i ) {
                String userId = effRW.get(i);
                // italic true turns the user into an unresolvable entry labelled with its id,
                // marking it as not directly assigned.
                effectiveReadAndWriteUsers.add(loadUserById(projectService, userId, userCache, !allUsersAndRoles.contains(userId)));
            }
            if( !isGlobalAdmin ) {
                transformEffUsers(origloc, effectiveReadAndWriteUsers);
            }
            // Sorting before the placeholder is added keeps "..." at the end.
            Collections.sort(effectiveReadAndWriteUsers, usersComparator);
            if( s < effRW.size() ) {
                effectiveReadAndWriteUsers.add(THREE_DOTS);
            }
            result.setEffectiveRWUsers(effectiveReadAndWriteUsers);
            
            List<String> effR = effRef != null? (effRef[1].get(origpath)): (List<String>) authSource.getEffectiveGroupsAndUsers(Collections.singletonList(origpath), false).get(origpath);
            s = limitUsers? Math.min(effR.size(), MAX_USERS_IN_TABLE_CELL): effR.size();
            ArrayList<JSUser> effectiveReadUsers = new ArrayList<>(s);
            for( int i = 0; i < s; ++i ) {
                String userId = effR.get(i);
                effectiveReadUsers.add(loadUserById(projectService, userId, userCache, !allUsersAndRoles.contains(userId)));
            }
            if( !isGlobalAdmin ) {
                transformEffUsers(origloc, effectiveReadUsers);
            }
            Collections.sort(effectiveReadUsers, usersComparator);
            if( s < effR.size() ) {
                effectiveReadAndWriteUsers.add(THREE_DOTS);
            }
            result.setEffectiveRUsers(effectiveReadUsers);
            
        }
        // Overridden subfolders are loaded without ACL data, giving only name, URI, path and
        // folder flag.
        List<String> overr = authSource.getOverridenPaths(origpath);
        ArrayList<JSResource> overriden = new ArrayList<>(overr.size());
        for( String path : overr ) {
            overriden.add(loadResource(FileOrFolder.fromURI(path), false, true, false, effRef, userCache));
        }
        result.setOverridenInSubfolders(overriden);
        // Editor choices are added only for form loads where the caller may modify administration
        // here; in all other cases both assignment lists are locked and the resource is marked as
        // not modifiable.
        if (forForm && can(null, origloc, true)) {
            addEditorInfo(origloc, result, projectService, authSource, userCache);
        } else {
            result.setReadOnly("rolesAssignment");
            result.setReadOnly("usersAssignment");
            result.setCannotModify();
        }
    }

    @Nullable
    @SneakyThrows
    public static JSUser loadUserById(@NotNull IProjectService projectService, @NotNull String id, @NotNull Map<String, JSUser> cache, @Nullable Boolean italic) {
        JSUser user = italic == null ? cache.get(id) : null;
        boolean negated = id.startsWith("~");
        if( user == null ) {
            // A leading '~' is stripped for the lookup and added back to the loaded fields by
            // loadUserByIdInternal.
            IUser u = projectService.getUser(negated ? id.substring(1) : id);
            if (u == null) {
                return null;
            }
            // The try-with-resources closes the context even if loading fails; SneakyThrows lets
            // any checked exception from it pass unchecked.
            try (DoNotFillDateFieldsContext context = new DoNotFillDateFieldsContext() ) {
               user = loadUserByIdInternal( u, negated, italic);
            }
                
            if( italic == null ) {
                cache.put(id, user);
            }
        }
        return user;
    }
    
    @NotNull
    private static JSUser loadUserByIdInternal( @NotNull IUser u, boolean negated, @Nullable Boolean italic) {
        // Loads the user's data object by URI with only USER_FIELDS.
        JSUser us = (JSUser) PObjectDataProvider.loadInstance(u.getUri().toString(), USER_FIELDS, null, null, true, true, null);
        // Each of id, name and unresolvable label that is non-null gets the '~' prefix, so the
        // negated entry reads differently from the plain user.
        if( negated ) {
            if( us.getId() != null ) {
                us.setId( "~" + us.getId() );
            }
            if( us.getName() != null ) {
                us.setName( "~" + us.getName() );
            }
            if( us.getUnresolvableLabel() != null ) {
                us.setUnresolvableLabel( "~" + us.getUnresolvableLabel() );
            }
        }
        // italic true makes a resolvable user unresolvable, labelled with its id; false reverses
        // this by restoring the id from the label.
        if( italic != null ) {
            if( italic && !us.isUnresolvable() ) {
                us.setUnresolvableLabel(us.getId());
                us.setUnresolvable(true);
            } else if( !italic && us.isUnresolvable() ) {
                us.setId(us.getUnresolvableLabel());
                us.setUnresolvable(false);
            }
        }
        return us;
    }
    
    @NotNull
    private static Map<String, List<String>>[] createEffCache(@NotNull List<String> paths) {
        List<FileOrFolder> fofs = new ArrayList<>(paths.size());
        for( String path : paths ) {
            fofs.add(FileOrFolder.fromURI(path));
        }
        return createEffCacheImpl(fofs);
    }
    
    @NotNull
    private static Map<String, List<String>>[] createEffCacheImpl(@NotNull List<FileOrFolder> fofs) {
        IAuthenticationSource authSource = PlatformContext.getPlatform().lookupService(IAuthenticationSource.class);
        List<String> paths = new ArrayList<>(fofs.size());
        for( FileOrFolder fof : fofs ) {
            paths.add(fof.location.getLocationPath());
        }
        // Index 0 holds the lists for the true flag and index 1 for false, matching how fill reads
        // effRef[0] for read-write and effRef[1] for read-only.
        return new Map[] {
                authSource.getEffectiveGroupsAndUsers(paths, true),
                authSource.getEffectiveGroupsAndUsers(paths, false)
        };
    }
    
    /**
     * Rewrites role ids in place, removing the "<context name>-" prefix where present and leaving
     * other ids as they are.
     */
    private static void transformRolesAssignment(@NotNull ILocation loc, @NotNull ArrayList<JSRoleAssignment> asss) {
        String prefix = getContextId(loc).getContextName() + "-";
        for (JSRoleAssignment ass : asss) {
            String id = ass.role.getId();
            if (id.startsWith(prefix)) {
                ass.role.setId(id.substring(prefix.length()));
            }
        }
    }

    private static void transformEffUsers(@NotNull ILocation loc, @NotNull ArrayList<JSUser> uss) {
        // Effective entries carry roles as "@" plus the id, so "@proj-dev" becomes "@dev";
        // resolvable users are matched by id, unresolvable ones by their label.
        String prefix = "@" + getContextId(loc).getContextName() + "-";
        for (JSUser us : uss) {
            String id = us.getId();
            if( id != null ) {
                if (id.startsWith(prefix)) {
                    us.setId("@" + id.substring(prefix.length()));
                }
                continue;
            }
            id = us.getUnresolvableLabel();
            if (id.startsWith(prefix)) {
                us.setUnresolvableLabel("@" + id.substring(prefix.length()));
            }
        }
    }
    
    @NotNull
    public static Set<String> getAvailableRoles(@Nullable IContextId ctxId, boolean addPrefix) {
        ISecurityService ss = PlatformContext.getPlatform().lookupService(ISecurityService.class);
        Set<String> allroles = new LinkedHashSet<>();
        allroles.addAll(ss.getGlobalRoles());
        if( ctxId != null ) {
            List roles = new ArrayList(ss.getContextRoles(ctxId));
            String prefix = ctxId.getContextName() + "-";
            boolean isGlobalAdmin = isGlobalAdmin();
            for(ListIterator i = roles.listIterator(); i.hasNext(); ) {
                String role = (String) i.next();
                String roleWithPrefix = prefix + role;
                if( isGlobalAdmin && addPrefix ) {
                    i.set(roleWithPrefix);
                }
            }
            allroles.addAll(roles);
        }
        return allroles;
    }
    
    /**
     * Iterates over a copy because roles is changed in the loop; "dev" adds "~dev", "~dev" adds
     * "dev", and "*" is skipped, so "~*" is never created here.
     */
    private static void addComplementRoles(@NotNull Set<String> roles) {
        Set<String> tmp = new LinkedHashSet<>(roles);
        for( String role : tmp ) {
            if( "*".equals(role) ) {
                continue;
            } else if( !role.startsWith("~") ) {
                roles.add("~" + role);
            } else {
                roles.add(role.substring(1));
            }
        }
    }
    
    /**
     * Sets the list editors and allowed values for both assignment fields: roles from the context
     * plus current assignments, users from all users for administrators or from the context for
     * others.
     */
    private static void addEditorInfo(@NotNull ILocation origloc, @NotNull JSResource result, @NotNull IProjectService projectService, @NotNull IAuthenticationSource authSource, @NotNull Map<String, JSUser> cache) {
        result.setEditorEnum("rolesAssignment", JSEditorEnum.JSRoleAssignmentListEditor);
        IContextId ctxid = getContextId(origloc, true);
        Set<String> allroles = getAvailableRoles(ctxid, true);
        
        // Currently assigned ids are added so existing entries stay selectable even when they are
        // not among the available roles.
        for( JSRoleAssignment ras : result.getRolesAssignment() ) {
            allroles.add(ras.getUserId());
        }
        
        if( !allroles.contains("*") ) {
            allroles.add("*");
        }
        
        // This removal runs after the assigned ids were added, so non-administrators never get "*"
        // offered, even when it is assigned.
        if( !isGlobalAdmin() ) {
            allroles.remove("*");
        }
        
        if( USE_TILDA_FEATURE_FOR_ROLES ) {
            addComplementRoles(allroles);
        }
        
        ArrayList<JSRoleAssignment> rss = new ArrayList<>(allroles.size());
        for( final String id : allroles ) {
            // Each choice is offered with "r" as its starting permission.
            JSRoleAssignment jsra = new JSRoleAssignment(RolesDataProvider.loadRole(id, null, ROLE_FIELDS, true, false), "r");
            rss.add(jsra);
        }
        
        result.setAllowedValues("rolesAssignment", new ListAllowedValues(rss));
        
        result.setEditorEnum("usersAssignment", JSEditorEnum.JSUserAssignmentListEditor);
        
        Set<String> allusers;
        if (isGlobalAdmin()) {
            // Administrators choose from every user known to the authentication source plus every
            // project user.
            allusers = new LinkedHashSet<>(authSource.getAllUsers());
            addNotPasswdUsers(projectService, allusers);
        } else {
            allusers = new LinkedHashSet(getContextUsers(origloc));
        }
        for (JSUserAssignment uas : result.getUsersAssignment()) {
            allusers.add(uas.getUserId());
        }
        ArrayList<JSUserAssignment> ass = new ArrayList<>(allusers.size());
        for( String id : allusers ) {
            // These loads use the shared cache, since italic is null.
            JSUserAssignment jsua = new JSUserAssignment(loadUserById(projectService, id, cache, null), "r");
            ass.add(jsua);
        }
        // assComp puts entries starting with '~' after the others.
        Collections.sort(ass, assComp);
        result.setAllowedValues("usersAssignment", new ListAllowedValues(ass));
    }

    private static void addNotPasswdUsers(@NotNull IProjectService projectService, @NotNull Set<String> users) {
        // Adds the id of every user returned by getUsers to the given set; duplicates collapse
        // because it is a set.
        IPObjectList u = projectService.getUsers(); 
        for(Iterator i = u.iterator(); i.hasNext(); ) {
            String userId = ((IUser)i.next()).getId();
            users.add(userId);
        }
    }
    
    @NotNull
    private static JSResource saveResource(@NotNull JSResource resource) {
        IAuthenticationSource authSource = PlatformContext.getPlatform().lookupService(IAuthenticationSource.class);
        FileOrFolder fof = FileOrFolder.fromURI(resource.getUri());
        String path = fof.location.getLocationPath();
        // Loads the stored state with forForm false, which gives just the direct assignments the
        // diff needs.
        JSResource old = loadResource(fof, true, true, false, null, null);
        boolean isGlobalAdmin = isGlobalAdmin();
        IContextId ctxid = getContextId(fof.location);
        String prefix = ctxid.getContextName() + "-";
        
        List oldRoles = old.getRolesAssignment();
        // Non-administrators were shown role ids without the prefix, so both old and new lists are
        // wrapped to compare under full group ids.
        if( oldRoles != null && !isGlobalAdmin ) {
            oldRoles = new RolesList(prefix, oldRoles);
        }
        Map<String, String> oldRolesPerms = getPermissionsMap(oldRoles);
        List newRoles = resource.getRolesAssignment();
        if( newRoles != null && !isGlobalAdmin ) {
            newRoles = new RolesList(prefix, newRoles);
        }
        Map<String, String> newRolesPerms = getPermissionsMap(newRoles);
        // A null role list on either side skips role changes entirely.
        if (oldRolesPerms != null && newRolesPerms != null) {
            // With old {a:r, b:rw} and new {b:r, c:r}, removed is {a}, added is {c} and changed
            // starts as {b}; b stays because rw differs from r, so the final changed set is {b,
            // c}.
            Set<String> removedKeys = new LinkedHashSet(oldRolesPerms.keySet());
            removedKeys.removeAll(newRolesPerms.keySet());
            Set<String> addedKeys = new LinkedHashSet(newRolesPerms.keySet());
            addedKeys.removeAll(oldRolesPerms.keySet());
            Set<String> changedKeys = new LinkedHashSet(newRolesPerms.keySet());
            changedKeys.retainAll(oldRolesPerms.keySet());
            for (Iterator<String> i = changedKeys.iterator(); i.hasNext();) {
                String key = i.next();
                if (oldRolesPerms.get(key).equals(newRolesPerms.get(key))) {
                    i.remove();
                }
            }
            changedKeys.addAll(addedKeys);
            for (String key : removedKeys) {
                // "*" and "~*" are stored as user ACL entries, even though they appear in the role
                // list.
                if ("*".equals(key) || "~*".equals(key)) {
                    authSource.delUserACL(path, key);
                } else {
                    authSource.delGroupACL(path, key);
                }
            }
            for (String key : changedKeys) {
                if( "*".equals(key) || "~*".equals(key) ) {
                    authSource.setUserACL(path, key, newRolesPerms.get(key));
                } else {
                    authSource.setGroupACL(path, key, newRolesPerms.get(key));
                }
            }
        }
        Map<String, String> oldUsersPerms = getPermissionsMap(old.getUsersAssignment());
        Map<String, String> newUsersPerms = getPermissionsMap(resource.getUsersAssignment());
        if (oldUsersPerms != null && newUsersPerms != null) {
            Set<String> removedKeys = new LinkedHashSet(oldUsersPerms.keySet());
            removedKeys.removeAll(newUsersPerms.keySet());
            Set<String> addedKeys = new LinkedHashSet(newUsersPerms.keySet());
            addedKeys.removeAll(oldUsersPerms.keySet());
            // Starts from the old keys kept in the new ones, which gives the same set as the role
            // branch above.
            Set<String> changedKeys = new LinkedHashSet(oldUsersPerms.keySet());
            changedKeys.retainAll(newUsersPerms.keySet());
            for (Iterator<String> i = changedKeys.iterator(); i.hasNext();) {
                String key = i.next();
                if (oldUsersPerms.get(key).equals(newUsersPerms.get(key))) {
                    i.remove();
                }
            }
            changedKeys.addAll(addedKeys);
            for (String key : removedKeys) {
                authSource.delUserACL(path, key);
            }
            for (String key : changedKeys) {
                authSource.setUserACL(path, key, newUsersPerms.get(key));
            }
        }
        // Returns the fresh stored state with unlimited effective lists and editor info.
        return loadResource(fof, true, false, true, null, null);
    }
    
    @Nullable
    private static Map<String, String> getPermissionsMap(@Nullable List holders) {
        if (holders == null) {
            return null;
        }
        Map<String, String> result = new HashMap<>();
        IAccessRightsHolder h;
        String id, perms;
        for (int i=0, s=holders.size(); i<s; ++i) {
            h = (IAccessRightsHolder) holders.get(i);
            id = h.getUserId();
            perms = h.getPerms();
            if (id != null && perms != null) {
                if( !h.isRemoved() ) {
                    result.put(id, perms);
                }
            }
        }
        return result;
    }
    
    @Override
    public JSUIOTableData getResources(final IScope scope, final String parent, final ArrayList<String> fieldIds, final int visibleRowsCount, final boolean includeParent) {
        return new TransactionalExecuter<JSUIOTableData>() {
            @Override
            public JSUIOTableData executeImpl() {
                return getResourcesImpl(scope, parent, visibleRowsCount, includeParent);
            }
        }.execute();
    }
    
    @Override
    public JSResource loadResource(final String id, final IScope scope, final ArrayList<String> fieldIds, final boolean readOnly, final boolean addLabels) {
        return new TransactionalExecuter<JSResource>() {
            @Override
            public JSResource executeImpl() {
                return loadResource(FileOrFolder.fromURI(id), true, false, true, null, null);
            }
        }.execute();
    }
    
    @Override
    public ArrayList<IJSUIObject> loadResources(final IScope scope, final ArrayList<String> uris, ArrayList<String> fieldIds, final boolean readOnly) {
        return new TransactionalExecuter<ArrayList<IJSUIObject>>() {
            @Override
            public ArrayList<IJSUIObject> executeImpl() {
                @SuppressWarnings("unchecked")
                Map<String, List<String>>[] effRef = createEffCache(uris);
                Map<String, JSUser> userCache = new HashMap<>();
                ArrayList<IJSUIObject> resources = new ArrayList<>(uris.size());
                for (int i=0; i<uris.size(); ++i) {
                    resources.add(loadResource(FileOrFolder.fromURI(uris.get(i)), true, true, false, effRef, userCache));
                }
                return resources;
            }
        }.execute();
    }
    
    @Override
    public JSResource save(final JSResource resource) {
        return new TransactionalExecuter<JSResource>() {
            @Override
            public JSResource executeImpl() {
                return saveResource(resource);
            }
        }.execute();
    }
    
}
