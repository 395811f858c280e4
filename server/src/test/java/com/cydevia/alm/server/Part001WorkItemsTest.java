package com.cydevia.alm.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.ui.client.projects.ProjectsDataService;
import com.cydevia.core.util.types.Text;
import com.cydevia.portal.shared.JSProject;
import com.cydevia.portal.shared.JSUser;
import com.cydevia.reina.web.js.util.JSDate;
import com.cydevia.alm.shared.UniversalService;
import com.cydevia.alm.shared.dle.DleExternalWorkItemsSearchByQuery;
import com.cydevia.alm.shared.tracker.approvals.ApprovalsService;
import com.cydevia.alm.shared.tracker.prioritization.PrioritizationService;
import com.cydevia.alm.shared.tracker.query.BubbleParserRequest;
import com.cydevia.alm.shared.tracker.query.BubbleParserResponse;
import com.cydevia.alm.shared.tracker.query.BubbleQueryContext;
import com.cydevia.alm.shared.tracker.query.BubbleQueryService;
import com.cydevia.alm.shared.tracker.sidebar.approvals.impl.ApprovalStatus;
import com.cydevia.alm.shared.tracker.sidebar.approvals.impl.ApprovalsStatistics;
import com.cydevia.alm.tracker.model.IApprovalStatusOpt;
import com.cydevia.alm.tracker.model.IAttachment;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.model.IWorkRecord;
import com.cydevia.core.util.types.DateOnly;
import com.cydevia.core.util.types.duration.DurationTime;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkRecord;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.alm.tracker.web.internal.shared.JSAttachment;
import com.cydevia.alm.tracker.web.internal.shared.JSComment;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.ui.client.model.PObjectDataService;
import com.cydevia.portal.shared.JSWorkReportData;
import com.cydevia.alm.tracker.web.internal.shared.LivePlanFlashData;
import com.cydevia.alm.ui.client.tracker.ActivityDataService;
import com.cydevia.alm.ui.client.tracker.LockingService;
import com.cydevia.alm.ui.client.tracker.WorkItemDataService;
import com.cydevia.alm.shared.util.ICydeviaLockPackage;
import com.cydevia.portal.shared.BulkResultData;
import com.cydevia.portal.shared.viewers.treetable.JSUIOTableData;
import com.cydevia.portal.shared.wiki.WikiMacro;
import com.cydevia.alm.tracker.web.internal.shared.TableConfig;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.reina.web.shared.widgetsdata.treetable.JSTableColumn;
import com.cydevia.platform.jobs.IJobService;
import com.cydevia.platform.jobs.IJobStatus;
import com.cydevia.platform.jobs.IJobStatus.JobStatusType;
import com.cydevia.portal.internal.shared.navigation.ProjectScope;
import com.cydevia.portal.internal.server.fileupload.FileUploadServlet;

/** The web front's work item services, called as the client calls them on their mounted paths. */
public class Part001WorkItemsTest {

