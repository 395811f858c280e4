/*
 * Represents one heading of a document editor as an HTML element (h1 to h6, or a div whose class
 * is "heading-N") linked to a work item through an id handler. Rendering writes the heading tag
 * and an optional icon container. Outside save output it also writes an outline-number fields
 * block and the title text from the field renderer held in the rendering context. For a new part
 * outside save, a placeholder renderer is swapped in for the duration of render and the original
 * is restored afterwards. Editing operations call cleanUp first, which puts the icon container at
 * child 0 and the fields block at child 1, reduces the title to a single text node and drops
 * unknown top-level elements. Merging, selection, key handling, type icons and find-and-replace go
 * to helper objects that are built fresh on each call around this part.
 */
package com.cydevia.alm.shared.dle.parts.impl.workitem;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.model.wi.internal.InternalUpdatableWorkItem;
import com.cydevia.alm.shared.api.model.wi.internal.WorkItemTypeItem;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagSelector;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.shared.api.utils.html.impl.HtmlBuilder;
import com.cydevia.alm.shared.api.utils.links.HtmlLink;
import com.cydevia.alm.shared.api.utils.links.HtmlLinkFactory;
import com.cydevia.alm.shared.dle.document.DlePartIdGenerator;
import com.cydevia.alm.shared.dle.document.WorkItemFieldReference;
import com.cydevia.alm.shared.dle.mediator.ModuleHomeMediatorWrapper;
import com.cydevia.alm.shared.dle.parts.DlePart;
import com.cydevia.alm.shared.dle.parts.TypeIconHelper;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.HtmlNodeSelectorId;
import com.cydevia.alm.shared.html.HtmlNodeSelectorTagAndId;
import com.cydevia.alm.shared.html.HtmlTag;
import com.cydevia.alm.shared.html.HtmlText;
import com.cydevia.alm.shared.html.ModelNodeSelector;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.RichTextMergeContext;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;
import com.cydevia.alm.shared.rt.actions.FormatterFactory;
import com.cydevia.alm.shared.rt.clipboard.DlePasteContext;
import com.cydevia.alm.shared.rt.clipboard.RichTextPasteContext;
import com.cydevia.alm.shared.rt.events.AbstractEvent;
import com.cydevia.alm.shared.rt.nodes.RichTextNode;
import com.cydevia.alm.shared.rt.nodes.impl.InternalRichTextNode;
import com.cydevia.alm.shared.rt.nodes.impl.factory.RichTextNodeFactory;
import com.cydevia.alm.shared.rt.nodes.impl.finalnodes.RichTextImage;
import com.cydevia.alm.shared.rt.parts.CommonHeadingPart;
import com.cydevia.alm.shared.rt.parts.CommonModel;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;
import com.cydevia.alm.shared.rt.parts.EditablePart;
import com.cydevia.alm.shared.rt.parts.FieldRichTextRenderer;
import com.cydevia.alm.shared.rt.parts.fnr.FindAndReplaceHelper;
import com.cydevia.alm.shared.rt.parts.fnr.FindAndReplaceHelperImpl;
import com.cydevia.alm.shared.rt.parts.impl.DocumentWorkItemElementIdHandler;
import com.cydevia.alm.shared.rt.parts.impl.PartKeyDownHandlerBase;
import com.cydevia.alm.shared.rt.parts.impl.SimpleFieldRichTextRenderer;
import com.cydevia.alm.shared.rt.parts.impl.fields.FieldsAtStart;
import com.cydevia.alm.shared.rt.parts.impl.fields.FieldsRendererSimple;
import com.cydevia.alm.shared.rt.parts.impl.fields.WorkItemIconContainer;
import com.cydevia.alm.shared.util.HtmlUtils;
import com.cydevia.alm.shared.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A heading of level 1 counts as the title; isTitle drives whether an outline number is shown and
 * which label toString uses.
 */
public class HeadingPart extends WorkItemOrHeadingPartBase implements CommonHeadingPart {

    /**
     * Used for the rendered img source through ICON_LINK and also returned as-is by getIconUrl.
     */
    public static final String ICON_URL = "/cydevia/ria/images/enums/type_heading.png";
    /**
     * The same prefix builds div class names in createElement and parses them in
     * getHeadingDivLevel, so both sides must agree, e.g. level 3 gives "heading-3".
     */
    public static String headingClassPrefix = "heading-";
    /**
     * Id of the span whose inner HTML setOutlineNumberValue overwrites.
     */
    public static final String outlineSpanId = "cydevia_editor_field=outlineNumber";
    /**
     * Built once from ICON_URL and shared by every icon this class renders.
     */
    private static final HtmlLink ICON_LINK = ObjectUtils.notNull(HtmlLinkFactory.fromEncodedRelativeUrl(ICON_URL));

