// Stand-in for the host's data service: persistent objects by id and URI, new objects, queries on their fields.
package com.cydevia.platform.persistence;

import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IObjectId;
import java.util.Collection;
import com.cydevia.core.util.RunnableWEx;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.model.IEnumType;
import com.cydevia.platform.persistence.model.IRevision;
import com.cydevia.platform.persistence.diff.IDiffManager;

public interface IDataService {

    /** The object with the id; an object with no data is "unresolvable". */
    <T extends IPObject> T getInstance(IObjectId objectId);

    <T extends IPObject> T getInstance(SubterraURI uri);

    /** A new, not yet saved object of the prototype. */
    IPObject createInstance(String prototypeName);

    void delete(IPObject object);

    IPrototype getPrototype(String prototypeName);

    /** Objects of the prototype matching the query ("field:value", AND, OR, NOT, parentheses, "*:*"), sorted by the field named in sort (null: unsorted). */
    <T extends IPObject> IPObjectList<T> searchInstances(String prototypeName, String query, String sort);

    <T extends IPObject> IPObjectList<T> searchInstances(IPrototype prototype, String query, String sort);

    int getInstancesCount(String prototypeName, String query);

    IQueryHelper getQueryHelper();

    ISecurityService getSecurityService();

    IPersistencePolicy getPersistencePolicy();

    /** Whether the text may be an object name (id). */
    boolean isValidId(String id);

    SubterraURI getSubterraURIForObjectId(IObjectId objectId);

    IObjectId getObjectIdForSubterraURI(SubterraURI uri);

    /** Drops what is cached of the objects, so they are read again. */
    void clearCaches(Collection<SubterraURI> uris);

    /** Tells the service the objects changed outside it, so what it derives from them is refreshed. */
    void objectsChanged(Collection<SubterraURI> uris);

    /** A structure of the type that the field (key) of the object's prototype holds, over the values (not yet set on the object). */
    default com.cydevia.platform.persistence.model.IStructure createStructureForKey(IPObject object, String key, java.util.Map values) {
        String typeId = com.cydevia.platform.persistence.spi.StructureRegistry.getStructTypeId(object.getPrototype().getName(), key);
        return com.cydevia.platform.persistence.spi.StructureRegistry.createStructure(object, typeId, values);
    }

    /** A structure of the type over the values, owned by the object. */
    default com.cydevia.platform.persistence.model.IStructure createStructureForTypeId(IPObject object, String structTypeId, java.util.Map values) {
        return com.cydevia.platform.persistence.spi.StructureRegistry.createStructure(object, structTypeId, values);
    }

    /** The enumeration of the field (key path, e.g. "linkedWorkItems.LIST.role") of objects of the prototype in the context. */
    IEnumeration getEnumerationForKey(String prototypeName, String key, IContextId contextId);

    /** The enumeration of the enumeration type in the context. */
    IEnumeration getEnumerationForEnumId(IEnumType enumType, IContextId contextId);

    /** The enumeration of the enumeration type in the context whose options stand for objects. */
    default com.cydevia.platform.persistence.spi.IObjectEnumeration getObjectEnumerationForEnumId(IEnumType enumType, IContextId contextId) {
        IEnumeration enumeration = getEnumerationForEnumId(enumType, contextId);
        if (!(enumeration instanceof com.cydevia.platform.persistence.spi.IObjectEnumeration)) {
            throw new IllegalArgumentException("Enumeration " + enumType.getEnumerationId() + " has no options standing for objects");
        }
        return (com.cydevia.platform.persistence.spi.IObjectEnumeration) enumeration;
    }

    /** The enumeration of the field of objects of the prototype in the context whose options stand for objects. */
    default com.cydevia.platform.persistence.spi.IObjectEnumeration getObjectEnumerationForKey(String prototypeName, String key, IContextId contextId) {
        IEnumeration enumeration = getEnumerationForKey(prototypeName, key, contextId);
        if (!(enumeration instanceof com.cydevia.platform.persistence.spi.IObjectEnumeration)) {
            throw new IllegalArgumentException("Field " + key + " of " + prototypeName + " has no options standing for objects");
        }
        return (com.cydevia.platform.persistence.spi.IObjectEnumeration) enumeration;
    }

    ICustomFieldsService getCustomFieldsService();

    /** The object in the revision (null: the current one). */
    IPObject getVersionedInstance(IObjectId objectId, String revision);

    IPObject getVersionedInstance(SubterraURI uri, String revision);

    /** Runs the work with reads going to the baseline revision. */
    <T> T doInBaseline(String baselineRevision, RunnableWEx<T> work);

    /** Runs the work with reads going to the current data. */
    <T> T doOutsideBaseline(RunnableWEx<T> work);

    /** The baseline revision reads go to on this thread, or null. */
    String getCurrentBaselineRevision();

