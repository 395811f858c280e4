/*
 * Converts a set of editable parts to plain text in two passes run through a command transaction.
 * prepare marks list and table parts for removal and every other part for change. execute then
 * rewrites each part. A list or table is replaced by a new paragraph, created before it and filled
 * with the part's text as flattened by getPlainHtml. Any other part keeps its element, but each of
 * its remove-formatting ranges is wrapped in a span that Simple flattens the same way. The end
 * field carries the last cursor point from those steps to the final selection update.
 */
package com.cydevia.alm.shared.rt.parts.impl.commands;

import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.commands.CommonCommand;
import com.cydevia.alm.shared.commands.CommonCommandTransaction;
import com.cydevia.alm.shared.commands.CommonPrepareCommandTransaction;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.html.selection.HtmlRangePoint;
import com.cydevia.alm.shared.rt.parts.EditablePart;
import com.cydevia.alm.shared.rt.parts.impl.ListPart;
import com.cydevia.alm.shared.rt.parts.impl.ParagraphPart;
import com.cydevia.alm.shared.rt.parts.impl.TablePart;
import com.cydevia.alm.shared.rte.RteCommand;
import com.cydevia.alm.shared.util.HtmlUtils;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.shared.JSSharedUtil;

import org.jetbrains.annotations.NotNull;

public class ConvertToPlainTextCommand implements CommonCommand {
    @NotNull
	private final ImmutableStrictList<EditablePart> parts;
	/**
	 * Last cursor point produced during execute. It stays null when no list or table part was
	 * converted and no part had a remove-formatting range; then a run with one part leaves the
	 * selection unchanged.
	 */
	private HtmlRangePoint end = null;

    public ConvertToPlainTextCommand(@NotNull final ImmutableStrictList<EditablePart> parts) {
	    this.parts = parts;
    }

	@Override
	public boolean prepare(@NotNull final CommonPrepareCommandTransaction transaction) {
		// The same instanceof test is repeated in execute, so the parts marked for removal here
		// are exactly the ones execute replaces with a paragraph.
		for (final EditablePart part : parts) {
			if (part instanceof ListPart || part instanceof TablePart) {
				transaction.partForRemove(part);
			} else {
				transaction.partForChange(part);
			}
		}
        return true;
	}

	@Override
	public void execute(@NotNull final CommonCommandTransaction transaction) {
		// Holds the part that stands for each input after conversion, in input order: the new
		// paragraph for a list or table, the part itself otherwise.
		final StrictList<EditablePart> upToDateParts = new StrictListImpl<EditablePart>();
		for (final EditablePart part : parts) {
			if (part instanceof ListPart || part instanceof TablePart) {
				upToDateParts.add(executeForListOrTablePart(part, transaction));
			} else {
                upToDateParts.add(executeForNotListOrTablePart(part));
			}
            // reset is called on every input part, including list and table parts that
            // executeForListOrTablePart has already removed.
            part.reset();
		}
        // With two or more results the selection spans from just before the first element to just
        // after the last. With one result it collapses at end; for example, after converting a
        // single table the cursor sits at the end of its replacement paragraph.
        if (upToDateParts.size() > 1) {
            final HtmlElement firstElement = upToDateParts.get(0).getElement();
            final HtmlElement lastElement = upToDateParts.getLast().getElement();
            transaction.getEventContext().setHtmlRange(HtmlRange.before(firstElement).after(lastElement));
        } else if (end != null) {
            transaction.getEventContext().setHtmlRange(new HtmlRange(end, end));
        }
	}

    /**
     * The old element's text is read into the paragraph before part.remove() runs, so these steps
     * must keep this order.
     */
    private ParagraphPart executeForListOrTablePart(@NotNull final EditablePart part, @NotNull final CommonCommandTransaction transaction) {
        final ParagraphPart paragraph = transaction.getEventContext().getParts().createBefore(part).paragraph();
        paragraph.getElement().setInnerHtml(getPlainHtml(part.getElement()));
        end = HtmlRangePoint.createAtEnd(paragraph.getElement());
        part.remove();
        transaction.partCreated(paragraph);
        return paragraph;
    }

    /**
     * Each range's content is wrapped in a new span, and Simple then rewrites that span as plain
     * text. end keeps the point from the last range, so with several ranges the cursor follows the
     * final one.
     */
    private EditablePart executeForNotListOrTablePart(final @NotNull EditablePart part) {
        final ReadOnlyStrictList<HtmlRange> ranges = part.getRangesForRemoveFormatting();
        for (final HtmlRange range : ranges) {
            final HtmlElement span = range.getStart().getContainer().createNewElement().span();
            range.execute().surroundContents(span);
            final HtmlRange newRange = new Simple(span).execute();
            end = newRange.getEnd();
        }
        return part;
    }

    @NotNull
	private static String getPlainHtml(@NotNull final HtmlElement container) {
		String plainText = HtmlUtils.convertHtmlToPlain(container);
		plainText = JSSharedUtil.replaceAllSimple(plainText, "\r\n", "\n");
		plainText = JSSharedUtil.replaceAllSimple(plainText, "\n\n", "\n");
		return HTMLBuilder.escapeWithFormatting2(plainText);
	}

	/**
	 * Standalone conversion of one element. It replaces the container's inner HTML with its
	 * flattened text, shrinks a range to that content and collapses it at the end with
	 * collapse(false); the command uses that point as its cursor.
	 */
	public static class Simple implements RteCommand {
	    @NotNull
        private final HtmlElement container;

	    public Simple(@NotNull final HtmlElement container) {
	        this.container = container;
        }

        @NotNull
        @Override
        public HtmlRange execute() {
            container.setInnerHtml(getPlainHtml(container));
            return HtmlRange.createForNodeContents(container).shrinkBoundariesToContent(true, true).collapse(false);
        }
    }


}
