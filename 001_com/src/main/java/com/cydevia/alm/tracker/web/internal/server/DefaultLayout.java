/*
 * Builds the default work item form layout as a vertical root section. The first two rows are
 * horizontal pairs of field boxes: basic fields beside assignment fields, then time fields beside
 * planning fields. Below them come a description section, a panel for all custom fields and a run
 * of complex-field sections. canUsePlanning only adds two planning fields, and createSourceLayout
 * wraps the root with an empty set and the given debug message.
 */
package com.cydevia.alm.tracker.web.internal.server;

import com.cydevia.alm.portal.web.shared.layouts.ILayoutSection;
import com.cydevia.alm.portal.web.shared.layouts.sections.BackgroundSection;
import com.cydevia.alm.portal.web.shared.layouts.sections.ComplexFieldSection;
import com.cydevia.alm.portal.web.shared.layouts.sections.HorizontalSection;
import com.cydevia.alm.portal.web.shared.layouts.sections.PanelSection;
import com.cydevia.alm.portal.web.shared.layouts.sections.SourceLayout;
import com.cydevia.alm.portal.web.shared.layouts.sections.VerticalSection;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;

public class DefaultLayout {

    public static ILayoutSection getRootSection(boolean canUsePlanning) {
        VerticalSection root = new VerticalSection();
        ArrayList<String> basicFields = new ArrayList<String>();
        basicFields.add("type");
        basicFields.add("severity");
        basicFields.add("author");
        basicFields.add("project");
        basicFields.add("categories");

        ArrayList<String> timeFields = new ArrayList<String>();
        timeFields.add("initialEstimate");
        timeFields.add("timeSpent");
        timeFields.add("remainingEstimate");

        ArrayList<String> assigneFields = new ArrayList<String>();
        assigneFields.add("assignee");
        assigneFields.add("status");
        assigneFields.add("resolution");

        ArrayList<String> planingFields = new ArrayList<String>();
        planingFields.add("priority");
        planingFields.add("dueDate");
        planingFields.add("timePoint");
        // With planning enabled, the planning box lists five fields instead of three, and
        // "planningConstraints" and "plannedTo" come after "timePoint".
        if (canUsePlanning) {
            planingFields.add("planningConstraints");
            planingFields.add("plannedTo");
        }

        // Both HorizontalSections are built with the same false flag, and each holds exactly two
        // BackgroundSections.
        root.getRows().add(new HorizontalSection(false, new BackgroundSection(basicFields), new BackgroundSection(assigneFields)));
        root.getRows().add(new HorizontalSection(false, new BackgroundSection(timeFields), new BackgroundSection(planingFields)));

        root.getRows().add(new ComplexFieldSection("description"));
        // The panel holds the single entry "@allCustomFields", and its title comes from the
        // localization key. The list is a new ArrayList rather than the immutable singleton list
        // itself.
        root.getRows().add(new PanelSection(Localization.getString("form.workitem.label.customFields"), new ArrayList<String>(Collections.singletonList("@allCustomFields"))));
        root.getRows().add(new ComplexFieldSection("comments"));
        root.getRows().add(new ComplexFieldSection("workRecords"));
        root.getRows().add(new ComplexFieldSection("approvals"));
        root.getRows().add(new ComplexFieldSection("linkedRevisions"));
        root.getRows().add(new ComplexFieldSection("linkedWorkItems"));
        root.getRows().add(new ComplexFieldSection("hyperlinks"));
        root.getRows().add(new ComplexFieldSection("attachments"));
        root.getRows().add(new ComplexFieldSection("votes"));
        root.getRows().add(new ComplexFieldSection("watches"));
        return root;
    }

    public static SourceLayout createSourceLayout(String debugInfoMessage, boolean canUsePlanning) {
        // A new root is built on every call, so each SourceLayout gets its own section tree and
        // its own empty set.
        return new SourceLayout(getRootSection(canUsePlanning), new LinkedHashSet<String>(), debugInfoMessage);
    }
}
