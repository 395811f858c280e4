package com.cydevia.alm.install;

import static com.cydevia.alm.install.TestFiles.write;
import static com.cydevia.alm.install.TestFiles.xpath;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The XML configuration editors, each on a small file of its kind.
 */
public class XmlEditorsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The XML declaration is written as a line of its own before the content.
     */
    private File xml(String name, String content) throws Exception {
        return write(tmp.getRoot(), name, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>", content);
    }

    @Test
    public void xmlEditorAddsMissingAttributesAndReplacesComments() throws Exception {
        File file = xml("config.xml", "<config><!-- old: remove me --><a/><g><a x=\"keep\"/><!-- old: note --></g></config>");
        XMLEditor editor = new XMLEditor();
        editor.open(file);
        // Only "a" elements without an x attribute get one, so the nested x="keep" stays.
        editor.addAttribute("a", "x", "new");
        // A comment containing the text is removed when the replacement is null, and otherwise its
        // whole text is replaced, including the "old:" prefix.
        editor.replaceComments("remove me", null);
        editor.replaceComments("note", "new note");
        assertTrue(editor.save());
        assertEquals("new", xpath(file, "/config/a/@x"));
        assertEquals("keep", xpath(file, "/config/g/a/@x"));
        assertEquals("1", xpath(file, "count(//comment())"));
        assertEquals("new note", xpath(file, "/config/g/comment()"));
    }

    @Test
    public void enumOptionsAreAddedOnceAndChanged() throws Exception {
        File file = xml("status-enum.xml", "<enumeration><option id=\"open\" name=\"Open\" sortOrder=\"1\"/></enumeration>");
        EnumEditor editor = new EnumEditor();
        editor.open(file);
        // An option with an existing id is not added again, and its name stays "Open" until
        // setOptionProperty.
        editor.addOption("open", "Again", null, null, null, 5);
        // The -1 gives the new option sortOrder 2, after the existing option's 1. The new option
        // gets a description but no oppositeName attribute.
        editor.addOption("done", "Done", "", "finished", null, -1);
        editor.setOptionProperty("open", "name", "Opened");
        // A null value removes the attribute.
        editor.setOptionProperty("open", "sortOrder", null);
        assertTrue(editor.save());
        assertEquals("2", xpath(file, "count(/enumeration/option)"));
        assertEquals("Opened", xpath(file, "/enumeration/option[@id='open']/@name"));
        assertEquals("0", xpath(file, "count(/enumeration/option[@id='open']/@sortOrder)"));
        assertEquals("2", xpath(file, "/enumeration/option[@id='done']/@sortOrder"));
        assertEquals("finished", xpath(file, "/enumeration/option[@id='done']/@description"));
        assertEquals("0", xpath(file, "count(/enumeration/option[@id='done']/@oppositeName)"));
    }

    @Test
    public void timePointFieldsAreShiftedByDaysSinceCompareDate() throws Exception {
        File file = xml("time-point.xml", "<time-point><field id=\"time\">2020-01-01</field>"
                + "<field id=\"earliestPlannedStart\">2020-02-28</field><field id=\"title\">2020-01-01</field>"
                + "<field id=\"time\"> </field></time-point>");
        // The compare date lies ten days back. 2020-01-01 becomes 2020-01-11, and 2020-02-28
        // becomes 2020-03-09 across the leap day. The title field keeps its date-like text, and
        // the blank time field stays blank.
        Calendar tenDaysAgo = Calendar.getInstance();
        tenDaysAgo.add(Calendar.DAY_OF_MONTH, -10);
        TimePointEditor editor = new TimePointEditor();
        editor.open(file);
        editor.shiftTime(tenDaysAgo.getTime());
        assertTrue(editor.save());
        assertEquals("2020-01-11", xpath(file, "/time-point/field[1]"));
        assertEquals("2020-03-09", xpath(file, "/time-point/field[2]"));
        assertEquals("2020-01-01", xpath(file, "/time-point/field[3]"));
        assertEquals(" ", xpath(file, "/time-point/field[4]"));
    }

    @Test
    public void scheduleCalculationsBecomeJobs() throws Exception {
        File file = xml("schedule.xml", "<schedule/>");
        ScheduleEditor editor = new ScheduleEditor();
        editor.open(file);
        // A calculation becomes a job with id "master.build", a calculationDescriptorName child
        // and the "_default" deployment space. The second call with the same calculation name adds
        // nothing.
        editor.addCalculation("Nightly", "nightly-calc", "0 0 1 * * ?");
        editor.addCalculation("Again", "nightly-calc", null);
        editor.addJob("Index", "index.refresh", "0 0 2 * * ?");
        // A job id already present adds nothing, so the file holds two jobs.
        editor.addJob("Index again", "index.refresh", null);
        assertTrue(editor.save());
        assertEquals("2", xpath(file, "count(/schedule/job)"));
        assertEquals("master.build", xpath(file, "/schedule/job[1]/@id"));
        assertEquals("nightly-calc", xpath(file, "/schedule/job[1]/calculationDescriptorName"));
        assertEquals("_default", xpath(file, "/schedule/job[1]/localDeploymentSpaceName"));

        editor.open(file);
        // The job takes the new id, keeps the cron expression as an attribute and loses all its
        // child elements.
        editor.convertCalculationToJob("nightly-calc", "build.nightly");
        assertTrue(editor.save());
        assertEquals("build.nightly", xpath(file, "/schedule/job[1]/@id"));
        assertEquals("0 0 1 * * ?", xpath(file, "/schedule/job[1]/@cronExpression"));
        assertEquals("0", xpath(file, "count(/schedule/job[1]/*)"));
    }

    @Test
    public void perspectivesTellWhetherRepositoryIsListed() throws Exception {
        PerspectivesEditor editor = new PerspectivesEditor();
        // The perspective text is matched after trimming spaces and line breaks. Only perspective
        // elements count.
        editor.open(xml("a.xml", "<perspectives><perspective> tracker </perspective><perspective>\n repository\n</perspective></perspectives>"));
        assertTrue(editor.hasRepository());
        editor.open(xml("b.xml", "<perspectives><perspective>tracker</perspective><other>repository</other></perspectives>"));
        assertFalse(editor.hasRepository());
    }

    @Test
    public void queriesAreAddedOnce() throws Exception {
        File file = xml("queries.xml", "<queries><query name=\"mine\" query=\"assignee:me\"/></queries>");
        QueriesEditor editor = new QueriesEditor();
        editor.open(file);
        // A query name already present adds nothing, not even a new query text, so save reports no
        // change.
        editor.addQuery("mine", "other");
        assertFalse(editor.save());
        editor.addQuery("open", "status:open");
        assertTrue(editor.save());
        assertEquals("2", xpath(file, "count(/queries/query)"));
        assertEquals("status:open", xpath(file, "/queries/query[@name='open']/@query"));
    }

    @Test
    public void shortcutsAreAddedAndConvertedToPagePaths() throws Exception {
        File file = xml("shortcuts.xml", "<shortcuts>"
                + "<shortcut name=\"repo\" perspective=\"repository\"/>"
                + "<shortcut name=\"spec\" pagePath=\"module\" scope=\"document/P1/modules/Spec\"/>"
                + "<shortcut name=\"home\" pagePath=\"home\" scope=\"doc_folder/P1/modules\"/>"
                + "<shortcut name=\"docs\" pagePath=\"overview\" scope=\"document/P1/documents/D\"/>"
                + "<shortcut name=\"items\" pagePath=\"workitems\" scope=\"doc_folder/P2/modules/M\" query=\"q\" icon=\"i\"/>"
                + "<shortcut name=\"table\" pagePath=\"workitems\" scope=\"document/P2/documents/D\" query=\"q\"/>"
                + "<shortcut name=\"noscope\" pagePath=\"home\"/>"
                + "</shortcuts>");
        ShortcutsEditor editor = new ShortcutsEditor();
        editor.open(file);
        // perspective="repository" becomes pagePath "repository/browser". A document scope stays,
        // and the path after the project id becomes the pagePath. A doc_folder scope becomes
        // "project/<id>", with the rest as pagePath. Workitems shortcuts lose their query for a
        // folder scope and get tab="table" for a document scope. A shortcut without a scope is
        // left as it is.
        editor.updateShortcutsFormat();
        ShortcutsEditor.Shortcut shortcut = new ShortcutsEditor.Shortcut("new", "workitems", null);
        shortcut.query = "type:task";
        editor.addShortcut(shortcut);
        // A second shortcut with a name already present is ignored.
        editor.addShortcut(new ShortcutsEditor.Shortcut("new", "other", "x"));
        assertEquals("workitems", editor.getShortcutElement("new").getAttribute("pagePath"));
        assertTrue(editor.save());

        String s = "/shortcuts/shortcut[@name='%s']/@%s";
        assertEquals("repository/browser", xpath(file, String.format(s, "repo", "pagePath")));
        assertEquals("", xpath(file, String.format(s, "repo", "perspective")));
        assertEquals("modules/Spec", xpath(file, String.format(s, "spec", "pagePath")));
        assertEquals("document/P1/modules/Spec", xpath(file, String.format(s, "spec", "scope")));
        assertEquals("modules", xpath(file, String.format(s, "home", "pagePath")));
        assertEquals("project/P1", xpath(file, String.format(s, "home", "scope")));
        assertEquals("documents/D", xpath(file, String.format(s, "docs", "pagePath")));
        assertEquals("document/P1/documents/D", xpath(file, String.format(s, "docs", "scope")));
        assertEquals("modules/M", xpath(file, String.format(s, "items", "pagePath")));
        assertEquals("project/P2", xpath(file, String.format(s, "items", "scope")));
        assertEquals("i", xpath(file, String.format(s, "items", "icon")));
        assertEquals("0", xpath(file, "count(/shortcuts/shortcut[@name='items']/@query)"));
        assertEquals("table", xpath(file, String.format(s, "table", "tab")));
        assertEquals("q", xpath(file, String.format(s, "table", "query")));
        assertEquals("home", xpath(file, String.format(s, "noscope", "pagePath")));
        assertEquals("1", xpath(file, "count(/shortcuts/shortcut[@name='new'])"));
        assertEquals("type:task", xpath(file, String.format(s, "new", "query")));
        // The conversion ran before this shortcut was added, so it gets no tab.
        assertEquals("0", xpath(file, "count(/shortcuts/shortcut[@name='new']/@tab)"));
    }

    @Test
    public void projectsAreMarkedOncePerIdAndPath() throws Exception {
        File file = xml("projects.xml", "<projects><project id=\"a\" path=\"/A\"/><project id=\"nopath\"/></projects>");
        ProjectListEditor editor = new ProjectListEditor();
        editor.open(file);
        // An id or a path already listed is not marked again.
        assertFalse(editor.markProject("a", "/other"));
        assertFalse(editor.markProject("other", "/A"));
        assertTrue(editor.markProject("b", "/B"));
        assertTrue(editor.save());
        editor.open(file);
        Map<String, String> expected = new HashMap<String, String>();
        expected.put("a", "/A");
        expected.put("b", "/B");
        // The project without a path is not returned.
        assertEquals(expected, editor.readProjects());
    }

    @Test
    public void connectorsGetTheTemplateSyncPairsTheyLack() throws Exception {
        File template = xml("template.xml", "<syncConfiguration><syncPairs>"
                + "<syncPair id=\"a\"><mode>template</mode></syncPair><syncPair id=\"b\"><mode>both</mode></syncPair>"
                + "</syncPairs></syncConfiguration>");
        File withPairs = xml("sync.xml", "<syncConfiguration><syncPairs><syncPair id=\"a\"><mode>mine</mode></syncPair>"
                + "</syncPairs></syncConfiguration>");
        File withoutPairs = xml("empty.xml", "<syncConfiguration/>");
        // Only the edited files change; the template keeps its two pairs.
        ConnectorsConfigurationEditor editor = new ConnectorsConfigurationEditor(template);
        editor.open(withPairs);
        // The existing pair "a" keeps its mode, and only the missing pair "b" is copied in.
        editor.addTemplateSyncPairs();
        assertTrue(editor.save());
        assertEquals("mine", xpath(withPairs, "/syncConfiguration/syncPairs/syncPair[@id='a']/mode"));
        assertEquals("both", xpath(withPairs, "/syncConfiguration/syncPairs/syncPair[@id='b']/mode"));
        editor.open(withoutPairs);
        // A file without a syncPairs element gets one holding every template pair.
        editor.addTemplateSyncPairs();
        assertTrue(editor.save());
        assertEquals("2", xpath(withoutPairs, "count(/syncConfiguration/syncPairs/syncPair)"));
        assertEquals("2", xpath(template, "count(//syncPair)"));
    }

    @Test
    public void topicsLeaveOldProjectsWrapperAndKeepCanonicalOrder() throws Exception {
        File file = xml("topics.xml", "<topics><projects><topic id=\"home\"/><topic id=\"wiki\"/><topic id=\"old\"/></projects></topics>");
        TopicsEditor editor = new TopicsEditor();
        editor.open(file);
        // Topics move out of the projects wrapper and end up in one fixed order whatever the call
        // order. Adding "home" again adds nothing, and a renamed topic keeps its place.
        editor.addTopic("baselines");
        editor.addTopic("home");
        editor.renameTopic("old", "monitor");
        editor.addTopic(TopicsEditor.TOPIC_REPOSITORY);
        editor.addTopic("dashboard");
        assertTrue(editor.save());
        assertEquals("0", xpath(file, "count(//projects)"));
        assertEquals("home,dashboard,baselines,wiki,monitor,repository_browser", ids(file, "/topics/topic"));
    }

    /**
     * XPath positions start at 1. The ids are joined with commas, in document order.
     */
    private static String ids(File file, String path) throws Exception {
        int count = Integer.parseInt(xpath(file, "count(" + path + ")"));
        StringBuilder ids = new StringBuilder();
        for (int i = 1; i <= count; i++) {
            ids.append(i > 1 ? "," : "").append(xpath(file, path + "[" + i + "]/@id"));
        }
        return ids.toString();
    }

    @Test
    public void customDescriptorIsRemovedWithItsExtension() throws Exception {
        File file = xml("descriptors.xml", "<descriptors>"
                + "<custom-descriptor name=\"all\"><extension> foo </extension><extension>bar</extension></custom-descriptor>"
                + "<custom-descriptor name=\"foo\"/><custom-descriptor name=\"bar\"/></descriptors>");
        DescriptorsEditor editor = new DescriptorsEditor();
        editor.open(file);
        // Extension elements naming the descriptor go too, matched after trimming " foo ".
        editor.removeCustomDescriptor("foo");
        assertTrue(editor.save());
        assertEquals("0", xpath(file, "count(/descriptors/custom-descriptor[@name='foo'])"));
        assertEquals("2", xpath(file, "count(/descriptors/custom-descriptor)"));
        assertEquals("1", xpath(file, "count(/descriptors/custom-descriptor[@name='all']/extension)"));
        assertEquals("bar", xpath(file, "/descriptors/custom-descriptor[@name='all']/extension"));
    }

    @Test
    public void richPageIsCreatedAndFilled() throws Exception {
        File file = new File(tmp.getRoot(), "page.xml");
        RichPageCreator creator = new RichPageCreator("Space A");
        creator.create(file);
        creator.open(file);
        creator.setPageParameters();
        assertTrue(creator.save());
        assertEquals("admin", xpath(file, "/rich-page/field[@id='author']"));
        assertEquals("Space A", xpath(file, "/rich-page/field[@id='title']"));
        String created = xpath(file, "/rich-page/field[@id='created']");
        // parse throws if the stored date does not match the pattern, which fails the test.
        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z").parse(created);

        File defaultPage = new File(tmp.getRoot(), "default.xml");
        creator = new RichPageCreator("_default");
        creator.create(defaultPage);
        creator.open(defaultPage);
        creator.setPageParameters();
        creator.save();
        // The "_default" space gets no title field.
        assertEquals("0", xpath(defaultPage, "count(/rich-page/field[@id='title'])"));
    }
}
