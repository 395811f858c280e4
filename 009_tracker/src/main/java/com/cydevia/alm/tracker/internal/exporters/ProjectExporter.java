/*
 * Writes a set of tracker work items as a project XML document built on the bundled
 * ProjectTemplate.xml, after checking the tracker policy and that the configuration is a table
 * export. export first links the items into a tree through buildWorkItemTree and addToTree, which
 * give each item a task UID and resolve parent, child and dependency links in any input order.
 * addTask then walks each root subtree depth-first, emitting a Task element with outline numbers,
 * estimates, notes, resource assignments and predecessor links. An ExportInfo instance shared by
 * all these steps holds the UID maps and the time-point bookkeeping. When the milestone option is
 * on, createTimePointsMap groups items by time point, and after each root subtree a milestone task
 * is added for every time point whose items have all been written.
 */
package com.cydevia.alm.tracker.internal.exporters;

import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.exporter.IExportConfiguration;
import com.cydevia.alm.tracker.exporter.IExportHelper;
import com.cydevia.alm.tracker.exporter.IExporter;
import com.cydevia.alm.tracker.exporter.ITableExportConfiguration;
import com.cydevia.alm.tracker.internal.model.ImageReference;
import com.cydevia.alm.tracker.internal.planning.PlanningConfig;
import com.cydevia.alm.tracker.model.ILinkRoleOpt;
import com.cydevia.alm.tracker.model.ILinkedWorkItemStruct;
import com.cydevia.alm.tracker.model.IPriorityOpt;
import com.cydevia.alm.tracker.model.ITimePoint;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.core.util.DateUtils;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.logging.Logger;
import com.cydevia.core.util.types.DateOnly;
import com.cydevia.core.util.types.Text;
import com.cydevia.core.util.types.ThreadSafeDateFormatWrapper;
import com.cydevia.core.util.types.duration.DurationTime;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.core.util.xml.HTMLHelper;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.subterra.base.SubterraURI;

