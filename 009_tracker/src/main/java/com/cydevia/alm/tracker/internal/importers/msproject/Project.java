/*
 * Parses the root Project element of a Microsoft Project XML document into tasks, resources,
 * assignments and extended-attribute definitions, each indexed by UID or field ID. Tasks are read
 * eagerly in the constructor, which also rebuilds the summary-task hierarchy from outline levels
 * using the inner Outline stack. The other collections are built lazily on first access and cached
 * in fields. Entries with UID "0" are dropped, and duplicate UIDs or field IDs are logged and
 * skipped, so the first occurrence wins. Tasks keep a reference back to this project so they can
 * resolve predecessors and attribute definitions through it.
 */
package com.cydevia.alm.tracker.internal.importers.msproject;

import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.platform.jobs.ILogger;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Microsoft Project file.
 */
public class Project extends AbstractProjectElement {

    /**
     * Integer value
     */
    public static final String TYPE_INTEGER = "integer";

    /**
     * String value
     */
    public static final String TYPE_STRING = "string";

    /**
     * Floating-point value
     */
    public static final String TYPE_DECIMAL = "decimal";

    /**
     * Currency value
     */
    public static final String TYPE_FLOAT = "float";

    /**
     * Time span
     */
    public static final String TYPE_DURATION = "duration";

    /**
     * Date time
     */
    public static final String TYPE_DATE_TIME = "dateTime";

    /**
     * Boolean value
     */
    public static final String TYPE_BOOLEAN = "boolean";


    private static final String PROJECT = "Project";

    private static final String TASKS = "Tasks";

    private static final String TASK = "Task";

    private static final String RESOURCES = "Resources";

    private static final String RESOURCE = "Resource";

    private static final String ASSIGNMENTS = "Assignments";

    private static final String ASSIGNMENT = "Assignment";

    private static final String MINUTES_PER_DAY = "MinutesPerDay";

    private static final String DAYS_PER_MONTH = "DaysPerMonth";

    private static final String EXTENDED_ATTRIBUTES = "ExtendedAttributes";

    private static final String EXTENDED_ATTRIBUTE = "ExtendedAttribute";


    /**
     * Tasks in document order, with fake, IsNull and duplicate tasks left out; set once by
     * readTasks.
     */
    private Task[] tasks = null;

    /**
     * Tasks whose outline level is not above 1, i.e. those without a parent, in document order.
     */
    private Task[] rootTasks;

    private Resource[] resources = null;

    private Assignment[] assignments = null;

    /**
     * Task UID to Task; also used to detect duplicate UIDs while tasks are read.
     */
    private Map tasksMap;

    private Map resourcesMap;

    /**
     * Task UID to a list of that task's assignments in document order; filled by readAssignments.
     */
    private Map assignmentsMap;

    /**
     * FieldID to ExtendedAttributeInfo, built on the first getExtendedAttrInfo call; null means
     * the definitions have not been read yet.
     */
    private Map extAttrMap = null;

    public Project(Element projectEl, ILogger log) throws Exception {
        super(projectEl, log);

        String rootTag = projectEl.getTagName();
        // Fails before any parsing when the element is not a Project root.
        if (!PROJECT.equals(rootTag)) {
            throw new Exception("Invalid root element: expected=" + PROJECT + ", actual="
                    + rootTag);
        }

        // Tasks are read here, so getTasks, getRootTasks and getTask can rely on the arrays and
        // map being filled.
        readTasks();
    }

    @Override
    protected String getUID() {
        return "none";
    }

