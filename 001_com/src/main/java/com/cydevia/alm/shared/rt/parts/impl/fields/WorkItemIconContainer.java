/*
 * Handles the work item type icon in rich text in two ways. One constructor only holds a link, and
 * render emits a new icon container span with an img for targets that show context icons. The
 * other constructor wraps an existing container element from the document model. On that container
 * it can show or hide, replace its inner HTML with decoration actions followed by the type icon,
 * and strip editor-only attributes. The static predicates and selectors identify the icon and
 * container nodes by tag and id.
 */
package com.cydevia.alm.shared.rt.parts.impl.fields;

import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.shared.api.utils.links.HtmlLink;
import com.cydevia.alm.shared.api.utils.links.HtmlLinkFactory;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.ModelNodeSelector;
import com.cydevia.alm.shared.html.style.Display;
import com.cydevia.alm.shared.html.style.HtmlStyle;
import com.cydevia.alm.shared.html.style.HtmlStyleEnum;
import com.cydevia.alm.shared.rt.RichTextRenderable;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;
import com.cydevia.alm.shared.tracker.decorators.Decoration;
import com.cydevia.alm.shared.util.HtmlUtils;
import com.cydevia.portal.shared.DefaultIconProvider;

import java.util.EnumSet;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This helper class simplifies dealing with the type icon.
 */
public final class WorkItemIconContainer implements RichTextRenderable<HtmlContentBuilder> {

    public static final String TYPE_ICON_ID = "cydevia_type_icon";
    public static final String HEADING_ICON_ID = "cydevia_type_icon_heading";
    public static final String ICON_CONTAINER_ID = "cydevia_icon_container";
    public static final int MAX_ICON_COUNT = 5;
    public static final int ICON_MARGIN = 4;
    public static final int ICON_WIDTH = 16;
    /**
     * Passed to writeToElement so that only display and margin-left are written back to the
     * container's style.
     */
    public static final EnumSet<HtmlStyleEnum> ALLOWED_STYLES = EnumSet.of(HtmlStyleEnum.DISPLAY, HtmlStyleEnum.MARGIN_LEFT);

    /**
     * Selectors that delegate to the static predicates below, for use in model node searches.
     */
    public static final ModelNodeSelector<HtmlNode> TYPE_ICON_SELECTOR = new ModelNodeSelector<HtmlNode>() {
        @Override
        public boolean matches(@NotNull HtmlNode node) {
            return isTypeIcon(node);
        }
    };
    public static final ModelNodeSelector<HtmlNode> ICON_CONTAINER_SELECTOR = new ModelNodeSelector<HtmlNode>() {
        @Override
        public boolean matches(@NotNull HtmlNode node) {
            return isIconContainer(node);
        }
    };
    public static final ModelNodeSelector<HtmlNode> HEADING_TYPE_ICON_SELECTOR = new ModelNodeSelector<HtmlNode>() {
        @Override
        public boolean matches(@NotNull HtmlNode node) {
            return isHeadingIcon(node);
        }
    };

    /**
     * Both stay null when the rendering-only constructor is used, so show does nothing and
     * showDecoration leaves no element to update.
     */
    private HtmlElement iconContainer;
    private HtmlElement typeIcon;

    @Nullable
    private /*not final*/ HtmlLink iconUrl;
    private boolean isHeading;

    public WorkItemIconContainer(@NotNull HtmlElement iconContainer, boolean isHeading) {
        this.isHeading = isHeading;
        // The heading flag picks which icon id is looked up. typeIcon may be null if no matching
        // child exists, and later code checks for that.
        this.typeIcon = iconContainer.findChildElementById(isHeading ? HEADING_ICON_ID : TYPE_ICON_ID);
        this.iconContainer = iconContainer;
    }

    /**
     * For rendering only.
     */
    public WorkItemIconContainer(@NotNull HtmlLink iconUrl) {
        this.iconUrl = iconUrl;
    }

