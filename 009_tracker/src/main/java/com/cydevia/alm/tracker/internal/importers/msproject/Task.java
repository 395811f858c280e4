/*
 * Wraps one Task element, exposing its scheduling and work fields and linking it into the
 * summary-task hierarchy that Project builds from outline levels. Predecessor links and extended
 * attributes are read lazily from the element and cached. The project reference lets the task turn
 * predecessor UIDs into Task objects and give extended attributes their definitions.
 * getPredecessorsRecursive gathers the links of this task and its whole subtree and returns a list
 * of tasks filtered by link type, with duplicates removed.
 */
package com.cydevia.alm.tracker.internal.importers.msproject;

import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.core.util.xml.Duration;
import com.cydevia.platform.jobs.ILogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;

public class Task extends AbstractProjectElement {

    private static final String UID = "UID";

    private static final String ID = "ID";

    private static final String IS_NULL = "IsNull";

    private static final String NAME = "Name";

    private static final String NOTES = "Notes";

    private static final String PRIORITY = "Priority";

    private static final String SUMMARY = "Summary";

    private static final String MILESTONE = "Milestone";

    private static final String FINISH = "Finish";

    private static final String WORK = "Work";

    private static final String ACTUAL_WORK = "ActualWork";

    private static final String REMAINING_WORK = "RemainingWork";

    private static final String PERCENT_WORK_COMPLETE = "PercentWorkComplete";

    private static final String OUTLINE_LEVEL = "OutlineLevel";

    private static final String PREDECESSOR_LINK = "PredecessorLink";

    private static final String CONSTRAINT_TYPE = "ConstraintType";

    private static final String CONSTRAINT_DATE = "ConstraintDate";

    public static final int CONSTRAINT_ASAP = 0;

    public static final int CONSTRAINT_ALAP = 1;

    public static final int CONSTRAINT_START_ON = 2;

    public static final int CONSTRAINT_FINISH_ON = 3;

    public static final int CONSTRAINT_START_NO_EARLIER = 4;

    public static final int CONSTRAINT_START_NO_LATER = 5;

    public static final int CONSTRAINT_FINISH_NO_EARLIER = 6;

    public static final int CONSTRAINT_FINISH_NO_LATER = 7;

    
    private static final String EXTENDED_ATTRIBUTE = "ExtendedAttribute";


    private Project project;
    /**
     * Null until getPredecessorLinks first runs; after that it holds an unmodifiable list.
     */
    private List<PredecessorLink> links = null;

    private ExtendedAttribute[] extAttrs = null;

    /**
     * Set once through setParentTask; stays null for root tasks.
     */
    private Task parentTask;
    /**
     * Filled only by each child's setParentTask, in the order Project reads tasks.
     */
    private List<Task> subtasks;

    public Task(Element taskEl, Project project, ILogger log) {
        super(taskEl, log);
        this.project = project;
        this.subtasks = new ArrayList<Task>();
    }

    @Override
    public String getUID() {
        return getValue(UID);
    }

    public int getID() {
        return getInteger(ID, 0);
    }

    public boolean isNull() {
        return getBoolean(IS_NULL, false);
    }

    public String getName() {
        return getValue(NAME);
    }

    public String getNotes() {
        return getValue(NOTES);
    }

    public Duration getWork() {
        return getDuration(WORK, Duration.ZERO);
    }

    public Duration getActualWork() {
        return getDuration(ACTUAL_WORK, Duration.ZERO);
    }

    public Duration getRemainingWork() {
        return getDuration(REMAINING_WORK, Duration.ZERO);
    }

    /**
     * @return in percent
     */
    public int getPercentWorkComplete() {
        return getInteger(PERCENT_WORK_COMPLETE, 0);
    }

    public int getOutlineLevel() {
        // Level 1 when the value is absent, so a task without OutlineLevel becomes a root task in
        // Project.
        return getInteger(OUTLINE_LEVEL, 1);
    }

    /**
     * @return priority, 500 when not given
     */
    public int getPriority() {
        return getInteger(PRIORITY, 500);
    }

    public Date getFinish() {
        return getDateTime(FINISH, null);
    }

    /**
     * @return
     * <li> {@link #CONSTRAINT_ASAP}
     * <li> {@link #CONSTRAINT_ALAP}
     * <li> {@link #CONSTRAINT_START_ON}
     * <li> {@link #CONSTRAINT_FINISH_ON}
     * <li> {@link #CONSTRAINT_START_NO_EARLIER}
     * <li> {@link #CONSTRAINT_START_NO_LATER}
     * <li> {@link #CONSTRAINT_FINISH_NO_EARLIER}
     * <li> {@link #CONSTRAINT_FINISH_NO_LATER}
     */
    public int getConstraintType() {
        return getInteger(CONSTRAINT_TYPE, 0);
    }

    public Date getConstraintDate() {
        return getDateTime(CONSTRAINT_DATE, null);
    }

