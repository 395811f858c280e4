/*
 * Reads, checks and edits the permissions XML that assigns grant and deny records to roles in one
 * context, together with the custom set definitions those records can reference. Each instance
 * parses the file once into cachedDoc. Every editing method changes that shared DOM and then
 * writes the whole document back through savePermissionsXML. A context-bound instance also owns a
 * global-context instance: reads fall back to it while the context file is absent, and editing
 * methods call copyCustomSets first so the global custom sets and their assignments are copied
 * into the context. Role checks go through the security service, and custom-set permission ids are
 * resolved against the stored definitions and checked on a placeholder object through a local
 * proxy permission. New records are placed under the deepest matching permission or role element
 * and stored relative to it.
 */
package com.cydevia.alm.ui.server.model;

import com.cydevia.alm.portal.web.announcements.internal.server.portlets.PermissionException;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.StringUtils;
import com.cydevia.core.util.ThrowableUtils;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.platform.context.IContextService;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.internal.security.ACLParser;
import com.cydevia.platform.internal.security.ContextPermissionAssignments;
import com.cydevia.platform.internal.security.CustomSet;
import com.cydevia.platform.internal.security.PermissionAssignment;
import com.cydevia.platform.internal.security.PersistencePermissionHelper;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.internal.ManageDocumentPermission;
import com.cydevia.platform.persistence.internal.ModifyDocumentContentPermission;
import com.cydevia.platform.persistence.internal.ModifyDocumentFieldsPermission;
import com.cydevia.platform.persistence.internal.PersistencePermission;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.spi.PObject;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.platform.security.IPermission;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.service.repository.IRepositoryConnection;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.subterra.base.data.identification.ContextId;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.base.data.identification.LocalId;
import com.cydevia.subterra.base.data.identification.ObjectId;
import com.cydevia.subterra.base.data.object.DataObject;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.base.location.ILocation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

/**
 * Instances are either global (no fallback) or bound to a context with a private global instance;
 * the two never share a cached document.
 */
public class PermsPersistence {

    @NotNull
    private static final Logger log = Logger.getLogger(PermsPersistence.class);
    /**
     * Attribute that carries the name of both role elements and nested permission elements.
     */
    @NotNull
    private static final String NAME_ATTR = "name";
    /**
     * Used both as the tag of the nested permission hierarchy and as the attribute on grant and
     * deny elements that holds the permission id.
     */
    @NotNull
    private static final String PERMISSION = "permission";
    /**
     * Single Module modify id that removeOldModifyDocumentPermission splits into one record per
     * new modify action.
     */
    @NotNull
    private static final String OLD_MODIFY = "com.cydevia.persistence.object.Module.modify";
    /**
     * Looked up once when the class loads; used to build permissions from names and to evaluate
     * role and user checks.
     */
    @NotNull
    private static final ISecurityService ss = (ISecurityService) PlatformContext.getPlatform().lookupService(
            ISecurityService.class);
    /**
     * Gives connections for the permissions file location, used for existence checks, reads and
     * writes.
     */
    @NotNull
    private static final IRepositoryService rs = (IRepositoryService) PlatformContext.getPlatform().lookupService(
            IRepositoryService.class);
    /**
     * Shared parser that fills a ContextPermissionAssignments from the document in
     * getAllAssignments.
     */
    @NotNull
    private static final ACLParser parser = new ACLParser(ss);
    @NotNull
    private final IContextId contextId;
    /**
     * Null on the global instance; on a context instance it is the read fallback and the source
     * that copyGlobalCustomSetsToProject copies from.
     */
    private final PermsPersistence globalPermissions;
    /**
     * Filled lazily by getPermissionsXML and never reset, so all reads and edits through this
     * instance work on the same DOM, and later changes to the stored file are not picked up by
     * this instance.
     */
    private Document cachedDoc = null;

    /**
     * Global instance for the context named "default"; it has no fallback of its own.
     */
    public PermsPersistence() {
        this.contextId = ContextId.getGlobalContextId("default");
        this.globalPermissions = null;
    }

    /**
     * Creates a separate global instance, so its cached document is independent of any other
     * global instance.
     */
    public PermsPersistence(@NotNull final IContextId contextId) {
        this.contextId = contextId;
        this.globalPermissions = new PermsPersistence();
    }

    @NotNull
    public IContextId getContextId() {
        return this.contextId;
    }

