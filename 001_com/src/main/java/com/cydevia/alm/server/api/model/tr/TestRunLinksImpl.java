/*
 * Builds portal links from a test run to the test cases it still waits for or has already
 * executed. When the run belongs to a document, links open that document with the test run
 * sidebar. Otherwise they open a work item table scoped to one project, or to the whole repository
 * when the run spans several. Queries come from the run's query helpers or its old API object, and
 * each link carries the run's path so the sidebar shows that run.
 */
package com.cydevia.alm.server.api.model.tr;

import com.cydevia.alm.shared.api.SharedContext;
import com.cydevia.alm.shared.api.model.document.Document;
import com.cydevia.alm.shared.api.model.project.Project;
import com.cydevia.alm.shared.api.model.project.ProjectsField;
import com.cydevia.alm.shared.api.model.tr.TestRun;
import com.cydevia.alm.shared.api.model.tr.TestRunFieldsEnum;
import com.cydevia.alm.shared.api.model.tr.internal.TestRunLinks;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.links.PortalLink;
import com.cydevia.alm.shared.api.utils.links.WorkItemsLinkBuilder;
import com.cydevia.core.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TestRunLinksImpl implements TestRunLinks {

    @NotNull
    private final TestRun testRun;
    @NotNull
    private final InternalReadOnlyTransaction transaction;

    public TestRunLinksImpl(@NotNull TestRun testRun, @NotNull InternalReadOnlyTransaction transaction) {
        super();
        this.testRun = testRun;
        this.transaction = transaction;
    }

    @Override
    public @NotNull PortalLink waitingTestCases(@Nullable String sortBy) {
        Document document = getDocument();
        if (document != null) {
            return waitingTestCasesInDocument(document, sortBy);
        } else {
            if (sortBy == null) {
                sortBy = TestRunFieldsEnum.id.name();
            }
            // Passing null sends the table link down the filter query and project span scoping.
            return waitingTestCasesInTable(null).sorting(sortBy);
        }
    }

    @NotNull
    private WorkItemsLinkBuilder waitingTestCasesInTable(@Nullable Document document) {
        SharedContext uiContext = transaction.context();
        // The run must have a project here; ObjectUtils.notNull is applied before its id is read.
        String testRunProjectId = ((Project) ObjectUtils.notNull(testRun.fields().project().get())).fields().id().get();
        String testRunId = testRun.fields().id().get();
        String testRunPath = testRunProjectId + "/" + testRunId;
        String query;
        if (document != null) {
            query = testRun.queries().notExecutedTestCases();
        } else {
            query = testRun.queries().notExecutedTestCasesFilter();
        }
        String projectId = getSingleTestCasesProject(document);
        if (projectId != null) {
            return uiContext.createPortalLink().project(projectId).workItems().sidebarTestRun(testRunPath).query(query);
        } else {
            return uiContext.createPortalLink().repository().workItems().sidebarTestRun(testRunPath).query(query);
        }
    }

    @NotNull
    private PortalLink waitingTestCasesInDocument(@NotNull Document document, @Nullable String sortBy) {
        SharedContext uiContext = transaction.context();
        String testRunProjectId = ((Project) ObjectUtils.notNull(testRun.fields().project().get())).fields().id().get();
        String testRunId = testRun.fields().id().get();
        String testRunPath = testRunProjectId + "/" + testRunId;
        String query = testRun.queries().notExecutedTestCasesFilter();

        if (sortBy == null){
            return document.getReference().createLink(uiContext).sidebarTestRun(testRunPath).tabTree().query(query);
        }
        return document.getReference().createLink(uiContext).sidebarTestRun(testRunPath).tab("table").sorting(sortBy).filter(query);
    }

    @Nullable
    private Document getDocument() {
        // A null result sends the public link methods down their work item table branch.
        return testRun.fields().document().getIfCan();
    }

    @Override
    public @NotNull PortalLink testCasesWithResult(@Nullable String testResultId) {
        // Unlike the other methods, this path comes from the reference to the current run.
        String testRunPath = testRun.getReferenceToCurrent().toPath();
        // A null result id means all executed test cases, whatever their result.
        String query = createExecutedTestCasesQuery(testResultId);
        Document document = getDocument();
        if (document != null) {
            return document.getReference().createLink(transaction.context()).sidebarTestRun(testRunPath).tabTree().query(query);
        } else {
            String projectId = getSingleTestCasesProject(document);
            WorkItemsLinkBuilder workItemsLinkBuilder;
            if (projectId == null) {
                workItemsLinkBuilder = transaction.context().createPortalLink().repository().workItems();
            } else {
                workItemsLinkBuilder = transaction.context().createPortalLink().project(projectId).workItems();
            }
            return workItemsLinkBuilder.query(query).sidebarTestRun(testRunPath);
        }
    }

    @Nullable
    private String getSingleTestCasesProject(@Nullable Document document) {
        if (document != null) {
            return document.getReference().projectId();
        }
        ProjectsField projectSpanField = testRun.fields().projectSpan();
        if (projectSpanField.isEmpty()) {
            return ((Project) ObjectUtils.notNull(testRun.fields().project().get())).fields().id().get();
        }
        if (projectSpanField.size() == 1) {
            return projectSpanField.iterator().next().fields().id().get();
        }
        return null;
    }

    @NotNull
    private String createExecutedTestCasesQuery(@Nullable String testResultId) {
        if (testResultId != null) {
            return testRun.getOldApi().createQueryForExecutedTestCases(testResultId);
        } else {
            return testRun.getOldApi().createQueryForAllExecutedTestCases();
        }
    }

}