    /**
     * Created lazily by initFieldsAtStart; stays null for title parts and when outline numbering
     * is off, so every reader checks for null.
     */
    private FieldsAtStart fieldsAtStart;
    /**
     * The live model node this part edits; copyContentFrom replaces it with a clone, which is why
     * it is not final.
     */
    @NotNull
    protected HtmlElement element;
    /**
     * Fixed at construction; when false no fields block is created and getTocLabel adds no number
     * prefix.
     */
    private final boolean isOutlineNumberEnabled;
    @NotNull
    private DlePartIdGenerator idGenerator;

    /**
     * Stores the element without checking its tag; the heading level is derived from that tag each
     * time it is needed.
     */
    public HeadingPart(@NotNull HtmlElement element,
            @NotNull DocumentWorkItemElementIdHandler idHandler,
            @NotNull DlePartIdGenerator idGenerator,
            boolean isOutlineNumberEnabled,
            boolean editable) {
        super(idHandler, editable);
        this.element = element;
        this.idGenerator = idGenerator;
        this.isOutlineNumberEnabled = isOutlineNumberEnabled;
    }

    @Override
    @Nullable
    public String getTocLabel(@NotNull FieldRichTextRenderer fieldRichTextRenderer) {
        // Unresolvable work items get null, meaning no TOC label at all, rather than an empty
        // string.
        if (fieldRichTextRenderer.isUnresolvable(idHandler.getWorkItemReference())) {
            return null;
        }

        String result = "";

        // Only non-title headings whose work item is not new get a number, e.g. outline number 2.1
        // yields "2.1 " in front of the base label.
        if (isOutlineNumberEnabled && !isTitle() && !idHandler.isNew()) {
            result = fieldRichTextRenderer.getWorkItemOutlineNumber(idHandler.getWorkItemReference()) + " ";
        }

        return result + super.getTocLabel(fieldRichTextRenderer);
    }

    /**
     * Keeps the element's own tag, so an h3 renders as h3; any other tag renders as a div classed
     * with the prefix and level, e.g. "heading-4".
     */
    protected HtmlTagBuilder createElement(@NotNull HtmlTagSelector<HtmlTagBuilder> selector) {
        switch (element.getTag()) {
        case h1:
            return selector.h1();
        case h2:
            return selector.h2();
        case h3:
            return selector.h3();
        case h4:
            return selector.h4();
        case h5:
            return selector.h5();
        case h6:
            return selector.h6();
        default:
            HtmlTagBuilder div = selector.div();
            div.attributes().className(headingClassPrefix + getHeadingLevel());
            return div;
        }
    }

    /**
     * 1-6
     */
    @Override
    public int getHeadingLevel() {
        // Tags other than h1 to h6 fall through to the class-based lookup, which yields -1 when
        // the class does not parse.
        switch (element.getTag()) {
        case h1:
            return 1;
        case h2:
            return 2;
        case h3:
            return 3;
        case h4:
            return 4;
        case h5:
            return 5;
        case h6:
            return 6;
        default:
            return getHeadingDivLevel(element);
        }
    }

    /**
     * Does nothing for headings, yet insertElementContentAtCursor still calls it after inserting
     * text.
     */
    @Override
    public void reset() {
    }

    /**
     * @return -1 for not a dle heading node
     */
    public static int getHeadingDivLevel(@NotNull HtmlNode node) {
        // Only divs qualify, and the whole class attribute after the prefix must parse as an
        // integer: "heading-2" gives 2, while "heading-2 extra" or "heading-x" gives -1.
        if (!node.is().div()) {
            return -1;
        }
        String clazz = node.getAttribute().byName("class");
        if (clazz != null && clazz.startsWith(headingClassPrefix)) {
            // A parse failure becomes -1 instead of propagating to the caller.
            try {
                return Integer.parseInt(clazz.substring(headingClassPrefix.length()));
            } catch (Exception e) {
                return -1;
            }
        }
        return -1;
    }

