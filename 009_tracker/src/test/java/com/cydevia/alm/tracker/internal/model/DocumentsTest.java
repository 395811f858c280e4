package com.cydevia.alm.tracker.internal.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.tracker.IModuleManager;
import com.cydevia.alm.tracker.IModulePageLayouter;
import com.cydevia.alm.tracker.internal.ModuleLinksUpdater;
import com.cydevia.alm.tracker.internal.WikiRenderingProvider;
import com.cydevia.alm.tracker.internal.variantmanagement.VariantManagementJob;
import com.cydevia.alm.tracker.model.ILinkRoleOpt;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.variantmanagement.IVariantManagementConfiguration;
import com.cydevia.alm.tracker.variantmanagement.IVariantManagementService;
import com.cydevia.platform.ITransactionService;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.jobs.IJobStatus;
import com.cydevia.platform.jobs.spi.NullProgressMonitor;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import javax.transaction.Status;
import javax.transaction.Synchronization;

import org.junit.BeforeClass;
import org.junit.Test;

/** Documents (modules) made by the module manager, as the start joins it. */
public class DocumentsTest {

    private static DocumentsTestPlatform platform;
    private static IProject project;
    private static ILinkRoleOpt parentRole;

    @BeforeClass
    public static void createProject() throws Exception {
        platform = DocumentsTestPlatform.get();
        project = platform.createProject("docs");
        platform.writeEnum("docs", "type", "requirement:Requirement", "heading:Heading");
        platform.writeEnum("docs", "workitem-link-role", "parent:has parent");
        parentRole = platform.trackerService().getTrackerProject(project).getWorkItemLinkRoleEnum().wrapOption("parent");
    }

    @Test
    public void documentIsCreatedInItsSpaceAndReadBack() {
        IModuleManager moduleManager = platform.trackerService().getModuleManager();
        platform.as("admin", () -> {
            platform.inTx(() -> moduleManager.createModule(project, Location.getLocation("Specs"), "Pump", "Pump",
                    new ArrayList<>(), parentRole, false).save());
            return null;
        });

        IModule module = moduleManager.getModule(project, Location.getLocation("Specs/Pump"));
        assertFalse(module.isUnresolvable());
        assertEquals("Pump", module.getTitle());
        assertEquals("Specs", module.getModuleFolder());
        assertEquals("parent", module.getStructureLinkRole().getId());
        // a new document starts with the default home page, its heading the document's name
        assertEquals("<h1>Pump</h1>", module.getHomePageContent().getContent().trim());
        assertEquals(0, module.getRootNode().getChildren().size());
    }

    @Test
    public void pageLinkToAnItemThatWasNotCopiedIsKept() {
        String page = "<div id=\"cydevia_wiki macro name=module-workitem;params=id=DOCS-1\"></div>"
                + "<div id=\"cydevia_wiki macro name=module-workitem;params=id=DOCS-2\"></div>";

        String updated = new ModuleLinksUpdater(null, project, Map.of("DOCS-1", "DOCS-7")).updateLinksInWikiContent(page);

        assertEquals(page.replace("id=DOCS-1", "id=DOCS-7"), updated);
    }

    @Test
    public void idsOfAPageSeparatedByOneCharacterAreAllMapped() {
        String updated = ModuleLinksUpdater.updateLinksInWikiContentOld("<p>DOCS-1,DOCS-2.</p>",
                Map.of("DOCS-1", "DOCS-7", "DOCS-2", "DOCS-8"), Set.of("DOCS"));

        assertEquals("<p>DOCS-7,DOCS-8.</p>", updated);
    }

