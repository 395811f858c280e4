package com.cydevia.alm.install;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;

/**
 * Writes the small files the tests edit and reads the results back.
 */
final class TestFiles {

    private TestFiles() {
    }

    /**
     * Each line, the last included, ends with the platform line separator, in UTF-8.
     */
    static File write(File dir, String name, String... lines) throws Exception {
        File file = new File(dir, name);
        Files.write(file.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
        return file;
    }

    static List<String> lines(File file) throws Exception {
        return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
    }

    /** Evaluates an XPath expression on the file as it is on disk now. */
    static String xpath(File file, String expression) throws Exception {
        // Parsed afresh on each call, so it sees what an editor has saved since. The default
        // factory is not namespace aware, so plain element names match.
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
        // Gives "" where nothing matches, and counts as whole numbers such as "2".
        return XPathFactory.newInstance().newXPath().evaluate(expression, doc);
    }
}