    private static GwtRpc rpc;

    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("alm.ui.bulkEditBatchSize", "2");
        rpc = GwtRpc.start("alm-001-workitems-test");
        IProject project = rpc.server.createProject("wi");
        rpc.server.asAdmin(() -> {
            rpc.server.inTx(() -> {
                for (int i = 1; i <= 3; i++) {
                    rpc.server.saveWorkItem(project, "WI-" + i, "Item " + i, "task");
                }
            });
            return null;
        });
    }

    private static String uri(String id) {
        return rpc.server.asAdmin(() -> rpc.server.trackerService.getWorkItem("wi", id).getUri().toString());
    }

    private static String title(String id) {
        return rpc.server.asAdmin(() -> rpc.server.trackerService.getWorkItem("wi", id).getTitle());
    }

    /** A work item loaded and saved through the form. */
    @Test
    public void loadAndSave() {
        WorkItemDataService service = rpc.service(WorkItemDataService.class);
        ArrayList<String> fields = new ArrayList<>(Arrays.asList("id", "title"));
        JSWorkItem item = service.loadWorkitem(uri("WI-1"), null, fields, false, null, false, new ProjectScope("wi"));
        assertEquals("Item 1", item.getValue("title"));
        item.setValue("title", "Item one");
        service.saveWorkItem(item, fields, null, new ProjectScope("wi"), false);
        assertEquals("Item one", title("WI-1"));
    }

    /** A new work item's form creates one item; submitted again, it is refused each time. */
    @Test
    public void newWorkItemCreatedOnce() {
        WorkItemDataService service = rpc.service(WorkItemDataService.class);
        ArrayList<String> fields = new ArrayList<>(Arrays.asList("project", "type", "title"));
        JSWorkItem template = service.getWorkitemTemplate("wi", "defect", null, fields, false, null);
        template.setValue("title", "Created once");
        service.saveWorkItem(template, fields, null, new ProjectScope("wi"), false);
        for (int i = 0; i < 2; i++) {
            try {
                service.saveWorkItem(template, fields, null, new ProjectScope("wi"), false);
                fail();
            } catch (GwtRpc.RpcFailure e) {
                assertTrue(e.getMessage(), e.getMessage().contains("calledTwice"));
            }
        }
    }

    /** A work item's author, its created and updated dates and its comments, as the form loads them. */
    @Test
    public void authorDatesAndComments() {
        rpc.server.asAdmin(() -> {
            rpc.server.inTx(() -> rpc.server.trackerService.getWorkItem("wi", "WI-1").createComment(Text.plain("Looks right")).save());
            return null;
        });
        ArrayList<String> fields = new ArrayList<>(Arrays.asList("id", "author", "created", "updated", "comments"));
        JSWorkItem item = rpc.service(WorkItemDataService.class).loadWorkitem(uri("WI-1"), null, fields, false, null, false, new ProjectScope("wi"));
        assertEquals("admin", ((JSUser) item.getValue("author")).getId());
        assertTrue(item.getValue("created") instanceof JSDate && item.getValue("updated") instanceof JSDate);
        assertTrue(((List<?>) item.getValue("comments")).stream().anyMatch(comment -> "Looks right".equals(((JSComment) comment).getText())));
    }

    /**
     * The project's activity stream after two work items are saved through the form: an update of each, at its
     * revision; a comment added to one, none to an activity that does not exist.
     */
    @Test
    public void activitiesOfSavedWorkItems() {
        WorkItemDataService service = rpc.service(WorkItemDataService.class);
        ArrayList<String> fields = new ArrayList<>(Arrays.asList("id", "title"));
        for (String id : new String[] { "WI-2", "WI-3" }) {
            JSWorkItem item = service.loadWorkitem(uri(id), null, fields, false, null, false, new ProjectScope("wi"));
            item.setValue("title", "Saved " + id);
            service.saveWorkItem(item, fields, null, new ProjectScope("wi"), false);
        }
        LinkedHashMap<String, String> parameters = new LinkedHashMap<>();
        parameters.put("project", "wi");
        parameters.put("activities", "workitems:updated");
        ActivityDataService activities = rpc.service(ActivityDataService.class);
        String html = activities.renderActivities(new WikiMacro("activity-stream", parameters), null, 10, null);
        assertTrue(html, html.matches("(?s).*<div id=\"activity:workitems/[^/\"]+/wi/WI-3\".*<div id=\"activity:workitems/[^/\"]+/wi/WI-2\".*"));

        String id = html.substring(html.indexOf("activity:workitems/") + "activity:".length(), html.indexOf("/wi/WI-3\"") + "/wi/WI-3".length());
        assertTrue(activities.addComment(id, "Well saved").contains("Well saved"));
        try {
            activities.addComment(id.replace("WI-3", "WI-99"), "Lost");
            fail();
        } catch (GwtRpc.RpcFailure e) {
            assertTrue(e.getMessage(), e.getMessage().contains("MSG:"));
        }
    }

    /** A link saved on a work item shows in the activity of its update (the linked work item); neither it nor a comment added before shows in the next update's. */
    @Test
    public void linkInActivity() {
        rpc.server.asAdmin(() -> {
            rpc.server.inTx(() -> {
                IWorkItem linking = rpc.server.trackerService.getWorkItem("wi", "WI-1");
                linking.addLinkedItem(rpc.server.trackerService.getWorkItem("wi", "WI-2"),
                        rpc.server.trackerService.getTrackerProject("wi").getWorkItemLinkRoleEnum().wrapOption("relates_to"), null, false);
                linking.save();
                linking.createComment(Text.plain("Seen")).save();
            });
            rpc.server.inTx(() -> {
                IWorkItem linking = rpc.server.trackerService.getWorkItem("wi", "WI-1");
                linking.setDescription(Text.plain("Linked"));
                linking.save();
            });
            return null;
        });
        LinkedHashMap<String, String> parameters = new LinkedHashMap<>();
        parameters.put("project", "wi");
        parameters.put("activities", "workitems:updated");
        String[] activities = rpc.service(ActivityDataService.class).renderActivities(new WikiMacro("activity-stream", parameters), null, 10, null)
                .split("<div id=\"activity:");
        List<String> ofLinking = new ArrayList<>();
        for (String activity : activities) {
            if (activity.contains("/wi/WI-1\"")) {
                ofLinking.add(activity);
            }
        }
        assertFalse(ofLinking.get(0), ofLinking.get(0).contains("WI-2") || ofLinking.get(0).contains("Seen"));
        assertTrue(ofLinking.get(1), ofLinking.get(1).contains("WI-2"));
    }

    /** The project's description, lead and active, as the projects' service gives the project and lists it (with its description). */
    @Test
    public void projectFields() {
        rpc.server.asAdmin(() -> {
            rpc.server.inTx(() -> {
                IProject project = rpc.server.trackerService.getProjectsService().getProject("wi");
                project.setDescription(Text.plain("Work items"));
                project.setLead(rpc.server.trackerService.getProjectsService().getUser("admin"));
                project.setActive(true);
                project.save();
            });
            return null;
        });
        ProjectsDataService projects = rpc.service(ProjectsDataService.class);
        JSProject project = projects.getProject("wi");
        String lead = ((JSUser) project.getValue("lead")).getUri();
        assertEquals(lead, "Work items admin true", project.getDescription() + " " + lead.substring(lead.length() - 5) + " " + project.getValue("active"));
        JSProject listed = projects.getAllProjects().stream().filter(p -> "wi".equals(p.getId())).findFirst().get();
        assertEquals("Work items", listed.getDescription());
    }

    /**
     * Two files uploaded (as pasted from the clipboard) attached to a work item as its form saves it, with their names,
     * titles and contents; an upload id that leads out of the upload folder is refused, and an upload over the size
     * limit leaves no file behind.
     */
    @Test
    public void attachmentsSaved() throws Exception {
        WorkItemDataService service = rpc.service(WorkItemDataService.class);
        ArrayList<String> fields = new ArrayList<>(Arrays.asList("id", "attachments"));
        JSWorkItem item = service.loadWorkitem(uri("WI-1"), null, fields, false, null, false, new ProjectScope("wi"));
        ArrayList<JSAttachment> attachments = new ArrayList<>();
        for (String name : new String[] { "notes.txt", "plan.txt" }) {
            JSAttachment attachment = new JSAttachment();
            attachment.setAdded(true);
            attachment.setFilename(name);
            attachment.setTitle("About " + name);
            attachment.uploadedFileId = upload("Text of " + name);
            attachments.add(attachment);
        }
        item.setValue("attachments", attachments);
        service.saveWorkItem(item, fields, null, new ProjectScope("wi"), false);
        List<String> saved = rpc.server.asAdmin(() -> {
            List<String> result = new ArrayList<>();
            for (Object attachment : rpc.server.trackerService.getWorkItem("wi", "WI-1").getAttachments()) {
                IAttachment a = (IAttachment) attachment;
                try (InputStream data = a.getDataStream()) {
                    result.add(a.getFileName() + ":" + a.getTitle() + ":" + new String(data.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
            Collections.sort(result);
            return result;
        });
        assertEquals("[notes.txt:About notes.txt:Text of notes.txt, plan.txt:About plan.txt:Text of plan.txt]", saved.toString());

        item = service.loadWorkitem(uri("WI-1"), null, fields, false, null, false, new ProjectScope("wi"));
        attachments.get(0).uploadedFileId = "../" + attachments.get(0).uploadedFileId;
        item.setValue("attachments", new ArrayList<>(attachments.subList(0, 1)));
        try {
            service.saveWorkItem(item, fields, null, new ProjectScope("wi"), false);
            fail();
        } catch (GwtRpc.RpcFailure e) {
            assertTrue(e.getMessage(), e.getMessage().contains("outside the usual upload folder"));
        }

        // a form upload over the size limit is refused and leaves no file behind
        File folder = Files.createTempDirectory("upload").toFile();
        String tmp = FileUploadServlet.getUploadFolder();
        System.setProperty("java.io.tmpdir", folder.getPath());
        System.setProperty("maxAttachmentSize", "10");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + rpc.server.tomcat.getConnector().getLocalPort()
                    + "/cydevia/fileupload").openConnection();
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=b");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(("--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"big.txt\"\r\n\r\n" + "x".repeat(100) + "\r\n--b--\r\n")
                        .getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = connection.getInputStream()) {
                assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("file_upload_failed"));
            }
        } finally {
            System.clearProperty("maxAttachmentSize");
            System.setProperty("java.io.tmpdir", tmp);
        }
        assertEquals(0, folder.list().length);
    }

    /** The id of a file posted to the upload servlet as the client posts one pasted from the clipboard. */
    private static String upload(String content) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + rpc.server.tomcat.getConnector().getLocalPort()
                + "/cydevia/fileupload/clipboard").openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * A bulk edit runs as the job cydevia.jobs.workitems.modifyFields in batches of two: the first batch is
     * saved; the second holds a work item that does not exist, so the job fails with some items not processed.
     */
    @Test
    public void bulkEditRunsAsJob() throws Exception {
        WorkItemDataService service = rpc.service(WorkItemDataService.class);
        LinkedHashSet<String> uris = new LinkedHashSet<>(Arrays.asList(uri("WI-2"), uri("WI-3"), uri("WI-3").replace("WI-3", "WI-99")));
        JSWorkItem data = new JSWorkItem();
        data.setValue("title", "Bulk");
        BulkResultData result = service.saveBulkEdit(uris, data, new LinkedHashMap<>(), true, true);
        for (int i = 0; i < 100 && !"finished".equals(result.bulkJobStatus); i++) {
            Thread.sleep(100);
            result = service.updateBulkJobResult(result);
        }
        assertEquals("finished", result.bulkJobStatus);
        assertEquals("Bulk", title("WI-2"));
        assertEquals("Bulk", title("WI-3"));
        IJobStatus status = PlatformContext.getPlatform().lookupService(IJobService.class).getJobManager().getJob(result.bulkJobId).getStatus();
        assertEquals(JobStatusType.STATUS_TYPE_FAILED, status.getType());
    }

    /** Objects queried for a table, and a lock that a second owner does not get while it is held. */
    @Test
    public void queryAndLock() {
        JSUIOTableData table = rpc.service(PObjectDataService.class).queryInstances("WorkItem", new ProjectScope("wi"), "type:task", "id",
                new ArrayList<>(Arrays.asList("id", "title")), 10, true);
        assertEquals(3, table.fullLoadedItems.size() + (table.remainingItemUris == null ? 0 : table.remainingItemUris.size()));

        LockingService locking = rpc.service(LockingService.class);
        ICydeviaLockPackage held = locking.acquireLock("admin", "diagram-1", false, false);
        assertEquals(1, held.getMessageId());
        assertTrue(locking.isLocked("diagram-1"));
        assertEquals(3, locking.acquireLock("admin", "diagram-1", false, false).getMessageId());
        assertTrue(locking.destroyLock(held.getLock()));
        assertFalse(locking.isLocked("diagram-1"));
    }

    /**
     * Approval statistics of work items (approved, waiting, none), and their prioritization by a number field;
     * a field that is neither a number nor an enumeration is refused with a message for the user.
     */
    @Test
    public void approvalsAndPrioritization() {
        rpc.server.asAdmin(() -> {
            rpc.server.inTx(() -> {
                IEnumeration<IApprovalStatusOpt> statuses = rpc.server.trackerService.getTrackerProject("wi").getApprovalStatusEnum();
                IUser admin = rpc.server.trackerService.getProjectsService().getUser("admin");
                IWorkItem approved = rpc.server.trackerService.getWorkItem("wi", "WI-1");
                approved.setApprovalStatus(admin, statuses.wrapOption("approved"));
                approved.save();
                IWorkItem waiting = rpc.server.trackerService.getWorkItem("wi", "WI-2");
                waiting.setApprovalStatus(admin, statuses.wrapOption("waiting"));
                waiting.save();
            });
            return null;
        });
        LinkedHashSet<String> uris = new LinkedHashSet<>(Arrays.asList(uri("WI-1"), uri("WI-2"), uri("WI-3")));
        ApprovalsStatistics statistics = rpc.service(ApprovalsService.class).getApprovalsStatistics(uris);
        assertEquals("1 1 1", statistics.getCount(ApprovalStatus.APPROVED) + " " + statistics.getCount(ApprovalStatus.WAITING) + " "
                + statistics.getCount(ApprovalStatus.NONE));

        PrioritizationService prioritization = rpc.service(PrioritizationService.class);
        assertEquals(3, prioritization.getPrioritizationData(uris, "priority", null).getData().size());
        try {
            prioritization.getPrioritizationData(uris, "title", null);
            fail();
        } catch (GwtRpc.RpcFailure e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("500 MSG:"));
        }
    }

    /** Watching a work item and no longer, and the table's columns saved for the project. */
    @Test
    public void watchAndTableConfiguration() {
        WorkItemDataService service = rpc.service(WorkItemDataService.class);
        service.doWatchWorkitem(uri("WI-1"), "admin");
        assertTrue(watching("WI-1"));
        service.stopWatchingWorkitem(uri("WI-1"), "admin");
        assertFalse(watching("WI-1"));

        ArrayList<JSTableColumn> columns = new ArrayList<>(Arrays.asList(new JSTableColumn("id", "ID", 80, true, true),
                new JSTableColumn("title", "Title", 300, true, true)));
        assertTrue(service.saveTableConfig(new ProjectScope("wi"), columns, new ArrayList<>()));
        TableConfig saved = rpc.server.asAdmin(() -> (TableConfig) PlatformContext.getPlatform().lookupService(IRepositoryConfigService.class)
                .getReadConfiguration(TableConfig.CONFIG_ID, rpc.server.trackerService.getTrackerProject("wi").getContextId()).getData());
        assertEquals("id title", saved.columns.get(0).getKey() + " " + saved.columns.get(1).getKey());
    }

    private static boolean watching(String id) {
        return rpc.server.asAdmin(() -> rpc.server.trackerService.getTrackerUser("admin").isWatching(rpc.server.trackerService.getWorkItem("wi", id)));
    }

    /** A query parsed into the query panel's bubbles, one a condition, the text it does not understand left as its tail. */
    @Test
    public void queryParsedIntoBubbles() {
        BubbleQueryContext context = new BubbleQueryContext();
        context.setPrototype("WorkItem");
        context.setScope(new ProjectScope("wi"));
        BubbleParserResponse parsed = rpc.service(BubbleQueryService.class).parse(context,
                new BubbleParserRequest().setQuery("type:task AND status:open"));
        assertEquals(parsed.bubbles().size() + " " + parsed.tail(), 2, parsed.bubbles().size());
        // a NOT after an OR stays in the tail
        parsed = rpc.service(BubbleQueryService.class).parse(context, new BubbleParserRequest().setQuery("type:task OR status:open OR NOT title:x AND id:WI-1"));
        assertTrue(parsed.tail(), parsed.tail().matches("OR \\S+ OR NOT \\S+ AND \\S+"));
    }

    /** A request initialized on the server by the universal service: the work items of a query in the project, for a document. */
    @Test
    public void universalRequest() {
        DleExternalWorkItemsSearchByQuery search = rpc.service(UniversalService.class).initialize(new DleExternalWorkItemsSearchByQuery("type:task", "wi"));
        assertFalse(search.limitExceeded);
        assertEquals(3, search.wiReferences.size());
    }

    /** A work report is refused behind the licence (which the stand-in does not grant); a report name that is a path before that. */
    @Test
    public void workReport() {
        WorkItemDataService service = rpc.service(WorkItemDataService.class);
        JSWorkReportData.JSWorkReportConfiguration config = new JSWorkReportData.JSWorkReportConfiguration("Tasks", "type:task", null,
                new ArrayList<>(), null, null);
        for (String name : new String[] { "tasks.html", "../tasks.html" }) {
            try {
                service.startWorkReport(new ProjectScope("wi"), name, false, config);
                fail();
            } catch (GwtRpc.RpcFailure e) {
                assertTrue(e.getMessage(), e.getMessage().contains(name.startsWith("..") ? "Invalid work report name: ../tasks.html"
                        : "license.featureNotAvailable"));
            }
        }
        assertEquals(0, service.getWorkReports(new ProjectScope("wi")).size());
    }

    /** A work record saved with its date emptied: the date is cleared and the comment saved. */
    @Test
    public void workRecordSavedWithoutDate() {
        String[] uri = new String[1];
        rpc.server.asAdmin(() -> {
            rpc.server.inTx(() -> {
                IWorkRecord record = rpc.server.trackerService.getWorkItem("wi", "WI-2").createWorkRecord(
                        rpc.server.trackerService.getProjectsService().getUser("admin"), new DateOnly(new java.util.Date()), DurationTime.fromString("1h"));
                record.save();
                uri[0] = record.getUri().toString();
            });
            return null;
        });
        JSWorkRecord record = new JSWorkRecord();
        record.setUri(uri[0]);
        record.setDate(null);
        record.setComment("Reviewed");
        rpc.service(PObjectDataService.class).saveInstance(record, new ArrayList<>(Arrays.asList("date", "comment")), null);
        IWorkRecord saved = rpc.server.asAdmin(() -> (IWorkRecord) rpc.server.trackerService.getWorkItem("wi", "WI-2").getWorkRecords().get(0));
        assertEquals("Reviewed null", saved.getComment() + " " + saved.getDate());
    }

    /** The live plan's work items: those of the query that have a planned start. */
    @Test
    public void livePlan() {
        rpc.server.asAdmin(() -> {
            rpc.server.inTx(() -> {
                IWorkItem planned = rpc.server.trackerService.getWorkItem("wi", "WI-3");
                planned.setValue("plannedStart", new java.util.Date());
                planned.save();
            });
            return null;
        });
        LivePlanFlashData plan = rpc.service(WorkItemDataService.class).getLivePlanFlashData(new ProjectScope("wi"), "type:task", false);
        assertEquals("wi;WI-3;", plan.wiIds);
    }
}
