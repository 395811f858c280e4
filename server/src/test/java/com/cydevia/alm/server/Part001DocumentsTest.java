package com.cydevia.alm.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.server.api.transaction.ReadOnlyTransactionImpl;
import com.cydevia.alm.server.rt.parts.ServerFieldRichTextRenderer;
import com.cydevia.alm.shared.api.model.document.DocumentReference;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;
import com.cydevia.alm.tracker.model.ILinkRoleOpt;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.ITypeOpt;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.platform.service.repository.IRepositoryReadOnlyConnection;
import com.cydevia.subterra.base.location.Location;
import com.cydevia.alm.tracker.web.internal.shared.JSComparisonReport;
import com.cydevia.alm.tracker.web.internal.shared.JSLiveDoc;
import com.cydevia.alm.tracker.web.internal.shared.JSModule;
import com.cydevia.alm.tracker.web.internal.shared.ModulesDuplicationResult;
import com.cydevia.alm.tracker.web.internal.shared.ReuseModuleDetails;
import com.cydevia.alm.ui.client.tracker.BaselinesDataService;
import com.cydevia.alm.ui.client.tracker.LiveDocDataService;
import com.cydevia.alm.ui.client.tracker.ModulesDataService;
import com.cydevia.alm.ui.client.tracker.TrMatrixDataService;
import com.cydevia.alm.tracker.web.internal.shared.matrix.TrMatrixData;
import com.cydevia.alm.tracker.web.internal.shared.matrix.TrMatrixQuery;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.internal.shared.navigation.DSPathScope;
import com.cydevia.portal.internal.shared.navigation.ProjectScope;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.alm.tracker.web.js.internal.CreateModuleDialog;

/** The web front's document services, called as the client calls them on their mounted paths. */
public class Part001DocumentsTest {

    private static GwtRpc rpc;
    private static IProject project;

    @BeforeClass
    public static void start() throws Exception {
        rpc = GwtRpc.start("alm-001-documents-test");
        project = rpc.server.createProject("docs");
        saveItems("DOC-1");
    }

    private static void saveItems(String... ids) {
        rpc.server.asAdmin(() -> {
            rpc.server.inTx(() -> {
                for (String id : ids) {
                    rpc.server.saveWorkItem(project, id, "Item " + id, "requirement");
                }
            });
            return null;
        });
    }

    private static PortalSiteContext context() {
        return new PortalSiteContext(false, null, null, null, new ProjectScope("docs"), null);
    }

    /** A document created in a space; moving it is refused without the licence. */
    @Test
    public void createAndMoveDocument() {
        ModulesDataService modules = rpc.service(ModulesDataService.class);
        CreateModuleDialog.ModuleDetails details = new CreateModuleDialog.ModuleDetails();
        details.name = "Spec";
        details.title = "Specification";
        details.spaceId = "Product";
        details.allowedWiTypes = new ArrayList<>(Arrays.asList(new JSEnumOption("requirement", "Requirement", null)));
        details.linkRole = new JSEnumOption("parent", "has parent", null);
        modules.createModule(new ProjectScope("docs"), context(), details);
        assertEquals("Specification", rpc.server.asAdmin(() -> rpc.server.trackerService.getModuleManager()
                .getModule(rpc.server.trackerService.getTrackerProject("docs"), Location.getLocation("Product/Spec")).getTitle()));

        // moving needs the licence feature of documents, which the licence stand-in does not grant
        try {
            modules.moveModule(new DSPathScope("docs", "modules/Product/Spec", false, false), "Product", "Specs", null, false);
            fail();
        } catch (GwtRpc.RpcFailure e) {
            assertTrue(e.getMessage(), e.getMessage().contains("com.cydevia.persistence.document.manage\") is denied to admin"));
        }
    }