    /**
     * Matches only img nodes whose id is exactly the type icon id. The heading and container
     * checks below follow the same pattern with their own tag and id.
     */
    public static boolean isTypeIcon(@Nullable HtmlNode node) {
        if (node != null && node.is().img()) {
            String id = node.getId();
            if (TYPE_ICON_ID.equals(id)) { // type icon
                return true;
            }
        }
        return false;
    }

    public static boolean isHeadingIcon(@Nullable HtmlNode node) {
        if (node != null && node.is().img()) {
            String id = node.getId();
            if (HEADING_ICON_ID.equals(id)) { // type icon for headings
                return true;
            }
        }
        return false;
    }

    public static boolean isIconContainer(@Nullable HtmlNode node) {
        if (node != null && node.is().span()) {
            String id = node.getId();
            if (ICON_CONTAINER_ID.equals(id)) { // icon container
                return true;
            }
        }
        return false;
    }

    @Override
    public void render(@NotNull final HtmlContentBuilder target, @NotNull final RichTextRenderingContext context) {
        RichTextRenderTarget renderTarget = context.getRenderTarget();
        // Targets that do not show context icons get no output at all.
        if (renderTarget.showContextIcons()) {
            HtmlTagBuilder iconContainer = target.tag().span();
            iconContainer.attributes().className("cydevia-dle-workitem-icon-container");
            HtmlTagBuilder img = iconContainer.append().tag().img();
            img.attributes().src(getUrl());
            // Only in the editor does the container get its id, event canceling and a hidden
            // display. The img also gets its id and event canceling only here.
            if (renderTarget == RichTextRenderTarget.EDITOR) {
                // in the editor the icon container starts out hidden
                iconContainer.attributes().id(ICON_CONTAINER_ID).dleEventCanceling().style("display:none;");
                // Non-Chrome browsers also mark the container as not editable.
                if (!context.getUiContext().browserType().isChrome()) {
                    iconContainer.attributes().contentNotEditable();
                }

                img.attributes().id(TYPE_ICON_ID).dleEventCanceling();
            }
        }
    }

    /**
     * Resets the container to a comparable state. It first rebuilds the inner HTML with only the
     * type icon and the base class, then clears the display style. Finally it removes ids, style,
     * mouse and control-select handlers, and contenteditable from descendant elements.
     */
    public void cleanUpForCompareClientChanges() {
        this.showDecoration(null);
        this.show(true); // removes the style="display: none"
        this.iconContainer.findDescendant(new ModelNodeSelector<HtmlNode>() {

            @Override
            public boolean matches(@NotNull HtmlNode node) {
                if (node.isElement()) {
                    HtmlElement element = node.asElement();
                    element.setId(null);
                    element.setAttribute("style", null);
                    element.setAttribute("onmousedown", null);
                    element.setAttribute("oncontrolselect", null);
                    element.setAttribute("contenteditable", null);
                }
                // Always returning false means nothing ever matches, so the selector is used only
                // for its side effects on the nodes the search visits.
                return false;
            }
        });
    }


    @Nullable
    protected HtmlLink getUrl() {
        // The link is built once and cached. Later calls return the cached link even if the icon's
        // src changes afterwards.
        if (this.iconUrl == null) {
            this.iconUrl = HtmlLinkFactory.fromEncodedUrl(this.getIconUrl());
        }

        return this.iconUrl;
    }

    @NotNull
    public String getIconUrl() {
        // Falls back to the default "type" icon when there is no type icon element or its src is
        // missing.
        String src = (this.typeIcon != null) ? this.typeIcon.getAttribute().src() : null;

        if (src == null) {
            src = DefaultIconProvider.getNonNullDefaultIcon("type");
        }

        return src;
    }

    @Nullable
    public HtmlElement getElement() {
        return this.iconContainer;
    }

    public void show(boolean show) {
        if (this.iconContainer != null) {
            HtmlStyle style = this.iconContainer.getStyle();
            // Showing clears the display value and hiding sets it to NONE. In both cases the style
            // is written back limited to ALLOWED_STYLES.
            if (show) {
                style.getDisplay().clear();
            } else {
                style.getDisplay().setState(Display.NONE);
            }
            style.writeToElement(ALLOWED_STYLES);
        }
    }

