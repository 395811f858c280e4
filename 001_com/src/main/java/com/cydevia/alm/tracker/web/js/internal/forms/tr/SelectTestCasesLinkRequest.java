/*
 * Builds, on the server, either a portal link for choosing the test cases of one test run or the
 * reason why that choice is disabled. The client constructs it with only a test run reference.
 * initialize then runs inside a read-only transaction and sets exactly one of disabledReason or
 * linkEncodedAnchor. The getters are meant to be read after that.
 */
package com.cydevia.alm.tracker.web.js.internal.forms.tr;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.document.DocumentReference;
import com.cydevia.alm.shared.api.model.tr.TestRunReference;
import com.cydevia.alm.shared.api.model.tr.internal.InternalTestRun;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.links.PortalLink;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.tracker.internal.model.ITestRunInternal;
import com.cydevia.alm.tracker.internal.model.IWorkItemsQuery;
import com.cydevia.alm.tracker.model.IModule;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SelectTestCasesLinkRequest implements CanBeInitializedOnServer {

    private static final long serialVersionUID = 1L;

    /**
     * The only state set on the client side; the other two fields are filled by initialize.
     */
    private TestRunReference testRunReference;

    private String disabledReason;

    private String linkEncodedAnchor;

    @SuppressWarnings("unused")
    private SelectTestCasesLinkRequest() {
        // for serialization
    }

    public SelectTestCasesLinkRequest(@NotNull TestRunReference testRunReference) {
        this.testRunReference = testRunReference;
    }

    @Override
    @GwtIncompatible
    public void initialize(@NotNull InternalReadOnlyTransaction transaction) {
        UiContext uiContext = transaction.context();

        // The cast to InternalTestRun is needed for manualSelectionDisabledReason and getOldApi.
        InternalTestRun testRun = (InternalTestRun) transaction.testRuns().getBy().reference(testRunReference);
        this.disabledReason = testRun.manualSelectionDisabledReason();
        // A null reason means selection is allowed, so only then is the link built.
        if (disabledReason == null) {
            ITestRunInternal oldTestRun = (ITestRunInternal) testRun.getOldApi();
            // The selection query supplies the filter plus a document or project scope, and
            // notNull asserts that one exists.
            IWorkItemsQuery workItemsQuery = ObjectUtils.notNull(oldTestRun.createQueryForTestCaseSelection());
            String testRunPath = testRunReference.toPath();

            String filter = workItemsQuery.getFilter();
            IModule document = workItemsQuery.getDocument();
            String projectId = workItemsQuery.getProjectId();
            PortalLink link;
            // The scope decides the link target: a query bound to a document opens that document,
            // a query bound to a project opens that project's work items, and otherwise it opens
            // the repository-wide work items. Each link gets the same filter and shows the test
            // run in the sidebar.
            if (document != null) {
                DocumentReference documentReference = transaction.documents().getBy().oldApiObject(document).getReference();
                link = documentReference.createLink(uiContext).filter(filter).sidebarTestRun(testRunPath);
            } else if (projectId != null) {
                link = uiContext.createPortalLink().project(projectId).workItems().query(filter).sidebarTestRun(testRunPath);
            } else {
                link = uiContext.createPortalLink().repository().workItems().query(filter).sidebarTestRun(testRunPath);
            }
            // Only the encoded anchor form is kept, so the object carries a plain string.
            this.linkEncodedAnchor = link.toEncodedAnchor();
        }
    }

    @Nullable
    public String getDisabledReason() {
        return disabledReason;
    }

    @Nullable
    public String getLinkEncodedAnchor() {
        // The field is null whenever a disabled reason was set or initialize never ran. Callers
        // should check getDisabledReason first instead of relying on this exception.
        if (linkEncodedAnchor == null) {
            throw new IllegalStateException("test case selection is disabled");
        }
        return linkEncodedAnchor;
    }
}