    protected void renderContent(@NotNull HtmlContentBuilder builder,
            @NotNull RichTextRenderingContext context) {
        // Renders nothing without a field renderer; the outline number is written before the title
        // so that it appears in front of it.
        FieldRichTextRenderer fieldRenderer = context.dle().getFieldRenderer();
        if (fieldRenderer != null) {
            renderOutlineNumber(builder, context);
            fieldRenderer.renderTitle(builder, idHandler.getWorkItemReference(), true);
        }
    }

    /**
     * Lazy load
     */
    protected void initFieldsAtStart() {
        // Built at most once; when the earlier checks leave it null (title, or numbering off),
        // those checks simply run again on the next call.
        if (fieldsAtStart != null) {
            return;
        }
        if (isTitle()) {
            return;
        }
        if (isOutlineNumberEnabled) {
            // An existing fields container in the model is reused so its content is kept;
            // otherwise a simple renderer is built around a single outlineNumber field reference.
            HtmlElement fieldsElement = element.findChildElementById("cydevia_editor_fields_container_start");
            if (fieldsElement != null) {
                fieldsAtStart = new FieldsAtStart(fieldsElement);
            } else {
                fieldsAtStart = new FieldsAtStart(new FieldsRendererSimple(new StrictListImpl<>(createOutlineNumberFieldReference()), true));
            }
            fieldsAtStart.setSeparatorIsRequired(false);
        }
    }

    @Override
    public void setOutlineNumberValue(@Nullable String newValue) {
        // Searches all descendants by id and silently does nothing when no such span exists;
        // newValue is passed to setInnerHtml unchanged, including null.
        HtmlElement fieldElement = (HtmlElement) getElement().findDescendant(new HtmlNodeSelectorId(HeadingPart.outlineSpanId));
        if (fieldElement != null) {
            fieldElement.setInnerHtml(newValue);
        }
    }

    /**
     * Used only by the fallback renderer built in initFieldsAtStart.
     */
    private WorkItemFieldReference createOutlineNumberFieldReference() {
        return new WorkItemFieldReference(idHandler.getWorkItemReference(), "outlineNumber");
    }

    @Override
    public boolean isTitle() {
        // True for h1 and for a div classed "heading-1".
        if (getHeadingLevel() == 1) {
            return true;
        }
        return false;
    }

    private void renderOutlineNumber(@NotNull HtmlContentBuilder builder,
            @NotNull RichTextRenderingContext context) {
        // Makes sure the lazily built block exists before rendering it.
        initFieldsAtStart();
        if (fieldsAtStart != null) {
            fieldsAtStart.render(builder, context);
        }
    }

    @Override
    public String toString() {
        return (isTitle() ? "TitlePart: " : "HeadingPart: ") + getId();
    }

    @Nullable
    HtmlNode getNodeBeforeTitleContent() {
        // The fields container wins when present; otherwise the icon container, or null when
        // neither exists.
        initFieldsAtStart();
        if (fieldsAtStart != null && fieldsAtStart.getElement() != null) {
            HtmlElement fieldsElement = fieldsAtStart.getElement();
            if (fieldsElement != null) {
                return fieldsElement;
            }
        }
        return getIconContainerElement();
    }

    protected void moveFieldsAtStartElementToRightPlace() {
        // Moves the fields block to index 1, just after the icon container that
        // moveTypeIconToRightPlace puts at index 0; the two calls in cleanUpContentInWrongPlaces
        // rely on that order.
        HtmlNode fieldsAtStartElement = element.findDescendant(FieldsAtStart.SELECTOR);
        if (fieldsAtStartElement != null) {
            if (fieldsAtStartElement != element.getChild(1)) {
                element.insertChild(1, fieldsAtStartElement);
            }
        }
    }

