/*
 * Serves the permissions administration screen over RPC: it builds a permission tree for a
 * context, turns each node into a client JSPerm with role assignments and editor hints, and writes
 * grants and custom sets back. Each public method except canModifyPerms runs its work inside a
 * TransactionalExecuter and converts the client scope with toContextId. getFullTree builds the
 * tree from PermissionsTreeProvider, adds nodes for stored custom sets and per-field work item
 * permissions, and loadPerm walks it recursively, calling fill on each node. Saving goes through
 * PermsPersistence and then reloads the node, so the client gets its stored state back. The three
 * static services are looked up once when the class loads and are shared by all calls.
 */
package com.cydevia.alm.ui.server.model;

import com.cydevia.alm.administration.web.server.security.IAdministrationPolicy;
import com.cydevia.alm.projects.web.server.RolesDataProvider;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.ui.client.model.CustomSetSaveData;
import com.cydevia.alm.ui.client.model.IPermsService;
import com.cydevia.alm.ui.server.rpc.RPCServlet;
import com.cydevia.alm.ui.shared.JSEditorEnum;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.internal.security.ContextPermissionAssignments;
import com.cydevia.platform.internal.security.CustomSet;
import com.cydevia.platform.internal.security.CustomSetNode;
import com.cydevia.platform.internal.security.PerFieldPermissionNode;
import com.cydevia.platform.internal.security.PermissionAssignment;
import com.cydevia.platform.internal.security.PermissionsTreeProvider;
import com.cydevia.platform.internal.security.PermsNode;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.platform.security.AdministrationPermission;
import com.cydevia.platform.security.IPermission;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.portal.server.TransactionalExecuter;
import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.portal.shared.JSPerm;
import com.cydevia.portal.shared.JSPermRoleAssignment;
import com.cydevia.portal.shared.JSRole;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.viewers.treetable.JSUIOTableData;
import com.cydevia.subterra.base.data.identification.ContextId;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.xml.sax.SAXException;

public class PermsServiceImpl extends RPCServlet implements IPermsService {

    private static final long serialVersionUID = -8636552688339584640L;

    /**
     * Delimiter of the role query string, which holds role ids followed by a trailing selected
     * index, e.g. "admin,user,0".
     */
    private static final String SEPARATOR = ",";
    /**
     * Used by loadPerm to tell the client whether the current context may be modified.
     */
    private static final IAdministrationPolicy administrationPolicy = (IAdministrationPolicy)PlatformContext.getPlatform().lookupService(IAdministrationPolicy.class);
    
    /**
     * Answers the administration permission checks in can and canModifyPerms.
     */
    @NotNull
    private static ISecurityService ss = (ISecurityService)PlatformContext.getPlatform().lookupService(ISecurityService.class);
    
    /**
     * Used only by validateQuery, to resolve a prototype and run a trial search.
     */
    @NotNull
    private static ITrackerService trackerService = (ITrackerService)PlatformContext.getPlatform().lookupService(ITrackerService.class);

    /**
     * A null scope, an unmapped scope or the bare global context all become the "default" global
     * context, so every caller works with a concrete context id.
     */
    @NotNull
    private static IContextId toContextId(@Nullable final IScope scope) {
        IContextId contextId = RolesDataProvider.scopeToContextId(scope);
        if (null == contextId || ContextId.getGlobalContextId().equals(contextId)) {
            contextId = ContextId.getGlobalContextId("default");
        }
        return contextId;
    }

    /**
     * Accepts both forms of the global context, because toContextId returns the "default" form
     * while other callers may pass the bare one.
     */
    private static boolean isGlobalContext(@NotNull final IContextId contextId) {
        return ContextId.getGlobalContextId().equals(contextId) || ContextId.getGlobalContextId("default").equals(contextId);
    }

    /**
     * Passes false as the second argument of RepoAMServiceImpl.getAvailableRoles; the result feeds
     * both the default query and the role list in fill.
     */
    @NotNull
    private static Set<String> getAvailableRoles(@NotNull final IContextId contextId) {
        return RepoAMServiceImpl.getAvailableRoles(contextId, false);
    }

