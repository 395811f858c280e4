/*
 * Creates tracker plan objects and builds the first XML for a plan's wiki page. An instance looks
 * up the project and tracker services from the platform when it is constructed, and createPlan
 * uses them to check the ID and fill project and id on a new "Plan" instance. The static
 * createWikiPage path needs no instance. It fills a WikiPageUpdater with author, creation date,
 * active state and fixed content, then hands the XML to ObjectWithWikiPersistence for the given
 * plan.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.model.IPlan;
import com.cydevia.core.util.StringUtils;
import com.cydevia.platform.core.PlatformContext;

import java.util.Date;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class PlansPersistence {
    private IProjectService projectService;
    private ITrackerService trackerService;

    public PlansPersistence() {
        this.projectService = (IProjectService)PlatformContext.getPlatform().lookupService(IProjectService.class);
        this.trackerService = (ITrackerService)PlatformContext.getPlatform().lookupService(ITrackerService.class);
    }

    @NotNull
    public IPlan createPlan(@NotNull String projectId, @NotNull String id) {
        // Any one character from the list rejects the ID, including space, tab, line breaks, dot
        // and slash. For example, "Q1 plan" or "v1.0" throws, while "Q1_plan" passes.
        if (StringUtils.containsInvalidChars(id, "\\/.:*\"<>|~!@#$?%^&'*()+`,= \t\n\r{};[]")) {
            throw new IllegalArgumentException("Could not create Plan because ID: " + id + " contains invalid character(s): " + "\\/.:*\"<>|~!@#$?%^&'*()+`,= \t\n\r{};[]");
        } else {
            IPlan plan = (IPlan)this.trackerService.getDataService().createInstance("Plan");
            plan.setValue("project", this.projectService.getProject(projectId));
            plan.setValue("id", id);
            return plan;
        }
    }

    public static void createWikiPage(@NotNull IPlan plan) {
        String content = "";

        // A failure while building the XML is only logged, and the page is still written with the
        // empty string as its content.
        try {
            content = createWikiPageContent(plan);
        } catch (Exception e) {
            log.error("Problem during creating wiki page of plan id:" + plan.getId() + ", project:" + plan.getProjectId(), e);
        }

        (new ObjectWithWikiPersistence(plan)).setWikiPageXml(content);
    }

    @NotNull
    private static String createWikiPageContent(@NotNull IPlan plan) throws Exception {
        WikiPageUpdater wikiPageUpdater = new WikiPageUpdater();
        createAuthorElement(plan, wikiPageUpdater);
        wikiPageUpdater.setCreateDate(new Date());
        wikiPageUpdater.setActive();
        // The text is stored as written; nothing here evaluates the $page expression.
        wikiPageUpdater.setContent("Plan wiki: $page.getName()");
        return wikiPageUpdater.getXmlContent();
    }

    private static void createAuthorElement(@NotNull IPlan plan, @NotNull WikiPageUpdater wikiPageUpdater) {
        IUser author = plan.getAuthor();
        // A plan without an author gets no author on the page, and an author whose ID is null is
        // written with an empty one.
        if(author != null) {
            wikiPageUpdater.setAuthor(StringUtils.getEmptyIfNull(author.getId()));
        }

    }

    private static final Logger log = Logger.getLogger(PlansPersistence.class);
}
