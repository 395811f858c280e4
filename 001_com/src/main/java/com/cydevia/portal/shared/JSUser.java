/*
 * Represents a user whose id, name, email, description and initials live in the inherited
 * key/value map, addressed through the KEY_ constants. The avatar, disabled and calendar-file data
 * are plain fields outside that map. getLabel and getTooltip feed render, which delegates to the
 * icon-label-tooltip renderer. Table output is a single name column built from HTML fragments that
 * prepareHTML caches in static fields on first use. getFieldIdsForRendering returns a fresh copy
 * of a lazily built list of five keys.
 */
package com.cydevia.portal.shared;

import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.renderers.JSIconLabelTooltipRenderer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class JSUser extends JSUIListObject {

    public static final String PROTO = "User";
    public static final String KEY_ID = "id";
    public static final String KEY_NAME = "name";
    public static final String KEY_EMAIL = "email";
    public static final String KEY_DISABLED_NOTIFICATIONS = "disabledNotifications";
    public static final String KEY_NEW_PASSWORD = "newPassword";
    public static final String KEY_NEW_PASSWORD2 = "newPassword2";
    public static final String KEY_DESCRIPTION = "description";
    public static final String KEY_INITIALS = "initials";
    public static final String KEY_ROLES = "roles";
    public static final String KEY_GLOBAL_ROLES = "globalRoles";
    public static final String KEY_PROJECT_ROLES = "projectRoles";
    public static final String KEY_VOTES = "votes";
    public static final String KEY_WATCHES = "watches";
    public static final String KEY_TIME_SPLIT_ASSIGNMENTS = "time-splitAssignments";
    public static final String KEY_LICENSE_TYPE = "licenseType";

    private String avatarURL;
    private boolean hasAvatarFile;
    
    public JSSimpleConfigFileInfo calendarFileInfo;

    public JSUser() {
    }

    public JSUser(String uri, Map map) {
        super(uri, map);
    }

    /**
     * Only what copyValuesTo carries reaches the clone. The avatar URL, hasAvatarFile, disabled
     * and calendarFileInfo keep their defaults in it.
     */
    @Override
    public Object myClone() {
        JSUser result = new JSUser();
        super.copyValuesTo(result);
        return result;
    }

    public String getDescription() {
        return (String) getValue(KEY_DESCRIPTION);
    }

    public void setDescription(String description) {
        setValue(KEY_DESCRIPTION, description);
    }

    public String getInitials() {
        return (String) getValue(KEY_INITIALS);
    }

    public void setInitials(String initials) {
        setValue(KEY_INITIALS, initials);
    }

    public String getEmail() {
        return (String) getValue(KEY_EMAIL);
    }

    public void setEmail(String email) {
        setValue(KEY_EMAIL, email);
    }

    public String getId() {
        return (String) getValue(KEY_ID);
    }

    public void setId(String id) {
        setValue(KEY_ID, id);
    }

    public String getName() {
        return (String) getValue(KEY_NAME);
    }

    public void setName(String name) {
        setValue(KEY_NAME, name);
    }

    public String getAvatarURL() {
        return avatarURL;
    }

    public void setAvatarURL(String avatarURL) {
        this.avatarURL = avatarURL;
    }

    public boolean hasAvatarFile() {
        return hasAvatarFile;
    }

    public void setHasAvatarFile(boolean hasAvatarFile) {
        this.hasAvatarFile = hasAvatarFile;
    }

    @Override
    public String getIconUrl() {
        return null;
    }

    /**
     * Returns the name when it is non-empty. For a null or empty name it falls back to the
     * inherited three-argument getLabel with the name, the id and the localized word for user.
     */
    @Override
    public String getLabel() {
        String name = getName();
        if (name != null && !name.isEmpty()) {
            return name;
        }
        return getLabel(name, getId(), Localization.getString("definition.user"));
    }

    /**
     * A description containing only whitespace counts as empty. Example: description "  " gives
     * just the id, while "Tester" gives the localized pattern filled with the id and "Tester".
     */
    @Override
    public String getTooltip() {
        return !StringUtils.isEmptyTrimmed(getDescription()) ? Localization.getString("field.User.name.tooltip", getId(), getDescription())
                : getId();
    }

    @Override
    public void render(IHTMLBuilder builder, boolean withLink, boolean withTooltip) {
        // No icon is passed because getIconUrl returns null. The tooltip is computed only when
        // withTooltip is set.
        JSIconLabelTooltipRenderer.render(builder, getIconUrl(), getLabel(), false, withTooltip ? getTooltip() : null, getStyleForUnresolvable(),
                null, false);
    }

    /**
     * Static caches shared by all users. headerHTML marks that they are built, and the localized
     * header text is fixed at the first call.
     */
    private static String headerHTML;
    private static String html0;

    private static void prepareHTML(IHTMLBuilder mainBuilder) {
        if (headerHTML == null) {
            IHTMLBuilder builder = mainBuilder.createNewBuilder();
            builder.appendHTML("<tr>");
            builder.appendElementStart("th", getDataTableHeaderStyle(), "width:100%;" + Styles.TABLE_HEADER_STYLE, null);
            builder.appendText(Localization.getString("definition.name"));
            builder.appendHTML("</th></tr>");
            headerHTML = builder.toString();
            builder.clear();
            builder.appendHTML("<tr>");
            builder.appendElementStart("td", getDataTableRowStyle(), Styles.TABLE_CELL_STYLE, null);
            html0 = builder.toString();
        }
    }

    @Override
    public void renderTableDataRow(IHTMLBuilder builder, List keys, boolean withLinks, boolean wrap) {
        prepareHTML(builder);
        builder.appendHTML(html0);
        render(builder, false, true);
        builder.appendHTML("</td></tr>");
    }

    @Override
    public void renderTableHeaderRow(IHTMLBuilder builder, List keys, boolean wrap) {
        prepareHTML(builder);
        builder.appendHTML(headerHTML);
    }

    @Override
    public boolean isModified() {
        return false;
    }

    /**
     * Built once on first request and never modified afterwards.
     */
    private static ArrayList renderingIds;

    @Override
    public List getFieldIdsForRendering() {
        // The returned list is a new copy each time, so callers can change it without altering the
        // cached order: id, name, description, email, initials.
        if (renderingIds == null) {
            renderingIds = new ArrayList();
            renderingIds.add(KEY_ID);
            renderingIds.add(KEY_NAME);
            renderingIds.add(KEY_DESCRIPTION);
            renderingIds.add(KEY_EMAIL);
            renderingIds.add(KEY_INITIALS);
        }
        return new ArrayList(renderingIds);
    }

    @Override
    public String getPrototypeName() {
        return PROTO;
    }

    @Override
    public Object cloneForRendering() {
        return null;
    }

    @Override
    public void renderTableEnd(IHTMLBuilder builder) {
        builder.appendElementEnd("table");
    }

    @Override
    public void renderTableStart(IHTMLBuilder builder) {
        builder.appendTable("0", "0", null, "width:100%;border-collapse:collapse");
    }

    /**
     * Plain field outside the value map, so it is neither compared through the map nor copied by
     * myClone.
     */
    protected boolean disabled;

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public boolean isDisabled() {
        return disabled;
    }

    /**
     * Clears the inherited cannotModify flag. This method only ever sets it to false.
     */
    public void setCanModify() {
        cannotModify = false;
    }
}
