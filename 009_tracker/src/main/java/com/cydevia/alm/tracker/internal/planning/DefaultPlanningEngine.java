package com.cydevia.alm.tracker.internal.planning;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Plans the activities of a plan from now on: activities in dependency or containment cycles are
 * reported and taken out of the plan; every activity without subactivities is then put into the
 * free working time of its owner, after the activities it depends on (also through its parents),
 * in the order of {@link PlanningComparator}; a parent spans its subactivities.
 */
@SuppressWarnings({"unchecked","rawtypes"})
public class DefaultPlanningEngine implements IPlanningEngine {

    private IProblemCatcher problemCatcher;

    private IPlanningEngineConfig config;

    private WorkingTimeUtils utils = WorkingTimeUtils.getInstance();

    /** Occupied time of each owner; activities without an owner share none. */
    private Map<IResource, IntervalCollection> occupied;

    /** Activities planned so far, with the leaves already placed. */
    private Set<IActivity> planned;

    private long planStart;

    @Override
    public void setProblemCatcher(IProblemCatcher problemCatcher) {
        this.problemCatcher = problemCatcher;
    }

    @Override
    public IProblemCatcher getProblemCatcher() {
        return problemCatcher;
    }

    @Override
    public void doPlanning(IPlan plan) throws PlanningException {
        // These fields hold the state of one run and are reset on every call, so calls must not
        // run at the same time.
        config = PlanningConfig.getDefault();
        config.clearCache();
        occupied = new HashMap<IResource, IntervalCollection>();
        planned = new HashSet<IActivity>();

        // Planning starts now, rounded up to the configured accuracy.
        long accuracy = config.getTimeAccuracy();
        planStart = System.currentTimeMillis();
        if (accuracy > 0) {
            // Rounds up to a multiple of the accuracy: with accuracy 60000 and now 125000, the
            // start is 180000. Exact multiples stay as they are, and an accuracy of zero or less
            // means no rounding.
            planStart = (planStart + accuracy - 1) / accuracy * accuracy;
        }
        plan.setPlannedStart(planStart);

        // Cycles are removed before anything is planned. Otherwise planActivity would read a
        // dependency's finish before that dependency was placed.
        removeCycles(plan, true);
        removeCycles(plan, false);

        List<IActivity> leaves = new ArrayList<IActivity>();
        for (Iterator iter = plan.getActivities().iterator(); iter.hasNext();) {
            IActivity activity = (IActivity) iter.next();
            if (activity.getSubactivities().isEmpty()) {
                leaves.add(activity);
            }
        }
        // Leaves are sorted once. A dependency is still placed first, when its dependant needs it,
        // even if it sorts later.
        Collections.sort(leaves, new PlanningComparator(config.isDueDatePlanning()));
        for (IActivity leaf : leaves) {
            planActivity(leaf);
        }

        // Roots are planned after the leaves, so each parent spans leaves that are already placed.
        // An empty plan finishes at its start.
        long finish = planStart;
        for (Iterator iter = plan.getRootActivities().iterator(); iter.hasNext();) {
            IActivity root = (IActivity) iter.next();
            planActivity(root);
            finish = Math.max(finish, root.getPlannedFinish());
        }
        plan.setPlannedFinish(finish);
    }

    /**
     * The default engine knows one planning algorithm; it runs when none or no other is asked for.
     */
    @Override
    public void doPlanning(IPlan plan, Collection planningAlgorithms) throws PlanningException {
        // The algorithms asked for are ignored.
        doPlanning(plan);
    }

    /**
     * Finds cycles along subactivities (containment) or dependencies, reports each and takes its
     * activities out of the plan.
     */
    private void removeCycles(IPlan plan, boolean containment) throws PlanningException {
        Set<IActivity> done = new HashSet<IActivity>();
        // Iterates over a copy, as blacklisting takes activities out of the plan.
        for (Iterator iter = new ArrayList(plan.getActivities()).iterator(); iter.hasNext();) {
            IActivity activity = (IActivity) iter.next();
            List<IActivity> cycle;
            // Searched again after each report, as one activity may lie on several cycles.
            while ((cycle = findCycle(activity, containment, new ArrayList<IActivity>(), done)) != null) {
                report(new PlanningProblem(containment ? IPlanningProblem.PROBLEM_CONTAINMENT_CYCLE : IPlanningProblem.PROBLEM_DEPENDENCY_CYCLE, cycle));
                for (IActivity member : cycle) {
                    plan.blacklistActivity(member);
                }
            }
        }
    }

    private List<IActivity> findCycle(IActivity activity, boolean containment, List<IActivity> path, Set<IActivity> done) {
        // The cycle is the path from the first visit onwards: path [A, B, C] reaching B again
        // gives [B, C].
        int index = path.indexOf(activity);
        if (index >= 0) {
            return new ArrayList<IActivity>(path.subList(index, path.size()));
        }
        // Activities already fully explored without a cycle are not walked again within this mode.
        if (done.contains(activity)) {
            return null;
        }
        path.add(activity);
        Collection next = containment ? activity.getSubactivities() : activity.getDependencies();
        for (Iterator iter = new ArrayList(next).iterator(); iter.hasNext();) {
            List<IActivity> cycle = findCycle((IActivity) iter.next(), containment, path, done);
            if (cycle != null) {
                return cycle;
            }
        }
        // An activity is marked done only when none of its successors led to a cycle.
        path.remove(path.size() - 1);
        done.add(activity);
        return null;
    }

