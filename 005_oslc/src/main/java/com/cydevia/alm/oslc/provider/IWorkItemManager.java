/*
 * Declares per-project work item operations for OSLC. Full and compact loads and updates return
 * JAX-RS responses, and previews render as strings. It also reports the project's types, id, name
 * and mapping configuration.
 */
package com.cydevia.alm.oslc.provider;

import com.cydevia.alm.oslc.configuration.IOslcMappingConfiguration;
import com.cydevia.alm.tracker.model.ITypeOpt;

import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Set;

import javax.ws.rs.core.Response;
import javax.xml.namespace.QName;

import org.eclipse.lyo.oslc4j.core.model.AbstractResource;
import org.jetbrains.annotations.NotNull;

public interface IWorkItemManager {

    @NotNull Response loadResource(@NotNull String workItemId) throws URISyntaxException;

    /**
     * The broad throws clause means callers must be ready for any checked exception from an
     * update.
     */
    @NotNull Response updateWorkItem(@NotNull String id, @NotNull AbstractResource parameterResource, @NotNull Set<QName> fields) throws Exception;

    @NotNull Response loadCompact(@NotNull String id) throws URISyntaxException;

    @NotNull String renderPreview(@NotNull String id, boolean hover);

    @NotNull Collection<ITypeOpt> getTypes();

    @NotNull String getProjectId();

    @NotNull String getProjectName();

    @NotNull IOslcMappingConfiguration getOslcMappingConfiguration();

}