    /**
     * Writes each role id followed by a comma, then a trailing number. With selected null, the
     * first role of the set is taken as selected, and a selected role missing from the set is
     * added to the caller's set, so it shows up in the string.
     */
    @NotNull
    private static String makeQuery(@NotNull final Set<String> roles, @Nullable final String selected) {
        String lclSelected = selected;
        if (null == lclSelected && !roles.isEmpty()) {
            lclSelected = roles.iterator().next();
        }
        if (null != lclSelected && !roles.contains(lclSelected)) {
            roles.add(lclSelected);
        }
        StringBuilder sb = new StringBuilder();
        int selectedIx = 0;
        int i = 0;
        for (String item : roles) {
            sb.append(item);
            sb.append(SEPARATOR);
            if (null != lclSelected && lclSelected.equals(item)) {
                selectedIx = i;
            }
        }
        sb.append(selectedIx);
        return sb.toString();
    }

    /**
     * Builds one table row per top-level node of the tree, each loaded with its whole subtree. The
     * role picked by the query limits the role assignments that fill computes.
     */
    @NotNull
    private static JSUIOTableData getPermsImpl(@NotNull final IContextId contextId, @Nullable String query, int visibleRowsCount, boolean forForm) {
        JSUIOTableData result = new JSUIOTableData();
        // Without a query the default is built from all available roles, with the first role
        // selected.
        if (null == query || 0 == query.length()) {
            query = makeQuery(getAvailableRoles(contextId), null);
        }
        // The query goes back to the client in moduleRevision, so the client can send the same
        // role selection on its next call.
        result.moduleRevision = query;
        List<JSPerm> perms = new ArrayList<JSPerm>();
        PermsPersistence permsPersistence = new PermsPersistence(contextId);
        PermsNode root = getFullTree(permsPersistence);
        String role = null;
        // The last part is an index into the parts: "admin,user,1" splits into
        // ["admin","user","1"] and selects "user". A query without a comma leaves role null, and
        // then fill lists every role.
        if (query.contains(SEPARATOR)) {
            String[] queryParts = query.split(SEPARATOR);
            int selectedIndex = Integer.parseInt(queryParts[queryParts.length - 1]);
            role = queryParts[selectedIndex];
        }
        // Assignments are read once here and passed down through the recursion, not read again for
        // each node.
        ContextPermissionAssignments assignments = permsPersistence.getAllAssignments();
        // The root itself becomes no row; only its direct children are loaded, with fill and the
        // form flag passed on.
        for (PermsNode pn : root.getChildren()) {
            perms.add(loadPerm(permsPersistence, pn, true, forForm, assignments, role));
        }

        // The caller's visibleRowsCount is overwritten with the row count, so every row goes into
        // fullLoadedItems.
        visibleRowsCount = perms.size();
        ArrayList<IJSUIObject> fullLoadedItems = new ArrayList<IJSUIObject>(visibleRowsCount);
        fullLoadedItems.addAll(perms);
        result.fullLoadedItems = fullLoadedItems;
        ArrayList<String> remainingItemUris = new ArrayList<String>();
        for (int i = visibleRowsCount; i < perms.size(); ++i) {
            JSPerm perm = perms.get(i);
            remainingItemUris.add(perm.getUri());
        }
        result.remainingItemUris = remainingItemUris;
        return result;
    }

    /**
     * Builds a fresh tree and finds the node by id, so an unknown id gives null. It passes no role
     * filter, so fill lists all roles.
     */
    @Nullable
    private static JSPerm loadPerm(@NotNull final PermsPersistence permsPersistence, @NotNull final String id, boolean fill, boolean forForm) {
        PermsNode pn = findNode(getFullTree(permsPersistence), id);
        return loadPerm(permsPersistence, pn, fill, forForm, permsPersistence.getAllAssignments(), null);
    }

