package com.cydevia.alm.server.api.model;

import com.cydevia.alm.shared.api.model.PrototypeEnum;
import com.cydevia.alm.shared.api.model.PrototypeSelectorPlural;

import org.jetbrains.annotations.NotNull;

/**
 * Maps each named prototype accessor to one abstract byEnum call with the matching PrototypeEnum
 * constant, so subclasses implement only byEnum.
 */
public abstract class PrototypeSelectorPluralImpl<T> implements PrototypeSelectorPlural<T> {
	@Override
	@NotNull
	public T workItems() {
		return byEnum(PrototypeEnum.WorkItem);
	}

	@Override
	@NotNull
	public T documents() {
		return byEnum(PrototypeEnum.Document);
	}

	@Override
	@NotNull
	public T richPages() {
		return byEnum(PrototypeEnum.RichPage);
	}

	@Override
	@NotNull
	public T wikiPages() {
		return byEnum(PrototypeEnum.WikiPage);
	}

	@Override
	@NotNull
	public T plans() {
		return byEnum(PrototypeEnum.Plan);
	}

	@Override
	@NotNull
	public T testRuns() {
		return byEnum(PrototypeEnum.TestRun);
	}

	@Override
	@NotNull
	public T projects() {
		return byEnum(PrototypeEnum.Project);
	}

	@Override
	@NotNull
	public T users() {
		return byEnum(PrototypeEnum.User);
	}

	@Override
	@NotNull
	public T timePoints() {
		return byEnum(PrototypeEnum.TimePoint);
	}

	@Override
	@NotNull
	public T categories() {
		return byEnum(PrototypeEnum.Category);
	}

	@Override
	@NotNull
	public T byString(@NotNull final String prototype) {
		// Uses Enum.valueOf, which needs the exact constant name and throws
		// IllegalArgumentException otherwise. For example, "WorkItem" is accepted, but "workItems"
		// or "workitem" is rejected.
		return byEnum(PrototypeEnum.valueOf(prototype));
	}
}
