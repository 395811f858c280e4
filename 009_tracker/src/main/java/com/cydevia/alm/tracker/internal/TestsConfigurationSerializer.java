/*
 * Turns a TestsConfiguration into one XML document and back, storing its TestRunsConfiguration
 * part as extra children of the same testsConfiguration root. Two XStream instances map that root
 * name to the two classes; writing serializes each, then copies the test-runs children into the
 * tests document. Reading splits the root's children by whether their tag matches a field declared
 * on TestRunsConfiguration, deserializes each half, and reattaches the test-runs object. The split
 * depends on XStream writing fields under their own names, so a TestsConfiguration field sharing a
 * name with a TestRunsConfiguration field would be routed to the test-runs half.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.alm.tracker.TestRunsConfiguration;
import com.cydevia.alm.tracker.TestsConfiguration;
import com.cydevia.core.util.xml.DOMHelper;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.InputStream;
import java.io.Writer;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TestsConfigurationSerializer {
    private static final String ROOT_TAG_NAME = "testsConfiguration";

    /**
     * Each instance maps the same root tag to a different class, which is why two are kept.
     */
    private XStream xstreamForTestsConfiguration = createXStream();
    private XStream xstreamForTestRunsConfiguration;
    
    public TestsConfigurationSerializer() {
        xstreamForTestsConfiguration.alias(ROOT_TAG_NAME, TestsConfiguration.class);
        
        xstreamForTestRunsConfiguration = createXStream();
        xstreamForTestRunsConfiguration.alias(ROOT_TAG_NAME, TestRunsConfiguration.class);
    }
    
    @NotNull
    private XStream createXStream() {
        XStream xstream = new XStream(new DomDriver());
        // Default security plus a wildcard limits deserialisation to com.cydevia classes and
        // standard types. Without the allow-list, loading any configuration type would be
        // rejected.
        XStream.setupDefaultSecurity(xstream);
        xstream.allowTypesByWildcard(new String[] {"com.cydevia.**"});
        // NO_REFERENCES writes shared objects in full each time, keeping the output free of
        // reference paths that moving elements between documents would break.
        xstream.setMode(XStream.NO_REFERENCES);
        // Maps are written as a map element and read back as LinkedHashMap, so entry order is
        // kept.
        xstream.alias("map", LinkedHashMap.class);
        return xstream;
    }

    /**
     * Writes only the test-runs part and leaves the writer open.
     */
    public void serialize(@NotNull TestRunsConfiguration config, @NotNull Writer out) {
        xstreamForTestRunsConfiguration.toXML(config, out);
    }

    /**
     * Each part is serialized to a string and parsed to DOM, and the test-runs root's children are
     * appended after the tests children; the writer is closed at the end, so callers cannot write
     * to it afterwards.
     */
    public void serialize(@NotNull TestsConfiguration config, @NotNull Writer out) throws Exception {
        Document testsConfiguration = DOMHelper.parseDocument(xstreamForTestsConfiguration.toXML(config));
        Document testRunsConfiguration = DOMHelper.parseDocument(xstreamForTestRunsConfiguration.toXML(config.getTestRunsConfiguration()));
        append(testsConfiguration, testRunsConfiguration);
        DOMHelper.writeNode(testsConfiguration.getDocumentElement(), out, StandardCharsets.UTF_8.name());
        out.close();
    }
    
    /**
     * importNode deep-copies each element into the target document, since DOM nodes cannot be
     * appended to a document that does not own them.
     */
    private void append(@NotNull Document targetConfiguration, @NotNull Document otherConfiguration) {
        Element targetConfigurationRoot = targetConfiguration.getDocumentElement();
        Element otherConfigurationRoot = otherConfiguration.getDocumentElement();
        for (Element element : DOMHelper.getContainedElements(otherConfigurationRoot)) {
            Element elementCopy = (Element) targetConfiguration.importNode(element, true);
            targetConfigurationRoot.appendChild(elementCopy);
        }
    }
    
    /**
     * While parsing, the thread's context class loader is set to this class's loader, and the
     * finally block restores the previous one even when parsing fails.
     */
    @NotNull
    public TestsConfiguration deserialize(@NotNull InputStream input) throws Exception {
        ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
            String[] configurations = split(input);
            TestsConfiguration testsConfiguration = (TestsConfiguration) xstreamForTestsConfiguration.fromXML(configurations[0]);
            TestRunsConfiguration testRunsConfiguration = (TestRunsConfiguration) xstreamForTestRunsConfiguration.fromXML(configurations[1]);
            testsConfiguration.setTestRunsConfiguration(testRunsConfiguration);
            return testsConfiguration;
        } finally {
            Thread.currentThread().setContextClassLoader(contextClassLoader);
        }
    }

    @NotNull
    private String[] split(@NotNull InputStream configuration) throws Exception {
        Document testsDocument = DOMHelper.parseDocument(configuration, StandardCharsets.UTF_8.name());
        Element testsDocumentRoot = testsDocument.getDocumentElement();
        
        Document testRunsDocument = DOMHelper.createDocument();
        Element testRunsDocumentRoot = testRunsDocument.createElement(ROOT_TAG_NAME);
        testRunsDocument.appendChild(testRunsDocumentRoot);
        
        Set<String> testRunsConfigurationTags = getDeclaredFieldNames(TestRunsConfiguration.class);
        for (Element element : DOMHelper.getContainedElements(testsDocumentRoot)) {
            if (testRunsConfigurationTags.contains(element.getTagName())) {
                Element elementCopy = (Element) testRunsDocument.importNode(element, true);
                testsDocumentRoot.removeChild(element);
                testRunsDocumentRoot.appendChild(elementCopy);
            }
        }
        
        String testsConfiguration = DOMHelper.writeElement(testsDocumentRoot);
        String testRunsConfiguration = DOMHelper.writeElement(testRunsDocument.getDocumentElement());
        
        return new String[] {testsConfiguration, testRunsConfiguration};
    }

    @NotNull
    private Set<String> getDeclaredFieldNames(@NotNull Class clazz) {
        Set<String> result = new HashSet<>();
        for (Field field : clazz.getDeclaredFields()) {
            result.add(field.getName());
        }
        return result;
    }
}
