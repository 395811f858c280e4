package com.cydevia.alm.tracker.internal.importers.word;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cydevia.alm.tracker.importer.docanalysis.IDocumentProperties;
import com.cydevia.ooxml.wml.WmlDocument;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.junit.Test;

/**
 * The Word import's first step (behind the job's licence check): reading the outline and the used
 * styles of a Word document, which the import rules then match paragraphs against.
 */
public class WordDocumentOutlineTest {

    static {
        // As the start sets it: JAXB (docx4j) may not inject classes on Java 17, so it runs reflectively.
        System.setProperty("com.sun.xml.bind.v2.bytecode.ClassTailor.noOptimize", "true");
    }

    /**
     * Two level-1 headings, each with level-2 headings under it; the plain paragraph between them
     * must stay out of the outline.
     */
    private static WmlDocument document() throws Exception {
        WordprocessingMLPackage pkg = WordprocessingMLPackage.createPackage();
        MainDocumentPart main = pkg.getMainDocumentPart();
        main.addStyledParagraphOfText("Heading1", "Introduction");
        main.addParagraphOfText("Some words about the product.");
        main.addStyledParagraphOfText("Heading2", "Scope");
        main.addStyledParagraphOfText("Heading1", "Requirements");
        main.addStyledParagraphOfText("Heading2", "Login");
        main.addStyledParagraphOfText("Heading2", "Logout");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        pkg.save(out);
        // Saved and read back from bytes, so WmlDocument reads the document as it would read an
        // uploaded file.
        return WmlDocument.fromInputStream(new ByteArrayInputStream(out.toByteArray()));
    }

    @Test
    public void headingsAreNumberedAsTheDocumentOutline() throws Exception {
        WmlDocument wml = document();
        HeadingsVisitor headings = new HeadingsVisitor(wml);
        // The visitor collects while the main document is walked, so getOutline is read only
        // afterwards.
        wml.acceptMainDocumentVisitor(headings);

        List<String> outline = new ArrayList<String>();
        for (IDocumentProperties.Heading heading : headings.getOutline()) {
            outline.add(heading.toString());
        }
        // Numbering restarts under each level-1 heading: Scope is 1.1 and Login 2.1.
        assertEquals("[1 Introduction, 1.1 Scope, 2 Requirements, 2.1 Login, 2.2 Logout]", outline.toString());
    }

    @Test
    public void usedStylesListOnlyStylesTheParagraphsUse() throws Exception {
        WmlDocument wml = document();
        UsedStylesVisitor styles = new UsedStylesVisitor(wml);
        wml.acceptMainDocumentVisitor(styles);

        List<String> ids = new ArrayList<String>();
        for (IDocumentProperties.Style style : styles.getUsedStyles()) {
            ids.add(style.getId());
        }
        assertTrue(ids.toString(), ids.contains("Heading1") && ids.contains("Heading2"));
        // Heading3 and Title are applied to no paragraph here, so they must not be listed.
        assertTrue(ids.toString(), !ids.contains("Heading3") && !ids.contains("Title"));
    }
}
