/*
 * Handles plan.xml by parsing it as a DOM, rewriting the text prefix of the records entries whose
 * id attribute is item through PrefixFixerInRecords, and serializing the document back into a
 * stream.
 */
package com.cydevia.alm.projects.internal.template;

import com.cydevia.alm.projects.internal.template.TemplatePrefixProcessor.TrackerPrefix;
import com.cydevia.core.util.xml.DOMHelper;

import java.io.InputStream;

import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;

public class PlanTrackerPrefixReplacer implements ITrackerPrefixReplacer {

    @Override
    public boolean canProcess(String targetFile) {
        return "plan.xml".equals(targetFile);
    }

    @Override
    public InputStream process(InputStream in, TrackerPrefix trackerPrefix) throws Exception {
        Document document = DOMHelper.parseDocument(in, "UTF-8");
        processPlannedItems(document, trackerPrefix);
        return TrackerPrefixUtils.getDocumentAsStream(document);

    }

    private void processPlannedItems(Document document, TrackerPrefix trackerPrefix) {
        new PrefixFixerInRecords() {
            @Override
            protected boolean isItemForFix(@Nullable String itemType) {
                // Only records entries with id item are rewritten, so text OLD-2 becomes NEW-2.
                // Entries with any other id keep their text.
                return "item".equals(itemType);
            }

        }.fix(document, trackerPrefix);
    }
}
