/*
 * Builds and owns the document editor's widget tree. The tree is a dock panel with the toolbar on
 * top and a split panel below it. The split panel's center holds the info, validation and content
 * areas, and its east side holds the sidebar. The constructor creates every panel and dialog and
 * then calls connect() to attach them to their parents, while reinitialize() swaps in a new
 * toolbar. Sidebar visibility and width are kept in the UI data store under the two public keys;
 * the width is stored as the percentage the rest of the split panel takes, and
 * calculateSidebarWidth converts it back. Save-state queries are passed on to whichever toolbar is
 * current.
 */
package com.cydevia.alm.shared.dle;

import com.google.gwt.core.client.Duration;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.document.DocumentReference;
import com.cydevia.alm.shared.api.model.document.internal.DocumentUtils;
import com.cydevia.alm.shared.dle.findandreplace.DleFindAndReplaceDialog;
import com.cydevia.alm.shared.dle.findandreplace.DleLazyFindAndReplaceDialog;
import com.cydevia.alm.shared.dle.mediator.ModuleHomeMediatorProxyNew;
import com.cydevia.alm.shared.dle.toolbar.DleReadOnlyToolbar;
import com.cydevia.alm.shared.dle.toolbar.DleToolbar;
import com.cydevia.alm.shared.dle.toolbar.DleToolbarBase;
import com.cydevia.alm.shared.dle.toolbar.KeyboardShortcutsDialog;
import com.cydevia.alm.shared.rt.CommonComponentWithChanges;
import com.cydevia.alm.shared.rt.toolbar.RichTextToolbarBase;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedDockLayoutPanel;
import com.cydevia.alm.shared.widget.composite.SharedSimplePanel;
import com.cydevia.alm.shared.widget.composite.SharedSplitLayoutPanel;
import com.cydevia.alm.shared.widget.simple.SharedHtmlLabel;
import com.cydevia.alm.tracker.web.js.internal.forms.MoveDocumentDialog;
import com.cydevia.alm.tracker.web.js.internal.wiki.WikiIndexPage;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.alm.ui.shared.wiki.WikiIndexDataNode;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DleView implements CommonComponentWithChanges
{
    /**
     * UI data key for the sidebar width. The stored int is the share of the split panel that the
     * sidebar does not take, so 70 means a sidebar of 30%.
     */
    public static final String SIDEBAR_WIDTH = "document_editor_sidebar_width";
    /**
     * UI data key that showSidebar sets to true and hideSidebar sets to false.
     */
    public static final String DOCUMENT_SIDEBAR_VISIBLE = "document.sidebar.visible";
    @NotNull
    private final DleModel model;
    @NotNull
    private final UiContext context;

    @NotNull
    private final SharedDockLayoutPanel mainPanel; // root of the view

    /**
     * Not final because reinitialize replaces it; toolbarPanel stays the same object and only gets
     * new content.
     */
    @NotNull
    private DleToolbarBase toolbar;
    @NotNull
    private final SharedSimplePanel toolbarPanel;

    @NotNull
    private final SharedSplitLayoutPanel splitPanel;
    @NotNull
    private final SharedDockLayoutPanel leftPanel; // main
    @NotNull
    private final DleInfoPanel infoPanel;
    @NotNull
    private final DleValidationPanelsContainer validationPanel;
    // leftPanel ends

    @NotNull
    private final SharedWidget<?> sidebar;

    @NotNull
    private final DleFindAndReplaceDialog findAndReplaceDialog;
    @NotNull
    private final KeyboardShortcutsDialog keyboardShortcutsDialog;
    private MoveDocumentDialog renameDocumentDialog;
    /**
     * Created only when DLE debug is on, and createDebugDiv reads it only on that same path.
     */
    private Duration debugTime;

    DleView(@NotNull DleModel model, @NotNull UiContext context)
    {
        this.model = model;
        this.context = context;
        // The timer starts before any widget is built, so the debug label covers the whole
        // construction.
        if (context.config().isDleDebug())
        {
            debugTime = new Duration();
        }

        mainPanel = context.create().composite().dockLayoutPanel().setStylePrimaryName("cydevia-dle-MainDockPanel");

        // Read-only content gets the read-only toolbar; reinitialize repeats this same choice.
        toolbar = model.getContentModel().isReadOnly() ? new DleReadOnlyToolbar(model) : new DleToolbar(model);
        toolbarPanel = context.create().composite().simplePanel().setContent(toolbar.getUiProxy());

        // The split panel starts with the "disabled" dependent style; showSidebar removes it and
        // hideSidebar adds it back.
        splitPanel = context.create().composite().splitLayoutPanel(4).setStylePrimaryName("cydevia-dle-SplitPanel").addStyleDependentName("disabled");
        leftPanel = context.create().composite().dockLayoutPanel();
        infoPanel = new DleInfoPanel(this, context);
        validationPanel = new DleValidationPanelsContainer(model, context);
        // The validation slot is added with size 0 in connect, so each view change resizes it to
        // the height the container reports.
        validationPanel.addViewChangeHandler(new Runnable()
        {
            public void run()
            {
                leftPanel.setWidgetSize(validationPanel.getWidget(), validationPanel.getValidationPanelHeight());
            }
        });

        sidebar = model.getSidebarModel().createSidebarPanel(context);

        // Lazily loaded documents get the lazy variant of the dialog; both variants are anchored
        // to mainPanel.
        if (model.getLazyLoadParams().isDocumentLazyLoad())
        {
            findAndReplaceDialog = new DleLazyFindAndReplaceDialog(model, mainPanel);
        }
        else
        {
            findAndReplaceDialog = new DleFindAndReplaceDialog(model, mainPanel);
        }
        keyboardShortcutsDialog = new KeyboardShortcutsDialog(model, mainPanel);
        // connect only attaches widgets, so it must run after every panel and the sidebar exist.
        connect();

        // The label is added last, so the time it shows includes building all panels and dialogs.
        if (context.config().isDleDebug())
        {
            createDebugDiv();
        }
    }

    private void createDebugDiv()
    {
        // The elapsed milliseconds are written once into a div with a fixed id; nothing updates
        // the label afterwards.
        SharedHtmlLabel htmlLabel = context.create().simple().htmlLabel("<div id=\"com.cydevia.dle.client.debug.time\">" + debugTime.elapsedMillis() + "</div>");
        mainPanel.addSouth(htmlLabel, 50);
    }

    private void connect()
    {
        // The toolbar takes 46 units on the north edge, and the split panel fills the rest.
        mainPanel.addNorth(toolbarPanel, 46);
        mainPanel.setCenter(splitPanel);
        // Uses the same size of -5 that hideSidebar sets, so the sidebar starts out as it does
        // when hidden, until showSidebar runs.
        splitPanel.addEast(sidebar, -5);
        splitPanel.setCenter(leftPanel);
        // Both panels start at size 0; showInfoPanel and the validation change handler give them
        // height later.
        leftPanel.addNorth(infoPanel.getWidget(), 0);
        leftPanel.addNorth(validationPanel.getWidget(), 0);
        leftPanel.setCenter(model.getContentModel().createArea(context));
    }

    /**
     * Builds the toolbar again from the model's current read-only state and resets
     * find-and-replace. All other panels and dialogs stay in place.
     */
    public void reinitialize()
    {
        toolbar = model.getContentModel().isReadOnly() ? new DleReadOnlyToolbar(model) : new DleToolbar(model);
        toolbarPanel.setContent(toolbar.getUiProxy());
        findAndReplaceDialog.reset();
    }

    @NotNull
    public DleValidationPanelsContainer getValidationPanel()
    {
        return validationPanel;
    }

    public void showInfoPanel(boolean show)
    {
        // Shown means 30 units; 0 collapses the info panel.
        leftPanel.setWidgetSize(infoPanel.getWidget(), show ? 30 : 0);
    }

    @NotNull
    SharedWidget<?> getWidget()
    {
        return mainPanel;
    }

    @NotNull
    public RichTextToolbarBase<DleEventContext> getToolbar()
    {
        return toolbar;
    }

    /**
     * Stores the visibility, drops the disabled style, applies the stored width and then installs
     * the resize listener, so later splitter drags update the stored width.
     */
    public void showSidebar()
    {
        context.uiData().setBoolean(DOCUMENT_SIDEBAR_VISIBLE, true);
        splitPanel.removeStyleDependentName("disabled");
        adjustSidebarWidth();
        addSidebarResizeListener();
    }

    /**
     * Collapses the sidebar to the same -5 size it gets in connect.
     */
    public void hideSidebar()
    {
        context.uiData().setBoolean(DOCUMENT_SIDEBAR_VISIBLE, false);
        splitPanel.setWidgetSize(sidebar, -5);
        splitPanel.addStyleDependentName("disabled");
    }

    private void addSidebarResizeListener()
    {
        splitPanel.setResizeListener(new SharedEventHandler()
        {
            @Override
            public void handle(@Nullable SharedEvent event)
            {
                // The width is saved only while the sidebar is meant to show and both widths are
                // nonzero, which avoids dividing by zero. For example, a panel of 1000 and a
                // sidebar of 300 give 30, and 70 is stored. The decoration model is told of the
                // size change in every case.
                if (model.getSidebarModel().isShowSidebar(context))
                {
                    int splitPanelOffsetWidth = splitPanel.getOffsetWidth();
                    int sidebarOffsetWidth = sidebar.getOffsetWidth();
                    if (splitPanelOffsetWidth != 0 && sidebarOffsetWidth != 0)
                    {
                        // The cast to int truncates, so 33.9 becomes 33.
                        int width = (int)(((double)sidebarOffsetWidth) / splitPanelOffsetWidth * 100);
                        context.uiData().setInt(SIDEBAR_WIDTH, 100 - width);
                    }
                }
                model.getDecorationModel().sizeChanged();
            }
        });
    }

    public void showFindAndReplaceDialog()
    {
        findAndReplaceDialog.show(true);
    }

    public void showFindDialog()
    {
        findAndReplaceDialog.show(false);
    }

    public void closeFindAndReplaceDialog()
    {
        findAndReplaceDialog.close();
    }

    public void showKeyboardShortcutsDialog()
    {
        keyboardShortcutsDialog.show();
    }

    public void closeKeyboardShortcutsDialog()
    {
        keyboardShortcutsDialog.close();
    }

    /**
     * Returns early if the user does not agree to discard changes. A new dialog is built only
     * after the server confirms that no derived module is unmodifiable.
     */
    public void showRenameDialog()
    {
        if (!model.getNavigationHelper().checkDiscardChanges())
        {
            return;
        }
        if (renameDocumentDialog != null)
        {
            // detach the previously created dialog from the parent widget
            IHTMLJsContainerWidget parentWidget = ((ModuleHomeMediatorProxyNew)model.getMediator()).getParentWidget();
            if (parentWidget != null)
            {
                parentWidget.unRegisterChild(renameDocumentDialog);
            }
        }
        // The permission check takes a list of modules; here the list holds only this document,
        // given by its space path and name.
        ArrayList<WikiIndexDataNode> sourceModules = new ArrayList<WikiIndexDataNode>();
        final DocumentReference documentReference = model.getDocumentReference();
        WikiIndexDataNode node = new WikiIndexDataNode();
        node.space = documentReference.spaceReference().spacePath();
        node.name = documentReference.name();
        sourceModules.add(node);
        final IScope scope = DocumentUtils.referenceToOldScope(documentReference);
        // The result lists the derived modules that cannot be modified. An empty list lets the
        // rename dialog open; otherwise the user is alerted with the list and no dialog is
        // created.
        WikiIndexPage.hasModifyPermissionForDerivedModules(scope, sourceModules, new RPCRegisteredCallback<ArrayList<String>>()
        {
            @Override
            public void callback(ArrayList<String> result)
            {
                if (result.isEmpty())
                {
                    renameDocumentDialog = new MoveDocumentDialog(scope,
                            documentReference.spaceReference().spacePath(),
                            documentReference.name(), null);
                    IHTMLJsContainerWidget parentWidget = ((ModuleHomeMediatorProxyNew)model.getMediator()).getParentWidget();
                    if (parentWidget != null)
                    {
                        parentWidget.registerChild(renameDocumentDialog);
                    }
                    renameDocumentDialog.show();
                }
                else
                {
                    WikiIndexPage.alertUnmodifiableDerivedModules(result);
                }
            }
        });
    }

    /**
     * The stored width is applied only when the sidebar should show and the split panel has a
     * nonzero width; a result of zero or less leaves the current size. The default is 28%.
     */
    void adjustSidebarWidth()
    {
        if (model.getSidebarModel().isShowSidebar(context) && splitPanel.getOffsetWidth() != 0)
        {
            double size = calculateSidebarWidth(context, SIDEBAR_WIDTH, splitPanel, 28);
            if (size > 0)
            {
                splitPanel.setWidgetSize(sidebar, size);
            }
        }
    }

    /**
     * Turns the stored "rest" percentage back into the sidebar's percentage and scales it by the
     * split panel's width. For example, stored 70 gives 30, and a panel of 1000 then gives 300.0.
     */
    public static double calculateSidebarWidth(@NotNull UiContext context, @NotNull String sidebarWidthProperty, @NotNull SharedSplitLayoutPanel splitPanel, int defaultPercentage)
    {
        // The stored value must be an Integer or null, or the cast fails.
        Integer width = (Integer)context.uiData().getValue(sidebarWidthProperty);
        if (width != null)
        {
            width = 100 - width;
        }
        // A missing value, or one outside 5 to 95, falls back to the default. For example, stored
        // 2 gives 98, which is above 95, so the default of 28 is used.
        if ((width == null || width > 95) || width < 5)
        {
            width = defaultPercentage;
        }

        double size = (((double)width) / 100) * splitPanel.getOffsetWidth();
        return size;
    }

    public void sizeChanged()
    {
        toolbar.sizeChanged();
    }

    /**
     * Both change queries go to the current toolbar, so after reinitialize they reflect the new
     * one.
     */
    @Override
    public boolean areThereUnsavedChanges()
    {
        return toolbar.areThereUnsavedChanges();
    }

    @Override
    public boolean areThereChangesForSave()
    {
        return toolbar.areThereChangesForSave();
    }
}
