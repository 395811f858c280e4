/*
 * Provides the shared base for rich-text editor sidebar panels: a style sheet injected on first
 * use, an async ModulesDataService proxy, show/hide tracking, and empty defaults for the
 * module-home editing, decoration and instance-change hooks that subclasses override as needed.
 * The host calls onShow and onHide to toggle the selected flag, with onShow also repainting
 * through refreshView. dataLoaded is final and always forwards to dataLoadedInternal, so loading
 * has one override point. Subclasses report edits through fireModifiedChangeCallback, which
 * reaches whatever callback the host registered with setModifiedChangeCallback.
 */
package com.cydevia.portal.js.editors.richtext.sidebar;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.cydevia.alm.shared.tracker.decorators.Decoration;
import com.cydevia.alm.shared.tracker.decorators.Decorator;
import com.cydevia.alm.shared.tracker.decorators.DecoratorReference;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.tracker.ModulesDataService;
import com.cydevia.alm.ui.client.tracker.ModulesDataServiceAsync;
import com.cydevia.alm.ui.shared.tracker.JSModuleHomeData;
import com.cydevia.alm.ui.shared.tracker.JSModuleHomeSaveData;
import com.cydevia.portal.js.editors.richtext.modulehome.IModuleHomePartEditor;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.widgets.HTMLSimpleContainer;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.js.widgets.menu.IContextMenuItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractRTEditorSideBarPanel extends HTMLSimpleContainer implements IModuleHomePartEditor, Decorator {
    
    /**
     * Static, so every panel instance shares one bundle; it stays null until the first css3 call.
     */
    private static CssBundle CSSB;
    
    /**
     * Creates the bundle on the first call and injects its style sheet then; later calls skip the
     * null branch and return the same CSS instance, so the sheet is injected once.
     */
    public static final CSS css3() {
        if (CSSB == null) {
            CSSB = GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }
    
    
    
    /**
     * Each method returns the class name GWT assigns to the selector of the same name in
     * AbstractRTEditorSideBarPanel.css, so a selector and its method must be renamed together.
     */
    public interface CSS extends CssResource {
        String divider();
        String bubbleBit();
        String commentWidget();
        String commentButton();
        String panelSettingsButton();
        String ToolbarPopUpButton();
        String ToolbarButton();
        String addCommentButton();
        String SidebarButton();
        String RefreshButton();
        String addCommentButtonTD(); 
        String addCommentButtonLabel();
        String checkBoxTableColumn();
        String width100percent();
        String sidebarInsertIco();
        String unreferencedWidget();
        String width22px();
        String  selectionToggleTD();
        String documentSideBar();
        String titleClass();
        String topAlignLayout();
        String onButtonLayout();
        String buttonsPosition();
        String applyButton();
        String genericButtonActive();
        String genericButtonDisabled();
        String genericButtonDisabledWraped();
        String genericText();
        String underlinedButton();
        String textBox();
        String buttonNotClickable();
        String DeleteAllButton(); 
        String buttonActive();
        String buttonDisabled();
    }
    
    protected interface CssBundle extends ClientBundle {
        
        @Source("AbstractRTEditorSideBarPanel.css")
        CSS css();
        
    }
    ;
    
    /**
     * Per-instance async proxy, passed through CydeviaRPCRB.setTo before it is stored, for
     * subclasses to call the module data service.
     */
    protected final ModulesDataServiceAsync service = CydeviaRPCRB.setTo(GWT.<ModulesDataService>create(ModulesDataService.class));;
    /**
     * True from onShow until the next onHide; subclasses can read it through isSelected to skip
     * work while hidden.
     */
    protected boolean selected;
    protected IScope scope;
    /**
     * Stays null until the host calls setModifiedChangeCallback, and fireModifiedChangeCallback
     * does nothing while it is null.
     */
    private IJSCallback callback;
    
    public AbstractRTEditorSideBarPanel(IScope scope) {
        this.scope = scope;
    }
    
    /**
     * Returns true in every case, so this base never refuses to be hidden; subclasses may override
     * to refuse.
     */
    public boolean onHide() {
        selected = false;
        return true;
    }
    
    /**
     * selected is set before refreshView runs, so a refresh already sees the panel as shown.
     */
    public void onShow() {
        selected = true;
        refreshView();
        
    }
    
    public void synchronizeWithDocumentState() {
    }
    
    // the refresh method must only paint the widget, the widget must already be painted in constructor
    protected void refreshView() {
    }
    
    /**
     * The panel is its own content widget; no wrapper is created.
     */
    @Override
    public IHTMLJsWidget getContentWidget() {
        return this;
    }
    
    public boolean isSelected() {
        return selected;
    }
    
    public abstract String getID();
    
    // this method alway creates new instace.
    // The returnig instance of object must have state of widget. The instance may have set componets inside but not they dont set components from outside
    public abstract List<IContextMenuItem> getPanelSettingItems();
    
    public abstract String getMenuItemLabel();
    
    /**
     * Final, so subclasses cannot bypass the field that fireModifiedChangeCallback reads; a second
     * call replaces the earlier callback.
     */
    @Override
    public final void setModifiedChangeCallback(IJSCallback callback) {
        this.callback = callback;
    }
    
    /**
     * Subclasses call this after changing their state so the host can update its modified
     * indicator.
     */
    protected void fireModifiedChangeCallback() {
        if (callback != null) {
            callback.callBack();
        }
    }
    
    /**
     * Final so that every load passes through here; subclasses override dataLoadedInternal
     * instead.
     */
    @Override
    public final void dataLoaded(JSModuleHomeData data) {
        dataLoadedInternal(data);
    }
    
    public void dataLoadedInternal(JSModuleHomeData data) {
    }
    
    @Override
    public void fillDataForSave(JSModuleHomeSaveData data) {
    }
    
    /**
     * By default a panel never reports changes, adds nothing to the save data, and always passes
     * validation.
     */
    @Override
    public boolean isModified() {
        return false;
    }
    
    // this method should return true when panel has tab user needs to react via ok/cancel button
    // panels with this flag set, can persist state using moduleHomePage.getPersistableModel()
    public boolean hasOwnHeader() {
        return false;
    }
    
    // checking if panel is in modified state needs to be corrected by the user
    public boolean checkDiscardChanges() {
        return true;
    }
    
    public void clearUnsavedChanges() {
    }
    
    /**
     * null is the no-error result.
     */
    @Override
    public String validate() {
        return null;
    }
    
    @Override
    public void prepareDataForSave() {
    }
    
    protected abstract String getIconUrl();
    
    public abstract String getMenuIconUrl();
    
    /**
     * With zero actions, a null decoration and a listener that is dropped, a panel decorates
     * nothing unless a subclass overrides these.
     */
    @Override
    public int getMaxDecorationActionsCount() {
        return 0;
    }
    
    @Override
    public Decoration getDecoration(@NotNull String uri, @Nullable DecoratorReference reference) {
        
        return null;
    }
    
    @Override
    public void addDecorationListener(@NotNull DecorationListener listener) {
    }
    
    /**
     * The four instance hooks ignore their URI sets unless overridden.
     */
    public void instancesSelected(Set<String> uris) {
    }
    
    public void instancesUpdated(Set<String> uris) {
    }
    
    public void instancesDeleted(Set<String> uris) {
    }
    
    public void instancesCreated(Set<String> uris) {
    }
    
    /**
     * Builds a new empty map on every call, so callers may modify what they receive.
     */
    public Map<String, String> getParameters() {
        return new HashMap<String, String>();
    }
    
    public boolean showInOtherSubmenu() {
        return false;
    }
    
}
