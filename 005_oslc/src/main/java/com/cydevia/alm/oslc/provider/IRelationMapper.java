/*
 * Declares a two-way sync between an OSLC resource and a tracker work item. syncToWorkItem copies
 * from the resource into the work item and syncToResource copies the other way; each call receives
 * the namespaces in use.
 */
package com.cydevia.alm.oslc.provider;

import com.cydevia.alm.oslc.configuration.IOslcNamespace;
import com.cydevia.alm.tracker.model.IWorkItem;

import java.util.Collection;
import java.util.Set;

import javax.xml.namespace.QName;

import org.eclipse.lyo.oslc4j.core.model.AbstractResource;
import org.jetbrains.annotations.NotNull;

public interface IRelationMapper {
    void syncToWorkItem(
            @NotNull final AbstractResource parameterResource,
            @NotNull final IWorkItem workItem,
            @NotNull final Collection<IOslcNamespace> namespaces);

    /**
     * This variant also receives a set of qualified field names, the same type that
     * IWorkItemManager.updateWorkItem takes.
     */
    void syncToWorkItem(
            @NotNull final AbstractResource parameterResource,
            @NotNull final IWorkItem workItem,
            @NotNull final Set<QName> fields,
            @NotNull final Collection<IOslcNamespace> namespaces);

    void syncToResource(
            @NotNull final IWorkItem workItem,
            @NotNull final AbstractResource resource,
            @NotNull final Collection<IOslcNamespace> namespaces);
}