    /**
     * Copies the node's data into a JSPerm, lets fill add role and editor data, then loads the
     * children the same way.
     */
    @Nullable
    private static JSPerm loadPerm(@NotNull final PermsPersistence permsPersistence, @Nullable final PermsNode pn, boolean fill, boolean forForm,
            @Nullable ContextPermissionAssignments assignments, @Nullable final String forRole) {
        if (null == pn) {
            return null;
        }
        JSPerm perm = new JSPerm();
        perm.setUri(pn.getId());
        perm.setId(pn.getId());
        perm.setLabel(pn.getLabel());
        perm.setDescription(pn.getDescription());
        perm.setCanBeSet(pn.isPermission());
        // Permission nodes and static nodes have a fixed label and query. Other nodes are custom
        // sets, whose label, query and prototype the client must fill in.
        if (pn.isPermission() || pn.isStaticNode()) {
            perm.setReadOnly("label");
            perm.setReadOnly("query");
        } else {
            // special attributes: description keeps here the definition of the
            // custom set
            perm.setCustomSet(pn.getDescription());
            perm.setQuery(pn.getQuery());
            perm.setRequired("query");
            perm.setTitle(pn.getLabel());
            perm.setRequired("title");
            perm.setPrototype(pn.getPrototype());
        }
        if (fill) {
            fill(permsPersistence, pn, perm, forForm, assignments, forRole);
        }
        // This runs after fill because fill can record, on a per-field node, which roles may not
        // change it, and that map is sent here.
        if (pn instanceof PerFieldPermissionNode) {
            perm.setIsFieldPermissionNode(true);
            perm.setCanModifyByRoleMap(((PerFieldPermissionNode)pn).getCanModifyPermByRoleMap());
        }
        
        // Checked once per node against the node's context, so every node in a tree gets the same
        // value.
        perm.hasModifyPermission = administrationPolicy.canModify(permsPersistence.getContextId());
        perm.setReadOnly("id");
        perm.setReadOnly("canBeSet");
        perm.setReadOnly("description");
        List<PermsNode> ch = pn.getChildren();
        List<PermsNode> perFieldNodes = new ArrayList<PermsNode>();
        ArrayList<JSPerm> children = new ArrayList<JSPerm>(ch.size());
        // In form mode, children reserved for dynamic roles are left out together with their whole
        // subtree.
        for (PermsNode child : ch) {
            if (forForm && child.isDynamicRoleExclusive()) {
                continue;
            }
            if (child instanceof PerFieldPermissionNode) {
                perFieldNodes.add(child);
                continue;
            }
            children.add(loadPerm(permsPersistence, child, fill, forForm, assignments, forRole));
        }
        // Per-field children go after all other children, in their original order.
        if (!perFieldNodes.isEmpty()) {
            for (PermsNode pfn : perFieldNodes) {
                children.add(loadPerm(permsPersistence, pfn, fill, forForm, assignments, forRole));
            }
        }
        perm.setChildren(children);
        return perm;
    }

