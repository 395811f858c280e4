/*
 * Hosts a tracker card that shows a module home in one of several views chosen from the navigation
 * parameters: compare, compare-module, history, an old-style module page loaded by URL, or a
 * document editor whose model is fetched by RPC. setParameters picks the view. For the editor,
 * setParametersForDle requests a DleModel and dataLoaded swaps its UI into the RPC-aware panel,
 * wiring a save shortcut and the sidebar's parameter callback. The model, the compare widgets and
 * the old module widget are shared state read by checkDiscardChanges, areThereUnsavedChanges,
 * getParameters and sizeChanged. registered and unregistered manage a subscription that forwards
 * wiki AJAX messages to the current model.
 */
package com.cydevia.alm.ui.client.tracker.cards;

import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.client.ClientEvent;
import com.cydevia.alm.client.ClientUiContext;
import com.cydevia.alm.client.widget.ClientWidget;
import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.impl.ScopeImpl;
import com.cydevia.alm.shared.api.model.document.DocumentReference;
import com.cydevia.alm.shared.api.model.document.internal.DocumentUtils;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.shared.dle.DleEventContext;
import com.cydevia.alm.shared.dle.DleModel;
import com.cydevia.alm.shared.dle.DleView;
import com.cydevia.alm.shared.dle.decorators.DleDecorationModel;
import com.cydevia.alm.shared.dle.toolbar.DleReadOnlyToolbar;
import com.cydevia.alm.shared.rt.events.Shortcuts;
import com.cydevia.alm.shared.rt.toolbar.RichTextToolbarBase;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.tracker.web.js.internal.querypanel.QPBlockBubbleWI;
import com.cydevia.alm.tracker.web.js.internal.querypanel.QueryWarningButtonWithDialog;
import com.cydevia.alm.tracker.web.js.internal.trackercards.ITrackerCard;
import com.cydevia.alm.tracker.web.js.internal.trackercards.TrackerCardSwitch;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;
import com.cydevia.alm.ui.client.widgets.RpcAwarePanel;
import com.cydevia.portal.internal.shared.navigation.WikiNavigationHelper;
import com.cydevia.portal.js.editors.richtext.modulehome.ModuleHomeCompareModuleWidget;
import com.cydevia.portal.js.editors.richtext.modulehome.ModuleHomeCompareWidget;
import com.cydevia.portal.js.editors.richtext.modulehome.ModuleHomeHistoryWidget;
import com.cydevia.portal.js.navigation.HTMLPageWidget;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.shared.navigation.IExtendedParameter;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.dom.JSContext;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.util.JSClientMessageHandler;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.HTMLJsGwtWidget;
import com.cydevia.reina.web.js.widgets.HTMLSimpleContainer;
import com.cydevia.reina.web.js.widgets.JWindow;
import com.cydevia.reina.web.shared.JSSharedUtil;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TrackerCardModuleHomeNew extends HTMLJsContainerWidget implements ITrackerCard {
    
    /**
     * Holds the editor's UI; it reaches the page only through wrapper, which is set as container's
     * content.
     */
    private RpcAwarePanel panel = new RpcAwarePanel();
    
    private HTMLJsGwtWidget wrapper;
    private HTMLSimpleContainer container;
    
    /**
     * Editor model from the last successful load, null before one completes; replaced by each
     * dataLoaded call.
     */
    private DleModel model;
    /**
     * Kept so dataLoaded can remove the previous UI from panel before installing the next one.
     */
    private ClientWidget<?> uiProxy;
    /**
     * Set by displayUris and applied when the next model is initialized.
     */
    private WorkItemReference workItemToSelect;
    /**
     * Created for the first old-style module; later old-style modules only change its URL.
     */
    private HTMLPageWidget oldModuleWidget;
    private IScope scope;
    private String subPath;
    private TrackerCardSwitch trackerCardSwitch;
    private Runnable parametersChangedCallback;
    /**
     * Document of the last completed load; setParametersForDle compares it with the requested
     * reference to decide between selecting and reloading.
     */
    private DocumentReference documentReference;
    private ModuleHomeCompareWidget moduleHomeCompareWidget;
    private ModuleHomeCompareModuleWidget moduleHomeCompareModuleWidget;
    /**
     * Prevents a second subscription when registered is called again without unregistered in
     * between.
     */
    private boolean subscribed;
    private JSClientMessageHandler.ISubscriber subscriber;

    @Nullable
    private QPBlockBubbleWI.ResetQueryContext propertyContext;

    @Nullable
    private IJSEventHandler saveHandler;
    
    /**
     * Only container and trackerCardSwitch are registered as children; panel is shown by placing
     * wrapper into container.
     */
    public TrackerCardModuleHomeNew() {
        panel.setStylePrimaryName("cydevia-dle-RpcPanel");
        wrapper = new HTMLJsGwtWidget(panel);
        wrapper.setCssClass("cydevia-dle-Wrapper");
        container = new HTMLSimpleContainer();
        container.setCssClass("cydevia-dle-Container");
        registerChild(container);
        trackerCardSwitch = new TrackerCardSwitch(getId(), null);
        registerChild(trackerCardSwitch);
    }
    
    /**
     * The compare, compareModule and history views return early, so scope and subPath are updated
     * but the editor and old module are left as they were. Otherwise all parameters are copied and
     * the revision read; an empty space name from the scope's DS path selects the old-style module
     * page, anything else the editor. Null parameters skip the view checks and load with an empty
     * map.
     */
    @Override
    public void setParameters(PortalSiteContext context, String subPath, Map<String, String> parameters) {
        this.scope = context.getScope();
        this.subPath = subPath;

        StrictMap<String, String> map = new StrictMapImpl<String, String>();
        String requestedRevision = null;

        if (parameters != null) {

            String view = parameters.get("view");
            if ("compare".equals(view)) {
                moduleHomeCompareModuleWidget = null;
                moduleHomeCompareWidget = new ModuleHomeCompareWidget(context.getScope(), parameters, true);
                // Uses the callback stored so far; a later setParametersChangedCallback call also
                // reaches this widget through the field.
                moduleHomeCompareWidget.setParametersCallback(parametersChangedCallback);
                container.setContent(moduleHomeCompareWidget);
                return;
            }
            if ("compareModule".equals(view)) {
                moduleHomeCompareModuleWidget = new ModuleHomeCompareModuleWidget(context.getScope(), parameters, true);
                moduleHomeCompareModuleWidget.setParametersCallback(parametersChangedCallback);
                container.setContent(moduleHomeCompareModuleWidget);
                return;
            }
            
            if ("history".equals(view)) {
                moduleHomeCompareWidget = null;
                moduleHomeCompareModuleWidget = null;
                container.setContent(new ModuleHomeHistoryWidget());
                // Children are told their size changed 100 ms after the history widget is set, not
                // immediately.
                JSContext.setJSTimeout(new IJSCallback() {

                    @Override
                    public void callBack() {
                        container.fireSizeChangedOnChildren();
                        
                    }
                }, 100);
                return;
            }
            
            // The copy keeps the revision entry as well; the revision is also passed separately to
            // build the document reference.
            map.putAll(parameters);
            requestedRevision = parameters.get("revision");

        }
        
        final String spaceName = WikiNavigationHelper.getSpaceIdFromDSPath(scope.getDSPath());
        if (StringUtils.isEmptyTrimmed(spaceName)) {
            container.setContent(wrapper);
            moduleHomeCompareWidget = null;
            moduleHomeCompareModuleWidget = null;
            handleOldStyleModule();
        } else {
            setParametersForDle(context, map, requestedRevision);
        }
        
    }

    /**
     * Does nothing when any component refuses to discard its changes. If the loaded model already
     * shows the same document and a non-empty selection is requested, only that work item is
     * selected; otherwise the editor is reloaded by RPC. documentReference is assigned only in the
     * callback, so until a load completes the comparison uses the previously loaded document.
     */
    private void setParametersForDle(PortalSiteContext context, @NotNull final StrictMap<String, String> parameters, @Nullable String requestedRevision) {
        
        if (checkDiscardChanges()) {
            final DocumentReference reference = DocumentUtils.referenceFromOldScope(context.getScope(), requestedRevision);
            final String selection = parameters.get("selection");
            if (model != null && documentReference != null && documentReference.equals(reference) && !StringUtils.isEmptyTrimmed(selection)) {
                model.selectWorkItem(ObjectUtils.notNull(selection));
            } else {
                // Showing wrapper first makes the panel that receives the result visible, and
                // clearing the compare widgets makes getParameters fall back to the editor's
                // parameters.
                container.setContent(wrapper);
                moduleHomeCompareWidget = null;
                moduleHomeCompareModuleWidget = null;
                ClientUiContext.getInstance().service().universalService().initialize(new DleModel(reference, parameters), new RPCWidgetCallback<DleModel>(null, panel, true) {

                    @Override
                    public void callback(DleModel result) {
                        documentReference = reference;
                        // An old-style result is shown as a page instead, and dataLoaded is
                        // skipped, so any previous model and UI stay in place.
                        if (result.isOldStyleModule()) {
                            handleOldStyleModule();
                            return;
                        }
                        dataLoaded(result);
                    }
                });
            }
        }

        
    }

    /**
     * Replaces the current model: the old UI is removed and the old mediator unregistered, then
     * the new model is wired and its UI installed. Mediator initialization, work item selection
     * and the sidebar callback run only when the model can be read; the UI proxy is installed
     * either way.
     */
    private void dataLoaded(@NotNull final DleModel result) {
        
        // uiProxy is only set after model, so a non-null uiProxy means model is not null here.
        if (uiProxy != null) {
            panel.remove(uiProxy.getGwtWidget());
            model.getMediator().unRegisterFrom(this);
        }
        
        model = result;
        if (model.canRead()) {
            model.getMediator().initializeOnClient(this);
            model.getContentModel().selectWorkItemOnInit(workItemToSelect);
        }
        uiProxy = (ClientWidget<?>) model.getUiProxy(ClientUiContext.getInstance());
        panel.setWidget(uiProxy.getGwtWidget());
        if (model.canRead()) {
            model.getSidebarModel().setParametersChangedCallback(parametersChangedCallback);
        }

        // A handler is created on every load. The previous one is removed first, and the latest
        // one is removed in unregistered.
        if (saveHandler != null) {
            JWindow.getTopLevelWindow().removeKeyboardShortcutHandler(saveHandler);
        }
        saveHandler = new IJSEventHandler() {

            @Override
            public void handleEvent(Event event, Node target) {
                final ClientEvent clientEvent = new ClientEvent(event);
                if (Shortcuts.save.is(clientEvent)) {
                    // The default action is prevented for every save shortcut, even when nothing
                    // is saved.
                    clientEvent.preventDefault();
                    // The field model is read when the key is pressed, so the handler acts on
                    // whichever model is current then.
                    if (model.getNavigationHelper().getComponentWithChanges().areThereChangesForSave()) {
                        model.save();
                    }
                }
            }
        };
        JWindow.getTopLevelWindow().addKeyboardShortcutHandler(saveHandler);

        // Propagates the new size to the freshly loaded view and decoration model.
        sizeChanged();

        final DleView view = model.getView();
        if (view != null) {
            setupResetQueryForToolbar(view.getToolbar());
        }
        
    }

    private void setupResetQueryForToolbar(@NotNull final RichTextToolbarBase<DleEventContext> toolbar) {
        // Only a filtered read-only toolbar gets the reset-query warning; propertyContext may be
        // null here.
        if (toolbar instanceof DleReadOnlyToolbar && ((DleReadOnlyToolbar) toolbar).isFiltered()) {
            QueryWarningButtonWithDialog.DefaultQueryData defaultQueryData = new QueryWarningButtonWithDialog.DefaultQueryData() {

                @Override
                @NotNull
                public Scope getScope() {
                    // The scope is read from the navigation context at call time, not from this
                    // card's scope field.
                    return new ScopeImpl(NavigationControler.getInstance().getCurrentContext().getScope());
                }

                @Override
                public void setQueryParameter(@Nullable String query) {
                    ((DleReadOnlyToolbar) toolbar).executeFilter(query);
                }
            };
            ((DleReadOnlyToolbar) toolbar).showResetQuery(propertyContext, defaultQueryData);
        }
    }
    
    @Override
    public void setWorkItemQParameters(PortalSiteContext context, String subPath, Map<String, String> params) {
        setParameters(context, subPath, params);
    }
    
    @Override
    public void registered() {
        super.registered();
        // The subscriber is created once and reused, so unregistered passes the same instance to
        // unsubscribe.
        if (!subscribed) {
            if (subscriber == null) {
                subscriber = new JSClientMessageHandler.ISubscriber() {
                    
                    @Override
                    public void message(Object message) {
                        // Messages that arrive before a model has loaded are dropped; the payload
                        // is cast to String.
                        if (model != null) {
                            model.getWikiBlocksAjaxCallsHandler().handleXwikiAjaxCallMessage((String) message);
                        }
                        
                    }
                };
            }
            JSClientMessageHandler.getInstance().subscribe("xwikiAjaxCall", subscriber);
            subscribed = true;
        }
    }
        
    @Override
    public void unregistered() {
        super.unregistered();
        if (subscribed) {
            JSClientMessageHandler.getInstance().unsubscribe("xwikiAjaxCall", subscriber);
            subscribed = false;
        }
        // Only the decoration model is disposed; the model itself stays assigned to the field.
        if (model != null) {
            final DleDecorationModel decoration = model.getDecorationModel();
            decoration.disposed();
        }
        if (saveHandler != null) {
            JWindow.getTopLevelWindow().removeKeyboardShortcutHandler(saveHandler);
        }

    }

    @Override
    public void render(IHTMLJsBuilder builder) {
        // A switch placeholder, absolutely positioned at the top right and hidden by display:none,
        // is written before the container's markup.
        builder.appendElementStart("div", null, "width:77px;position:absolute;top:8px;right:4px;height:auto;display:none;z-index:1;", "id=\"module_tracker_switch\"");
        trackerCardSwitch.render(builder);
        builder.appendElementEnd("div");
        container.render(builder);
    }

    /**
     * Components are asked in a fixed order and the first refusal returns false, so components
     * after it are not asked.
     */
    @Override
    public boolean checkDiscardChanges() {
        if (oldModuleWidget != null) {
            if (!oldModuleWidget.checkDiscardChanges()) {
                return false;
            }
        }
        if (model != null) {
            if (!model.getNavigationHelper().checkDiscardChanges()) {
               return false;
            }
        }
        if (moduleHomeCompareWidget != null) {
            if (!moduleHomeCompareWidget.checkDiscardChanges()) {
                return false;
            }
        }
        if (moduleHomeCompareModuleWidget != null) {
            if (!moduleHomeCompareModuleWidget.checkDiscardChanges()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true as soon as any present component reports unsaved changes; absent components are
     * skipped.
     */
    @Override
    public boolean areThereUnsavedChanges() {
        if (oldModuleWidget != null) {
            if (oldModuleWidget.areThereUnsavedChanges()) {
                return true;
            }
        }
        if (model != null) {
            if (model.getNavigationHelper().getComponentWithChanges().areThereUnsavedChanges()) {
                return true;
            }
        }
        if (moduleHomeCompareWidget != null) {
            if (moduleHomeCompareWidget.areThereUnsavedChanges()) {
                return true;
            }
        }
        if (moduleHomeCompareModuleWidget != null) {
            if (moduleHomeCompareModuleWidget.areThereUnsavedChanges()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void refresh() {
        if (model != null) {
            model.getNavigationHelper().refresh();
        }
    }

    @Override
    public String getId() {
        return "home";
    }

    /**
     * Only the first URI in the set's iteration order is used; null or empty input clears the
     * selection. The value takes effect when the next model is initialized.
     */
    @Override
    public void displayUris(Set<String> uris) {
        if (uris != null && uris.size() > 0) {
            String uri = uris.iterator().next();
            workItemToSelect = JSWorkItem.getObjectIDFromSubterraURI(uri).toReference();
        } else {
            workItemToSelect = null;
        }
    }

    @Override
    public Set<String> getDisplayedUris() {
        // Holds at most one URI, built from the mediator's last selected work item.
        Set<String> result = new LinkedHashSet<String>();
        if (model != null && model.getMediator().getLastSelectedWorkItem() != null) {
            result.add(JSWorkItem.getSubteraURI(model.getMediator().getLastSelectedWorkItem()));
        }
        return result;
    }

    @Override
    public boolean isLoginDisplayedInside() {
        if (oldModuleWidget != null) {
            return oldModuleWidget.isLoginDisplayedInside();
        }
        return false;
    }

    @Override
    public void workItemCreated(String projectId, String id, String title, String descriptionHtml) {
        // nothing to do        
    }

    @Override
    public void workItemCreationCanceled() {

        // nothing to do
        
    }

    /**
     * A compare-module widget takes precedence over a compare widget. Both fields are cleared
     * when another view is shown.
     */
    @Override
    public Map<String, String> getParameters() {
        if (moduleHomeCompareModuleWidget != null) {
            return moduleHomeCompareModuleWidget.getParameters();
        }
        if (moduleHomeCompareWidget != null) {
            return moduleHomeCompareWidget.getParameters();
        }
        return getWorkItemQParameters();
    }
    
    @Override
    public Map<String, String> getWorkItemQParameters() {
        // Entries keep insertion order: query, language, then sidebar parameters, which overwrite
        // earlier keys of the same name; e.g. query "x" with sidebar {query: "y"} yields query=y.
        // Blank query or language values are left out.
        LinkedHashMap<String, String> result = new LinkedHashMap<String, String>();
        if (!"home".equals(getId())) {
            result.put("tab", getId());
        }

        if (model != null) {
            final String query = model.getNavigationHelper().getQuery();
            if (!StringUtils.isEmptyTrimmed(query)) {
                result.put("query", query);
            }

            final String language = model.getNavigationHelper().getLanguage();
            if (!StringUtils.isEmptyTrimmed(language)) {
                result.put("language", language);
            }
            
            final Map<String, String> parameters = model.getSidebarModel().getParameters();
            if (parameters != null) {
                result.putAll(parameters);
            }
            
        }
        
        return result;
    }

    @Override
    public Map<String, IExtendedParameter> getExtendedParameters() {
        return new LinkedHashMap<String, IExtendedParameter>();
    }

    @Override
    public void setExtednedParameters(PortalSiteContext context, Map<String, IExtendedParameter> parameters) {

        String resetQueryProperty = null;

        // A null map or a missing key leaves resetQueryProperty null, which clears propertyContext
        // below.
        if (parameters != null && parameters.get("showResetQueryWarning") != null) {
            resetQueryProperty = parameters.get("showResetQueryWarning").serialize();
        }
        if (resetQueryProperty != null) {
            propertyContext = QPBlockBubbleWI.ResetQueryContext.valueOf(resetQueryProperty);
        } else {
            propertyContext = null;
        }
        
    }

    @Override
    public void setParametersChangedCallback(final IJSCallback callback) {
        // The callback is wrapped in a Runnable and pushed to any compare widgets that exist now;
        // the sidebar receives it only on the next dataLoaded.
        this.parametersChangedCallback = new Runnable() {
            
            @Override
            public void run() {
                callback.callBack();
            }
        };
        if (moduleHomeCompareModuleWidget != null) {
            moduleHomeCompareModuleWidget.setParametersCallback(parametersChangedCallback);
        }
        if (moduleHomeCompareWidget != null) {
            moduleHomeCompareWidget.setParametersCallback(parametersChangedCallback);
        }
    }

    @Override
    public void sizeChanged() {
        super.sizeChanged();
        // Forwards the resize to the model's view, when one exists, and to its decoration model.
        if (model != null) {
            final DleView view = model.getView();
            if (view != null) {
                view.sizeChanged();
            }
            final DleDecorationModel decoration = model.getDecorationModel();
            decoration.sizeChanged();
        }
    }
    
    /**
     * The module name is the last segment of the slash-stripped DS path: "Space/Module" gives
     * lastIndexOf 5 and so "Module". Without a DS path subPath is used, and a path with no slash
     * leaves moduleName null.
     */
    private void handleOldStyleModule() {
        final String projectId = scope.getProjectId();
        String moduleName = null;
        if (scope.getDSPath() != null) {
            final String dsPath = JSSharedUtil.removeSlashes(scope.getDSPath());
            final int index = dsPath.lastIndexOf("/");
            if (index >= 0) {
                moduleName = dsPath.substring(index + 1);
            }
        } else {
            moduleName = subPath;
        }
        
        final String url = "/cydevia/wiki/bin/view/project/" + projectId + "/page/_modules/" + moduleName;
        // The widget is created once and kept in container; later calls only point it at the new
        // URL.
        if (oldModuleWidget == null) {
            oldModuleWidget = new HTMLPageWidget(url);
            container.setContent(oldModuleWidget);
        } else {
            oldModuleWidget.replaceUrl(url);
        }
    }

}
