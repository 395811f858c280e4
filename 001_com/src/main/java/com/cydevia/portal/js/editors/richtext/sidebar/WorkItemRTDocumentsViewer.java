/*
 * Shows a sidebar section that lists the documents linking the edited work item. The constructor
 * puts a one-column grid inside a section that starts hidden. When editing starts and the work
 * item has linking documents, the grid is emptied and refilled with one description row, then one
 * row for each linking document, sorted by the last segment of its path. Links and wording depend
 * on whether a document is the one the mediator currently has open. Stopping editing just hides
 * the section.
 */
package com.cydevia.portal.js.editors.richtext.sidebar;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.tracker.sidebar.SidebarPanelSection;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedGrid;
import com.cydevia.alm.shared.widget.composite.SharedGridCell;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.simple.SharedLabel;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.portal.internal.shared.navigation.BaselineHelper;
import com.cydevia.portal.internal.shared.navigation.DSPathScope;
import com.cydevia.portal.js.editors.richtext.modulehome.ModuleHomeMediatorProxy;
import com.cydevia.reina.web.js.util.JSUtil;

import java.util.Map;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Viewer and container for listed documents of WorkItem.
 */
public class WorkItemRTDocumentsViewer {
    /**
     * Used both as the inline img in the description text and as the icon next to each listed
     * document.
     */
    private static final String DOCUMENT_IMG = "/cydevia/ria/images/topicIconsSmall/document.png";
    private UiContext context;
    private SharedGrid container;
    private ModuleHomeMediatorProxy mediator;
    private SidebarPanelSection sectionHeaderContainer;

    /**
     * Constructor.
     * @param mediator RT mediator
     * @param context the shared UI context
     */
    public WorkItemRTDocumentsViewer(ModuleHomeMediatorProxy mediator, @NotNull UiContext context) {
        this.mediator = mediator;
        this.context = context;
        createDocumentsArea();
    }

    private void createDocumentsArea() {
        // Starts with zero rows and one column; all later rows go into column 0.
        container = context.create().composite().grid().resize(0, 1);

        sectionHeaderContainer = new SidebarPanelSection(context.localization().getString("definition.documents"), context)
                .addStyleName("cydevia-WorkItemSidebarPanel-SectionHeader");
        sectionHeaderContainer.addContent(container);
        // Stays hidden until workItemEditModeStarted finds linking documents.
        sectionHeaderContainer.setVisible(false);
    }

    /**
     * Returns main widget
     * @return widget
     */
    public @NotNull SharedWidget<?> getWidget() {
        return sectionHeaderContainer.getWidget();
    }

    /**
     * Method refresh linked documents of {@link JSWorkItem} and show them in section with it label list.
     * @param workItem work item related to current editing RT
     */
    public void workItemEditModeStarted(@Nullable JSWorkItem workItem) {
        // A null work item, or one with no linking documents, hides the section without clearing
        // the grid; the old rows stay until the next fill.
        boolean showContainer = false;
        if (workItem != null && hasExternalLinkingModules(workItem)) {
            // Shrinking to zero rows drops the rows from the previous call before new ones are
            // appended.
            container.resize(0, 1);
            String text = createDescriptionTextForWI(workItem);

            SharedGridCell documentDescriptionCell = insertIntoContainer(createLabel(text));
            documentDescriptionCell.setStylePrimaryName("cydevia-WorkItemSidebarPanel-DocumentLocatedCell");

            // The TreeMap orders rows by module name; two scopes whose paths end in the same name
            // share a key, and only the later one is kept.
            Map<String, SharedWidget<?>> map = createExternalModuleItems(workItem);
            for (SharedWidget<?> label : map.values()) {
                insertIntoContainer(label);
            }
            showContainer = true;
        }

        sectionHeaderContainer.setVisible(showContainer);
    }

