/*
 * Aligns a single selected image left, center or right by writing inline display and margin
 * styles. The image is found once, in the constructor, and the action is enabled only when a
 * single range selects exactly one img node. isToggled reads the current styles back into an
 * alignment and compares it with the requested one. execute applies the requested alignment, or
 * the left default when toggled off.
 */
package com.cydevia.alm.shared.dle.parts.impl.workitem;

import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.dle.parts.DlePart;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.html.style.Display;
import com.cydevia.alm.shared.html.style.HtmlStyle;
import com.cydevia.alm.shared.html.style.TextAlign;
import com.cydevia.alm.shared.html.style.Unit;
import com.cydevia.alm.shared.rt.actions.AbstractFormattingAction;
import com.cydevia.alm.shared.rt.nodes.impl.finalnodes.RichTextImage;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WIImageAlignmentAction extends AbstractFormattingAction {
	
	@NotNull
	private final TextAlign textAlign;
	/**
	 * Null unless the selection is exactly one image. It is fixed at construction, so later
	 * selection changes are not seen.
	 */
	private final HtmlElement image;
	
	public WIImageAlignmentAction(final @NotNull ReadOnlyStrictList<HtmlRange> ranges, final @NotNull TextAlign textAlign, final @NotNull ReadOnlyStrictList<? extends DlePart> partsForChange) {
		super(ranges, partsForChange);
		this.textAlign = textAlign;
		// This runs after super, so getRanges already returns the ranges passed in.
		this.image = getSelectedImage();
	}
	
	@Override
	public boolean isEnabled() {
		if (this.image != null) {
			return true;
		}
		
		return false;
	}
	
	@Nullable
	private HtmlElement getSelectedImage() {
		if (getRanges().size() == 1) {
			HtmlRange range = getRanges().get(0);
			HtmlNode startNode = range.getStart().getNextNodeInTree();
			if (startNode != null) {
				// The node right after the range start must also be the node right before its end,
				// so the range covers exactly one node, and that node must be an img.
				if (startNode == range.getEnd().getPreviousNodeInTree() && startNode.is().img()) {
					return startNode.asElement();
				}
			}
		}
		return null;
	}
	
	@Override
	public boolean isToggled() {
		TextAlign state = getDefault();
		
		if (this.image != null) {
			HtmlStyle style = image.getStyle();
			
			// Centered means block display, auto on both margins, and no explicit unit or length
			// on the right margin.
			if (style.getDisplay().getState() == Display.BLOCK && style.getMarginLeft().isAuto() && style.getMarginRight().isAuto()
					&& style.getMarginRight().getUnit() == null && style.getMarginRight().getLength() == null) {
				state = TextAlign.CENTER;
			}
			
			// Right means block display, an auto left margin and a defined, non-auto right margin,
			// which is what execute writes for RIGHT (0 px). Any other state, including having no
			// image, counts as LEFT.
			if (style.getDisplay().getState() == Display.BLOCK && style.getMarginLeft().isAuto() && !style.getMarginRight().isAuto()
					&& style.getMarginRight().isDefined()) {
				state = TextAlign.RIGHT;
			}
		}
		
		if (state == textAlign) {
			return true;
		}
		
		return false;
	}
	
	@NotNull
	private TextAlign getDefault() {
		return TextAlign.LEFT;
	}
	
	@Override
	public void execute(final boolean toggleState) {
		// Toggling off resets to LEFT whatever alignment was requested. LEFT clears display and
		// both margins instead of setting them.
		TextAlign value = toggleState ? textAlign : getDefault();
		
		if (this.image != null) {
			HtmlStyle style = this.image.getStyle();
			
			if (value == TextAlign.LEFT) {
				style.getDisplay().clear();
				style.getMarginLeft().clear();
				style.getMarginRight().clear();
			}
			else {
				if (value == TextAlign.CENTER) {
					style.getDisplay().setState(Display.BLOCK);
					style.getMarginLeft().setAuto();
					style.getMarginRight().setAuto();
				}
				else {
					style.getDisplay().setState(Display.BLOCK);
					style.getMarginLeft().setAuto();
					style.getMarginRight().setValue(0.0, Unit.PX);
				}
			}
			
			// The style edits above reach the element through this call, limited to
			// RichTextImage.ALLOWED_STYLES.
			style.writeToElement(RichTextImage.ALLOWED_STYLES);
			
		}
	}
	
	@Override
	@Nullable
	public HtmlRange getRangeForSelection() {
		// Returns the first range, the one the image was taken from when the action is enabled.
		return getRanges().get(0);
	}
	
}
