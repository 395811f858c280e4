/*
 * Fixed set of object kinds that have a workflow. Each one bundles its prototype name, signature
 * mode, configuration folder, designer and main page fragments, and status enumeration id. Callers
 * look up a constant by its prototype name through from, then read the per-kind settings through
 * the getters.
 */
package com.cydevia.portal.shared.workflowdesigner;

import org.jetbrains.annotations.NotNull;

public enum WFPrototype {
    /**
     * Arguments follow the constructor order: name, signature mode, configuration folder, designer
     * page, main page, status enumeration id. Only the designer page values start with #.
     */
    WORK_ITEM("WorkItem", WFSignaturesMode.OFF, ".cydevia/tracker/workflow",
            "#page:workitems/workflowdesigner", "page:workitems/workflow", "status"), MODULE(
            "Module", WFSignaturesMode.ON, ".cydevia/documents/workflow",
            "#page:wiki/workflowdesigner", "page:wiki/workflow", "documents/document-status"), TESTRUN(
            "TestRun", WFSignaturesMode.AUTO, ".cydevia/testing/configuration/workflow",
            "#page:testing/workflowdesigner", "page:testing/workflow", "status"), ;

    /**
     * How signatures apply to each prototype: WORK_ITEM uses OFF, MODULE uses ON and TESTRUN uses
     * AUTO.
     */
    public enum WFSignaturesMode {
        OFF, AUTO, ON;
    }

    private final @NotNull String prototype;
    private final @NotNull String confFolder;
    private final @NotNull String wfDesignerPage;
    private final @NotNull String wfMainPage;
    private final @NotNull String statusEnumId;
    private final @NotNull WFSignaturesMode signaturesMode;

    private WFPrototype(final @NotNull String prototype,
            final @NotNull WFSignaturesMode signaturesMode,
            final @NotNull String confFolder, final @NotNull String wfDesignerPage,
            final @NotNull String wfMainPage, final @NotNull String statusEnumId) {
        this.prototype = prototype;
        this.signaturesMode = signaturesMode;
        this.confFolder = confFolder;
        this.wfDesignerPage = wfDesignerPage;
        this.wfMainPage = wfMainPage;
        this.statusEnumId = statusEnumId;
    }

    public @NotNull String getPrototype() {
        return prototype;
    }

    public @NotNull String getConfFolder() {
        return confFolder;
    }

    public @NotNull String getWFDesignerPage() {
        return wfDesignerPage;
    }

    public @NotNull String getWFMainPage() {
        return wfMainPage;
    }

    public @NotNull String getStatusEnumId() {
        return statusEnumId;
    }

    public @NotNull WFSignaturesMode getSignaturesMode() {
        return signaturesMode;
    }

    public static @NotNull WFPrototype from(final @NotNull String prototype) {
        // The match is exact and case-sensitive, so from("Module") returns MODULE while
        // from("module") reaches the exception.
        for (WFPrototype value : values()) {
            if (value.getPrototype().equals(prototype)) {
                return value;
            }
        }
        // A null argument also ends here, because equals(null) is false for every constant.
        throw new IllegalStateException("unknown prototype");
    }
}