    @NotNull
    private String createDescriptionTextForWI(JSWorkItem workItem) {
        // A non-null moduleURI is what marks the work item as living in a document; otherwise it
        // only gets the generic referenced-in wording.
        if (checkIsWIFromDocument(workItem)) {
            String text = null;

            DSPathScope wiModuleScope = new DSPathScope(workItem.projectId, workItem.moduleDSPath, false, false);
            // Falls back to the last path segment when the work item carries no module title.
            String documentName = workItem.moduleTitle == null ? extractModuleNameFromScope(wiModuleScope) : workItem.moduleTitle;
            HtmlFragmentBuilder nameBuilder = context.createHtmlFragmentBuilderFor().gwt();
            nameBuilder.text(documentName);
            // The name goes through the fragment builder's text() before it is joined into HTML
            // markup.
            documentName = nameBuilder.toString();

            String docIcon = "<img class=\"cydevia-WorkItemSidebarPanel-DocumentIconText\" src=\"" + DOCUMENT_IMG + "\"/>";

            // The document already open gets a bold name with no link; any other document gets a
            // link to "/cydevia/" plus its open URL, opened in a new tab.
            if (isScopeCurrentModuleScope(wiModuleScope)) {
                text = context.localization().getString(
                        "richtext.sidebar.workItemProperties.workItemContainedInThisDocument", docIcon + "<b>" + documentName + "</b>") + context.localization().getString("definition.colon");
            } else {
                String url = workItem.getNewModuleOpenLink(null, false, BaselineHelper.getBaseline(), false);
                text = context.localization().getString("richtext.sidebar.workItemProperties.workItemContainedInDocument",
                        "<a href=\"/cydevia/" + url + "\" target=\"_blank\">" + docIcon + "<b>" + documentName + "</b></a>") + context.localization().getString("definition.colon");
            }

            return text;
        } else {
            return context.localization().getString("richtext.sidebar.workItemProperties.workItemReferencedIn") + context.localization().getString("definition.colon");
        }
    }

    @NotNull
    private Map<String, SharedWidget<?>> createExternalModuleItems(JSWorkItem workItem) {
        Map<String, SharedWidget<?>> map = new TreeMap<String, SharedWidget<?>>();
        for (DSPathScope moduleScope : workItem.externalLinkingModulesHead) {
            String moduleName = extractModuleNameFromScope(moduleScope);
            String title = workItem.externalLinkingModulesTitle.get(moduleScope);
            if (title == null) {
                title = moduleName;
            }
            String revision = workItem.externalLinkingModulesWIRevisionHead.get(moduleScope);
            String url = null;
            // The URL stays null for the current document, and that null later selects the
            // this-document wording and a plain icon.
            if (!isScopeCurrentModuleScope(moduleScope)) {
                url = JSWorkItem.getExternalLinkedModuleOpenLink(moduleScope.getProjectId(), moduleScope.getDSPath(), workItem.getObjectId(), null, false, BaselineHelper.getBaseline(), null);
            }

            SharedWidget<?> labelPanel = createLabelForExternalLinkedModule(title, revision, url).setStylePrimaryName("cydevia-WorkItemSidebarPanel-DocumentLabel");
            map.put(moduleName, labelPanel);
        }
        return map;
    }

