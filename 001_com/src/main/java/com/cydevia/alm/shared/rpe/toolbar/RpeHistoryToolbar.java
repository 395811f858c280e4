/*
 * Builds the toolbar shown for a page's history or for one of its revisions. The constructor reads
 * the requested revision from the model's reference. A non-null value marks a revision view, which
 * changes the back button's label and behavior and, when the model is resolvable, enables the
 * operations and sidebar buttons. The back button, the history toggle, the picker's search trigger
 * and the Show button all call refreshForRevision. The exception is a non-rich page with a
 * callback, where the back and history buttons hand off to the callback instead.
 */
package com.cydevia.alm.shared.rpe.toolbar;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.rpe.RpeEventContext;
import com.cydevia.alm.shared.rpe.RpeModel;
import com.cydevia.alm.shared.rpe.RpeToolbarCallback;
import com.cydevia.alm.shared.rt.toolbar.RichTextToolbarBase;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.button.SharedToggleButton;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.input.picker.RevisionPicker;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RpeHistoryToolbar extends RichTextToolbarBase<RpeEventContext> {

    @NotNull
    final private RpeModel model;
    @Nullable
    private final RpeToolbarCallback toolbarCallback;
    /**
     * Fixed at construction: true when the reference requests a specific revision.
     */
    private final boolean isRevisionView;
    @NotNull
    private final RevisionPicker revisionPicker;

    public RpeHistoryToolbar(
            @NotNull final RpeModel model,
            @Nullable final RpeToolbarCallback toolbarCallback
    ) {
        super(model.getUiContext());
        this.model = model;
        this.toolbarCallback = toolbarCallback;
        final String revision = model.getReference().requestedRevision();
        this.isRevisionView = revision != null;
        // The search trigger reads revisionPicker only when it fires, so it can be created before
        // this field is assigned.
        this.revisionPicker = new RevisionPicker(
                model.getReference(),
                model.getDisplayedScope().projectId(),
                localization().getString("form.plan.inRevision.revision"),
                getSearchTrigger()
        );
        // Preselects the requested revision, which is null when none was requested.
        this.revisionPicker.setRevision(revision);
    }

    @Override
    protected void fillToolbar() {
        addBackButton();
        addSeparator();
        // Operations are enabled only for a revision view whose model is resolvable; the same
        // condition drives the sidebar switch below.
        addGroupOfItems(RpeOperationsButton.createOperationButton(model.getContentModel(), isRevisionView && !model.isUnresolvable(), toolbarCallback));
        addRevisionPicker();
        addExpandableArea();
        addGroupOfItems(new RpeSidebarSwitchButton(model, false, isRevisionView && !model.isUnresolvable()));
        addSeparator();
        addHistoryButton();
        addGroupOfItems(new RpeRefreshButton(model));
    }

    private void addBackButton() {
        final String label;
        // Example: a rich page with no requested revision gets the Back label, while a revision
        // view or a non-rich page gets History.
        if (isRevisionView || !model.isRichPage()) {
            label = context.localization().getString("definition.history");
        } else {
            label = context.localization().getString("definition.back");
        }
        addWidget(
                false,
                context.create().button().tableBased().setIcon("/cydevia/ria/images/control/arrow_left.gif")
                        .setStylePrimaryName("cydevia-dle-toolbar-ButtonWithLabel")
                        .setLabel(label)
                        .addClickHandler(new SharedEventHandler() {
                            @Override
                            public void handle(@Nullable final SharedEvent event) {
                                handleBack();
                            }
                        })
        );
    }

    private void handleBack() {
        // The checks run in this order, so a non-rich page with a callback goes to the callback's
        // history even in a revision view. Otherwise a revision view passes an empty string and
        // every other case passes null.
        if (!model.isRichPage() && toolbarCallback != null) {
            toolbarCallback.showHistory();
        } else if (isRevisionView) {
            model.refreshForRevision("");
        } else {
            model.refreshForRevision(null);
        }
    }

    private void addRevisionPicker() {

        // Puts the picker and its Show button side by side in one toolbar widget.
        SharedPanel panel = context.create().composite().horizontalPanel();
        panel.add(revisionPicker.getUiProxy(context));
        panel.add(createShowButton());
        addWidget(true, panel);
    }

    @NotNull
    private SharedEventHandler getSearchTrigger() {
        return new SharedEventHandler() {
            @Override
            public void handle(@Nullable final SharedEvent event) {
                model.refreshForRevision(revisionPicker.getRevision());
            }
        };
    }

    @NotNull
    private SharedButton createShowButton() {
        SharedButton button = context.create().button().tableBased()
                .setLabel(localization().getString("form.plan.inRevision.show"))
                .setStylePrimaryName("cydevia-PlanningPage-HistoryViewBase-Toolbar-Button")
                .addClickHandler(new SharedEventHandler() {
                    @Override
                    public void handle(@Nullable final SharedEvent event) {
                        model.refreshForRevision(revisionPicker.getRevision());
                    }
                });
        return button;
    }

    private void addHistoryButton() {
        // Starts toggled because this toolbar is the history view. A click leaves that view:
        // non-rich pages with a callback go to the callback's overview, and all other cases
        // refresh with null.
        SharedToggleButton button = context.create().button().toggle().setIcon("/cydevia/ria/images/control/history.png")
                .setStylePrimaryName("cydevia-dle-toolbar-Button-Steady")
                .setTitle(context.localization().getString("definition.history"))
                .setToggled(true)
                .addClickHandler(new SharedEventHandler() {
                    @Override
                    public void handle(@Nullable final SharedEvent event) {
                        if (model.isRichPage() || toolbarCallback == null) {
                            model.refreshForRevision(null);
                        } else {
                            toolbarCallback.showOverview();
                        }
                    }
                });
        addBorders(button);
        addWidget(false, button);
    }
}
