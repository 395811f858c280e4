/*
 * Builds the page-script editor panel: a toolbar with show-result and show-problems buttons above
 * a Velocity-highlighted text area with a full-screen label, followed by the change tracker's
 * bottom panel. Construction order matters. Buttons and area exist before the tracker, and the
 * tracker exists before init, because init wires the area's change handler to the tracker and adds
 * its bottom panel. The tracker's constructor also reads sidebar and context from this view. The
 * problems button is visible only while the page-script details report errors. It is set once at
 * construction and again through refreshProblemsButton after the script runs.
 */
package com.cydevia.alm.shared.rpe.sidebar.ps;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.ScriptParameterEditor;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.rpe.RpeEventContext;
import com.cydevia.alm.shared.rpe.RpePageScript;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedCompositePanel;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.input.highlightarea.SharedHighlightTextArea;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class RpePageScriptSidebarView {
    @NotNull
    final RpePageScriptSidebar sidebar;

    @NotNull
    final UiContext context;

    @NotNull
    final SharedCompositePanel mainPanel;

    @NotNull
    private final SharedHighlightTextArea area;
    @NotNull
    private final SharedButton showResultsButton;
    @NotNull
    final SharedButton showProblemsButton;

    @NotNull
    final RpePageScriptSidebarChanges changes;

    RpePageScriptSidebarView(@NotNull RpePageScriptSidebar sidebar, @NotNull RpeEventContext eventContext) {
        super();
        this.sidebar = sidebar;
        this.context = eventContext.getUiContext();
        this.mainPanel = context.create().composite().flowPanel();
        // The MIME type selects Velocity highlighting for the script text.
        this.area = context.create().input().hightlightTextArea("text/velocity", null);
        this.showResultsButton = createShowResultsButton();
        this.showProblemsButton = createShowProblemsButton();
        // Needs sidebar and context already assigned, because the tracker's constructor reads
        // both.
        this.changes = new RpePageScriptSidebarChanges(this);

        init(eventContext.getPageScript());
        // Called directly rather than through refreshProblemsButton, because the button is not yet
        // attached and would be skipped.
        doRefreshProblemsButton();
    }

    @NotNull
    private SharedButton createShowResultsButton() {
        // A click shows the output of the page script's last run, taken from the model's
        // page-script details.
        return context.create().button().tableBased().setStyle().hyperlinkBlue().setLabel(context.localization().getString("richtext.sidebar.pageScript.showResult"))
                .setIcon("/cydevia/ria/images/sidebars/showPageScriptResults.png").setStylePrimaryName("cydevia-rpe-pageScriptSidebar-showResult")
                .addClickHandler(new SharedEventHandler() {
                    @Override
                    public void handle(@Nullable SharedEvent event) {
                        sidebar.getRpeModel().getContentModel().getPageScriptDetails().showResult(context);
                    }
                });
    }

    @NotNull
    private SharedButton createShowProblemsButton() {
        String label = context.localization().getString("richtext.sidebar.pageScript.showLog");

        // The button HTML is a span holding a Font Awesome warning icon followed by the label. It
        // is set after the plain label, so the button shows the icon.
        HtmlFragmentBuilder builder = context.createHtmlFragmentBuilderFor().gwt();
        HtmlTagBuilder element = builder.tag().span();
        HtmlTagBuilder imgElement = element.append().tag().i();
        imgElement.attributes().className("fa fa-warning");
        element.append().text(label);

        return context.create().button().tableBased().setStyle().hyperlinkBlue()
                .setLabel(context.localization().getString("richtext.sidebar.pageScript.showLog")).setHtml(builder.toString())
                .setStylePrimaryName("cydevia-rpe-pageScriptSidebar-showProblems").addClickHandler(new SharedEventHandler() {
                    @Override
                    public void handle(@Nullable SharedEvent event) {
                        sidebar.getRpeModel().getContentModel().getPageScriptDetails().showLog(context);
                    }
                });
    }

    private void init(@NotNull RpePageScript pageScript) {

        mainPanel.setStylePrimaryName("cydevia-rpe-pageScriptSidebar-mainPanel");

        SharedCompositePanel scriptWithToolbarPanel = context.create().composite().flowPanel()
                .setStylePrimaryName("cydevia-rpe-pageScriptSidebar-scriptWithToolbarPanel");
        SharedCompositePanel scriptPanel = context.create().composite().flowPanel()
                .setStylePrimaryName("cydevia-rpe-pageScriptSidebar-scriptPanel");

        // The text is loaded before the change handler is set, so this load is never reported as
        // an edit.
        initAreaText(pageScript);

        area.setStylePrimaryName("cydevia-rpe-pageScriptSidebar-area").setChangeHandler(new Runnable() {
            @Override
            public void run() {
                // Every edit in the area marks the sidebar dirty through the tracker.
                changes.handleChange();
            }
        });

        scriptPanel.add(area);
        scriptPanel.add(ScriptParameterEditor.createFullScreenLabel(context, area));

        scriptWithToolbarPanel.add(createToolbar());
        scriptWithToolbarPanel.add(scriptPanel);

        mainPanel.add(scriptWithToolbarPanel);
        // The bottom panel with apply and cancel sits below the editor.
        mainPanel.add(changes.bottomPanel.getWidget());
    }

    void initAreaText(@NotNull RpePageScript pageScript) {
        // Also called after undo or redo to show the model's current script.
        area.setValue(pageScript.getScript());
    }

    @NotNull
    private SharedWidget<?> createToolbar() {
        SharedPanel panel = context.create().composite().horizontalPanel()
                .setStylePrimaryName("cydevia-rpe-pageScriptSidebar-toolbarPanel");

        panel.add(showResultsButton).add(showProblemsButton);
        // Giving the results button the full width leaves the problems button only the space it
        // needs at the end of the toolbar.
        panel.setSize(showResultsButton, "100%");
        
        return panel;
    }

    @NotNull
    String getValue() {
        return area.getValue();
    }

    void refreshArea() {
        // The one-millisecond timeout defers the refresh until after the current call, which has
        // just shown the sidebar, so the area refreshes once it is on screen.
        context.browserProxy().scheduleTimeout(1, new Runnable() {
            @Override
            public void run() {
                area.refresh();
            }
        });
    }

    /**
     * Being called on external routines
     */
    void refreshProblemsButton() {
        // A view replaced by a rebuild is no longer attached, so its button is skipped.
        if (showProblemsButton.isAttached()) {
            doRefreshProblemsButton();
        }
    }

    private void doRefreshProblemsButton() {
        // Hidden when the last run reported no errors, and shown otherwise.
        showProblemsButton.setVisible(!sidebar.getRpeModel().getContentModel().getPageScriptDetails().withoutErrors());
    }
}
