/*
 * Reads the homePageContent field of a rich page template from the com.cydevia.alm.tracker bundle.
 * Each factory method fixes which template file to read and under which main element id to look.
 * read then runs the TemplateReadHelper call inside a GwtIncompatibleHelper whose method is marked
 * GwtIncompatible, so GWT leaves that call out of client-compiled code.
 */
package com.cydevia.alm.ui.shared.tracker;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.util.GwtIncompatibleHelper;
import com.cydevia.core.util.xml.TemplateReadHelper;

import org.jetbrains.annotations.NotNull;

public class RichPageTemplateReader extends GwtIncompatibleHelper<Void, String> {

    private static final long serialVersionUID = 1L;

    private static final String testRun = "test-run";
    private static final String plan = "plan";
    private static final String richPage = "rich-page";
    private static final String fieldId = "homePageContent";

    /**
     * Id of the template's main element
     */
    private final String mainElementId;
    /**
     * Path of the template file inside the bundle, fixed by the factory method.
     */
    private final String richPageTemplateLocation;

    /**
     * Maps each kind of space home page to its template file. forSpaceHomePage pairs that file
     * with the rich-page element id.
     */
    public enum SpaceHomePageType {
        REPOSITORY("configuration/RepositoryHome/page.xml"),
        PROJECT("configuration/ProjectHome/page.xml"),
        SPACE("configuration/SpaceHome/page.xml"),
        ;

        @NotNull
        private String templateLocation;

        private SpaceHomePageType(@NotNull String templateLocation) {
            this.templateLocation = templateLocation;
        }

        public String getTemplateLocation() {
            return templateLocation;
        }
    }



    private RichPageTemplateReader(@NotNull String mainElementId, @NotNull String richPageTemplateLocation) {
        this.mainElementId = mainElementId;
        this.richPageTemplateLocation = richPageTemplateLocation;
    }

    /**
     * Read rich page for creating a new TestRun
     */
    @NotNull
    public static RichPageTemplateReader forTestRuns() {
        return new RichPageTemplateReader(testRun, "configuration/testruns/template/testrun.xml");
    }

    @NotNull
    public static RichPageTemplateReader forPlans() {
        return new RichPageTemplateReader(plan, "configuration/plans/template/plan.xml");
    }

    @NotNull
    public static RichPageTemplateReader forUserHomePage() {
        return new RichPageTemplateReader(richPage, "configuration/My Cydevia/page.xml");
    }

    @NotNull
    public static RichPageTemplateReader forSpaceHomePage(@NotNull SpaceHomePageType pageType) {
        return new RichPageTemplateReader(richPage, pageType.getTemplateLocation());
    }

    @NotNull
    public String read() {
        return new GwtIncompatibleHelper<Void, String>() {
            @Override
            @GwtIncompatible
            @NotNull
            public String runWithReturn() {
                // The template is read from the com.cydevia.alm.tracker bundle, using the
                // mainElementId and location chosen by the factory method.
                return TemplateReadHelper.readTemplateField("com.cydevia.alm.tracker", RichPageTemplateReader.this.richPageTemplateLocation, mainElementId, fieldId);
            }
        }.runWithReturn();
    }

}
