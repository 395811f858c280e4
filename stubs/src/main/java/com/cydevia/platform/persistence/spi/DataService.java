// Stand-in for the host's data service. Objects of a prototype registered with a context file (e.g. "Project") are the fields of that file in their context's folder; objects of persistence modules come from the modules; all others are files <alm.data>/objects/<cluster>/<context>/<prototype>/<name>.xml. Queries are evaluated on the objects' values.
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
    private final File objectsDir = new File(System.getProperty("alm.data", "data"), "objects");
    private final Map<String, IPObjectFactory> factories = new ConcurrentHashMap<>();
    private final Map<String, String> contextFiles = new ConcurrentHashMap<>();
    private final Map<String, String> parentValues = new ConcurrentHashMap<>();
    private final Map<String, IContextObjectMapper> parentMappers = new ConcurrentHashMap<>();
    private final List<IObjectPersistenceModule> modules = new CopyOnWriteArrayList<>();
    private final Set<SubterraURI> moduleObjects = ConcurrentHashMap.newKeySet();

    public DataService(IContextService contextService, IRepositoryService repositoryService) {
        this.contextService = contextService;
        this.repositoryService = repositoryService;
    }

    /** Stand-in only: the start registers each prototype with the factory of its objects. */
    public void registerPrototype(String name, IPObjectFactory factory) {
        factories.put(name, factory);
    }

    /** Stand-in only: objects of the prototype are the fields of the file at the path below their context's folder. */
    public void registerContextObjectFile(String prototypeName, String relativePath) {
        contextFiles.put(prototypeName, relativePath);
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
        module.initModule(false);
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

    @Override
    public SubterraURI getSubterraURIForObjectId(IObjectId id) {
        IContextId c = id.getContextId();
        String s = OBJECT_PREFIX + enc(c.getClusterName()) + "/" + (c.getContextName() == null ? GLOBAL : enc(c.getContextName())) + "/"
                + enc(id.getLocalId().getPrototypeName()) + "/" + enc(id.getLocalId().getObjectName());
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
        String[] p = s.substring(OBJECT_PREFIX.length()).split("/", -1);
        if (p.length != 4) {
            throw new IllegalArgumentException("Not an object URI: " + uri);
        }
        IContextId ctx = GLOBAL.equals(p[1]) ? ContextId.getGlobalContextId(dec(p[0]))
                : ContextId.getContextIdFromClusterAndContext(dec(p[0]), dec(p[1]));
        return ObjectId.getCrossContextObjectId(ctx, LocalId.getLocalId(dec(p[2]), dec(p[3])));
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

    /** The values and revision of a stored object. */
    static final class Stored {
        final Map<String, Object> values;
        final String revision;

        Stored(Map<String, Object> values, String revision) {
            this.values = values;
            this.revision = revision;
        }
    }

    private File objectFile(IObjectId id) {
        IContextId c = id.getContextId();
        return new File(new File(new File(new File(objectsDir, enc(c.getClusterName())),
                c.getContextName() == null ? GLOBAL : enc(c.getContextName())), enc(id.getLocalId().getPrototypeName())),
                enc(id.getLocalId().getObjectName()) + ".xml");
    }

    private ILocation contextFile(IObjectId id) {
        IContext ctx = contextService.getContextforId(id.getContextId());
        return ctx == null ? null : ctx.getLocation().append(contextFiles.get(id.getLocalId().getPrototypeName()));
    }

    /** Null where the object does not exist. */
    Stored load(SubterraURI uri) {
        IObjectId id = getObjectIdForSubterraURI(uri);
        Map<String, Object> values = new LinkedHashMap<>();
        String revision = null;
        try {
            IObjectPersistenceModule module = moduleFor(uri);
            String proto = id.getLocalId().getPrototypeName();
            if (module != null) {
                Collection<?> objects = module.getObjects(Collections.singletonList(uri));
                values.putAll(((IDataObject) objects.iterator().next()).getValues());
            } else if (contextFiles.containsKey(proto)) {
                ILocation loc = contextFile(id);
                if (loc == null || !repositoryService.getReadOnlyConnection(loc).exists(loc)) {
                    return null;
                }
                try (InputStream in = repositoryService.getReadOnlyConnection(loc).getContent(loc)) {
                    ValueCodec.readFields(DOMHelper.parseDocument(in, null).getDocumentElement(), values);
                }
                revision = repositoryService.getReadOnlyConnection(loc).getLastRevision(loc);
                IContextId parent = contextService.getParentContextId(id.getContextId());
                if (parentValues.containsKey(proto) && parent != null) {
                    values.put(parentValues.get(proto), parentMappers.get(proto).getContextObjectURI(parent));
                }
            } else {
                File f = objectFile(id);
                if (!f.isFile()) {
                    return null;
                }
                try (InputStream in = new FileInputStream(f)) {
                    Element root = DOMHelper.parseDocument(in, "UTF-8").getDocumentElement();
                    ValueCodec.readFields(root, values);
                    revision = root.getAttribute("revision");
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

    /** Writes the object; a new one gets the id of its "id" value in its project's context (the global context without a project). */
    synchronized void save(PObject object) {
        Map<String, Object> values = object.rawValues();
        SubterraURI uri = object.getUri();
        if (saveToModule(object, values, uri)) {
            return;
        }
        IObjectId id;
        if (uri == null) {
            Object name = values.get("id");
            if (!(name instanceof String) || !isValidId((String) name)) {
                throw new IllegalArgumentException("A new " + object.getPrototype().getName() + " needs a valid \"id\" value, not " + name);
            }
            Object project = values.get("project");
            IContextId context = project instanceof SubterraURI ? getObjectIdForSubterraURI((SubterraURI) project).getContextId()
                    : ContextId.getGlobalContextId();
            id = ObjectId.getCrossContextObjectId(context,
                    LocalId.getLocalId(object.getPrototype().getName(), (String) name));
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
        try {
            Document doc = DOMHelper.createDocument();
            Element root = doc.createElement(proto.toLowerCase());
            doc.appendChild(root);
            Map<String, Object> stored = new LinkedHashMap<>(values);
            if (parentValues.containsKey(proto)) {
                stored.remove(parentValues.get(proto));
            }
            ValueCodec.writeFields(root, stored);
            String revision;
            if (contextFiles.containsKey(proto)) {
                ILocation loc = contextFile(id);
                if (loc == null) {
                    throw new IllegalStateException("No context for " + uri);
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                DOMHelper.writeDocument(doc, out);
                IRepositoryConnection conn = repositoryService.getConnection(loc);
                conn.setContent(loc, new ByteArrayInputStream(out.toByteArray()));
                revision = conn.getLastRevision(loc);
            } else {
                File f = objectFile(id);
                String old = null;
                if (f.isFile()) {
                    try (InputStream in = new FileInputStream(f)) {
                        old = DOMHelper.parseDocument(in, "UTF-8").getDocumentElement().getAttribute("revision");
                    }
                }
                revision = Long.toString(old == null || old.isEmpty() ? 1 : Long.parseLong(old) + 1);
                root.setAttribute("revision", revision);
                f.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(f)) {
                    DOMHelper.writeDocument(doc, out);
                }
            }
            object.saved(uri, revision);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Cannot write " + uri, e);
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
        File f = objectFile(id);
        if (f.isFile() && !f.delete()) {
            throw new IllegalStateException("Cannot delete " + f);
        }
    }

    // ---- queries

    private List<SubterraURI> candidates(String proto) {
        List<SubterraURI> result = new ArrayList<>();
        if (contextFiles.containsKey(proto)) {
            List<IContextId> ids = new ArrayList<>();
            ids.add(contextService.getRootContextId());
            ids.addAll(contextService.getAllSubcontextIds(contextService.getRootContextId()));
            for (IContextId c : ids) {
                if (c.getContextName() != null) {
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
        File[] clusters = objectsDir.listFiles();
        for (File cluster : clusters == null ? new File[0] : clusters) {
            File[] contexts = cluster.listFiles();
            for (File ctx : contexts == null ? new File[0] : contexts) {
                File[] files = new File(ctx, enc(proto)).listFiles();
                for (File f : files == null ? new File[0] : files) {
                    if (f.getName().endsWith(".xml")) {
                        String name = dec(f.getName().substring(0, f.getName().length() - 4));
                        IContextId c = GLOBAL.equals(ctx.getName()) ? ContextId.getGlobalContextId(dec(cluster.getName()))
                                : ContextId.getContextIdFromClusterAndContext(dec(cluster.getName()), dec(ctx.getName()));
                        result.add(getSubterraURIForObjectId(ObjectId.getCrossContextObjectId(c, LocalId.getLocalId(proto, name))));
                    }
                }
            }
        }
        return result;
    }

    @Override
    public <T extends IPObject> IPObjectList<T> searchInstances(String prototypeName, String query, String sort) {
        factory(prototypeName);
        final List<Map<String, Object>> matchedValues = new ArrayList<>();
        List<SubterraURI> matched = new ArrayList<>();
        Query q = Query.parse(query);
        for (SubterraURI uri : candidates(prototypeName)) {
            Stored s = load(uri);
            if (s != null && q.matches(s.values, this)) {
                matched.add(uri);
                matchedValues.add(s.values);
            }
        }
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
                Comparator<Integer> c = Comparator.comparing((Integer i) -> Query.text(matchedValues.get(i).get(field), this),
                        Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER));
                c = desc ? c.reversed() : c;
                cmp = cmp == null ? c : cmp.thenComparing(c);
            }
            if (cmp != null) {
                order.sort(cmp);
            }
        }
        List<T> result = new ArrayList<>();
        for (int i : order) {
            @SuppressWarnings("unchecked")
            T obj = (T) getInstance(matched.get(i));
            result.add(obj);
        }
        return new PObjectList<>(this, result);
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

    /** Only the current revision is kept: an older one is refused. */
    @Override
    public IPObject getVersionedInstance(IObjectId objectId, String revision) {
        return getVersionedInstance(getSubterraURIForObjectId(objectId), revision);
    }

    @Override
    public IPObject getVersionedInstance(SubterraURI uri, String revision) {
        IPObject object = getInstance(uri);
        if (revision != null && !object.isUnresolvable() && !revision.equals(object.getLastRevision())) {
            throw new UnsupportedOperationException("Revision " + revision + " of " + uri + " is not kept");
        }
        return object;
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

    /** The stored objects that refer to the object through the back reference field, or null where the field is none. */
    IPObjectList<IPObject> backReferences(IPObject object, String key) {
        String[] ref = backReferences.get(object.getPrototype().getName() + "#" + key);
        if (ref == null) {
            return null;
        }
        List<IPObject> result = new ArrayList<>();
        for (SubterraURI uri : object.getUri() == null ? Collections.<SubterraURI>emptyList() : candidates(ref[0])) {
            Stored s = load(uri);
            if (s != null && object.getUri().equals(s.values.get(ref[1]))) {
                result.add(getInstance(uri));
            }
        }
        return new PObjectList<>(this, result);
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

    /** Only the current revision is kept: the history is the object itself (empty for an object not saved). */
    @Override
    public <T extends IPObject> IPObjectList<T> getObjectHistory(T object) {
        List<T> history = new ArrayList<>();
        if (object.isPersisted() && !object.isUnresolvable()) {
            history.add(object);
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
            IDataObject dao = DataObjectUtils.createDataObject(null);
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
        return null;
    }

    @Override
    public Collection getPersistenceModules() {
        return new ArrayList<>(modules);
    }

    /** The stand-in keeps objects in files, not in a SQL database: SQL queries are refused. */
    @Override
    public IPObjectList sqlSearch(String sqlQuery) {
        throw new UnsupportedOperationException("SQL queries are not answered by the data service: " + sqlQuery);
    }

    @Override
    public IRevision getRevision(IContextId contextId, String revision) {
        IContext ctx = contextService.getContextforId(contextId);
        if (ctx == null) {
            throw new IllegalArgumentException("No context " + contextId);
        }
        return getRevision(ctx.getLocation().getRepositoryName(), revision);
    }
}
