/*
 * Combines several formatter factories into one: each formatting request is forwarded to every
 * wrapped factory in array order, and the actions they return are bundled into a single composite
 * that stands for all of them. Plain actions are gathered into a CompositeFormattingAction, and
 * value-taking actions (colors, font size, font name) into a CompositeGenericFormattingAction.
 * Both go through a LinkedHashSet, so an action returned twice is kept once while factory order is
 * preserved. The ranges for simple actions are concatenated from all factories. No state is held
 * beyond the factory array, so every call builds fresh composites from what the factories return
 * at that moment.
 */
package com.cydevia.alm.shared.rt.actions;

import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;

import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Every request method repeats one pattern: ask each factory, gather the results into an ordered
 * set, then wrap them. A new request method should follow the same pattern so that no wrapped
 * factory is skipped.
 */
public class CompositeFormatterFactory implements FormatterFactory {

	/**
	 * Holds the very array passed to the constructor, so later writes to that array by the caller
	 * change which factories are asked. The array order decides the order of actions inside each
	 * composite.
	 */
	private final FormatterFactory[] factories;

	/**
	 * An empty array is accepted and yields composites with no children. The composite action then
	 * reports not enabled and not toggled, and the generic one reports a null value.
	 */
	public CompositeFormatterFactory(@NotNull final FormatterFactory[] factories) {
		this.factories = factories;
	}

	/**
	 * Wraps the ordered set as a strict list, so the composite walks the actions in factory order.
	 */
	private CompositeFormattingAction createCompositeAction(final Set<FormattingAction> result) {
		return new CompositeFormattingAction(new ImmutableStrictList<FormattingAction>(result));
	}

	/**
	 * Generic counterpart of createCompositeAction, where T is the value type the actions accept:
	 * String for colors and font name, Integer for font size.
	 */
	private <T> CompositeGenericFormattingAction<T> createGenericCompositeAction(final Set<GenericFormattingAction<T>> result) {
		return new CompositeGenericFormattingAction<T>(new ImmutableStrictList<GenericFormattingAction<T>>(result));
	}

	@Override
	@NotNull
	public FormattingAction bold(@NotNull final CommonEventContextWithParts context) {
		// A LinkedHashSet drops an action equal to one already added and keeps insertion order.
		// For example, factories A, B and C returning actions x, y and x give a composite over x
		// and y, so x is executed only once.
		final Set<FormattingAction> result = new LinkedHashSet<FormattingAction>();
		for (final FormatterFactory factory : this.factories) {
			result.add(factory.bold(context));
		}
		// The composite is enabled if any child is enabled, and toggled only if every child is
		// toggled. One untoggled child therefore makes the whole style report as not toggled.
		return createCompositeAction(result);
	}

	@Override
	@NotNull
	public FormattingAction italic(@NotNull final CommonEventContextWithParts context) {
		final Set<FormattingAction> result = new LinkedHashSet<FormattingAction>();
		for (final FormatterFactory factory : this.factories) {
			result.add(factory.italic(context));
		}
		return createCompositeAction(result);
	}

	@Override
	@NotNull
	public FormattingAction strike(@NotNull final CommonEventContextWithParts context) {
		final Set<FormattingAction> result = new LinkedHashSet<FormattingAction>();
		for (final FormatterFactory factory : this.factories) {
			result.add(factory.strike(context));
		}
		return createCompositeAction(result);
	}

	@Override
	@NotNull
	public FormattingAction underline(@NotNull final CommonEventContextWithParts context) {
		final Set<FormattingAction> result = new LinkedHashSet<FormattingAction>();
		for (final FormatterFactory factory : this.factories) {
			result.add(factory.underline(context));
		}
		return createCompositeAction(result);
	}

	@Override
	@NotNull
	public FormattingAction subscript(@NotNull final CommonEventContextWithParts context) {
		final Set<FormattingAction> result = new LinkedHashSet<FormattingAction>();
		for (final FormatterFactory factory : this.factories) {
			result.add(factory.subscript(context));
		}
		return createCompositeAction(result);
	}

