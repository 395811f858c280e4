/*
 * Describes a test case result to apply: a result id, comment and attachments for the case, plus
 * per-step entries of the same shape. Each attachment carries a file name, an optional title, a
 * content stream, and added or deleted flags.
 */
package com.cydevia.alm.tracker.internal.testing;

import com.cydevia.core.util.types.Text;

import java.io.InputStream;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ITestCaseResultData {

    String getResultId();

    Text getComment();

    @NotNull
    List<AttachmentData> getAttachments();

    List<ITestStepResultData> getTestStepResultsData();

    void addTestStepResultData(String resultId, Text comment, @NotNull List<AttachmentData> attachments);

    interface ITestStepResultData {

        String getResultId();

        Text getComment();

        @NotNull
        List<AttachmentData> getAttachments();

    }

    interface AttachmentData {

        @NotNull
        String getFileName();

        @Nullable
        String getTitle();

        @NotNull
        InputStream getInputStream();

        boolean isDeleted();

        boolean isAdded();

    }

}
