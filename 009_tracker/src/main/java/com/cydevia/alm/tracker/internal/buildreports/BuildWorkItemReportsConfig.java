package com.cydevia.alm.tracker.internal.buildreports;

import com.cydevia.alm.builder.model.IBuild;
import com.cydevia.alm.builder.model.IBuildArtifactSelector;
import com.cydevia.alm.builder.spi.BuildArtifactSelector;
import com.cydevia.alm.builder.util.BuildArtifactMatcher;
import com.cydevia.core.util.types.ThreadSafeDateFormatWrapper;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.platform.persistence.WrapperException;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Build work item reports configuration object.
 * 
 */
public class BuildWorkItemReportsConfig {
	/**
	 * Wrapped so the single shared parser can be used from concurrent configuration loads;
	 * resolvedSince values must match this pattern, for example "2020-01-31 14:05".
	 */
	private static final DateFormat DATE_TIME_FORMAT = new ThreadSafeDateFormatWrapper(new SimpleDateFormat("yyyy-MM-dd HH:mm"));

	/**
	 * ID of the default configuration
	 */
	private static final String CONFIG_ID = "builder:workitem-reports";

	/**
	 * Root element
	 */
	private static final String EL_WORK_ITEM_REPORTS = "workitem-reports";

	/**
	 * Report element
	 */
	private static final String EL_WORK_ITEM_REPORT = "workitem-report";

	/**
	 * Attribute used to specify build artifact selector
	 */
	private static final String AT_BUILD_ATIFACT = "buildArtifact";

	/**
	 * Attribute used to specify build descriptor name
	 */
	private static final String AT_BUILD_DESCRIPTOR = "buildDescriptor";

	/**
	 * Element containing work item link role
	 */
	private static final String EL_LINK_ROLE = "linkRole";

	/**
	 * Element containing the title of the report
	 */
	private static final String EL_TITLE = "title";

	/**
	 * Element containing search query
	 */
	private static final String EL_QUERY = "query";

	/**
	 * Attribute which can constrain the search to current project
	 */
	private static final String AT_CURRENT_PROJECT_ONLY = "currentProjectOnly";

	/**
	 * Attribute which can constrain the search for resolved work items after the
	 * last successful build
	 */
	private static final String AT_RESOLVED_SINCE_LAST_SUCCESSFUL_BUILD = "resolvedSinceLastSuccessfulBuild";

	/**
	 * Attribute which can constrain the search for resolved work items after build
	 * with specified build stamp.
	 */
	private static final String AT_RESOLVED_SINCE_BUILD = "resolvedSinceBuild";

	/**
	 * Attribute which can constrain the search for resolved work items since given
	 * date
	 */
	private static final String AT_RESOLVED_SINCE = "resolvedSince";

	/**
	 * Attribute which can constrain the search for resolved work items in the last
	 * given number of days
	 */
	private static final String AT_RESOLVED_IN_LAST_DAYS = "resolvedInLastDays";

	/**
	 * Element specifying sorting
	 */
	private static final String EL_SORT_BY = "sort-by";

	/**
	 * Element specifying sorting field
	 */
	private static final String EL_FIELD = "field";
	
	/**
	 * Element attribute containing the sorting field name
	 */
	private static final String AT_NAME = "name";
	
	/**
	 * Element attribute specifying the sorting order (true for descending)
	 */
	private static final String AT_DESCENDING = "descending";

	/**
	 * Configuration for work items reports
	 */
	public static class BuildWorkItemReportConfig {
		private IBuildArtifactSelector buildArtifactSelector = null;
		private String buildDescriptorName = null;
		private String linkRole;
		private String title;
		private String query;
		private String sort;
		private boolean currentProjectOnly;
		private boolean resolvedSinceLastSuccessfulBuild;
		private String resolvedSinceBuild;
		private Date resolvedSince;
		private int resolvedInLastDays;
		