    public void showDecoration(@Nullable Decoration decoration) {
        // The markup is built with decoration actions first and the type icon last, so the icon
        // appears after the actions.
        StringBuilder html = new StringBuilder();

        this.renderDecorationActions(html, decoration);
        this.renderIcon(html);

        // Without a container element the built HTML is discarded.
        if (this.iconContainer != null) {
            this.iconContainer.setInnerHtml(html.toString());
            this.updateStyles(decoration);
        }
    }

    private void renderIcon(@NotNull StringBuilder html) {
        if (this.typeIcon != null) {
            // Recreates the img with the current icon URL and the id for heading or normal mode,
            // plus a pointer cursor and a handler that blocks control selection.
            html.append("<img src=\"").append(this.getIconUrl()).append(
                    "\" id=\"")
                    .append(this.isHeading ? HEADING_ICON_ID : TYPE_ICON_ID)
                    .append("\" style=\"cursor: pointer !important;\" oncontrolselect=\"return false;\">");
        }
    }

    private void updateStyles(@Nullable Decoration decoration) {
        // A null decoration restores the plain container class. Any decoration switches the
        // container to the decorations variant.
        if (decoration == null) {
            this.iconContainer.setAttribute("class", "cydevia-dle-workitem-icon-container");
        } else {
            this.iconContainer.setAttribute("class", "cydevia-dle-workitem-icon-container-decorations");
        }
    }

    private void renderDecorationActions(@NotNull StringBuilder html, @Nullable Decoration decoration) {
        if (decoration != null) {
            List<Decoration.Action> actions = decoration.getActions();
            for (Decoration.Action action : actions) {
                this.renderDecorationAction(html, action);
            }
        }
    }

    /**
     * An action with an icon becomes an img. Otherwise it becomes a span holding a shortened text
     * label.
     */
    private void renderDecorationAction(@NotNull StringBuilder html, @NotNull Decoration.Action action) {
        String style = this.getCursorStyle(action);
        boolean icon = action.getIcon() != null;
        String label = null;

        if (icon) {
            html.append("<img id=\"").append(action.getId()).append("\" src=").append("\"").append(action.getIcon());
        } else {
            html.append("<span id=\"").append(action.getId());
            style += "margin-left: 4px; width: 15px; vertical-align: top; padding-top: 1px; text-align: center; display: inline-block; white-space: nowrap;";

            label = action.getLabel();
            if (label != null) {
                int labelLength = label.length();

                // Labels shorter than 3 characters use 12px, longer ones 9px. Labels over 3
                // characters are cut to ".." plus their last character. For example, "12" stays
                // "12" at 12px, "abc" stays "abc" at 9px, and "abcd" becomes "..d" at 9px.
                style += labelLength < 3 ? "font-size: 12px;" : "font-size: 9px;";

                if (labelLength > 3) {
                    label = ".." + label.charAt(labelLength - 1);
                }
            }
        }

        // Closes the id attribute (or the src value for images) opened above, then adds class,
        // style and the escaped tooltip as title.
        html.append("\" class=\"").append(action.getClassName()).append("\" ").append("style=\"").append(style);
        html.append("\" title=\"").append(HtmlUtils.escapeForAttributeFast(action.getTooltip())).append("\">");

        // Only spans need a text body and a closing tag. The label is padded with a space on each
        // side.
        if (!icon) {
            if (label != null) {
                html.append(" ").append(label).append(" ");
            }

            html.append("</span>");
        }
    }

    @NotNull
    private String getCursorStyle(@NotNull Decoration.Action action) {
        // A disabled action shows not-allowed even if it has a click handler. An action that is
        // neither disabled nor clickable gets no cursor style.
        if (action.isDisabled()) {
            return "cursor: not-allowed !important;";
        } else if (action.getClickHandler() != null) {
            return "cursor: pointer !important;";
        } else {
            return "";
        }
    }

}
