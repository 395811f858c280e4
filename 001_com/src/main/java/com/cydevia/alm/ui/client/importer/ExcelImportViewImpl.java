/*
 * Shows an Excel import dialog page as a vertical list of work item rule editors, each followed by
 * plus and minus icons that ask the connected model to add a rule or remove that row's rule.
 * setWorkItemRules rebuilds the whole list from the given rule models and replaces the container's
 * content. It then defers, by a one-millisecond timer, connecting each rule model to its new view.
 * connect should run before any icon is clicked, because the icon handlers call the stored model.
 */
package com.cydevia.alm.ui.client.importer;

import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.ui.client.gwt.CydeviaTimer;
import com.cydevia.alm.ui.shared.importer.ExcelImportModel;
import com.cydevia.alm.ui.shared.importer.ExcelImportView;
import com.cydevia.alm.ui.shared.importer.ExcelImportWorkItemRuleModel;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.HTMLSimpleContainer;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.js.widgets.WidgetUtil;
import com.cydevia.reina.web.shared.layouts.RowLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.List;

public class ExcelImportViewImpl extends HTMLJsContainerWidget implements ExcelImportView {

    /**
     * Set only by connect; read when a plus or minus icon is clicked, not when the icons are
     * built.
     */
    private ExcelImportModel model;
    private HTMLSimpleContainer container;
    /**
     * Passed to every rule view this widget creates.
     */
    private final boolean asDocument;
    /**
     * Rebuilt by each setWorkItemRules call, so index i always pairs with rules.get(i) from the
     * latest call.
     */
    private ArrayList<ExcelImportWorkItemRuleViewImpl> views;

    public ExcelImportViewImpl(boolean asDocument) {
        this.asDocument = asDocument;
        container = new HTMLSimpleContainer();
        // All output goes through this single child, so render only delegates to it.
        registerChild(container);
    }

    @Override
    public void connect(ExcelImportModel model) {
        this.model = model;
    }

    @Override
    public void render(IHTMLJsBuilder builder) {
        container.render(builder);
    }

    @Override
    public void setWorkItemRules(final List<ExcelImportWorkItemRuleModel> rules, final boolean scrollToLastElem) {
        final var vertical = true;
        HTMLComposite composite = new HTMLComposite();
        composite.setLayout(new RowLayout(vertical, "2", null, null));

        final int size = rules.size();
        // A fresh list replaces the previous views, which are dropped along with the old composite
        // when the content is replaced below.
        views = new ArrayList<ExcelImportWorkItemRuleViewImpl>();
        for (int i = 0; i < size; ++i) {
            ExcelImportWorkItemRuleModel ruleModel = rules.get(i);
            ExcelImportWorkItemRuleViewImpl ruleView = new ExcelImportWorkItemRuleViewImpl(asDocument);
            views.add(ruleView);
            composite.addChild(ruleView, null);

            // Gets the row index and total count, so the helper can lay out the icons for this row
            // in relation to the list.
            createPlusMinusIcons(i, size, ruleModel, composite);
        }
        // Replaces whatever rule list was shown before.
        container.setContent(composite);

        // connect the rule models to their views once the new content is in place
        new CydeviaTimer() {
            @Override
            public void run() {
                for (int i = 0; i < size; ++i) {
                    ExcelImportWorkItemRuleModel ruleModel = rules.get(i);
                    ExcelImportWorkItemRuleViewImpl ruleView = views.get(i);
                    ruleModel.connect(ruleView);

                    // Only the last row scrolls, and only when asked: with three rules, index 2
                    // scrolls. With no rules the loop does not run.
                    if (i == size - 1 && scrollToLastElem) {
                        ruleView.scrollIntoView();
                    }
                    // Runs after connect so the view works from its newly connected model.
                    ruleView.updateTestStepsVisibility();
                }
            }
        }.schedule(1);
    }

    private void createPlusMinusIcons(final int i, final int size, final ExcelImportWorkItemRuleModel ruleModel,
            final HTMLComposite composite) {
        WidgetUtil.createPlusMinusIcons(i, size, false, Localization.getString("dialog.excelImport.page2.addRule"),
                Localization.getString("dialog.excelImport.page2.removeRule"), composite,
                new RowLayout.Data(null, "color: black; padding-left: 3px;"), new WidgetUtil.Factory() {

                @Override
                public IHTMLJsWidget createSeparator() {
                    HTMLSimpleContainer separator = new HTMLSimpleContainer();
                    separator.setStyles("height:2px;background-image:url('/cydevia/ria/images/excelimport/separatorLineHorizontal.png');background-repeat:repeat-x;");
                    return separator;
                }

                @Override
                public IJSEventHandler createPlusHandler() {
                    return new IJSEventHandler() {

                        @Override
                        public void handleEvent(Event event, Node target) {
                            // Takes no row argument, unlike the minus handler.
                            model.addRule();
                        }

                    };
                }

                @Override
                public IJSEventHandler createMinusHandler() {
                    return new IJSEventHandler() {

                        @Override
                        public void handleEvent(Event event, Node target) {
                            // Uses the ruleModel captured for this row, so each minus icon removes
                            // its own rule.
                            model.removeRule(ruleModel);
                        }

                    };
                }
        });
    }

    /**
     * Clears the first selected column in each current rule view; setWorkItemRules must have run
     * first, because views is only assigned there.
     */
    public void reset() {
        for(ExcelImportWorkItemRuleViewImpl view : views) {
            view.resetFirstSelectedColumn();
        }
     }
}