    /**
     * A baseline of the head (a second one of its revision is refused), and the comparison of it with
     * the current revision as the scheduled job cydevia.jobs.baselines.compare: two work items added since, and a link added to the first.
     */
    @Test
    public void baselineAndScheduledCompare() throws Exception {
        BaselinesDataService baselines = rpc.service(BaselinesDataService.class);
        assertNull(baselines.createBaseline(context(), "Release 1", "The first", "HEAD"));
        String revision = baselines.loadData(context()).baselines.get(0).getBaseRevision();
        String refused = baselines.createBaseline(context(), "Again", "", revision);
        assertTrue(refused, refused.contains("dialog.createNewBaseline.message.baselineAlreadyExists"));

        saveItems("DOC-2", "DOC-3");
        rpc.server.asAdmin(() -> {
            rpc.server.inTx(() -> {
                IWorkItem linking = rpc.server.trackerService.getWorkItem("docs", "DOC-1");
                linking.addLinkedItem(rpc.server.trackerService.getWorkItem("docs", "DOC-3"),
                        rpc.server.trackerService.getTrackerProject(project).getWorkItemLinkRoleEnum().wrapOption("relates_to"), null, false);
                linking.save();
            });
            return null;
        });
        baselines.scheduleReport(context(), revision, "current");
        for (int i = 0; i < 100 && (baselines.loadData(context()).isJobRunning() || baselines.loadData(context()).reports.isEmpty()); i++) {
            Thread.sleep(100);
        }
        JSComparisonReport listed = baselines.loadData(context()).reports.get(0);
        String html = baselines.getReportData(context(), listed.getReportId()).getWorkitemsCompareHTML();
        String modified = html.substring(html.indexOf("DOC-1 - "));
        assertTrue(html, html.contains("DOC-2") && html.contains("DOC-3") && modified.contains("relates_to") && modified.contains("DOC-3"));
    }

    /** An image of another document in a document's saved rich text keeps pointing to that document. */
    @Test
    public void otherDocumentsImageSaved() {
        String saved = rpc.server.asAdmin(() -> {
            rpc.server.inTx(() -> rpc.server.trackerService.getModuleManager().createModule(project, Location.getLocation("Pics"), "Current",
                    "Current", new ArrayList<>(), rpc.server.trackerService.getTrackerProject(project).getWorkItemLinkRoleEnum().wrapOption("parent"), false).save());
            ServerFieldRichTextRenderer renderer = new ServerFieldRichTextRenderer(new ReadOnlyTransactionImpl());
            renderer.setRichTextRenderingContext(new RichTextRenderingContext(ServerUiContext.getInstance(), RichTextRenderTarget.SAVE)
                    .setMainObjectReference(DocumentReference.fromModuleLocation("docs", "Pics/Current", null)));
            return renderer.transformImageUrlForSaving("/cydevia/module-attachment/docs/Pics/Other/plan.png").toEncodedRelativeUrl("http://127.0.0.1/");
        });
        assertEquals("/cydevia/module-attachment/docs/Pics/Other/plan.png", saved);
    }

    /** The traceability matrix of the project's work items with themselves: a row and a column each. */
    @Test
    public void traceabilityMatrix() {
        TrMatrixData matrix = rpc.service(TrMatrixDataService.class).loadMatrixData(matrixQuery(), matrixQuery(), true, null, false,
                new ProjectScope("docs"));
        assertTrue(matrix.rowUris.toString(), matrix.rowUris.size() >= 1 && matrix.rowUris.equals(matrix.columnUris));
        assertTrue(matrix.rowUris.toString(), matrix.rowUris.stream().anyMatch(uri -> uri.contains("DOC-1")));
    }

    private static TrMatrixQuery matrixQuery() {
        TrMatrixQuery query = new TrMatrixQuery();
        query.query = "type:requirement";
        query.scope = new ProjectScope("docs");
        return query;
    }

