/*
 * Represents one option of an enumeration as a list item that renders itself into HTML, taking
 * label, icon, tooltip and optional link from its public fields, with fallbacks when they are
 * blank. Options marked disabled render as italic label text instead of the icon-and-label output.
 * Table rendering wraps each option in a row and cell whose opening markup is built once and kept
 * in a static field shared by all instances. Equality looks only at the added and removed flags
 * and the id, while cloning copies every field.
 */
package com.cydevia.portal.shared;

import com.cydevia.reina.web.shared.IJSListItem;
import com.cydevia.reina.web.shared.IJSUIValue;
import com.cydevia.reina.web.shared.JSListItem;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.renderers.JSIconLabelTooltipRenderer;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * @eclipseNotAccessibleDefault
 * @eclipseNotAccessibleThis
 */
public class JSEnumOption extends JSListItem implements IJSUIValue {

    public String id;
    public String name;
    public String description;
    public String iconURL;
    public String uiLink;

    public String statusColor;

    public boolean isDefault;
    public String opositeName;
    public boolean hidden;
    public boolean terminal;
    private boolean disabled;
    private String disabledMessage;

    private int sortingNumber;

    public JSEnumOption() {
        super();
    }

    public JSEnumOption(String id, String name, String iconURL) {
        this.id = id;
        this.name = name;
        this.iconURL = iconURL;
    }

    public String getId() {
        return id;
    }

    public String getKeyForTransformerContext() {
        // Joins nine fields with '/', writing null values as the text null; id open, name Open and
        // everything else unset gives open/Open/null/null/null/false/null/false/false. uiLink, the
        // disabled state, its message and the sorting number are not part of the key.
        return new StringBuilder(String.valueOf(id)).append('/').append(name).append('/').append(description).append('/')
                .append(iconURL).append('/').append(statusColor).append('/').append(isDefault).append('/')
                .append(opositeName).append('/').append(terminal).append('/').append(hidden).toString();
    }

    @Override
    public String toString() {
        return getLabel();
    }

