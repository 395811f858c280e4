package com.cydevia.alm.tracker.web.internal.shared;

import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.JSUIListObject;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * Client form of a document (module): its field values plus name, space, project, the documents
 * it was derived or branched from, and what a copy could not take over.
 */
public class JSModule extends JSWorkflowObject implements IsSerializable, Serializable {

    private static final long serialVersionUID = 1L;

    public static final String PROTO = "Module";
    public static final String ICON_URL = "/cydevia/ria/images/topicIconsSmall/document.png";

    public String name;
    public String title;
    public String spaceId;
    public String spaceName;
    public String projectId;
    public String projectName;
    public String author;
    public String dsPath;
    public boolean unrecognizable;
    public boolean oldStyleModule;
    public JSLinkRoleOpt linkRole;
    public ArrayList<JSEnumOption> allowedTypes;
    public boolean usesOutlineNumbering;
    public String outlineNumbPrefix;
    public int workItemCount;
    public String derivedFromModuleId;
    public String derivedFromModuleTitle;
    public String branchedFromModuleId;
    public String branchedFromModuleTitle;
    public LinkedHashSet<String> notCopiedCustomFields;
    public LinkedHashSet<String> convertedCopiedCustomFields;

    private String titleWithSpace;

    public JSModule() {
    }

    public JSModule(String uri, Map<String, Object> values) {
        super(uri, values);
    }

    /**
     * Label of a document field, e.g. "title".
     */
    public static String getFieldLabel(String fieldId) {
        return JSSharedUtil.getFieldLabel(PROTO, fieldId);
    }

    public void setTitleWithSpace(String titleWithSpace) {
        this.titleWithSpace = titleWithSpace;
    }

    public String getTitleWithSpace() {
        return titleWithSpace;
    }

    /**
     * The title, or the name when there is no title.
     */
    public String getTitleOrName() {
        // An empty title counts as missing; the name may itself be null.
        return title != null && title.length() > 0 ? title : name;
    }

    public JSTypeOption getType() {
        Object type = getValue(KEY_TYPE);
        // A missing value or one of another class gives null.
        return type instanceof JSTypeOption ? (JSTypeOption) type : null;
    }

    /**
     * Whether work items of the type may be created in the document; with no restriction all may.
     */
    public boolean isAllowedType(String typeId) {
        // A null or empty list means there is no restriction, so every type, even null, is
        // allowed.
        if (allowedTypes == null || allowedTypes.isEmpty()) {
            return true;
        }
        for (JSEnumOption type : allowedTypes) {
            // Options with a null id never match, and a null typeId is allowed only when there is
            // no restriction.
            if (type.getId() != null && type.getId().equals(typeId)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public List getFieldIdsForRendering() {
        List<String> result = new ArrayList<String>();
        result.add("title");
        return result;
    }

    @Override
    public String getPrototypeName() {
        return PROTO;
    }

    @Override
    public String getLabel() {
        // A set titleWithSpace wins over the title and the name, and the tooltip shows the same
        // text.
        return titleWithSpace != null ? titleWithSpace : getTitleOrName();
    }

    @Override
    public String getIconUrl() {
        return ICON_URL;
    }

    @Override
    public String getTooltip() {
        return getLabel();
    }

    public void render(IHTMLBuilder builder, boolean withLink, boolean withTooltip) {
        builder.appendText(getLabel());
    }

    public void renderTableStart(IHTMLBuilder builder) {
        // The table must be closed with renderTableEnd.
        builder.appendTable("0", "0", null, "width:100%;border-collapse:collapse");
    }

    public void renderTableEnd(IHTMLBuilder builder) {
        builder.appendElementEnd("table");
    }

    public boolean isModified() {
        return false;
    }

    @Override
    protected JSWorkflowObject createInstance() {
        return new JSModule();
    }

    @Override
    protected void copyValuesTo(JSUIListObject obj) {
        super.copyValuesTo(obj);
        // A target that is not a JSModule gets only the inherited values.
        if (obj instanceof JSModule) {
            JSModule clone = (JSModule) obj;
            clone.name = name;
            clone.title = title;
            clone.spaceId = spaceId;
            clone.spaceName = spaceName;
            clone.projectId = projectId;
            clone.projectName = projectName;
            clone.author = author;
            clone.dsPath = dsPath;
            clone.unrecognizable = unrecognizable;
            clone.oldStyleModule = oldStyleModule;
            clone.linkRole = linkRole;
            // The list is shared with the copy, not duplicated, so changes to it show in both.
            clone.allowedTypes = allowedTypes;
            clone.usesOutlineNumbering = usesOutlineNumbering;
            clone.outlineNumbPrefix = outlineNumbPrefix;
            clone.workItemCount = workItemCount;
            clone.derivedFromModuleId = derivedFromModuleId;
            clone.derivedFromModuleTitle = derivedFromModuleTitle;
            clone.branchedFromModuleId = branchedFromModuleId;
            clone.branchedFromModuleTitle = branchedFromModuleTitle;
            clone.titleWithSpace = titleWithSpace;
        }
    }
}
