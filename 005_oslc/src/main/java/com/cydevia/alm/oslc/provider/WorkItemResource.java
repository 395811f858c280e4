/*
 * Serves one work item, chosen by the "{id}" path segment, and hands every call to the
 * IWorkItemManager given to the constructor. Three GET methods share the "{id}" path, and JAX-RS
 * chooses one from the media type the client accepts: compact XML, full RDF/XML, XML or JSON, or a
 * redirect for anything else. PUT turns its OSLC query parameters into qualified names before the
 * update is delegated.
 */
package com.cydevia.alm.oslc.provider;

import com.cydevia.alm.oslc.internal.model.BaseResource;
import com.cydevia.core.config.Configuration;

import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.xml.namespace.QName;

import org.eclipse.lyo.oslc4j.core.model.OslcMediaType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WorkItemResource {
	@NotNull
	private final IWorkItemManager workItemManager;

	public WorkItemResource(@NotNull IWorkItemManager workItemManager) {
		this.workItemManager = workItemManager;
	}

	@GET
	@Path("{id}")
	@Produces({ OslcMediaType.APPLICATION_X_OSLC_COMPACT_XML })
	public Response getCompact(@PathParam(value = "id") @NotNull String id) throws URISyntaxException {
		return workItemManager.loadCompact(id);
	}

	@GET
	@Path("{id}")
	@Produces({ OslcMediaType.APPLICATION_RDF_XML, OslcMediaType.APPLICATION_XML, OslcMediaType.APPLICATION_JSON })
	public Response getChangeRequest(@PathParam(value = "id") @NotNull String id) throws URISyntaxException {
		return workItemManager.loadResource(id);
	}

	@PUT
	@Path("{id}")
	@Consumes({ OslcMediaType.APPLICATION_RDF_XML, OslcMediaType.APPLICATION_XML, OslcMediaType.APPLICATION_JSON })
	public Response update(@PathParam(value = "id") @NotNull String id, @NotNull BaseResource resource,
			@QueryParam(value = "oslc.properties") @Nullable List<String> oslcProperties,
			@QueryParam(value = "oslc.prefix") @Nullable List<String> oslcPrefixes) throws Exception {

		return workItemManager.updateWorkItem(id, resource, parseOslcProperties(oslcProperties, oslcPrefixes));
	}

	@GET
	@Path("{id}/smallPreview")
	@Produces({ MediaType.TEXT_HTML })
	public String getSmallPreview(@PathParam(value = "id") @NotNull String id) {
		return workItemManager.renderPreview(id, true);
	}

	@GET
	@Path("{id}/largePreview")
	@Produces({ MediaType.TEXT_HTML })
	public String getLargePreview(@PathParam(value = "id") @NotNull String id) {
		return workItemManager.renderPreview(id, false);
	}

	@GET
	@Path("{id}")
	@Produces({ "*/*" })
	public Response redirectToWorkItem(@PathParam(value = "id") @NotNull String id) throws URISyntaxException {
		return Response
				.seeOther(Configuration.getInstance().getBaseURL().toURI().resolve(String
						.format("/cydevia/#/project/%s/workitem?id=%s", this.workItemManager.getProjectId(), id)))
				.build();
	}

	@NotNull
	private Set<QName> parseOslcProperties(@Nullable List<String> oslcProperties,
			@Nullable List<String> oslcPrefixes) {
		Set<QName> parsedOslcProperties = new HashSet<>();

		if (oslcProperties != null) {
			Map<String, String> oslcPrefixesMap = new HashMap<>();
			if (oslcPrefixes != null) {
				for (String prefix : oslcPrefixes) {
					String[] prefixKeyValue = prefix.split("=");
					// Drops the first and last character of the value, the angle brackets, so
					// "a=<ns>" maps a to ns.
					prefixKeyValue[1] = prefixKeyValue[1].substring(1, prefixKeyValue[1].length() - 1);
					oslcPrefixesMap.put(prefixKeyValue[0], prefixKeyValue[1]);
				}
			}

			for (String property : oslcProperties) {
				String[] propertyPrefixValue = property.split(":");
				String prefixValue = oslcPrefixesMap.get(propertyPrefixValue[0]);
				// When the prefix is not declared, the whole entry, colon included, becomes the
				// local part of a QName with no namespace.
				if (prefixValue != null) {
					parsedOslcProperties.add(new QName(prefixValue, propertyPrefixValue[1]));
				} else {
					// if there is no prefix, then let QName to parse it
					parsedOslcProperties.add(new QName(property));
				}
			}
		}
		return parsedOslcProperties;
	}
}
