/*
 * Wraps a link role option and a direction flag as a selectable item. A backlink is labelled with
 * the role's opposite label. The item converts to and from a string of four Base64-encoded fields
 * joined by ';': id, label, opposite name and backlink flag.
 */
package com.cydevia.alm.shared.tracker.linking;

import com.cydevia.alm.shared.util.CookieUtils;
import com.cydevia.alm.shared.widget.item.SharedItem;
import com.cydevia.alm.tracker.web.internal.shared.JSLinkRoleOpt;
import com.cydevia.reina.web.shared.JSSharedUtil;

import org.jetbrains.annotations.NotNull;

public class LinkRoleItem implements SharedItem {
    private JSLinkRoleOpt role;
    private boolean backlink;

    @SuppressWarnings("unused")
    private LinkRoleItem() {
    }

    public LinkRoleItem(JSLinkRoleOpt role, boolean backlink) {
        this.role = role;
        this.backlink = backlink;
    }

    public JSLinkRoleOpt getRole() {
        return role;
    }

    public boolean isBacklink() {
        return backlink;
    }

    @Override
    public @NotNull String getLabel() {
        // The same role shows under its opposite label when it is used as a backlink.
        return (backlink ? role.getOpositeLabel() : role.getLabel());
    }

    @Override
    public String getIcon() {
        return null;
    }

    @Override
    public String getTooltip() {
        return null;
    }

    /**
     * Returns null for blank input or a blank first field. split with limit -1 keeps trailing
     * empty fields so positions stay fixed, and indexes 0 to 3 are read, so the input must hold
     * four fields.
     */
    public static LinkRoleItem fromSerialized64String(String string) {
        if (JSSharedUtil.isEmptyStringTrimmed(string)) {
            return null;
        }
        String[] args = string.split(String.valueOf(';'), -1);
        LinkRoleItem roleItem = null;
        if (!JSSharedUtil.isEmptyStringTrimmed(args[0])) {

            // The role is built from id and label with null as its third argument, and its
            // opposite name is set from field 2 afterwards. The flag uses Boolean.parseBoolean, so
            // only "true", in any case, gives a backlink.
            roleItem = new LinkRoleItem(new JSLinkRoleOpt(
                    CookieUtils.decodeBase64(args[0]),
                    CookieUtils.decodeBase64(args[1]), null),
                    Boolean.parseBoolean(CookieUtils.decodeBase64(args[3])));
            roleItem.getRole().setOppositeName(CookieUtils.decodeBase64(args[2]));
        }
        return roleItem;
    }

    /**
     * Field order must match the indexes read in fromSerialized64String.
     */
    public String toSerialized64String() {
        StringBuilder sb = new StringBuilder();
        sb.append(CookieUtils.encodeBase64(role.getId()));
        sb.append(';');
        sb.append(CookieUtils.encodeBase64(role.getLabel()));
        sb.append(';');
        sb.append(CookieUtils.encodeBase64(role.getOpositeName()));
        sb.append(';');
        sb.append(CookieUtils.encodeBase64(String.valueOf(backlink)));
        return sb.toString();
    }

    /**
     * The Boolean argument is unboxed for the comparison, so passing null throws
     * NullPointerException.
     */
    public boolean backlinkEquals(Boolean backlink) {
        if (backlink == this.backlink) {
            return true;
        }
        return false;
    }
}
