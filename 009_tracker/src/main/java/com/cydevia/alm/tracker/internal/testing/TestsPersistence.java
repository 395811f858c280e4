/*
 * Declares the persistence operations for testing: querying test runs and templates, finding and
 * creating work items by project, space and document, reading link roles and users, creating and
 * loading test runs, and reading and writing the wiki content of a test run. Test runs are
 * returned through the internal ITestRunInternal type, while queries return the public ITestRun.
 */
package com.cydevia.alm.tracker.internal.testing;

import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.internal.model.ITestRunInternal;
import com.cydevia.alm.tracker.model.ILinkRoleOpt;
import com.cydevia.alm.tracker.model.ITestRun;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.core.util.types.Text;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface TestsPersistence {

    public abstract List<ITestRun> findTestRuns(String projectId, String query, String sortOrder, int maxResults);

    public abstract List<ITestRun> findTestRunsOrTemplates(boolean isTemplate, String projectId, String query, int maxResults);

    public abstract IWorkItem findWorkItem(String projectId, String spaceId, String documentName, String id);

    public abstract IWorkItem createWorkItem(String projectId, String spaceId, String documentName, String type);

    public abstract ILinkRoleOpt getWorkItemLinkRole(String projectId, String id);
    
    /**
     * The template is named by id here; the overload taking an ITestRun passes the template object
     * instead.
     */
    public ITestRunInternal createTestRun(String projectId, String id, String templateId);
    public ITestRunInternal createTestRun(String projectId, String id, String templateId, boolean asTemplate);
    
    @NotNull
    public ITestRunInternal createTestRun(@NotNull String projectId, @NotNull String id, @Nullable ITestRun template, boolean asTemplate);    

    public ITestRunInternal getTestRun(String projectId, String id);
    
    /**
     * Unlike the four-argument findWorkItem, this overload takes no space or document name.
     */
    public IWorkItem findWorkItem(String projectId, String id);
    
    public IUser getUser(String userId);
    
    public Text getWikiContentForTestRun(ITestRun testRun);
    
    public void updateWikiContentForTestRun(ITestRun testRun, Text content);

}
