/*
 * Builds the parenthesized location suffix shown after an object's name, describing where the
 * object lives relative to the page's main object. The constructor captures the project ids and
 * spaces of both sides. render writes nothing for the same project and space, "(space)" for the
 * same project but a different space, and "(project > space)" or "(project)" for another project.
 * Global objects use the localized default repository name, and all labels are read through the
 * object's own transaction.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.object;

import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.model.ModelObject;
import com.cydevia.alm.shared.api.model.ModelObjectReference;
import com.cydevia.alm.shared.api.model.project.Project;
import com.cydevia.alm.shared.api.model.space.HasNameAndSpaceReference;
import com.cydevia.alm.shared.api.model.space.SpaceReference;
import com.cydevia.alm.shared.api.transaction.ReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class PathSuffixRenderer {
	private final @NotNull ModelObject object;
	/** Null when the current page is global */
	private final @Nullable String currentProject;
	/** Null when the object is global */
	private final @Nullable String objectProject;
	/** Null when the main object has no space */
	private final @Nullable SpaceReference currentSpace;
	/** Null when the object has no space */
	private final @Nullable SpaceReference objectSpace;

	public PathSuffixRenderer(@Nullable ModelObjectReference mainObjectReference, @NotNull ModelObject object) {
		this.object = object;
		// Null when there is no main object reference, which matches the null project id of global
		// objects.
		currentProject = mainObjectReference != null ? mainObjectReference.projectId() : null;
		objectProject = object.getReferenceToCurrent().projectId();
		currentSpace = getSpacePath(mainObjectReference);
		objectSpace = getSpacePath(object.getReference());
	}

	public @NotNull HtmlFragmentBuilder render(@NotNull HtmlFragmentBuilder builder) {
		StringBuilder result = new StringBuilder();
		// Two null project ids, both sides global, count as the same project.
		if (ObjectUtils.areEqual(currentProject, objectProject)) { 
			// Within one project a suffix appears only when the object has a space that differs
			// from the main object's; a blank space label writes nothing.
			if (objectSpace != null && !objectSpace.equals(currentSpace)) { 
				String label = ObjectUtils.notNull(objectSpace).get(transaction()).label(); 
				if (!StringUtils.isEmptyTrimmed(label)) {
					result.append('(').append(label).append(')'); 
					// The non-breaking space goes to the builder before the suffix text, so it
					// precedes the parentheses.
					builder.nbsp();
				}
			}
		} else { 
			// Outside the current project the name comes from the object's scope, and global scope
			// uses the localized default repository label.
			Scope scope = object.getReference().scope();
			String projectName;
			if (scope.isGlobal()) {
				projectName = transaction().context().localization().getString("definition.defaultRepository");
			} else {
				Project project = (Project) transaction().projects().getBy().path(scope.path());
				projectName = project.label();
			} 
			result.append('(').append(projectName); 
			// A missing or blank space label leaves just "(project)".
			String space = objectSpace != null ? objectSpace.get(transaction()).label() : "";
			if (!StringUtils.isEmptyTrimmed(space)) {
				result.append(" > ").append(space); 
			}
			result.append(')'); 
			builder.nbsp();
		}

		builder.text(result.toString()).toString();
		return builder;
	}

	private @NotNull ReadOnlyTransaction transaction() {
		return object.transaction();
	}

	/**
	 * Only references that carry a space yield one; a null reference fails instanceof and gives
	 * null.
	 */
	private @Nullable SpaceReference getSpacePath(ModelObjectReference reference) {
		if (reference instanceof HasNameAndSpaceReference) {
			return ((HasNameAndSpaceReference) reference).spaceReference();
		}
		return null;
	}
}
