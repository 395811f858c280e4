package com.cydevia.alm.shared.api.model.plan;

import com.cydevia.alm.shared.api.model.ModelObjectSelector;

import org.jetbrains.annotations.NotNull;

/**
 * Selector for plans, addressed by project id and plan id.
 */
public interface PlanSelector<T> extends ModelObjectSelector<T, PlanSelector<T>, PlanReference> {

	/**
	 * Selects object by project / id pair.
	 *
	 * @param projectId id of project which contains wi
	 * @param id id of wi
	 * @return selected object
	 */
	@NotNull
	T ids(@NotNull String projectId, @NotNull String id);

}
