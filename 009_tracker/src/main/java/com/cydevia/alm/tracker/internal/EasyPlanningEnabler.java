/*
 * Enables plans for one project by changing its repository configuration in a fixed order. The
 * steps are: copy work item access rights to plans, add plan permissions, import template files
 * from the bundle, add plan topics, and merge plan notifications. Each step adds localized
 * messages to a shared report list, which execute returns. The XML steps and the file import catch
 * their own exceptions, so a failure there does not stop later steps. Each XML step parses a
 * project file, lets an EnablerPart change the DOM, writes the DOM back, and invalidates the
 * cached configuration. The report list is never cleared, so calling execute again appends to it.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.core.util.eclipse.BundleHelper;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.platform.service.repository.IRepositoryConnection;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.platform.spi.security.IAuthenticationSource;
import com.cydevia.subterra.base.location.ILocation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.TransformerException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class EasyPlanningEnabler {

    /**
     * Holds the project looked up from the id given to the constructor; its location is the root
     * for every path used below.
     */
    @NotNull
    private final IProject projectId;
    @NotNull
    private final ILocation projectRoot;
    @NotNull
    private final IRepositoryConnection connection;

    @NotNull
    private final IProjectService projectService = (IProjectService) PlatformContext.getPlatform().lookupService(IProjectService.class);
    @NotNull
    private final IRepositoryService repositoryService = (IRepositoryService) PlatformContext.getPlatform().lookupService(IRepositoryService.class);
    @NotNull
    private final IAuthenticationSource authenticationSource = (IAuthenticationSource) PlatformContext.getPlatform().lookupService(IAuthenticationSource.class);

    @NotNull
    private final IRepositoryConfigService repositoryConfigService = (IRepositoryConfigService) PlatformContext.getPlatform().lookupService(
            IRepositoryConfigService.class);

    @NotNull
    private static final Logger logger = Logger.getLogger(EasyPlanningEnabler.class);

    @NotNull
    private final List<String> reports = new ArrayList<String>();

    /**
     * Field initializers run before this body, so projectService and repositoryService are already
     * looked up when the project, its root and the connection are resolved here.
     */
    public EasyPlanningEnabler(@NotNull String projectId) {
        this.projectId = projectService.getProject(projectId);
        this.projectRoot = this.projectId.getLocation();
        this.connection = repositoryService.getConnection(projectRoot);
    }

    /**
     * Reports appear in the order the steps run; some steps add more than one message, and some
     * add none on success.
     */
    @NotNull
    public List<String> execute() {
        logger.info("Enabling Plans for project with id: " + projectId.getId());
        copyAccessRights();
        copyPermissions();
        copyFilesFromBundle();
        updateTopics();
        updateNotifications();
        return reports;
    }

    private void copyAccessRights() {
        String workItemsPath = projectRoot.append(".cydevia/tracker/workitems").getLocationPath();
        String plansPath = projectRoot.append(".cydevia/planning/plans").getLocationPath();

        // Copies the ACL rights of the work items folder onto the plans folder. The boolean result
        // only selects the log text and which report message is added.
        boolean result = authenticationSource.copyACLRights(workItemsPath, plansPath);
        logger.info("Access Rights " + (result ? "" : "were not ") + "copied from " + workItemsPath + " to " + plansPath);

        if (result) {
            reports.add(Localization.getString("enableEasyPlanning.report.copyAccessRights.success"));
        } else {
            reports.add(Localization.getString("enableEasyPlanning.report.copyAccessRights.error"));
        }

    }

    private void copyPermissions() {
        ILocation fileLocation = projectRoot.append(".cydevia/security/permissions.xml");

        // Without a project-level permissions file, nothing is changed and only a report is added.
        if (!connection.exists(fileLocation)) {
            logger.info("There is no project specific permissions configuration at: " + fileLocation.getLocationPath());
            reports.add(Localization.getString("enableEasyPlanning.report.permissions.error1"));
            return;
        }

        try {
            org.w3c.dom.Document document = DOMHelper.parseDocument(connection.getContent(fileLocation), "UTF-8");
            // The copier edits the parsed DOM in place, and that same DOM is then written back to
            // the file.
            execute(new EasyPlanningPermissionsCopier(document));
            writeDocument(fileLocation, document);
        } catch (Exception e) {
            // Any parse, copy or write failure becomes a report naming the file, while the
            // exception is logged at info level.
            reports.add(Localization.getString("enableEasyPlanning.report.permissions.error2", new String[] { fileLocation.getLocationPath() }));
            logger.info("Exception during copying permission in " + fileLocation.getLocationPath(), e);
        }
    }

    /**
     * Runs a part and always records its status in the reports, whatever the part returned.
     */
    private boolean execute(@NotNull EnablerPart part) {
        boolean result = part.execute();
        reports.add(part.getStatus());
        return result;
    }

    private void updateTopics() {
        ILocation fileLocation = projectRoot.append(".cydevia/hats/_default/portal/topics.xml");

        if (!connection.exists(fileLocation)) {
            logger.info("There is no project specific topics configuration at: " + fileLocation.getLocationPath());
            reports.add(Localization.getString("enableEasyPlanning.report.topics.error1"));
            return;
        }

        try {
            org.w3c.dom.Document document = DOMHelper.parseDocument(connection.getContent(fileLocation), "UTF-8");
            execute(new PlanTopicIntegrator(document));
            writeDocument(fileLocation, document);
        } catch (Exception e) {
            reports.add(Localization.getString("enableEasyPlanning.report.topics.error3", new String[] { fileLocation.getLocationPath() }));
            logger.info("Exception during mofifiyng topics at " + fileLocation.getLocationPath(), e);
        }
    }

    private void updateNotifications() {
        ILocation targetFileLocation = projectRoot.append(".cydevia/notifications/notifications.xml");

        if (!connection.exists(targetFileLocation)) {
            logger.info("There is no project specific notifications configuration at: " + targetFileLocation.getLocationPath());
            reports.add(Localization.getString("enableEasyPlanning.report.notifications.error1"));
            return;
        }

        // The notifications to merge come from the tracker bundle and the target from the project;
        // only the target document is written back.
        File notifications = new File(BundleHelper.getPath("com.cydevia.alm.tracker", "configuration/plans/forMerge/notifications.xml"));

        try {
            org.w3c.dom.Document sourceDocument = DOMHelper.parseDocument(new FileInputStream(notifications), "UTF-8");
            org.w3c.dom.Document targetDocument = DOMHelper.parseDocument(connection.getContent(targetFileLocation), "UTF-8");
            execute(new PlanNotificationsIntegrator(sourceDocument, targetDocument));
            writeDocument(targetFileLocation, targetDocument);
        } catch (Exception e) {
            reports.add(Localization.getString("enableEasyPlanning.report.notifications.error2", new String[] { targetFileLocation.getLocationPath() }));
            logger.info("Exception during updating notifications at " + targetFileLocation.getLocationPath(), e);
        }
    }

    /**
     * Serializes the DOM to memory, replaces the file's content through the connection, then
     * invalidates the repository configuration cached for that location.
     */
    private void writeDocument(@NotNull ILocation fileLocation, @NotNull org.w3c.dom.Document document) throws IOException, TransformerException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DOMHelper.writeDocument(document, baos);
        connection.setContent(fileLocation, new ByteArrayInputStream(baos.toByteArray()));
        repositoryConfigService.invalidateLocation(fileLocation);
    }

    /**
     * Copies the plan template tree from this plugin's bundle into the project root. Two success
     * messages are added when at least one file was copied, one error message when none were, and
     * a different error message when an exception occurs.
     */
    private void copyFilesFromBundle() {
        File templateRoot = new File(BundleHelper.getPath(Activator.getPluginId(), "configuration/plans/forCopy"));

        try {
            RecursiveRepositoryImport importer = new RecursiveRepositoryImport(connection);
            importer.execute(templateRoot, projectRoot);

            int count = importer.getCopiedFilesCount();
            logger.info(count + " file(s) copied from " + templateRoot + " to " + projectRoot.getLocationPath());

            if (count > 0) {
                reports.add(Localization.getString("enableEasyPlanning.report.copyFiles.success1"));
                reports.add(Localization.getString("enableEasyPlanning.report.copyFiles.success2"));
            } else {
                reports.add(Localization.getString("enableEasyPlanning.report.copyFiles.error1"));
            }
        } catch (Exception e) {
            logger.info("Exception during copy of file", e);
            reports.add(Localization.getString("enableEasyPlanning.report.copyFiles.error2"));
        }
    }

    /**
     * One DOM-editing step: execute performs the change, and getStatus supplies the localized
     * message that is added to the reports.
     */
    public interface EnablerPart {
        boolean execute();

        @NotNull
        String getStatus();
    }
}