    private void readTasks() throws Exception {
        tasksMap = new HashMap();
        List<Task> tasksList = new LinkedList<Task>();
        List<Task> rootTasksList = new LinkedList<Task>();

        Element tasksEl = DOMHelper.getContainedElement(element, TASKS);
        if (tasksEl != null) {
            List taskEls = DOMHelper.getContainedElements(tasksEl, TASK);

            Outline outline = new Outline();
            for (Iterator iter = taskEls.iterator(); iter.hasNext();) {
                Element taskEl = (Element) iter.next();

                Task task = new Task(taskEl, this, log);
                // Fake (UID "0") and IsNull tasks stay out of the map, the lists and the outline,
                // so they can never become parents.
                if (!task.isFake() && !task.isNull()) {
                    // A duplicate is skipped before the outline is updated, so it never replaces
                    // the first task with that UID as a parent candidate.
                    if (tasksMap.containsKey(task.getUID())) {
                        log.error("Multiple tasks exist with UID: " + task.getUID());
                        continue;
                    }
                    // Example: after A (level 1) and B (level 2), a level-3 task gets B as parent.
                    // A level-4 task coming directly after A finds no level-3 entry, so getParent
                    // returns null and the whole read fails.
                    if (task.getOutlineLevel() > 1) {
                        Task parent = outline.getParent(task.getOutlineLevel());
                        if (parent == null) {
                            throw new Exception("Invalid outline level of task: UID="
                                    + task.getUID() + ", level=" + task.getOutlineLevel());
                        }
                        // setParentTask throws IllegalStateException when the parent is not marked
                        // as a summary task, which also aborts the read.
                        task.setParentTask(parent);
                    } else {
                        rootTasksList.add(task);
                    }
                    tasksList.add(task);
                    tasksMap.put(task.getUID(), task);

                    // Must run after the parent lookup: it makes this task the current entry at
                    // its level and drops deeper entries, so later siblings and children resolve
                    // against it.
                    outline.setLevel(task.getOutlineLevel(), task);
                }
            }
        }
        tasks = tasksList.toArray(new Task[tasksList.size()]);
        rootTasks = rootTasksList.toArray(new Task[rootTasksList.size()]);
    }

    public Task[] getTasks() {
        return tasks;
    }

    public Task[] getRootTasks() {
        return rootTasks;
    }

    public Task getTask(String uid) {
        return (Task) tasksMap.get(uid);
    }

    /**
     * Builds resources and resourcesMap on first use; a non-null resources array marks the cache
     * as filled, so later calls do nothing.
     */
    private void readResources() {
        if (resources == null) {
            resourcesMap = new HashMap();
            List resourcesList = new LinkedList();
            Element resourcesEl = DOMHelper.getContainedElement(element, RESOURCES);
            if (resourcesEl != null) {
                List resourceEls = DOMHelper.getContainedElements(resourcesEl, RESOURCE);
                for (Iterator iter = resourceEls.iterator(); iter.hasNext();) {
                    Element resourceEl = (Element) iter.next();
                    Resource resource = new Resource(resourceEl, log);
                    // Resources with UID "0" are dropped, and a repeated UID is logged and
                    // skipped, keeping the first.
                    if (!resource.isFake()) {
                        if (resourcesMap.containsKey(resource.getUID())) {
                            log.error("Multiple resources exist with UID: " + resource.getUID());
                            continue;
                        }
                        resourcesList.add(resource);
                        resourcesMap.put(resource.getUID(), resource);
                    }
                }
            }
            resources = (Resource[]) resourcesList.toArray(new Resource[resourcesList.size()]);
        }
    }

    public Resource[] getResources() {
        readResources();
        return resources;
    }

    public Resource getResource(String uid) {
        readResources();
        // Returns null for an unknown UID.
        return (Resource) resourcesMap.get(uid);
    }

