/*
 * Extends the event context with the rich-text page model: the layout of parts, selection state
 * and range, scrolling, part visiting and a clipboard container. C is the implementing context
 * type itself, so getNodeReference and getCommonModel return values typed to that context. P is
 * the part type and PS is the page layout type.
 */
package com.cydevia.alm.shared.rt;

import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.commands.CommonCommandTransaction;
import com.cydevia.alm.shared.commands.CommonSelectionState;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.parts.AbstractRichTextPageLayout;
import com.cydevia.alm.shared.rt.parts.CommonModel;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;
import com.cydevia.alm.shared.rt.parts.PartVisitor;
import com.cydevia.alm.shared.rt.selection.CommonSelectionWithParts;
import com.cydevia.alm.shared.widget.input.HtmlNodeReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface CommonEventContextWithParts<C extends CommonEventContextWithParts, P extends CommonRichTextPart, PS extends AbstractRichTextPageLayout>
	extends CommonEventContextBase<C> {

	@NotNull
	PS getParts();

	@NotNull
	CommonModel<C> getCommonModel();

	@NotNull
	CommonSelectionState getSelectionState();

	void setHtmlRange(@Nullable HtmlRange range);

	@NotNull
	CommonSelectionWithParts getSelection();

	void setSelectionToClipboardContainer(@NotNull final HtmlElement element);

	void scrollToElement(@Nullable final HtmlElement element, final boolean fully);

	boolean isElementVisible(@Nullable final HtmlElement element, final boolean fully);

	void scrollToElement(@NotNull final HtmlElement element);

	void visitAllParts(@NotNull final PartVisitor visitor);

	void visitPartsInClipboardTemporaryContainer(@NotNull final PartVisitor visitor);

	/**
	 * May return null, so callers check the result before use.
	 */
	@Nullable
	HtmlElement createClipboardContainer();

	void disposeClipboardContainer();

	/**
	 * Redeclared from the base interface to add the NotNull guarantee for this context type.
	 */
	@Override
	@NotNull
	<T extends HtmlNode> HtmlNodeReference<T, C> getNodeReference(@NotNull T node);

	/**
	 * Takes the running command transaction together with an optional element and an optional part
	 * of type P.
	 */
	void setCursorOnNextAppropriatePlace(@NotNull final CommonCommandTransaction commandExecutionContext, @Nullable final HtmlElement element,
			@Nullable final P selectionRelatedPart);

	@Nullable
	P getPartForElementId(@NotNull String id);

	@NotNull
	StrictListImpl<HtmlElement> getAttachmentImages();

}