	@Override
	@NotNull
	public FormattingAction superscript(@NotNull final CommonEventContextWithParts context) {
		final Set<FormattingAction> result = new LinkedHashSet<FormattingAction>();
		for (final FormatterFactory factory : this.factories) {
			result.add(factory.superscript(context));
		}
		return createCompositeAction(result);
	}

	@Override
	@NotNull
	public FormattingAction indent(@NotNull final CommonEventContextWithParts context) {
		final Set<FormattingAction> result = new LinkedHashSet<FormattingAction>();
		for (final FormatterFactory factory : this.factories) {
			result.add(factory.indent(context));
		}
		return createCompositeAction(result);
	}

	@Override
	@NotNull
	public FormattingAction outdent(@NotNull final CommonEventContextWithParts context) {
		final Set<FormattingAction> result = new LinkedHashSet<FormattingAction>();
		for (final FormatterFactory factory : this.factories) {
			result.add(factory.outdent(context));
		}
		return createCompositeAction(result);
	}

	@Override
	@NotNull
	public FormattingAction alignLeft(@NotNull final CommonEventContextWithParts context) {
		final Set<FormattingAction> result = new LinkedHashSet<FormattingAction>();
		for (final FormatterFactory factory : this.factories) {
			result.add(factory.alignLeft(context));
		}
		return createCompositeAction(result);
	}

	@Override
	@NotNull
	public FormattingAction alignCenter(@NotNull final CommonEventContextWithParts context) {
		final Set<FormattingAction> result = new LinkedHashSet<FormattingAction>();
		for (final FormatterFactory factory : this.factories) {
			result.add(factory.alignCenter(context));
		}
		return createCompositeAction(result);
	}

	@Override
	@NotNull
	public FormattingAction alignRight(@NotNull final CommonEventContextWithParts context) {
		final Set<FormattingAction> result = new LinkedHashSet<FormattingAction>();
		for (final FormatterFactory factory : this.factories) {
			result.add(factory.alignRight(context));
		}
		return createCompositeAction(result);
	}

	@Override
	@NotNull
	public FormattingAction insertComment(@NotNull final CommonEventContextWithParts context) {
		final Set<FormattingAction> result = new LinkedHashSet<FormattingAction>();
		for (final FormatterFactory factory : this.factories) {
			result.add(factory.insertComment(context));
		}
		return createCompositeAction(result);
	}

	@Override
	@NotNull
	public FormattingAction insertSignatureComment(@NotNull final CommonEventContextWithParts context) {
		final Set<FormattingAction> result = new LinkedHashSet<FormattingAction>();
		for (final FormatterFactory factory : this.factories) {
			result.add(factory.insertSignatureComment(context));
		}
		return createCompositeAction(result);
	}

	@Override
	@NotNull
	public FormattingAction insertLink(@NotNull final CommonEventContextWithParts model) {
		final Set<FormattingAction> result = new LinkedHashSet<FormattingAction>();
		for (final FormatterFactory factory : this.factories) {
			result.add(factory.insertLink(model));
		}
		return createCompositeAction(result);
	}

	@Override
	@NotNull
	public FormattingAction insertImage(@NotNull final CommonEventContextWithParts model) {
		final Set<FormattingAction> result = new LinkedHashSet<FormattingAction>();
		for (final FormatterFactory factory : this.factories) {
			result.add(factory.insertImage(model));
		}
		return createCompositeAction(result);
	}

	@Override
	@NotNull
	public FormattingAction insertDiagram(@NotNull final CommonEventContextWithParts context) {
		final Set<FormattingAction> result = new LinkedHashSet<FormattingAction>();
		for (final FormatterFactory factory : this.factories) {
			// Insertion requests are combined the same way as styles: when the composite runs,
			// each distinct child action is executed in turn.
			result.add(factory.insertDiagram(context));
		}
		return createCompositeAction(result);
	}