    /** As searchInstances, at most limit objects (limit < 0: all). */
    default <T extends IPObject> IPObjectList<T> searchInstances(String prototypeName, String query, String sort, int limit) {
        IPObjectList<T> all = searchInstances(prototypeName, query, sort);
        if (limit < 0 || all.size() <= limit) {
            return all;
        }
        return new com.cydevia.platform.persistence.spi.PObjectList<T>(this, new java.util.ArrayList<T>(all.subList(0, limit)));
    }

    /** Deletes each of the objects. */
    void delete(Collection<? extends IPObject> objects);

    /** The revision of the repository as an object of the prototype "Revision". */
    IRevision getRevision(String repositoryName, String revision);

    /** As searchInstances, with reads going to the baseline revision. */
    <T extends IPObject> IPObjectList<T> searchInstancesInBaseline(String prototypeName, String query, String sort, String baselineRevision);

    /** The revisions of the object that are kept, oldest first. */
    <T extends IPObject> IPObjectList<T> getObjectHistory(T object);

    /** Reads the object's values now. */
    void resolve(IPObject object);

    IDiffManager getDiffManager();

    /** Saves the object. */
    void save(IPObject object);

    /** The objects a SQL query finds. */
    IPObjectList sqlSearch(String sqlQuery);

    /** The revision of the repository that holds the context. */
    IRevision getRevision(IContextId contextId, String revision);

    /** As sqlSearch, with reads going to the baseline revision. */
    default IPObjectList sqlSearchInBaseline(final String sqlQuery, String baselineRevision) {
        return doInBaseline(baselineRevision, new com.cydevia.core.util.RunnableWEx<IPObjectList>() {
            @Override
            public IPObjectList runWEx() {
                return sqlSearch(sqlQuery);
            }
        });
    }

    /** The factories of object-based enumerations by enumeration id. */
    java.util.Map<String, IEnumObjectFactory> getEnumerationObjectFactories();

    /** The ids of the enumerations whose options are fixed by code (not object-based). */
    java.util.Collection<String> getConstantEnumerationIds();

    /** The object the option of an object-based enumeration stands for; null for other options. */
    com.cydevia.platform.persistence.model.IPObject getObjectFromEnumOption(IEnumOption option);

    /** As searchInstancesInBaseline, at most limit objects (limit < 0: all). */
    default <T extends com.cydevia.platform.persistence.model.IPObject> com.cydevia.platform.persistence.model.IPObjectList<T> searchInstancesInBaseline(
            String prototypeName, String query, String sort, int limit, String baselineRevision) {
        com.cydevia.platform.persistence.model.IPObjectList<T> all = searchInstancesInBaseline(prototypeName, query, sort, baselineRevision);
        if (limit < 0 || all.size() <= limit) {
            return all;
        }
        return new com.cydevia.platform.persistence.spi.PObjectList<T>(this, new java.util.ArrayList<T>(all.subList(0, limit)));
    }

    /** Drops all cached objects; the stand-in reads the stored values each time and keeps no cache. */
    default void clearCaches() {
    }

    /** Drops the cached objects on the cluster node; this server is the only node and keeps no cache. */
    default void clearCaches(String nodeId) {
    }

    /** The objects of the URIs, in their order. */
    @SuppressWarnings("rawtypes")
    default IPObjectList getInstances(java.util.List<SubterraURI> uris) {
        java.util.List<IPObject> result = new java.util.ArrayList<IPObject>();
        for (SubterraURI uri : uris) {
            IPObject object = getInstance(uri);
            result.add(object);
        }
        return new com.cydevia.platform.persistence.spi.PObjectList<IPObject>(this, result);
    }

    /** The calculated fields service registered with the platform (the stand-in's own where none is). */
    default ICalculatedFieldsService getCalculatedFieldsService() {
        ICalculatedFieldsService service = com.cydevia.platform.core.PlatformContext.getPlatform().lookupService(ICalculatedFieldsService.class);
        return service != null ? service : new com.cydevia.platform.persistence.internal.CalculatedFieldsService();
    }

    /** As searchInstances, at most limit objects (limit < 0: all). */
    default <T extends IPObject> IPObjectList<T> searchInstances(IPrototype prototype, String query, String sort, int limit) {
        IPObjectList<T> all = searchInstances(prototype, query, sort);
        if (limit < 0 || all.size() <= limit) {
            return all;
        }
        return new com.cydevia.platform.persistence.spi.PObjectList<T>(this, new java.util.ArrayList<T>(all.subList(0, limit)));
    }

    /** The registry of external repositories registered with the platform. */
    default com.cydevia.platform.repository.external.IExternalRepositoryProviderRegistry getExternalRepositoryProviderRegistry() {
        return com.cydevia.platform.core.PlatformContext.getPlatform().lookupService(com.cydevia.platform.repository.external.IExternalRepositoryProviderRegistry.class);
    }
}