    /**
     * Asks the security service whether this single role holds the permission in this context. Ids
     * with a custom set part are rewritten to the plain prototype permission, bound to a
     * placeholder object of that prototype, and wrapped in ProxyPermission so the set membership
     * and extra parents are reported. Plain ids are built directly, with the three Module document
     * permissions getting their dedicated types.
     */
    public boolean hasRolePermission(@NotNull final String roleId,
            @NotNull final String permissionIdParam) {
        try {
            String customSetId = PersistencePermissionHelper.extractCustomSetFromName(permissionIdParam);
            String protoPermissionId = permissionIdParam;
            // A one-element array because the local class below reads the query while this method
            // still assigns it in two places; a plain local would have to be effectively final.
            final String[] query = new String[1];
            if (customSetId != null) {
                final Document doc = getPermissionsXML();
                final Element customSetNode = findCustomSetById(doc, customSetId);
                if (customSetNode != null) {
                    // The customset element text is the stored definition that the "@id" reference
                    // stands for.
                    final String csValue = customSetNode.getTextContent();
                    // The query comes from the custom set part inside the stored definition, not
                    // from the reference in the requested id.
                    query[0] = PersistencePermissionHelper.extractCustomSetFromName(csValue);
                    // The "@id" reference is expanded to the full definition, and then the custom
                    // set part of that definition is cut out, leaving only the prototype
                    // permission name with key and action.
                    protoPermissionId = permissionIdParam.replace("@" + customSetId, csValue);
                    protoPermissionId = protoPermissionId.replace(PersistencePermissionHelper.extractCustomSetFromName(protoPermissionId),
                            "");

                } else {
                    // An unknown set id is simply removed from the id, so the check runs against
                    // the bare prototype permission.
                    protoPermissionId = protoPermissionId.replace(customSetId, "");
                }
            }
            final IPermission permission;
            if (customSetId != null) {
                // The placeholder object stands in for "some object of this prototype" so that
                // object-level permission types can be checked without a real object.
                final IDataService ds = (IDataService) PlatformContext.getPlatform().lookupService(
                        IDataService.class);
                final String key = PersistencePermissionHelper.extractKeyFromName(protoPermissionId);
                // notNull requires that a prototype can be extracted; an id without one fails here
                // rather than later.
                final String protoName = (String) ObjectUtils.notNull(PersistencePermissionHelper.extractPrototypeFromName(protoPermissionId));
                final IPObject pobject = constructFakePObject(ds, protoName);
                if (query[0] == null) {
                    // Without a definition, the custom set part taken from the requested id itself
                    // becomes the query.
                    query[0] = customSetId;
                }
                // Delegates the name and base parents to the wrapped permission. It adds extra
                // parents for comment permissions, reports no dynamic roles, and answers set
                // membership by comparing against the captured query.
                class ProxyPermission implements IPermission {

                    @NotNull
                    private final IPermission proxied;

                    public ProxyPermission(@NotNull final IPermission proxied) {
                        this.proxied = proxied;
                    }

                    @Override
                    @NotNull
                    public String getName() {
                        return this.proxied.getName();
                    }

                    @Override
                    @NotNull
                    public IPermission[] getParentPermissions() {
                        IPermission[] perms = this.proxied.getParentPermissions();
                        // The "ModuleComment" test must come first because any name containing it
                        // also contains "Comment".
                        if (getName().contains("ModuleComment")) {
                            perms = setCustomSetParentsForModuleComments(contextId, pobject, perms);
                        } else if (getName().contains("Comment")) {
                            perms = setCustomSetParentsForWIComments(pobject, perms);
                        }
                        return perms;
                    }

                    @NotNull
                    private IPermission[] setCustomSetParentsForModuleComments(
                            @Nullable final IContextId contextId, @NotNull final IPObject targetObject,
                            @NotNull final IPermission[] perms) {
                        // A comment create also depends on modifying the document content of the
                        // given context, appended after the existing parents.
                        if (getName().endsWith("create")) {
                            final IPermission[] newPerms = new IPermission[perms.length + 1];
                            for (int i = 0; i < perms.length; i++) {
                                newPerms[i] = perms[i];
                            }
                            // The contextId here is the parameter, which getParentPermissions
                            // fills from the enclosing instance's context.
                            newPerms[perms.length] = new ModifyDocumentContentPermission(contextId);
                            return newPerms;
                        } else if (getName().endsWith("key.resolved.modify")) {
                            final IPermission[] newPerms = new IPermission[perms.length + 1];
                            newPerms[0] = new ProxyPermission(new PersistencePermission(targetObject, null,
                                    "create"));
                            for (int i = 0; i < perms.length; i++) {
                                newPerms[i + 1] = perms[i];
                            }
                            return newPerms;
                        }
                        return perms;
                    }

                    @NotNull
                    private IPermission[] setCustomSetParentsForWIComments(
                            @NotNull final IPObject targetObject, @NotNull final IPermission[] perms) {
                        // Same scheme as for module comments, except that create depends on the
                        // work item modify permission built by name.
                        if (getName().endsWith("create")) {
                            final IPermission[] newPerms = new IPermission[perms.length + 1];
                            for (int i = 0; i < perms.length; i++) {
                                newPerms[i] = perms[i];
                            }
                            newPerms[perms.length] = ss.constructPermission(
                                    "com.cydevia.persistence.object.WorkItem.modify");
                            return newPerms;
                        } else if (getName().endsWith("key.resolved.modify")) {
                            final IPermission[] newPerms = new IPermission[perms.length + 1];
                            newPerms[0] = new ProxyPermission(new PersistencePermission(targetObject, null,
                                    "create"));
                            for (int i = 0; i < perms.length; i++) {
                                newPerms[i + 1] = perms[i];
                            }
                            return newPerms;
                        }
                        return perms;
                    }

                    @NotNull
                    public Collection<String> getDynamicRoles(@Nullable final String user) {
                        return Collections.emptySet();
                    }

                    @Nullable
                    public Boolean isInCustomSet(@Nullable String customSet) {
                        if (customSet != null) {
                            customSet = CustomSet.unwrap(customSet);
                        }
                        final Boolean isInCustomSet = CustomSet.unwrap(query[0]).equals(customSet);
                        if (isInCustomSet) {
                            return isInCustomSet;
                        } else if (getName().endsWith("create") && getName().contains("Comment")) {
                            String csQuery = CustomSet.unwrap(query[0]);
                            final int firstBracket = csQuery.indexOf("(");
                            csQuery = csQuery.substring(firstBracket, csQuery.length());
                            return CustomSet.unwrap(csQuery).equals(customSet);
                        } else {
                            return isInCustomSet;
                        }
                    }

                }
                // The three Module document permissions have dedicated classes that take the
                // placeholder object; every other id becomes a PersistencePermission with the
                // extracted key and action.
                if ("com.cydevia.persistence.object.Module.manageDocument".equals(protoPermissionId)) {
                    permission = new ProxyPermission(new ManageDocumentPermission(pobject));
                } else if ("com.cydevia.persistence.object.Module.modifyContent".equals(protoPermissionId)) {
                    permission = new ProxyPermission(new ModifyDocumentContentPermission(pobject));
                } else if ("com.cydevia.persistence.object.Module.modifyFields".equals(protoPermissionId)) {
                    permission = new ProxyPermission(new ModifyDocumentFieldsPermission(pobject));
                } else {
                    permission = new ProxyPermission(new PersistencePermission(pobject, key,
                            PersistencePermissionHelper.extractActionFromName(protoPermissionId)));
                }
            } else {
                // Without a custom set, the document permissions are bound to this context instead
                // of an object.
                if ("com.cydevia.persistence.object.Module.manageDocument".equals(protoPermissionId)) {
                    permission = new ManageDocumentPermission(this.contextId);
                } else if ("com.cydevia.persistence.object.Module.modifyContent".equals(protoPermissionId)) {
                    permission = new ModifyDocumentContentPermission(this.contextId);
                } else if ("com.cydevia.persistence.object.Module.modifyFields".equals(protoPermissionId)) {
                    permission = new ModifyDocumentFieldsPermission(this.contextId);
                } else {
                    permission = ss.constructPermission(protoPermissionId);

                }
            }
            // Only the single given role is evaluated, in this instance's context.
            return ss.hasPermission(Collections.singleton(roleId), permission, this.contextId);
        } catch (final IOException | ParserConfigurationException | SAXException e) {
            log.error("An error occured while checking if role " + roleId + " has permission "
                    + permissionIdParam, e);
            ThrowableUtils.rethrowAsUnchecked(e, new RuntimeException(e));
            return false;
        }
    }

    /**
     * The id is built by name only, so custom set ids get none of the rewriting done in
     * hasRolePermission.
     */
    public boolean hasUserPermission(@NotNull final String userId,
            @NotNull final String permissionId) {
        return ss.hasPermission(userId, ss.constructPermission(permissionId), this.contextId);
    }

    /**
     * Builds an object id with the prototype name and the local id "FAKE" in this context, and
     * resolves both it and the prototype to subterra URIs for a data object that backs the
     * returned PObject.
     */
    @NotNull
    private IPObject constructFakePObject(@NotNull final IDataService dataService,
            @NotNull final String protoName) {
        final IObjectResolver resolver = (IObjectResolver) PlatformContext.getPlatform().lookupService(
                IObjectResolver.class);
        final IObjectId oid = ObjectId.getCrossContextObjectId(this.contextId,
                LocalId.getLocalId(protoName, "FAKE"));
        final IDataObject dao = new DataObject(resolver.getSubterraURIForObjectId(oid),
                resolver.getSubterraURIForDataPrototypeName(protoName));
        return new PObject(dataService, dao);
    }

