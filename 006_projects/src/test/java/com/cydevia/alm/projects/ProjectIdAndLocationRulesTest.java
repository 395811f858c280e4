package com.cydevia.alm.projects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.cydevia.alm.projects.internal.ProjectRecognizer;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;

/** The checks a proposed project id and folder pass before a project is created or marked. */
public class ProjectIdAndLocationRulesTest {

    /**
     * One existing project, alpha at /Group/Alpha, which the clash and nesting cases below refer
     * to.
     */
    private static final Map<ILocation, String> EXISTING = Collections.singletonMap(loc("/Group/Alpha"), "alpha");

    private static ILocation loc(String path) {
        return Location.getLocationWithRepository("default", path);
    }

    private static void assertRefused(String id, String path) {
        try {
            ProjectRecognizer.checkProposedProjectIdAndLocation(id, loc(path), EXISTING);
            fail("accepted " + id + " at " + path);
        } catch (UserProjectCreationException e) {
            // refused as expected
        }
    }

    @Test
    public void validIdIsTrimmedAndAccepted() {
        // Surrounding spaces are trimmed and the trimmed id is returned.
        assertEquals("beta", ProjectRecognizer.checkProposedProjectIdAndLocation(" beta ", loc("/Group/Beta"), EXISTING));
    }

    @Test
    public void clashingInvalidOrNestedProposalsAreRefused() {
        // Ids clash regardless of case: "ALPHA" against the existing "alpha".
        assertRefused("ALPHA", "/Group/Other");
        assertRefused("be ta", "/Group/Beta");
        assertRefused("be/ta", "/Group/Beta");
        // A folder inside an existing project is refused, and so is one that contains a project.
        assertRefused("beta", "/Group/Alpha/Sub");
        assertRefused("beta", "/Group");
        // Folders under .cydevia, and paths with "..", are refused too.
        assertRefused("beta", "/.cydevia/Beta");
        assertRefused("beta", "/Group/../Beta");
    }
}