    @Override
    public void render(@NotNull HtmlBuilder builder,
            @NotNull RichTextRenderingContext context, int index) {
        // Saved so the finally block restores it even if rendering throws, since the context is
        // shared with other parts.
        FieldRichTextRenderer originalRenderer = context.dle().getFieldRenderer();
        try {
            // A new part outside save has no stored work item yet, so a placeholder renderer
            // stands in for its fields.
            boolean isFromTemplate = context.getRenderTarget() != RichTextRenderTarget.SAVE && idHandler.isNew();
            if (isFromTemplate) {
                context.dle().setFieldRenderer(createTemplateWorkItemFieldRenderer());
            }
            if (context.getRenderTarget().isPdf()) {
                builder.appendHtml("<pd4ml:page.break ifSpaceBelowLessThan=\"200\">"); // pagebreak before
            }
            // From here on, the local name element refers to the tag builder, not the part's model
            // field.
            HtmlTagBuilder element = createElement(builder.append());
            // The id from the handler lets the rendered element be mapped back to this part.
            element.attributes().id(idHandler.toString());
            if (context.getRenderTarget() == RichTextRenderTarget.EDITOR) {
                element.attributes().lastKnownIndex(index);
            }
            // Save output keeps only the bare tag with its id: no icon, tooltip or title text.
            if (context.getRenderTarget() != RichTextRenderTarget.SAVE && !context.skipResolvableContent()) {
                renderIconContainer(element.append(), context);
                // Content renders for template parts, with no renderer, or when the work item
                // resolves; a new part short-circuits here even though its placeholder renderer
                // reports every reference as unresolvable. With no renderer at all, renderContent
                // then writes nothing.
                if (isFromTemplate || originalRenderer == null || !originalRenderer.isUnresolvable(idHandler.getWorkItemReference())) {
                    element.attributes().title(getTooltip(context.getUiContext()));
                    renderContent(element.append(), context);
                } else {
                    WorkItemLayouterUnresolved.addUnresolvedMessaage(context, element.append(), idHandler);
                }
            }
            element.finished();
        } finally {
            context.dle().setFieldRenderer(originalRenderer);
        }
    }

    /**
     * The title field shows the part's own inner text and every other field shows "[#]", so an
     * outline number renders as "[#]". Inside this class, element is the part's model field.
     */
    private FieldRichTextRenderer createTemplateWorkItemFieldRenderer() {
        return new SimpleFieldRichTextRenderer() {

            @Override
            public boolean renderField(@NotNull HtmlContentBuilder builder, @NotNull WorkItemFieldReference field) {
                builder.text("title".equals(field.getFieldId()) ? element.getInnerText() : "[#]");
                return true;
            }

            @Override
            public boolean isUnresolvable(@NotNull WorkItemReference workItemReference) {
                return true;
            }
        };
    }

    @Override
    public void cleanUp() {
        // The icon and fields block are moved first so the title-start lookup finds them at fixed
        // positions; unknown elements are stripped last.
        cleanUpContentInWrongPlaces();
        removeFormattingFromTitle();
        removeAllUnknownTopLevelChildren();
    }

    private void removeAllUnknownTopLevelChildren() {
        // Collected first and removed afterwards, so the child list is not changed while it is
        // being iterated; text nodes are never removed here.
        StrictList<HtmlNode> foundlings = new StrictListImpl<>();
        for (HtmlNode node : element.getChildNodes()) {
            if (node.isElement()) {
                boolean isKnown = false;
                for (ModelNodeSelector<HtmlNode> selector : knownTopLevelElementSelectors) {
                    if (selector.matches(node)) {
                        isKnown = true;
                        break;
                    }
                }
                if (!isKnown) {
                    foundlings.add(node);
                }
            }
        }
        for (HtmlNode foundling : foundlings) {
            foundling.removeFromParent();
        }
    }

    private void removeFormattingFromTitle() {
        HtmlNode firstTitleNode = getFirstTitleNode();
        // Anything other than exactly one text node after the prefix nodes gets rebuilt from
        // getTitle, e.g. "<b>Intro</b>" becomes plain text "Intro".
        if (firstTitleNode == null
                || !firstTitleNode.isText()
                || firstTitleNode.getNextSibling() != null) {
            setTitleImpl(getTitle());
            return;
        }
        HtmlText text = firstTitleNode.asText();
        String data = text.getData();
        if (data.trim().isEmpty()) {
            // A blank title becomes two zero-width spaces, matching setTitleImpl, so the heading
            // keeps a text node.
            text.setData("\u200b\u200b");
        }
    }

    protected void cleanUpContentInWrongPlaces() {
        moveTypeIconToRightPlace();
        moveFieldsAtStartElementToRightPlace();
    }

    private void moveTypeIconToRightPlace() {
        // When child 0 is not the icon container, the container is searched for anywhere below and
        // moved to the front; nothing happens if there is none.
        HtmlNode child = element.getChild(0);
        if (!WorkItemIconContainer.isIconContainer(child)) {
            HtmlNode iconContainer = element.findDescendant(WorkItemIconContainer.ICON_CONTAINER_SELECTOR);
            if (iconContainer != null) {
                element.insertChild(0, iconContainer);
            }
        }
    }

