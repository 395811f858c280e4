/*
 * Builds relative URLs for test run attachments in the form prefix/project/testRun/attachment.
 * Each path segment is passed through HTMLHelper.encodeURLPart, and at most one query parameter
 * follows.
 */
package com.cydevia.alm.tracker.internal.url;

import com.cydevia.alm.tracker.model.ITestRunAttachment;
import com.cydevia.core.util.xml.HTMLHelper;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TestRunUrlResolver {

    public static final String URL_PREFIX = "/cydevia/testrun-attachment/"; //$NON-NLS-1$

    @NotNull
    public static String getTestRunAttachmentURLWithTimeStamp(@NotNull ITestRunAttachment att, @Nullable Long timeInMilis) {
        // Takes the project id, test run id, attachment id and revision from the attachment
        // itself.
        return getTestRunAttachmentURLWithTimeStamp(att.getProjectId(), att.getTestRun().getId(), att.getId(), att.getRevision(), timeInMilis);
    }
    
    @NotNull
    public static String getTestRunAttachmentURL(final String projectId, final String testRunId, final String attId, final String revision) {
        return getTestRunAttachmentURLWithTimeStamp(projectId, testRunId, attId, revision, null);
    }
    
    @NotNull
    private static String getTestRunAttachmentURLWithTimeStamp(final String projectId, final String testRunId, final String attId, final String revision, @Nullable Long timeInMilis) {
        // A revision takes precedence over a timestamp: with revision "7" the timestamp is dropped
        // and the query is "?revision=7". With no revision and 1000L the query is
        // "?timeStamp=1000", and with neither the URL has no query at all.
        String revisionOrTimeStamp = revision != null ? new StringBuilder("?revision=").append(HTMLHelper.encodeURLPart(revision)).toString() : null;
        if (revisionOrTimeStamp == null) {
            revisionOrTimeStamp = timeInMilis != null ? new StringBuilder("?timeStamp=").append(HTMLHelper.encodeURLPart(timeInMilis.toString())).toString() : "";
        }
        
        return new StringBuilder(URL_PREFIX)
                .append(HTMLHelper.encodeURLPart(projectId)).append('/')
                .append(HTMLHelper.encodeURLPart(testRunId)).append('/')
                .append(HTMLHelper.encodeURLPart(attId))
                .append(revisionOrTimeStamp)
                .toString();
    }
}