    /**
     * Unlike tasks and resources, assignments are not checked for duplicate UIDs. Every non-fake
     * assignment is kept and grouped under its task UID.
     */
    private void readAssignments() {
        if (assignments == null) {
            assignmentsMap = new HashMap();
            Collection assignmentsCol = new LinkedList();
            Element assignmentsEl = DOMHelper.getContainedElement(element, ASSIGNMENTS);
            if (assignmentsEl != null) {
                List assignmentEls = DOMHelper.getContainedElements(assignmentsEl, ASSIGNMENT);
                for (Iterator iter = assignmentEls.iterator(); iter.hasNext();) {
                    Element assignmentEl = (Element) iter.next();
                    Assignment assignment = new Assignment(assignmentEl, log);
                    if (!assignment.isFake()) {
                        assignmentsCol.add(assignment);

                        List taskAssList = (List) assignmentsMap.get(assignment.getTaskUID());
                        if (taskAssList == null) {
                            taskAssList = new LinkedList();
                            assignmentsMap.put(assignment.getTaskUID(), taskAssList);
                        }
                        taskAssList.add(assignment);
                    }
                }
            }
            assignments = (Assignment[]) assignmentsCol.toArray(new Assignment[assignmentsCol
                    .size()]);
        }
    }

    public Assignment[] getAssignments() {
        readAssignments();
        return assignments;
    }

    public List getAssignments(String taskUID) {
        readAssignments();
        List result = (List) assignmentsMap.get(taskUID);
        // With no assignments the shared immutable empty list comes back; otherwise the result is
        // the cached list itself.
        return result != null ? result : Collections.EMPTY_LIST;
    }

    public ExtendedAttributeInfo getExtendedAttrInfo(String fieldID) {
        if (extAttrMap == null) {
            extAttrMap = new HashMap();
            Element attrsEl = DOMHelper.getContainedElement(element, EXTENDED_ATTRIBUTES);
            if (attrsEl != null) {
                List attrEls = DOMHelper.getContainedElements(attrsEl, EXTENDED_ATTRIBUTE);
                for (Iterator iter = attrEls.iterator(); iter.hasNext();) {
                    Element attrEl = (Element) iter.next();
                    ExtendedAttributeInfo info = new ExtendedAttributeInfo(attrEl, log);
                    // A repeated FieldID is logged and skipped, keeping the first definition.
                    if (extAttrMap.get(info.getFieldID()) != null) {
                        log.error("Multiple extended attributes exist with FieldID: "
                                + info.getFieldID());
                        continue;
                    }
                    extAttrMap.put(info.getFieldID(), info);
                }
            }
        }
        // Null when no definition has this field ID.
        return (ExtendedAttributeInfo) extAttrMap.get(fieldID);
    }

    public int getMinutesPerDay() {
        // 8 * 60 = 480 minutes, i.e. an 8-hour day, is the fallback when the project gives no
        // value.
        return getInteger(MINUTES_PER_DAY, 8 * 60);
    }

    public int getDaysPerMonth() {
        return getInteger(DAYS_PER_MONTH, 20);
    }



    /**
     * Stack of the most recent task at each outline level: index level-1 holds the last task seen
     * at that level, so the parent of a level-n task sits at index n-2.
     */
    private class Outline {
        private List levels = new LinkedList();

        public Task getParent(int level) {
            if (level <= 1) {
                throw new IllegalArgumentException(
                        "sublevel is not greater that 1: " + level);
            }
            // Fewer than level-1 entries means no task is recorded at the level directly above.
            if (levels.size() < level - 1) {
                return null;
            }
            return (Task) levels.get(level - 2);
        }

        public void setLevel(int level, Task task) {
            if (level <= 0) {
                throw new IllegalArgumentException("level is not positive: " + level);
            }
            if (levels.size() < level - 1) { // we're odd a level
                throw new IllegalStateException(
                        "Invalid level setting: level=" + level + ", levels size="
                                + levels.size());
            }
            // Setting the same or a shallower level: with entries [A,B,C], setting D at level 2
            // replaces B at index 1 and then removes C, giving [A,D].
            if (levels.size() != level - 1) {
                levels.set(level - 1, task);
                // remove all old levels
                for (int i = levels.size() - 1; i >= level; i--) {
                    levels.remove(i);
                }
            } else {
                // The size equals level-1 here, so stepping one level deeper appends the task.
                levels.add(task);
            }
        }
    }

}