    /**
     * Adds role assignments and editor hints to result. Role assignments are built only for
     * permission nodes in form mode, and if the current user may modify administration there, the
     * method returns before the custom-set flags below are set.
     */
    private static void fill(@NotNull final PermsPersistence permsPersistence, @NotNull final PermsNode pn, JSPerm result, boolean forForm,
            @Nullable ContextPermissionAssignments assignments, @Nullable String forRole) {
        if (forForm && pn.isPermission()) {
            IContextId contextId = permsPersistence.getContextId();
            ArrayList<JSPermRoleAssignment> pass = new ArrayList<JSPermRoleAssignment>();
            String[] dynamicRoles = pn.getDynamicRoles();
            // A LinkedHashSet keeps the order of the available roles and drops a dynamic role that
            // is also among them.
            Set<String> roles = new LinkedHashSet<String>();
            // Dynamic-role-exclusive permissions list only their dynamic roles; a role given by
            // the query replaces the whole list.
            if (null == forRole) {
                if (!pn.isDynamicRoleExclusive()) {
                    roles.addAll(getAvailableRoles(contextId));
                }
                roles.addAll(Arrays.asList(dynamicRoles));
            } else {
                roles.add(forRole);
            }
            for (String roleId : roles) {
                final JSRole role = RolesDataProvider.loadRole(roleId, null, RepoAMServiceImpl.ROLE_FIELDS, true, false);
                // A per-field permission can be changed for a role only if that role holds every
                // parent permission; with no parent ids it stays true.
                boolean canModifyPA = true;
                if (pn instanceof PerFieldPermissionNode) {
                    List<String> parentPermissionIds = ((PerFieldPermissionNode)pn).getParentPermissionIds();
                    if (!parentPermissionIds.isEmpty()) {
                        for (String parentPermissionId : parentPermissionIds) {
                            canModifyPA = canModifyPA && permsPersistence.hasRolePermission(roleId, parentPermissionId);
                        }
                       
                        // Only false results are recorded on the node, and loadPerm later sends
                        // that map to the client.
                        if (!canModifyPA){
                            ((PerFieldPermissionNode)pn).addRoleCanModifyPerm(roleId, canModifyPA);
                        }
                    }
                }
                // Granted reflects whether the role holds the permission in this context.
                final JSPermRoleAssignment pa = new JSPermRoleAssignment(role, permsPersistence.hasRolePermission(roleId, pn.getId()), pn instanceof PerFieldPermissionNode, canModifyPA);
                // An assignment is marked as not inherited when the role has explicit assignments
                // and either matches this permission by full name or, in the global context, the
                // permission id has no "(".
                if (null != assignments && !assignments.isEmpty()) {
                    List<PermissionAssignment> roleAssignments = assignments.getAssignmentForRole(roleId);
                    if (!roleAssignments.isEmpty()) {
                        if (isGlobalContext(contextId) && !pn.getId().contains("(")) {
                            pa.setInherited(false);
                        }
                        for (PermissionAssignment assignment : roleAssignments) {
                            if (pn.getId().equals(assignment.getFullName())) {
                                pa.setInherited(false);
                            }
                        }
                    }
                }
                pass.add(pa);
            }
            result.setEffectiveRoles(pass);
            // A null user makes can use the overload that takes no user id.
            if (can(null, contextId, /* modify */true)) {
                addEditorInfo(result);
                return;
            }
        }
        // Nodes with children are marked unmodifiable here; the custom-set branch below clears
        // that mark again for custom-set parents.
        if (!pn.getChildren().isEmpty()) {
            result.setCannotModify();
        }
        if (pn instanceof CustomSetNode){
            try {
                // A custom set counts as global when no set with its id is stored for this
                // context; parser and I/O failures are rethrown unchecked.
                result.setGlobal(!permsPersistence.checkExistsCustomSetById(pn.getId()));
            }
            catch (IOException | ParserConfigurationException | SAXException e) {
                throw new RuntimeException(e);
            }
        }
        // Custom-set parent nodes stay editable, and their label, query and title get text
        // editors.
        if (pn instanceof CustomSetNode && !pn.getChildren().isEmpty()) {
            result.setCustomSetParentNode();
            result.resetCannotModify();
            result.setEditorEnum("label", JSEditorEnum.JSTextEditor);
            result.setEditorEnum("query", JSEditorEnum.JSTextEditor);
            result.setEditorEnum("title", JSEditorEnum.JSTextEditor);
        }
    }

    /**
     * edit chooses between the "modify" and "read" administration actions.
     */
    private static boolean can(@Nullable String user, @NotNull final IContextId contextId, final boolean edit) {
        IPermission permission = AdministrationPermission.forAction(edit ? "modify" : "read");
        return user != null ? ss.hasPermission(user, permission, contextId) : ss.hasPermission(permission, contextId);
    }

