/*
 * Fluent interface that labels an RPC call with an operation name and an optional object name. The
 * string constants are the standard operation names to pass to setOperationName.
 */
package com.cydevia.alm.shared.api.utils.internal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface RpcDetails {
    /**
     * Each constant is a plain human-readable label, so the exact text is what gets recorded as
     * the operation name.
     */
    String LOAD_WI_PREVIEW = "Load Work Item for preview";
    String LOAD_WI_EDIT = "Load Work Item for editing";
    String SAVE_WI = "Save Work Item";
    String SAVE_BULK_WI = "Save Bulk Edit Work Item";
    String SAVE_BULK_WI_JOB = "Save Bulk Edit Work Item as Job";
    String CREATE_WI = "Create Work Item";
    String LOAD_DOCUMENT = "Load Document";
    String SAVE_DOCUMENT = "Save Document";
    String OPEN_DOCUMENT_WI_COMPARE = "Open Document Work Items Compare View";
    String OPEN_DOCUMENT_WI_MERGE = "Open Document Merge View ";
    String SAVE_DOCUMENT_WI_MERGE = "Save Merged Documents";
    String LOAD_WIKI_PAGE = "Load Wiki Page";
    String LOAD_RICH_PAGE_PREVIEW = "Load Rich Page for preview";
    String LOAD_RICH_PAGE_EDIT = "Load Rich Page for editing";
    String RENDER_WIDGET_PREVIEW = "Render Widget for preview";
    String RENDER_WIDGET_EDIT = "Render Widget for editor";
    String EXECUTE_PAGE_SCRIPT_PREVIEW = "Execute Page Script for preview";
    String EXECUTE_PAGE_SCRIPT_EDIT = "Execute Page Script for editor";
    String LOAD_PROJECTS_TREE = "Load Projects Tree";
    String SAVE_TEST_RUN_RECORD = "Save Test Run Record";

    /**
     * Returns an RpcDetails, so setObjectName can be chained after it.
     */
    @NotNull RpcDetails setOperationName(@NotNull String operationName);

    /**
     * Accepts null for the object name and returns RpcDetails for chaining.
     */
    @NotNull RpcDetails setObjectName(@Nullable String objectName);
}