	@Override
	@NotNull
	public FormattingAction insertTableOfFigures(@NotNull final CommonEventContextWithParts context) {
		final Set<FormattingAction> result = new LinkedHashSet<FormattingAction>();
		for (final FormatterFactory factory : this.factories) {
			result.add(factory.insertTableOfFigures(context));
		}
		return createCompositeAction(result);
	}

	@Override
	@NotNull
	public FormattingAction insertTableOfContent(@NotNull final CommonEventContextWithParts context) {
		final Set<FormattingAction> result = new LinkedHashSet<FormattingAction>();
		for (final FormatterFactory factory : this.factories) {
			result.add(factory.insertTableOfContent(context));
		}
		return createCompositeAction(result);
	}

	@Override
	@NotNull
	public FormattingAction insertWikiBlock(@NotNull final CommonEventContextWithParts context) {
		final Set<FormattingAction> result = new LinkedHashSet<FormattingAction>();
		for (final FormatterFactory factory : this.factories) {
			result.add(factory.insertWikiBlock(context));
		}
		return createCompositeAction(result);
	}

	@Override
	@NotNull
	public FormattingAction insertPageBreak(@NotNull final CommonEventContextWithParts context) {
		final Set<FormattingAction> result = new LinkedHashSet<FormattingAction>();
		for (final FormatterFactory factory : this.factories) {
			result.add(factory.insertPageBreak(context));
		}
		return createCompositeAction(result);
	}

	@Override
	@NotNull
	public FormattingAction insertTable(@NotNull final CommonEventContextWithParts context) {
		final Set<FormattingAction> result = new LinkedHashSet<FormattingAction>();
		for (final FormatterFactory factory : this.factories) {
			result.add(factory.insertTable(context));
		}
		return createCompositeAction(result);
	}

	@Override
	@NotNull
	public GenericFormattingAction<String> backgroundColor(@NotNull final CommonEventContextWithParts context) {
		// Value actions go to the generic composite, whose getValue returns the shared value only
		// when every child reports an equal one, and null otherwise.
		final Set<GenericFormattingAction<String>> result = new LinkedHashSet<GenericFormattingAction<String>>();
		for (final FormatterFactory factory : this.factories) {
			result.add(factory.backgroundColor(context));
		}
		return createGenericCompositeAction(result);
	}

	@Override
	@NotNull
	public GenericFormattingAction<String> fontColor(@NotNull final CommonEventContextWithParts context) {
		final Set<GenericFormattingAction<String>> result = new LinkedHashSet<GenericFormattingAction<String>>();
		for (final FormatterFactory factory : this.factories) {
			result.add(factory.fontColor(context));
		}
		return createGenericCompositeAction(result);
	}

	@Override
	@NotNull
	public GenericFormattingAction<Integer> fontSize(@NotNull final CommonEventContextWithParts context) {
		// Font sizes follow the same rule: children reporting 12 and 14 give a composite value of
		// null, while 12 and 12 give 12.
		final Set<GenericFormattingAction<Integer>> result = new LinkedHashSet<GenericFormattingAction<Integer>>();
		for (final FormatterFactory factory : this.factories) {
			result.add(factory.fontSize(context));
		}
		return createGenericCompositeAction(result);
	}

	@Override
	@NotNull
	public GenericFormattingAction<String> fontName(@NotNull final CommonEventContextWithParts context) {
		final Set<GenericFormattingAction<String>> result = new LinkedHashSet<GenericFormattingAction<String>>();
		for (final FormatterFactory factory : this.factories) {
			result.add(factory.fontName(context));
		}
		return createGenericCompositeAction(result);
	}

	@Override
	@NotNull
	public ReadOnlyStrictList<HtmlRange> getRangesForSimpleAction() {
		// Unlike the action methods, ranges are gathered into a list rather than a set, so a range
		// reported by two factories appears twice. Order is factory order, then each factory's own
		// order.
		final StrictListImpl<HtmlRange> result = new StrictListImpl<HtmlRange>();
		for (final FormatterFactory factory : this.factories) {
			result.addAll(factory.getRangesForSimpleAction());
		}
		// Converted with toImmutable to match the read-only return type.
		return result.toImmutable();
	}

}
