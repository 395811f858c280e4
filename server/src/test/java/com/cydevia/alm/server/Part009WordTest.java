package com.cydevia.alm.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.tracker.IModuleManager;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.exporter.IExportManager;
import com.cydevia.alm.tracker.importer.docanalysis.IDocumentAnalysisService;
import com.cydevia.alm.tracker.importer.docanalysis.IDocumentAnalyzer;
import com.cydevia.alm.tracker.importer.docanalysis.IDocumentParser;
import com.cydevia.alm.tracker.exporter.ModuleExportConfiguration;
import com.cydevia.alm.tracker.internal.exporters.DefaultExportHelper;
import com.cydevia.alm.tracker.internal.exporters.WordExporter;
import com.cydevia.alm.tracker.importer.IImportCommand;
import com.cydevia.alm.tracker.importer.ModuleImportConfiguration;
import com.cydevia.alm.tracker.internal.importers.WmlRoundTripImporter;
import com.cydevia.platform.ITransactionService;
import org.docx4j.wml.Document;
import com.cydevia.alm.tracker.internal.importers.excel.NullLogger;
import com.cydevia.alm.tracker.model.ILinkRoleOpt;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.core.util.types.Text;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.subterra.base.location.Location;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.docx4j.XmlUtils;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Word side of part 009 as the start joins it: a document (module) exported to a .docx by the
 * Word exporter, read back with docx4j.
 */
public class Part009WordTest {

    private static TrackerServerFixture server;
    private static ITrackerService trackerService;
    private static IRepositoryService repositoryService;
    private static IProject project;

    @BeforeClass
    public static void start() throws Exception {
        server = TrackerServerFixture.start("alm-009-word-test");
        trackerService = server.trackerService;
        repositoryService = server.repositoryService;
        project = server.createProject("spec");
        server.writeEnumeration("spec", "type", "<option id=\"requirement\" name=\"Requirement\" default=\"true\"/>");
        server.writeEnumeration("spec", "status", "<option id=\"open\" name=\"Open\" default=\"true\"/>");
        // The parent role is the default link role, and it is used as the documents' structure
        // link role.
        server.writeEnumeration("spec", "workitem-link-role", "<option id=\"parent\" name=\"has parent\" default=\"true\"/>");
        server.asAdmin(() -> {
            server.inTx(() -> {
                server.saveWorkItem(project, "SP-1", "The pump starts within two seconds", "requirement");
                server.saveWorkItem(project, "SP-2", "The pump stops when the tank is full", "requirement");
            });
            return null;
        });
    }

    /** A document in Specs whose page holds the work items' headings. */
    private static IModule createDocument(String name, String page) {
        IModuleManager moduleManager = trackerService.getModuleManager();
        ILinkRoleOpt parentRole = trackerService.getTrackerProject(project).getWorkItemLinkRoleEnum().wrapOption("parent");
        // A one-element array, because the lambda cannot assign a local variable.
        IModule[] module = new IModule[1];
        server.asAdmin(() -> {
            server.inTx(() -> {
                module[0] = moduleManager.createModule(project, Location.getLocation("Specs"), name, name, new ArrayList<>(), parentRole, false);
                // The page's h2 ids carry the module-workitem macro with a work item id; these
                // headings are what the exporter writes as work item headings.
                module[0].setHomePageContent(Text.html(page));
                module[0].save();
            });
            return null;
        });
        return module[0];
    }

    /**
     * The Word export (behind its licence check) writes each work item heading of the document as a
     * Word heading with the work item's title and its id in a locked content control, and the module's
     * URI as a custom property.
     */
    @Test
    public void wordExportWritesTheWorkItemHeadings() throws Exception {
        // A plain h1 and two work item headings, for SP-1 and SP-2.
        IModule module = createDocument("Pump", "<h1>Pump</h1>\n"
                + "<h2 id=\"cydevia_wiki macro name=module-workitem;params=id=SP-1\">SP-1</h2>\n"
                + "<h2 id=\"cydevia_wiki macro name=module-workitem;params=id=SP-2\">SP-2</h2>\n");
        // Checks that the exporter is registered under "wmlExport"; the export below still builds
        // its own exporter.
        assertNotNull(PlatformContext.getPlatform().lookupService(IExportManager.class).getExporterDescriptor("wmlExport"));

        // Built directly with the tracker service from licensedFor("canUseModules"), so the export
        // passes its licence check.
        WordExporter exporter = new WordExporter(new DefaultExportHelper(), repositoryService, server.licensedFor("canUseModules"));
        byte[] docx = server.asAdmin(() -> {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // An empty parameter map, so no field is exported as editable here.
            exporter.export(new ModuleExportConfiguration(module, "UTF-8", new ArrayList<String>(), null, new HashMap<String, Object>()), out);
            return out.toByteArray();
        });

        WordprocessingMLPackage pkg = WordprocessingMLPackage.load(new ByteArrayInputStream(docx));
        // The body is marshalled to a string, so the checks match on XML text.
        String body = XmlUtils.marshaltoString(pkg.getMainDocumentPart().getJaxbElement(), true, false);
        assertTrue(body, body.contains("The pump starts within two seconds") && body.contains("The pump stops when the tank is full"));
        // Each h2 becomes a Heading2 paragraph, and the id sits in a content control tagged "id".
        assertTrue(body, body.contains("<w:pStyle w:val=\"Heading2\"/>") && body.contains("<w:tag w:val=\"id\"/>"));
        // The control holds "project/id", as in spec/SP-1.
        assertTrue(body, body.contains(">spec/SP-1<") && body.contains("w:val=\"sdtContentLocked\""));
        assertEquals(module.getUri().toString(), pkg.getDocPropsCustomPart().getProperty(WordExporter.PROP_MODULE_URI).getLpwstr());
    }

