/*
 * Models a read-only wiki block whose element holds the block's source in a pre child and its
 * rendered output in a content div child, and writes the block out differently for each render
 * target. Both public render overloads lead into one private render, which emits the wrapper div,
 * then the icon, the content and, for save or editor output, the source. getContentElement and
 * getSourceElement find or create those two children and move them directly under the part's
 * element, with content kept before source. setSource and processForPasting replace the shown
 * content with a localized notice, and merge copies only the source text and the stored height
 * from the client part.
 */
package com.cydevia.alm.shared.rt.parts.impl.readonly;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagSelector;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.shared.api.utils.html.impl.HtmlBuilder;
import com.cydevia.alm.shared.api.utils.links.HtmlLink;
import com.cydevia.alm.shared.api.utils.links.HtmlLinkFactory;
import com.cydevia.alm.shared.dle.parts.impl.ContextMenuBuilder;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.HtmlNodeSelectorTagAndId;
import com.cydevia.alm.shared.html.HtmlTag;
import com.cydevia.alm.shared.html.ModelNodeSelector;
import com.cydevia.alm.shared.html.impl.InternalHtmlElement;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.RichTextMergeContext;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;
import com.cydevia.alm.shared.rt.clipboard.RichTextPasteContext;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;
import com.cydevia.alm.shared.rt.parts.PartIdGenerator;
import com.cydevia.alm.shared.util.HtmlUtils;
import com.cydevia.alm.shared.util.StringUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WikiBlockPart extends ReadOnlyPart {

    public static final String ID_PREFIX = "cydevia_editor_html_block";
    public static final String ICON_ID = "cydevia_type_icon";
    private static final HtmlLink ICON_URL = HtmlLinkFactory.fromEncodedRelativeUrl("/cydevia/ria/images/RTF/UI_html-block.png");
    public static final String CONTENT_ID = "cydevia_editor_html_block_content";
    public static final String SOURCE_ID = "cydevia_editor_html_block_source";
    private static final String SOURCE_CLASS = "cydevia-dle-wiki-block-source";
    private static final String HEIGHT_ATTRIBUTE = "data-height";
    /**
     * When set, renderContent uses this HTML instead of the content element's inner HTML, but only
     * for targets other than SAVE and EDITOR.
     */
    private String renderedContentHtml;

    public WikiBlockPart(@NotNull HtmlElement element, @NotNull PartIdGenerator idGenerator) {
        super(element, idGenerator);
    }

    @Override
    public void render(@NotNull HtmlContentBuilder builder, @NotNull RichTextRenderingContext context, int index) {
        render(builder.tag(), context, index);
    }

    @Override
    public void render(@NotNull HtmlBuilder builder, @NotNull RichTextRenderingContext context, int index) {
        render(builder.append(), context, index);
    }

    private void render(@NotNull HtmlTagSelector<HtmlTagBuilder> tagSelector, @NotNull RichTextRenderingContext context, int index) {
        cleanUp();

        HtmlTagBuilder tag = tagSelector.div();
        tag.attributes().id(this.element.getId()).className("cydevia-dle-wiki-block");

        RichTextRenderTarget target = context.getRenderTarget();

        // Trimmed data-height value, or null when the attribute is absent or blank.
        String height = getHeightFromElement();

        // The height is emitted differently per target: in the editor a data-height of "250"
        // becomes the inline style "height:250px;", while for SAVE it stays a data-height
        // attribute so it is kept in stored HTML; other targets get no height.
        if (target == RichTextRenderTarget.EDITOR) {
            tag.attributes().lastKnownIndex(index);

            if (height != null) {
                tag.attributes().style("height:" + height + "px;");
            }
        } else if (target == RichTextRenderTarget.SAVE) {
            if (height != null) {
                tag.attributes().byName(HEIGHT_ATTRIBUTE, height);
            }
        }

        HtmlContentBuilder contentBuilder = tag.append();
        renderIcon(contentBuilder, context);
        renderContent(contentBuilder, context);
        // Only saved and editor output carry the source pre; the other targets show only the
        // rendered content.
        if (target == RichTextRenderTarget.SAVE || target == RichTextRenderTarget.EDITOR) {
            renderSource(contentBuilder);
        }

        tag.finished();
    }

    @Nullable
    private String getHeightFromElement() {
        return StringUtils.getNullOrNotEmptyTrimmed(this.element.getAttribute().byName(HEIGHT_ATTRIBUTE));
    }

    /**
     * Clears the inline height first so that the measured offset height is the content's natural
     * height. Only heights above 100 are stored: 240 sets data-height to "240" and returns true,
     * while 80 leaves the attribute unchanged and returns false.
     */
    public boolean handleXWikiAjaxCallsFinished() {
        this.element.getStyle().getHeight().clear();
        // The offset height is only available through InternalHtmlElement, so this cast requires
        // the element to be of that type.
        int height = ((InternalHtmlElement) this.element).getOffsetHeight();

        if (height > 100) {
            this.element.setAttribute(HEIGHT_ATTRIBUTE, "" + height);
            return true;
        }

        return false;
    }

    private void renderIcon(@NotNull HtmlContentBuilder builder, @NotNull RichTextRenderingContext context) {
        if (context.getRenderTarget().showContextIcons()) {
            HtmlTagBuilder im = builder.tag().img();
            im.attributes().id(ICON_ID).className("cydevia-dle-wiki-block-icon").src(ICON_URL)
                    .title(builder.context().localization().getString("richtext.sidebar.contentInfo.tooltip.wikiContent"))
                    .contentNotEditable();
        }
    }

    private void renderContent(@NotNull HtmlContentBuilder builder, @NotNull RichTextRenderingContext context) {
        HtmlTagBuilder tag = builder.tag().div();
        // The content div is always emitted, so the block keeps its structure, but it stays empty
        // for SAVE and EDITOR, so rendered output is neither stored nor shown in the editor.
        tag.attributes().id(CONTENT_ID).contentNotEditable();

        if (context.getRenderTarget() == RichTextRenderTarget.SAVE) {
            return;
        }

        if (context.getRenderTarget() == RichTextRenderTarget.EDITOR) {
            return;
        }

        if (this.renderedContentHtml != null) {
            HtmlContentBuilder contentBuilder = tag.append();
            contentBuilder.html(this.renderedContentHtml);
        } else {
            HtmlElement contentElement = getContentElement();
            tag.append().html(contentElement.getInnerHtml());
        }
    }

    /**
     * Affects only later rendering; inlineRenderedContent instead writes the HTML into the element
     * tree itself.
     */
    public void setRenderedContentHtml(@NotNull String renderedContentHtml) {
        this.renderedContentHtml = renderedContentHtml;
    }

    public void inlineRenderedContent(@NotNull String renderedContent) {
        HtmlElement contentElement = getContentElement();
        contentElement.setInnerHtml(renderedContent);
    }

    @NotNull
    private HtmlElement getContentElement() {
        // Looks up the first div descendant with CONTENT_ID, creates it if it is missing, and
        // moves it back under the part's element if it is nested deeper. Inserting it before the
        // source element keeps content ahead of source, and that call may itself create the source
        // element.
        HtmlElement contentElement = (HtmlElement) this.element.findDescendant(
                new HtmlNodeSelectorTagAndId(HtmlTag.div, CONTENT_ID));

        if (contentElement == null) {
            contentElement = this.element.createNewElement().div();
            contentElement.setId(CONTENT_ID);
            this.element.insertChildBefore(contentElement, getSourceElement());
        } else if (contentElement.getParent() != this.element) {
            this.element.insertChildBefore(contentElement, getSourceElement());
        }

        return contentElement;
    }

    private void renderSource(@NotNull HtmlContentBuilder builder) {
        HtmlTagBuilder tag = builder.tag().pre();
        tag.attributes().id(SOURCE_ID).className(SOURCE_CLASS).contentNotEditable();

        HtmlElement sourceElement = getSourceElement();
        HtmlContentBuilder contentBuilder = tag.append();
        contentBuilder.html(sourceElement.getInnerHtml());
    }

    @NotNull
    private HtmlElement getSourceElement() {
        // Same find, create or move logic as getContentElement, but the source pre is appended as
        // the last child.
        HtmlElement sourceElement = (HtmlElement) this.element.findDescendant(
                new HtmlNodeSelectorTagAndId(HtmlTag.pre, SOURCE_ID));

        if (sourceElement == null) {
            sourceElement = this.element.createNewElement().pre();
            sourceElement.setId(SOURCE_ID);
            sourceElement.setAttribute("class", SOURCE_CLASS);
            this.element.appendChild(sourceElement);
        } else if (sourceElement.getParent() != this.element) {
            this.element.appendChild(sourceElement);
        }

        return sourceElement;
    }

    @NotNull
    public String getSource() {
        // Returns inner text, so any markup inside the source pre is flattened to text.
        return getSourceElement().getInnerText();
    }

    public void setSource(@NotNull String source, @NotNull UiContext context) {
        HtmlElement sourceElement = getSourceElement();
        // The source is replaced by a single text node, so it is stored as escaped text and not
        // parsed as HTML. The old rendered content no longer matches the new source, so it is
        // swapped for the notice.
        sourceElement.getChildNodes().clear();
        sourceElement.appendChild(sourceElement.createNewTextNode(source));
        replaceContentWithMessage(context);
    }

    private void replaceContentWithMessage(@NotNull UiContext context) {
        HtmlElement contentElement = getContentElement();
        contentElement.setInnerHtml("<div class='infomessage' style='width:auto'>"
                + context.localization().getString("richtext.htmlblock.contentWillBeShownAfterSave")
                + "</div>");
    }

    @Override
    public final void merge(@NotNull RichTextMergeContext context, @NotNull CommonRichTextPart originalPart,
            @NotNull CommonRichTextPart clientPart) {
        // All three parts must share one id and both others must be WikiBlockParts; otherwise an
        // IllegalArgumentException is thrown.
        if (!getId().equals(originalPart.getId()) || !getId().equals(clientPart.getId())) {
            throw new IllegalArgumentException("Ids are different");
        }

        if (!(originalPart instanceof WikiBlockPart) || !(clientPart instanceof WikiBlockPart)) {
            throw new IllegalArgumentException("Invalid type of part");
        }

        WikiBlockPart clientWikiBlockPart = (WikiBlockPart) clientPart;

        // Only the client's source text and height are taken; originalPart is used only for the
        // checks above.
        getSourceElement().setInnerText(clientWikiBlockPart.getSource());
        this.element.setAttribute(HEIGHT_ATTRIBUTE, clientWikiBlockPart.getHeightFromElement());
    }

    @Override
    public void generateNewId(@Nullable PartIdGenerator idGenerator) {
        // Uses the given generator when there is one, otherwise falls back to the part's own.
        if (idGenerator != null) {
            this.element.setId(idGenerator.generateNewPrefixedId(ID_PREFIX));
        } else {
            this.element.setId(this.idGenerator.generateNewPrefixedId(ID_PREFIX));
        }
    }

    @Override
    public final String toString() {
        return "Wiki Block: " + getId();
    }

    @Override
    public void processBeforeCutCopy(boolean cut, @NotNull CommonEventContextWithParts eventContext) {
        HtmlElement sourceElement = getSourceElement();

        // Before cut or copy, drops the element's style, such as the editor's inline height, and
        // the source's class, and removes every script and style node under the element.
        this.element.setStyle(null);
        sourceElement.setAttribute("class", null);

        HtmlUtils.removeAll(this.element, new ModelNodeSelector<HtmlNode>() {
            @Override
            public boolean matches(@NotNull HtmlNode node) {
                return node.is().script() || node.is().style();
            }
        });
    }

    @Override
    public boolean processForPasting(@NotNull RichTextPasteContext pasteContext) {
        generateNewId(null);
        // Restores the class that processBeforeCutCopy removed, and shows the notice because the
        // pasted copy has no rendered content for its new id.
        getSourceElement().setAttribute("class", SOURCE_CLASS);
        replaceContentWithMessage(pasteContext.getEventContext().getUiContext());
        return true;
    }

    /**
     * The icon CommonTocPart renders uses the same id string, so this also matches that icon.
     */
    public static boolean isIcon(@NotNull HtmlNode node) {
        return ICON_ID.equals(node.getId());
    }

    @Override
    protected void createContextMenu(@NotNull ContextMenuBuilder builder) {
        new WikiBlockContextMenu(builder, this).create();
    }
}