    /**
     * Order matters. The context file is seeded from the global custom sets, and any existing
     * record of the same kind is removed. For WorkItem modify or read, per-field records of that
     * action are also cleared. If the role's effective permission then already equals the request,
     * nothing else is written, so an inherited value is not duplicated. Example: granting
     * WorkItem.read to a role that inherits a grant removes its explicit grant, the check returns
     * true, and the method returns.
     */
    public void makePermission(@NotNull final String roleId,
            @NotNull final String permissionId, final boolean granted) {
        try {
            copyCustomSets();
            removePermission(roleId, permissionId, granted);
            final String customSet = PersistencePermissionHelper.extractCustomSetFromName(permissionId);
            final String permIdWithoutCustomset = PersistencePermissionHelper.removeCustomSetFromName(permissionId);
            if ("com.cydevia.persistence.object.WorkItem.modify".equals(permIdWithoutCustomset)) {
                // NOTE:
                // If we change the workitem permission there are usually some customized per-field permissions to change together
                // This code here will delete those per-field permissions.
                removePerFieldPermissions(roleId, "modify", customSet);
            } else if ("com.cydevia.persistence.object.WorkItem.read".equals(permIdWithoutCustomset)) {
                removePerFieldPermissions(roleId, "read", customSet);
            }

            if (granted == hasRolePermission(roleId, permissionId)) {
                return;
            }
            String perm = permissionId;
            // An inline definition is swapped for the "@id" reference of a matching stored custom
            // set before it is written.
            if (this.isCustomSetPermission(perm)) {
                if (CustomSet.isContainedIn(permissionId)) {
                    perm = replaceWithCustomSetId(permissionId);
                }
            }
            // conversions from modify to new actions
            removeOldModifyDocumentPermission();
            makePermissionImpl(roleId, perm, granted);
        } catch (final Exception e) {
            log.error("An error occured while saving the permission " + permissionId, e);
            ThrowableUtils.rethrowAsUnchecked(e, new RuntimeException(e));
        }
    }

    /**
     * Clears the role's per-field records for one action within the same scope. With no custom set
     * only global records go, and with a custom set only records whose custom set part equals it
     * exactly. Each removal saves the document.
     */
    private void removePerFieldPermissions(@NotNull final String roleId, @NotNull final String action, @Nullable final String customSet)
            throws IOException, ParserConfigurationException, SAXException, TransformerException {
        final ContextPermissionAssignments cps = this.getAllAssignments();
        // getAllAssignments returns null only if its rethrow does not throw; then there is nothing
        // to clear.
        if (cps == null) {
            return;
        }
        final List<PermissionAssignment> assignments = cps.getAssignmentForRole(roleId);
        for (final PermissionAssignment assignment : assignments) {
            final String permissionId = assignment.getFullName();
            if (isPerFieldPermission(permissionId) && permissionId.endsWith(action)) {
                if (customSet == null) {
                    // global
                    final String localCustomSet = PersistencePermissionHelper.extractCustomSetFromName(permissionId);
                    if (localCustomSet == null) {
                        // global per-field permissions are removed
                        this.removePermission(roleId, permissionId, assignment.isGranted());
                    }

                } else {
                    // custom set
                    final String localCustomSet = PersistencePermissionHelper.extractCustomSetFromName(permissionId);
                    if (customSet.equals(localCustomSet)) {
                        // custom set per-field permissions are removed
                        this.removePermission(roleId, permissionId, assignment.isGranted());
                    }
                }
            }
        }
    }

    /**
     * Purely a substring test: any name containing both "WorkItem" and "key" counts as per-field.
     */
    private boolean isPerFieldPermission(final String name) {
        if (name.contains("WorkItem") && name.contains("key")) {
            return true;
        }
        return false;

    }

    private void removeOldModifyDocumentPermission()
            throws IOException, ParserConfigurationException, SAXException {
        final Document doc = getPermissionsXML();
        final List<String> roles = getAllRolesFromDocument(doc);
        final List<String> modifyPermissions = new ArrayList<>();
        modifyPermissions.add(OLD_MODIFY);
        modifyPermissions.addAll(generateModifyPermissions(doc));
        for (final String role : roles) {
            for (final String modifyPerm : modifyPermissions) {
                final Element old = findPermission(doc, role, modifyPerm);
                if (old != null) {
                    final String assign = old.getNodeName();
                    // Any tag other than "grant" is treated as a deny.
                    final boolean granted = "grant".equals(assign);
                    try {
                        PermsPersistence.this.removePermission(role, modifyPerm, granted);
                        // make new permissions
                        for (final String action : ContextPermissionAssignments.NEW_MODIFY_ACTIONS) {
                            final String perm = modifyPerm.replace("modify", action);
                            PermsPersistence.this.makePermissionImpl(role, perm, granted);
                        }
                    } catch (final TransformerException e) {
                        log.error("There was an error while replacing the permission " + OLD_MODIFY, e);
                        throw new RuntimeException(e);
                    }
                }
            }
        }
    }

    private List<String> generateModifyPermissions(@NotNull final Document doc) {
        final List<String> modifyPermissions = new ArrayList<>();
        for (final CustomSet cs : listAllCustomSetsInternal(doc)) {
            if (cs.getPrototype().equals("Module")) {
                String csPermission = "@";
                csPermission = csPermission + cs.getId() + "." + "modify";
                modifyPermissions.add(csPermission);
            }
        }
        return modifyPermissions;
    }

    /**
     * Names of all role elements in document order, duplicates included; each role element must
     * carry a name attribute.
     */
    @NotNull
    private List<String> getAllRolesFromDocument(@NotNull final Document doc) {
        final NodeList nodes = doc.getElementsByTagName("role");
        final List<String> roles = new ArrayList<>();
        final int s = nodes.getLength();
        for (int i = 0; i < s; i++) {
            final Node node = nodes.item(i);
            final String id = node.getAttributes().getNamedItem(NAME_ATTR).getNodeValue();
            roles.add(id);
        }
        return roles;
    }

    /**
     * Only the absence of the stored file triggers the copy, so after the first save the global
     * sets are never copied again.
     */
    private void copyCustomSets() throws Exception {
        final ILocation permsLoc = getPermissionXmlLocation();
        final IRepositoryConnection conn = rs.getConnection(permsLoc);
        if (!(conn.exists(permsLoc))) {
            // make a copy into the project
            copyGlobalCustomSetsToProject();
        }
    }

    /**
     * The global sets are added first so that the copied assignments can reference them. Their
     * grant and deny records are then inserted per role. On the global instance there is no
     * fallback and nothing happens.
     */
    private void copyGlobalCustomSetsToProject() throws Exception {
        if (this.globalPermissions != null) {
            final List<CustomSet> globalSets = this.globalPermissions.listAllCustomSets();
            addCustomSets(globalSets);

            for (final CustomSet globalSet : globalSets) {
                final Map<String, List<Element>> assignments = this.globalPermissions.collectOldAssignments(globalSet.getId());
                readdAssignments(assignments);
            }
        }

    }

    @NotNull
    private String replaceWithCustomSetId(@NotNull final String permissionId) {
        final String action = PersistencePermissionHelper.extractActionFromName(permissionId);
        final String key = PersistencePermissionHelper.extractKeyFromName(permissionId);
        String permName = PersistencePermissionHelper.removeKeyFromName(permissionId);
        permName = PersistencePermissionHelper.removeActionFromName(permName);

        String customSetId = findCustomSetIdByValue(permName);
        if (customSetId != null) {
            return PersistencePermissionHelper.constructCustomSetPermissionName(customSetId, key, action);
        }
        final String customSet = PersistencePermissionHelper.extractCustomSetFromName(permissionId);
        if (customSet != null) {
            //use short query
            final String query = CustomSet.removeEnrichment(customSet);
            customSetId = findCustomSetIdByQuery(query);
            if (customSetId != null) {
                return permissionId.replace(query, "@" + customSetId);
            }
        }
        return permissionId;
    }

    /**
     * Returns the first set in document order whose value matches, read from this context or the
     * global fallback.
     */
    @Nullable
    private String findCustomSetIdByValue(@NotNull final String permName) {
        for (final CustomSet set : listAllCustomSets()) {
            if (permName.equals(set.getValue())) {
                return set.getId();
            }
        }
        return null;
    }