		/**
		 * Parses one workitem-report element. Missing or blank linkRole and a missing query
		 * element throw IllegalArgumentException, which aborts loading of the whole configuration.
		 */
		public BuildWorkItemReportConfig(Element reportEl) {
			String buildArtifactStr = DOMHelper.getAttributeValue(reportEl, AT_BUILD_ATIFACT);
			if (buildArtifactStr != null) {
				buildArtifactSelector = BuildArtifactSelector.fromString(buildArtifactStr);
			}
			buildDescriptorName = DOMHelper.getAttributeValue(reportEl, AT_BUILD_DESCRIPTOR);
			Element roleEl = DOMHelper.getContainedElement(reportEl, EL_LINK_ROLE);
			if (roleEl != null) {
				// Trimmed so whitespace around the role ID in the XML neither fails the emptiness
				// check nor reaches the role lookup.
				linkRole = DOMHelper.getContainedText(roleEl).trim();
			}
			if (linkRole == null || linkRole.length() == 0) {
				throw new IllegalArgumentException("linkRole has to be specified");
			}
			Element titleEl = DOMHelper.getContainedElement(reportEl, EL_TITLE);
			if (titleEl != null) {
				title = DOMHelper.getContainedText(titleEl).trim();
			}
			if (title == null || title.length() == 0) {
				// Automatic title
				title = linkRole;
			}
			Element queryEl = DOMHelper.getContainedElement(reportEl, EL_QUERY);
			if (queryEl == null) {
				throw new IllegalArgumentException("query has to be specified");
			}
			// The query element is mandatory but may be empty; blank text becomes null so the
			// report relies only on the resolved* constraints.
			query = DOMHelper.getContainedText(queryEl);
			if (query.trim().length() == 0) {
				query = null;
			}
			String currentProjectOnlyStr = DOMHelper.getAttributeValue(queryEl, AT_CURRENT_PROJECT_ONLY);
			// Defaults to true when the attribute is absent; only an explicit value other than
			// "true" (case-insensitive) turns the project restriction off.
			currentProjectOnly = currentProjectOnlyStr == null || Boolean.valueOf(currentProjectOnlyStr);
			String resolvedSinceStr = DOMHelper.getAttributeValue(queryEl, AT_RESOLVED_SINCE);
			if (resolvedSinceStr != null) {
				try {
					// An unparsable date is rethrown unchecked and aborts the configuration load
					// rather than silently dropping the constraint.
					resolvedSince = DATE_TIME_FORMAT.parse(resolvedSinceStr);
				} catch (ParseException e) {
					throw new WrapperException(e);
				}
			}
			resolvedSinceBuild = DOMHelper.getAttributeValue(queryEl, AT_RESOLVED_SINCE_BUILD);
			String resolvedInBuildStr = DOMHelper.getAttributeValue(queryEl, AT_RESOLVED_SINCE_LAST_SUCCESSFUL_BUILD);
			resolvedSinceLastSuccessfulBuild = Boolean.valueOf(resolvedInBuildStr);
			String resolvedLastDaysStr = DOMHelper.getAttributeValue(queryEl, AT_RESOLVED_IN_LAST_DAYS);
			// -1 marks "not set"; any value of zero or less is ignored by the extender. A
			// non-numeric value throws NumberFormatException.
			resolvedInLastDays = resolvedLastDaysStr != null ? Integer.parseInt(resolvedLastDaysStr) : -1;
			StringBuffer buff = new StringBuffer();
			Element sortEl = DOMHelper.getContainedElement(reportEl, EL_SORT_BY);
			if (sortEl != null) {
				// Builds a space-separated sort string, with "~" before descending fields; e.g.
				// fields "severity" descending and "id" ascending give "~severity id".
				Collection fieldEls = DOMHelper.getContainedElements(sortEl, EL_FIELD);
				if (!fieldEls.isEmpty()) {
					Iterator iter = fieldEls.iterator();
					while(iter.hasNext()) {
						Element fieldEl = (Element) iter.next();
						String field = DOMHelper.getAttributeValue(fieldEl, AT_NAME);
						boolean descending = Boolean.valueOf(DOMHelper.getAttributeValue(fieldEl, AT_DESCENDING));
						if (buff.length() > 0) {
							buff.append(" ");
						}
						if (descending) {
							buff.append("~");
						}
						buff.append(field);
					}
					// Assigned only when at least one field exists, so sort stays null when
					// sort-by is absent or empty.
					sort = buff.toString();
				}
			}
		}