    /**
     * Sets the editor used for the applicableRoles attribute and prevents adding entries to it.
     */
    private static void addEditorInfo(@NotNull JSPerm result) {
        result.setEditorEnum("applicableRoles", JSEditorEnum.JSPermRoleAssignmentListEditor);
        result.setCannotAdd("applicableRoles");
    }

    /**
     * Depth-first search below root, which is itself never compared. It stops at the first match
     * and returns null if no node has the id.
     */
    @Nullable
    private static PermsNode findNode(@NotNull PermsNode root, @NotNull final String id) {
        List<PermsNode> children = root.getChildren();
        PermsNode result = null;
        for (int i = 0, s = children.size(); /* */null == result && i < s; /* */++i) {
            PermsNode child = children.get(i);
            result = id.equals(child.getId()) ? child : findNode(child, id);
        }
        return result;
    }

    /**
     * A perm that carries role assignments is saved as grants; one without them is handled as a
     * custom-set edit. Either way the node is reloaded for the form from a fresh tree.
     */
    @Nullable
    private static JSPerm savePerm(@NotNull final IContextId contextId, @NotNull final JSPerm perm) {
        PermsPersistence permsPersistence = new PermsPersistence(contextId);
        List<JSPermRoleAssignment> roles = perm.getEffectiveRoles();
        String permUri = perm.getUri();
        if (null != roles) {
            // Each listed role is granted or revoked as the client set it, one call per role.
            for (JSPermRoleAssignment pass : perm.getEffectiveRoles()) {
                permsPersistence.makePermission(pass.role.getUri(), perm.getUri(), pass.isGranted());
            }
        }
        else {
            // Editing can give the set a new id, so the reload below uses the returned id.
            permUri = editCustomSet(contextId, perm);
        }
        return loadPerm(permsPersistence, permUri, true, true);
    }
    
    /**
     * Does nothing unless both prototype and query are set. With a title the set is replaced under
     * that title and the new set's id is returned; without one only the definition changes and the
     * uri is kept.
     */
    private static String editCustomSet(@NotNull final IContextId contextId, @NotNull final JSPerm perm){
        String prototype = perm.getPrototype();
        String query = perm.getQuery();
        if (null != prototype && null != query){
            String definition = CustomSet.generateCustomSetValue(prototype, query);
            PermsPersistence permsPersistence = new PermsPersistence(contextId);
            String title = perm.getTitle();
            if(title != null){
                CustomSet newCustomSet = new CustomSet(title, definition);
                permsPersistence.editAndReplaceCustomSet(perm.getId(), newCustomSet);
                return newCustomSet.getId();
            }
            permsPersistence.editCustomSet(perm.getUri(), definition);
        }
        return perm.getUri();
    }

    /**
     * Loads the table rows for the scope's context inside a transaction.
     */
    @Override
    public @NotNull JSUIOTableData getPerms(@Nullable final IScope scope, @Nullable final String query, final int visibleRowsCount, final boolean forForm) {
        return new TransactionalExecuter<JSUIOTableData>() {
            @Override
            public JSUIOTableData executeImpl() {
                return getPermsImpl(toContextId(scope), query, visibleRowsCount, forForm);
            }
        }.execute();
    }

    /**
     * readOnly and addLabels are not used; the node is always loaded with fill in form mode.
     */
    @Override
    public @Nullable JSPerm loadPerm(@NotNull final String id, @Nullable final IScope scope, final boolean readOnly, final boolean addLabels) {
        return new TransactionalExecuter<JSPerm>() {
            @Override
            public JSPerm executeImpl() {
                return loadPerm(new PermsPersistence(toContextId(scope)), id, true, true);
            }
        }.execute();
    }

