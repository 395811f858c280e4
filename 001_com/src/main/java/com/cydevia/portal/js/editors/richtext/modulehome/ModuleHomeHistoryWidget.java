/*
 * Shows a module's revision history as a table under a toolbar, and turns a selection of two
 * revisions into navigation to the compare view. Selection changes in the table enable or disable
 * the compare button and refresh its middle-click URL. Compare and back both navigate the current
 * page with a fresh parameter map. The parameter map always carries over only the current "tab"
 * parameter. The static helpers build these maps and are public, so other views can produce the
 * same compare parameters.
 */
package com.cydevia.portal.js.editors.richtext.modulehome;

import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.java2js.js.client.widgets.JSToolbar;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.shared.JSRevision;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.HTMLRPCAwareContainer;
import com.cydevia.reina.web.js.widgets.HTMLTextWidget;
import com.cydevia.reina.web.js.widgets.JSBorderLayout;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarButton;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarSplitter;
import com.cydevia.reina.web.js.widgets.tree.JTreeModel;
import com.cydevia.reina.web.js.widgets.tree.JTreeModelNode;
import com.cydevia.reina.web.shared.layouts.BorderLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class ModuleHomeHistoryWidget extends HTMLJsContainerWidget {
    /**
     * Compare is enabled only when exactly this many rows are selected, no more and no fewer.
     */
    private static final int NUMBER_OF_SELECTED_REVISIONS = 2;
    /**
     * Written in place of a revision number for a revision whose name does not parse as an
     * integer.
     */
    private static final String HEAD_REVISION = "head";

    /**
     * Holds the whole widget and is the only child rendered, so the composite, toolbar and table
     * appear through it.
     */
    private final HTMLRPCAwareContainer container = new HTMLRPCAwareContainer();
    private final JSToolbar toolbar;
    private final HTMLComposite composite;
    private final JSModuleHistoryTable table;

    public ModuleHomeHistoryWidget() {
        registerChild(container);

        composite = new HTMLComposite();
        container.setContent(composite);
        composite.setLayout(new JSBorderLayout(null, "table-layout:fixed;"));

        toolbar = new JSToolbar();

        final ToolbarButton back = new ToolbarButton(Localization.getString("form.documentsAndWiki.button.currentRevision"), "/cydevia/ria/images/control/arrow_left.gif",
                Localization.getString("form.documentsAndWiki.tooltip.showCurrentRevisionDetail"), new IJSEventHandler() {
                    @Override
                    public void handleEvent(Event event, Node node) {
                        back();
                    }
                }, false);

        toolbar.addControl(back);
        toolbar.addControl(new ToolbarSplitter());

        toolbar.addControl(new HTMLTextWidget(Localization.getString("form.documentsAndWiki.label.selectTwoRevisions")));

        final ToolbarButton compare = new ToolbarButton(Localization.getString("definition.compare"), null,
                                        Localization.getString("form.documentsAndWiki.tooltip.compareTwoSelectedRevisions"), new IJSEventHandler() {
                                            @Override
                                            public void handleEvent(Event event, Node node) {
                                                handleCompare();
                                            }
                                        }, true, "#");
        toolbar.addControl(compare);

        // A toggle button whose click does the same thing as the back button: it returns to the
        // page with only the tab parameter.
        ToolbarButton historyButton = new ToolbarButton(null, "/cydevia/ria/images/control/history.png", Localization.getString("definition.history"), new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node node) {
                back();
            }
        }, false);
        historyButton.setToggle(true);

        toolbar.addWidget(historyButton);

        composite.addChild(toolbar, new BorderLayout.Data("top"));

        table = new JSModuleHistoryTable();
        table.getModel().addModelListener(new JTreeModel.DefaultTreeModelListener<JSRevision>() {
            @Override
            public void selectedNodesChanged(Set<JTreeModelNode<JSRevision>> selectedNodes) {
                // Recomputed on every selection change, so the button state and its middle-click
                // link always follow the current selection.
                compare.setEnabled(selectedNodes.size() == NUMBER_OF_SELECTED_REVISIONS);
                // Gets "#" whenever the selection is not exactly two, so middle-clicking then
                // opens nothing useful.
                compare.setMiddleMouseUrl(createUrlForCompareView());
            }
        });
        composite.addChild(table, new BorderLayout.Data("middle"));

        table.setParameters(null, null, null);
    }

    private void handleCompare() {
        final Set<JTreeModelNode<JSRevision>> selectedNodes = getSelectedNodes();
        // The check only runs when assertions are enabled. The order of the two nodes does not
        // matter because the parameter builder sorts them.
        assert selectedNodes.size() == NUMBER_OF_SELECTED_REVISIONS : "Too many nodes selected.";

        final Iterator<JTreeModelNode<JSRevision>> iterator = selectedNodes.iterator();
        // Java evaluates the arguments left to right, so the two next() calls yield the first and
        // second selected revisions in iteration order.
        navigateToCompareView(iterator.next().getData().getName(), iterator.next().getData().getName());
    }

    private Set<JTreeModelNode<JSRevision>> getSelectedNodes() {
        return table.getModel().getSelectedNodes();
    }

    private String createUrlForCompareView() {
        final Set<JTreeModelNode<JSRevision>> selectedNodes = getSelectedNodes();
        if (selectedNodes.size() == NUMBER_OF_SELECTED_REVISIONS) {
            final Iterator<JTreeModelNode<JSRevision>> iterator = selectedNodes.iterator();
            Map<String, String> params = createParametersForCompareView(iterator.next().getData().getName(), iterator.next().getData().getName());
            // Builds an absolute link from the navigation hash for the same compare parameters
            // that a normal click would use.
            return "/cydevia/#" + NavigationControler.getInstance().getUrlHashWithParams(params);
        } else {
            return "#";
        }
    }

    private void navigateToCompareView(String first, String second) {
        Map<String, String> parameters = createParametersForCompareView(first, second);
        NavigationControler.getInstance().navigateToCurrentPageWithParameters(parameters);
    }

    /**
     * Puts the lower revision into "revision" and the higher into "revision2". For example, "12"
     * and "5" sort to [5, 12], giving revision=5 and revision2=12. A non-numeric name maps to
     * Integer.MAX_VALUE, sorts last and is written as "head".
     */
    public static Map<String, String> createParametersForCompareView(String first, String second) {
        List<Integer> revisions = new ArrayList<Integer>();
        revisions.add(parseRevisionNumber(first));
        revisions.add(parseRevisionNumber(second));
        Collections.sort(revisions);

        Map<String, String> parameters = createMinimalParameters();
        parameters.put("view", "compare");
        addRevisionParameter(parameters, "revision", revisions.get(0));
        addRevisionParameter(parameters, "revision2", revisions.get(1));
        return parameters;
    }

    private static void addRevisionParameter(Map<String, String> parameters, String parameterName, Integer revision) {
        // MAX_VALUE is turned back into "head", so a non-numeric name becomes "head" rather than a
        // number.
        parameters.put(parameterName, revision != Integer.MAX_VALUE ? revision.toString() : HEAD_REVISION);
    }

    /**
     * Integer.parseInt throws NumberFormatException for null and for non-numeric text, so both map
     * to MAX_VALUE and sort after every real revision.
     */
    private static int parseRevisionNumber(String rev) {
        try {
            return Integer.parseInt(rev);
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }

    @Override
    public void render(IHTMLJsBuilder builder) {
        container.render(builder);
    }

    private void back() {
        NavigationControler.getInstance().navigateToCurrentPageWithParameters(createMinimalParameters());
    }

    @NotNull
    public static Map<String, String> createMinimalParameters() {
        // LinkedHashMap keeps insertion order, so "tab" stays first and the compare keys added
        // later follow in order.
        final Map<String, String> parameters = new LinkedHashMap<String, String>();
        final Map<String, String> currentParameters = NavigationControler.getInstance().getCurrentPage().getParameters();
        // With no current parameters, or no "tab" among them, the result is an empty map, and
        // navigation then drops every parameter.
        if (currentParameters != null) {
            final String tabId = currentParameters.get("tab");
            if (tabId != null) {
                parameters.put("tab", tabId);
            }
        }
        return parameters;
    }
}