    /**
     * Like findCustomSetIdByValue, but compares against the unwrapped query of each set.
     */
    @Nullable
    private String findCustomSetIdByQuery(@NotNull final String query) {
        for (final CustomSet set : listAllCustomSets()) {
            if (query.equals(set.getUnwrappedQuery())) {
                return set.getId();
            }
        }
        return null;
    }

    /**
     * An existing grant or deny for the role and id is removed and saved, and the call repeats
     * until findPermission finds none, so exactly one new record remains. Example: granting over
     * an existing deny deletes the deny, then inserts a grant and saves again.
     */
    private void makePermissionImpl(@NotNull final String roleId,
            @NotNull final String permissionId, final boolean granted) throws IOException,
            ParserConfigurationException, SAXException, TransformerException {
        final Document doc = getPermissionsXML();
        final Element el = findPermission(doc, roleId, permissionId);
        if (el != null) {
            removePermissionRecord(el);
            savePermissionsXML(doc);
            makePermissionImpl(roleId, permissionId, granted);
        } else {
            insertGrantOrDeny(doc, roleId, permissionId, granted);
            savePermissionsXML(doc);
        }
    }

    private boolean isCustomSetPermission(@NotNull final String permission) {
        if (permission.contains("@") || CustomSet.isContainedIn(permission)) {
            return true;
        }
        return false;
    }

    /**
     * Seeds the context file first, then rejects an id that already exists. The new customset
     * element holds the value as text with id and title attributes and goes before the first
     * permission element in document order. That element always exists after initDocument on a
     * fresh document. The PermissionException is caught below, logged and rethrown unchecked.
     */
    public void addCustomSet(@NotNull final CustomSet customSet) {
        try {
            copyCustomSets();
            final Document doc = getPermissionsXML();
            final Node node = findCustomSetById(doc, customSet.getId());
            if (node != null) {
                throw new PermissionException("The custom set " + customSet.getId()
                        + " already exists in permissions.xml in the context " + this.contextId);
            }

            final NodeList allNodes = doc.getElementsByTagName(PERMISSION);
            final Node firstNode = allNodes.item(0);
            final Element newNode = firstNode.getOwnerDocument().createElement("customset");
            newNode.setTextContent(customSet.getValue());
            newNode.setAttribute("id", customSet.getId());
            newNode.setAttribute("title", customSet.getTitle());
            firstNode.getParentNode().insertBefore(newNode, firstNode);
            savePermissionsXML(doc);
        } catch (final Exception e) {
            log.error("Unable to add custom set " + customSet.getTitle()
                    + " to permissions.xml in context " + this.contextId.getContextName(), e);
            ThrowableUtils.rethrowAsUnchecked(e, new RuntimeException(e));
        }

    }

    /**
     * Does not seed from the global instance, because copyGlobalCustomSetsToProject calls it. All
     * sets are inserted before one save, and a duplicate id aborts before saving while the sets
     * inserted before it stay in the cached DOM.
     */
    public void addCustomSets(@NotNull final List<CustomSet> customSets) {
        try {
            final Document doc = getPermissionsXML();
            for (final CustomSet customSet : customSets) {
                final Node node = findCustomSetById(doc, customSet.getId());
                if (node != null) {
                    throw new PermissionException("The custom set " + customSet.getId()
                            + " already exists in permissions.xml in the context " + this.contextId);
                }
                final NodeList allNodes = doc.getElementsByTagName(PERMISSION);
                final Node firstNode = allNodes.item(0);
                final Element newNode = firstNode.getOwnerDocument().createElement("customset");
                newNode.setTextContent(customSet.getValue());
                newNode.setAttribute("id", customSet.getId());
                newNode.setAttribute("title", customSet.getTitle());
                firstNode.getParentNode().insertBefore(newNode, firstNode);
            }
            savePermissionsXML(doc);
        } catch (final Exception e) {
            log.error("Unable to add custom sets to permissions.xml in context "
                    + (this.contextId.getContextName()), e);
            ThrowableUtils.rethrowAsUnchecked(e, new RuntimeException(e));
        }

    }

    // edit when the id is changed
    public void editAndReplaceCustomSet(@NotNull final String oldCustomSetId,
            @NotNull final CustomSet newCustomSet) {
        try {
            copyCustomSets();
            final Document doc = getPermissionsXML();
            Element e = findCustomSetById(doc, newCustomSet.getId());
            if (e != null) {
                throw new PermissionException("The custom set " + newCustomSet.getId()
                        + " already exists in permissions.xml in the context " + this.contextId);
            }
            e = findCustomSetById(doc, oldCustomSetId);
            if (e == null) {
                log.error("Unable to find " + oldCustomSetId + " for edit.");
                return;
            }
            e.setAttribute("id", newCustomSet.getId());
            e.setAttribute("title", newCustomSet.getTitle());
            e.setTextContent(newCustomSet.getValue());
            // replace id in all the related permission records
            List<Element> refs = findPermissionsWithCustomSet(doc, oldCustomSetId, "grant");
            refs.addAll(findPermissionsWithCustomSet(doc, oldCustomSetId, "deny"));
            for (final Element ref : refs) {
                String permission = ref.getAttribute(PERMISSION);
                permission = permission.replace(oldCustomSetId, newCustomSet.getId());
                ref.setAttribute(PERMISSION, permission);
            }
            savePermissionsXML(doc);
        } catch (final Exception e) {
            log.error("Unable to edit custom set " + oldCustomSetId
                    + " to permissions.xml in context " + this.contextId.getContextName(), e);
            ThrowableUtils.rethrowAsUnchecked(e, new RuntimeException(e));
        }
    }

    // the id has not changed, just modify the definition
    public void editCustomSet(@NotNull final String customSetId, @NotNull final String changedDefinition) {
        try {
            copyCustomSets();
            final Document doc = getPermissionsXML();
            final Element e = findCustomSetById(doc, customSetId);
            if (e == null) {
                log.error("Unable to find " + customSetId + " for edit.");
                return;
            }
            e.setTextContent(changedDefinition);
            savePermissionsXML(doc);
        } catch (final Exception e) {
            log.error("Unable to edit custom set " + customSetId
                    + " to permissions.xml in context " + this.contextId.getContextName(), e);
            ThrowableUtils.rethrowAsUnchecked(e, new RuntimeException(e));
        }
    }

    /**
     * Looks only at direct children of the first role with this name whose permission attribute
     * equals the id exactly, with no hierarchy prefix added. It is true for a grant and false for
     * a deny or no record. Reads this context or the global fallback.
     */
    public boolean isGrantDefinedForPermission(@NotNull final String roleId,
            @NotNull final String permissionId) {
        try {
            final Document doc = getThisOrGlobal().getPermissionsXML();
            final NodeList roles = doc.getElementsByTagName("role");
            for (int i = 0; i < roles.getLength(); i++) {
                final Node node = roles.item(i);
                if (node.getAttributes().getNamedItem(NAME_ATTR).getNodeValue().equals(roleId)) {
                    final NodeList children = node.getChildNodes();
                    for (int j = 0; j < children.getLength(); j++) {
                        final Node child = children.item(j);
                        final NamedNodeMap attr = child.getAttributes();
                        if (attr != null && attr.getNamedItem(PERMISSION) != null) {
                            final String permission = attr.getNamedItem(PERMISSION).getNodeValue();
                            if (permission.equals(permissionId)) {
                                final String assign = child.getNodeName();
                                return assign.equals("grant");
                            }
                        }
                    }
                }
            }
            return false;
        } catch (IOException | ParserConfigurationException | SAXException e) {
            log.error("There was an error in reading the custom set related assigments in context "
                    + this.contextId.getContextName(), e);
            ThrowableUtils.rethrowAsUnchecked(e, new RuntimeException(e));
        }
        return false;
    }

