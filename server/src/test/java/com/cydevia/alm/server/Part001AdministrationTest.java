package com.cydevia.alm.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.projects.web.shared.JSNewProjectWizardData;
import com.cydevia.portal.shared.JSProject;
import com.cydevia.alm.projects.web.shared.JSProjectTemplate;
import com.cydevia.alm.ui.client.model.EnumerationDataService;
import com.cydevia.alm.ui.client.projects.ProjectsDataService;
import com.cydevia.alm.ui.client.tracker.WorkflowDataService;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.jobs.IJob;
import com.cydevia.platform.jobs.IJobService;
import com.cydevia.platform.jobs.IJobStatus;
import com.cydevia.portal.internal.server.fileupload.FileUploadServlet;
import com.cydevia.portal.internal.shared.navigation.ProjectScope;
import com.cydevia.portal.server.RepoConfigFileDataProvider;
import com.cydevia.portal.shared.navigation.PortalSiteContext;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** The administration's services (projects, enumerations, workflow), called as the client calls them. */
public class Part001AdministrationTest {

    private static GwtRpc rpc;

    @BeforeClass
    public static void start() throws Exception {
        rpc = GwtRpc.start("alm-001-administration-test");
        IProject project = rpc.server.createProject("adm");
        rpc.server.writeEnumeration("adm", "type", "<option id=\"task\" name=\"Task\"/>");
        rpc.server.writeEnumeration("adm", "status", "<option id=\"open\" name=\"Open\"/>");
        rpc.server.asAdmin(() -> {
            rpc.server.inTx(() -> {
                rpc.server.saveWorkItem(project, "ADM-1", "First", "task");
                rpc.server.saveWorkItem(project, "ADM-2", "Second", "task");
            });
            return null;
        });
    }

    /** A calendars file the user uploaded (named as the upload servlet names it) becomes the user's calendars configuration. */
    @Test
    public void userCalendarsUploaded() throws Exception {
        File upload = FileUploadServlet.getNewUploadFile();
        Files.write(upload.toPath(), "<calendars/>".getBytes(StandardCharsets.UTF_8));
        rpc.server.asAdmin(() -> {
            rpc.server.inTx(() -> RepoConfigFileDataProvider.uploadFile(true, null, "calendars.config", upload.getName()));
            return null;
        });
        assertTrue(rpc.server.asAdmin(() -> RepoConfigFileDataProvider.getSimpleFileInfo(true, null, "calendars.config").fileExists));
        assertFalse(upload.exists());
    }

    /**
     * Projects made from the template the service lists, moved into a group folder (project.management) and deleted;
     * a project cannot be moved where another one is.
     */
    @Test
    public void projects() throws Exception {
        ProjectsDataService projects = rpc.service(ProjectsDataService.class);
        // without a licence for project templates, the default template alone
        List<JSProjectTemplate> templates = projects.getProjectTemplates(true).templates;
        assertEquals(1, templates.size());
        JSProjectTemplate template = templates.get(0);
        assertEquals(null, template.id);

        for (String id : new String[] { "p1", "p2" }) {
            JSNewProjectWizardData data = projects.getNewProjectWizardData(null, false);
            JSProject project = new JSProject();
            project.setId(id);
            project.setName("Project " + id);
            project.setValue("locationCounted", id);
            data.project = project;
            data.selectedTemplate = template;
            projects.createProject(data);
        }
        IProjectService projectService = PlatformContext.getPlatform().lookupService(IProjectService.class);
        assertEquals("/p1", projectService.getProject("p1").getLocation().getLocationPath());

        projects.moveProject("p1", "Group/p1");
        assertEquals(IJobStatus.JobStatusType.STATUS_TYPE_OK, lastJob("project.management").getStatus().getType());
        assertEquals("/Group/p1", projectService.getProject("p1").getLocation().getLocationPath());
        try {
            projects.moveProject("p2", "Group/p1");
            throw new AssertionError("moved a project where another one is");
        } catch (GwtRpc.RpcFailure e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Cannot move default:/p2 to default:/Group/p1"));
        }

        projects.deleteProject("p1");
        assertTrue(projectService.getProject("p1").isUnresolvable());
    }

    /** The project's enumerations refreshed (cydevia.jobs.refresh.enumeration): its two work items. */
    @Test
    public void enumerationsRefreshed() throws Exception {
        rpc.service(EnumerationDataService.class).startRefreshingDatabase(site("adm"));
        waitForJobs();
        IJob job = lastJob("cydevia.jobs.refresh.enumeration");
        assertEquals(job.getStatus().getMessage(), IJobStatus.JobStatusType.STATUS_TYPE_OK, job.getStatus().getType());
        assertEquals("Refreshed 2 objects", job.getStatus().getMessage());
    }

    /** The signature states of the project's documents refreshed (cydevia.jobs.refresh.signatureStates). */
    @Test
    public void signatureStatesRefreshed() throws Exception {
        rpc.service(WorkflowDataService.class).refreshSignatureStates(site("adm"), null);
        waitForJobs();
        IJob job = lastJob("cydevia.jobs.refresh.signatureStates");
        assertEquals(job.getStatus().getMessage(), IJobStatus.JobStatusType.STATUS_TYPE_OK, job.getStatus().getType());
    }

    private static PortalSiteContext site(String projectId) {
        return new PortalSiteContext(false, null, null, null, new ProjectScope(projectId), null);
    }

    /** The job of the job unit factory that finished last. */
    private static IJob lastJob(String factoryName) {
        IJob last = null;
        for (IJob job : PlatformContext.getPlatform().lookupService(IJobService.class).getJobManager().getRootJobs()) {
            if (factoryName.equals(job.getJobUnit().getCreator().getName()) && (last == null || job.getFinishTime() >= last.getFinishTime())) {
                last = job;
            }
        }
        return last;
    }

    private static void waitForJobs() throws InterruptedException {
        for (IJob job : PlatformContext.getPlatform().lookupService(IJobService.class).getJobManager().getJobs()) {
            while (job.getStatus() == null) {
                Thread.sleep(100);
            }
        }
    }
}