    /** The variant service fails after it has begun to change things: the job fails and its transaction is rolled back. */
    @Test
    public void failedVariantGenerationIsRolledBack() throws Exception {
        IModuleManager moduleManager = platform.trackerService().getModuleManager();
        IModule[] source = new IModule[1];
        IWorkItem[] variant = new IWorkItem[1];
        platform.as("admin", () -> {
            platform.inTx(() -> {
                source[0] = moduleManager.createModule(project, Location.getLocation("_default"), "Valve", "Valve",
                        new ArrayList<>(), parentRole, false);
                source[0].save();
                variant[0] = platform.trackerService().createWorkItem(project);
                variant[0].setValue("id", "DOCS-9");
                variant[0].save();
            });
            return null;
        });
        ITransactionService txService = PlatformContext.getPlatform().lookupService(ITransactionService.class);
        int[] outcome = new int[1];
        PlatformContext.getPlatform().registerService(IVariantManagementService.class, new IVariantManagementService() {
            @Override
            public IModule generateSpecificationsForVariant(IModule module, IWorkItem variantItem, ILocation targetLocation, String title) {
                try {
                    txService.getTransaction().registerSynchronization(new Synchronization() {
                        @Override
                        public void beforeCompletion() {
                        }

                        @Override
                        public void afterCompletion(int status) {
                            outcome[0] = status;
                        }
                    });
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                throw new IllegalStateException("Branching failed");
            }

            @Override
            public IVariantManagementConfiguration getConfiguration() {
                return null;
            }
        });
        VariantManagementJob.VariantManagementJobUnit unit = (VariantManagementJob.VariantManagementJobUnit) new VariantManagementJob()
                .createJobUnit("variant");
        unit.setSourceDocument(source[0]);
        unit.setVariant(variant[0]);
        unit.setTargetLocation(Location.getLocation("Variants"));
        unit.setTargetName("Valve A");

        IJobStatus status = platform.as("admin", () -> unit.run(new NullProgressMonitor()));

        assertEquals(IJobStatus.JobStatusType.STATUS_TYPE_FAILED, status.getType());
        assertEquals("Branching failed", status.getMessage());
        assertEquals(Status.STATUS_ROLLEDBACK, outcome[0]);
    }

    /** The wiki source of each HTML block of a page, unescaped, is rendered into the block's content. */
    private static String renderedWikiSource(String escapedSource) {
        String[] input = new String[1];
        WikiRenderingProvider.IWikiRenderingAccessor before = WikiRenderingProvider.wikiRenderingAccessor;
        WikiRenderingProvider.wikiRenderingAccessor = (document, wiki, pdfExportId, isCompare, query, language) -> input[0] = wiki;
        try {
            new ModuleHomeRenderer(null, "html", null, null, null, null) {
                @Override
                protected boolean canReadWIsInProjectImpl(IContextId contextId) {
                    return true;
                }

                @Override
                protected IModulePageLayouter getHomePageLayouter(IModulePageLayouter.IRenderingLayout layout) {
                    return null;
                }
            }.renderHTMLBlocks("<div id=\"cydevia_editor_html_block1\"><div id=\"cydevia_editor_html_block_content\" contentEditable=\"false\"></div>"
                    + "<pre id=\"cydevia_editor_html_block_source\">" + escapedSource + "</pre></div>");
        } finally {
            WikiRenderingProvider.wikiRenderingAccessor = before;
        }
        return input[0];
    }

    @Test
    public void htmlBlockSourceIsRendered() {
        assertEquals("<b>bold</b>\n<hr id=\"delimiter\">\n", renderedWikiSource("&lt;b&gt;bold&lt;/b&gt;"));
    }

    @Test
    public void escapedEntityOfAnHtmlBlockSourceStaysText() {
        assertEquals("<b>a &lt; b</b>\n<hr id=\"delimiter\">\n", renderedWikiSource("&lt;b&gt;a &amp;lt; b&lt;/b&gt;"));
    }

    @Test
    public void locationNamingNoDocumentDoesNotExist() {
        IModuleManager moduleManager = platform.trackerService().getModuleManager();
        assertFalse(moduleManager.existModule(project, Location.getLocation("/docs/Specs")));
    }

    @Test
    public void documentIsNotCreatedBelowTwoFolders() {
        try {
            platform.as("admin", () -> platform.trackerService().getModuleManager().createModule(project, Location.getLocation("Specs/Old"),
                    "Pump", "Pump", new ArrayList<>(), parentRole, false));
            fail("a document was created in a folder of a folder");
        } catch (IllegalArgumentException expected) {
            assertEquals("Invalid location: Specs/Old", expected.getMessage());
        }
    }
}