    @Nullable
    private Element findCustomSetById(@NotNull final Document doc, @NotNull String customSetId) {
        customSetId = removePrefix(customSetId);
        final NodeList nodes = doc.getElementsByTagName("customset");
        final int s = nodes.getLength();
        for (int i = 0; i < s; i++) {
            final Node node = nodes.item(i);
            final String id = node.getAttributes().getNamedItem("id").getNodeValue();
            if ((node instanceof Element) && id.equals(customSetId)) {
                return (Element) node;
            }
        }
        return null;
    }

    @NotNull
    private String removePrefix(@NotNull final String value) {
        String result = value;
        if (result.startsWith("@")) {
            result = result.substring(1);
        }
        return result;
    }

    /**
     * Checks only this instance's document. When the context file is absent, that is a fresh
     * document without custom sets, so the result is false.
     */
    public boolean checkExistsCustomSet(@NotNull final CustomSet customSet) throws IOException,
            ParserConfigurationException,
            SAXException {
        return checkExistsCustomSetById(customSet.getId());
    }

    public boolean checkExistsCustomSetById(@NotNull final String customSetId)
            throws IOException, ParserConfigurationException, SAXException {
        final Document doc = getPermissionsXML();
        if (findCustomSetById(doc, customSetId) != null) {
            return true;
        }
        return false;
    }

    /**
     * Removes the definition and every grant or deny that references it, in all roles. The
     * document is saved even when the id was not found.
     */
    public void removeCustomSetFromId(@NotNull final String customSetId)
            throws IOException, ParserConfigurationException, SAXException, TransformerException {
        final Document doc = getPermissionsXML();
        final Element node = findCustomSetById(doc, customSetId);
        if (node != null) {
            removePermissionRecord(node);
            // remove all the related permission records
            final List<Element> refs = findPermissionsWithCustomSet(doc, customSetId, "grant");
            refs.addAll(findPermissionsWithCustomSet(doc, customSetId, "deny"));
            for (final Element e : refs) {
                removePermissionRecord(e);
            }
        }
        savePermissionsXML(doc);
    }

