/*
 * Supplies the test run field policy to the inherited field rendering of
 * AbstractFieldsRendererWorker. It names the default fields, the skipped fields, the field holding
 * test records and the field holding comments. It also decides, from the diff of the records
 * field, whether the change counts as planning.
 */
package com.cydevia.alm.administration.web.server;

import com.cydevia.alm.tracker.model.ITestRecord;
import com.cydevia.alm.ui.server.IRenderer;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.diff.IFieldDiff;
import com.cydevia.portal.server.HTMLBuilder;
import com.cydevia.psvn.core.notifications.IPObjectNotificationData;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TestRunFieldsRendererWorker extends AbstractFieldsRendererWorker {

    /**
     * Package-private; TestRunNotificationRenderer creates one per announcement, passing the same
     * renderer and builder that its NotificationRendererWorker receives, so both write into one
     * HTML document.
     */
    TestRunFieldsRendererWorker(
            @NotNull IPObjectNotificationData notNData, @NotNull IRenderer htmlRenderer, @NotNull HTMLBuilder htmlBuilder) {
        super(notNData, htmlRenderer, htmlBuilder);
    }

    @Override
    @NotNull
    protected List<String> getDefaultFields() {
        return Arrays.asList("project", "status", "groupId", "type");
    }

    @Override
    @NotNull
    protected List<String> getSkippedFields() {
        return Arrays.asList("summaryDefect", "workflowSignatures");
    }

    @Override
    @NotNull
    protected String getRecordsField() {
        return "records";
    }

    @Override
    @Nullable
    protected String getCommentsField() {
        return "comments";
    }

    @Override
    protected boolean isPlanning(@Nullable IFieldDiff recordsDiff) {
        if (recordsDiff == null) {
            return false;
        }
        // a newly added record without a result means the run is being planned
        Collection<ITestRecord> onesAdded = recordsDiff.getAdded();
        for (ITestRecord testRecord : onesAdded) {
            IEnumOption result = testRecord.getResult();
            if (result == null) {
                return true;
            }
        }
        return false;
    }
}