    /** Whether a LiveDoc's name is taken in the project's documents folder. */
    @Test
    public void liveDocs() {
        rpc.server.writeRepoFile("/docs/documents/Requirements.xml", "<objects/>");
        LiveDocDataService liveDocs = rpc.service(LiveDocDataService.class);
        assertTrue(liveDocs.exitsDocument(context(), "Requirements.xml", null));
        assertFalse(liveDocs.exitsDocument(context(), "Design.xml", null));
    }

    /** A document copied with its two work items; a document that is not there can't be reused. */
    @Test
    public void reuseDocument() {
        document("Specs", "Valve", 2);
        ModulesDataService modules = rpc.service(ModulesDataService.class);
        ModulesDuplicationResult copied = modules.reuseModules(reuse("Valve", "Copies", "ValveCopy", false), false, false).getParentResponse();
        assertNull(copied.errors);
        assertEquals(2, items("Copies/ValveCopy"));

        ModulesDuplicationResult missing = modules.reuseModules(reuse("Gone", "Copies", "GoneCopy", false), false, false).getParentResponse();
        assertTrue(missing.errors, missing.errors.contains("dialog.editModuleProperties.label.moduleDoesNotExist"));
    }

    /** A document derived from one with two work items, then updated with the item its source gained since. */
    @Test
    public void deriveAndUpdateDocument() {
        document("Specs", "Gear", 2);
        ModulesDataService modules = rpc.service(ModulesDataService.class);
        JSModule derived = modules.reuseModules(reuse("Gear", "Derived", "GearDerived", true), false, false).getParentResponse().modules.get(0);
        assertTrue(derived.derivedFromModuleId, derived.derivedFromModuleId.endsWith("Gear"));
        assertEquals(2, items("Derived/GearDerived"));

        addItem("Specs/Gear");
        modules.updateDerivedModule(new DSPathScope("docs", "modules/Derived/GearDerived", false, false), null, false);
        assertEquals(3, items("Derived/GearDerived"));
    }

    /** The LiveDocs of the project's documents folder, by name, with their format. */
    @Test
    public void liveDocList() {
        rpc.server.writeRepoFile("/docs/documents/Lists/Plan.xml", "<objects/>");
        rpc.server.writeRepoFile("/docs/documents/Lists/Budget.xml", "<objects/>");
        ArrayList<JSLiveDoc> listed = rpc.service(LiveDocDataService.class).loadLiveDocsByContext(
                new PortalSiteContext(false, null, null, null, new DSPathScope("docs", "documents/Lists", true, false), null));
        assertEquals("Budget.xml Plan.xml", listed.stream().map(JSLiveDoc::getId).reduce((a, b) -> a + " " + b).get());
        assertEquals("xml", listed.get(0).getDocumentFormat());
    }

    /** A document's work items compared between two revisions: the one added since is listed. */
    @Test
    public void documentRevisionsCompared() {
        document("Specs", "Pump", 1);
        String before = rpc.server.asAdmin(Part001DocumentsTest::lastRevision);
        addItem("Specs/Pump");
        String after = rpc.server.asAdmin(Part001DocumentsTest::lastRevision);
        String html = rpc.service(ModulesDataService.class).getWICompare(new DSPathScope("docs", "modules/Specs/Pump", false, false), before, after);
        // one row: the work item added, linked by its id in the later revision
        assertEquals(html, 1, html.split("<tr><td").length - 1);
        assertTrue(html, html.contains("form.documentsAndWiki.label.added") && html.matches("(?s).*workitem\\?id=WI-\\d+&revision=" + after + ".*"));
    }