    /**
     * The Word import behind its licence checks (the command itself stops at the licence check of the
     * document's round-trip template): the analysis service that the start registers parses the
     * .docx and, by the rule passed as configuration XML, makes a work item of each heading.
     */
    @Test
    public void wordImportMakesAWorkItemPerHeading() throws Exception {
        WordprocessingMLPackage source = WordprocessingMLPackage.createPackage();
        MainDocumentPart main = source.getMainDocumentPart();
        // Two Heading1 paragraphs with a body paragraph between them; only headings start a work
        // item, so two are expected.
        main.addStyledParagraphOfText("Heading1", "Valve opens on demand");
        main.addParagraphOfText("The valve opens when the pressure drops.");
        main.addStyledParagraphOfText("Heading1", "Valve closes on overload");
        ByteArrayOutputStream docx = new ByteArrayOutputStream();
        source.save(docx);
        // One rule: each heading starts a requirement whose title is the text of its first
        // paragraph.
        String configXml = "<configuration><workItemRules><workItemRule>"
                + "<workItemType>requirement</workItemType><startCondition><isHeading/></startCondition>"
                + "<fieldRules><fieldRule><field>title</field><value><textOfFirstParagraph/></value></fieldRule></fieldRules>"
                + "</workItemRule></workItemRules></configuration>";
        IModule module = createDocument("Valve", "<h1>Valve</h1>");

        IDocumentAnalysisService analysis = PlatformContext.getPlatform().lookupService(IDocumentAnalysisService.class);
        List<String> titles = server.asAdmin(() -> {
            IDocumentParser parser = analysis.createDocumentParser(null);
            parser.setLogger(new NullLogger());
            parser.setDocument(new ByteArrayInputStream(docx.toByteArray()));
            IDocumentAnalyzer analyzer = analysis.createDocumentAnalyzer(module,
                    analysis.readConfigurationFromXML(new ByteArrayInputStream(configXml.getBytes(StandardCharsets.UTF_8)), project));
            parser.setDocumentAnalyzer(analyzer);
            parser.parseDocument(null, false);
            List<String> result = new ArrayList<String>();
            // The titles are read from the recognized work items the analyzer collected.
            for (IDocumentAnalyzer.IWorkItemData data : analyzer.getRecognizedWorkItems()) {
                result.add(data.getWorkItem().getTitle());
            }
            return result;
        });
        assertEquals("[Valve opens on demand, Valve closes on overload]", titles.toString());
    }
    /**
     * Word round-trip: the document exported by the Word exporter with the title editable, the
     * title of SP-1 changed in the .docx with docx4j, and the file imported back by the Word
     * round-trip importer: the work item carries the new title.
     */
    @Test
    public void wordRoundTripImportTakesTheChangedTitle() throws Exception {
        server.asAdmin(() -> {
            // SP-3 is used only here, so the changed title cannot break the export test's
            // expectations for SP-1 and SP-2, whatever order the tests run in.
            server.inTx(() -> server.saveWorkItem(project, "SP-3", "The tank holds ten litres", "requirement"));
            return null;
        });
        IModule module = createDocument("Tank", "<h2 id=\"cydevia_wiki macro name=module-workitem;params=id=SP-3\">SP-3</h2>\n");
        ITrackerService licensed = server.licensedFor("canUseModules");
        HashMap<String, Object> params = new HashMap<String, Object>();
        // Exports the title as editable, the field the round trip changes.
        params.put("editableFields", "editable=title");
        byte[] docx = server.asAdmin(() -> {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            new WordExporter(new DefaultExportHelper(), repositoryService, licensed)
                    .export(new ModuleExportConfiguration(module, "UTF-8", new ArrayList<String>(), null, params), out);
            return out.toByteArray();
        });

        WordprocessingMLPackage pkg = WordprocessingMLPackage.load(new ByteArrayInputStream(docx));
        MainDocumentPart main = pkg.getMainDocumentPart();
        String body = XmlUtils.marshaltoString(main.getJaxbElement(), true, false);
        // The title must appear as one unbroken string in the XML, or the replace below would
        // change nothing.
        assertTrue(body, body.contains("The tank holds ten litres"));
        // Every occurrence in the body is replaced, and the edited XML is unmarshalled back into
        // the main part before saving.
        main.setJaxbElement((Document) XmlUtils.unmarshalString(body.replace("The tank holds ten litres", "The tank holds twelve litres")));
        ByteArrayOutputStream changed = new ByteArrayOutputStream();
        pkg.save(changed);

        // The importer is wired by hand with the licensed tracker service and the platform's
        // transaction service.
        WmlRoundTripImporter importer = new WmlRoundTripImporter();
        importer.setTrackerService(licensed);
        importer.setTransactionService(PlatformContext.getPlatform().lookupService(ITransactionService.class));
        IImportCommand.IImportResult result = server.asAdmin(() -> {
            IImportCommand command = importer.createImportCommand();
            // The changed file goes back into the same module it was exported from.
            command.setImportConfiguration(new ModuleImportConfiguration(new ByteArrayInputStream(changed.toByteArray()), module, null));
            command.setLogger(new NullLogger());
            command.execute();
            return command.getResult();
        });
        assertEquals(IImportCommand.IImportResult.Status.OK, result.getStatus());
        // Read back through the plain tracker service to check the stored value.
        String title = server.asAdmin(() -> trackerService.getWorkItem("spec", "SP-3").getTitle());
        assertEquals("The tank holds twelve litres", title);
    }
}
