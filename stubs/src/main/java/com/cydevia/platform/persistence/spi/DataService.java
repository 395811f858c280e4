// Stand-in for the host's data service. Objects of a prototype registered with a context file (e.g. "Project") are the fields of that file in their context's folder; objects of persistence modules come from the modules; all others are files /.objects/<context>/<prototype>/<name>/<prototype in lower case>.xml (a folder an object, as the host keeps them; the file is the object's "location") in the repository named by their cluster. Each save is a new repository revision; old revisions are read from the repository's history. Queries are evaluated on the objects' values; SQL queries run on an in-memory SQL mirror of the stored objects (SqlMirror).
package com.cydevia.platform.persistence.spi;

import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.platform.context.IContext;
import com.cydevia.platform.context.IContextService;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IPersistencePolicy;
import com.cydevia.platform.persistence.IQueryHelper;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectFactory;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.platform.persistence.spi.context.IContextObjectMapper;
import com.cydevia.platform.security.AdministrationPermission;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.service.repository.IRepositoryConnection;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.ContextId;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.base.data.identification.LocalId;
import com.cydevia.subterra.base.data.identification.ObjectId;
import com.cydevia.subterra.base.data.model.IDataPrototype;
import com.cydevia.subterra.base.data.model.IDataPrototypeProvider;
import com.cydevia.subterra.base.data.object.DataObjectUtils;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;
import com.cydevia.platform.service.repository.IRepositoryInfo;
import com.cydevia.platform.service.repository.IRepositoryReadOnlyConnection;
import com.cydevia.platform.service.repository.IRevisionMetaData;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.persistence.IObjectPersistenceListener;
import com.cydevia.subterra.persistence.IObjectPersistenceModule;
import com.cydevia.subterra.persistence.IPersistenceEngine;
import com.cydevia.subterra.persistence.PersistenceException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import com.cydevia.core.util.RunnableWEx;
import com.cydevia.platform.persistence.ICustomFieldsService;
import com.cydevia.platform.persistence.IEnumFactory;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.subterra.base.data.model.IEnumType;
import com.cydevia.subterra.base.data.model.IListType;
import com.cydevia.subterra.base.data.model.IType;
import com.cydevia.platform.persistence.model.IAdapterFactory;
import com.cydevia.platform.persistence.model.IRevision;
import com.cydevia.platform.persistence.diff.IDiffManager;
import com.cydevia.platform.persistence.spi.diff.DiffManager;