    @Override
    public boolean equals(Object object) {
        // The cast throws for a value of another type, and reading other's flags throws for null;
        // both end in the catch and give false. Name, icon and the other fields are not compared.
        try {
            JSEnumOption other = (JSEnumOption) object;
            boolean result = isAdded() == other.isAdded() && isRemoved() == other.isRemoved();
            if (result)
                result = JSSharedUtil.areEqual(id, other.id);
            return result;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public Object myClone() {
        JSEnumOption result = new JSEnumOption();
        copyValuesTo(result);
        return result;
    }

    @Override
    protected void copyValuesTo(IJSListItem other) {
        other.setAdded(isAdded());
        other.setRemoved(isRemoved());
        // Throws ClassCastException if the target is not a JSEnumOption, after the added and
        // removed flags have already been written to it; private fields are copied directly.
        JSEnumOption result = (JSEnumOption) other;
        result.id = id;
        result.name = name;
        result.description = description;
        result.iconURL = iconURL;
        result.statusColor = statusColor;
        result.isDefault = isDefault;
        result.opositeName = opositeName;
        result.terminal = terminal;
        result.uiLink = uiLink;
        result.hidden = hidden;
        result.disabled = disabled;
        result.disabledMessage = disabledMessage;
        result.sortingNumber = sortingNumber;
    }

    @Override
    public String getIconUrl() {
        if ("heading".equals(id) && iconURL == null) {
            // default icon for the heading type
            return "/cydevia/ria/images/enums/type_heading.png";
        }
        return iconURL;
    }

    public String getLabel() {
        // A name that is null or only whitespace falls back to the id, so name "  " with id "open"
        // shows open.
        return name != null && name.trim().length() > 0 ? name : id;
    }

    public String getOpositeLabel() {
        return opositeName != null && opositeName.trim().length() > 0 ? opositeName : id;
    }

    public String getOpositeName() {
        return opositeName;
    }

    public String getTooltip() {
        // Unlike the label, a description of only spaces is kept; only a null or empty description
        // falls back to the label.
        if (description == null || description.length() == 0) {
            return getLabel();
        }
        return description;
    }

    @Nullable
    public String getDescription() {
        return description;
    }

    public void render(IHTMLBuilder builder, boolean withLink, boolean withTooltip) {
        // Disabled options skip the icon, tooltip and link entirely.
        if (disabled) {
            renderDisabledOption(builder);
        } else {
            JSIconLabelTooltipRenderer.render(builder, getIconUrl(), getLabel(), false,
                    withTooltip ? getTooltip() : null, null, withLink ? uiLink : null, true, false, null, null);
        }
    }

    private void renderDisabledOption(@NotNull IHTMLBuilder builder) {
        builder.appendElementStart("span", null, "font-style:italic", null);
        builder.appendText(getLabel());
        builder.appendElementEnd("span");
    }

    public void renderOposite(IHTMLBuilder builder, boolean withTooltip) {
        // The link is always passed here; there is no withLink flag to turn it off.
        JSIconLabelTooltipRenderer
                .render(builder, getIconUrl(), getOpositeLabel(), false, withTooltip ? getTooltip() : null, null,
                        uiLink, true);
    }

    public boolean isModified() {
        return false;
    }

    /**
     * Opening row and cell markup, built by prepareHTML on first use and reused for every later
     * row of every option.
     */
    protected static String html0;

    protected static void prepareHTML(IHTMLBuilder mainBuilder) {
        // Built only once, so the style from getDataTableRowStyle and the builder used in that
        // first call fix the markup for all later calls.
        if (html0 == null) {
            IHTMLBuilder builder = mainBuilder.createNewBuilder();

            builder.clear();
            builder.appendHTML("<tr>");
            builder.appendElementStart("td", getDataTableRowStyle(), "padding:2px", null);

            html0 = builder.toString();
        }
    }

    @Override
    public void renderTableDataRow(IHTMLBuilder builder, List keys, boolean withLinks, boolean wrap) {
        prepareHTML(builder);
        // Writes the cached row start, then the option, then closes the cell and row; the wrap
        // argument reaches render as its withTooltip flag.
        builder.appendHTML(html0);
        render(builder, withLinks, wrap);
        builder.appendHTML("</td></tr>");
    }

    @Override
    public void renderTableHeaderRow(IHTMLBuilder builder, List keys, boolean wrap) {
    }

    @Override
    public void renderTableEnd(IHTMLBuilder builder) {
        builder.appendElementEnd("table");
    }

    @Override
    public void renderTableStart(IHTMLBuilder builder) {
        builder.appendTable("0", "0", null, null);
    }

    public static boolean isHiddenEnumOption(IJSUIValue value) {
        // Null and values of other types count as not hidden, since instanceof is false for both.
        if (value instanceof JSEnumOption) {
            JSEnumOption option = (JSEnumOption) value;
            return option.hidden;
        }
        return false;
    }
    
    public static boolean isDisabledEnumOption(IJSUIValue value){
        if (value instanceof JSEnumOption) {
            JSEnumOption option = (JSEnumOption) value;
            return option.isDisabled();
        }
        return false;
    }
    
    
    public static String getDisabledMessage(IJSUIValue value){
        // Returns null for anything that is not an option, the same result as an option that has
        // no message.
        if (value instanceof JSEnumOption) {
            JSEnumOption option = (JSEnumOption) value;
            return option.getDisabledMessage();
        }
        return null;
    }

    @Override
    public void renderShort(IHTMLBuilder builder, boolean withLink) {
        render(builder, withLink, true);
    }
    
    @Override
    public void render(IHTMLBuilder builder, boolean withLink, boolean targetBlank, int style) {
        switch (style) {
            // Style 1 shows only the icon, 2 and 3 only the label, and any other value both; the
            // tooltip is always included and the disabled state is not checked here.
            case 1:
                // icon only
                JSIconLabelTooltipRenderer.render(builder, getIconUrl(), null, false, getTooltip(), null, withLink ? uiLink : null, targetBlank);
                break;
            case 2:
            case 3:
                // label only
                JSIconLabelTooltipRenderer.render(builder, null, getLabel(), false, getTooltip(), null, withLink ? uiLink : null, targetBlank);
                break;
            default:
                JSIconLabelTooltipRenderer.render(builder, getIconUrl(), getLabel(), false, getTooltip(), null, withLink ? uiLink : null, targetBlank);
                break;
        }

    }


    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }
    
    public void setDisabledMessage(String disabledMessage) {
        this.disabledMessage = disabledMessage;
    }
    
    public String getDisabledMessage(){
        return disabledMessage;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public int getSortingNumber() {
        return sortingNumber;
    }

    public void setSortingNumber(int sortingNumber) {
        this.sortingNumber = sortingNumber;
    }
}