    /**
     * Plans the activity (a parent through its subactivities) once, its dependencies first.
     */
    private void planActivity(IActivity activity) throws PlanningException {
        // Marked before the subactivities and dependencies, so a shared dependency is placed only
        // once and recursion always ends.
        if (!planned.add(activity)) {
            return;
        }
        Collection subactivities = activity.getSubactivities();
        if (!subactivities.isEmpty()) {
            // A parent spans its subactivities: subs at 10–20 and 15–30 give 10–30.
            long start = Long.MAX_VALUE;
            long finish = Long.MIN_VALUE;
            for (Iterator iter = subactivities.iterator(); iter.hasNext();) {
                IActivity sub = (IActivity) iter.next();
                planActivity(sub);
                start = Math.min(start, sub.getPlannedStart());
                finish = Math.max(finish, sub.getPlannedFinish());
            }
            activity.setPlannedStart(start);
            activity.setPlannedFinish(finish);
            return;
        }

        long earliest = earliestStart(activity, new HashSet<IActivity>());
        IResource owner = activity.getOwner();
        IWorkingTimeDefinition wtd = config.getWorkingTimeDefinition(owner);
        // Unowned activities get a fresh, unstored collection each time, so they never overlap
        // each other.
        IntervalCollection icol = owner != null ? occupied.get(owner) : null;
        if (icol == null) {
            icol = new IntervalCollection(planStart);
            if (owner != null) {
                occupied.put(owner, icol);
            }
        }
        long size = activity.getEstimate(config.getOneDayLength());

        long finishConstraint = activity.getFinishDate();
        // Used only without a start constraint. The start is counted back from the finish, and
        // overlaps are reported but kept.
        if (finishConstraint != 0 && activity.getStartDate() == 0) {
            // A finish constraint fixes the activity to the working time before it, whatever else
            // the owner does then.
            long start = utils.calculateStart(finishConstraint, size, wtd);
            occupy(activity, icol, start, finishConstraint);
            activity.setPlannedStart(start);
            activity.setPlannedFinish(finishConstraint);
            return;
        }

        IntervalCollection.Slot[] slots = utils.findSlots(earliest, size, icol, activity.isSplitable(), wtd);
        // No working time was found: the activity takes zero length at its earliest start and
        // occupies nothing.
        if (slots.length == 0) {
            activity.setPlannedStart(earliest);
            activity.setPlannedFinish(earliest);
            return;
        }
        for (IntervalCollection.Slot slot : slots) {
            occupy(activity, icol, slot.start, slot.finish);
        }
        // A split activity runs from its first slot to its last; the gaps between them stay free
        // for others.
        activity.setPlannedStart(slots[0].start);
        activity.setPlannedFinish(slots[slots.length - 1].finish);
    }

    private void occupy(IActivity activity, IntervalCollection icol, long start, long finish) throws PlanningException {
        Collection overlapping = icol.addInterval(start, finish, activity);
        if (!overlapping.isEmpty()) {
            // The new activity first, then those it overlaps, with no repeats.
            Collection activities = new LinkedHashSet();
            activities.add(activity);
            activities.addAll(overlapping);
            report(new PlanningProblem(IPlanningProblem.PROBLEM_OVERLAPPING_ACTIVITIES, activities));
        }
    }

    /**
     * The latest of the plan start, the start constraints and time points of the activity and its
     * parents, and the finish of everything they depend on.
     */
    private long earliestStart(IActivity activity, Set<IActivity> visited) throws PlanningException {
        // An activity reached twice returns the plan start, which never raises the maximum.
        long earliest = planStart;
        if (!visited.add(activity)) {
            return earliest;
        }
        earliest = Math.max(earliest, activity.getStartDate());
        IPlanTimePoint timePoint = activity.getTimePoint();
        if (timePoint != null) {
            earliest = Math.max(earliest, timePoint.getEarliestPlannedStart());
        }
        for (Iterator iter = new ArrayList(activity.getDependencies()).iterator(); iter.hasNext();) {
            IActivity dependency = (IActivity) iter.next();
            planActivity(dependency);
            // Starts just after the dependency: a finish at 1000 gives an earliest start of 1001.
            earliest = Math.max(earliest, dependency.getPlannedFinish() + 1);
        }
        for (Iterator iter = new ArrayList(activity.getParentActivities()).iterator(); iter.hasNext();) {
            // Constraints and dependencies of every parent delay its leaves.
            earliest = Math.max(earliest, earliestStart((IActivity) iter.next(), visited));
        }
        return earliest;
    }

    private void report(IPlanningProblem problem) throws PlanningException {
        // Without a catcher, problems go unreported, but cycle members are still taken out of the
        // plan.
        if (problemCatcher != null) {
            problemCatcher.catchProblem(problem);
        }
    }

}