public class DataService implements IDataService, IObjectResolver, IPersistenceEngine, IDataPrototypeProvider, IQueryHelper,
        IPersistencePolicy, IObjectPersistenceListener {

    private static final String OBJECT_PREFIX = "subterra:data-service:objects:/";
    private static final String PROTOTYPE_PREFIX = "subterra:data-service:prototypes:";
    private static final String GLOBAL = "$";

    private final IContextService contextService;
    private final IRepositoryService repositoryService;
    private static final String OBJECTS = ".objects";
    private final Map<String, IPObjectFactory> factories = new ConcurrentHashMap<>();
    private final Map<String, String> contextFiles = new ConcurrentHashMap<>();
    private final Map<String, String> parentValues = new ConcurrentHashMap<>();
    private final Map<String, IContextObjectMapper> parentMappers = new ConcurrentHashMap<>();
    private final List<IObjectPersistenceModule> modules = new CopyOnWriteArrayList<>();
    private final Set<SubterraURI> moduleObjects = ConcurrentHashMap.newKeySet();

    public DataService(IContextService contextService, IRepositoryService repositoryService) {
        this.contextService = contextService;
        this.repositoryService = repositoryService;
        registerPrototype("Revision", Revision.FACTORY);
    }

    /** Stand-in only: the start registers each prototype with the factory of its objects. */
    public void registerPrototype(String name, IPObjectFactory factory) {
        factories.put(name, factory);
    }

    /** Stand-in only: objects of the prototype are the fields of the file at the path below their context's folder. */
    public void registerContextObjectFile(String prototypeName, String relativePath) {
        contextFiles.put(prototypeName, relativePath);
    }

    private final Map<String, String> contextFolders = new ConcurrentHashMap<>();
    private final Map<String, Object[]> contextValues = new ConcurrentHashMap<>();

    /**
     * Stand-in only: objects of the prototype are kept as the host lays them out, each in a folder of its own below the
     * folder at the path in their context's folder (<path>/<name>/<prototype in lower case>.xml); read, they get under the
     * value name the object that stands for their context, as the mapper names it.
     */
    public void registerContextObjectFolder(String prototypeName, String relativePath, String valueName, IContextObjectMapper mapper) {
        contextFolders.put(prototypeName, relativePath);
        contextValues.put(prototypeName, new Object[] { valueName, mapper });
    }

    private final Map<String, String> contextFileNames = new ConcurrentHashMap<>();

    /**
     * Stand-in only: as above, each object in the file of the name (<path>/<name>/<file name>); an object within a container
     * (a page in its space) in the container's folder (<path>/<container name>/<name>/<file name>).
     */
    public void registerContextObjectFolder(String prototypeName, String relativePath, String fileName, String valueName, IContextObjectMapper mapper) {
        contextFileNames.put(prototypeName, fileName);
        registerContextObjectFolder(prototypeName, relativePath, valueName, mapper);
    }

    /**
     * Stand-in only: objects of the prototype (kept in context files) get, under the value name, the object
     * that stands for their parent context, as the mapper names it.
     */
    public void registerParentContextObjectValue(String prototypeName, String valueName, IContextObjectMapper mapper) {
        parentValues.put(prototypeName, valueName);
        parentMappers.put(prototypeName, mapper);
    }

    /** Stand-in only: the module supplies the objects it manages. */
    public void registerModule(IObjectPersistenceModule module) {
        modules.add(module);
        module.setPersistenceEngine(this);
        module.addObjectPersistenceListener(this);
        try {
            module.initModule(false);
        } catch (com.cydevia.subterra.persistence.PersistenceException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- ids and URIs

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String dec(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The local id's name as a path component: "<container prototype>$<container name>$<name>" for an object within a container. */
    private static String segment(ILocalId localId) {
        ILocalId c = localId.getContainerId();
        return (c == null ? "" : enc(c.getPrototypeName()) + "$" + enc(c.getObjectName()) + "$") + enc(localId.getObjectName());
    }

    private static ILocalId localId(String prototype, String name, String revision) {
        String[] p = name.split("\\$", -1);
        ILocalId id = p.length == 3 ? LocalId.getLocalIdWithContainer(prototype, LocalId.getLocalId(dec(p[0]), dec(p[1])), dec(p[2]))
                : LocalId.getLocalId(prototype, dec(name));
        return id.setRevision(revision);
    }

    /** The URI of the object, ending in "%<revision>" for the object as it was in a revision. */
    @Override
    public SubterraURI getSubterraURIForObjectId(IObjectId id) {
        IContextId c = id.getContextId();
        String revision = id.getLocalId().getRevision();
        ILocalId local = id.getLocalId();
        ILocalId container = local.getContainerId();
        String s = OBJECT_PREFIX + uriEnc(c.getClusterName()) + "/" + (c.getContextName() == null ? "" : uriEnc(c.getContextName())) + "${"
                + uriEnc(local.getPrototypeName()) + "}" + (container == null ? "" : uriEnc(container.getPrototypeName()) + "$" + uriEnc(container.getObjectName()) + "$")
                + uriEnc(local.getObjectName()) + (revision == null ? "" : "%" + uriEnc(revision));
        try {
            return SubterraURI.getSubterraURI(s);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public IObjectId getObjectIdForSubterraURI(SubterraURI uri) {
        String s = uri.toString();
        if (!s.startsWith(OBJECT_PREFIX)) {
            throw new IllegalArgumentException("Not an object URI: " + uri);
        }
        String rest = s.substring(OBJECT_PREFIX.length());
        int slash = rest.indexOf('/');
        int proto = rest.indexOf("${");
        int protoEnd = rest.indexOf('}', proto);
        if (slash < 0 || proto < slash || protoEnd < 0) {
            throw new IllegalArgumentException("Not an object URI: " + uri);
        }
        String context = rest.substring(slash + 1, proto);
        IContextId ctx = context.isEmpty() ? ContextId.getGlobalContextId(uriDec(rest.substring(0, slash)))
                : ContextId.getContextIdFromClusterAndContext(uriDec(rest.substring(0, slash)), uriDec(context));
        String prototype = uriDec(rest.substring(proto + 2, protoEnd));
        String name = rest.substring(protoEnd + 1);
        int revision = name.indexOf('%');
        String[] p = (revision < 0 ? name : name.substring(0, revision)).split("\\$", -1);
        ILocalId local = p.length == 3 ? LocalId.getLocalIdWithContainer(prototype, LocalId.getLocalId(uriDec(p[0]), uriDec(p[1])), uriDec(p[2]))
                : LocalId.getLocalId(prototype, uriDec(p[0]));
        return ObjectId.getCrossContextObjectId(ctx, local.setRevision(revision < 0 ? null : uriDec(name.substring(revision + 1))));
    }

    /**
     * A name within an object's URI, in the host's form "<cluster>/<context>${<prototype>}<name>[%<revision>]" (the
     * context empty for the global one): URL-encoded with '~' for '%', so that '%' only sets off the revision.
     */
    private static String uriEnc(String s) {
        return enc(s).replace('%', '~');
    }

    private static String uriDec(String s) {
        return dec(s.replace('~', '%'));
    }

    // ---- engine, prototypes

    @Override
    public IDataPrototypeProvider getDataPrototypeProvider() {
        return this;
    }

    @Override
    public IObjectResolver getObjectResolver() {
        return this;
    }

    @Override
    public IDataPrototype getDataPrototype(final String name) {
        if (!factories.containsKey(name)) {
            return null;
        }
        return new IDataPrototype() {
            @Override
            public SubterraURI getId() {
                try {
                    return SubterraURI.getSubterraURI(PROTOTYPE_PREFIX + enc(name));
                } catch (URISyntaxException e) {
                    throw new IllegalArgumentException(e);
                }
            }

            @Override
            public String getName() {
                return name;
            }
        };
    }

    @Override
    public IPrototype getPrototype(final String prototypeName) {
        if (!factories.containsKey(prototypeName)) {
            throw new IllegalArgumentException("Unknown prototype " + prototypeName);
        }
        return new IPrototype() {
            @Override
            public String getName() {
                return prototypeName;
            }

            @Override
            public Collection<String> getKeyNames() {
                return DataService.this.getKeyNames(prototypeName);
            }

            @Override
            public IType getKeyType(String key) {
                return DataService.this.getKeyType(prototypeName, key);
            }

            @Override
            public boolean isKeyDefined(String key) {
                return getKeyType(key) != null;
            }

            @Override
            public SubterraURI getUri() {
                return getDataPrototype(prototypeName).getId();
            }

            /** The prototype is shown by its name. */
            @Override
            public String getLabel() {
                return prototypeName;
            }

            @Override
            public String getAnnotationValue(String name) {
                List<String> values = DataService.this.getAnnotationValues(prototypeName, name);
                return values.isEmpty() ? null : values.get(0);
            }

            @Override
            public Collection<String> getAnnotationValues(String name) {
                return DataService.this.getAnnotationValues(prototypeName, name);
            }

            @Override
            public boolean equals(Object o) {
                return o instanceof IPrototype && prototypeName.equals(((IPrototype) o).getName());
            }

            @Override
            public int hashCode() {
                return prototypeName.hashCode();
            }
        };
    }

    private IPObjectFactory factory(String prototypeName) {
        IPObjectFactory f = factories.get(prototypeName);
        if (f == null) {
            throw new IllegalArgumentException("Unknown prototype " + prototypeName);
        }
        return f;
    }

    // ---- objects

    @Override
    public <T extends IPObject> T getInstance(IObjectId objectId) {
        return getInstance(getSubterraURIForObjectId(objectId));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends IPObject> T getInstance(SubterraURI uri) {
        IObjectId id = getObjectIdForSubterraURI(uri);
        if (moduleFor(uri) != null) {
            moduleObjects.add(uri);
        }
        return (T) factory(id.getLocalId().getPrototypeName()).createObjectForURI(uri, this);
    }

    @Override
    public IPObject createInstance(String prototypeName) {
        return factory(prototypeName).createNewObject(getPrototype(prototypeName), this);
    }

    private IObjectPersistenceModule moduleFor(SubterraURI uri) {
        for (IObjectPersistenceModule m : modules) {
            if (m.isManagingObject(uri)) {
                return m;
            }
        }
        return null;
    }

    /** The values and revision of a stored object (the revision read from the repository when asked for). */
    static final class Stored {
        final Map<String, Object> values;
        private final java.util.function.Supplier<String> revision;

        Stored(Map<String, Object> values, java.util.function.Supplier<String> revision) {
            this.values = values;
            this.revision = revision;
        }

        String revision() {
            return revision.get();
        }
    }

    /** The repository file of the object, in a folder of its own (in the object's revision). */
    private ILocation objectFile(IObjectId id) {
        ILocalId l = id.getLocalId();
        return objectsFolder(id.getContextId(), l.getPrototypeName())
                .append(contextFileNames.containsKey(l.getPrototypeName()) && l.getContainerId() != null
                        ? l.getContainerId().getObjectName() + "/" + l.getObjectName() : segment(l))
                .append(fileName(l.getPrototypeName())).setRevision(l.getRevision());
    }

    /** The folder of the context's objects of the prototype, each in a folder of its own. */
    private ILocation objectsFolder(IContextId c, String proto) {
        IContext ctx = contextFolders.containsKey(proto) ? contextService.getContextforId(c) : null;
        return ctx != null ? ctx.getLocation().append(contextFolders.get(proto))
                : Location.getLocationWithRepository(c.getClusterName(), "/" + OBJECTS).append(c.getContextName() == null ? GLOBAL : enc(c.getContextName()))
                        .append(enc(proto));
    }

    private String fileName(String prototype) {
        return contextFileNames.getOrDefault(prototype, prototype.toLowerCase() + ".xml");
    }

    private ILocation contextFile(IObjectId id) {
        IContext ctx = contextService.getContextforId(id.getContextId());
        return ctx == null ? null
                : ctx.getLocation().append(contextFiles.get(id.getLocalId().getPrototypeName())).setRevision(id.getLocalId().getRevision());
    }

    /** The revision of the file's last change up to the location's revision (up to now where it has none). */
    private static String lastChange(IRepositoryReadOnlyConnection conn, ILocation loc) {
        String last = null;
        for (IRevisionMetaData r : conn.getRevisionsMetaData(loc.removeRevision(), false)) {
            if (!loc.hasRevision() || Long.parseLong(r.getName()) <= Long.parseLong(loc.getRevision())) {
                last = r.getName();
            }
        }
        return last;
    }

    /** Null where the object does not exist. */
    Stored load(SubterraURI uri) {
        IObjectId id = getObjectIdForSubterraURI(uri);
        Map<String, Object> values = new LinkedHashMap<>();
        java.util.function.Supplier<String> revision = () -> null;
        try {
            IObjectPersistenceModule module = moduleFor(uri);
            String proto = id.getLocalId().getPrototypeName();
            if (module != null) {
                Collection<?> objects = module.getObjects(Collections.singletonList(uri));
                values.putAll(((IDataObject) objects.iterator().next()).getValues());
            } else if ("Revision".equals(proto)) {
                // a revision's values are the repository's metadata of it (see getRevision)
                String repository = id.getContextId().getClusterName();
                IRevisionMetaData r = repositoryService.getReadOnlyConnection(repository)
                        .getRevisionMetaData(Location.getLocationWithRepository(repository, "/").setRevision(id.getLocalId().getObjectName()), false);
                if (r == null) {
                    return null;
                }
                values.put("name", r.getName());
                values.put("created", r.getDate());
                values.put("author", r.getAuthor());
                values.put("message", r.getDescription());
                values.put("repositoryName", repository);
            } else {
                ILocation loc = contextFiles.containsKey(proto) ? contextFile(id) : objectFile(id);
                IRepositoryReadOnlyConnection conn = loc == null ? null : repositoryService.getReadOnlyConnection(loc);
                if (conn == null || !conn.exists(loc)) {
                    return null;
                }
                try (InputStream in = conn.getContent(loc)) {
                    ValueCodec.readFields(DOMHelper.parseDocument(in, null).getDocumentElement(), values);
                }
                revision = () -> lastChange(conn, loc);
                // the object's file (a project's is its context file, two folders below the project's)
                values.putIfAbsent("location", loc);
                putModuleLocations(id, loc, values);
                IContextId parent = contextService.getParentContextId(id.getContextId());
                if (parentValues.containsKey(proto) && parent != null) {
                    values.put(parentValues.get(proto), parentMappers.get(proto).getContextObjectURI(parent));
                }
                if (contextValues.containsKey(proto)) {
                    values.putIfAbsent((String) contextValues.get(proto)[0], ((IContextObjectMapper) contextValues.get(proto)[1]).getContextObjectURI(id.getContextId()));
                }
            }
        } catch (PersistenceException e) {
            return null;
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read " + uri, e);
        }
        if (!values.containsKey("id")) {
            values.put("id", id.getLocalId().getObjectName());
        }
        return new Stored(values, revision);
    }

    /**
     * Writes the object as a new revision; a new one gets the id of its "id" value in its project's context (the global
     * context without a project), or one made as the host makes it (see newLocalId). Binary content goes to a file of its own.
     */
    synchronized void save(PObject object) {
        Map<String, Object> values = object.rawValues();
        SubterraURI uri = object.getUri();
        if (saveToModule(object, values, uri)) {
            return;
        }
        IObjectId id;
        if (uri == null) {
            Object project = values.get("project");
            IContextId context = project instanceof SubterraURI ? getObjectIdForSubterraURI((SubterraURI) project).getContextId()
                    : ContextId.getGlobalContextId();
            id = ObjectId.getCrossContextObjectId(context, newLocalId(object.getPrototype().getName(), values, context));
            uri = getSubterraURIForObjectId(id);
            if (load(uri) != null) {
                throw new IllegalStateException("Object exists already: " + uri);
            }
        } else {
            id = getObjectIdForSubterraURI(uri);
        }
        String proto = id.getLocalId().getPrototypeName();
        if (moduleFor(uri) != null) {
            throw new UnsupportedOperationException("Objects of " + proto + " are read-only");
        }
        if (id.getLocalId().getRevision() != null) {
            throw new UnsupportedOperationException("An object read in revision " + id.getLocalId().getRevision() + " is read-only: " + uri);
        }
        try {
            if (values.get("content") instanceof byte[]) {
                // the content is a file beside the object (its address is read with the object), the object keeps its length
                byte[] content = (byte[]) values.remove("content");
                ILocation folder = contentFolder(id);
                IRepositoryConnection conn = repositoryService.getConnection(folder);
                if (conn.exists(folder)) {
                    conn.delete(folder);
                }
                conn.create(folder.append(values.get("fileName") instanceof String ? (String) values.get("fileName") : "content"),
                        new ByteArrayInputStream(content));
                values.put("length", (long) content.length);
            }
            if (!contextFiles.containsKey(proto)) {
                // the time of the object's last change, as the host stamps it on each save
                values.put("updated", new java.util.Date());
            }
            Document doc = DOMHelper.createDocument();
            Element root = doc.createElement(proto.toLowerCase());
            doc.appendChild(root);
            Map<String, Object> stored = new LinkedHashMap<>(values);
            if (parentValues.containsKey(proto)) {
                stored.remove(parentValues.get(proto));
            }
            if (stored.get("url") instanceof java.net.URL) {
                // the content's address, read with the object
                stored.remove("url");
            }
            ILocation loc = contextFiles.containsKey(proto) ? contextFile(id) : objectFile(id);
            if (loc == null) {
                throw new IllegalStateException("No context for " + uri);
            }
            if (loc.equals(stored.get("location"))) {
                // the object's file, given as it is read
                stored.remove("location");
            }
            ValueCodec.writeFields(root, stored);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DOMHelper.writeDocument(doc, out);
            IRepositoryConnection conn = repositoryService.getConnection(loc);
            conn.setContent(loc, new ByteArrayInputStream(out.toByteArray()));
            putContentUrl(uri, values);
            if (!contextFiles.containsKey(proto)) {
                values.putIfAbsent("location", loc);
                putModuleLocations(id, loc, values);
            }
            boolean created = object.getUri() == null;
            object.saved(uri, lastChange(conn, loc));
            firePersistenceEvent(object, created);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Cannot write " + uri, e);
        }
    }

    /**
     * A document's locations, as the host's document storage gives them: moduleLocation among its project's documents
     * ([<space>/]<name>), moduleAbsoluteLocation the file that holds it (in the stand-in, the object's file).
     */
    private static void putModuleLocations(IObjectId id, ILocation file, Map<String, Object> values) {
        if (values.get("moduleName") instanceof String) {
            ILocalId space = id.getLocalId().getContainerId();
            values.put("moduleLocation", Location.getLocation((space == null ? "" : space.getObjectName() + "/") + values.get("moduleName")));
            values.put("moduleAbsoluteLocation", file);
        }
    }

    /**
     * The id of a new object: its "id" value; else a document's (with a "moduleName") or a rich or wiki page's (with a
     * "pageName") its name within its space, the "moduleFolder" (its location <space>/<name>; a page's "spaceId"); else the
     * next number of the prototype's objects in the context, for a work item after its project's tracker prefix ("<prefix>-<n>").
     */
    private ILocalId newLocalId(String proto, Map<String, Object> values, IContextId context) {
        Object name = values.get("id");
        boolean page = !(values.get("moduleName") instanceof String) && values.get("pageName") instanceof String;
        if (name == null && (values.get("moduleName") instanceof String || page)) {
            Object space = values.get(page ? "spaceId" : "moduleFolder");
            name = values.get(page ? "pageName" : "moduleName");
            if (isValidId((String) name)) {
                // a document without a folder, an old-style module, has no container (as the host files it)
                return space == null && !page ? LocalId.getLocalId(proto, (String) name)
                        : LocalId.getLocalIdWithContainer(proto, LocalId.getLocalId("moduleFolder", space == null ? "_default" : (String) space),
                        (String) name);
            }
        }
        if (name == null) {
            Object project = values.get("project");
            Stored projectValues = "WorkItem".equals(proto) && project instanceof SubterraURI ? load((SubterraURI) project) : null;
            Object trackerPrefix = projectValues == null ? null : projectValues.values.get("trackerPrefix");
            String prefix = trackerPrefix instanceof String ? trackerPrefix + "-" : "";
            long last = 0;
            for (SubterraURI uri : candidates(proto)) {
                IObjectId other = getObjectIdForSubterraURI(uri);
                String n = other.getLocalId().getObjectName();
                if (context.equals(other.getContextId()) && n.startsWith(prefix) && n.substring(prefix.length()).matches("[0-9]{1,18}")) {
                    last = Math.max(last, Long.parseLong(n.substring(prefix.length())));
                }
            }
            name = prefix + (last + 1);
        }
        if (!(name instanceof String) || !isValidId((String) name)) {
            throw new IllegalArgumentException("A new " + proto + " needs a valid \"id\" value, not " + name);
        }
        return LocalId.getLocalId(proto, (String) name);
    }

    /** The folder of the object's content file (in the object's revision). */
    private ILocation contentFolder(IObjectId id) {
        ILocation file = objectFile(id);
        return file.getParentLocation().append(segment(id.getLocalId()) + ".content").setRevision(file.getRevision());
    }

    /** Puts the repository address of the stored object's content file, if it has one, as its "url" (as the host gives it). */
    void putContentUrl(SubterraURI uri, Map<String, Object> values) {
        IObjectId id = getObjectIdForSubterraURI(uri);
        if (moduleFor(uri) != null || contextFiles.containsKey(id.getLocalId().getPrototypeName())) {
            return;
        }
        ILocation folder = contentFolder(id);
        IRepositoryReadOnlyConnection conn = repositoryService.getReadOnlyConnection(folder);
        if (conn.exists(folder.removeRevision())) {
            List<ILocation> files = conn.getSubLocations(folder.removeRevision(), false);
            if (!files.isEmpty()) {
                values.put("url", repositoryService.getRepository(folder.getRepositoryName()).getAccessibleURLForLocation(files.get(0)));
            }
        }
    }

    @Override
    public synchronized void delete(IPObject object) {
        checkCanDeleteInstance(object);
        if (object.getUri() == null) {
            return;
        }
        IObjectPersistenceModule owner = moduleFor(object.getUri());
        if (owner != null && owner.isManagingObject(toDataObject(object.getPrototype().getName(), object.getUri(), Collections.emptyMap()))) {
            // objects of a module that takes writes (e.g. builds) are removed by it
            try {
                owner.removeObjects(Collections.singletonList(object.getUri()));
            } catch (PersistenceException e) {
                throw new IllegalStateException("Cannot delete " + object.getUri(), e);
            }
            return;
        }
        IObjectId id = getObjectIdForSubterraURI(object.getUri());
        if (moduleFor(object.getUri()) != null || contextFiles.containsKey(id.getLocalId().getPrototypeName())) {
            throw new UnsupportedOperationException("Objects of " + id.getLocalId().getPrototypeName() + " are not deleted this way");
        }
        for (ILocation loc : new ILocation[] { contentFolder(id), objectFile(id) }) {
            IRepositoryConnection conn = repositoryService.getConnection(loc);
            if (conn.exists(loc)) {
                conn.delete(loc);
            }
        }
    }

    // ---- queries

    private List<SubterraURI> candidates(String proto) {
        List<SubterraURI> result = new ArrayList<>();
        if (contextFiles.containsKey(proto) || contextFolders.containsKey(proto)) {
            List<IContextId> ids = new ArrayList<>();
            ids.add(contextService.getRootContextId());
            ids.addAll(contextService.getAllSubcontextIds(contextService.getRootContextId()));
            for (IContextId c : ids) {
                for (ILocalId l : contextFolders.containsKey(proto) ? objectsInRevision(c, null, getDataPrototype(proto)) : Collections.<ILocalId>emptyList()) {
                    result.add(getSubterraURIForObjectId(ObjectId.getCrossContextObjectId(c, l)));
                }
                if (contextFiles.containsKey(proto) && c.getContextName() != null) {
                    result.add(getSubterraURIForObjectId(ObjectId.getCrossContextObjectId(c, LocalId.getLocalId(proto, c.getContextName()))));
                }
            }
            return result;
        }
        for (SubterraURI uri : moduleObjects) {
            if (proto.equals(getObjectIdForSubterraURI(uri).getLocalId().getPrototypeName())) {
                result.add(uri);
            }
        }
        for (IRepositoryInfo repository : repositoryService.getRepositories()) {
            ILocation objects = Location.getLocationWithRepository(repository.getRepositoryName(), "/" + OBJECTS);
            IRepositoryReadOnlyConnection conn = repositoryService.getReadOnlyConnection(objects);
            for (ILocation ctx : conn.exists(objects) ? conn.getSubLocations(objects, false) : Collections.<ILocation>emptyList()) {
                ILocation folder = ctx.append(enc(proto));
                for (ILocation f : conn.exists(folder) ? conn.getSubLocations(folder, false) : Collections.<ILocation>emptyList()) {
                    String name = f.getLastComponent();
                    if (conn.exists(f.append(fileName(proto)))) {
                        IContextId c = GLOBAL.equals(ctx.getLastComponent()) ? ContextId.getGlobalContextId(repository.getRepositoryName())
                                : ContextId.getContextIdFromClusterAndContext(repository.getRepositoryName(), dec(ctx.getLastComponent()));
                        result.add(getSubterraURIForObjectId(ObjectId.getCrossContextObjectId(c, localId(proto, name, null))));
                    }
                }
            }
        }
        return result;
    }

    @Override
    public <T extends IPObject> IPObjectList<T> searchInstances(String prototypeName, String query, String sort) {
        if (indexes.containsKey(prototypeName)) {
            List<SubterraURI> found = searchIndex(prototypeName, query).getUrisList();
            List<Map<String, Object>> entries = new ArrayList<>();
            for (SubterraURI uri : found) {
                entries.add(indexEntries.getOrDefault(prototypeName, Collections.emptyMap()).getOrDefault(uri, Collections.emptyMap()));
            }
            return sortedInstances(prototypeName, found, entries, sort);
        }
        factory(prototypeName);
        query = QueryExpanders.expand(prototypeName, query);
        final List<Map<String, Object>> matchedValues = new ArrayList<>();
        List<SubterraURI> matched = new ArrayList<>();
        Query q = Query.parse(query);
        SubterraURI outer = matching.get();
        for (SubterraURI uri : candidates(prototypeName)) {
            Stored s = load(uri);
            matching.set(uri);
            if (s != null && q.matches(s.values, this)) {
                matched.add(uri);
                matchedValues.add(s.values);
            }
        }
        matching.set(outer);
        return sortedInstances(prototypeName, matched, matchedValues, sort);
    }

    /**
     * The objects in the order of the sort ("a ~b": by a, then by b descending) by their sort values (see sortValue), then
     * as the query expanders sort the results of the prototype (or index).
     */
    private <T extends IPObject> IPObjectList<T> sortedInstances(String prototypeName, List<SubterraURI> matched,
            List<Map<String, Object>> matchedValues, String sort) {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < matched.size(); i++) {
            order.add(i);
        }
        if (sort != null && !sort.trim().isEmpty()) {
            Comparator<Integer> cmp = null;
            for (String key : sort.split("[,\\s]+")) {
                if (key.isEmpty()) {
                    continue;
                }
                final boolean desc = key.startsWith("~") || key.startsWith("-");
                final String field = desc ? key.substring(1) : key;
                final String[] values = new String[matched.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = sortValue(prototypeName, matched.get(i), matchedValues.get(i), field);
                }
                Comparator<Integer> c = Comparator.comparing((Integer i) -> values[i], Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER));
                c = desc ? c.reversed() : c;
                cmp = cmp == null ? c : cmp.thenComparing(c);
            }
            if (cmp != null) {
                order.sort(cmp);
            }
        }
        List<SubterraURI> sorted = new ArrayList<>();
        for (int i : order) {
            sorted.add(matched.get(i));
        }
        List<T> result = new ArrayList<>();
        for (SubterraURI uri : QueryExpanders.sortResult(prototypeName, sorted, sort)) {
            @SuppressWarnings("unchecked")
            T obj = (T) getInstance(uri);
            result.add(obj);
        }
        return new PObjectList<>(this, result);
    }

    private final Map<String, Object[]> sortingFunctions = new ConcurrentHashMap<>();

    /**
     * Stand-in only: a sort of the prototype's (or index's, e.g. "WorkItem-OutlineNumbers") objects by the field orders them
     * by the value the function computes from the object's feature (the host index's sorting function of the field).
     */
    public void registerSortingFunction(String prototypeName, String field, com.cydevia.subterra.index.config.IIndexingFunction function,
            String featureName) {
        sortingFunctions.put(prototypeName + "/" + field, new Object[] { function, featureName });
    }

    /** The text a sort by the field orders the object by: its registered sorting function's value, else the index's sort text. */
    private String sortValue(String prototypeName, SubterraURI uri, Map<String, Object> values, String field) {
        Object[] function = sortingFunctions.get(prototypeName + "/" + field);
        if (function == null) {
            return getStringConvertor().convertToSortString(values.get(field));
        }
        final String feature = (String) function[1];
        String[] data = ((com.cydevia.subterra.index.config.IIndexingFunction) function[0]).getIndexingData(
                toDataObject(getObjectIdForSubterraURI(uri).getLocalId().getPrototypeName(), uri, values), field, () -> feature);
        return data.length == 0 ? null : String.join(" ", data);
    }

    /**
     * Stand-in only: the index's conversion of values to texts whose order is the values' order (handed to sorting
     * functions): dates as yyyyMMddHHmmssSSS in UTC, other values as queries see them.
     */
    public com.cydevia.subterra.index.IIndexStringConvertor getStringConvertor() {
        return value -> {
            if (value instanceof com.cydevia.core.util.types.DateOnly) {
                value = ((com.cydevia.core.util.types.DateOnly) value).getDate();
            }
            if (value instanceof java.util.Date) {
                return java.time.format.DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS").withZone(java.time.ZoneOffset.UTC)
                        .format(((java.util.Date) value).toInstant());
            }
            return Query.text(value, this);
        };
    }

    @Override
    public <T extends IPObject> IPObjectList<T> searchInstances(IPrototype prototype, String query, String sort) {
        return searchInstances(prototype.getName(), query, sort);
    }

    @Override
    public int getInstancesCount(String prototypeName, String query) {
        return searchInstances(prototypeName, query, null).size();
    }

    /** The object name a URI value stands for in queries. */
    String nameOf(SubterraURI uri) {
        return getObjectIdForSubterraURI(uri).getLocalId().getObjectName();
    }

    @Override
    public IQueryHelper getQueryHelper() {
        return this;
    }

    @Override
    public String escapeQueryPart(String text) {
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            if ("\\+-!():^[]\"{}~*?|&/ ".indexOf(c) >= 0) {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    // ---- security

    @Override
    public ISecurityService getSecurityService() {
        return PlatformContext.getPlatform().lookupService(ISecurityService.class);
    }

    @Override
    public IPersistencePolicy getPersistencePolicy() {
        return this;
    }

    @Override
    public void checkCanDeleteInstance(IPObject object) {
        getSecurityService().checkPermission(AdministrationPermission.forAction("delete"), object.getContextId());
    }

    @Override
    public boolean isValidId(String id) {
        if (id == null || id.isEmpty() || !id.trim().equals(id)) {
            return false;
        }
        for (char c : id.toCharArray()) {
            if (c < 32 || "/\\:\"<>|?*".indexOf(c) >= 0) {
                return false;
            }
        }
        return true;
    }

    // ---- events of the persistence modules

    @Override
    public void objectsCreated(Collection uris) {
        for (Object u : uris) {
            moduleObjects.add((SubterraURI) u);
        }
    }

    @Override
    public void objectsModified(Collection uris) {
        objectsCreated(uris);
    }

    @Override
    public void objectsRemoved(Collection uris) {
        moduleObjects.removeAll(uris);
    }

    @Override
    public void revisionEnd(String revision) {
    }

    @Override
    public void setReindex(boolean reindex) {
    }

    @Override
    public String andQuery(String queryA, String queryB) {
        boolean hasA = queryA != null && !queryA.trim().isEmpty();
        boolean hasB = queryB != null && !queryB.trim().isEmpty();
        if (hasA && hasB) {
            return "(" + queryA + ") AND (" + queryB + ")";
        }
        return hasA ? queryA : hasB ? queryB : null;
    }

    /** Nothing is cached: every read goes to the stored data. */
    @Override
    public void clearCaches(Collection<SubterraURI> uris) {
    }

    /** Queries read the stored values, so there is no index to refresh; module objects among them become searchable. */
    @Override
    public void objectsChanged(Collection<SubterraURI> uris) {
        for (SubterraURI uri : uris) {
            if (moduleFor(uri) != null) {
                moduleObjects.add(uri);
            }
        }
    }

    // ---- field types, enumerations, custom fields, baselines

    private final Map<String, IType> keyTypes = new ConcurrentHashMap<>();
    private final Map<String, IEnumFactory> enumFactories = new ConcurrentHashMap<>();
    private final CustomFieldsService customFieldsService = new CustomFieldsService();
    private final ThreadLocal<String> baselineRevision = new ThreadLocal<>();

    /** Stand-in only: the field (key path, e.g. "status" or "linkedWorkItems.LIST.role") of objects of the prototype has the type. */
    public void registerKeyType(String prototypeName, String key, IType type) {
        keyTypes.put(prototypeName + "#" + key, type);
    }

    /** The type of the field, or null where none is registered. */
    public IType getKeyType(String prototypeName, String key) {
        return keyTypes.get(prototypeName + "#" + key);
    }

    /** The registered fields of the prototype, in registration order of the map. */
    public List<String> getKeyNames(String prototypeName) {
        List<String> names = new ArrayList<>();
        for (String k : keyTypes.keySet()) {
            if (k.startsWith(prototypeName + "#") && k.indexOf('.', prototypeName.length() + 1) < 0) {
                names.add(k.substring(prototypeName.length() + 1));
            }
        }
        Collections.sort(names);
        return names;
    }

    /** Stand-in only: enumerations with the id are made by the factory; the id "*" names the factory of all other enumerations. */
    public void registerEnumFactory(String enumId, IEnumFactory factory) {
        enumFactories.put(enumId, factory);
    }

    @Override
    public IEnumeration getEnumerationForKey(String prototypeName, String key, IContextId contextId) {
        IType type = getKeyType(prototypeName, key);
        if (type instanceof IListType) {
            type = ((IListType) type).getItemType();
        }
        if (!(type instanceof IEnumType)) {
            throw new IllegalArgumentException("Field " + key + " of " + prototypeName + " holds no enumeration");
        }
        return getEnumerationForEnumId((IEnumType) type, contextId);
    }

    @Override
    public IEnumeration getEnumerationForEnumId(IEnumType enumType, IContextId contextId) {
        String enumId = enumType.getEnumerationId();
        IEnumFactory factory = enumFactories.get(enumId);
        if (factory == null && enumId.contains("/")) {
            factory = enumFactories.get(enumId.substring(0, enumId.indexOf('/')));
        }
        if (factory == null) {
            factory = enumFactories.get("*");
        }
        if (factory == null) {
            throw new IllegalArgumentException("No factory for enumeration " + enumId);
        }
        return factory.getEnumeration(enumId, contextId);
    }

    @Override
    public ICustomFieldsService getCustomFieldsService() {
        return customFieldsService;
    }

    /** The object as it was in the revision (null: the current object). */
    @Override
    public IPObject getVersionedInstance(IObjectId objectId, String revision) {
        return getInstance(objectId.setLocalId(objectId.getLocalId().setRevision(revision)));
    }

    /** Objects of persistence modules keep no history: their current object is given for every revision. */
    @Override
    public IPObject getVersionedInstance(SubterraURI uri, String revision) {
        return moduleFor(uri) != null ? getInstance(uri) : getVersionedInstance(getObjectIdForSubterraURI(uri), revision);
    }

    @Override
    public <T> T doInBaseline(String revision, RunnableWEx<T> work) {
        String before = baselineRevision.get();
        baselineRevision.set(revision);
        try {
            return work.runWRet();
        } finally {
            baselineRevision.set(before);
        }
    }

    @Override
    public <T> T doOutsideBaseline(RunnableWEx<T> work) {
        return doInBaseline(null, work);
    }

    @Override
    public String getCurrentBaselineRevision() {
        return baselineRevision.get();
    }

    private final List<IAdapterFactory> adapterFactories = new CopyOnWriteArrayList<>();

    /** Stand-in only: the factory adapts objects to other views (e.g. a project to a tracker project). */
    public void registerAdapterFactory(IAdapterFactory factory) {
        adapterFactories.add(factory);
    }

    /** The object seen as the class by the first factory that adapts it, or null. */
    public Object adapt(IPObject object, Class adapterClass) {
        for (IAdapterFactory factory : adapterFactories) {
            Object adapted = factory.adapt(object, adapterClass);
            if (adapted != null) {
                return adapted;
            }
        }
        return null;
    }

    @Override
    public void delete(Collection<? extends IPObject> objects) {
        for (IPObject object : new ArrayList<IPObject>(objects)) {
            delete(object);
        }
    }

    /** Revisions are objects of the prototype "Revision" in the cluster named after the repository. */
    @Override
    public IRevision getRevision(String repositoryName, String revision) {
        return (IRevision) getInstance(ObjectId.getCrossContextObjectId(ContextId.getGlobalContextId(repositoryName),
                LocalId.getLocalId("Revision", revision)));
    }

    @Override
    public <T extends IPObject> IPObjectList<T> searchInstancesInBaseline(final String prototypeName, final String query, final String sort,
            String baselineRevision) {
        return doInBaseline(baselineRevision, new RunnableWEx<IPObjectList<T>>() {
            @Override
            public IPObjectList<T> runWEx() {
                return searchInstances(prototypeName, query, sort);
            }
        });
    }

    @Override
    public String fieldQuery(String field, String value) {
        return field + ":" + escapeQueryPart(value);
    }

    @Override
    public String orQuery(String queryA, String queryB) {
        boolean hasA = queryA != null && !queryA.trim().isEmpty();
        boolean hasB = queryB != null && !queryB.trim().isEmpty();
        if (hasA && hasB) {
            return "(" + queryA + ") OR (" + queryB + ")";
        }
        return hasA ? queryA : hasB ? queryB : null;
    }

    private final Map<String, String[]> backReferences = new ConcurrentHashMap<>();

    /** Stand-in only: the field of objects of the prototype lists the objects of the referring prototype whose field refers to them (e.g. a work item's "comments"). */
    public void registerBackReference(String prototypeName, String key, String referringPrototype, String referringKey) {
        backReferences.put(prototypeName + "#" + key, new String[] { referringPrototype, referringKey });
    }

    /** Whether the field of objects of the prototype is a back reference. */
    boolean isBackReference(String prototypeName, String key) {
        return backReferences.containsKey(prototypeName + "#" + key);
    }

    /**
     * The stored objects that refer to the object through the back reference field, or null where the field is none; an
     * object read in a revision has those that referred to it in that revision, as they were then.
     */
    IPObjectList<IPObject> backReferences(IPObject object, String key) {
        String[] ref = backReferences.get(object.getPrototype().getName() + "#" + key);
        if (ref == null) {
            return null;
        }
        List<IPObject> result = new ArrayList<>();
        if (object.getUri() != null) {
            IObjectId id = getObjectIdForSubterraURI(object.getUri());
            String revision = id.getLocalId().getRevision();
            for (SubterraURI uri : referrers(ref, getSubterraURIForObjectId(id.removeRevision()), revision)) {
                result.add(revision == null ? getInstance(uri) : getVersionedInstance(uri, revision));
            }
        }
        return new PObjectList<>(this, result);
    }

    /** The stored objects of the back reference's referring prototype whose field refers to the object, in the revision (null: now). */
    private List<SubterraURI> referrers(String[] ref, SubterraURI object, String revision) {
        List<SubterraURI> result = new ArrayList<>();
        for (SubterraURI uri : candidates(ref[0])) {
            Stored s = load(uri, revision);
            if (s != null && object.equals(s.values.get(ref[1]))) {
                result.add(uri);
            }
        }
        return result;
    }

    private final Map<String, List<String>> annotations = new ConcurrentHashMap<>();

    /** Stand-in only: the prototype has the annotation with the value (e.g. the field holding a comment's container). */
    public void registerAnnotation(String prototypeName, String name, String value) {
        annotations.computeIfAbsent(prototypeName + "#" + name, k -> new CopyOnWriteArrayList<>()).add(value);
    }

    List<String> getAnnotationValues(String prototypeName, String name) {
        List<String> values = annotations.get(prototypeName + "#" + name);
        return values == null ? Collections.<String>emptyList() : Collections.unmodifiableList(values);
    }

    /**
     * The object in each revision that changed it, oldest first (empty for an object not saved): its file or one of the
     * objects that refer to it through its back references (comments, work records, attachments), which the host keeps in
     * the object's folder; objects of persistence modules keep no history: theirs is the object itself.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends IPObject> IPObjectList<T> getObjectHistory(T object) {
        List<T> history = new ArrayList<>();
        if (object.isPersisted() && moduleFor(object.getUri()) != null) {
            history.add(object);
        } else if (object.isPersisted()) {
            IObjectId id = getObjectIdForSubterraURI(object.getUri()).removeRevision();
            ILocation loc = contextFiles.containsKey(id.getLocalId().getPrototypeName()) ? contextFile(id) : objectFile(id);
            IRepositoryReadOnlyConnection conn = loc == null ? null : repositoryService.getReadOnlyConnection(loc);
            java.util.SortedSet<Long> revisions = new java.util.TreeSet<>();
            List<ILocation> files = new ArrayList<>(Collections.singletonList(loc));
            for (Map.Entry<String, String[]> ref : backReferences.entrySet()) {
                if (ref.getKey().startsWith(id.getLocalId().getPrototypeName() + "#")) {
                    for (SubterraURI referrer : referrers(ref.getValue(), getSubterraURIForObjectId(id), null)) {
                        if (moduleFor(referrer) == null) {
                            files.add(objectFile(getObjectIdForSubterraURI(referrer)));
                        }
                    }
                }
            }
            for (ILocation file : conn == null ? Collections.<ILocation>emptyList() : files) {
                for (IRevisionMetaData r : repositoryService.getReadOnlyConnection(file).getRevisionsMetaData(file, false)) {
                    revisions.add(Long.valueOf(r.getName()));
                }
            }
            for (Long r : revisions) {
                if (conn.exists(loc.setRevision(r.toString()))) {
                    history.add((T) getInstance(id.setLocalId(id.getLocalId().setRevision(r.toString()))));
                }
            }
        }
        return new PObjectList<>(this, history, true);
    }

    private IDataObject toDataObject(String proto, SubterraURI uri, Map<String, Object> values) {
        IDataObject dao = DataObjectUtils.createDataObject(getDataPrototype(proto).getId());
        dao.getValues().putAll(values);
        if (uri != null) {
            DataObjectUtils.setDataObjectId(dao, uri, this, this);
        }
        return dao;
    }

    /**
     * A new object of a prototype that a persistence module manages, or a changed object of such a module, goes to that
     * module (createObjects / updateObjects); false when no module takes the object.
     */
    private boolean saveToModule(PObject object, Map<String, Object> values, SubterraURI uri) {
        String proto = object.getPrototype().getName();
        if (getDataPrototype(proto) == null) {
            return false;
        }
        IDataObject dao = toDataObject(proto, uri, values);
        for (IObjectPersistenceModule m : modules) {
            if ((uri == null || m.isManagingObject(uri)) && m.isManagingObject(dao)) {
                try {
                    if (uri == null) {
                        uri = (SubterraURI) m.createObjects(Collections.singletonList(dao)).iterator().next();
                    } else {
                        m.updateObjects(Collections.singletonList(dao));
                    }
                } catch (PersistenceException e) {
                    throw new IllegalStateException("Cannot write " + (uri != null ? uri : "new " + proto), e);
                }
                moduleObjects.add(uri);
                object.saved(uri, null);
                return true;
            }
        }
        return false;
    }

    private final Map<String, Object[]> indexFields = new ConcurrentHashMap<>();

    /** The object a query is being matched on, handed to indexing functions as their object's id. */
    private final ThreadLocal<SubterraURI> matching = new ThreadLocal<>();

    /** Stand-in only: queries see the field (e.g. "groupEntity.id") as the terms the function computes from the object's feature value. */
    public void registerIndexingFunction(String field, com.cydevia.subterra.index.config.IIndexingFunction function, String featureName) {
        indexFields.put(field, new Object[] { function, featureName });
    }

    /**
     * The value a query sees for the field: a registered indexing function's terms, the stored value, or for "a.b" the
     * value b of what a refers to (object, structure or map).
     */
    Object fieldValue(Map<String, Object> values, String field) {
        Object[] index = indexFields.get(field);
        if (index != null) {
            final String feature = (String) index[1];
            SubterraURI uri = matching.get();
            IDataObject dao = uri == null ? DataObjectUtils.createDataObject(null)
                    : toDataObject(getObjectIdForSubterraURI(uri).getLocalId().getPrototypeName(), uri, Collections.emptyMap());
            dao.getValues().putAll(values);
            return java.util.Arrays.asList(((com.cydevia.subterra.index.config.IIndexingFunction) index[0]).getIndexingData(dao, field,
                    () -> feature));
        }
        if (values.containsKey(field) || !field.contains(".")) {
            return values.get(field);
        }
        int dot = field.indexOf('.');
        Object head = values.get(field.substring(0, dot));
        Map<String, Object> inner = null;
        if (head instanceof SubterraURI) {
            Stored stored = load((SubterraURI) head);
            inner = stored == null ? null : stored.values;
        } else if (head instanceof IPObject && ((IPObject) head).getUri() != null) {
            Stored stored = load(((IPObject) head).getUri());
            inner = stored == null ? null : stored.values;
        } else if (head instanceof com.cydevia.platform.persistence.model.IStructure) {
            inner = ((com.cydevia.platform.persistence.model.IStructure) head).getRawData();
        } else if (head instanceof Map) {
            inner = (Map<String, Object>) head;
        }
        return inner == null ? null : fieldValue(inner, field.substring(dot + 1));
    }

    @Override
    public void resolve(IPObject object) {
        object.resolve();
    }

    private final DiffManager diffManager = new DiffManager();

    @Override
    public IDiffManager getDiffManager() {
        return diffManager;
    }

    @Override
    public String escapeQueryForSQL(String text) {
        return "'" + text.replace("'", "''") + "'";
    }

    @Override
    public String negateQuery(String query) {
        return "NOT (" + query + ")";
    }

    @Override
    public void save(IPObject object) {
        object.save();
    }

    @Override
    public com.cydevia.subterra.persistence.IPersistenceModule getPersistenceModuleForLocation(ILocation location) {
        for (IObjectPersistenceModule m : modules) {
            if (m instanceof com.cydevia.subterra.persistence.document.IDocumentPersistenceModule
                    && ((com.cydevia.subterra.persistence.document.IDocumentPersistenceModule) m).isManagingLocation(location)) {
                return m;
            }
        }
        // the document persistence module keeps the objects of every other location
        return documentModule;
    }

    @Override
    public Collection getPersistenceModules() {
        List<Object> result = new ArrayList<>(modules);
        result.add(documentModule);
        return result;
    }

    // ---- documents

    /**
     * The document persistence module of the stored objects, with one document storage a context (the host keeps objects
     * in documents of such storages). Members that no caller uses refuse.
     */
    private final com.cydevia.subterra.persistence.document.IDocumentPersistenceModule documentModule = calledMembersOnly(
            com.cydevia.subterra.persistence.document.IDocumentPersistenceModule.class, (member, args) -> {
                if ("getDocumentStorages".equals(member) && args != null) {
                    return Collections.singletonList(documentStorage((IContextId) args[0]));
                }
                if ("getDocumentStoragesForLocation".equals(member)) {
                    return Collections.singletonList(documentStorage(contextOf((ILocation) args[0])));
                }
                if ("getDocumentFactory".equals(member)) {
                    return this.documentFactory;
                }
                return "getPersistenceEngine".equals(member) ? this : null;
            });

    /** The factory of the documents of the document persistence module (the tracker's, set by the start). */
    private volatile com.cydevia.subterra.persistence.document.IDocumentFactory documentFactory;

    /** Stand-in only: sets the factory that the document persistence module creates and reads its documents with. */
    public void setDocumentFactory(com.cydevia.subterra.persistence.document.IDocumentFactory factory) {
        this.documentFactory = factory;
    }

    /** The context that holds the location (its document storage keeps the location's documents). */
    private IContextId contextOf(ILocation location) {
        return contextService.getLocationContext(location, true).getId();
    }

    private com.cydevia.subterra.persistence.document.IDocumentStorage documentStorage(IContextId context) {
        com.cydevia.subterra.persistence.document.IDocumentStorage[] storage = new com.cydevia.subterra.persistence.document.IDocumentStorage[1];
        storage[0] = calledMembersOnly(com.cydevia.subterra.persistence.document.IDocumentStorage.class, (member, args) -> {
            switch (member) {
            case "readDocument":
                return readDocument(storage[0], (ILocation) args[0]);
            case "getDocumentFormatForLocation":
                // the format of the document read from the file (none where no document is read there)
                try {
                    Object document = readDocument(storage[0], (ILocation) args[0]);
                    return document instanceof com.cydevia.usdp.persistence.document.impl.AbstractXMLStructuredDocument
                            ? ((com.cydevia.usdp.persistence.document.impl.AbstractXMLStructuredDocument) document).getDocumentFormat() : "attachment";
                } catch (PersistenceException e) {
                    return Members.NONE;
                }
            case "getContextId":
                return context;
            case "getDocumentPersistenceModule":
                return documentModule;
            case "getAllPrimaryObjects":
                return objectsInRevision(context, (String) args[0], (IDataPrototype) args[1]);
            case "getPrimaryObjectLocation":
                // the stand-in keeps its objects in no document
                throw new com.cydevia.subterra.persistence.identification.UnknownObjectException("No document holds " + args[0]);
            default:
                return null;
            }
        });
        return storage[0];
    }

    /** The document in the file at the location, as the document factory reads it (it recognises the format by the content). */
    private com.cydevia.subterra.persistence.document.IDocument readDocument(com.cydevia.subterra.persistence.document.IDocumentStorage storage,
            ILocation location) throws Exception {
        IRepositoryReadOnlyConnection conn = repositoryService.getReadOnlyConnection(location);
        if (!conn.exists(location)) {
            throw new com.cydevia.subterra.persistence.location.UnknownResourceException("No document at " + location);
        }
        try (InputStream in = conn.getContent(location)) {
            return documentFactory.parseDocument(storage, location, in);
        }
    }

    /** The local ids of the context's stored objects of the prototype that exist in the revision. */
    private List<ILocalId> objectsInRevision(IContextId context, String revision, IDataPrototype prototype) {
        List<ILocalId> result = new ArrayList<>();
        if (prototype == null) {
            // a prototype no one registered has no objects
            return result;
        }
        String proto = prototype.getName();
        ILocation folder = objectsFolder(context, proto);
        IRepositoryReadOnlyConnection conn = repositoryService.getReadOnlyConnection(folder);
        for (ILocation f : conn.exists(folder) ? conn.getSubLocations(folder, false) : Collections.<ILocation>emptyList()) {
            if (conn.exists(f.append(fileName(proto)).setRevision(revision))) {
                result.add(localId(proto, f.getLastComponent(), null));
            } else if (contextFileNames.containsKey(proto)) {
                // the objects within the container of the folder's name (the pages of a space)
                for (ILocation o : conn.getSubLocations(f, false)) {
                    if (conn.exists(o.append(fileName(proto)).setRevision(revision))) {
                        result.add(LocalId.getLocalIdWithContainer(proto, LocalId.getLocalId("moduleFolder", f.getLastComponent()), o.getLastComponent()));
                    }
                }
            }
        }
        return result;
    }

    private interface Members {
        /** The answer that stands for null. */
        Object NONE = new Object();

        /** The answer to the member (null where it has none). */
        Object answer(String member, Object[] args) throws Exception;
    }

    /** An object of the interface answering the members the function answers (non-null; NONE for null); the others refuse. */
    private static <T> T calledMembersOnly(Class<T> type, Members members) {
        return type.cast(java.lang.reflect.Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return "equals".equals(method.getName()) ? proxy == args[0]
                        : "hashCode".equals(method.getName()) ? System.identityHashCode(proxy) : type.getSimpleName();
            }
            Object result = members.answer(method.getName(), args);
            if (result == null) {
                throw new UnsupportedOperationException(type.getSimpleName() + "." + method.getName());
            }
            return result == Members.NONE ? null : result;
        }));
    }

    /**
     * The objects whose URIs the first column of the query's rows gives; the query runs on the SQL mirror of the stored
     * objects (see SqlMirror), in the baseline's revision where one is set.
     */
    @Override
    public IPObjectList sqlSearch(String sqlQuery) {
        String revision = getCurrentBaselineRevision();
        List<IPObject> found = SqlMirror.query(this, sqlQuery, revision, resultSet -> {
            List<IPObject> objects = new ArrayList<>();
            while (resultSet.next()) {
                String uri = resultSet.getString(1);
                if (uri != null) {
                    objects.add(revision == null ? getInstance(SubterraURI.getSubterraURI(uri))
                            : getVersionedInstance(SubterraURI.getSubterraURI(uri), revision));
                }
            }
            return objects;
        });
        return new PObjectList<>(this, found);
    }

    /** The stored objects of the prototype (the SQL mirror's rows). */
    List<SubterraURI> storedObjects(String prototypeName) {
        return candidates(prototypeName);
    }

    /** The names of the registered prototypes. */
    Set<String> prototypeNames() {
        return factories.keySet();
    }

    /** The object's values as they were in the revision (null: now; objects of persistence modules keep no history); null where it did not exist. */
    Stored load(SubterraURI uri, String revision) {
        if (revision == null || moduleFor(uri) != null) {
            return load(uri);
        }
        IObjectId id = getObjectIdForSubterraURI(uri);
        return load(getSubterraURIForObjectId(id.setLocalId(id.getLocalId().setRevision(revision))));
    }

    @Override
    public IRevision getRevision(IContextId contextId, String revision) {
        IContext ctx = contextService.getContextforId(contextId);
        if (ctx == null) {
            throw new IllegalArgumentException("No context " + contextId);
        }
        return getRevision(ctx.getLocation().getRepositoryName(), revision);
    }

    @Override
    public Map<String, com.cydevia.platform.persistence.IEnumObjectFactory> getEnumerationObjectFactories() {
        Map<String, com.cydevia.platform.persistence.IEnumObjectFactory> result = new java.util.HashMap<>();
        for (Map.Entry<String, IEnumFactory> e : enumFactories.entrySet()) {
            if (e.getValue() instanceof com.cydevia.platform.persistence.IEnumObjectFactory) {
                result.put(e.getKey(), (com.cydevia.platform.persistence.IEnumObjectFactory) e.getValue());
            }
        }
        return result;
    }

    @Override
    public java.util.Collection<String> getConstantEnumerationIds() {
        List<String> result = new ArrayList<>();
        for (Map.Entry<String, IEnumFactory> e : enumFactories.entrySet()) {
            if (!"*".equals(e.getKey()) && !(e.getValue() instanceof com.cydevia.platform.persistence.IEnumObjectFactory)) {
                result.add(e.getKey());
            }
        }
        return result;
    }

    @Override
    public IPObject getObjectFromEnumOption(com.cydevia.platform.persistence.IEnumOption option) {
        String enumId = option.getEnumId();
        IEnumFactory factory = enumFactories.get(enumId);
        if (factory == null && enumId.contains("/")) {
            factory = enumFactories.get(enumId.substring(0, enumId.indexOf('/')));
        }
        return factory instanceof com.cydevia.platform.persistence.IEnumObjectFactory
                ? ((com.cydevia.platform.persistence.IEnumObjectFactory) factory).getObject(option) : null;
    }

    private final List<com.cydevia.platform.persistence.events.IPersistenceListener> persistenceListeners = new CopyOnWriteArrayList<>();

    /** Stand-in only: the listener gets an event after each save of an object kept in the repository (as the host's listener contributions do). */
    public void registerPersistenceListener(com.cydevia.platform.persistence.events.IPersistenceListener listener) {
        persistenceListeners.add(listener);
    }

    /** The event of the object's save: created or modified in its revision; the previous revision is the repository's one before it. */
    private void firePersistenceEvent(PObject object, boolean created) {
        if (persistenceListeners.isEmpty()) {
            return;
        }
        final String revision = object.getLastRevision();
        final IPObjectList<IPObject> changed = new PObjectList<>(this, Collections.<IPObject>singletonList(object), true);
        final IPObjectList<IPObject> none = new PObjectList<>(this, Collections.<IPObject>emptyList(), true);
        com.cydevia.platform.persistence.events.IPersistenceEvent event = new com.cydevia.platform.persistence.events.IPersistenceEvent() {
            @Override
            public IPObjectList getModified() {
                return created ? none : changed;
            }

            @Override
            public String getPreviousRevision() {
                return revision == null ? null : Long.toString(Long.parseLong(revision) - 1);
            }

            @Override
            public IPObjectList getCreated() {
                return created ? changed : none;
            }

            @Override
            public IPObjectList getDeleted() {
                return none;
            }

            @Override
            public String getRevision() {
                return revision;
            }
        };
        for (com.cydevia.platform.persistence.events.IPersistenceListener listener : persistenceListeners) {
            listener.handleEvent(event);
        }
    }

    private final Map<String, Object[]> indexes = new ConcurrentHashMap<>();
    private final Map<String, Map<SubterraURI, Map<String, Object>>> indexEntries = new ConcurrentHashMap<>();

    /**
     * Stand-in only: an index of its own (e.g. "WorkItem-OutlineNumbers") whose entries the function puts into it
     * (IObjectIndex.internalRefreshIndex, see getObjectIndex) as it indexes each object of the prototype; searchInstances of
     * the index's name finds the objects the matching entries are of (their ids).
     */
    public void registerIndex(String indexName, String prototypeName, com.cydevia.subterra.index.config.IIndexingFunction function) {
        indexes.put(indexName, new Object[] { prototypeName, function });
    }

    /** Stand-in only: the index for functions that put entries into an index of its own (searched by searchInstances). */
    public com.cydevia.subterra.index.IObjectIndex getObjectIndex() {
        return new com.cydevia.subterra.index.IObjectIndex() {
            @Override
            public com.cydevia.subterra.index.ISparseList<SubterraURI> searchIndex(String indexName, String query, String sort) {
                return new com.cydevia.subterra.index.impl.SparseList<>(searchInstances(indexName, query, sort).getUrisList());
            }

            @Override
            public void internalRefreshIndex(String indexName, List<IDataObject> objects, boolean historical) {
                Map<SubterraURI, Map<String, Object>> entries = indexEntries.computeIfAbsent(indexName, name -> new ConcurrentHashMap<>());
                for (IDataObject object : objects) {
                    Map<String, Object> entry = new LinkedHashMap<>(object.getValues());
                    // the index's field of the entry's object (e.g. SUBTERRA_URI:("<uri>" OR ...))
                    entry.put("SUBTERRA_URI", object.getId());
                    entries.put(object.getId(), entry);
                }
            }
        };
    }

    /** The objects of the index's entries matching the query (in no particular order), its prototype's objects indexed anew. */
    @SuppressWarnings("unchecked")
    private synchronized <T extends IPObject> IPObjectList<T> searchIndex(String indexName, String query) {
        Object[] index = indexes.get(indexName);
        indexEntries.remove(indexName);
        for (SubterraURI uri : candidates((String) index[0])) {
            Stored s = load(uri);
            if (s != null) {
                ((com.cydevia.subterra.index.config.IIndexingFunction) index[1]).getIndexingData(toDataObject((String) index[0], uri, s.values),
                        indexName, () -> null);
            }
        }
        Query q = Query.parse(QueryExpanders.expand(indexName, query));
        List<T> result = new ArrayList<>();
        for (Map.Entry<SubterraURI, Map<String, Object>> entry : indexEntries.getOrDefault(indexName, Collections.emptyMap()).entrySet()) {
            if (q.matches(entry.getValue(), this)) {
                result.add((T) getInstance(entry.getKey()));
            }
        }
        return new PObjectList<>(this, result);
    }
}
