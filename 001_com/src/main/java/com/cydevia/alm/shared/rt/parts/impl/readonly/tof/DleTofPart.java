/*
 * Renders a read-only placeholder for a table of figures, found as a div whose id starts with a
 * fixed prefix. Both render overloads lead to one private render that reads the data-sequence
 * attribute, registers it with the context's caption id generator and writes a div carrying the
 * sequence and id. For targets other than SAVE and PDF it also marks the div non-editable and adds
 * an icon and a localized message naming the sequence. Pasting into an RPE context empties the
 * element's inner HTML.
 */
package com.cydevia.alm.shared.rt.parts.impl.readonly.tof;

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
import com.cydevia.alm.shared.rpe.RpeEventContext;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;
import com.cydevia.alm.shared.rt.clipboard.RichTextPasteContext;
import com.cydevia.alm.shared.rt.parts.PartIdGenerator;
import com.cydevia.alm.shared.rt.parts.impl.readonly.ReadOnlyContextMenuBase;
import com.cydevia.alm.shared.rt.parts.impl.readonly.ReadOnlyPart;
import com.cydevia.alm.shared.util.HtmlUtils;
import com.cydevia.alm.shared.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DleTofPart extends ReadOnlyPart {
    
    public static final String TOF_PART_ICON = "cydevia-dle-tof-icon";
    
    /**
     * is() checks ids against this prefix to recognize the part.
     */
    public static final String ID_PREFIX = "cydevia_wiki macro name=tof";
    /**
     * Holds the sequence name; an element without it renders nothing and registers nothing.
     */
    public static final String ATTR_SEQUENCE = "data-sequence";
    public static final String TOF_CLASS = "cydevia-dle-tof";
    
    /**
     * True only for a div element whose id starts with ID_PREFIX; a non-div with the same id
     * returns false.
     */
    public static boolean is(@NotNull HtmlNode target) {
        if (target.is().div() && target.getId().startsWith(ID_PREFIX)) {
            return true;
        } else {
            return false; 
        }
    }

    public DleTofPart(@NotNull HtmlElement element, @NotNull PartIdGenerator idGenerator) {
        super(element, idGenerator);
    }

    @Override
    public void render(@NotNull HtmlContentBuilder builder, @NotNull RichTextRenderingContext context, int column) {
        // Returning here writes nothing and also skips registering the sequence with the caption
        // id generator.
        if (context.getRenderTarget() == RichTextRenderTarget.PDF_EXPORT) {
            return;
        }
        render(builder.tag(), context); 
    }

    @Override
    public void render(@NotNull HtmlBuilder builder, @NotNull RichTextRenderingContext context, int column) {
        // This overload has no PDF-export check, so for PDF targets the inner render still
        // registers the sequence and writes the bare div.
        render(builder.append(), context);
    }
    
    private void render(@NotNull HtmlTagSelector<HtmlTagBuilder> builder, @NotNull RichTextRenderingContext context) {
        String sequence = element.getAttribute().byName(ATTR_SEQUENCE);
        // A missing sequence attribute ends rendering before registration, so no div is written
        // for this element.
        if (sequence == null) {
            return;
        }
        // Registration runs for every target that reaches this point, SAVE and PDF targets
        // included.
        context.getCaptionIdGenerator().addTofSeq(sequence);
        HtmlTagBuilder div = builder.div();
        div.attributes().byName(ATTR_SEQUENCE, sequence);
        div.attributes().id(element.getId());
        // For SAVE and any PDF target only the bare div with sequence and id is written, so the
        // icon and message markup never reach saved or PDF output.
        if (context.getRenderTarget() != RichTextRenderTarget.SAVE && !context.getRenderTarget().isPdf()) {
            div.attributes().className(TOF_CLASS).contentNotEditable();
            renderIcon(div.append().tag(), context);
            renderMessage(div.append().tag(), context, sequence);
        }
        // Closes the div after the icon and message children have been appended.
        div.finished();
    }
    
    private void renderMessage(@NotNull HtmlTagSelector<HtmlTagBuilder> tagSelector,
                               @NotNull RichTextRenderingContext context, @NotNull String sequence) {
        HtmlTagBuilder infoBox = tagSelector.div();
        infoBox.attributes().className("infomessage").style("width:auto").contentNotEditable();
        // The sequence is escaped before it is placed into the localized text, because the result
        // is appended as raw HTML.
        infoBox.append().html(context.getUiContext().localization().getString(
                "richtext.tofblock.tableOfFiguresWillAppearInDocument", new String[] { HtmlUtils.escapeForAttributeFast(sequence) }));
        infoBox.finished();
    }
    
    protected void renderIcon(@NotNull HtmlTagSelector<HtmlTagBuilder> tagSelector,
                              @NotNull RichTextRenderingContext context) {
        // The icon is written only for targets that report showContextIcons.
        if (context.getRenderTarget().showContextIcons()) {
            HtmlTagBuilder image = tagSelector.img();
            image.attributes().id("cydevia_type_icon")
                 .className(TOF_PART_ICON)
                 .src(getImageUrl())
                 .title(context.getUiContext().localization().getString("richtext.toolbar.insert.TableOfFigures.label"));
            image.finished();
        }
    }
    
    @NotNull
    private HtmlLink getImageUrl(){
        String relativeUrl = "/cydevia/ria/images/control/toc.png";
        // notNull asserts that the factory returned a link for this fixed relative URL.
        return ObjectUtils.notNull(HtmlLinkFactory.fromEncodedRelativeUrl(relativeUrl));
    }

    @Override
    public void generateNewId(@Nullable PartIdGenerator idGenerator) {
        // An explicit generator takes precedence; otherwise the one given at construction is used.
        PartIdGenerator partIdGenerator = (idGenerator != null) ? idGenerator : this.idGenerator;
        // The new id is derived from the current id by generateNewMacroId.
        element.setId(partIdGenerator.generateNewMacroId(element.getId()));
    }
    /**
     * Clears the content when pasted in an RPE context.
     */
    @Override
    public <C extends CommonEventContextWithParts> boolean processForPasting(@NotNull RichTextPasteContext<C> pasteContext) {
        // In an RPE paste the inner HTML is cleared and false is returned; in any other context
        // the element is left as is and true is returned.
        if (pasteContext.getEventContext() instanceof RpeEventContext) {
                element.setInnerHtml("");
                return false;
        }
        return true;
    }
    
    @Override
    protected void createContextMenu(@NotNull ContextMenuBuilder builder) {
        // Uses the generic read-only context menu with no TOF-specific entries.
        new ReadOnlyContextMenuBase<>(builder, this).create();
    }

}