    /**
     * One persistence object serves all uris; an unknown uri puts null in its slot, so the result
     * stays index-aligned with uris.
     */
    @Override
    public @NotNull ArrayList<IJSUIObject> loadPerms(@Nullable final IScope scope, @NotNull final ArrayList<String> uris, final boolean readOnly,
            final boolean forForm) {
        return new TransactionalExecuter<ArrayList<IJSUIObject>>() {
            @Override
            public ArrayList<IJSUIObject> executeImpl() {
                IContextId contextId = toContextId(scope);
                ArrayList<IJSUIObject> perms = new ArrayList<IJSUIObject>(uris.size());
                PermsPersistence permsPersistence = new PermsPersistence(contextId);
                for (int i = 0; i < uris.size(); ++i) {
                    perms.add(loadPerm(permsPersistence, uris.get(i), true, forForm));
                }
                return perms;
            }
        }.execute();
    }

    /**
     * Saves the perms in order inside one transaction; each result entry is the reloaded perm, or
     * null where it could not be found.
     */
    @Override
    public @NotNull ArrayList<JSPerm> save(@Nullable final IScope scope, @NotNull final ArrayList<JSPerm> perms) {
        return new TransactionalExecuter<ArrayList<JSPerm>>() {
            @Override
            public ArrayList<JSPerm> executeImpl() {
                IContextId contextId = toContextId(scope);
                ArrayList<JSPerm> result = new ArrayList<JSPerm>(perms.size());
                for (JSPerm perm : perms) {
                    result.add(savePerm(contextId, perm));
                }
                return result;
            }
        }.execute();
    }

    /**
     * The tree is rebuilt on every call: the global context selects the global variant of the
     * provider's tree, and only static top nodes get custom-set and work item field nodes.
     */
    @NotNull
    private static PermsNode getFullTree(@NotNull final PermsPersistence permsPersistence) {
        List<CustomSet> allCustomSets = permsPersistence.listAllCustomSets();
        IContextId contextId = permsPersistence.getContextId();
        PermsNode root = PermissionsTreeProvider.buildTree(isGlobalContext(contextId));
        for (PermsNode child : root.getChildren()) {
            if (child.isStaticNode()) {
                for (CustomSet set : allCustomSets) {
                    // createCustomSetNode may return null; only the sets it creates get work item
                    // field permissions.
                    PermsNode customSetNode = PermissionsTreeProvider.createCustomSetNode(child, set);
                    if (null != customSetNode) {
                        addWorkItemFieldPermissions(customSetNode, contextId);
                    }
                }
                // The work items node is recognized by comparing its id with a localized label.
                if (Localization.getString("permissions.work_items.label").equals(child.getId())) {
                    addWorkItemFieldPermissions(child, contextId);
                }
            }
        }
        return root;
    }

    /**
     * Searches the children of workItemsNode for the work item fields node and adds per-field
     * permission nodes under it.
     */
    private static void addWorkItemFieldPermissions(@NotNull final PermsNode workItemsNode, @NotNull final IContextId contextId) {
        for (PermsNode child : workItemsNode.getChildren()) {
            // A child whose id starts with the localized "other" label is searched recursively,
            // and the loop stops there, so later children are not examined.
            if (child.getId().startsWith(Localization.getString("permissions.other"))) {
                addWorkItemFieldPermissions(child, contextId);
                break;
            }
            if (child.getId().equals(Localization.getString("permissions.work_items_fields.label"))) {
                PerFieldPermissionsProvider.addPerFieldPermissionNodes(child, contextId);
            }
        }

    }

    /**
     * Checks the query, then a duplicate, before storing, and reports each outcome in
     * CustomSetSaveData; any exception is rethrown unchecked.
     */
    @Override
    public @NotNull CustomSetSaveData saveCustomSet(@NotNull final IScope scope, @NotNull final String title, @NotNull final String query,
            @NotNull final String forPrototype) {
        return new TransactionalExecuter<CustomSetSaveData>() {
            @Override
            public CustomSetSaveData executeImpl() {
                try {
                    CustomSetSaveData data = new CustomSetSaveData();
                    CustomSet customSet = null;

                    if (!validateQuery(forPrototype, query)) {
                        data.result = IPermsService.CustomSetSaveResult.INVALID_QUERY;
                        return data;
                    }

                    // The stored definition combines the prototype and the query, so the duplicate
                    // check below runs on the generated set.
                    customSet = new CustomSet(title, CustomSet.generateCustomSetValue(forPrototype, query));
                    IContextId ctxId = toContextId(scope);
                    PermsPersistence permsPersistence = new PermsPersistence(ctxId);
                    if (permsPersistence.checkExistsCustomSet(customSet)) {
                        data.result = IPermsService.CustomSetSaveResult.DUPLICATE_ID;
                        return data;
                    }
                    permsPersistence.addCustomSet(customSet);
                    data.uri = customSet.getId();
                    data.result = IPermsService.CustomSetSaveResult.OK;
                    return data;
                }
                catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }

        }.execute();
    }

