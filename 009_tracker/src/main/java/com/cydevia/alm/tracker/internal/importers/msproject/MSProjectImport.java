/*
 * Imports the tasks of a parsed project plan into a tracker project as work items, and can also
 * turn milestones into time points. start() walks the tasks in ID order. For each task it creates
 * and saves one work item, sets a field only where the item allows it, and records the names of
 * fields it could not set. Parents and predecessors are found through an ImportInfo cache keyed by
 * task UID, and a link to a predecessor that is not yet imported waits in a map until that
 * predecessor is saved. After the task loop, milestones are spread to predecessors, subtasks and
 * parents through a task-to-milestone map, and each mapped work item gets a time point. The
 * tracker service must be set before start(), and the project service before any assignee resource
 * is resolved.
 */
package com.cydevia.alm.tracker.internal.importers.msproject;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.importer.IImportCommand;
import com.cydevia.alm.tracker.internal.importer.ImportResult;
import com.cydevia.alm.tracker.model.IPlanningConstraintOpt;
import com.cydevia.alm.tracker.model.IPriorityEnumeration;
import com.cydevia.alm.tracker.model.IPriorityOpt;
import com.cydevia.alm.tracker.model.ITimePoint;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.alm.tracker.model.ITypeOpt;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.types.Currency;
import com.cydevia.core.util.types.DateOnly;
import com.cydevia.core.util.types.Text;
import com.cydevia.core.util.types.duration.DurationTime;
import com.cydevia.core.util.xml.Duration;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.jobs.ILogger;
import com.cydevia.platform.persistence.IEnumeration;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class MSProjectImport {

    /**
     * Parsed source plan, read for tasks, assignments and resources, and passed whole to
     * MSProjectHelper whenever a duration is converted.
     */
    private Project msproject;
    private ITrackerProject project;
    private MSProjectImportConfiguration cfg;
    private ILogger log;
    private IProjectService projectService;
    private ITrackerService trackerService;
    /**
     * Both enumerations are fetched once in the constructor and then used to wrap priority and
     * planning-constraint options for every work item.
     */
    private IPriorityEnumeration priorityEnum;
    private IEnumeration planningConstraintEnum;
    /**
     * False unless the setter is called before start(); while false, milestone tasks are imported
     * as ordinary work items and the milestone list stays empty.
     */
    private boolean milestonesAsTimePoints;

    /**
     * Comparator used to compare Milestones:
     * they are sorted by finish date from oldest to newest,
     * a missing finish date counts as the oldest
     */
    Comparator<Task> milestoneComparator = new Comparator<Task>() {

        // Compares finish times in milliseconds, counting a null finish as 0, and reduces the long
        // difference to -1, 0 or 1; for example, finishes at 2000 and 5000 give -3000 and so -1.
        @Override
        public int compare(Task o1, Task o2) {
            Date finishDate1 = o1.getFinish();
            long finish1 = finishDate1 != null ? finishDate1.getTime() : 0;
            Date finishDate2 = o2.getFinish();
            long finish2 = finishDate2 != null ? finishDate2.getTime() : 0;
            long diff = finish1 - finish2;
            return diff < 0 ? -1 : (diff == 0 ? 0 : 1);
        }
    };

    /**
     * Keeps the inputs and reads the project's priority enumeration and planning-constraint set
     * once; the services are not set here and must come through the setters.
     */
    public MSProjectImport(Project msproject, ITrackerProject project, MSProjectImportConfiguration config, ILogger log) throws Exception {
        this.msproject = msproject;
        this.project = project;
        this.cfg = config;
        this.log = log;
        this.priorityEnum = project.getPriorityEnum();
        this.planningConstraintEnum = project.getPlanningConstraintsSet();
    }

    public void setProjectService(IProjectService projectService) {
        this.projectService = projectService;
    }

    public void setTrackerService(ITrackerService trackerService) {
        this.trackerService = trackerService;
    }

    public void setMilestonesAsTimePoints(boolean milestonesAsTimePoints) {
        this.milestonesAsTimePoints = milestonesAsTimePoints;
    }

    /**
     * Runs one pass over all tasks and then the time-point passes. It returns OK either way, and
     * the warning message is set only when at least one field was skipped for lack of permission.
     */
    @NotNull
    public ImportResult start() throws Exception {
        boolean hasSkippedFields = false;
        Task[] tasks = msproject.getTasks();

        // sort tasks by ID, so the parent goes first
        Arrays.sort(tasks, new Comparator<Object>() {

            // Subtracting the int IDs gives ascending order; the parent lookup further down
            // expects the parent's work item to be in the cache already when a child is reached.
            @Override
            public int compare(Object o1, Object o2) {
                Task t1 = (Task) o1;
                Task t2 = (Task) o2;
                return t1.getID() - t2.getID();
            }
        });

        // Holds the work items, users and time points created so far, keyed by source UID, so that
        // later tasks and the time-point passes can find them.
        ImportInfo info = new ImportInfo();
        // Maps a predecessor UID to the links of tasks that named it before it was imported; the
        // entry is processed right after that predecessor is saved.
        Map pendingLinks = new HashMap();
        // Filled in task-ID order; it is re-sorted by finish date after the loop.
        List<Task> milestones = new ArrayList<Task>();
        for (Task task : tasks) {
            log.info("Importing task: " + task);

            // With time points enabled, a plain milestone produces no work item at all, while a
            // summary milestone is both collected here and imported.
            if (task.isMilestone() && milestonesAsTimePoints) {
                milestones.add(task);
                if (!task.isSummary()) {
                    continue;// don't import normal milestones, but import summary tasks with milestones
                }
            }

            // Fields the work item refused for this task only; they are logged at the end of the
            // iteration.
            List<String> skippedFields = new ArrayList<String>();
            IWorkItem workItem = trackerService.createWorkItem(project);

            // Cached before any field is set, so that queued links and the time-point passes can
            // reach the item by UID.
            info.putWorkItem(task.getUID(), workItem);

            // The kind string selects the type, severity, statuses, resolution and link roles from
            // the configuration.
            String taskKind = task.isSummary() ? "summary" : "normal";
            ITypeOpt type = cfg.getWorkItemType(taskKind);
            workItem.setType(type);
            setField(workItem, "title", task.getName(), skippedFields);

            if (task.getNotes() != null) {
                setField(workItem, "description", Text.plain(task.getNotes()), skippedFields);
            }

            // Priority is rescaled from the 1000-based source scale unless the configured maximum
            // is exactly 1000.
            setField(workItem, "priority", rescalePriority(task.getPriority(), cfg.getPriorityScaleMax(), workItem), skippedFields);
            setField(workItem, "severity", cfg.getSeverity(taskKind), skippedFields);

            // Work, actual work and remaining work each become a duration field only when present
            // in the task.
            Duration work = task.getWork();// estimate
            if (work != null) {
                DurationTime durationTime = MSProjectHelper.toDurationTime(work, msproject);
                setField(workItem, "initialEstimate", durationTime, skippedFields);
            }

            Duration actualWork = task.getActualWork();// timespent
            if (actualWork != null) {
                DurationTime durationTime = MSProjectHelper.toDurationTime(actualWork, msproject);
                setField(workItem, "timeSpent", durationTime, skippedFields);
            }

            Duration remainingWork = task.getRemainingWork();
            if (remainingWork != null) {
                DurationTime durationTime = MSProjectHelper.toDurationTime(remainingWork, msproject);
                setField(workItem, "remainingEstimate", durationTime, skippedFields);
            }

            // At 100 percent work complete or more, the task gets the completed status and
            // resolution; below that it gets the incomplete status and no resolution is set.
            if (task.getPercentWorkComplete() >= 100) {
                setField(workItem, "status", cfg.getCompleteStatus(taskKind), skippedFields);
                setField(workItem, "resolution", cfg.getCompleteResolution(taskKind), skippedFields);
            } else {
                setField(workItem, "status", cfg.getIncompleteStatus(taskKind), skippedFields);
            }

            // constraint type 2 maps to a start constraint, 3 to an end constraint
            IPlanningConstraintOpt constraintOption = null;
            if (task.getConstraintType() == 2) {
                constraintOption = (IPlanningConstraintOpt) planningConstraintEnum.wrapOption("start", workItem);
            }
            if (task.getConstraintType() == 3) {
                constraintOption = (IPlanningConstraintOpt) planningConstraintEnum.wrapOption("end", workItem);
            }
            // Any other constraint type leaves the option null. A phantom option or a missing
            // constraint date adds nothing and is not recorded as skipped.
            if (constraintOption != null && !constraintOption.isPhantom()) {
                Date date = task.getConstraintDate();
                if (date != null) {
                    if (workItem.can().modifyKey("planningConstraints")) {
                        workItem.addPlanningConstraint(date, constraintOption);
                    } else {
                        skippedFields.add("planningConstraints");
                    }
                }
            }

            Task parentTask = task.getParentTask();
            if (parentTask != null) {
                // The parent is looked up by UID in the cache, and the link role depends on
                // whether this task is itself a summary.
                IWorkItem parent = info.getWorkItem(parentTask.getUID());
                String roleKind = task.isSummary() ? "summary2summary" : "normal2summary";
                if (workItem.can().modifyKey("linkedWorkItems")) {
                    workItem.addLinkedItem(parent, cfg.getLinkRole(roleKind), null, false);//Summary Task is "ChildOf" parent
                } else {
                    skippedFields.add("linkedWorkItems");
                }
            }

            // A predecessor that is already imported is linked at once. Otherwise the link is
            // queued under the predecessor's UID and added from this side once that predecessor is
            // saved.
            List<PredecessorLink> links = task.getPredecessorLinks();
            for (PredecessorLink predecessorLink : links) {
                PredecessorLink link = predecessorLink;
                IWorkItem targetWorkItem = info.getWorkItem(link.getPredecessorUID());
                if (targetWorkItem == null) {
                    Collection col = (Collection) pendingLinks.get(link.getPredecessorUID());
                    if (col == null) {
                        col = new LinkedList();
                        pendingLinks.put(link.getPredecessorUID(), col);
                    }
                    col.add(link);
                } else {
                    if (workItem.can().modifyKey("linkedWorkItems")) {
                        workItem.addLinkedItem(targetWorkItem, cfg.getPredecessorLinkRole(link.getType(), taskKind), null, false);
                    } else {
                        skippedFields.add("linkedWorkItems");
                    }
                }
            }

            // Extended attributes are imported only for field names the configuration accepts; the
            // target field id is derived from the attribute's label.
            ExtendedAttribute[] extAttrs = task.getExtendedAttributes();
            for (ExtendedAttribute extAttr : extAttrs) {
                if (cfg.importCustomField(extAttr.getFieldName())) {
                    CustomValue customValue = toCustomValue(extAttr);
                    if (customValue != null) {
                        if (workItem.can().modifyKey(customValue.getFieldId())) {
                            workItem.setCustomField(customValue.getFieldId(), customValue.getValue());
                        } else {
                            skippedFields.add(customValue.getFieldId());
                        }
                    }
                }
            }

            // Configured mappings run after the extended attributes, so a mapping that targets the
            // same field id is the one that sets it last.
            for (MSProjectImportConfiguration.Mapping mapping : cfg.getMappings()) {
                CustomValue customValue = toCustomValue(mapping, task);
                if (customValue != null) {
                    if (workItem.can().modifyKey(customValue.getFieldId())) {
                        workItem.setCustomField(customValue.getFieldId(), customValue.getValue());
                    } else {
                        skippedFields.add(customValue.getFieldId());
                    }
                }
            }

            // Assignments are read for every task but used only when the configuration asks for
            // assignee references.
            List allassignments = msproject.getAssignments(task.getUID());
            if (cfg.createAssigneeUserReference()) {
                List assignments = MSProjectHelper.getAssignments(allassignments, 1, msproject);
                // Each assignment's resource is resolved through importOrGetResource, which may
                // create a user. Without permission on the assignee field, a non-empty assignment
                // list is recorded as skipped, and an empty list records nothing.
                if (!assignments.isEmpty() && workItem.can().modifyKey("assignee")) {
                    for (Iterator iter = assignments.iterator(); iter.hasNext();) {
                        Assignment assignment = (Assignment) iter.next();
                        String resourceUID = assignment.getResourceUID();
                        Resource resource = msproject.getResource(resourceUID);
                        IUser assignee = importOrGetResource(resource, info);
                        workItem.addAssignee(assignee);
                    }
                } else if (!assignments.isEmpty()) {
                    skippedFields.add("assignee");
                }
            }

            // Saved before the queued links are processed; each waiting work item is saved again
            // after its link to this item is added.
            workItem.save();

            Collection col = (Collection) pendingLinks.get(task.getUID());
            if (col != null) {
                for (Iterator iter = col.iterator(); iter.hasNext();) {
                    PredecessorLink predecessorLink = (PredecessorLink) iter.next();
                    // The waiting item is always in the cache, because its link was queued while
                    // that item was being imported; its own task kind picks the link role.
                    IWorkItem waitingWorkItem = info.getWorkItem(predecessorLink.getTaskUID());
                    Task waitingTask = msproject.getTask(predecessorLink.getTaskUID());
                    String waitingTaskKind = waitingTask.isSummary() ? "summary" : "normal";
                    waitingWorkItem.addLinkedItem(workItem, cfg.getPredecessorLinkRole(predecessorLink.getType(), waitingTaskKind), null, false);
                    waitingWorkItem.save();
                }
            }

            log.info(" - " + task + " imported as work item: " + workItem.getId());

            hasSkippedFields = hasSkippedFields || logSkippedFields(skippedFields);
        }

        // Keys are task UIDs and values are milestone UIDs. The passes below fill the map, and an
        // earlier entry is kept unless a pass overwrites it.
        Map<String, String> tasksToMilestones = new HashMap<String, String>();// Map<TaskUID, MilestoneUID>

        // process milestones in by-finish order
        Collections.sort(milestones, milestoneComparator);

        // Predecessors that are already claimed are skipped, so a task that precedes several
        // milestones keeps the one that finishes first; for example, with milestones finishing at
        // 10 and 20 it maps to the one at 10.
        for (Task milestone : milestones) {
            assignTimePointToPredecessors(milestone, milestone.getUID(), tasksToMilestones);
        }

        // then let summary milestones claim their own subtasks
        for (Task milestone : milestones) {
            if (milestone.isSummary()) {
                // milestone is also assigned to summary task on its own, now go down the hierarchy of its subtasks
                tasksToMilestones.put(milestone.getUID(), milestone.getUID());
                // overwrite assignment to point to milestone itself, not the one
                // assigned by assignTimePointToPredecessors()
                assignTimePointToSubtasks(milestone, milestone.getUID(), true, tasksToMilestones);
            }
        }

        // Bottom-up pass from each root. A parent whose subtasks are all milestones or already
        // mapped is mapped to the latest of those milestones, replacing any entry it had.
        Task[] rootTasks = msproject.getRootTasks();
        for (Task rootTask : rootTasks) {
            assignTimePointsFromSubtasks(rootTask, tasksToMilestones);
        }

        // Each mapped task's work item gets the milestone's time point, which is created on first
        // use; the item is saved even when the timePoint field was skipped.
        for (Map.Entry<String, String> entry : tasksToMilestones.entrySet()) {
            String taskUID = entry.getKey();
            String milestoneUID = entry.getValue();

            IWorkItem workItem = info.getWorkItem(taskUID);
            ITimePoint timePoint = importOrGetTimePoint(msproject.getTask(milestoneUID), info);
            List<String> skippedFields = new ArrayList<String>();

            setField(workItem, "timePoint", timePoint, skippedFields);

            workItem.save();
            hasSkippedFields = hasSkippedFields || logSkippedFields(skippedFields);
        }

        if (hasSkippedFields) {
            return new ImportResult(IImportCommand.IImportResult.Status.OK, Localization.getString("dialog.roundtrip.importWarning"));
        }
        return new ImportResult(IImportCommand.IImportResult.Status.OK, null);
    }

    /**
     * Walks the predecessors depth first and claims each non-milestone predecessor that is not yet
     * mapped, together with its subtasks, for the given milestone. A predecessor that is already
     * mapped ends the walk on that branch, so no task is visited twice.
     */
    private void assignTimePointToPredecessors(Task task, String milestoneUID, Map<String, String> tasksToMilestones) {
        List<Task> predecessors = task.getPredecessorsRecursive(true, true, false, false);
        for (Task predecessor : predecessors) {
            if (!predecessor.isMilestone() && !tasksToMilestones.containsKey(predecessor.getUID())) {
                tasksToMilestones.put(predecessor.getUID(), milestoneUID);
                assignTimePointToSubtasks(predecessor, milestoneUID, false, tasksToMilestones);//if summary task contains multiple milestones - the first processed one wins
                assignTimePointToPredecessors(predecessor, milestoneUID, tasksToMilestones);//continue with the predecessors of the predecessor
            }
        }
    }

    /**
     * Sets the field only if the work item allows that key to be modified; otherwise the name is
     * added to skippedFields and the item is left unchanged.
     */
    private void setField(@NotNull IWorkItem workItem, @NotNull String field, @NotNull Object value, @NotNull List<String> skippedFields) {
        if (workItem.can().modifyKey(field)) {
            workItem.setValue(field, value);
        } else {
            skippedFields.add(field);
        }
    }

    /**
     * Joins the names, each followed by a space, so [status, priority] logs "Skipped fields:
     * status priority ". Returns whether anything was skipped.
     */
    private boolean logSkippedFields(@NotNull List<String> skippedFields) {
        if (!skippedFields.isEmpty()) {
            StringBuilder fields = new StringBuilder();
            for (String field : skippedFields) {
                fields.append(field);
                fields.append(" ");
            }
            log.info("Skipped fields: " + fields);
            return true;
        }
        return false;
    }

    /**
     * 
     * @param task assign to subtasks
     * @param milestoneUID uid of the milestone
     * @param overwrite whether existing assignments of subtasks are replaced
     * @param tasksToMilestones map of task UIDs to milestone UIDs to fill
     */
    private void assignTimePointToSubtasks(Task task, String milestoneUID, boolean overwrite, Map<String, String> tasksToMilestones) {
        // Milestone subtasks are neither mapped nor descended into. Without overwrite, a subtask
        // that is already mapped also stops the descent, so its own subtree keeps its entries.
        List<Task> subtasks = task.getSubtasks();
        for (Task subtask : subtasks) {
            if (!subtask.isMilestone()) {
                if (!tasksToMilestones.containsKey(subtask.getUID()) || overwrite) {
                    tasksToMilestones.put(subtask.getUID(), milestoneUID);
                    assignTimePointToSubtasks(subtask, milestoneUID, overwrite, tasksToMilestones);
                }
            }
        }
    }

    /**
     * Recurses first, so each subtask's entry is settled before the parent checks it. For example,
     * subtasks mapped to milestones finishing at 10 and 20 map the parent to the one at 20, but if
     * one subtask has no entry the parent is left as it was. A task without subtasks is never
     * changed here.
     */
    private void assignTimePointsFromSubtasks(Task task, Map<String, String> tasksToMilestones) {
        List<Task> subtasks = task.getSubtasks();
        boolean allHaveTimePoint = true;
        Set<String> milestoneUIDs = new HashSet<String>();
        for (Task subtask : subtasks) {
            assignTimePointsFromSubtasks(subtask, tasksToMilestones);
            if (subtask.isMilestone()) {
                milestoneUIDs.add(subtask.getUID());
            } else if (tasksToMilestones.containsKey(subtask.getUID())) {
                milestoneUIDs.add(tasksToMilestones.get(subtask.getUID()));
            } else {
                allHaveTimePoint = false;
            }
        }
        if (allHaveTimePoint && !milestoneUIDs.isEmpty()) {
            List<Task> milestones = new ArrayList<Task>(milestoneUIDs.size());
            for (String uid : milestoneUIDs) {
                milestones.add(msproject.getTask(uid));
            }
            Collections.sort(milestones, milestoneComparator);
            // After the ascending sort by finish, the last element is the milestone that finishes
            // latest.
            Task milestone = milestones.get(milestones.size() - 1);
            tasksToMilestones.put(task.getUID(), milestone.getUID());
        }
    }

    /**
     * Resolves a resource to a user in a fixed order: the per-import cache, then an email search,
     * then an id derived from the email or name, which is reused, rejected or created according to
     * the configuration.
     */
    private IUser importOrGetResource(Resource resource, ImportInfo info) throws Exception {
        IUser user = info.getUser(resource.getUID());
        if (user != null) {
            return user;
        }

        String email = resource.getEmailAddress();
        if (email != null && cfg.searchUsersByEmail()) {
            List foundUsers = projectService.searchUsers("email:" + email);
            if (!foundUsers.isEmpty()) {
                user = (IUser) foundUsers.get(0);
                info.putUser(resource.getUID(), user);
                log.warn(" - resource " + resource + " not imported, existing user found by email: " + user.getId());
                return user;
            }
        }

        String userId = null;
        if (email != null && cfg.consultEmailForUserId()) {
            // The part before '@' becomes the id; when '@' is at index 0 or absent, userId stays
            // null and the resource name is used instead.
            int idx = email.indexOf('@');
            if (idx > 0) {
                userId = email.substring(0, idx);
            }
        }
        if (userId == null) {
            userId = resource.getName();
        }

        userId = normalizeId(userId, cfg.getReplaceChar());
        // An id that already exists is either reused, when searching by id is enabled, or aborts
        // the whole import with an exception.
        List foundUsers = projectService.searchUsers("id:" + userId);
        if (!foundUsers.isEmpty()) {
            if (cfg.searchUsersById()) {
                user = (IUser) foundUsers.get(0);
                info.putUser(resource.getUID(), user);
                log.warn(" - resource " + resource + " not imported, existing user found by id: " + user.getId());
                return user;
            } else {
                throw new Exception("Cannot import resource " + resource + ", id already exists: " + userId);
            }
        }

        // Without user creation, getUser is asked for the derived id, and whatever it returns is
        // cached and assigned.
        if (cfg.createUsers()) {
            user = projectService.createUser(userId);
            user.setName(resource.getName());
            user.setEmail(resource.getEmailAddress());
            if (resource.getNotes() != null) {
                user.setDescription(Text.plain(resource.getNotes()));
            }
            user.save();
            log.info(" - resource " + resource + " imported as user " + userId);
        } else {
            user = projectService.getUser(userId);
            log.info(" - resource " + resource + " is referenced as user " + userId);
        }
        info.putUser(resource.getUID(), user);
        return user;
    }

    /**
     * Time points are cached per milestone UID, so all tasks mapped to one milestone share one
     * time point.
     */
    private ITimePoint importOrGetTimePoint(Task milestone, ImportInfo info) throws Exception {
        ITimePoint timePoint = info.getTimePoint(milestone.getUID());
        if (timePoint != null) {
            return timePoint;
        }

        String timePointId = milestone.getName();
        timePointId = normalizeId(timePointId, cfg.getReplaceChar());

        // Only the calendar day of the milestone's finish is kept.
        DateOnly date = new DateOnly(milestone.getFinish());

        ITimePoint tp = project.getTimePoint(timePointId);
        // An existing id is reused only when both the date and the name match. Otherwise suffixes
        // are tried from _2 upward, so a taken "Beta" leads to "Beta_2", then "Beta_3", until an
        // id resolves to nothing.
        if (!tp.isUnresolvable()) {
            if (date.equals(tp.getTime()) && ObjectUtils.equalsWithNull(milestone.getName(), tp.getName())) {
                timePoint = tp;
                log.warn("Milestone " + milestone + " not imported, existing timepoint found with the same id, name and date: " + timePoint.getId());
                
            } else {
                int i = 1;
                while (true) {
                    i++;
                    String newId = timePointId + "_" + i;
                    tp = project.getTimePoint(newId);
                    if (tp.isUnresolvable()) {
                        timePointId = newId;
                        break;
                    }
                }
            }
        }
        
        // timePoint is still null here either when no time point had the id or after a free
        // suffixed id was found.
        if (timePoint == null) {
            timePoint = project.createTimePoint(timePointId, date);
            timePoint.setName(milestone.getName());
            timePoint.save();
            log.info("Milestone " + milestone + " imported as timepoint " + timePoint.getId());
        }
        
        info.putTimePoint(milestone.getUID(), timePoint);

        return timePoint;
    }

    /**
     * Pairs a target field id with the value to store in it.
     */
    private static class CustomValue {

        private String fieldId;
        private Object value;

        public CustomValue(String fieldId, Object value) {
            this.fieldId = fieldId;
            this.value = value;
        }

        public String getFieldId() {
            return fieldId;
        }

        public Object getValue() {
            return value;
        }
    }

    /**
     * Converts a Cost value to Currency through its string form and a Duration value to
     * DurationTime; any other value passes through. A null value is kept, so the field is then set
     * to null.
     */
    private CustomValue toCustomValue(ExtendedAttribute extAttr) {
        String origType = extAttr.getType();
        Object value = extAttr.getValue();

        if (value != null) {
            if ("Cost".equals(origType)) {
                value = new Currency(new BigDecimal(value.toString()));
            }

            if ("Duration".equals(origType)) {
                value = MSProjectHelper.toDurationTime((Duration) value, msproject);
            }
        }

        // The label falls back from alias to field name to field ID, and it is normalized with '_'
        // as the replacement.
        String label = extAttr.getAlias();
        if (label == null) {
            label = extAttr.getFieldName();
        }
        if (label == null) {//custom property, not created from a column?
            label = extAttr.getFieldID();
        }
        String id = normalizeId(label, null);
        return new CustomValue(id, value);
    }

    /**
     * A custom source ignores the mapping's target name and takes the field id from the
     * attribute's label. A standard source with no value returns null, so nothing is set.
     */
    private CustomValue toCustomValue(MSProjectImportConfiguration.Mapping mapping, Task task) {
        String sourceName = mapping.getSourceFieldName();
        if (mapping.isSourceFieldCustom()) {

            ExtendedAttribute attr = task.getExtendedAttribute(sourceName);
            if (attr == null) {
                return null;
            }
            return toCustomValue(attr);

        } else {
            Object value = task.getValue(sourceName);
            if (value == null) {
                return null;
            }
            return new CustomValue(mapping.getTargetFieldName(), value);
        }
    }

    /**
     * Normalizes an input string to be a valid ID in POL
     * 
     * @param id the input string
     * @param replaceChar the char to replace '-' if it is the first char of
     * input or invalid characters found in input (can be null)
     * @return the ID
     */
    private String normalizeId(String id, String replaceChar) {
        // The replacement is cleaned first, so invalid characters in replaceChar become '_'.
        // Example with null: "-my task" becomes "_my task" and then "_my_task"; a '-' after the
        // first character is kept.
        String replacement = (replaceChar != null) ? replaceNonIdChars(replaceChar, "_") : "_";
        if (id.startsWith("-")) {
            id = replacement + id.substring(1, id.length());
        }
        id = replaceNonIdChars(id, replacement);

        return id;
    }

    /**
     * Each character outside the listed set is replaced one for one, so with a one-character
     * replacement the length stays the same.
     */
    private String replaceNonIdChars(String s, String replacement) {
        // valid id chars: alphanumeric, '@', '_', '-', '.'
        return s.replaceAll("[^A-Za-z0-9@_\\-\\.]", replacement);
    }

    /**
     * Scales a value from the 1000-based scale to scaleMax. Example: 500 with scaleMax 5 gives
     * 2.5, times 100 rounds to 250, and integer division by 100 yields 2.
     */
    private IPriorityOpt rescalePriority(int priority, int scaleMax, IWorkItem wi) {
        if (scaleMax == 1000) {
            return priorityEnum.wrapOption(priority, wi);
        }
        float priorityValue = priority / 1000f * scaleMax;
        return priorityEnum.wrapOption(Math.round(priorityValue * 100) / 100, wi);
    }

    /**
     * Caches for one import, keyed by source UID; work items are kept in lists, and a lookup
     * returns the first item stored under the UID.
     */
    private class ImportInfo {

        private Map<String, List<IWorkItem>> workItems = new HashMap<String, List<IWorkItem>>();
        private Map<String, IUser> users = new HashMap<String, IUser>();
        private Map<String, ITimePoint> timePoints = new HashMap<String, ITimePoint>();

        public IWorkItem getWorkItem(String uid) {
            List<IWorkItem> list = workItems.get(uid);
            if (list != null) {
                return list.get(0);
            }
            return null;
        }

        public void putWorkItem(String uid, IWorkItem workItem) {
            List<IWorkItem> list = workItems.get(uid);
            if (list == null) {
                list = new LinkedList<IWorkItem>();
                workItems.put(uid, list);
            }
            list.add(workItem);
        }

        public IUser getUser(String uid) {
            return users.get(uid);
        }

        public void putUser(String uid, IUser user) {
            users.put(uid, user);
        }

        public ITimePoint getTimePoint(String uid) {
            return timePoints.get(uid);
        }

        public void putTimePoint(String uid, ITimePoint timePoint) {
            timePoints.put(uid, timePoint);
        }
    }
}