    /**
     * Matches the custom set part of each record's permission after removing enrichment and the
     * "@" prefix, so both reference and enriched forms are found.
     */
    @NotNull
    private List<Element> findPermissionsWithCustomSet(@NotNull final Document doc,
            @NotNull final String customSetId, @NotNull final String tagName) {
        final NodeList nodes = doc.getElementsByTagName(tagName);
        final List<Element> result = new ArrayList<>();
        final int s = nodes.getLength();
        for (int i = 0; i < s; i++) {
            final Node node = nodes.item(i);
            final NamedNodeMap attrs = node.getAttributes();
            if (attrs != null && attrs.getNamedItem(PERMISSION) != null) {
                String permission = attrs.getNamedItem(PERMISSION).getNodeValue();
                if (permission != null) {
                    String cs = PersistencePermissionHelper.extractCustomSetFromName(permission);
                    if (cs != null) {
                        cs = CustomSet.removeEnrichment(cs);
                        cs = removePrefix(cs);
                        if ((node instanceof Element) && cs.equals(customSetId)) {
                            result.add((Element) node);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Reads from this context or the global fallback; errors are rethrown unchecked rather than
     * yielding the empty list.
     */
    @NotNull
    public List<CustomSet> listAllCustomSets() {
        List<CustomSet> result = new ArrayList<>();
        try {
            final Document doc = getThisOrGlobal().getPermissionsXML();
            result = listAllCustomSetsInternal(doc);
        } catch (IOException | ParserConfigurationException | SAXException e) {
            log.error("There was an error in listing the custom sets from the context"
                    + this.contextId.getContextName());
            ThrowableUtils.rethrowAsUnchecked(e, new RuntimeException(e));
        }
        return result;
    }

    /**
     * Every customset element must carry id and title attributes; the value is its full text
     * content.
     */
    @NotNull
    private List<CustomSet> listAllCustomSetsInternal(@NotNull final Document doc) {
        final List<CustomSet> result = new ArrayList<>();
        final NodeList nodes = doc.getElementsByTagName("customset");
        final int s = nodes.getLength();
        for (int i = 0; i < s; i++) {
            final Node node = nodes.item(i);
            final String id = node.getAttributes().getNamedItem("id").getNodeValue();
            final String title = node.getAttributes().getNamedItem("title").getNodeValue();
            final String value = node.getTextContent();
            result.add(new CustomSet(id, title, value));
        }
        return result;
    }

    /**
     * An id containing "(" is treated as an inline custom set permission and resolved through its
     * query. Otherwise the exact record of either kind is removed, together with the role's
     * records of the same kind for every custom set that match its prototype and action. The
     * document is saved in every case.
     */
    public void removePermission(@NotNull final String roleId, @NotNull final String permissionId,
            final boolean granted)
            throws IOException, ParserConfigurationException, SAXException, TransformerException {
        final Document doc = getPermissionsXML();
        if (permissionId.contains("(")) {
            removeCustomSetPermission(doc, roleId, permissionId, granted);
        } else {
            final Element el = findPermission(doc, roleId, permissionId);
            if (el != null) {
                removePermissionRecord(el);
            }
            checkRelatedCustomSetPermissions(doc, roleId, granted, permissionId);
        }

        savePermissionsXML(doc);
    }

    /**
     * Example: removing a plain prototype permission for a role also removes that role's records
     * in each custom set whose permission contains the same prototype and ends with the same
     * trailing part.
     */
    private void checkRelatedCustomSetPermissions(@NotNull final Document doc,
            @NotNull final String roleId, final boolean granted, @NotNull final String permissionId) {
        //search for custom sets and remove related permission.
        final String prototype = PersistencePermissionHelper.extractPrototypeFromName(permissionId);
        final String action = PersistencePermissionHelper.getPartsAfterPrototype(permissionId, prototype);
        final List<CustomSet> customSets = listAllCustomSets();
        if (prototype != null) {
            for (final CustomSet set : customSets) {
                removeCustomSetPermission(doc, roleId, set.getId(), prototype, action, granted);
            }
        }
    }

    /**
     * The extracted custom set part loses its first and last character. If what remains starts
     * with "." and holds another custom set part, that inner part is unwrapped the same way. The
     * result is then looked up as a set query.
     */
    private void removeCustomSetPermission(@NotNull final Document doc, @NotNull final String roleId,
            @NotNull final String permissionId, final boolean granted) {
        String query = PersistencePermissionHelper.extractCustomSetFromName(permissionId);
        if (query != null) {
            query = query.substring(1, query.length() - 1);
            if (query.startsWith(".") && PersistencePermissionHelper.extractCustomSetFromName(query) != null) {
                query = (String) ObjectUtils.notNull(PersistencePermissionHelper.extractCustomSetFromName(query));
                query = query.substring(1, query.length() - 1);
            }
            final String customSetId = findCustomSetIdByQuery(query);
            final String prototype = PersistencePermissionHelper.extractPrototypeFromName(permissionId);
            final String action = PersistencePermissionHelper.getPartsAfterPrototype(permissionId, prototype);
            if (customSetId != null && prototype != null) {
                removeCustomSetPermission(doc, roleId, customSetId, prototype, action, !granted);
            }
        }

    }

    /**
     * The role is read from the record's direct parent, so only records placed directly under a
     * role element can match.
     */
    private void removeCustomSetPermission(@NotNull final Document doc, @NotNull final String roleId,
            @NotNull final String customSetId, @NotNull final String prototype,
            @NotNull final String action, final boolean granted) {
        final List<Element> refs = findPermissionsWithCustomSet(doc, customSetId, "grant");
        refs.addAll(findPermissionsWithCustomSet(doc, customSetId, "deny"));
        for (final Element ref : refs) {
            final String perm = ref.getAttribute(PERMISSION);
            final String refRole = ((Element) ref.getParentNode()).getAttribute(NAME_ATTR);
            final boolean grantedForCustom = ref.getNodeName().equals("grant");
            if (perm != null && roleId.equals(refRole) && perm.contains(prototype) && perm.endsWith(action)) {
                if (granted == grantedForCustom) {
                    removePermissionRecord(ref);
                }
            }
        }
    }

    /**
     * Removes the element and the indentation text before it. A parent left without child elements
     * is removed recursively, so no empty "role" or "permission" wrappers remain. The root
     * "com.cydevia" permission stops this cascade.
     */
    private void removePermissionRecord(@NotNull final Element el) {
        // Returning here also ends the upward cascade, so the root permission element is never
        // removed.
        if (PERMISSION.equals(el.getTagName()) && "com.cydevia".equals(el.getAttribute(NAME_ATTR))) {
            return;         // Never remove the basic permission
        }
        final Node n = el.getParentNode();
        final Node previous = el.getPreviousSibling();
        n.removeChild(el);
        // The parent is removed when no child elements remain. The indentation before the removed
        // element is deleted only when the parent stays.
        if (DOMHelper.getContainedElements(n).isEmpty() && n instanceof Element) {
            removePermissionRecord((Element) n);
        } else if (previous instanceof Text && StringUtils.isWhitespace(((Text) previous).getData())) {
            previous.getParentNode().removeChild(previous);
        }
    }

    /**
     * Decides by file existence, not by the cache, so a fresh unsaved document in this instance is
     * bypassed in favour of the global one.
     */
    @NotNull
    private PermsPersistence getThisOrGlobal() {
        final ILocation permsLoc = getPermissionXmlLocation();
        return rs.getConnection(permsLoc).exists(permsLoc) ? this : this.globalPermissions;
    }

    /**
     * The file is ".cydevia/security/permissions.xml" under the context location; a context
     * without a location fails in notNull.
     */
    @NotNull
    private ILocation getPermissionXmlLocation() {
        final IContextService cs = (IContextService) PlatformContext.getPlatform().lookupService(
                IContextService.class);
        final ILocation ctxLoc = cs.getContextforId(this.contextId).getLocation();
        return ((ILocation) ObjectUtils.notNull(ctxLoc)).append(".cydevia").append("security")
                .append("permissions.xml");
    }

    @NotNull
    public Document getPermissionsXML() throws IOException, ParserConfigurationException,
            SAXException {
        // Loaded only on the first call; every later call returns the same document with all
        // unsaved edits.
        if (this.cachedDoc == null) {
            final ILocation permsLoc = getPermissionXmlLocation();
            final IRepositoryConnection conn = rs.getConnection(permsLoc);
            if (conn.exists(permsLoc)) {
                final InputStream is = conn.getContent(permsLoc);
                this.cachedDoc = DOMHelper.parseDocument(is, "UTF-8");
            } else {
                // A missing file yields a fresh document with the root "permissions" and the base
                // "com.cydevia" permission. It is not written until it is saved.
                this.cachedDoc = DOMHelper.createDocument();
                initDocument(this.cachedDoc);
            }
        }
        return this.cachedDoc;
    }

    /**
     * Ensures the root and the "com.cydevia" permission exist and returns the latter. Insertion
     * falls back to it when no better anchor is found.
     */
    @NotNull
    private Element initDocument(@NotNull final Document doc) {
        // The root is created only when the document has no "permissions" element.
        Element p = DOMHelper.getContainedElement(doc, "permissions");
        if (p == null) {
            p = doc.createElement("permissions");
            doc.appendChild(p);
        }
        Element perm = null;
        final NodeList children = p.getChildNodes();
        final int s = children.getLength();
        // Only direct children of the root are searched, and the loop stops at the first match.
        for (int i = 0; perm == null && i < s; i++) {
            final Node child = children.item(i);
            if ((child instanceof Element) && PERMISSION.equals(child.getNodeName()) && "com.cydevia".equals(((Element) child).getAttribute(NAME_ATTR))) {
                perm = (Element) child;
            }
        }
        if (perm == null) {
            perm = doc.createElement(PERMISSION);
            perm.setAttribute(NAME_ATTR, "com.cydevia");
            p.appendChild(perm);
        }
        return perm;
    }

    /**
     * Grants are searched before denies, so when a role has both for one id the grant is returned.
     */
    private Element findPermission(@NotNull final Document doc, @NotNull final String roleId,
            @NotNull final String permissionId) {
        Element el = findPermission(doc, roleId, permissionId, "grant");
        if (el == null) {
            el = findPermission(doc, roleId, permissionId, "deny");
        }
        return el;
    }

    /**
     * Rebuilds each record's full id from its ancestors and folds a dot before the custom set part
     * into the part itself. Example: permission "object.WorkItem.read" under nested permission
     * elements "com.cydevia" and "persistence" becomes
     * "com.cydevia.persistence.object.WorkItem.read". The first record whose full id and nearest
     * role both match is returned.
     */
    @Nullable
    private Element findPermission(@NotNull final Document doc, @NotNull final String roleId,
            @NotNull final String permissionId,
            @NotNull final String tagName) {
        final NodeList nl = doc.getElementsByTagName(tagName);
        final int s = nl.getLength();
        for (int i = 0; i < s; i++) {
            final Node n = nl.item(i);
            String p = getWholePermName(((Element) n).getAttribute(PERMISSION), n);
            final String ds = PersistencePermissionHelper.extractCustomSetFromName(p);
            if (ds != null) {
                p = p.replace("." + ds, ds);
            }
            final String r = getRoleName(n);
            if ((n instanceof Element) && permissionId.equals(p) && roleId.equals(r)) {
                return (Element) n;
            }
        }
        return null;
    }

    /**
     * Depth-first search for an insertion anchor. Permission elements whose accumulated dotted
     * name prefixes the id (or any, when the id starts with "@") are candidates, and subtrees of
     * other permission names or other roles are skipped. The root "permissions" is always a
     * candidate. A candidate replaces bestRef only when deeper than the best on its own path,
     * because bv is passed down by value.
     */
    private void findPermission(@NotNull final Node n, @NotNull final String roleId,
            @NotNull final String permissionId, @NotNull final Element[] bestRef, final int bestVal,
            final int current,
            @NotNull final String wholePermName) {
        int bv = bestVal;
        String wpn = wholePermName;
        if (n instanceof Element) {
            boolean maybeBetter = false;
            final String tag = ((Element) n).getTagName();
            if (PERMISSION.equals(tag)) {
                // Names are joined with dots from the root down, so nested relative names form the
                // full id.
                if (wpn.length() > 0) {
                    wpn += ".";
                }
                wpn += ((Element) n).getAttribute(NAME_ATTR);
                if (permissionId.startsWith(wpn) || permissionId.startsWith("@")) {
                    maybeBetter = true;
                } else {
                    return;
                }
            } else if ("role".equals(tag)) {
                if (!roleId.equals(((Element) n).getAttribute(NAME_ATTR))) {
                    return;
                }
                maybeBetter = true;
            } else if ("permissions".equals(tag)) {
                maybeBetter = true;
            }
            if (maybeBetter && current > bv) {
                bv = current;
                bestRef[0] = (Element) n;
            }
        }
        final NodeList children = n.getChildNodes();
        final int s = children.getLength();
        for (int i = 0; i < s; i++) {
            findPermission(children.item(i), roleId, permissionId, bestRef, bv, current + 1, wpn);
        }

    }

    /**
     * Walks from the element to the root, prepending "name." for each permission ancestor whose
     * name is not already at the start. "@" references are returned unchanged.
     */
    @NotNull
    private String getWholePermName(@NotNull final String suffix, @NotNull final Node el) {
        final StringBuilder sb = new StringBuilder(suffix);
        if (!suffix.startsWith("@")) {
            for (Node n = el; n != null; n = n.getParentNode()) {
                if (n instanceof Element && PERMISSION.equals(((Element) n).getTagName())) {
                    final String name = ((Element) n).getAttribute(NAME_ATTR);
                    if (sb.length() > 0) {
                        if (sb.length() < name.length()
                                || !sb.substring(0, name.length()).equals(name)) {
                            sb.insert(0, '.');
                            sb.insert(0, name);
                        }
                    }
                }
            }
        }
        return sb.toString();
    }

    /**
     * Returns the name of the nearest enclosing role, or null when the element is not under any
     * role.
     */
    @Nullable
    private String getRoleName(@NotNull final Node el) {
        for (Node n = el; n != null; n = n.getParentNode()) {
            if (n instanceof Element && "role".equals(((Element) n).getTagName())) {
                return ((Element) n).getAttribute(NAME_ATTR);
            }
        }
        return null;
    }

    /**
     * Serializes the whole document, writes it to the context location (creating the file if
     * needed), then invalidates that location in the repository config service.
     */
    public void savePermissionsXML(@NotNull final Document doc) throws IOException, TransformerException {
        final ILocation permsLoc = getPermissionXmlLocation();
        final IRepositoryConnection conn = rs.getConnection(permsLoc);

        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DOMHelper.writeDocument(doc, baos);
        conn.setContent(permsLoc, new ByteArrayInputStream(baos.toByteArray()));
        final IRepositoryConfigService rcs = (IRepositoryConfigService) PlatformContext.getPlatform().lookupService(
                IRepositoryConfigService.class);
        rcs.invalidateLocation(permsLoc);
    }

    /**
     * Sorts the assignments of every role element and saves once at the end; failures are rethrown
     * unchecked.
     */
    public void reorderPermissionAssignments() {
        try {
            final Document doc = this.getPermissionsXML();
            final NodeList roles = doc.getElementsByTagName("role");
            for (int i = 0; i < roles.getLength(); i++) {
                reorderAssignmentsForNode(doc, roles.item(i));
            }
            savePermissionsXML(doc);
        } catch (final Exception e) {
            log.error("Unable get the permisisons.xml file for context " + this.contextId.getContextName(), e);
            ThrowableUtils.rethrowAsUnchecked(e, new RuntimeException(e));
        }
    }

    /**
     * Without custom sets the order is left as is. Otherwise the children that carry a permission
     * attribute are collected, sorted, removed and appended back in sorted order.
     */
    private void reorderAssignmentsForNode(@NotNull final Document doc, @NotNull final Node parent) {
        final List<String> customSets = getCustomSetIds(doc);
        if (customSets.isEmpty()) {
            return;
        }
        final NodeList children = parent.getChildNodes();
        if (children.getLength() == 0) {
            return;
        }
        final Comparator nodesComparator = getNodesComparator(customSets);
        final List<Node> nodes = new ArrayList<>();
        for (int i = 0; i < children.getLength(); i++) {
            final Node child = children.item(i);
            final NamedNodeMap attr = child.getAttributes();
            if (attr != null && attr.getNamedItem(PERMISSION) != null) {
                nodes.add(child);
            }
        }
        Collections.sort(nodes, nodesComparator);
        // remove original elements
        for (int i = 0; i < children.getLength(); i++) {
            final Node child = children.item(i);
            parent.removeChild(child);
        }
        // insert them back sorted
        for (final Node node : nodes) {
            parent.appendChild(node);
        }
    }

    @NotNull
    private Comparator getNodesComparator(@NotNull final List<String> customSets) {
        // Custom set records sort before plain ones and plain records compare as equal. Between
        // two custom set records, the position of their ids in the document decides. Example: ids
        // at index 2 and 0 give 1, so the second record goes first. An id not found in the list
        // gives 1.
        return new Comparator() {
            @Override
            public int compare(final Object o1, final Object o2) {
                final Node n1 = (Node) o1;
                final Node n2 = (Node) o2;
                final String p1 = n1.getAttributes().getNamedItem(PERMISSION).getNodeValue();
                final String p2 = n2.getAttributes().getNamedItem(PERMISSION).getNodeValue();
                String cs1 = PersistencePermissionHelper.extractCustomSetFromName(p1);
                String cs2 = PersistencePermissionHelper.extractCustomSetFromName(p2);
                if (cs1 != null && cs2 == null) {
                    return -1;
                }
                if (cs1 == null && cs2 != null) {
                    return 1;
                }
                if (cs1 == null || cs2 == null) {
                    return 0;
                }
                // After removing enrichment, an inner custom set part is used when present, so
                // enriched references sort with their base set.
                final String mcs1 = PersistencePermissionHelper.extractCustomSetFromName(CustomSet.removeEnrichment(cs1));
                final String mcs2 = PersistencePermissionHelper.extractCustomSetFromName(CustomSet.removeEnrichment(cs2));
                cs1 = mcs1 != null ? mcs1 : cs1;
                cs2 = mcs2 != null ? mcs2 : cs2;
                // ordering follows the order of the custom set ids in the document
                if (customSets.contains(cs1) && customSets.contains(cs2)) {
                    return customSets.indexOf(cs1) < customSets.indexOf(cs2) ? -1 : 1;
                }
                return 1;
            }
        };
    }

    @NotNull
    private List<String> getCustomSetIds(@NotNull final Document doc) {
        final List<String> result = new ArrayList<>();
        for (final CustomSet cs : this.listAllCustomSetsInternal(doc)) {
            result.add(cs.getId());
        }
        return result;
    }

    /**
     * The custom set reference is expanded to its definition before the anchor search so it can
     * match the permission tree. Without an anchor, the basic "com.cydevia" permission is used. A
     * missing role is created under the anchor. The id is then shortened relative to the anchor,
     * and the grant or deny is appended. Custom set records trigger a reorder of the anchor's
     * children.
     */
    private void insertGrantOrDeny(@NotNull final Document doc, @NotNull final String roleId,
            @NotNull final String permissionId, final boolean granted) {
        final Element[] bestRef = new Element[1];
        final String expandedId = expandCustomSetDefinition(doc, permissionId);
        findPermission(doc, roleId, expandedId, bestRef, 0, 0, "");
        Element best = bestRef[0];
        if (best == null) {
            best = initDocument(doc);
        }
        final String p = getWholePermName("", best);
        final String r = getRoleName(best);
        // Only checked when assertions are enabled.
        assert permissionId.startsWith(p) || permissionId.startsWith("@");
        String pid = permissionId;
        if (!p.isEmpty()) {
            if (!pid.startsWith("@")) {
                // Example: with anchor prefix "com.cydevia.persistence" and id
                // "com.cydevia.persistence.object.WorkItem.read", the stored remainder becomes
                // ".object.WorkItem.read", and the leading dot is then removed.
                pid = pid.substring(p.length());
            }
            if (pid.startsWith(".")) {
                pid = pid.substring(1);
            }
        }
        if (r == null) {
            // The role tag does not exist, so create it as a subelement of best and hand that back as the place to put it.
            best = createElement(best, "role", NAME_ATTR, roleId);
        }
        // Example: under a role inside nested permissions "com.cydevia" and "persistence", the id
        // "com.cydevia.persistence.object.WorkItem.read" is stored as "object.WorkItem.read".
        pid = adjustHierarchyPrefix(best, pid);
        createElement(best, granted ? "grant" : "deny", PERMISSION, pid);
        if (isCustomSetPermission(pid)) {
            reorderAssignmentsForNode(doc, best);
        }
    }

    /**
     * An enriched reference is replaced by the set's unwrapped query, a plain one by its full
     * value, and a leading "@" is dropped. Unknown ids leave the permission unchanged.
     */
    @NotNull
    private String expandCustomSetDefinition(@NotNull final Document doc, @NotNull final String permission) {
        String id = PersistencePermissionHelper.extractCustomSetFromName(permission);
        boolean enriched = false;
        if (id != null) {
            if (CustomSet.isEnriched(id)) {
                id = CustomSet.removeEnrichment(id);
                enriched = true;
            }
            final Element e = findCustomSetById(doc, id);
            if (e != null) {
                final CustomSet cs = getCustomSetFromElement(e);
                return removePrefix(enriched ? permission.replace(id, cs.getUnwrappedQuery())
                        : permission.replace(id, cs.getValue()));
            }
        }
        return permission;
    }

    @NotNull
    private CustomSet getCustomSetFromElement(@NotNull final Element e) {
        return new CustomSet(e.getAttribute("id"), e.getAttribute("title"), e.getTextContent());
    }

    /**
     * Adjust the permissionId so it makes sense respective to the place to which it is put in the tree at the location given by e.
     */
    @NotNull
    private String adjustHierarchyPrefix(@NotNull final Element e, @NotNull String permissionId) {
        // Each permission ancestor name found in the id cuts the id just after that name and the
        // following dot. If nothing or only one character would remain, the result is "", and
        // createElement then adds no attribute.
        for (Node n = e; n != null; n = n.getParentNode()) {
            if (n instanceof Element && PERMISSION.equals(((Element) n).getTagName())) {
                final String prefix = ((Element) n).getAttribute(NAME_ATTR);
                if (permissionId.contains(prefix)) {
                    if (permissionId.length() <= permissionId.indexOf(prefix) + prefix.length() + 1) {
                        return "";
                    }
                    permissionId = permissionId.substring(permissionId.indexOf(prefix) + prefix.length() + 1);
                }
            }
        }
        return permissionId;
    }

    /**
     * Create a subelement with tag name elName and attribute attrName having value attrValue. Goes before the last child if it is
     * a text node, on the assumption that this text is indentation for the newly made element.
     */
    @NotNull
    private Element createElement(@NotNull final Node parent, @NotNull final String elName,
            @NotNull final String attrName, @NotNull final String attrValue) {
        final Node n = parent.getLastChild();
        final Text lastFormattingText = n instanceof Text ? (Text) n : null;
        final Element el = parent.getOwnerDocument().createElement(elName);
        if (!attrValue.isEmpty()) {
            el.setAttribute(attrName, attrValue);
        }
        if (lastFormattingText != null) {
            parent.insertBefore(el, lastFormattingText);
        } else {
            parent.appendChild(el);
        }
        return el;
    }

    /**
     * For each listed id that exists, the definition and all its records are removed and then
     * added again with the same assignments. Because addCustomSet inserts before the first
     * permission element, moved sets end up after the remaining definitions in the order of the
     * list. That order also drives the sort in reorderAssignmentsForNode.
     */
    public void moveCustomSets(@NotNull final List<String> uris) throws Exception {
        final List<CustomSet> oldSets = listAllCustomSets();
        for (final String uri : uris) {
            final CustomSet oldSet = findCustomSet(uri, oldSets);
            if (oldSet != null) {
                // Collected before removal; the detached elements still provide their tag and
                // permission attribute for readdAssignments.
                final Map<String, List<Element>> assignments = collectOldAssignments(uri);
                removeCustomSetFromId(uri);
                addCustomSet(oldSet);
                readdAssignments(assignments);
            }
        }

    }

    // add again the saved assignements in a map
    // keys {role} values {list of xml elements representing for each a grant/deny} - xml element=permissionId name=value
    private void readdAssignments(@Nullable final Map<String, List<Element>> assignments) throws Exception {
        // Null means nothing to restore, and no save happens.
        if (assignments == null) {
            return;
        }
        final Document doc = getPermissionsXML();
        for (final Map.Entry<String, List<Element>> assignment : assignments.entrySet()) {
            final String role = assignment.getKey();
            for (final Element e : assignment.getValue()) {
                final String permId = e.getAttribute(PERMISSION);
                // Grant or deny is taken from the saved element's tag, and each record goes
                // through the normal insertion so it is re-anchored in the current tree.
                final boolean granted = e.getTagName().equals("grant");
                insertGrantOrDeny(doc, role, permId, granted);
            }
        }
        savePermissionsXML(doc);
    }

    @NotNull
    private Map<String, List<Element>> collectOldAssignments(@NotNull final String uri) throws Exception {
        final Map<String, List<Element>> oldAssignments = new HashMap<>();
        final Document doc = getPermissionsXML();
        final List<Element> refs = findPermissionsWithCustomSet(doc, uri, "grant");
        refs.addAll(findPermissionsWithCustomSet(doc, uri, "deny"));
        for (final Element e : refs) {
            final String role = e.getParentNode().getAttributes().getNamedItem(NAME_ATTR).getNodeValue();
            if (!oldAssignments.containsKey(role)) {
                oldAssignments.put(role, new ArrayList<Element>());
            }
            oldAssignments.get(role).add(e);
        }
        return oldAssignments;
    }

    @Nullable
    private CustomSet findCustomSet(@NotNull final String uri, @NotNull final List<CustomSet> oldSets) {
        for (final CustomSet set : oldSets) {
            if (uri.equals(set.getId())) {
                return set;
            }
        }
        return null;
    }

    @Nullable
    public ContextPermissionAssignments getAllAssignments() {
        try {
            final Document doc = this.getPermissionsXML();
            final ContextPermissionAssignments assigs = new ContextPermissionAssignments();
            parser.parse(doc, assigs);
            return assigs;
        } catch (final Exception e) {
            log.error("Unable to parse the permisisons.xml file for context " + this.contextId.getContextName(), e);
            ThrowableUtils.rethrowAsUnchecked(e, new RuntimeException(e));
        }
        return null;
    }

}