    private void renderIconContainer(@NotNull HtmlContentBuilder parent, @NotNull RichTextRenderingContext context) {
        RichTextRenderTarget target = context.getRenderTarget();
        // Nothing is written for targets that hide context icons.
        if (target.showContextIcons()) {
            HtmlTagBuilder span = parent.tag().span();
            span.attributes().className("cydevia-dle-workitem-icon-container");
            HtmlTagBuilder icon = span.append().tag().img();
            icon.attributes().src(ICON_LINK);
            // The compare-client-changes target leaves the icon without its class.
            if (target != RichTextRenderTarget.COMPARE_CLIENT_CHANGES) {
                icon.attributes().className("cydevia-dle-heading-icon");
            }
            if (target == RichTextRenderTarget.EDITOR) {
                // In the editor the span starts hidden and both nodes are non-editable with events
                // cancelled; the span id is what getIconContainerElement looks for.
                span.attributes().id("cydevia_icon_container").dleEventCanceling().contentNotEditable().style("display:none;");
                icon.attributes().id("cydevia_type_icon_heading").dleEventCanceling().contentNotEditable();
            }
        }
    }

    @NotNull
    private String getTooltip(@NotNull UiContext uiContext) {
        // Built as the localized heading label, the localized colon, a space, then the work item
        // id.
        return uiContext.localization().getString("richtext.sidebar.contentInfo.tooltip.heading") + uiContext.localization().getString("definition.colon") + " " + idHandler.getId();
    }

    @Override
    @NotNull
    public HtmlElement getElement() {
        return element;
    }

    @NotNull
    String renderForCompare(@NotNull RichTextRenderingContext context, boolean current) {
        // Returns "" without a renderer; otherwise renders only the title field, with its N/A
        // variant, into a fresh builder chosen by the derived context's target.
        FieldRichTextRenderer fieldRenderer = context.dle().getFieldRenderer();
        if (fieldRenderer != null) {
            RichTextRenderingContext renderingContextForThis = WorkItemPartMerger.createRenderingContext(context, current);
            HtmlBuilder builder = renderingContextForThis.getRenderTarget().selectBuilderTarget(renderingContextForThis.getUiContext().createHtmlBuilderFor());
            HtmlFragmentBuilder fragmentBuilder = builder.appendFragment();
            fieldRenderer.renderFieldWithNA(fragmentBuilder, WorkItemFieldReference.createForTitle(idHandler.getWorkItemReference()));
            fragmentBuilder.finished();
            return builder.toString();
        }
        return "";
    }

    @Override
    public boolean isSame(@NotNull RichTextMergeContext context, @NotNull CommonRichTextPart currentPart) {
        // Each merge operation builds a new HeadingPartMerger bound to this part, so no merge
        // state survives between calls.
        return new HeadingPartMerger(this).isSame(context, currentPart);
    }

    @Override
    public boolean isOnlyContentOfWorkItemChanged(@NotNull DlePart originalPart) {
        return new HeadingPartMerger(this).isOnlyContentOfWorkItemChanged(originalPart);
    }

    @Override
    public boolean isMergeable(@NotNull RichTextMergeContext context, @NotNull CommonRichTextPart originalPart, @NotNull CommonRichTextPart serverPart) {
        return new HeadingPartMerger(this).isMergeable(context, originalPart, serverPart);
    }

    @Override
    public void merge(@NotNull RichTextMergeContext context, @NotNull CommonRichTextPart originalPart, @NotNull CommonRichTextPart clientPart) {
        new HeadingPartMerger(this).merge(context, originalPart, clientPart);
    }

    @Nullable
    protected HtmlNode getFirstTitleNode() {
        HtmlNode nodeBefore = getNodeBeforeTitleContent();
        // Title content starts after the prefix node, or at the first child when there is none;
        // the result is null when nothing follows.
        return nodeBefore != null ? nodeBefore.getNextSibling() : element.getFirstChild();
    }

    public void setTitle(@NotNull String title) {
        // Cleaning up first places the icon and fields block where the prefix lookup in
        // setTitleImpl expects them.
        cleanUp();
        setTitleImpl(title);
    }