    public boolean isSummary() {
    	return getBoolean(SUMMARY, false);
    }

	public boolean isMilestone() {
		return getBoolean(MILESTONE, false);
	}
    
    public List<PredecessorLink> getPredecessorLinks() {
        if (links == null) {
            List<PredecessorLink> linksCol = new LinkedList<PredecessorLink>();
            Collection linkEls = DOMHelper.getContainedElements(element, PREDECESSOR_LINK);
            for (Iterator iter = linkEls.iterator(); iter.hasNext();) {
                Element linkEl = (Element) iter.next();
                // Each link records this task's UID as its owner.
                linksCol.add(new PredecessorLink(linkEl, getUID(), log));
            }
            links = Collections.unmodifiableList(linksCol);
        }
        return links;
    }
    
	/**
	 * Depth-first: this task's own links come first, then each subtask's links in subtask order.
	 * The list is rebuilt on every call rather than cached.
	 */
	private List<PredecessorLink> getPredecessorLinksRecursive() {
		List<PredecessorLink> links = new ArrayList<PredecessorLink>();
		links.addAll(getPredecessorLinks());
		for (Task subtask : getSubtasks()) {
			links.addAll(subtask.getPredecessorLinksRecursive());
		}
		return links;
	}

	/**
	 * Each flag enables one link type, and a link matching no enabled flag is skipped. Example:
	 * with only fs set and links FS to UID 7, SS to 8 and FS to 7, the result is task 7 once.
	 */
	public List<Task> getPredecessorsRecursive(boolean ff, boolean fs, boolean sf, boolean ss) {
		List<PredecessorLink> links = getPredecessorLinksRecursive();
		List<Task> tasks = new ArrayList<Task>(links.size());
		Set<String> uids = new HashSet<String>();
		for (PredecessorLink link : links) {
			int type = link.getType();
			if ((ff && type == PredecessorLink.TYPE_FF)
					|| (fs && type == PredecessorLink.TYPE_FS)
					|| (sf && type == PredecessorLink.TYPE_SF)
					|| (ss && type == PredecessorLink.TYPE_SS)) {
				String predecessorUID = link.getPredecessorUID();
				// Removes duplicates by predecessor UID, keeping the first occurrence in the
				// recursive link order.
				if (uids.contains(predecessorUID)) {
					continue;
				}
				// The UID is recorded before the lookup, so a UID that cannot be resolved is also
				// looked up only once.
				uids.add(predecessorUID);
				Task task = project.getTask(predecessorUID);
				// UIDs missing from the project's task map, such as fake or skipped duplicate
				// tasks, are dropped silently.
				if (task != null) {
					tasks.add(task);
				}
			}
		}
		return tasks;
	}
	
    public ExtendedAttribute[] getExtendedAttributes() {
        // Built once on the first call; later calls return the same cached array.
        if (extAttrs == null) {
            Collection attrsCol = new LinkedList();
            Collection attrEls = DOMHelper.getContainedElements(element, EXTENDED_ATTRIBUTE);
            for (Iterator iter = attrEls.iterator(); iter.hasNext();) {
                Element attrEl = (Element) iter.next();
                attrsCol.add(new ExtendedAttribute(attrEl, project, log));
            }
            extAttrs = (ExtendedAttribute[]) attrsCol.toArray(new ExtendedAttribute[attrsCol
                    .size()]);
        }
        return extAttrs;
    }

    /**
     * Scans the attributes in order and returns the first whose field name matches, or null.
     * fieldName must not be null, because equals is called on it.
     */
    public ExtendedAttribute getExtendedAttribute(String fieldName) {
        ExtendedAttribute[] attrs = getExtendedAttributes();
        for (ExtendedAttribute attr : attrs) {
            if (fieldName.equals(attr.getFieldName())) {
                return attr;
            }
        }
        return null;
    }

    public boolean isFake() {
        return "0".equals(getUID());
    }

    @Override
    public String toString() {
        return "Task: " + getName() + " (UID " + getUID() + ")";
    }

    public Task getParentTask() {
        return parentTask;
    }

    public void setParentTask(Task parentTask) {
        // A task can be attached to only one parent; a second call throws.
        if (this.parentTask != null) {
            throw new IllegalStateException("parent task already set");
        }
        // Only a parent whose Summary flag is true may take children; otherwise
        // IllegalStateException is thrown.
        if (!parentTask.isSummary()) {
            throw new IllegalStateException("only summary tasks can have subtasks");
        }
        this.parentTask = parentTask;
        // Adds this task to the parent's private list directly, keeping both directions of the
        // link in step.
        parentTask.subtasks.add(this);
    }

    public List<Task> getSubtasks() {
        // A read-only view: it shows later setParentTask calls, but it cannot be changed through
        // it.
        return Collections.unmodifiableList(this.subtasks);
    }
}
