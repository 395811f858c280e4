/*
 * Describes a project as a keyed value map inherited from its base, with typed getters and setters
 * over keys such as id, name and description. It renders inline as a label built from the name and
 * id, with the description as tooltip. Its table rendering methods emit nothing.
 * getFieldIdsForRendering lists the keys to show, from a list built once and shared.
 */
package com.cydevia.portal.shared;

import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.renderers.JSIconLabelTooltipRenderer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@SuppressWarnings({"serial", "rawtypes"})
public class JSProject extends JSUIListObject {

	public static final String PROTO = "Project";
	
	public static final String KEY_ID = "id";
	public static final String KEY_NAME = "name";
	public static final String KEY_DESCRIPTION = "description";
	public static final String KEY_LEAD = "lead";
	public static final String KEY_ACTIVE = "active";
	public static final String KEY_TRACKER_PREFIX = "trackerPrefix";
	public static final String KEY_START = "start";
	public static final String KEY_FINISH = "finish";
	public static final String KEY_URL = "url";
	public static final String KEY_LOCATION = "location";
	public static final String KEY_LOCATION_COUNTED = "locationCounted";
	public static final String KEY_LOCK_WORK_RECORDS_DATE = "lockWorkRecordsDate";
    private static final String KEY_CAN_CREATE_WI_AND_DOC = "canCreateWiAndDoc";

    // Built lazily by getFieldIdsForRendering and shared by all instances.
    private static ArrayList renderingIds;
	
	public JSProject() {
		super();
	}
	
	public JSProject(String uri, Map<String, Object> values) {
		super(uri, values);
	}
	
	public Object myClone() {
		JSProject result = new JSProject(); 
		super.copyValuesTo(result);
		return result; 
	}
	
	public String getDescription() { return (String) getValue(KEY_DESCRIPTION); }
	public void setDescription(String description) { setValue(KEY_DESCRIPTION, description); }
	
	public String getId() { return (String) getValue("id"); }
	public void setId(String id) { setValue("id", id); }
		
	public String getName() { return (String) getValue("name"); }
	public void setName(String name) { setValue("name", name); }
	
	public String getTrackerPrefix() { return (String) getValue(KEY_TRACKER_PREFIX); }
	
	public boolean canCreateWiAndDoc() { 
        // Any non-null value under the key counts as true. Only setCanCreateWiAndDoc writes it
        // here, and nothing here clears it.
        if (getValue(KEY_CAN_CREATE_WI_AND_DOC) != null) {
            return true;
        } else {
            return false;
        }
    }
	public void setCanCreateWiAndDoc() {
        setValue(KEY_CAN_CREATE_WI_AND_DOC, Boolean.TRUE);
    }

	public String getIconUrl() {
		return null;
	}

	public String getLabel() {
		return getLabel(getName(), getId(), Localization.getString("definition.project"));
	}
	
	public String getTooltip() {
		return getDescription();
	}
	
	public void render(IHTMLBuilder b, boolean useLinks, boolean linksTargetBlank) {
		// The description is passed as tooltip only when linksTargetBlank is true; otherwise null
		// is passed.
		JSIconLabelTooltipRenderer.render(
				b, 
				getIconUrl(), 
				getLabel(), 
				false, 
				linksTargetBlank ? getDescription() : null, 
				getStyleForUnresolvable(), 
				null, 
				false);
	}
	
	// Table rendering is left empty, so a project used as a table row writes no HTML.
	public void renderTableDataRow(IHTMLBuilder X, List keys, boolean useLinks, boolean useWrapping) {}
	public void renderTableHeaderRow(IHTMLBuilder X, List keys, boolean useWrapping) {}
	public void renderTableEnd(IHTMLBuilder X) {}
	public void renderTableStart(IHTMLBuilder X) {}

	public List getFieldIdsForRendering() {
		if (renderingIds == null) {
			renderingIds = new ArrayList();
			renderingIds.add(KEY_ID);
			renderingIds.add(KEY_NAME);
			renderingIds.add(KEY_DESCRIPTION);
		}
		// A fresh copy is returned, so callers may change it without altering the shared list.
		return new ArrayList(renderingIds);
	}
	
	public String getPrototypeName() {
		return PROTO;
	}

	public boolean isModified() {
		return false;
	}
	
	public Object cloneForRendering() {
		// Unlike myClone, this uses copyForRendering rather than copyValuesTo.
		JSProject result = new JSProject(); 
		copyForRendering(result);
		return result; 
	}
}