    private void setTitleImpl(@NotNull String title) {
        HtmlNode nodeBefore = getNodeBeforeTitleContent();
        if (nodeBefore != null) {
            // Removes everything after the prefix node; with no prefix node, every child is
            // cleared.
            while (nodeBefore.getNextSibling() != null) {
                nodeBefore.getNextSibling().removeFromParent();
            }
        } else {
            element.getChildNodes().clear();
        }
        // Trimmed, so "  Intro " becomes "Intro"; an empty result falls back to two zero-width
        // spaces.
        title = title.trim();
        if (title.isEmpty()) {
            title = "\u200b\u200b";
        }
        element.appendChild(element.createNewTextNode(title));
    }

    @Override
    @NotNull
    public String getTitle() {
        // Works on a deep clone so the live element is untouched, then removes the first match of
        // each known selector before reading the text, which is converted for special spaces and
        // newlines and then trimmed.
        HtmlElement clone = (HtmlElement) element.cloneNode(true);
        for (ModelNodeSelector<HtmlNode> selector : knownTopLevelElementSelectors) {
            HtmlNode node = clone.findDescendant(selector);
            if (node != null) {
                node.removeFromParent();
            }
        }
        return HtmlUtils.convertSpecialSpacesAndNewLines(clone.getInnerText()).trim();
    }

    void copyContentFrom(HeadingPart otherPart) {
        // A deep clone, so later edits to either part do not reach the other.
        this.element = (HtmlElement) otherPart.element.cloneNode(true);
    }

    /**
     * true if have content
     */
    @Override
    public boolean convertToNew(@NotNull ModuleHomeMediatorWrapper mediator) {
        // Whether content exists is decided before the id changes; the id is always converted, but
        // only a part with a non-empty title is reported as created.
        cleanUp();
        boolean result = !getTitle().isEmpty();
        idGenerator.convertToNewWorkItem(idHandler);
        copyIdFromIdHandlerToElement();
        if (result) {
            mediator.partCreated(this);
        }
        return result;
    }

    @Override
    public void moveContentToPart(@NotNull EditablePart part, @NotNull UiContext context) {
        if (part == this) {
            throw new IllegalArgumentException("part == this"); //$NON-NLS-1$
        }
        cleanUp();
        StrictListImpl<RichTextNode> nodes = new StrictListImpl<>();
        // Starts at the first title node and wraps every following sibling as a rich text node for
        // the target part.
        HtmlNode node = getFirstTitleNode();
        RichTextNodeFactory factory = new RichTextNodeFactory(element);
        while (node != null) {
            nodes.add(factory.createFor(node));
            node = node.getNextSibling();
        }
        part.append(nodes);
    }

    @Override
    public void append(@NotNull StrictList<RichTextNode> nodes) {
        // The first cleanUp makes appended nodes land after the title; the second flattens them,
        // together with the title, into one plain text node.
        cleanUp();
        for (RichTextNode node : nodes) {
            // The cast assumes every node came from the internal node implementation.
            InternalRichTextNode internalNode = (InternalRichTextNode) node;
            element.appendChild(internalNode.getHtmlNode());
        }
        cleanUp();
    }

    @Override
    @NotNull
    public HeadingPartSelectionHelper getSelectionHelper() {
        return new HeadingPartSelectionHelper(this);
    }

    @Override
    public void persistWorkItemFields(@NotNull InternalUpdatableWorkItem workItem, @NotNull RichTextRenderingContext context) {
        // Cleaning up first keeps stray elements out of the title written to the work item.
        cleanUp();
        workItem.setTitle(getTitle());
    }

    @Nullable
    HtmlElement getIconContainerElement() {
        return (HtmlElement) element.findDescendant(new HtmlNodeSelectorTagAndId(HtmlTag.span, "cydevia_icon_container"));
    }

    @Override
    @NotNull
    public HtmlRange getContentRange() {
        HtmlNode nodeBeforeTitleContent = getNodeBeforeTitleContent();
        // The range runs from just after the prefix node, or from the element start, to the
        // element end.
        HtmlRange.Builder rangeBuilder = nodeBeforeTitleContent != null ? //
                HtmlRange.after(nodeBeforeTitleContent) : HtmlRange.startOf(element);
        return rangeBuilder.endOf(element);
    }

    @Override
    public void processBeforeCutCopy(boolean cut, @NotNull CommonEventContextWithParts eventContext) {
        // A cut keeps the identity while a copy is flagged as one; the current document revision
        // is recorded and the id is written to the element so the clipboard HTML carries it.
        idHandler.setCopy(!cut);
        idHandler.setDocumentRevision(eventContext.getCommonModel().getReference().actualRevision());
        copyIdFromIdHandlerToElement();
    }