    /**
     * A query counts as valid if resolving the prototype and running one search with it throws
     * nothing; any exception means invalid.
     */
    private static boolean validateQuery(@NotNull final String forPrototype, @NotNull final String query) {
        try {
            IPrototype proto = trackerService.getDataService().getPrototype(forPrototype);
            trackerService.getDataService().searchInstances(proto, query, null);
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Removes the custom set with the perm's id from the scope's context and returns null.
     */
    @Override
    public Void removeCustomSet(@NotNull final IScope scope, @NotNull JSPerm perm) {
        return new TransactionalExecuter<Void>() {
            @Override
            public Void executeImpl() {
                try {
                    new PermsPersistence(toContextId(scope)).removeCustomSetFromId(perm.getId());
                }
                catch (Exception e) {
                }
                return null;
            }
        }.execute();
    }
    
    /**
     * Passes the ids to moveCustomSets; an error is logged and the call still returns null.
     */
    @Override
    public Void changeCustomSetOrder(@NotNull final IScope scope, @NotNull List<String> ids) {
        return new TransactionalExecuter<Void>() {
            @Override
            public Void executeImpl() {
                try {
                    new PermsPersistence(toContextId(scope)).moveCustomSets(ids);
                }
                catch (Exception e) {
                    Logger.getLogger(PermsServiceImpl.class).error("An error occured while changing the order of the custom sets ", e);
                }
                return null;
            }
        }.execute();
    }
    
    /**
     * Runs the same query and duplicate checks as saveCustomSet without storing anything. The
     * duplicate check applies only when a title is given, and null is returned after any
     * exception.
     */
    @Override
    @Nullable
    public CustomSetSaveResult checkCanSaveCustomSet(@Nullable final IScope scope, @NotNull final JSPerm perm){
        return new TransactionalExecuter<CustomSetSaveResult>() {
            @Override
            public CustomSetSaveResult executeImpl() {
                try {
                    String prototype = perm.getPrototype();
                    String query = perm.getQuery();
                    CustomSetSaveResult result = CustomSetSaveResult.OK;
                    if (null != prototype && null != query){
                        if(!validateQuery(prototype, query)){
                            return CustomSetSaveResult.INVALID_QUERY;
                        }
                        String definition = CustomSet.generateCustomSetValue(prototype, query);
                        String title = perm.getTitle();
                        if(title != null){
                            CustomSet customSet = new CustomSet(title, definition);
                            IContextId ctxId = toContextId(scope);
                            if (new PermsPersistence(ctxId).checkExistsCustomSet(customSet)) {
                                
                                return IPermsService.CustomSetSaveResult.DUPLICATE_ID;
                            }
                        }
                        
                    }
                   
                    return result;
                }
                catch (Exception e) {
                    // The perm uri is logged so the failing custom set can be identified.
                    Logger.getLogger(PermsServiceImpl.class).error("An error occured while editing custom set " + perm.getUri(), e);
                    return null;
                }
            }
        }.execute();
    }
    
    /**
     * Runs outside a transaction and checks the named user, not the caller.
     */
    @Override
    public boolean canModifyPerms(@Nullable final IScope scope, @NotNull final String user) {
        return ss.hasPermission(user, AdministrationPermission.forAction("modify"), toContextId(scope));
    }
}
