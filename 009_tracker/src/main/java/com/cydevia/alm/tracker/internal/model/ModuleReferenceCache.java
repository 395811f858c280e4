package com.cydevia.alm.tracker.internal.model;

import com.cydevia.alm.tracker.model.IWorkItem;

import java.util.HashMap;
import java.util.Map;

/**
 * Thread-safe storage of data associated with work items, indexed by project id and work item id.
 */
public class ModuleReferenceCache<T> {

    public interface Visitor<T> {
	void visit(String projectId, String id, T data) throws Exception;
    }

    private final String projectId;

    /**
     * Indexed first by project id (a null project id stands for the project given in the constructor),
     * then by work item id.
     */
    private final Map<String, Map<String, T>> cache = new HashMap<String, Map<String, T>>();

    public ModuleReferenceCache(String projectId) {
	this.projectId = projectId;
    }

    private String fixProjectId(String projectId) {
	return projectId != null ? projectId : this.projectId;
    }

    /**
     * Creates the inner map on demand, so even get calls add an empty project entry.
     */
    private Map<String, T> getProjectCache(String projectId) {
	projectId = fixProjectId(projectId);
	Map<String, T> pc = this.cache.get(projectId);
	if (pc == null) {
	    this.cache.put(projectId, pc = new HashMap<String, T>());
	}
	return pc;
    }

    public synchronized T get(String projectId, String id) {
	return getProjectCache(projectId).get(id);
    }

    public synchronized T get(IWorkItem wi) {
	return getProjectCache(wi.getProjectId()).get(wi.getId());
    }

    public synchronized void put(IWorkItem wi, T data) {
	getProjectCache(wi.getProjectId()).put(wi.getId(), data);
    }

    public synchronized void put(String projectId, String id, T data) {
	getProjectCache(projectId).put(id, data);
    }

    /**
     * Drops the project entry once empty so lookups do not leave empty maps behind.
     */
    public synchronized void remove(IWorkItem wi) {
	String projectId = fixProjectId(wi.getProjectId());
	Map<String, T> pc = getProjectCache(projectId);
	pc.remove(wi.getId());
	if (pc.isEmpty()) {
	    this.cache.remove(projectId);
	}
    }

    /**
     * Copies each inner map's entries rather than sharing the inner maps.
     */
    public synchronized void putAll(ModuleReferenceCache<T> other) {
	for (Map.Entry<String, Map<String, T>> e : other.cache.entrySet()) {
	    getProjectCache(e.getKey()).putAll(e.getValue());
	}
    }

    /**
     * The visitor sees a snapshot, so it may modify this cache without deadlock or concurrent
     * modification.
     */
    public void accept(Visitor visitor) throws Exception {
	ModuleReferenceCache<T> other = new ModuleReferenceCache<T>(this.projectId);
	// Visit a copy so that the cache is not locked while visiting.
	synchronized (this) {
	    other.putAll(this);
	}
	for (Map.Entry<String, Map<String, T>> e1 : other.cache.entrySet()) {
	    for (Map.Entry<String, T> e2 : e1.getValue().entrySet()) {
		visitor.visit(e1.getKey(), e2.getKey(), e2.getValue());
	    }
	}
    }

}