    @Override
    public <C extends CommonEventContextWithParts> boolean processForPasting(@NotNull RichTextPasteContext<C> pasteContext) {
        DlePasteContext dlePasteContext = (DlePasteContext) pasteContext;
        // A new identity is given when the paste comes from another document, when the document
        // already holds this id, or when the id was not initially referenced; a cut and paste
        // within the same document keeps its id.
        if (!pasteContext.isFromSameDocument() || dlePasteContext.documentContainsPart(getId()) //
                || !idGenerator.isInitiallyReferencedPart(getId())) {
            idGenerator.convertToNewWorkItem(idHandler);
            dlePasteContext.getEventContext().getMediator().partCreated(this);
        }
        // Always returns true.
        cleanAditionalParamsAndCopyToElement();
        return true;
    }

    @Override
    public void copyIdFromIdHandlerToElement() {
        element.setId(idHandler.toString());
    }

    @Override
    @NotNull
    public FormatterFactory getFormatterFactory(@NotNull HtmlRange range) {
        return FormatterFactory.FAKE;
    }

    /**
     * The only elements allowed as direct children next to the title text; used both for stripping
     * in removeAllUnknownTopLevelChildren and for skipping in getTitle.
     */
    private static ModelNodeSelector<HtmlNode>[] knownTopLevelElementSelectors = new ModelNodeSelector[] {
            WorkItemIconContainer.ICON_CONTAINER_SELECTOR,
            FieldsAtStart.SELECTOR
    };

    public static boolean isDleHeading(@NotNull HtmlNode node) {
        // Accepts hx tags or divs with a positive level, so a div classed "heading-0" is not a
        // heading.
        if (isRpeHeading(node) || getHeadingDivLevel(node) > 0) {
            return true;
        }
        return false;
    }

    public static boolean isRpeHeading(@NotNull HtmlNode node) {
        return node.is().hx();
    }

    @Override
    @NotNull
    public HtmlRange insertElementContentAtCursor(@NotNull UiContext uiContext, @NotNull HtmlRange range, @NotNull HtmlElement contentForPaste) {
        RichTextNodeFactory richTextNodeFactory = new RichTextNodeFactory(element);
        // Images in the pasted content are swapped for placeholders, and then only text nodes are
        // inserted, keeping the heading plain text.
        StrictList<HtmlNode> images = HtmlUtils.findAllDescendant(contentForPaste, new ModelNodeSelector<HtmlNode>() {

            @Override
            public boolean matches(@NotNull HtmlNode node) {
                return node.is().img();
            }
        });
        for (HtmlNode image : images) {
            RichTextNode node = richTextNodeFactory.findOrCreateFor(image);
            if (node instanceof RichTextImage) {
                RichTextImage richTextImage = (RichTextImage) node;
                richTextImage.replaceImgWithPlaceholder(uiContext);
            }
        }
        HtmlRange newRange = range.execute().insertOnlyTextNodes(contentForPaste);
        reset();
        return newRange;
    }

    @Override
    @NotNull
    public PartKeyDownHandlerBase getKeyDownHandler(@NotNull AbstractEvent event, @NotNull HtmlRange selectedRange, @NotNull CommonModel model) {
        // A new handler is built for each key event, bound to the model's command stack.
        return new HeadingPartKeyDownHandler(event.getBasicEvent(), selectedRange, this, model.getCommandStack());
    }

    @Override
    @NotNull
    public TypeIconHelper getTypeIconHelper() {
        return new HeadingPartTypeIconHelper(this);
    }

    @Override
    public @NotNull ReadOnlyStrictList<HtmlRange> getRangesForRemoveFormatting() {
        // Headings offer no ranges for removing formatting.
        return ImmutableStrictList.EMPTY;
    }

    @Override
    public @NotNull WorkItemTypeItem getLayoutWorkItemType() {
        // Layout uses the "heading" type for every heading part.
        return new WorkItemTypeItem("heading");
    }

    @Override
    public @NotNull String getIconUrl() {
        return ICON_URL;
    }

    @Override
    public @NotNull FindAndReplaceHelper getFindAndReplaceHelper() {
        // Find-and-replace goes through a proxy wrapping this part.
        return new FindAndReplaceHelperImpl(new HeadingPartFindAndReplaceProxy(this));
    }
}
