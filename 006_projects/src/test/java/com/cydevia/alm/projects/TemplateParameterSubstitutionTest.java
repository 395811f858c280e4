package com.cydevia.alm.projects;

import static org.junit.Assert.assertEquals;

import com.cydevia.alm.projects.internal.template.TemplatePrefixProcessor;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** How template files get their %parameter% values when a project is created from a template. */
public class TemplateParameterSubstitutionTest {

    private static String process(String text, String path) throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("project-id", "demo");
        // The "&" in the name shows whether a value is escaped, which depends on the file's path.
        params.put("project-name", "R&D");
        InputStream out = new TemplatePrefixProcessor(params).process(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), path, true);
        return new String(out.readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void knownParametersAreReplacedAndTheRestKept() throws Exception {
        // "%%" gives a single "%"; unknown names and an unclosed "%" are left exactly as written.
        assertEquals("demo R&D 100% %unknown% %a b", process("%project-id% %project-name% 100%% %unknown% %a b", "readme.txt"));
    }

    @Test
    public void valuesAreEscapedInXmlFiles() throws Exception {
        // In a .xml file the value is XML-escaped, so "&" becomes "&amp;"; readme.txt above keeps
        // it raw.
        assertEquals("<name>R&amp;D</name>", process("<name>%project-name%</name>", "page.xml"));
    }
}
