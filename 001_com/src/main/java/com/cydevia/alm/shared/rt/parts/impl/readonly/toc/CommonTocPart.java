/*
 * Base class for a table-of-contents part whose element always carries the fixed id ID_PREFIX,
 * which the static helpers use to find it in a document. For PDF export it emits a pd4ml:toc tag
 * instead of entries, and for SAVE only an empty div with that id. Other targets get an icon and
 * the entries once setTocTree has supplied a tree. Entries are built recursively: level-1 headings
 * are not listed and their children keep the current indent, while levels 2 to 6 each become a div
 * indented 20px per depth. The id never changes, and pasting returns false.
 */
package com.cydevia.alm.shared.rt.parts.impl.readonly.toc;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.html.HtmlAttributesBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagSelector;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.shared.api.utils.html.impl.HtmlBuilder;
import com.cydevia.alm.shared.api.utils.links.HtmlLink;
import com.cydevia.alm.shared.api.utils.links.HtmlLinkFactory;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;
import com.cydevia.alm.shared.rt.clipboard.RichTextPasteContext;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;
import com.cydevia.alm.shared.rt.parts.PartIdGenerator;
import com.cydevia.alm.shared.rt.parts.impl.readonly.ReadOnlyPart;
import com.cydevia.alm.shared.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class CommonTocPart extends ReadOnlyPart {
    public static final String TOC_CLASS = "cydevia-dle-toc";
    public static final String TOC_PDF_COMPARE_CLASS = "cydevia-dle-toc-pdf-compare";
    public static final String ID_PREFIX = "cydevia_wiki macro name=toc";
    public static final String TOC_LINK_CLASS = "cydevia-dle-toc-link";
    public static final String TOC_LINK_ID = "cydevia-dle-toc-linkId";
    /**
     * Null until setTocTree is called; while it is null, render emits only the bare div.
     */
    protected TocTree tocTree;

    public static boolean isTocExists(@NotNull CommonEventContextWithParts context) {
        return context.isElementExists(ID_PREFIX);
    }

    public static boolean isTocPartContainer(@NotNull HtmlNode target) {
        return ID_PREFIX.equals(target.getId());
    }

    public static boolean isTocLink(@NotNull HtmlNode target) {
        return TOC_LINK_ID.equals(target.getId());
    }

    @Nullable
    public static CommonTocPart findTocPart(@NotNull CommonEventContextWithParts context) {
        // Returns null both when no part has that id and when the part found is not a
        // CommonTocPart.
        CommonRichTextPart result = context.getPartForElementId(ID_PREFIX);
        if (result instanceof CommonTocPart) {
            return (CommonTocPart) result;
        } else {
            return null;
        }
    }

    public CommonTocPart(@NotNull HtmlElement element, @NotNull PartIdGenerator idGenerator) {
        super(element, idGenerator);
    }

    /**
     * The static lookups above depend on the element id staying ID_PREFIX.
     */
    @Override
    public void generateNewId(@Nullable PartIdGenerator idGenerator) {
        // the TOC keeps its fixed id
    }

    @Override
    public void render(@NotNull HtmlContentBuilder builder, @NotNull RichTextRenderingContext context, int index) {
        RichTextRenderTarget renderTarget = context.getRenderTarget();
        // PDF export skips the tree and leaves the table of contents to the pd4ml:toc tag, which
        // is emitted as raw HTML.
        if (renderTarget == RichTextRenderTarget.PDF_EXPORT) {
            renderForPdf(builder);
        } else {
            render(builder.tag(), context, index);
        }
    }

    @Override
    public void render(@NotNull HtmlBuilder builder, @NotNull RichTextRenderingContext context, int index) {
        RichTextRenderTarget renderTarget = context.getRenderTarget();
        if (renderTarget == RichTextRenderTarget.PDF_EXPORT) {
            // This path needs a fragment that is closed explicitly, because the builder has no
            // enclosing tag to close.
            HtmlFragmentBuilder fragment = builder.appendFragment();
            renderForPdf(fragment);
            fragment.finished();
        } else {
            render(builder.append(), context, index);
        }
    }

    private void render(@NotNull HtmlTagSelector<HtmlTagBuilder> tagSelector, @NotNull RichTextRenderingContext context, int index) {
        RichTextRenderTarget renderTarget = context.getRenderTarget();

        HtmlTagBuilder div = tagSelector.div();
        div.attributes().id(element.getId());

        if (renderTarget == RichTextRenderTarget.EDITOR) {
            div.attributes().lastKnownIndex(index);
            // In the editor the TOC is marked not editable, except in Firefox or IE, where
            // shouldBeWithEditableContent returns true.
            if (!shouldBeWithEditableContent(context.getUiContext())) {
                div.attributes().contentNotEditable();
            }
        }

        // Saved HTML keeps only the placeholder div with its id, so the entries are rebuilt from
        // the tree on each render and never stored.
        if (renderTarget == RichTextRenderTarget.SAVE) {
            //render nothing to save version
        } else if (tocTree != null) {
            specifyContainerAttributes(renderTarget, div);
            renderIcon(div.append().tag(), context);
            renderContent(div.append().tag(), context);
        }

        div.finished();
    }

    private void renderForPdf(@NotNull HtmlContentBuilder builder) {
        builder.html("<pd4ml:toc numlen=\"4\"><br/>");
    }

    protected boolean shouldBeWithEditableContent(@NotNull UiContext context) {
        return context.browserType().isFF() || context.browserType().isIE();
    }

    private void specifyContainerAttributes(@NotNull RichTextRenderTarget renderTarget, @NotNull HtmlTagBuilder parentDiv) {
        // COMPARE_PDF_EXPORT gets its own class; every other target uses TOC_CLASS.
        String tocClass = renderTarget == RichTextRenderTarget.COMPARE_PDF_EXPORT ? TOC_PDF_COMPARE_CLASS : TOC_CLASS;
        parentDiv.attributes().className(tocClass);
    }

    protected void renderContent(@NotNull HtmlTagSelector<HtmlTagBuilder> tagSelector, RichTextRenderingContext context) {
        boolean thereAreEntries = false;
        // When resolvable content is skipped, or the walk emits nothing, a single localized "no
        // entries" div is shown instead.
        if (!context.skipResolvableContent()) {
            thereAreEntries = renderContent(tagSelector, context, tocTree.getRootNodes(), 0);
        }
        if (!thereAreEntries) {
            HtmlTagBuilder div = tagSelector.div();
            div.append().text(context.getUiContext().localization().getString("richtext.noTocEntriesFound"));
            div.finished();
        }
    }

    /**
     * Example: roots [H1 A [H2 B [H3 C]], H2 D]. A is not listed, B is listed at depth 0 (no
     * padding, bold), C at depth 1 (20px, italic), and D at depth 0. Non-heading nodes and
     * headings above level 6 are skipped together with their subtrees. A heading with a null title
     * is not listed, but its children are still walked at depth + 1. The result is true only if
     * some entry was emitted.
     */
    private boolean renderContent(@NotNull HtmlTagSelector<HtmlTagBuilder> tagSelector, @NotNull RichTextRenderingContext context,
            @NotNull StrictList<TocNode<? extends TocNode>> nodes, int level) {
        boolean thereAreEntries = false;
        for (TocNode<? extends TocNode> node : nodes) {
            if (!node.isHeading()) {
                continue;
            }

            if (node.level == 1) {
                // children of a top-level heading keep the current indent
                thereAreEntries |= renderContent(tagSelector, context, node.getChildren(), level);
            } else if (node.level <= 6) {
                String titleAndOutline = node.getTitleAndOutline();
                if (titleAndOutline != null) {
                    thereAreEntries = true;
                    HtmlTagBuilder div = tagSelector.div();
                    div.attributes().style("padding-left:" + (level * 20) + "px;");
                    HtmlTagBuilder item;
                    // PDF targets get a plain span with no link; other targets get an anchor to
                    // the heading.
                    if (context.getRenderTarget().isPdf()) {
                        item =  div.append().tag().span();
                    } else {
                        item =  div.append().tag().a();
                        setAnchorAttributes(item, node, context);
                    }
                    item.attributes().style(getAnchorStyle(level, node));
                    item.append().text(titleAndOutline);
                    div.finished();
                }

                thereAreEntries |= renderContent(tagSelector, context, node.getChildren(), level + 1);
            }
        }

        return thereAreEntries;
    }

    private void setAnchorAttributes(@NotNull HtmlTagBuilder a, @NotNull TocNode<? extends TocNode> node, @NotNull RichTextRenderingContext context) {
        HtmlAttributesBuilder attributes = a.attributes().href(context.getLinkBuilder().selection(node.getIdForLinkTarget()));
        attributes.className(TOC_LINK_CLASS);
        // Print output opens links in a new window; every other target navigates the top frame.
        if (context.getRenderTarget().isPrint()) {
            attributes.target("_blank");
        } else {
            attributes.target("_top");
        }

        // In the editor and RP_VIEW the link gets TOC_LINK_ID, so isTocLink can recognize it, and
        // its name is the heading's part id.
        if ((context.getRenderTarget() == RichTextRenderTarget.EDITOR) || (context.getRenderTarget() == RichTextRenderTarget.RP_VIEW)) {
            a.attributes().id(TOC_LINK_ID).name(node.getPartId());
        }

        if (context.getRenderTarget() == RichTextRenderTarget.EDITOR) {
            // In the editor the click handler stops the browser's navigation and calls the body's
            // onclick, inside a try block so that errors are ignored.
            a.attributes().onClick("try{event.stopPropagation();event.preventDefault();body.onclick();return false;}catch(e){}");
        }
    }

    @Nullable
    private String getAnchorStyle(int level, @NotNull TocNode<? extends TocNode> structureNode) {
        // Depth 0 is bold and depth 1 italic; deeper entries get no style and the method returns
        // null.
        if (structureNode.isHeading()) {
            if (level == 0) {
                return "font-weight:bold;";
            } else if (level == 1) {
                return "font-style:italic;";
            }
        }

        return null;
    }

    public void setTocTree(@NotNull TocTree tree) {
        tocTree = tree;
    }

    protected void renderIcon(@NotNull HtmlTagSelector<HtmlTagBuilder> tagSelector, @NotNull RichTextRenderingContext context) {
        if (context.getRenderTarget().showContextIcons()) {
            // The icon uses the same id string as WikiBlockPart.ICON_ID, so WikiBlockPart.isIcon
            // also matches it.
            HtmlTagBuilder image = tagSelector.img();
            image.attributes().id("cydevia_type_icon").className("cydevia-dle-toc-icon").src(getImageUrl())
                    .title(context.getUiContext().localization().getString("richtext.toolbar.insert.tableOfContents.label"));
            image.finished();
        }
    }

    @NotNull
    private HtmlLink getImageUrl() {
        return ObjectUtils.notNull(HtmlLinkFactory.fromEncodedRelativeUrl("/cydevia/ria/images/control/toc.png"));
    }

    @Override
    public boolean processForPasting(@NotNull RichTextPasteContext pasteContext) {
        return false;
    }
}
