/*
 * Lays out sections as rows of a single-column FlexTable, each section wrapped in its own simple
 * panel from the UiContext factory. Both add methods go through addAndStyle, which uses the
 * current section count as the row index, so rows follow call order. addLastSection gives its row
 * distinct cell and wrapper styles. It also sets a flag that makes any further addLastSection call
 * throw.
 */
package com.cydevia.alm.client.widget.composite;

import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.Widget;
import com.cydevia.alm.client.widget.AbstractClientWidget;
import com.cydevia.alm.client.widget.ClientWidget;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.widget.composite.SharedSection;
import com.cydevia.alm.shared.widget.composite.SharedSectionedPanel;
import com.cydevia.alm.shared.widget.composite.SharedSimplePanel;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ClientSectionedPanel extends AbstractClientWidget<SharedSectionedPanel> implements SharedSectionedPanel, ClientWidget<SharedSectionedPanel> {

    /**
     * Set once addLastSection succeeds; only addLastSection reads it.
     */
    private boolean finalized = false;
    @NotNull
    private FlexTable table;
    @NotNull
    private List<SharedSection> sections = new ArrayList<>();
    @NotNull
    private UiContext context;

    public ClientSectionedPanel(@NotNull UiContext context) {
        this.context = context;
        table = new FlexTable();
        table.setStylePrimaryName("cydevia-dle-sectionedPanel-table");
    }

    @Override
    @NotNull
    public SharedSection addSection(@NotNull SharedSection section) {
        addAndStyle(section, false);
        return section;
    }

    /**
     * sections.size() is read before sections.add, so it equals the new row's index. With two
     * sections present, the third goes to row 2 and that cell gets the style. The list is updated
     * last so that both table calls target the same row.
     */
    private void addAndStyle(@NotNull SharedSection section, boolean last) {
        SharedSimplePanel sectionWrapper = context.create().composite().simplePanel();
        if (last) {
            sectionWrapper.setStylePrimaryName("cydevia-dle-sectionedPanel-lastCellDiv");
        }
        sectionWrapper.setContent(section);
        table.setWidget(sections.size(), 0, getGwtWidget(sectionWrapper));
        table.getFlexCellFormatter().setStylePrimaryName(sections.size(), 0, last ? "cydevia-dle-sectionedPanel-lastCell" : "cydevia-dle-sectionedPanel-cell");
        sections.add(section);
    }

    @Override
    @NotNull
    public SharedSection addLastSection(@NotNull SharedSection section) {
        // The check runs before anything is added, so a rejected call leaves the table unchanged.
        if (finalized) {
            throw new IllegalStateException("No widget may be added after the LAST widget");
        }
        addAndStyle(section, true);
        finalized = true;
        return section;
    }

    @NotNull
    @Override
    public Widget getGwtWidget() {
        return table;
    }
}