import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ProjectExporter implements IExporter {

    /**
     * Boolean export parameter read in export with a default of true; when on, time points become
     * milestone tasks placed after the work items that lead to them.
     */
    private static final String PARAM_TIMEPOINTS_AS_MILESTONES = "timepoints_as_milestones";

    /**
     * Loaded relative to this class's package with getResourceAsStream; export fills in the dates
     * of its Project, first Tasks/Task and first Resources/Resource elements.
     */
    private static final String TEMPLATE = "ProjectTemplate.xml";

    /**
     * Shared by every export through format; the pattern carries no zone, so dates are written in
     * the JVM's default zone, e.g. 8:00 on a given day renders as that day's date followed by
     * T08:00:00.
     */
    private static final DateFormat DATE_FORMAT = new ThreadSafeDateFormatWrapper(new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss"));


    /**
     * Injected through setTrackerService and dereferenced first in export, so it must be set
     * before any export call.
     */
    private ITrackerService trackerService;
    
    /**
     * Reads export parameters and formats every value type that format does not handle itself.
     */
    private IExportHelper exportHelper;

    public void setTrackerService(ITrackerService trackerService) {
        this.trackerService = trackerService;
    }
    
    public ProjectExporter(IExportHelper exportHelper) {
        this.exportHelper = exportHelper;
    }

    /**
     * Order matters here: the tree must be built, and every work item given a UID, before any task
     * is written, because predecessor links look up UIDs of items that may be written later.
     */
    public void export(IExportConfiguration config, OutputStream out)
            throws Exception {
        if (!this.trackerService.getTrackerPolicy().canUseMSProjectImpExp()) {
            throw new RuntimeException("You need Enterpise License to use this feature.");
        }
        
        if (!(config instanceof ITableExportConfiguration)) {
            throw new IllegalArgumentException("Unsupported export configuration: " + config.getClass().getName());
        }

        boolean timepointsAsMilestones = exportHelper.getBooleanParam(config, PARAM_TIMEPOINTS_AS_MILESTONES, true);
        ITableExportConfiguration tableConfig = (ITableExportConfiguration) config;
        
        InputStream templateStream = getClass().getResourceAsStream(TEMPLATE);
        Document doc = DOMHelper.parseDocument(templateStream, null);
        
        // date setup
        Calendar calendar = Calendar.getInstance();
        // nowTime keeps the current instant for creation and save stamps; the calendar is then
        // cleared to midnight and moved to 08:00, so a call at 15:42 gives 08:00 of the same day
        // for all start, finish and current dates.
        Date nowTime = calendar.getTime();
        DateUtils.clearTime(calendar);
        calendar.set(Calendar.HOUR_OF_DAY, 8);   // set default time to 8:00am
        Date thisMorningTime = calendar.getTime();

        // setup project values
        Element projectEl = doc.getDocumentElement();
        // setChildValue only rewrites elements already present in the template, so a tag missing
        // there simply gets no value.
        setChildValue(projectEl, "CreationDate", nowTime);
        setChildValue(projectEl, "LastSaved", nowTime);
        setChildValue(projectEl, "StartDate", thisMorningTime);
        setChildValue(projectEl, "FinishDate", thisMorningTime);
        setChildValue(projectEl, "CurrentDate", thisMorningTime);

        // Setup task 1 values
        Element tasksEl = DOMHelper.getContainedElement(projectEl, "Tasks");
        // The template's first Task is kept and only has its dates refreshed; exported work items
        // are appended after it.
        Element taskEl = DOMHelper.getContainedElement(tasksEl, "Task");
        setChildValue(taskEl, "CreateDate", nowTime);
        setChildValue(taskEl, "Start", thisMorningTime);
        setChildValue(taskEl, "Finish", thisMorningTime);
        setChildValue(taskEl, "EarlyStart", thisMorningTime);
        setChildValue(taskEl, "EarlyFinish", thisMorningTime);
        setChildValue(taskEl, "LateStart", thisMorningTime);
        setChildValue(taskEl, "LateFinish", thisMorningTime);

        // Setup resource 1
        Element resourcesEl = DOMHelper.getContainedElement(projectEl, "Resources");
        Element resourceEl = DOMHelper.getContainedElement(resourcesEl, "Resource");
        setChildValue(resourceEl, "CreationDate", nowTime);
        
        // One ExportInfo per call carries UIDs and milestone state through tree building, task
        // writing and milestone emission.
        ExportInfo exportInfo = new ExportInfo();
        Tree tree = this.buildWorkItemTree(tableConfig.getWorkItems(), exportInfo);
        
        if (timepointsAsMilestones) {
            // Must run after the tree is complete, since it reads the predecessor lists gathered
            // for every node.
            exportInfo.setTimePointsMap(createTimePointsMap(tree));
        }
        
        // Roots come from a HashMap's values, so their order follows hashing, not the order of the
        // configured work items.
        List rootNodes = tree.getRootNodes();
        // idx is the top-level outline position shared by root tasks and milestones; e.g. a root
        // written as 0 followed by one finished milestone at 1 puts the next root at 2.
        int idx = 0;
        for (int i = 0; i <= rootNodes.size() - 1; i++) {
        	ITreeNode rootNode = (ITreeNode)rootNodes.get(i);
        	this.addTask(rootNode, tasksEl, 1, idx, exportInfo, "");
            idx++;
            if (timepointsAsMilestones) {
                // Checked after each whole root subtree, so a milestone lands right after the
                // subtree that wrote the last of its pending items.
                List<ITimePoint> doneTimePoints = exportInfo.removeDoneTimePoints();
                for (ITimePoint timePoint: doneTimePoints) {
                    // Uses the reduced groups from createTimePointsMap rather than the shrinking
                    // copies, so each milestone links to every item left in its group.
                    List<IWorkItem> workItems = exportInfo.getWorkItems(timePoint);
                    addMilestone(timePoint, workItems, tasksEl, idx, exportInfo);
                    idx++;
                }
            }
        }

        // Falls back to UTF-8 when the configuration names no charset.
        String charset = config.getCharset() != null ? config.getCharset() : "UTF-8";
        DOMHelper.writeNode(doc, out, charset);
    }

    /**
     * Replaces all existing children of the named child with one text node; if the tag is missing
     * nothing happens.
     */
    private void setChildValue(Element parentEl, String tag, Object value) {
        Element childEl = DOMHelper.getContainedElement(parentEl, tag);
        if (childEl != null) {
            DOMHelper.removeNodes(childEl.getChildNodes());
            childEl.appendChild(parentEl.getOwnerDocument().createTextNode(format(value)));
        }
    }

    /**
     * Items are added in iteration order; links to items not yet added are parked in the two maps
     * and completed when the other end arrives, so the resulting tree does not depend on input
     * order.
     */
    private Tree buildWorkItemTree(IPObjectList workItems, ExportInfo exportInfo) {
        Tree tree = new Tree();
        // parentsToProcess maps a child URI to the URI of its already-added parent;
        // childrenToProcess maps a parent URI to child URIs that arrived before it.
        Map parentsToProcess = new HashMap();
        Map childrenToProcess = new HashMap();
        
        Iterator iter = workItems.iterator();
        while (iter.hasNext()) {
            IWorkItem workItem = (IWorkItem) iter.next();
            addToTree(workItem, tree, parentsToProcess, childrenToProcess, exportInfo);
        }
        return tree;
    }

    private void addToTree(IWorkItem workItem, Tree tree, Map parentsToProcess, Map childrenToProcess, ExportInfo exportInfo) {
        SubterraURI uri = workItem.getUri();
        // UIDs are handed out here in input order starting at 1, so every work item has one before
        // tasks are written, and milestone UIDs later drawn from the same counter continue past
        // them.
        exportInfo.setWorkItemUID(uri, exportInfo.nextTaskUID());
        WorkItemData workItemData = new WorkItemData(workItem);
        // A second item with the same URI replaces the earlier node in the tree's map.
        ITreeNode node = tree.createNode(uri, workItemData);
        // A parent added earlier listed this item through a contains link; only one parent per
        // child is remembered, since a later put overwrites the earlier entry.
        if (parentsToProcess.containsKey(uri)) {
            ITreeNode parent = tree.getNode(parentsToProcess.get(uri));
            parent.addChild(node);
        }
        
        // Children that named this item through a parent role before it existed are attached now,
        // and the queue for this URI is then dropped.
        if (childrenToProcess.containsKey(uri)) {
            Collection ctp = (Collection) childrenToProcess.get(uri);
            if (ctp != null) {
                Iterator iter = ctp.iterator();
                while (iter.hasNext()) {
                    SubterraURI cid = (SubterraURI)iter.next();
                    ITreeNode childNode = (ITreeNode) tree.getNode(cid);
                    if (childNode != null) {
                        node.addChild(childNode);
                    } else {
                        // dangling - do nothing, wait, maybe piece will fall into its place later
                    }
                }
                childrenToProcess.remove(uri); // clear memory
            }
        }
        
        // The contains role makes the linked items children of this one; a child not yet in the
        // tree is recorded so its own addToTree call attaches it.
        Collection children = getLinkedWorkItemsDirect(workItem, "contains");
        Iterator iter = children.iterator();
        while (iter.hasNext()) {
            IWorkItem linked = (IWorkItem) iter.next();
            // Unresolvable links are skipped here and in the loops below, so they never become
            // children, parents or predecessors.
            if (linked.isUnresolvable()) {
            	continue;
            }
            SubterraURI linkedURI = linked.getUri();
            ITreeNode child = (ITreeNode) tree.getNode(linkedURI);
            if (child != null) {
                node.addChild(child);
            } else {
                // child may be added later
                parentsToProcess.put(linkedURI, uri);
            }
        }
        
        
        // For project-configured parent roles the link points the other way: the linked item is
        // this item's parent.
        Collection parentRoles = PlanningConfig.getDefault().getParentRoles(workItem.getProject());
        Iterator it = parentRoles.iterator();
        while (it.hasNext()) {
            String parenRoleId = (String) it.next();
            Collection parents = getLinkedWorkItemsDirect(workItem, parenRoleId);
            Iterator iter1 = parents.iterator();
            while (iter1.hasNext()) {
                IWorkItem linked = (IWorkItem)iter1.next();
                if (linked.isUnresolvable()) {
                	continue;
                }
                SubterraURI linkedURI = linked.getUri();
                ITreeNode parent = (ITreeNode) tree.getNode(linkedURI);
                if (parent != null) {
                    parent.addChild(node);
                } else {
                    // add parent later        
                    Collection ctp = (Collection) childrenToProcess.get(linkedURI);
                    if (ctp == null) {
                        ctp = new LinkedList();
                        childrenToProcess.put(linkedURI, ctp);
                    }
                    ctp.add(uri);
                }
            }
        }
        
        // Dependency-role links are only collected here; addTask turns them into PredecessorLink
        // elements and drops any whose target has no UID, i.e. was not among the exported items.
        Collection dependsRoles = PlanningConfig.getDefault().getDependencyRoles(workItem.getProject());
        Iterator it1 = dependsRoles.iterator();
        while (it1.hasNext()) {
            String dependsRoleId = (String) it1.next();
            Collection dependants = getLinkedWorkItemsDirect(workItem, dependsRoleId);
            Iterator iter1 = dependants.iterator();
            while (iter1.hasNext()) {
                IWorkItem linked = (IWorkItem)iter1.next();
                if (linked.isUnresolvable()) {
                	continue;
                }
                workItemData.getPredecessors().add(linked);
            }
        }
    }
    
    /**
     * Matches the role id exactly against each direct link; links without a role never match, and
     * roleId must not be null.
     */
    private List getLinkedWorkItemsDirect(IWorkItem workItem, String roleId) {
        List workItems = new ArrayList();
        Collection links = workItem.getLinkedWorkItemsStructsDirect();
        Iterator iter = links.iterator();
        while (iter.hasNext()) {
            ILinkedWorkItemStruct link = (ILinkedWorkItemStruct) iter.next();
            ILinkRoleOpt linkRoleOpt = link.getLinkRole();
            String linkRoleId = linkRoleOpt != null ? linkRoleOpt.getId() : null;
            if (roleId.equals(linkRoleId)) {
                workItems.add(link.getLinkedItem());
            }
        }
        return workItems;
    }

    /**
     * Writes one Task and recurses into children; level is the outline depth, local the position
     * among siblings and parent the outline prefix of the parent.
     */
    private void addTask(ITreeNode node, Element tasksEl, int level, int local, ExportInfo exportInfo, String parent) {
        WorkItemData workItemData = (WorkItemData) node.getData();
        IWorkItem workItem = workItemData.getWorkItem();
        SubterraURI uri = workItem.getUri();
        String uid = exportInfo.getWorkItemUID(uri);
        Element taskEl = DOMHelper.createChildElement(tasksEl, "Task");
        addSimpleValue("UID", uid, taskEl);
        // The ID is the Tasks element's child-node count after appending, minus 3, so it depends
        // on how many nodes the template already places under Tasks; each appended task raises it
        // by one.
        String numid = String.valueOf(tasksEl.getChildNodes().getLength() - 3);
        addSimpleValue("ID", numid, taskEl);
        addSimpleValue("WBS", String.valueOf(level), taskEl);
        addSimpleValue("OutlineLevel", String.valueOf(level), taskEl);
        // Outline numbers join the parent prefix with the local index, which starts at 0: the
        // first child of root 0 is 0.0, its second child 0.1.
        String outlineNumber = new StringBuilder(parent).append(local).toString();
        addSimpleValue("OutlineNumber", outlineNumber, taskEl);
        
        // Two extended attributes carry the work item id and its project with fixed UIDs and field
        // ids; milestones reuse only the project one.
        Element extendedAttributeEl = DOMHelper.createChildElement(taskEl, "ExtendedAttribute");
        addSimpleValue("UID", "10", extendedAttributeEl);
        addSimpleValue("FieldID", "188743731", extendedAttributeEl);
        addSimpleValue("Value", workItem.getId(), extendedAttributeEl);

        extendedAttributeEl = DOMHelper.createChildElement(taskEl, "ExtendedAttribute");
        addSimpleValue("UID", "11", extendedAttributeEl);
        addSimpleValue("FieldID", "188743734", extendedAttributeEl);
        addSimpleValue("Value", workItem.getProject(), extendedAttributeEl);

        addSimpleValue("Name", workItem.getTitle(), taskEl);
        addSimpleValue("CreateDate", workItem.getCreated(), taskEl);
        addSimpleValue("Priority", workItem.getPriority(), taskEl);
        addSimpleValue("Start", workItem.getPlannedStart(), taskEl);
        addSimpleValue("Finish", workItem.getPlannedEnd(), taskEl);
        addSimpleValue("ConstraintType", "4", taskEl);
        // The constraint date repeats the planned start; planned dates pass through format, so a
        // missing plan yields empty elements.
        addSimpleValue("ConstraintDate", workItem.getPlannedStart(), taskEl);

        // duration and estimates
        DurationTime remainingEst = workItem.getRemainingEstimate();
        // Without a remaining estimate the task gets 8 hours; otherwise minutes are split into
        // hours and minutes, e.g. 5,400,000 ms gives 90 minutes, hence PT1H30M0S.
        int hours = 8;
        int min = 0;
        if (remainingEst != null) {
            min = (int) (remainingEst.getMillis() / 60000);
            hours = min / 60;
            min = min % 60;
        }
        // One value serves as work, duration, remaining duration and remaining work, so progress
        // is carried only by the remaining estimate.
        String duration = new StringBuilder("PT").append(hours).append("H").append(min).append("M0S").toString();
        addSimpleValue("DurationFormat", "39", taskEl);
        addSimpleValue("Work", duration, taskEl);
        addSimpleValue("Duration", duration, taskEl);

        // use remaining duration to track
        addSimpleValue("RemainingDuration", duration, taskEl);
        addSimpleValue("RemainingWork", duration, taskEl);
        
        // use due date or time point
        DateOnly dueDate = workItem.getDueDate();
        if (dueDate == null) {
            ITimePoint timePoint = workItem.getTimePoint();
            if (timePoint != null && !timePoint.isUnresolvable()) {
                dueDate = timePoint.getTime();
            }
        }
        if (dueDate != null) {
            addSimpleValue("Deadline", dueDate.getDate(), taskEl);
        }

        // add work item description
        addNotes(workItem.getDescription(), taskEl);
        
        // setup the users 
        if (workItem.getAssignees() != null && workItem.getAssignees().size() > 0) {
            Element projectEl = tasksEl.getOwnerDocument().getDocumentElement();
            Element resourcesEl = DOMHelper.getContainedElement(projectEl, "Resources");
            Element assignmentsEl = DOMHelper.getContainedElement(projectEl, "Assignments");
            
            Iterator iter = workItem.getAssignees().iterator();
            while (iter.hasNext()) {
                IUser assignee = (IUser) iter.next();
                String participantUID = registerUser(assignee, resourcesEl, exportInfo);
                registerAssignment(participantUID, uid, workItem, hours, assignmentsEl);
            }
        }
          
        // Only predecessors that received a UID in buildWorkItemTree produce links, so
        // dependencies on items outside the export are left out.
        for (IWorkItem predecessor: workItemData.getPredecessors()) {
            String predecessorUID = exportInfo.getWorkItemUID(predecessor.getUri());
            if (predecessorUID != null) {
                Element predecessorLinkEl = DOMHelper.createChildElement(taskEl, "PredecessorLink");
                addSimpleValue("PredecessorUID", predecessorUID, predecessorLinkEl);
                addSimpleValue("Type", "1", predecessorLinkEl);
                addSimpleValue("CrossProject", "0", predecessorLinkEl);
                addSimpleValue("LinkLag", "0", predecessorLinkEl);
                addSimpleValue("LagFormat", "7", predecessorLinkEl);
            }
        }
        
        if (exportInfo != null) {
            // Tells the milestone tracking that this item is written, which can make its time
            // point ready once the current root subtree finishes.
            exportInfo.exported(workItem);
        }
        
        // The child list is fetched before forget is called; each child's position i becomes its
        // local outline index under the prefix parent + local + ".".
        List children = node.getChildren();
        workItem.forget();
        for (int i = 0; i <= children.size() - 1; i++) {
            ITreeNode child = (ITreeNode)children.get(i);
            addTask(child, tasksEl, level + 1, i, exportInfo, new StringBuilder(parent).append(local).append(".").toString());
        }
    }

    /**
     * Skips null or empty text; HTML has image references replaced by a localized label and is
     * then flattened to plain text, plain text is used as is, and the result goes into a CDATA
     * Notes element.
     */
    private void addNotes(Text text, Element parentEl) {
        if (text == null || ObjectUtils.emptyString(text.getContent())) {
            return;
        }
        
        String content =  text.getContent();
        
        if (text.isHtml()) {
            try {
                content = HTMLHelper.transformImgUrlsInHTML(content, false, true, new HTMLHelper.IUrlTransformer() {
                    public String transformImageUrl(String url) {
                        return null;
                    }
    
                    @SuppressWarnings("deprecation")
                    public String transformImageName(String url) {
                        // Names that parse as an ImageReference become a label built from the
                        // attachment id; other names are returned unchanged.
                        ImageReference imageReference = ImageReference.fromString(url);
                        if (imageReference != null) {
                            return " " + Localization.getString("core.tracker.label.transformImageUrl", new String[] {imageReference.getAttachmentId().getId()}) + " ";
                        }
                        return url;
                    }
                });
            } catch (Exception e) {
                Logger.getLogger(this).error("Error transforming image urls in html: " + content, e);
            }
            content = Text.html(content).convertToPlainText().getContent();
        }
        
        Element notesEl = DOMHelper.createChildElement(parentEl, "Notes");
        notesEl.appendChild(parentEl.getOwnerDocument().createCDATASection(content));
    }
    
    /**
     * Emits a zero-length milestone at the top outline level, dated at the time point, with a
     * predecessor link to each item of its group that has a UID.
     */
    private void addMilestone(ITimePoint timePoint, List<IWorkItem> workItems, Element tasksEl, int idx, ExportInfo exportInfo) {
        Element taskEl = DOMHelper.createChildElement(tasksEl, "Task");
        // Drawn from the same counter after all work-item UIDs were assigned, so milestone UIDs
        // never reuse a task UID.
        addSimpleValue("UID", exportInfo.nextTaskUID(), taskEl);
        String numid = String.valueOf(tasksEl.getChildNodes().getLength() - 3);
        addSimpleValue("ID", numid, taskEl);
        addSimpleValue("WBS", String.valueOf(1), taskEl);
        addSimpleValue("OutlineLevel", String.valueOf(1), taskEl);
        // idx comes from export, so milestones and root tasks share one top-level numbering.
        addSimpleValue("OutlineNumber", String.valueOf(idx), taskEl);
        
        Element extendedAttributeEl = DOMHelper.createChildElement(taskEl, "ExtendedAttribute");
        addSimpleValue("UID", "11", extendedAttributeEl);
        addSimpleValue("FieldID", "188743734", extendedAttributeEl);
        addSimpleValue("Value", timePoint.getProject(), extendedAttributeEl);
        
        addSimpleValue("Name", timePoint.getName(), taskEl);
        
        addSimpleValue("Estimated", false, taskEl);

        addSimpleValue("Milestone", true, taskEl);
        addSimpleValue("Duration", "PT0H0M0S", taskEl);

        addSimpleValue("Start", timePoint.getTime(), taskEl);
        addSimpleValue("Finish", timePoint.getTime(), taskEl);

        addSimpleValue("ConstraintType", "2", taskEl);
        addSimpleValue("ConstraintDate", timePoint.getTime(), taskEl);
        
        addNotes(timePoint.getDescription(), taskEl);
        
        for (IWorkItem predecessor: workItems) {
            SubterraURI predecessorURI = predecessor.getUri();
            String predecessorUID = exportInfo.getWorkItemUID(predecessorURI);
            if (predecessorUID != null) {
                Element predecessorLinkEl = DOMHelper.createChildElement(taskEl, "PredecessorLink");
                addSimpleValue("PredecessorUID", predecessorUID, predecessorLinkEl);
                addSimpleValue("Type", "1", predecessorLinkEl);
                addSimpleValue("CrossProject", "0", predecessorLinkEl);
                addSimpleValue("LinkLag", "0", predecessorLinkEl);
                addSimpleValue("LagFormat", "7", predecessorLinkEl);
            }
        }
    }

    private void registerAssignment(String assigneeUID, String uid, IWorkItem workItem, int hours, Element assignmentsEl) {
        Element assignmentEl = DOMHelper.createChildElement(assignmentsEl, "Assignment");
        // The assignment UID is the Assignments child-node count after appending, so it grows by
        // one per assignment.
        String assignmentUID = String.valueOf(assignmentsEl.getChildNodes().getLength());
        addSimpleValue("UID", assignmentUID, assignmentEl);
        addSimpleValue("TaskUID", uid, assignmentEl);
        addSimpleValue("ResourceUID", assigneeUID, assignmentEl);
        addSimpleValue("Work", new StringBuilder("PT").append(hours).append("H0M0S").toString(), assignmentEl);
        addSimpleValue("RegularWork", new StringBuilder("PT").append(hours).append("H0M0S").toString(), assignmentEl);
        addSimpleValue("RemainingWork", new StringBuilder("PT").append(hours).append("H0M0S").toString(), assignmentEl);                
        // time mapping
        addSimpleValue("Start", workItem.getPlannedStart(), assignmentEl);
        addSimpleValue("Finish", workItem.getPlannedEnd(), assignmentEl);
    }

    /**
     * Users are keyed by id, or by the local object name when unresolvable, so one Resource
     * element is written per user across all tasks.
     */
    private String registerUser(IUser assignee, Element resourcesEl, ExportInfo exportInfo) {
        
        boolean unresolvable = assignee.isUnresolvable();
        String assigneeID = unresolvable ? assignee.getLocalId().getObjectName() : assignee.getId();
        String assigneeUID = exportInfo.getUserUID(assigneeID);
        if (assigneeUID == null) {
            // The new UID is the Resources child-node count before appending, so it depends on
            // what the template holds there and rises by one for each new user.
            assigneeUID = String.valueOf(resourcesEl.getChildNodes().getLength());
            exportInfo.setUserUID(assigneeID, assigneeUID);

            Element resourceEl = DOMHelper.createChildElement(resourcesEl, "Resource");
            addSimpleValue("UID", assigneeUID, resourceEl);
            addSimpleValue("ID", assigneeID, resourceEl);
            // Unresolvable users get their key as the displayed name instead of getName.
            String name = unresolvable ? assigneeID : assignee.getName();
            addSimpleValue("Name", name, resourceEl);
            addSimpleValue("Type", "1", resourceEl);
            addSimpleValue("IsNull", "0", resourceEl);
        }
        return assigneeUID;
    }

    /**
     * Always appends a new child element, even when a same-named one exists, unlike setChildValue
     * which rewrites an existing one.
     */
    private void addSimpleValue(String tagname, Object value, Element root) {
        Element el = DOMHelper.createChildElement(root, tagname);
        String strVal = this.format(value);
        el.appendChild(root.getOwnerDocument().createTextNode(strVal));
    }

    /**
     * Null becomes an empty string, Date and DateOnly both use DATE_FORMAT, and booleans become 1
     * or 0.
     */
    private String format(Object o) {
        if (o == null) {
            return "";
        } else if (o instanceof Date) {
            return DATE_FORMAT.format((Date) o);
        } else if (o instanceof DateOnly) {
            DateOnly d = (DateOnly) o;
            return DATE_FORMAT.format(d.getDate());
        } else if (o instanceof IPriorityOpt) {
            IPriorityOpt priotity = (IPriorityOpt) o;
            // Priorities at or above 100 are capped at 999; below that the value is multiplied by
            // 10, e.g. 50 becomes 500 as String.valueOf renders it.
            if (priotity.getFloat() >= 100) {
                return "999";
            }
            return String.valueOf(priotity.getFloat() * 10);
        } else if (o instanceof Boolean) {
            return ((Boolean) o).booleanValue() ? "1" : "0";
        }
        // Every other type, strings and numbers included, is formatted by the export helper.
        return exportHelper.format(o);
    }
    
    /**
     * Node payload: the work item plus the dependency-role targets collected in addToTree, read
     * again by addTask and createTimePointsMap.
     */
    private static class WorkItemData {
        private final IWorkItem workItem;
        private final List<IWorkItem> predecessors = new ArrayList<IWorkItem>();
        
        public WorkItemData(IWorkItem workItem) {
            this.workItem = workItem;
        }
        
        public IWorkItem getWorkItem() {
            return workItem;
        }
        
        public List<IWorkItem> getPredecessors() {
            return predecessors;
        }
    }
    
    /**
     * Nodes are indexed by URI so links resolve in any order; a node counts as a root until some
     * addChild call takes it as a child.
     */
    private static class Tree {
        private Map nodesMap = new HashMap();
        
        public ITreeNode createNode(Object nodeId, Object data) {
            TreeNode node = new TreeNode(nodeId, data);
            nodesMap.put(nodeId, node);
            return node;
        }

        public TreeNode getNode(Object nodeId) {
            return (TreeNode) nodesMap.get(nodeId);            
        }
        
        /**
         * Scans every node and returns a new list of those still marked root, in HashMap order.
         */
        public List<ITreeNode> getRootNodes() {
            List rootNodes = new ArrayList();
            Iterator iter = nodesMap.values().iterator();
            while (iter.hasNext()) {
                ITreeNode node = (ITreeNode) iter.next();
                if (node.isRoot()) {
                    rootNodes.add(node);
                }
            }
            return rootNodes;
        }
    }
    
    private interface ITreeNode {
        public Object getId();
        public void addChild(ITreeNode node);
        public List<ITreeNode> getChildren(); // ITreeNode
        public boolean isRoot();

        public Object getData();
    }

    private static class TreeNode implements ITreeNode {
        private final Object id;
        private final Object data;
        
        /**
         * Children keep their insertion order, which addTask uses as their outline position.
         */
        private List children = new ArrayList();
        private boolean root = true;
        
        public TreeNode(Object id, Object data) {
            this.id = id;
            this.data = data;
        }
        
        /**
         * Clearing the added node's root flag is what keeps it out of getRootNodes.
         */
        public void addChild(ITreeNode node) {
            children.add(node);
            ((TreeNode)node).root = false;
        }
        
        public List getChildren() {
            // Returned read-only, so children can be added only through addChild.
            return Collections.unmodifiableList(this.children);
        }

        public Object getData() {
            return data;
        }

        public Object getId() {
            return id;
        }
        
        public boolean isRoot() {
            return root;
        }
 
    }
    
    /**
     * Per-export state: a counter for task UIDs, maps from work-item URI and user key to UID, and
     * two views of the time-point groups.
     */
    private static class ExportInfo {
        private int taskUIDCounter = 0;
        private Map<SubterraURI, String> workItemIdMap = new HashMap<SubterraURI, String>();
        private Map<String, String> userIdMap = new HashMap<String, String>();
        
        /**
         * timePoints holds copies of the groups that shrink as items are exported; timePointsMap
         * keeps the full reduced groups for milestone links. Both stay null unless the milestone
         * option is on.
         */
        private Map<ITimePoint, List<IWorkItem>> timePoints = null;
        private Map<ITimePoint, List<IWorkItem>> timePointsMap = null;
        
        public ExportInfo() {
        }
        
        /**
         * Pre-increments, so the first UID is 1.
         */
        public String nextTaskUID() {
            return String.valueOf(++taskUIDCounter);
        }
        
        public void setTimePointsMap(Map<ITimePoint, List<IWorkItem>> timePointsMap) {
            this.timePointsMap = timePointsMap;
            // Lists are copied so that removing exported items does not alter the groups later
            // used as milestone predecessors.
            this.timePoints = new HashMap<ITimePoint, List<IWorkItem>>();
            
            for (Map.Entry<ITimePoint, List<IWorkItem>> entry: timePointsMap.entrySet()) {
                this.timePoints.put(entry.getKey(), new ArrayList<IWorkItem>(entry.getValue()));
            }
        }
        
        public void setWorkItemUID(SubterraURI uri, String uid) {
            this.workItemIdMap.put(uri, uid);
        }
        
        public String getWorkItemUID(SubterraURI uri) {
            return workItemIdMap.get(uri);
        }
        
        public void setUserUID(String id, String uid) {
            this.userIdMap.put(id, uid);
        }
        
        public String getUserUID(String id) {
            return userIdMap.get(id);
        }

        /**
         * Acts only when milestone tracking is set; an item missing from its time point's reduced
         * group leaves the list unchanged.
         */
        public void exported(IWorkItem workItem) {
            if (this.timePointsMap != null) {
                ITimePoint timePoint = workItem.getTimePoint();
                if (timePoint != null && !timePoint.isUnresolvable()) {
                    List<IWorkItem> workItems = this.timePoints.get(timePoint);
                    if (workItems != null) {
                        workItems.remove(workItem);
                    }
                }
            }
        }

        public List<IWorkItem> getWorkItems(ITimePoint timePoint) {
            return this.timePointsMap.get(timePoint);
        }
        
        /**
         * Removes and returns each time point whose pending list is empty, so no time point is
         * returned twice.
         */
        public List<ITimePoint> removeDoneTimePoints() {
            List<ITimePoint> result = new ArrayList<ITimePoint>();
            Iterator<Map.Entry<ITimePoint, List<IWorkItem>>> iter = timePoints.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<ITimePoint, List<IWorkItem>> entry = iter.next();
                List<IWorkItem> workItems = entry.getValue();
                if (workItems.isEmpty()) {
                    result.add(entry.getKey());
                    iter.remove();
                }
            }
            return result;
        }
    }
    
    /**
     * Gathers items per time point from the tree, then trims each group to the items that no other
     * member depends on.
     */
    private Map<ITimePoint, List<IWorkItem>> createTimePointsMap(Tree tree) {
        Map<ITimePoint, List<IWorkItem>> timePoints = new HashMap<ITimePoint, List<IWorkItem>>();
        for (Object element: tree.getRootNodes()) {
            ITreeNode node = (ITreeNode)element;
            collectTimePoints(node, new ArrayList<ITimePoint>(), timePoints);
        }

        // keep only the work items that are no predecessor of another item in the same group
        for (Map.Entry<ITimePoint, List<IWorkItem>> entry: timePoints.entrySet()) {
            List<IWorkItem> workItems = entry.getValue();
            List<IWorkItem> roots = new ArrayList<IWorkItem>(workItems);
            // E.g. group [A, B] where B depends on A: A is removed, leaving [B], so the milestone
            // waits for B and links to B only.
            for (Object element: workItems) {
                IWorkItem workItem = (IWorkItem) element;
                // Every listed item was collected from the tree, so its node exists here.
                TreeNode node = tree.getNode(workItem.getUri());
                WorkItemData nodeData = (WorkItemData) node.getData();
                roots.removeAll(nodeData.getPredecessors());
            }
            // The list is updated in place, so the map keeps the same list objects.
            workItems.clear();
            workItems.addAll(roots);
        }

        return timePoints;
    }
    
    /**
     * Depth-first walk; parentTimePoints holds time points already taken by ancestors, so A with
     * time point X containing B with X and C with Y records A under X and C under Y, but not B.
     */
    private void collectTimePoints(ITreeNode node, List<ITimePoint> parentTimePoints, Map<ITimePoint, List<IWorkItem>> timePoints) {
        WorkItemData data = (WorkItemData) node.getData();
        IWorkItem workItem = data.getWorkItem();
        ITimePoint timePoint = workItem.getTimePoint();
        if (timePoint == null || timePoint.isUnresolvable() || parentTimePoints.contains(timePoint)) {
            timePoint = null;
        } else {
            List<IWorkItem> workItems = timePoints.get(timePoint);
            if (workItems == null) {
                workItems = new ArrayList<IWorkItem>();
                timePoints.put(timePoint, workItems);
            }
            workItems.add(workItem);
        }
        
        // Pushed before visiting children and popped after, so the list holds only the current
        // path's time points.
        if (timePoint != null) {
            parentTimePoints.add(timePoint);
        }
        
        for (ITreeNode iTreeNode: node.getChildren()) {
            ITreeNode child = iTreeNode;
            collectTimePoints(child, parentTimePoints, timePoints);
        }
        
        if (timePoint != null) {
            parentTimePoints.remove(timePoint);
        }
    }
}
