/*
 * Handles testrun.xml by parsing it as a DOM. Records entries with id testCase or defect get their
 * text prefix rewritten, then the element whose id is summaryDefect gets the same treatment, and
 * the document is serialized back into a stream.
 */
package com.cydevia.alm.projects.internal.template;

import com.cydevia.alm.projects.internal.template.TemplatePrefixProcessor.TrackerPrefix;
import com.cydevia.core.util.xml.DOMHelper;

import java.io.InputStream;

import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TestRunTrackerPrefixReplacer implements ITrackerPrefixReplacer {

    @Override
    public boolean canProcess(String targetFile) {
        return "testrun.xml".equals(targetFile);
    }

    @Override
    public InputStream process(InputStream in, TrackerPrefix trackerPrefix) throws Exception {
        Document document = DOMHelper.parseDocument(in, "UTF-8");
        processTestRecordsAndDefect(document, trackerPrefix);
        processSummaryDefect(document, trackerPrefix);
        return TrackerPrefixUtils.getDocumentAsStream(document);

    }

    private void processTestRecordsAndDefect(Document document, TrackerPrefix trackerPrefix) {
        new PrefixFixerInRecords() {
            @Override
            protected boolean isItemForFix(@Nullable String itemType) {
                // Records entries with any other id, or with no id at all, are skipped.
                if ("testCase".equals(itemType) || "defect".equals(itemType)) {
                    return true;
                }
                return false;
            }

        }.fix(document, trackerPrefix);
    }

    private void processSummaryDefect(Document document, TrackerPrefix trackerPrefix) {
        Element defectElement = DOMHelper.getElementByAttributeValue(document.getDocumentElement(), "id", "summaryDefect");
        // replacePrefix ignores a null element, so a test run without a summaryDefect element
        // passes through unchanged.
        TrackerPrefixUtils.replacePrefix(defectElement, trackerPrefix);
    }
}
