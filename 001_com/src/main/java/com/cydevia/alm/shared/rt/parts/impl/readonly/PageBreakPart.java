/*
 * Renders a page break part in a way that depends on the render target. PDF targets get a raw
 * page-break markup tag. All other targets get a non-editable div with the element's ID. The div
 * gets a CSS class and possibly an icon in targets that are neither save nor print. Print targets
 * instead get a page-break-before style. Both public render overloads check for PDF first and
 * otherwise share one private div render. New IDs are derived from the current ID through the
 * generator's macro-ID method. The context menu is the shared read-only menu.
 */
package com.cydevia.alm.shared.rt.parts.impl.readonly;

import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagSelector;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.shared.api.utils.html.impl.HtmlBuilder;
import com.cydevia.alm.shared.api.utils.links.HtmlLink;
import com.cydevia.alm.shared.api.utils.links.HtmlLinkFactory;
import com.cydevia.alm.shared.dle.parts.impl.ContextMenuBuilder;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;
import com.cydevia.alm.shared.rt.clipboard.RichTextPasteContext;
import com.cydevia.alm.shared.rt.parts.PartIdGenerator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Represents the page break in document.
 * This is a <b>read only</b> part of the editor.
 */
public class PageBreakPart extends ReadOnlyPart {

    public static final String ID_PREFIX = "cydevia_wiki macro name=page_break";

    /**
     * Built once and shared by all instances, and used as the img src in renderIcon.
     */
    private static final HtmlLink ICON_URL = HtmlLinkFactory.fromEncodedRelativeUrl("/cydevia/ria/images/control/page_break.png");

    /** Context menu is created for the page breaks |*/
    public PageBreakPart(@NotNull HtmlElement element, @NotNull PartIdGenerator idGenerator) {
        super(element, idGenerator);
    }

    /** {@inheritDoc} */
    @Override
    public void render(@NotNull HtmlContentBuilder builder, @NotNull RichTextRenderingContext context, int index) {
        RichTextRenderTarget target = context.getRenderTarget();
        // PDF output skips the div, so no ID, index, class or icon is written for it.
        if (target.isPdf()) {
            renderForPdf(builder);
        } else {
            render(builder.tag(), context, index);
        }
    }

    private void renderForPdf(HtmlContentBuilder builder) {
        // Written as raw markup rather than through the tag builder.
        builder.html("<pd4ml:page.break>");
    }

    /** {@inheritDoc} */
    @Override
    public void render(@NotNull HtmlBuilder builder, @NotNull RichTextRenderingContext context, int index) {
        RichTextRenderTarget target = context.getRenderTarget();
        if (target.isPdf()) {
            // The raw markup goes into an appended fragment, which is finished right after it is
            // written.
            HtmlFragmentBuilder fragment = builder.appendFragment();
            renderForPdf(fragment);
            fragment.finished();
        } else {
            render(builder.append(), context, index);
        }
    }

    private void render(@NotNull HtmlTagSelector<HtmlTagBuilder> tagSelector, @NotNull RichTextRenderingContext context, int index) {
        // This class does not override cleanUp, and the inherited one is empty, so the element's
        // ID is written as it stands.
        cleanUp();

        RichTextRenderTarget target = context.getRenderTarget();

        HtmlTagBuilder tag = tagSelector.div();
        tag.attributes()
                .id(element.getId())
                .contentNotEditable();

        // As in the other readonly parts, the last known index is only added for the editor
        // target.
        if (context.getRenderTarget() == RichTextRenderTarget.EDITOR) {
            tag.attributes().lastKnownIndex(index);
        }

        // Example: a SAVE target gets a div with only the ID and the non-editable flag. A print
        // target skips the class and icon and gets the style below. Any other non-PDF target gets
        // the class, plus the icon when the target allows it.
        if (target != RichTextRenderTarget.SAVE && !target.isPrint()) {
            tag.attributes()
            .className("cydevia-dle-pageBreak");
            renderIcon(tag.append(), context);
        }

        // Print output forces the page break before this div through CSS.
        if (target.isPrint()) {
            tag.attributes().style("page-break-before:always;");
        }

        tag.finished();
    }

    private void renderIcon(@NotNull HtmlContentBuilder builder, @NotNull RichTextRenderingContext context) {
        RichTextRenderTarget target = context.getRenderTarget();
        // When the target hides context icons, the div keeps its class but has no child image.
        if (target.showContextIcons()) {
            HtmlTagBuilder iconTag = builder.tag().img();
            iconTag.attributes()
                    .id("cydevia_type_icon")
                    .className("cydevia-dle-wiki-block-icon")
                    .src(ICON_URL)
                    .title(builder.context().localization().getString("richtext.sidebar.contentInfo.tooltip.pageBreak"))
                    .contentNotEditable();
        }
    }

    @Override
    public final String toString() {
        return "Page Break: " + getId();
    }

    /** @returns <code>true</code> as the part can be inserted/pasted in some cases */
    @Override
    public boolean processForPasting(@NotNull RichTextPasteContext pasteContext) {
        // Null makes generateNewId use this part's own generator.
        generateNewId(null);
        return true;
    }

    @Override
    protected void createContextMenu(@NotNull ContextMenuBuilder builder) {
        // Uses the shared read-only menu with delete and insert-paragraph items.
        new ReadOnlyContextMenuBase<>(builder, this).create();
    }

    @Override
    public void generateNewId(@Nullable PartIdGenerator idGenerator) {
        // A supplied generator takes precedence over the one given at construction.
        PartIdGenerator partIdGenerator = idGenerator != null ? idGenerator : this.idGenerator;
        // The new ID is derived from the current ID, unlike the horizontal ruler, which generates
        // an ID from nothing.
        element.setId(partIdGenerator.generateNewMacroId(getId()));
    }

}
