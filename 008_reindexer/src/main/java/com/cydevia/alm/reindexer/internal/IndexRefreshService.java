/*
 * Schedules WorkItem index refresh jobs and builds the search queries that select which work items
 * to rebuild. The public refresh methods put the index names, query and scope into a job request,
 * choose nodes when running in a cluster, and hand the request to the job scheduler for immediate
 * execution. The enumeration and custom-field handlers first check the auto-refresh system
 * property, then turn the change into a query and start a refresh through the same path, logging
 * any failure instead of throwing. Services are looked up from the platform when the object is
 * created and can be replaced through the setters.
 */
package com.cydevia.alm.reindexer.internal;

import com.cydevia.alm.reindexer.IIndexRefreshService;
import com.cydevia.alm.reindexer.IIndexRefresherJobUnit;
import com.cydevia.cluster.ClusterService;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.logging.Logger;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.jobs.GenericJobException;
import com.cydevia.platform.jobs.IJob;
import com.cydevia.platform.jobs.scheduler.IJobSchedulerService;
import com.cydevia.platform.jobs.scheduler.JobExecutionRequest;
import com.cydevia.platform.jobs.scheduler.NodeSelector;
import com.cydevia.platform.persistence.ICustomFieldsService;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.model.ICustomField;
import com.cydevia.subterra.base.data.model.IEnumType;
import com.cydevia.subterra.base.data.model.IListType;
import com.cydevia.subterra.base.data.model.IType;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class IndexRefreshService implements IIndexRefreshService {

	/**
	 * Read with Boolean.getBoolean, so auto refresh stays on unless this system property is set to
	 * "true" in any letter case.
	 */
	private static final String PROP_INDEX_AUTO_REFRESH_DISABLED = "index.autoRefresh.disabled";

	private IJobSchedulerService jobSchedulerService = (IJobSchedulerService) PlatformContext.getPlatform().lookupService(IJobSchedulerService.class);

	private IDataService dataService = (IDataService) PlatformContext.getPlatform().lookupService(IDataService.class);

	private ClusterService clusterService = (ClusterService) PlatformContext.getPlatform().lookupService(ClusterService.class);

	public void setDataService(IDataService dataService) {
		this.dataService = dataService;
	}

	public void setClusterService(ClusterService clusterService) {
		this.clusterService = clusterService;
	}

	public void setJobSchedulerService(@NotNull IJobSchedulerService jobSchedulerService) {
		this.jobSchedulerService = jobSchedulerService;
	}

	@Override
	public IJob startIndexRefresh(List<String> indexes, IContextId contextId, String nodeId) throws GenericJobException {
		return startIndexRefresh(joinList(indexes), null, contextId, nodeId);
	}

	/**
	 * Joins with commas, so [WorkItem, Build] becomes "WorkItem,Build", the form the string
	 * overload takes.
	 */
	private static String joinList(List<String> list) {
		if (list.isEmpty()) {
			return null;
		} else {
			StringBuilder result = new StringBuilder();
			for (String item : list) {
				if (result.length() > 0) {
					result.append(",");
				}
				result.append(item);
			}
			return result.toString();
		}
	}

	@Override
	public IJob startIndexRefresh(String index, String query, IContextId contextId, String nodeId) throws GenericJobException {

		// Outside a cluster the selector stays null and the request carries no node choice; in a
		// cluster a null nodeId selects all nodes.
		NodeSelector nodeSelector = null;
		if (clusterService.isCluster()) {
			if (nodeId == null) {
				nodeSelector = NodeSelector.ALL_NODES;
			} else {
				nodeSelector = NodeSelector.forNode(nodeId);
			}
		}

		JobExecutionRequest request = createIndexRefreshJobRequest(index, query, contextId, nodeSelector);

		return jobSchedulerService.scheduleImmediately(request);
	}

	private JobExecutionRequest createIndexRefreshJobRequest(String index, String query, IContextId contextId, NodeSelector nodeSelector) {
		// Null values are stored under their keys as given.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(IIndexRefresherJobUnit.INDEX, index);
		params.put("query", query);
		params.put("scope", contextId);
		// The selector is defaulted again here because this method checks the cluster state on its
		// own.
		if (clusterService.isCluster()) {
			if (nodeSelector == null) {
				nodeSelector = NodeSelector.ALL_NODES;
			}
			return new JobExecutionRequest(IIndexRefresherJobUnit.JOB_NAME, IIndexRefresherJobUnit.JOB_LABEL, params, nodeSelector);
		} else {
			return new JobExecutionRequest(IIndexRefresherJobUnit.JOB_NAME, IIndexRefresherJobUnit.JOB_LABEL, params);
		}
	}

	private boolean isAutoRefreshEnabled() {
		return !Boolean.getBoolean(PROP_INDEX_AUTO_REFRESH_DISABLED);
	}

	@Override
	public void handleEnumerationChange(String[] changedOptionIds, String enumId, String typeId, IContextId contextId) {
		if (changedOptionIds == null) {
			changedOptionIds = new String[] {};
		}
		handleEnumerationChangeInternal(changedOptionIds, enumId, typeId, contextId);
	}

	@Override
	public void handleEnumerationChange(String enumId, String typeId, IContextId contextId) {
		handleEnumerationChangeInternal(null, enumId, typeId, contextId);
	}

	private void handleEnumerationChangeInternal(String[] changedOptionIds, String enumId, String typeId, IContextId contextId) {
		if (!isAutoRefreshEnabled()) {
			return;
		}
		Logger log = Logger.getLogger(this);
		// Logs "<all>" for a null option array, matching the all-options meaning.
		log.info("Enumeration changed: enumId=" + enumId + ", typeId=" + typeId + ", options=" + (changedOptionIds != null ? Arrays.asList(changedOptionIds)
				: "<all>") + ", contextId=" + contextId);

		try {

			String query = getQueryForWorkItemsUsingEnumOptions(changedOptionIds, enumId, typeId, contextId);
			if (query != null) {
				startIndexRefresh("WorkItem", query, contextId, null);
			}
		} catch (Exception e) {
			log.error("Index auto refresh failed", e);
		}

	}

	/**
	 * Returns null for an empty option array or when no WorkItem field uses the enumeration. With
	 * options, each field gets its own clause, and a type id prefixes the whole with a type
	 * filter: options open and done on field status with type Task give "type:Task AND
	 * (status:(open OR done))". With null options only the type filter remains, or an empty string
	 * when the type id is empty too.
	 */
	private String getQueryForWorkItemsUsingEnumOptions(String[] optionIds, String enumId, String typeId, IContextId contextId) {
		// null optionIds means remove all options

		String query = null;

		if (optionIds == null || optionIds.length > 0) {

			Set<String> fields = getFieldsForEnumeration(enumId, contextId);
			if (!fields.isEmpty()) {
				query = "";

				if (optionIds != null) {
					String fieldQueryValue = joinQueries("%s", Arrays.asList(optionIds), "OR");
					query = joinQueries("%s:(" + fieldQueryValue + ")", fields, "OR");
				}
				if (!ObjectUtils.emptyString(typeId)) {
					String typeQuery = "type:" + typeId;
					query = query.length() > 0 ? (typeQuery + " AND (" + query + ")") : typeQuery;
				}
			}

		}

		return query;
	}

	/**
	 * String.format puts each param into the format, and the results are joined with the operator
	 * between spaces.
	 */
	private String joinQueries(String format, Collection<String> params, String operator) {
		StringBuilder query = new StringBuilder();

		for (String param : params) {
			if (query.length() > 0) {
				query.append(" " + operator + " ");
			}
			query.append(String.format(format, param));
		}

		return query.toString();
	}

	/**
	 * Collects both the custom fields and the built-in WorkItem keys whose type is the enumeration
	 * or a list of it, in the given context.
	 */
	private Set<String> getFieldsForEnumeration(String enumId, IContextId contextId) {
		Set<String> fieldIds = new HashSet<String>();

		ICustomFieldsService customFieldsService = dataService.getCustomFieldsService();
		List<ICustomField> customFields = customFieldsService.getAllCustomFields("WorkItem", contextId);
		for (ICustomField customField : customFields) {
			String typeEnumId = getUsedEnumerationIdOrNull(customField.getType());
			if (enumId.equals(typeEnumId)) {
				fieldIds.add(customField.getId());
			}
		}

		IPrototype proto = dataService.getPrototype("WorkItem");
		Collection<String> keys = proto.getKeyNames();
		for (String key : keys) {
			IType type = proto.getKeyType(key);
			String typeEnumId = getUsedEnumerationIdOrNull(type);
			if (enumId.equals(typeEnumId)) {
				fieldIds.add(key);
			}
		}

		// workitem-type is used in some custom fields types and in field type
		if ("workitem-type".equals(enumId)) {
			fieldIds.add("type");
		}
		return fieldIds;
	}

	/**
	 * Looks through one level of list nesting; any other type, including null, yields null, which
	 * never equals a non-null enumId.
	 */
	private String getUsedEnumerationIdOrNull(IType type) {
		IEnumType enumType = null;
		if (type instanceof IEnumType) {
			enumType = (IEnumType) type;
		} else if (type instanceof IListType) {
			IListType listType = ((IListType) type);
			if (listType.getItemType() instanceof IEnumType) {
				enumType = (IEnumType) listType.getItemType();
			}
		}
		return enumType != null ? enumType.getEnumerationId() : null;
	}

	@Override
	public void handleCustomFieldChange(String[] changedCustomFieldIds, String typeId, IContextId contextId) {
		if (!isAutoRefreshEnabled()) {
			return;
		}
		Logger log = Logger.getLogger(this);
		log.info("Custom field changed: changedCustomFieldIds=" + Arrays.toString(changedCustomFieldIds) + ", typeId=" + typeId + ", contextId=" + contextId);

		try {

			String query = getQueryForWorkItemsUsingCustomField(changedCustomFieldIds, typeId);
			if (query != null) {
				startIndexRefresh("WorkItem", query, contextId, null);
			}
		} catch (Exception e) {
			log.error("Index auto refresh failed", e);
		}

	}

	/**
	 * Type Task with field ids a and b gives "type:Task AND (containsIncompatibleCustomFields:true
	 * OR CUSTOM_FIELDS:a OR CUSTOM_FIELDS:b)". The bracket opens only when a type filter comes
	 * first. With both arguments null the result is an empty string, which is not null and so
	 * still starts a refresh.
	 */
	private String getQueryForWorkItemsUsingCustomField(String[] changedCustomFieldIds, String typeId) {
		StringBuilder sb = new StringBuilder();

		if (typeId != null) {
			sb.append("type:" + typeId);
		}
		if (changedCustomFieldIds != null) {
			boolean closeBracket = false;
			if (sb.length() > 0) {
				sb.append(" AND (");
				closeBracket = true;
			}
			sb.append("containsIncompatibleCustomFields:true");

			for (String changedCustomFieldId : changedCustomFieldIds) {
				sb.append(" OR CUSTOM_FIELDS:" + changedCustomFieldId);
			}
			if (closeBracket) {
				sb.append(")");
			}
		}
		return sb.toString();
	}
}