    private boolean hasExternalLinkingModules(JSWorkItem workItem) {
        if (workItem.externalLinkingModulesHead != null && workItem.externalLinkingModulesHead.size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    private boolean checkIsWIFromDocument(JSWorkItem workItem) {
        if (workItem.moduleURI != null) {
            return true;
        } else {
            return false;
        }

    }

    private String extractModuleNameFromScope(DSPathScope moduleScope) {
        // Takes the part after the last slash, so "Specs/Requirements" gives "Requirements"; with
        // no slash, lastIndexOf returns -1 and the whole path is kept.
        return moduleScope.getDSPath().substring(moduleScope.getDSPath().lastIndexOf("/") + 1);
    }

    @NotNull
    private SharedWidget<?> createLabelForExternalLinkedModule(@NotNull String moduleName, @Nullable String revision, @Nullable String url) {
        String text;
        HtmlFragmentBuilder builder = context.createHtmlFragmentBuilderFor().gwt();
        builder.text(moduleName);
        moduleName = builder.toString();

        // A blank revision counts as none. The four cases come from whether there is a revision
        // and whether there is a URL: linked name only, this-document text, linked name with
        // revision, or this-document text with revision.
        if (StringUtils.isEmptyTrimmed(revision)) {
            revision = null;
            if (url != null) {
                text = "<a href=\"" + url + "\" target=\"_blank\">" + moduleName + "</a>";
            } else {
                text = context.localization().getString("richtext.sidebar.workItemProperties.thisDocument",
                        moduleName + "<span class=\"cydevia-WorkItemSidebarPanel-RevisionLabel\"><i>") + "</i></span>";
            }
        } else {
            if (url != null) {
                // The span opened in the first argument is closed by the second, so the markup
                // balances only if the message puts the first argument before the second.
                text = context.localization().getString("richtext.sidebar.workItemProperties.documentInRevision",
                        "<a href=\"" + url + "\" target=\"_blank\">" + moduleName + "</a>" + " <span class=\"cydevia-WorkItemSidebarPanel-RevisionLabel\" " + "title=\""
                                + context.localization().getString("richtext.sidebar.workItemProperties.revisionTooltip") + "\"" + ">",
                        revision + "</span>");
            } else {
                text = context.localization().getString("richtext.sidebar.workItemProperties.documentInRevisionThisDocument",
                        moduleName + " <span class=\"cydevia-WorkItemSidebarPanel-RevisionLabel\"" + "title=\""
                                + context.localization().getString("richtext.sidebar.workItemProperties.revisionTooltip") + "\">",
                        revision + "</span><span class=\"cydevia-WorkItemSidebarPanel-RevisionLabel\"><i>") + "</i></span>";
            }
        }
        return createLabelPanelForExternalDocument(text, url, null);
    }

    @NotNull
    private SharedGridCell insertIntoContainer(SharedWidget<?> widget) {
        // Always appends at the bottom by inserting at the current row count, then returns the new
        // cell so the caller can style it.
        int row = container.insertRow(container.getRowCount());
        return container.getCell(row, 0).setWidget(widget);
    }

    private boolean isScopeCurrentModuleScope(DSPathScope wiModuleScope) {
        // Equal to the mediator's scope means the document is the one being edited.
        return wiModuleScope.equals(mediator.getScope());
    }

    @NotNull
    private SharedLabel createLabel(String htmlText) {
        return context.create().simple().htmlLabel(htmlText);
    }

    @NotNull
    private SharedWidget<?> createLabelPanelForExternalDocument(String htmlText, final String url, String title) {
        // With a URL the icon is a link button that opens "/cydevia/" plus the URL in a new
        // window; without one it is a plain image. Its only caller passes a null title.
        SharedPanel panel = context.create().composite().horizontalPanel().verticalAlignment().top();
        if (url != null) {
            panel.add(context.create().button().linkButton(url).setTarget("_blank").addClickHandler(new SharedEventHandler() {
                @Override
                public void handle(@Nullable SharedEvent event) {
                    JSUtil.openInNewWindow("/cydevia/" + url, null);
                }
            }).setIcon(DOCUMENT_IMG).setStylePrimaryName("cydevia-WorkItemSidebarPanel-DocumentIcon").setTitle(title));
        } else {
            panel.add(context.create().simple().image(DOCUMENT_IMG).setStylePrimaryName("cydevia-WorkItemSidebarPanel-DocumentIcon").setTitle(title));
        }
        panel.add((createLabel(htmlText)).setTitle(title));
        return panel;
    }

    /**
     * Resets state (e.g. for new RT)
     */
    public void workItemEditModeStopped() {
        // Reuses the null branch of workItemEditModeStarted, which hides the section and leaves
        // the grid rows in place.
        workItemEditModeStarted(null);
    }
}
