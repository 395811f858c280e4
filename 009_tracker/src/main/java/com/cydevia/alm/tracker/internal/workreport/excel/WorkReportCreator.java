/*
 * Builds a spreadsheet work report as an XML DOM document and writes it to an output stream.
 * createReport collects valid work records in one of two ways: by walking work items, or by a
 * date-range query over work records. Each record goes into a root group that files it under
 * nested groupings. The method then writes a title row, property rows, a header row, one row per
 * group, and optional record rows and timeline cells. The four setters must run before
 * createReport, which dereferences the tracker service, project service, export helper and
 * calendar. createReport returns true when the progress monitor cancels and false once the
 * document is written.
 */
package com.cydevia.alm.tracker.internal.workreport.excel;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.projects.model.IProjectGroup;
import com.cydevia.alm.tracker.IPlanningManager;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.calendar.IWorkingCalendar;
import com.cydevia.alm.tracker.exporter.IExportHelper;
import com.cydevia.alm.tracker.internal.workreport.IWorkReportCreator;
import com.cydevia.alm.tracker.internal.workreport.grouping.Group;
import com.cydevia.alm.tracker.internal.workreport.grouping.GroupingFactory;
import com.cydevia.alm.tracker.internal.workreport.grouping.IGroup;
import com.cydevia.alm.tracker.internal.workreport.grouping.IGrouping;
import com.cydevia.alm.tracker.internal.workreport.grouping.WorkInfo;
import com.cydevia.alm.tracker.internal.workreport.timeline.ITimeline;
import com.cydevia.alm.tracker.internal.workreport.timeline.TimeScaleFactory;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.model.IWorkRecord;
import com.cydevia.alm.tracker.workreport.IWorkReportConfiguration;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.logging.Logger;
import com.cydevia.core.util.types.DateOnly;
import com.cydevia.core.util.types.duration.DurationTime;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.jobs.ILogger;
import com.cydevia.platform.jobs.IProgressMonitor;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IQueryHelper;
import com.cydevia.platform.persistence.WrapperException;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.io.OutputStream;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WorkReportCreator implements IWorkReportCreator {
	/**
	 * Upper bound on total columns, checked after the timeline is sized; exceeding it throws
	 * instead of writing the timeline.
	 */
	private static final int MAX_COLUMNS = 256;
	/**
	 * ANDed onto the work item query so only items that have work records are fetched.
	 */
	private static final String QUERY_WORK_ITEMS_WITH_WORK_RECORDS = "HAS_VALUE:workRecords";
	private ITrackerService trackerService;
	private IProjectService projectService;
	private IExportHelper exportHelper;
	/**
	 * Used only as a prototype that createCalendar clones, so its settings reach every calendar
	 * made here while the shared instance itself is never changed.
	 */
	private Calendar calendar;

	public void setTrackerService(ITrackerService trackerService) {
		this.trackerService = trackerService;
	}

	public void setProjectService(IProjectService projectService) {
		this.projectService = projectService;
	}

	public void setCalendar(Calendar calendar) {
		this.calendar = calendar;
	}
	
	public void setExportHelper(IExportHelper exportHelper) {
		this.exportHelper = exportHelper;
	}

	@Override
	public boolean createReport(IWorkReportConfiguration config, OutputStream out, ILogger log, IProgressMonitor progress) {
		// Rejects a start after the end before any query runs; equal bounds pass.
		checkConfig(config);
		
		List<IGrouping> groupings = GroupingFactory.getInstance().createGroupings(config.getGroupings());
		
		// Stays null when no timeline is wanted; every later use sits behind the same
		// getIncludeTimeline check.
		ITimeline timeline = null;
		if (config.getIncludeTimeline()) {
			timeline = getTimeline(config.getTimeScale());
		}
		
		IProjectService projectsService = trackerService.getProjectsService();
		IDataService dataService = trackerService.getDataService();
		IQueryHelper queryHelper = trackerService.getDataService().getQueryHelper();
		
		List<IGrouping> groupingsList = new ArrayList<IGrouping>(groupings);
		// Root group with no key that holds the full grouping list; acceptWorkRecord on it files
		// each record down through the grouping levels.
		IGroup rootGroup = new Group(null, null, null, null, groupingsList);
		Date startDate = config.getPeriodStart();
		Date finishDate = config.getPeriodEnd();
		// Both start at epoch millis 0, which processWorkRecord reads as "no record seen yet";
		// they end up spanning the earliest and latest record dates.
		Calendar realStart = createCalendar(null);
		Calendar realFinish = createCalendar(null);
		int workRecordsCount = 0;
		log.info("Collecting Work Records...");
		// The record query below needs both bounds to build a closed date range, so items are
		// traversed whenever items are specified or either bound is missing.
		if (specifiesWorkItems(config) || startDate == null || finishDate == null) {
			IPObjectList<IWorkItem> workItems;
			// An explicit item list takes precedence, so a configured work item query is ignored
			// when both are set.
			if (config.getWorkItems() != null) {
				workItems = config.getWorkItems();
				log.info("- by traversing " + workItems.size() + " Work Items");
			} else {
				String query = getWorkItemsQuery(config);
				workItems = trackerService.queryWorkItems(query, null);
				log.info("- by traversing " + workItems.size() + " Work Items found by query: " + query);
			}			
			// A zero placeholder is only compared when its bound is non-null, so its value never
			// filters anything.
			long startTime = startDate != null ? startDate.getTime() : 0L;
			long finishTime = finishDate != null ? finishDate.getTime() : 0L;
			for (Iterator workItemsIt = workItems.iterator(); workItemsIt.hasNext();) {
				IWorkItem workItem = (IWorkItem) workItemsIt.next();
				// Checked once per work item; cancelling returns true before anything is written
				// to the output stream.
				if (progress.isCanceled()) {
					return true;
				}
				List workRecords = workItem.getWorkRecords();
				for (Iterator workRecordsIt = workRecords.iterator(); workRecordsIt.hasNext();) {
					IWorkRecord workRecord = (IWorkRecord) workRecordsIt.next();
					if (isValid(workRecord)) {
						// Each period bound that is set filters on its own; a null bound is
						// ignored, so with both null every valid record of the traversed items
						// is counted.
						if (startDate != null || finishDate != null) {
							long time = workRecord.getDate().getDate().getTime();
							if ((startDate != null && time < startTime) || (finishDate != null && time > finishTime)) {
								continue;
							}
						}
						workRecordsCount++;
						processWorkRecord(workRecord, rootGroup, realStart, realFinish);
					}
				}
				workItem.forget();
			}
		} else {
			log.info("- by Work Records query...");
			String startDateStr = queryHelper.formatDateOnly(startDate);
			String finishdateStr = queryHelper.formatDateOnly(finishDate);			
			// Builds a range clause of the form date:[start TO finish] from the date-only strings
			// formatted by the query helper.
			String dateQuery = new StringBuilder().append("date:[").append(startDateStr).append(" TO ").append(finishdateStr).append("]").toString();
			Collection projects = null;
			IContextId contextId = config.getContextId();
			if (contextId != null) {
				IProject project = projectsService.getProjectForContextId(contextId);
				if (project != null) {
					projects = Collections.singletonList(project);
				}
				// Checked after the project lookup, so a matching project group replaces a
				// single-project result with all its nested projects.
				IProjectGroup projectGroup = projectsService.getProjectGroupForContextId(contextId);
				if (projectGroup != null) {
					projects = projectGroup.getDeepContainedProjects();
				}
			}
			// With no resolved projects the date query is returned unchanged, so it searches work
			// records across every project.
			dateQuery = addContextQuery(dateQuery, projects, "workItem.project.id");
			IPrototype workRecordProto = dataService.getPrototype("WorkRecord");
			List workRecords = dataService.searchInstances(workRecordProto, dateQuery, null);
			log.info("- processing " + workRecords.size() + " Work Records found by query: " + dateQuery);
			for (Iterator workRecordsIt = workRecords.iterator(); workRecordsIt.hasNext();) {
				IWorkRecord workRecord = (IWorkRecord) workRecordsIt.next();
				if (progress.isCanceled()) {
					return true;
				}
				if (isValid(workRecord)) {
					workRecordsCount++;
					processWorkRecord(workRecord, rootGroup, realStart, realFinish);
				}
				// forget is called for every record, including ones rejected by isValid.
				workRecord.forget();
			}
		}
		log.info("- found " + workRecordsCount + " valid Work Records");
		if (progress.isCanceled()) {
			return true;
		}
		log.info("Generating the report...");
		int workRecordFieldsCount = 0;
		List workRecordFields = null;
		if (config.getIncludeWorkRecordList()) {
			workRecordFields = getWorkRecordListFields(config);
			workRecordFieldsCount = workRecordFields.size();
		}
		// One column per grouping, one for the total, one per record field; for example, two
		// groupings plus four record fields gives 2 + 1 + 4 = 7.
		final int initialColumnCount = groupings.size() + 1 + workRecordFieldsCount;
		ExcelWorkReportHelper report = new ExcelWorkReportHelper(Localization.getString("core.export.excel.label.workReport"),
				initialColumnCount);
		Document doc = report.createDocument();
		Element table = report.getTable();
		Element titleRow = DOMHelper.createChildElement(table, "Row");
		String reportTitle = config.getTitle() != null ? config.getTitle()
				: Localization.getString("core.export.excel.label.workReport");
		ExcelHelper.appendCell(titleRow, null, "String", reportTitle, null, 0);
		// Each entry becomes a two-cell row of name and value; keys and values are cast to String,
		// so both must be Strings.
		if (config.getProperties() != null) {
			Collection props = config.getProperties().entrySet();
			for (Iterator it = props.iterator(); it.hasNext();) {
				Map.Entry entry = (Map.Entry) it.next();
				String name = (String) entry.getKey();
				String value = (String) entry.getValue();
				Element row = DOMHelper.createChildElement(table, "Row");
				ExcelHelper.appendCell(row, null, "String", name, null, 0);
				ExcelHelper.appendCell(row, null, "String", value, null, 0);
			}
		}
		// Empty spacer row between the title/property block and the header.
		DOMHelper.createChildElement(table, "Row");
		// With no valid records the header and group rows are skipped and a single message row is
		// written instead.
		if (workRecordsCount != 0) {
			Element headerRow = doc.createElement("Row");
			table.appendChild(headerRow);
			for (Iterator it = groupings.iterator(); it.hasNext();) {
				IGrouping grouping = (IGrouping) it.next();
				String header = grouping.getLabel();
				ExcelHelper.appendCell(headerRow, null, "String", header, null, 0);
			}
			ExcelHelper.appendCell(headerRow, null, "String", Localization.getString("core.export.excel.label.total"), null, 0);
			if (config.getIncludeWorkRecordList()) {
				for (Iterator it = workRecordFields.iterator(); it.hasNext();) {
					String field = (String) it.next();
					String fieldName = exportHelper.getFieldName("WorkRecord", field);
					ExcelHelper.appendCell(headerRow, null, "String", fieldName, null, 0);
				}
			}
			if (config.getIncludeTimeline()) {
				// With both bounds set the timeline covers the configured period; otherwise it
				// covers only the span of dates actually seen in realStart and realFinish.
				if (startDate != null && finishDate != null) {
					timeline.init(createCalendar(startDate), createCalendar(finishDate));
				} else {
					timeline.init(realStart, realFinish);
				}
				ITimeline.TimeUnit[][] timelines = timeline.getTimelines();
				// The first timeline row sets the column count; for example, 250 units plus 7
				// initial columns gives 257, which exceeds 256 and throws.
				int requiredColumns = timelines[0].length + initialColumnCount;
				if (requiredColumns > MAX_COLUMNS) {
					throw new RuntimeException("Selected period and scale requires " + requiredColumns
							+ " columns, but Excel limit is " + MAX_COLUMNS + ". Please select shorter period or greater scale.");
				}
				report.createTimeLine(headerRow, timeline);
			}
			// Groupings are walked from level 1 to their count; without groupings the root is
			// written at level 0 as one total row.
			if (groupings.size() > 0) {
				traverseSubgroups(rootGroup, 1, groupings.size(), report, config);
			} else { // no groupings, report for root group
				processGroup(rootGroup, 0, 0, report, config);
			}
		} else {
			Element row = DOMHelper.createChildElement(table, "Row");
			ExcelHelper.appendCell(row, null, "String", Localization.getString("core.export.excel.label.noWorkRecordsFound"), null, 0);
		}
		if (progress.isCanceled()) {
			return true;
		}
		log.info("Serializing the report...");
		try {
			DOMHelper.writeDocument(doc, out);
		} catch (Exception e) {
			throw new WrapperException(e);
		}
		log.info("Done.");
		return false;
	}
	
	private static boolean specifiesWorkItems(IWorkReportConfiguration cfg) {
		// Returns false only when there is no item list and the item query is empty.
		if (cfg.getWorkItems() == null && ObjectUtils.emptyString(cfg.getWorkItemsQuery())) {
			return false;
		}
		return true;		
	}
	
	private String getWorkItemsQuery(IWorkReportConfiguration cfg) {
		String query = cfg.getWorkItemsQuery();
		IQueryHelper queryHelper = trackerService.getDataService().getQueryHelper();
		// Appends the has-work-records clause before the context clause is combined in.
		query = queryHelper.andQuery(query, QUERY_WORK_ITEMS_WITH_WORK_RECORDS);
		query = getContextQuery(cfg.getContextId(), query);
		return query;
	}
	
	/**
	 * Returns modified query.
	 * 
	 * @param contextId
	 * @param query
	 * @return query modified with context
	 */
	private String getContextQuery(IContextId contextId, String query) {		
		// A null context clause leaves the query as is; a blank query is replaced by the context
		// clause alone.
		String contextQuery = getContextQuery(contextId);
		if (contextQuery == null) {
			return query;
		}
		if (query == null || query.trim().length() == 0) {
			return contextQuery;
		}		
		IQueryHelper helper = trackerService.getDataService().getQueryHelper();		
		return helper.andQuery(contextQuery, query);
	}
	
	private String getContextQuery(IContextId contextId) {
		if (contextId != null) {
			// A matching project wins over a project group for the same context.
			IProject project = projectService.getProjectForContextId(contextId);
			if (project != null) {
				return new StringBuilder().append("project.id:").append(project.getId()).toString();
			}
			IProjectGroup group = projectService.getProjectGroupForContextId(contextId);
			// The root group, whose location has no components, is skipped, so no project
			// restriction is added for it.
			if (isNonRootProjectGroup(group)) {
				IPObjectList projects = group.getDeepContainedProjects();
				if (projects != null && projects.size() > 0) {
					StringBuffer buff = new StringBuffer();					
					for (Iterator iter = projects.iterator(); iter.hasNext();) {
						IProject subproject = (IProject) iter.next();
						if (buff.length() > 0) {
							buff.append(" OR ");
						}
						buff.append(new StringBuilder().append("project.id:").append(subproject.getId()).toString());
					}
					// Parentheses are added only around two or more alternatives; for example, a
					// single project gives "project.id:P".
					if (projects.size() > 1) {
						buff.insert(0, "(");
						buff.append(")");
					}
					return buff.toString();
				}
			}
		}
		return null;
	}

	private boolean isNonRootProjectGroup(IProjectGroup group) {
		if (group != null) {
			// A group counts as non-root when its location has at least one component.
			if (group.getLocation() != null && group.getLocation().getComponentCount() > 0) {  // not 'Projects' group
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Traverses all subgroups. Writes row for each group.
	 * 
	 * @param group
	 * @param level
	 * @param lastLevel
	 * @param report
	 * @param config
	 */
	private void traverseSubgroups(IGroup group, int level, int lastLevel, ExcelWorkReportHelper report,
			IWorkReportConfiguration config) {
		List subgroups = group.getSubgroups();
		for (Iterator it = subgroups.iterator(); it.hasNext();) {
			IGroup subgroup = (IGroup) it.next();
			processGroup(subgroup, level, lastLevel, report, config);
			// Recursion stops at the deepest grouping level; each group's row is written before
			// its subgroups' rows, so children appear under their parent.
			if (level != lastLevel) {
				traverseSubgroups(subgroup, level + 1, lastLevel, report, config);
			}
		}
	}

	/**
	 * Writes row for one group.
	 * 
	 * @param group
	 * @param level
	 * @param lastLevel last grouping level or 0 if no groupings
	 * @param report
	 * @param config
	 */
	private void processGroup(final IGroup group, int level, int lastLevel, ExcelWorkReportHelper report,
			IWorkReportConfiguration config) {
		IPlanningManager planningManager = trackerService.getPlanningManager();
		String userGroupingId = GroupingFactory.getInstance().getUserGroupingId();
		Element groupRow = DOMHelper.createChildElement(report.getTable(), "Row");
		// Places the label in the column matching the level, after level - 1 empty cells; the root
		// row at level 0 gets no label.
		if (level > 0) {
			ExcelHelper.addCells(level - 1, groupRow);
			ExcelHelper.appendCell(groupRow, null, "String", group.getLabel(), null, 0);
		}
		// Pads the remaining grouping columns so the total always lands in column groupings + 1;
		// for example, level 1 of 3 gives label, two empties, then the total in column 4.
		ExcelHelper.addCells(lastLevel - level, groupRow);
		ExcelHelper.appendCell(groupRow, "sPolarionNumber1", "Number", String.valueOf(group.getWorkInfo().getTimeSpent()), null,
				0);
		// Recomputed for every group from the same configuration, so it matches the header's field
		// columns.
		List workRecordfields = Collections.EMPTY_LIST;
		if (config.getIncludeWorkRecordList()) {
			workRecordfields = getWorkRecordListFields(config);
		}
		if (config.getIncludeTimeline()) {
			// Skips the record field columns so the timeline cells line up under the timeline
			// header cells.
			ExcelHelper.addCells(workRecordfields.size(), groupRow);
			IWorkingCalendar workingCalendar = null;
			// Only rows grouped by user get that user's working calendar; all other rows pass null
			// to addWorkInfo.
			if (userGroupingId.equals(group.getGroupingId())) {
				String userId = (String)group.getGroupId();
				workingCalendar = planningManager.getWorkingCalendarForUser(userId, true);
			}
			report.addWorkInfo(groupRow, group.getWorkInfo(), this, workingCalendar);
		}
		// Record rows go only under deepest-level groups; column level + 2 starts them right after
		// the total, for example column 4 when there are two groupings.
		if (config.getIncludeWorkRecordList() && level == lastLevel) {
			addWorkRecordList(group.getWorkRecords(), workRecordfields, report.getTable(), level + 2, config);
		}
	}
	
	private void addWorkRecordList(List workRecords, List fields, Element table, int column, IWorkReportConfiguration config) {
		// Sorts a copy, so the group's own record list keeps its order.
		List sorted = new ArrayList(workRecords);
		Collections.sort(sorted, workRecordsComparator);
		for (Iterator it = sorted.iterator(); it.hasNext();) {
			IWorkRecord workRecord = (IWorkRecord) it.next();
			Element recordRow = DOMHelper.createChildElement(table, "Row");
			ExcelHelper.addCells(column - 1, recordRow);
			for (Iterator iter = fields.iterator(); iter.hasNext();) {
				String field = (String) iter.next();
				Object value = workRecord.getValue(field);
				// Durations become numeric hour cells, date-only values become date-time cells,
				// and everything else goes through the export helper as text.
				if (value instanceof DurationTime) {
					DurationTime duration = (DurationTime)value;
					double hoursSpent = WorkInfo.getHours(duration);
					ExcelHelper.appendCell(recordRow, "sPolarionNumber1", "Number", String.valueOf(hoursSpent), null, 0);
				} else if (value instanceof DateOnly) {
					DateOnly dateOnly = (DateOnly) value;
					String dateStr = ExcelHelper.DATE_FORMAT.format(dateOnly.getDate());
					ExcelHelper.appendCell(recordRow, "sCydeviaDate", "DateTime", dateStr, null, 0);
				} else {
					String s = exportHelper.format(value);
					ExcelHelper.appendCell(recordRow, null, "String", s, null, 0);
				}
			}
			workRecord.forget();
		}
	}

	private List getWorkRecordListFields(IWorkReportConfiguration config) {
		// A mutable copy is needed for remove; user and type are dropped when a grouping already
		// shows them, with the "workRecordType" grouping mapping to the "type" field.
		List fields = new ArrayList(Arrays.asList("user", "date", "timeSpent", "type", "comment"));
		List groupings = config.getGroupings();
		if (groupings.contains("user")) {
			fields.remove("user");	
		}
		if (groupings.contains("workRecordType")) {
			fields.remove("type");
		}
		return fields;
	}
	
	private void processWorkRecord(IWorkRecord workRecord, IGroup rootGroup, Calendar realStart, Calendar realFinish) {
		Calendar calendar = createCalendar(workRecord.getDate().getDate());
		// Millis 0 means no record yet, so the first record sets both ends; later records only
		// push the start earlier or the finish later.
		if (realStart.getTimeInMillis() != 0) {
			if (calendar.before(realStart)) {
				realStart.setTime(calendar.getTime());
			}
			if (calendar.after(realFinish)) {
				realFinish.setTime(calendar.getTime());
			}
		} else {
			realStart.setTime(calendar.getTime());
			realFinish.setTime(calendar.getTime());
		}
		rootGroup.acceptWorkRecord(workRecord);
	}
	
	private boolean isValid(IWorkRecord workRecord) {
		// Unresolvable records are rejected first because their other fields are not read; after
		// that, only the first missing field among user, date and time spent is reported.
		if (workRecord.isUnresolvable()) {
			Logger.getLogger(this).error("Ignoring unresolvable work record: " + workRecord.getUri());
			return false;
		}
		String problem = null;
		if (workRecord.getUser() == null) {
			problem = "missing user";
		} else if (workRecord.getDate() == null) {
			problem = "missing date";
		} else if (workRecord.getTimeSpent() == null) {
			problem = "missing time spent";
		}
		if (problem != null) {
			Logger.getLogger(this).error("Ignoring invalid work record in work item "
					+ String.valueOf(workRecord.getWorkItem()) + ", problem: " + problem);
			return false;
		}
		return true;
	}
	
	/**
	 * Prefixes a project restriction; for example, projects A and B with field
	 * "workItem.project.id" and query "Q" give "(workItem.project.id:A OR workItem.project.id:B)
	 * AND (Q)".
	 */
	public static String addContextQuery(String query, Collection projects, String projectField) {
		// With no projects the query comes back unchanged, even when it is null.
		if (projects == null || projects.size() == 0) {
			return query;
		}
		StringBuffer buffer = new StringBuffer();
		if (projects.size() == 1) {
			IProject project = (IProject)projects.iterator().next();
			buffer.append(projectField).append(":").append(project.getId());
		} else {
			buffer.append("(");
			for (Iterator iter = projects.iterator(); iter.hasNext();) {
				IProject project = (IProject)iter.next();
				// After the opening parenthesis the buffer length is 1, so no OR is added before
				// the first project.
				if (buffer.length() > 1) {
					buffer.append(" OR ");
				}
				buffer.append(projectField).append(":").append(project.getId());
			}	
			buffer.append(")");
		}
		String result = buffer.toString();
		// A blank or null query leaves just the project clause.
		if (query != null && query.trim().length() > 0) {
			result += " AND (" + query + ")";
		}
		return result;
	}
	
	public Calendar createCalendar(Date date) {
		// Cloned so callers can change the result without touching the shared prototype.
		Calendar c = (Calendar) calendar.clone();
		if (date != null) {
			c.setTime(date);
		} else {
			// Null maps to epoch 0, the "unset" marker that processWorkRecord tests for.
			c.setTimeInMillis(0);
		}
		return c;
	}

	private void checkConfig(IWorkReportConfiguration config) {
		if (config.getPeriodStart() != null && config.getPeriodEnd() != null) {
			if (config.getPeriodStart().getTime() > config.getPeriodEnd().getTime()) {
				throw new IllegalArgumentException("period start is after period end: " + config.getPeriodStart() + " > "
						+ config.getPeriodEnd());
			}
		}
	}
	
	private static ITimeline getTimeline(String timeScale) {
		if (timeScale == null) {
			timeScale = TimeScaleFactory.getInstance().getDefaultTimeScaleId();
		}
		return TimeScaleFactory.getInstance().createTimeScale(timeScale);
	}
	
	/**
	 * Compares by date, then by user, then by type
	 */
	private Comparator workRecordsComparator = new Comparator<IWorkRecord>() {
		private Collator collator = Collator.getInstance();
		public int compare(IWorkRecord wr1, IWorkRecord wr2) {
			// Records without a date sort as time 0, so they come first.
			long time1 = wr1.getDate() != null ? wr1.getDate().getDate().getTime() : 0;
			long time2 = wr2.getDate() != null ? wr2.getDate().getDate().getTime() : 0;
			if (time1 != time2) {
				// Returns a sign instead of casting the long difference to int, which could
				// overflow and flip the order.
				return (time1 - time2) < 0 ? -1 : 1;
			}
			// Users and then types are compared by their formatted text; equal strings skip the
			// collator, and unequal ones use the default-locale collator.
			String user1 = exportHelper.format(wr1.getUser());
			String user2 = exportHelper.format(wr2.getUser());
			if (!user1.equals(user2)) {
				return collator.compare(user1, user2);
			}
			String type1 = exportHelper.format(wr1.getType());
			String type2 = exportHelper.format(wr2.getType());
			if (!type1.equals(type2)) {
				return collator.compare(type1, type2);
			}
			return 0;
		}
	};
}
