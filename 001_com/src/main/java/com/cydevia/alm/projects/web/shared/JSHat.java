/*
 * A hat is a list item holding an id, a display name and an icon path. The constructor resolves
 * the defaults and copies id and name into the inherited key-value store. Rendering goes through
 * the shared icon-label-tooltip renderer, where a style code picks icon only, label only or both.
 * The table-row hooks are empty, and equality depends on the id alone.
 */
package com.cydevia.alm.projects.web.shared;

import com.cydevia.portal.shared.JSUIListObject;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.renderers.JSIconLabelTooltipRenderer;

import java.util.List;

public class JSHat extends JSUIListObject {
    
    private static final String GIF = ".gif";
    /**
     * The stored id is placed between this prefix and the GIF suffix to build an icon path when
     * the caller gives none.
     */
    private static final String CYDEVIA_RIA_IMAGES_HATS_HAT = "/cydevia/ria/images/hats/hat_";

    /**
     * The hat id used to represent default hat settings.
     */
    public static final String DEFAULT_HAT_ID = "_default";
    
    static public final String KEY_ID = "id";
    static public final String KEY_NAME = "name";
    static public final String KEY_ROLES = "roles";
    static public final String KEY_DESCRIPTION = "description";
    static public final String KEY_LOCATION = "scope";

    /**
     * These are localized once, when the class is initialized, and the resolved strings are then
     * kept for the life of the class.
     */
    public static final String LOCATION_PROJECT = Localization.getString("definition.project");
    public static final String LOCATION_REPOSITORY = Localization.getString("definition.repository");

    /**
     * This is null for the default hat, so getId and getUri return null for it.
     */
    public String id;
    protected String name;
    protected String iconUrl;
    
    public JSHat() {}

    /**
     * Fields are resolved in order. The default id clears id and fills any missing name or icon
     * with fixed defaults, while any other id is stored as given. A name that is still missing
     * then comes from the field label of hatId, and an icon that is still missing is built from
     * the stored id.
     */
    public JSHat(String hatId, String label, String urlOfIcon) {
    	name = label;
    	iconUrl = urlOfIcon;
    	if (DEFAULT_HAT_ID.equals(hatId)) {
    	    id = null;
    	    if (name == null) {
                name = Localization.getString("portal.header.default");
    	    }
    	    if (iconUrl == null) {
                iconUrl = "/cydevia/ria/images/hats/hat_default.gif";
    	    }
    	} else {
    	    id = hatId;
    	}
    	// For the default hat the name is already set by this point, so this step only affects
    	// other ids that arrived with a null label.
    	if (name == null && hatId != null) {
    	    name = JSSharedUtil.getFieldLabel(hatId);
    	}
    	// This uses the stored id, not hatId. Example: hatId "x" gives
    	// "/cydevia/ria/images/hats/hat_x.gif". A null hatId gives "hat_null.gif".
    	if (iconUrl == null) {
    	    // compose icon url from the hat id
    	    iconUrl = CYDEVIA_RIA_IMAGES_HATS_HAT + id + GIF;
    	}
        // Id and name are copied into the key map under KEY_ID and KEY_NAME. iconUrl stays only in
        // the field.
        setValue(KEY_ID, id);
        setValue(KEY_NAME, name);
    }
    
    public String getName() {
        return name;
    }
    
    public String getId() {
        return id;
    }

    @Override
    public String getIconUrl() {
        return null;
    }

    @Override
    public String getLabel() {
        return getName();
    }

    @Override
    public String getUri() {
        return id;
    }

    @Override
    public String getTooltip() {
        return getLabel();
    }

    @Override
    public void render(IHTMLBuilder builder, boolean withLink, boolean withTooltip) {
        JSIconLabelTooltipRenderer.render(builder, getIconUrl(), getLabel(), false, getTooltip(), null, null, false);
    }

    @Override
    public void renderShort(IHTMLBuilder builder, boolean withLink) {
        render(builder, withLink, true);
    }

    @Override
    public void renderTableDataRow(IHTMLBuilder builder, List keys, boolean withLinks, boolean wrap) {
    }

    @Override
    public void renderTableEnd(IHTMLBuilder builder) {
    }

    @Override
    public void renderTableHeaderRow(IHTMLBuilder builder, List keys, boolean wrap) {
    }

    @Override
    public void renderTableStart(IHTMLBuilder builder) {
    }
    
    /**
     * Two hats match when their ids match through JSSharedUtil.areEqual, and name and icon are
     * ignored. Objects of any other type fall back to the superclass check.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof JSHat) {
            JSHat other = (JSHat) obj;
            return JSSharedUtil.areEqual(getId(), other.getId());
        } else {
            return super.equals(obj);
        }
    }

    /**
     * Style 1 draws only the icon, styles 2 and 3 draw only the label, and any other value draws
     * both. The tooltip is passed in every branch.
     */
    @Override
    public void render(IHTMLBuilder builder, boolean withLink, boolean targetBlank, int style) {
        switch (style) {
            case 1:
                JSIconLabelTooltipRenderer.render(builder, getIconUrl(), null, false, getTooltip(), null, null, false);
                break;
            case 2:
            case 3:
                JSIconLabelTooltipRenderer.render(builder, null, getLabel(), false, getTooltip(), null, null, false);
                break;
            default:
                    JSIconLabelTooltipRenderer.render(builder, getIconUrl(), getLabel(), false, getTooltip(), null, null, false);
        }
    }

    @Override
    public Object myClone() {
        return null;
    }

    @Override
    public boolean isModified() {
        return false;
    }

    @Override
    public Object cloneForRendering() {
        return null;
    }

    @Override
    public List getFieldIdsForRendering() {
        return null;
    }

    @Override
    public String getPrototypeName() {
        return null;
    }
}
