/*
 * Builds the HTML for a link-styled button with a label row and a description row, for screen or
 * PDF output. The constructor fixes the label, description and link. setTooltip, setLabelColor and
 * setDisabled adjust the presentation and must be called before render, which reads those fields
 * as it writes the markup. render nests a span holding the tooltip, an anchor set up by the
 * overridable configureLinkAttributes, a styled div, and a table filled by buildLabel and then
 * buildDescription.
 */
package com.cydevia.alm.server.api.model.rp.widget;

import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetCommonContext;
import com.cydevia.alm.shared.api.utils.html.HtmlAttributesBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.api.utils.links.PortalLink;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.ui.shared.LinearGradientColor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OpenInTableButtonWidgetRenderer {

    /**
     * The label color that setDisabled applies.
     */
    private static final String disabledLabelColor = "gray";

    @NotNull
    private final String buttonLabel;

    @Nullable
    private final PortalLink buttonUrl;

    @Nullable
    private final String buttonDescription;

    /**
     * Set directly or through setDisabled; render writes it as the outer span's title when it is
     * not blank.
     */
    @Nullable
    private String tooltip;

    @Nullable
    private String labelColor;

    /**
     * Set only by setDisabled; render then adds the default-cursor class.
     */
    private boolean useDefaultCursor;

    public OpenInTableButtonWidgetRenderer(@NotNull String buttonLabel, @Nullable String buttonDescription, @Nullable PortalLink buttonUrl) {
        super();
        this.buttonLabel = buttonLabel;
        this.buttonDescription = buttonDescription;
        this.buttonUrl = buttonUrl;
    }

    public void setTooltip(@Nullable String tooltip) {
        this.tooltip = tooltip;
    }

    public void setLabelColor(@Nullable String textColor) {
        this.labelColor = textColor;
    }

    /**
     * Disabling changes only the presentation: a gray label, the reason as tooltip and the default
     * cursor. The anchor, with its href if a URL was given, is still written.
     */
    public void setDisabled(@Nullable String reason) {
        setLabelColor(disabledLabelColor);
        setTooltip(reason);
        this.useDefaultCursor = true;
    }

    public void render(@NotNull RichPageWidgetCommonContext context, @NotNull HtmlFragmentBuilder builder) {
        // The gradient color depends on the browser type and supplies the button, PDF and text
        // styles used below.
        LinearGradientColor color = new LinearGradientColor(context.sharedContext().browserType()); // TODO: check if it is ok with PDF exporter without renderingContext

        HtmlTagBuilder wrap = builder.tag().span();
        HtmlAttributesBuilder wrapAttrs = wrap.attributes().className("cydevia-TestsExecutionButton-link");
        if (!StringUtils.isEmptyTrimmed(tooltip)) {
            wrapAttrs.title(tooltip);
        }

        HtmlTagBuilder link = wrap.append().tag().a();
        configureLinkAttributes(link);

        HtmlTagBuilder button = link.append().tag().div();

        String buttonClassname = "";
        // PDF output uses the PDF class and style and adds a 10px spacer div at the top of the
        // button. Other targets use the screen class and gradient style.
        if(context.target().isPdf()) {
            buttonClassname = buttonClassname + "cydevia-TestsExecutionButton-buttons-pdf";
            button.attributes().style(color.getPdfStyle());
            button.append().tag().div().attributes().style("height: 10px;");
        } else {
            buttonClassname = buttonClassname + "cydevia-TestsExecutionButton-buttons";
            button.attributes().style(color.getStyle());
        }
        
        // The extra class is appended after a space so both names survive, giving
        // "cydevia-TestsExecutionButton-buttons
        // cydevia-TestsExecutionButton-buttons-defaultCursor".
        if (useDefaultCursor) {
            buttonClassname += " cydevia-TestsExecutionButton-buttons-defaultCursor";
        }
        button.attributes().className(buttonClassname);
        
        buildContent(color, button);
    }

    protected void configureLinkAttributes(@NotNull HtmlTagBuilder link) {
        // Links open in the top-level browsing context; a subclass overriding this method replaces
        // both the target and the href handling.
        link.attributes().target("_top");
        if (buttonUrl != null) {
            link.attributes().href(buttonUrl);
        }
    }

    private void buildContent(@NotNull LinearGradientColor color, @NotNull HtmlTagBuilder button) {
        HtmlTagBuilder content = button.append().tag().table();
        content.attributes().className("cydevia-TestsExecutionButton-buttons-content");
        // The label is built first so its row comes before the description row.
        buildLabel(content);
        buildDescription(color, content);
    }

    private void buildDescription(@NotNull LinearGradientColor color, @NotNull HtmlTagBuilder content) {
        HtmlTagBuilder descriptionCell = content.append().tag().tr().append().tag().td();
        descriptionCell.attributes().style(color.getTextStyle());
        descriptionCell.attributes().className("cydevia-TestsExecutionButton-sumText");
        // The description row is always written; a null description becomes empty text.
        descriptionCell.append().text(buttonDescription == null ? "" : buttonDescription);
    }

    private void buildLabel(@NotNull HtmlTagBuilder content) {
        HtmlTagBuilder labelCell = content.append().tag().tr().append().tag().td();
        String labelClass = "cydevia-TestsExecutionButton-buttons-content-labelCell";
        // Only a null description adds the noSumText class; an empty string still counts as a
        // description here.
        if (buttonDescription == null) {
            labelClass += " cydevia-TestsExecutionButton-buttons-content-labelCell-noSumText";
        }
        labelCell.attributes().className(labelClass);
        HtmlTagBuilder label = labelCell.append().tag().div();
        label.attributes().className("cydevia-TestsExecutionButton-labelTextNew");
        if (labelColor != null) {
            // For example, after setDisabled the label gets the inline style "color:gray;".
            label.attributes().style(String.format("color:%s;", labelColor));
        }
        label.append().text(buttonLabel);
    }
}
