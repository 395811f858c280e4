package com.cydevia.alm.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.tracker.IModuleManager;
import com.cydevia.alm.tracker.internal.ModuleManager;
import com.cydevia.alm.tracker.internal.variantmanagement.VariantManagementJob;
import com.cydevia.alm.tracker.internal.variantmanagement.VariantManagementService;
import com.cydevia.alm.tracker.model.ILinkRoleOpt;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.variantmanagement.IVariantManagementService;
import com.cydevia.core.util.types.Text;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.jobs.IJob;
import com.cydevia.platform.jobs.IJobService;
import com.cydevia.platform.jobs.IJobStatus;
import com.cydevia.subterra.base.location.Location;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/** Documents with work items in them, as the start joins the module manager and the document renderer. */
public class Part009DocumentsTest {

    private static TrackerServerFixture server;
    private static IProject project;

    @BeforeClass
    public static void start() throws Exception {
        server = TrackerServerFixture.start("alm-009-documents-test");
        project = server.createProject("docs");
        server.writeEnumeration("docs", "type", "<option id=\"requirement\" name=\"Requirement\" default=\"true\"/>");
        server.writeEnumeration("docs", "status", "<option id=\"open\" name=\"Open\" default=\"true\"/>");
        server.writeEnumeration("docs", "workitem-link-role", "<option id=\"parent\" name=\"has parent\" default=\"true\"/>");
    }

    /** Work items made in a document stand in its structure in the order made, also when the document is read again. */
    @Test
    public void documentKeepsItsWorkItemsInOrder() {
        IModuleManager moduleManager = server.trackerService.getModuleManager();
        ILinkRoleOpt parentRole = server.trackerService.getTrackerProject(project).getWorkItemLinkRoleEnum().wrapOption("parent");
        List<String> made = server.asAdmin(() -> {
            List<String> ids = new ArrayList<>();
            server.inTx(() -> {
                IModule module = moduleManager.createModule(project, Location.getLocation("Specs"),
                        "Valve", "Valve", new ArrayList<>(), parentRole, false);
                module.save();
                ids.add(module.createWorkItem("requirement").getId());
                ids.add(module.createWorkItem("requirement").getId());
                module.save();
            });
            return ids;
        });

        IModule module = moduleManager.getModule(project, Location.getLocation("Specs/Valve"));
        List<String> read = new ArrayList<>();
        for (IModule.IStructureNode node : module.getRootNode().getChildren()) {
            read.add(node.getWorkItem().getId());
        }
        assertEquals(2, made.size());
        assertEquals(made, read);
        // the page holds the work items the structure is read from
        assertTrue(module.getHomePageContent().getContent().contains("params=id=" + made.get(1)));
    }

    /** The comments stay with the source document, so a copy's page keeps none of their markers. */
    @Test
    public void copiedDocumentKeepsNoCommentMarkers() {
        IModuleManager moduleManager = server.trackerService.getModuleManager();
        ILinkRoleOpt parentRole = server.trackerService.getTrackerProject(project).getWorkItemLinkRoleEnum().wrapOption("parent");
        IModule copy = server.asAdmin(() -> {
            IModule[] made = new IModule[1];
            server.inTx(() -> {
                IModule module = moduleManager.createModule(project, Location.getLocation("Specs"), "Lid", "Lid",
                        new ArrayList<>(), parentRole, false);
                module.setHomePageContent(Text.html("<p>Seal <span id=\"cydevia-comment:5\" contentEditable=\"false\"/>it</p>"));
                module.save();
                made[0] = moduleManager.duplicate(module, project, Location.getLocation("Copies"), "Lid", parentRole, null, null, null, null);
            });
            return made[0];
        });

        assertEquals("<p>Seal it</p>", copy.getHomePageContent().getContent().trim());
    }

    /**
     * The variant management job run on a source document, a variant and a target: the target document is the source
     * branched with the work items the service's provider keeps (of three, the first two) and the variant set.
     */
    @Test
    public void variantJobBranchesTheSourceDocument() throws Exception {
        ILinkRoleOpt parentRole = server.trackerService.getTrackerProject(project).getWorkItemLinkRoleEnum().wrapOption("parent");
        List<String> ids = new ArrayList<>();
        server.asAdmin(() -> {
            server.inTx(() -> {
                IModule module = server.trackerService.getModuleManager().createModule(project, Location.getLocation("Specs"),
                        "Pump", "Pump", new ArrayList<>(), parentRole, false);
                module.save();
                for (int i = 0; i < 3; i++) {
                    ids.add(module.createWorkItem("requirement").getId());
                }
                module.save();
                server.saveWorkItem(project, "VAR-1", "Pump for the lab", "requirement");
            });
            return null;
        });
        ModuleManager moduleManager = (ModuleManager) server.trackerService.getModuleManager();
        VariantManagementService variants = (VariantManagementService) PlatformContext.getPlatform().lookupService(IVariantManagementService.class);
        moduleManager.setTrackerService(server.licensedFor("canBranchDocuments"));
        variants.setTrackerService(server.licensedFor("canUseVariantManagement"));
        IJob job;
        try {
            IJobService jobService = PlatformContext.getPlatform().lookupService(IJobService.class);
            job = server.asAdmin(() -> {
                VariantManagementJob.VariantManagementJobUnit unit = (VariantManagementJob.VariantManagementJobUnit) jobService.getJobUnitRepository()
                        .getJobUnitFactory(VariantManagementJob.JOB_NAME).createJobUnit("variant");
                unit.setSourceDocument(moduleManager.getModule(project, Location.getLocation("Specs/Pump")));
                unit.setVariant(server.trackerService.getWorkItem("docs", "VAR-1"));
                unit.setTargetLocation(Location.getLocation("Variants"));
                unit.setTargetName("Lab pump");
                IJob spawned = jobService.getJobManager().spawnJob(unit, null);
                spawned.schedule();
                return spawned;
            });
            job.join();
        } finally {
            moduleManager.setTrackerService(server.trackerService);
            variants.setTrackerService(server.trackerService);
        }

        assertEquals(job.getStatus().getMessage(), IJobStatus.JobStatusType.STATUS_TYPE_OK, job.getStatus().getType());
        IModule branched = moduleManager.getModule(project, Location.getLocation("Variants/Lab pump"));
        List<String> kept = new ArrayList<>();
        Matcher reference = Pattern.compile("params=id=([^|\"]+)").matcher(branched.getHomePageContent().getContent());
        while (reference.find()) {
            kept.add(reference.group(1));
        }
        assertEquals(ids.subList(0, 2), kept);
        assertEquals("VAR-1", branched.getVariant().getId());
    }
}
