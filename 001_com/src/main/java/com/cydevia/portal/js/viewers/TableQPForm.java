/*
 * Joins a table with its query panel and a preview into one navigable widget, with an optional
 * sidebar. init wires the preview to the table's iterator and selection modifier. It then builds
 * either a single table/preview split pane or, when the table supports layout switching, a border
 * layout with the query panel on top and a rebuildable split pane below. Table selections flow to
 * the preview and sidebar, and preview updates and deletions flow back to the table and sidebar.
 * Splitter positions and the vertical-layout flag persist through UICustomizationManager, and an
 * "attempt_layout_change" message, subscribed only between registered and unregistered, rebuilds
 * the panes.
 */
package com.cydevia.portal.js.viewers;

import com.google.gwt.dom.client.Element;
import com.cydevia.alm.tracker.web.js.internal.forms.WorkItemPreview;
import com.cydevia.alm.tracker.web.js.internal.sidebar.SidebarPanelBridge;
import com.cydevia.portal.internal.shared.navigation.BaselineHelper;
import com.cydevia.portal.js.UICustomizationManager;
import com.cydevia.portal.js.navigation.INavigationAwareWidget;
import com.cydevia.portal.js.viewers.forms.IPreview;
import com.cydevia.portal.shared.navigation.IExtendedParameter;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.JSClientMessageHandler;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.HTMLJsWidget;
import com.cydevia.reina.web.js.widgets.HTMLSplitPane;
import com.cydevia.reina.web.js.widgets.JSBorderLayout;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.layouts.BorderLayout;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class TableQPForm extends HTMLJsContainerWidget implements INavigationAwareWidget
{
    /**
     * Style applied to the table/preview splitter in vertical layout and always to the sidebar
     * splitter.
     */
    private static final String VERTICAL_FORM_SPLITTER_STYLE = "cydevia-TableQPForm-splitter"; //$NON-NLS-1$

    /**
     * Keys under which UICustomizationManager stores splitter positions, one per orientation plus
     * one for the sidebar, so each layout remembers its own position.
     */
    static final String SPLITTER_POSITION_HORIZONTAL = "splitter_position_for_horizontal_layout"; //$NON-NLS-1$
    static final String SPLITTER_POSITION_VERTICAL = "splitter_position_for_vertical_layout"; //$NON-NLS-1$
    static final String SPLITTER_POSITION_SIDEBAR = "splitter_position_for_sidebar"; //$NON-NLS-1$

    protected final ITableAndQP table;
    protected final IPreview preview;
    private final SidebarPanelBridge sidebar;
    /**
     * Root widget that is rendered and registered: the border-layout composite in switching mode,
     * otherwise the split pane itself.
     */
    private HTMLJsWidget container;
    /**
     * Outermost split pane: the sidebar pane when a sidebar exists in switching mode, otherwise
     * the table/preview pane.
     */
    private HTMLSplitPane splitPane;
    private boolean sidebarVisible = false;
    /**
     * Starts as the constructor's data or null, and is replaced whenever a saved splitter position
     * is found for the current orientation.
     */
    private HTMLSplitPane.Data splitPaneData;
    private HTMLContainer splitPaneContainer;
    private boolean isVerticalLayout;
    /**
     * Set only in switching mode, so a null value also tells that the fixed layout is in use.
     */
    protected HTMLSplitPane tablePreviewSplitPane;

    public TableQPForm(final ITableAndQP table, final IPreview preview)
    {
        this(table, preview, (SidebarPanelBridge) null);
    }


    /**
     * The sidebar may be null, and every sidebar call below checks for that.
     */
    public TableQPForm(final ITableAndQP table, final IPreview preview, final SidebarPanelBridge sidebar)
    {
        this.table = table;
        this.preview = preview;
        this.sidebar = sidebar;
        init();
    }

    /**
     * In switching mode a saved splitter position takes priority over the data passed in here.
     */
    public TableQPForm(final ITableAndQP table, final IPreview preview, final HTMLSplitPane.Data data)
    {
        this.table = table;
        this.preview = preview;
        splitPaneData = data;
        sidebar = null;
        init();
    }

    public void setSidebarVisible(final boolean visible)
    {
        // Does nothing without a sidebar, and the XOR skips calls that would not change the state.
        if (sidebar != null)
        {
            if (visible ^ isSidebarVisible())
            {
                sidebarVisible = visible;
                // Only the switchable layout puts the sidebar in its own pane.
                if (tablePreviewSplitPane != null)
                {
                    // In the fixed layout only the flag changes, because there splitPane is the
                    // table/preview pane and not a sidebar pane.
                    splitPane.updateSecondPartVisibility(visible);
                }
            }
        }
    }

    public boolean isSidebarVisible()
    {
        return sidebarVisible;
    }

    private void init()
    {
        // The preview gets the table's iterator and selection modifier before any pane is built.
        preview.setTableIterator(table.getTableIterator());
        preview.setTableSelectionModifier(table.getTableSelectionModifier());

        if (table.isLayoutSwitchingSupported())
        {
            HTMLComposite composite = new HTMLComposite();
            composite.setLayout(new JSBorderLayout(null, "background:#ffffff; table-layout:fixed; " + //$NON-NLS-1$
                    "width:100%;")); //$NON-NLS-1$
            composite.addChild(table.getQueryPanel(), new BorderLayout.Data("top", null, null)); //$NON-NLS-1$

            // The container must exist before createSplitPane, which puts the built pane into it.
            splitPaneContainer = new HTMLContainer();
            createSplitPane();

            composite.addChild(splitPaneContainer, new BorderLayout.Data("middle", null, null)); //$NON-NLS-1$
            container = composite;
        }
        else
        {
            // The fixed layout passes true, the same flag the switchable layout passes for
            // horizontal, and never reads the saved orientation.
            splitPane = new HTMLSplitPane(table, preview, true, splitPaneData);
            container = splitPane;
        }

        registerChild(container);
        registerTableCallbacks();

        preview.setInstancesUpdatedCallback(new IPreview.InstancesUpdatedCallback()
        {
            @Override
            public void instancesUpdated(final Set<String> uris)
            {
                table.instancesUpdated(uris);
                if (sidebar != null)
                {
                    sidebar.instancesUpdated(uris);
                }
            }

            @Override
            public void instancesDeleted(final Set<String> uris)
            {
                table.instancesDeleted(uris);
                if (sidebar != null)
                {
                    sidebar.instancesDeleted(uris);
                }
            }
        });

        // Field initializers run before the constructor body, so the null initializer of this
        // field does not undo this assignment; subscription itself waits for registered().
        subscriber = new JSClientMessageHandler.ISubscriber<Boolean>()
        {
            @Override
            public void message(Boolean vertical)
            {
                attemptLayoutChange(vertical);
            }
        };
    }

    private void registerTableCallbacks()
    {
        table.setSelectionCallback(new ITableAndQP.ISelectionCallback()
        {
            @Override
            public void instancesSelected(final Set<String> uris)
            {
                // The preview reloads only when the selection differs from what it already shows,
                // so reselecting the same set causes no redisplay.
                if (!JSSharedUtil.areEqual(uris, preview.getDisplayedUris()))
                {
                    preview.display(uris);
                }
                if (sidebar != null)
                {
                    sidebar.instancesSelected(uris);
                }
            }

            @Override
            public void displayExternalRevision(String viewUrl)
            {
                // Only a WorkItemPreview can show an external revision; any other preview ignores
                // the request.
                if (preview instanceof WorkItemPreview)
                {

                    WorkItemPreview wiPreview = (WorkItemPreview) preview;
                    wiPreview.displayExternalRevision(viewUrl);
                }
            }
        });
        table.setCreateCallback(new ITableAndQP.ICreateCallback()
        {
            @Override
            public void create(final Map<String, Object> values)
            {
                preview.create(values);
            }
        });
    }

    private void createSplitPane()
    {
        // The orientation is read on every build, so a rebuild after attemptLayoutChange picks up
        // the newly saved value.
        isVerticalLayout = UICustomizationManager.getBooleanData("query_panel_vertical_layout"); //$NON-NLS-1$

        Integer tablePreviewSplitterPosition = (Integer) UICustomizationManager
                .getData(isVerticalLayout
                        ? SPLITTER_POSITION_VERTICAL
                        : SPLITTER_POSITION_HORIZONTAL);
        // Without a saved position the previous splitPaneData is reused, which is the
        // constructor's data on the first build.
        if (tablePreviewSplitterPosition != null)
        {
            splitPaneData = new HTMLSplitPane.Data(tablePreviewSplitterPosition.intValue(), false,
                    isVerticalLayout ? VERTICAL_FORM_SPLITTER_STYLE : null, -1);
        }
        tablePreviewSplitPane = new HTMLSplitPane(table, preview, !isVerticalLayout, splitPaneData);
        tablePreviewSplitPane.addListener(new HTMLSplitPane.Listener()
        {
            @Override
            public void positionChanged(int position)
            {
                // The key is chosen from the orientation at the time of the move, so each
                // orientation keeps its own saved position.
                UICustomizationManager.setData((isVerticalLayout
                        ? SPLITTER_POSITION_VERTICAL
                        : SPLITTER_POSITION_HORIZONTAL), position);
            }
        });
        // The table and preview are told about the orientation on every build, before the new pane
        // is put into the container.
        table.layoutChanged(isVerticalLayout);
        preview.layoutChanged();
        splitPane = tablePreviewSplitPane;
        if (sidebar != null)
        {
            Integer sidebarSplitterPosition = (Integer) UICustomizationManager.getData(SPLITTER_POSITION_SIDEBAR);
            // With no saved sidebar position, 300 is used.
            final HTMLSplitPane.Data sidebarSplitterData = new HTMLSplitPane.Data(
                    sidebarSplitterPosition == null ? 300 : sidebarSplitterPosition.intValue(),
                    false, true, VERTICAL_FORM_SPLITTER_STYLE, -1);
            // The table/preview pane becomes the first part and the sidebar the second, then the
            // sidebar part is shown or hidden from the current flag.
            splitPane = new HTMLSplitPane(tablePreviewSplitPane, sidebar, false, sidebarSplitterData);
            splitPane.updateSecondPartVisibility(isSidebarVisible());
            splitPane.addListener(new HTMLSplitPane.Listener()
            {
                @Override
                public void positionChanged(int position)
                {
                    Element container = splitPane.getJDOM();
                    if (container == null)
                    {
                        return;
                    }
                    // the sidebar position is stored as its width from the right edge
                    int width = container.getOffsetWidth();
                    if (sidebar != null && isSidebarVisible())
                    {
                        UICustomizationManager.setData(SPLITTER_POSITION_SIDEBAR, width - position);
                    }
                }
            });
        }

        // Setting the content swaps out any pane from an earlier build, which is how a layout
        // change takes effect.
        splitPaneContainer.setContent(splitPane);
    }

    @Override
    public Element getJDOM()
    {
        return Element.as(container.getJDOM());
    }

    @Override
    public void render(IHTMLJsBuilder builder)
    {
        container.render(builder);
    }

    @Override
    public void setParameters(PortalSiteContext context, String subPath, Map<String, String> parameters)
    {
        // Navigation parameters go to both parts, but the getters below read them back only from
        // the table.
        table.setParameters(context, subPath, parameters);
        preview.setParameters(context, subPath, parameters);
    }

    @Override
    public Map<String, String> getParameters()
    {
        return table.getParameters();
    }

    @Override
    public Map<String, IExtendedParameter> getExtendedParameters()
    {
        return table.getExtendedParameters();
    }

    @Override
    public void setExtednedParameters(PortalSiteContext context, Map<String, IExtendedParameter> parameters)
    {
        table.setExtednedParameters(context, parameters);
        preview.setExtednedParameters(context, parameters);
    }

    @Override
    public void setParametersChangedCallback(final IJSCallback callback)
    {
        table.setParametersChangedCallback(callback);
        preview.setParametersChangedCallback(new IJSCallback()
        {
            @Override
            public void callBack()
            {
                // Whenever the preview's parameters change, the table selects the URIs the preview
                // shows, but only if the table has no selection yet.
                Set<String> uris = preview.getDisplayedUris();
                String baseline = BaselineHelper.getBaseline();
                if (baseline != null)
                {
                    // qualify the displayed URIs with the current baseline
                    Set<String> newuris = new LinkedHashSet<String>(uris.size());
                    for (String uri : uris)
                    {
                        newuris.add(uri + "%" + baseline); //$NON-NLS-1$
                    }
                    uris = newuris;
                }
                table.selectIfNothingSelected(uris);
                // The callback goes to the table as given, but here it is checked for null before
                // use.
                if (callback != null)
                {
                    callback.callBack();
                }
            }
        });
    }

    @Override
    public boolean checkDiscardChanges()
    {
        // Both parts must agree to discard; because of short-circuiting, the preview is not asked
        // when the table refuses.
        if (table.checkDiscardChanges() && preview.checkDiscardChanges()) return true;
        return false;
    }

    @Override
    public boolean areThereUnsavedChanges()
    {
        // Reports unsaved changes if either part has them, and the preview is not asked when the
        // table already has some.
        if (!table.areThereUnsavedChanges() && !preview.areThereUnsavedChanges()) return false;
        return true;
    }

    private boolean isSubscribed = false;
    private JSClientMessageHandler.ISubscriber<Boolean> subscriber = null;

    @Override
    public void registered()
    {
        super.registered();
        // The flag stops a second registration from subscribing the same handler twice.
        if (!isSubscribed)
        {
            JSClientMessageHandler.getInstance().subscribe("attempt_layout_change", //$NON-NLS-1$
                    subscriber);
            isSubscribed = true;
        }
    }

    protected void attemptLayoutChange(Boolean vertical)
    {
        // The saved layout preference changes and the panes are rebuilt only when the table
        // supports layout switching and the preview allows re-rendering. Otherwise the request
        // is dropped.
        if (table.isLayoutSwitchingSupported() && preview.canReRender())
        {
            // The flag is unboxed here, so a null message would throw instead of being ignored.
            UICustomizationManager.setData("query_panel_vertical_layout", vertical.booleanValue()); //$NON-NLS-1$
            createSplitPane();
        }
    }

    @Override
    public void unregistered()
    {
        super.unregistered();
        // Unsubscribing stops rebuilds while the widget is detached; the same subscriber is
        // subscribed again on the next registration.
        if (isSubscribed)
        {
            JSClientMessageHandler.getInstance().unsubscribe("attempt_layout_change", //$NON-NLS-1$
                    subscriber);
            isSubscribed = false;
        }
    }
}