    /**
     * An old-style module (no space) with two work items converted to a document: refused where the document exists, then
     * converted with its page (a heading and the items, as the wiki renders them; its own work items macro marked for
     * conversion, another module's kept as it stands), the module gone.
     */
    @Test
    public void convertModuleToDocument() {
        ILinkRoleOpt parent = rpc.server.trackerService.getTrackerProject(project).getWorkItemLinkRoleEnum().wrapOption("parent");
        ITypeOpt requirement = rpc.server.trackerService.getTrackerProject(project).getWorkItemTypeEnum().wrapOption("requirement");
        StringBuilder page = new StringBuilder("<p>{module-workitems:name=Legacy} and {module-workitems:name=Other}</p><h1>Intro</h1>");
        rpc.server.asAdmin(() -> {
            rpc.server.inTx(() -> {
                IModule module = rpc.server.trackerService.getModuleManager().createModule(project, null, "Legacy",
                        new ArrayList<>(Arrays.asList(requirement)), parent, false);
                module.save();
                IWorkItem[] items = { module.createWorkItem("requirement"), module.createWorkItem("requirement") };
                module.save();
                for (IWorkItem item : items) {
                    page.append("<div id=\"cydevia_wiki macro name=module-workitem;params=id=" + item.getId() + "\"></div>");
                }
            });
            return null;
        });
        // the module's page, made from the tracker's starting page, rewritten with the content
        assertTrue(rpc.server.asAdmin(() -> rpc.server.repositoryService.getReadOnlyConnection(project.getLocation())
                .exists(project.getLocation().append("modules/Legacy/page.xml"))));
        rpc.server.writeRepoFile("/docs/modules/Legacy/page.xml", "<wiki-page><content><![CDATA[" + page + "]]></content></wiki-page>");
        document("Specs", "Taken", 0);
        ModulesDataService modules = rpc.service(ModulesDataService.class);
        DSPathScope legacy = new DSPathScope("docs", "modules/Legacy", false, false);
        assertEquals("[DOCUMENT_EXISTS]", modules.convertToDocument(legacy, "Taken", "Specs").getErrors().toString());

        assertNull(modules.convertToDocument(legacy, "Legacy", "Converted").getErrors());
        // the heading became a work item of its own
        assertEquals(3, items("Converted/Legacy"));
        String home = rpc.server.asAdmin(() -> module("Converted/Legacy").getHomePageContent().getContent());
        assertTrue(home, home.startsWith("<p>{convert-module-workitems:name=Legacy} and {module-workitems:name=Other}</p>"));
        assertTrue(rpc.server.asAdmin(() -> module("Legacy").isUnresolvable()));
    }

    private static void document(String space, String name, int items) {
        ILinkRoleOpt parent = rpc.server.trackerService.getTrackerProject(project).getWorkItemLinkRoleEnum().wrapOption("parent");
        rpc.server.asAdmin(() -> {
            rpc.server.inTx(() -> {
                IModule module = rpc.server.trackerService.getModuleManager().createModule(project, Location.getLocation(space), name, name,
                        new ArrayList<>(), parent, false);
                module.save();
                for (int i = 0; i < items; i++) {
                    module.createWorkItem("requirement");
                }
                module.save();
            });
            return null;
        });
    }

    private static void addItem(String location) {
        rpc.server.asAdmin(() -> {
            rpc.server.inTx(() -> {
                IModule module = module(location);
                module.createWorkItem("requirement");
                module.save();
            });
            return null;
        });
    }

    private static IModule module(String location) {
        return rpc.server.trackerService.getModuleManager().getModule(project, Location.getLocation(location));
    }

    private static int items(String location) {
        return rpc.server.asAdmin(() -> module(location).getAllWorkItems().size());
    }

    private static ArrayList<ReuseModuleDetails> reuse(String name, String targetSpace, String targetName, boolean derive) {
        ReuseModuleDetails details = new ReuseModuleDetails("docs", name, "Specs");
        details.targetProjectId = "docs";
        details.targetSpace = targetSpace;
        details.targetName = targetName;
        details.targetTitle = targetName;
        details.derive = derive;
        return new ArrayList<>(Arrays.asList(details));
    }

    private static String lastRevision() {
        IRepositoryReadOnlyConnection connection = rpc.server.repositoryService.getReadOnlyConnection(project.getLocation());
        return connection.getLastRevision(connection.getRepositoryInfo().getRootLocation());
    }
}
