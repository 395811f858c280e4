/*
 * Adapts the tracker tree query panel for multi-edit, and changes its behaviour when the scope is
 * a module scope. The module-scope check drives several things: which help context is used,
 * whether the view combo is visible, and how table_mode is removed on read and re-added on write.
 * Besides this, it fixes the tree query flags, limits type creation controls to the page's type
 * when the tree is shown, and turns off layout switching.
 */
package com.cydevia.alm.tracker.web.js.internal.querypanel;

import com.cydevia.alm.tracker.web.internal.shared.tree.WITreeQuery;
import com.cydevia.portal.js.internal.Workbench;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.navigation.PortalService;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.LinkedHashMap;
import java.util.Map;

public class QPTreeedit extends QPTrackerTree {

    public QPTreeedit() {
        super("multiedit", true, true);
    }
    
    /**
     * The default tree depth for this panel is 5.
     */
    protected int getDefaultDepth() {
        return 5;
    }
    
    protected String getHelpContextId() {
        // A null scope falls back to the "multi_edit" help context.
        if (scope != null && PortalService.getPortal().isModuleScope(scope)) {
            return "designer_view";
        }
        return "multi_edit";
    }

    /**
     * The view combo and help icon are null-checked because they may not exist yet. The help id is
     * refreshed here because getHelpContextId depends on the scope.
     */
    public void setScope(IScope scope) {
        super.setScope(scope);
        if (viewSelectionCombo!=null) {
            viewSelectionCombo.setVisible(!PortalService.getPortal().isModuleScope(scope));
        }
        if (helpIcon!=null) {
            helpIcon.setContextId(getHelpContextId());
        }
    }
    
    public void render(IHTMLJsBuilder builder) {
        renderContainerStart(builder, null);
        builder.appendElementStart("td", css().Cell(), null, null);
        // Only the id of the empty placeholder div is kept, and the container reference is
        // cleared.
        shortcutContainer = null;
        shortcutContainerId = builder.appendElementStart("div", null, null, null, true, null);
        builder.appendElementEnd("div");
        builder.appendElementEnd("td");
        createButtonContainer = null;
        createButtonContainerId = builder.appendElementStart("td", css().Cell(), null, null, true, null);
        // Without a project id, the plain create button is rendered; otherwise the create popup is
        // rendered.
        if (getProjectId() == null) { 
            createButton.render(builder);
        } else {
            renderCreatePopup(builder);
        }
        builder.appendElementEnd("td");
        builder.appendElementStart("td", css().Cell(), null, null, true, null);
        actionsButton.render(builder);
        builder.appendElementEnd("td");
        renderViewSelectionCombo(builder);
        searchComponentsContainerId = builder.appendElementStart("td", null, "width:100%", null, true, null);
        renderSearchComponents(builder);
        builder.appendElementEnd("td");
        renderResultRow(builder);
        renderBlankSpace(builder);
        renderTrackerSwitch(builder);
        renderMultiActionButton(builder);
        nextRow = null;
        nextRowId = renderContainerNewRow(builder, null, showTree ? null : "display:none");
        renderTreeSearchComponents(builder, true);
        renderContainerEnd(builder);
        
    }

    public Map<String, String> getParameters() {
        Map<String, String> result = super.getParameters();
        
        // tree_direction is always dropped. In module scope, table_mode is dropped too, because
        // setParameters2 derives it again from the scope.
        result.remove("tree_direction");
        if (PortalService.getPortal().isModuleScope(scope)) {
            result.remove("table_mode");
        }
        
        return result;
    }
    
    public Map<String, String> getWorkItemQParameters() {
        // Unlike getParameters, this keeps table_mode in every scope.
        Map<String, String> result = super.getParameters();
        
        result.remove("tree_direction");
        
        return result;
    }

    protected void setParameters2(Map<String, String> settings) {
        if (PortalService.getPortal().isModuleScope(scope)) {
            // A null map is replaced so table_mode can be added. A map that is passed in is
            // modified in place.
            if(settings == null){
                settings = new LinkedHashMap<String, String>();
            }
            // The value is "document" for a new module scope and "module" for other module scopes.
            settings.put("table_mode", PortalService.getPortal().isNewModuleScope(scope) ? "document" : "module");
        }
        super.setParameters2(settings);
    }

    protected boolean isTreeEnabled() {
        // Checked in this order: the feature flag, then module enablement, then whether the page
        // path names a type. The combo tooltip is updated only when the third check is reached.
        if (!Workbench.getInstance().getInitData().canUseTreeMultiEdit) {
            return false;
        }
        if (isModuleEnabled()) {
            return true;
        }
        if (viewSelectionCombo!=null) {
            viewSelectionCombo.setTooltip(getTypeIdFromPagePath(pagePath) == null ? Localization.getString("form.query.selectType") : Localization.getString("form.query.switchTree"));
        }
        if (getTypeIdFromPagePath(pagePath) != null) {
            return true;
        }
        return false;
    }
    
    public WITreeQuery constructTreeQuery() {
        WITreeQuery query = super.constructTreeQuery();
        // Tree queries here follow links indirectly, list each item only once and leave out
        // revisions.
        query.direct = false;
        query.eachItemOnlyOnce = true;
        query.revisions = false;
        return query;
    }

    protected boolean renderCreateTypeControls(JSEnumOption option) {
        // With the tree hidden, every option gets controls. With the tree shown, only the option
        // whose id matches the page path's type gets them, and a null option or id does not.
        if (!showTree) {
            return true;
        }
        if (option == null || option.id == null || !option.id.equals(getTypeIdFromPagePath(pagePath))) {
            return false;
        }
        return true;
    }

    public boolean isLayoutSwitchingSupported() {
        return false;
    }
}