		/**
		 * Returns link role ID
		 * 
		 * @return role ID
		 */
		public String getLinkRole() {
			return linkRole;
		}
		
		/**
		 * Checks if the build matches configuration of this report.
		 * 
		 * @param build build to check
		 * @return true if matches
		 */
		public boolean matches(IBuild build) {
			// A null descriptor name or selector means no restriction; a build must pass both
			// configured filters to match.
			if (buildDescriptorName != null && !buildDescriptorName.equals(build.getBuildDescriptorName())) {
				return false;
			}
			if (buildArtifactSelector != null && !BuildArtifactMatcher.matches(buildArtifactSelector, build.getBuildArtifact())) {
				return false;
			}
			return true;
		}
		
		/**
		 * Returns title.
		 * 
		 * @return title
		 */
		public String getTitle() {
			return title;
		}

		/**
		 * Returns search query
		 * 
		 * @return query
		 */
		public String getQuery() {
			return query;
		}

		/**
		 * Returns sort query
		 * @return sort description
		 */
		public String getSort() {
			return sort;
		}
		
		/**
		 * Get flag that search is constrained to current project
		 * 
		 * @return flag
		 */
		public boolean isCurrentProjectOnly() {
			return currentProjectOnly;
		}

		/**
		 * Get flag that search is constrained by latest successful build start time.
		 * 
		 * @return flag
		 */
		public boolean isResolvedSinceLastSuccessfulBuild() {
			return resolvedSinceLastSuccessfulBuild;
		}

		/**
		 * Get build stamp for current search constraint
		 * @return build stamp
		 */
		public String getResolvedSinceBuild() {
			return resolvedSinceBuild;
		}

		/**
		 * Get resolved since constraint
		 * 
		 * @return resolvedSince, or null in case of no constraint
		 */
		public Date getResolvedSince() {
			return resolvedSince;
		}
		
		/**
		 * Get last days count for which work items should be retrieved
		 * 
		 * @return count
		 */
		public int getResolvedInLastDays() {
			return resolvedInLastDays;
		}
	}

	/**
	 * Unmodifiable, in document order; the extender runs the reports in this order.
	 */
	private final List reportConfigs;

	/**
	 * Rejects any root element other than workitem-reports, then builds one report config per
	 * workitem-report child.
	 */
	public BuildWorkItemReportsConfig(Document config) {
		Element rootEl = config.getDocumentElement();
		if (!EL_WORK_ITEM_REPORTS.equals(rootEl.getTagName())) {
			throw new IllegalArgumentException("unexpected root tag (expected " + EL_WORK_ITEM_REPORTS + "): "
					+ rootEl.getTagName());
		}

		List reportEls = DOMHelper.getContainedElements(config.getDocumentElement(), EL_WORK_ITEM_REPORT);
		List configs = new ArrayList(reportEls.size());
		Iterator iter = reportEls.iterator();
		while(iter.hasNext()) {
			Element reportEl = (Element) iter.next();
			BuildWorkItemReportConfig reportConfig = new BuildWorkItemReportConfig(reportEl);
			configs.add(reportConfig);
		}

		reportConfigs = Collections.unmodifiableList(configs);
	}

	public List getReportConfigurations() {
		return reportConfigs;
	}

	public static BuildWorkItemReportsConfig getConfiguration(IContextId contextId,
			IRepositoryConfigService rcs) {
		// Relies on the configuration service having BuildWorkItemReportsDataHandler produce the
		// data, so the cast holds for this configuration ID.
		return (BuildWorkItemReportsConfig)rcs.getReadConfiguration(CONFIG_ID, contextId).getData();
	}
}
