package com.cydevia.alm.install;

import com.cydevia.alm.install.utils.Utils;

import static com.cydevia.alm.install.TestFiles.lines;
import static com.cydevia.alm.install.TestFiles.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The line and key/value editors: eclipse.ini, plain text, properties and httpd.conf.
 */
public class TextEditorsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void eclipseIniGetsFirstLineAndVmProperty() throws Exception {
        File ini = write(tmp.getRoot(), "eclipse.ini", "-startup", "plugins/launcher.jar", "-vmargs", "-Xmx512m");
        EclipseIniEditor editor = new EclipseIniEditor();
        editor.open(ini);
        // Setting the same first line twice adds it only once.
        editor.setFirstLine("-clean");
        editor.setFirstLine("-clean");
        // The property goes after the last line. A second value for the same key is ignored and
        // the first is kept.
        editor.addJavaProperty("alm.data", "/srv/data");
        editor.addJavaProperty("alm.data", "/other");
        assertTrue(editor.save());
        assertEquals(Arrays.asList("-clean", "-startup", "plugins/launcher.jar", "-vmargs", "-Xmx512m",
                "-Dalm.data=/srv/data"), lines(ini));

        // a second run over the edited file finds everything in place and writes nothing
        editor.open(ini);
        editor.setFirstLine("-clean");
        editor.addJavaProperty("alm.data", "/other");
        // save returns false when nothing has changed, and leaves the file untouched.
        assertFalse(editor.save());
    }

    @Test
    public void textFileLinesAreReplacedRemovedAndInserted() throws Exception {
        File conf = write(tmp.getRoot(), "setup.conf", "a", "b", "c");
        TextFileEditor editor = new TextFileEditor();
        editor.open(conf);
        assertTrue(editor.replaceLine("b", "B"));
        assertFalse(editor.removeLine("x"));
        assertTrue(editor.removeLine("c"));
        // Inserts "a2" right after the line "a".
        editor.insertLine("a", "a2");
        editor.addLine("z");
        // The search returns "a2" too, so it matches more than exactly equal lines.
        assertEquals(Arrays.asList("a", "a2"), editor.searchLines("a"));
        assertTrue(editor.save());
        assertEquals(Arrays.asList("a", "a2", "B", "z"), lines(conf));
    }

    @Test
    public void propertiesAppendsOnlyNewKeys() throws Exception {
        File props = new File(tmp.getRoot(), "alm.properties");
        // last line without a line end: the appended key must not join it
        Files.write(props.toPath(), "a=1".getBytes("ISO-8859-1"));
        PropertiesEditor editor = new PropertiesEditor();
        editor.open(props);
        // An existing key keeps its value, "1".
        editor.addProperty("a", "2");
        editor.addProperty("b", "two words");
        assertTrue(editor.save());
        // Nothing new since the last save, so the second save writes nothing.
        assertFalse(editor.save());
        Properties result = Utils.loadProperties(props);
        assertEquals("1", result.getProperty("a"));
        assertEquals("two words", result.getProperty("b"));
        assertEquals(2, result.size());
    }

    @Test
    public void httpdConfIsReadDisabledAndEnabled() throws Exception {
        // The commented ServerName is skipped. The last line's leading spaces show how disable
        // treats indented lines.
        File conf = write(tmp.getRoot(), "httpd.conf", "#ServerName old.example", "ServerName svn.example:8080",
                "ServerAdmin admin@example", "  Listen 80");
        HttpdConf httpd = new HttpdConf(conf);
        // Host and port are split at the colon of the ServerName value.
        assertEquals("svn.example", httpd.getNameFromServerName());
        assertEquals("8080", httpd.getPortFromServerName());
        assertEquals("admin@example", httpd.getServerAdmin());

        // Every line gets one more "#", lines already commented out included, so enable can strip
        // exactly one.
        HttpdConf.disable(conf);
        assertEquals(Arrays.asList("##ServerName old.example", "#ServerName svn.example:8080",
                "#ServerAdmin admin@example", "#  Listen 80"), lines(conf));
        // With no active ServerName the name is "", not null.
        assertEquals("", new HttpdConf(conf).getNameFromServerName());
        HttpdConf.enable(conf);
        assertEquals("svn.example", new HttpdConf(conf).getNameFromServerName());
        // enabled already: the first uncommented line leaves the file as it is
        HttpdConf.enable(conf);
        assertEquals("#ServerName old.example", lines(conf).get(0));
    }
}
