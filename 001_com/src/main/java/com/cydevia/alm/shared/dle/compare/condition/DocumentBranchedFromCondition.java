/*
 * Checks whether one document of the merge was branched from the other, directly or through
 * earlier branches, by walking the branchedFrom chain.
 */
package com.cydevia.alm.shared.dle.compare.condition;

import com.cydevia.alm.shared.api.model.document.Document;
import com.cydevia.alm.shared.api.model.document.DocumentReference;
import com.cydevia.alm.shared.api.utils.collections.StrictHashSet;
import com.cydevia.alm.shared.dle.compare.DleWIsMergeActionsFactory.MergeActionsContext;

import org.jetbrains.annotations.NotNull;

public class DocumentBranchedFromCondition implements ActionCondition {

	public static final String sourceFromTargetID = "com.cydevia.sourceDocumentBranchedFromTarget";
	public static final String targetFromSourceID = "com.cydevia.targetDocumentBranchedFromSource";
	/**
	 * When true the target must descend from the source; otherwise the source must descend from
	 * the target.
	 */
	private final boolean targetFromSource;

	public DocumentBranchedFromCondition(final boolean targetFromSource) {
		this.targetFromSource = targetFromSource;
	}

	@Override
	public boolean evaluate(@NotNull final MergeActionsContext context) {
		if (this.targetFromSource) {
			return evaluate(context.targetDocument, context.sourceDocument);
		} else {
			return evaluate(context.sourceDocument, context.targetDocument);
		}
	}

	/**
	 * Compares the current reference of each ancestor with the expected one; e.g. for a chain
	 * where C came from B and B from A, checking C against A skips B, then matches A and returns
	 * true.
	 */
	private boolean evaluate(@NotNull final Document branched, @NotNull final Document expectedOriginal) {
		final DocumentReference expectedOriginalReference = expectedOriginal.getReferenceToCurrent();
		final StrictHashSet<DocumentReference> visited = new StrictHashSet<>();
		for (Document actualOriginal = branched.fields().branchedFrom().getIfCan(); actualOriginal != null;
			 actualOriginal = actualOriginal.fields().branchedFrom().getIfCan()) {
			final DocumentReference actualOriginalReference = actualOriginal.getReferenceToCurrent();
			if (actualOriginalReference.equals(expectedOriginalReference)) {
				return true;
			}

			// stop on a cycle in the branchedFrom chain
			if (visited.contains(actualOriginalReference)) {
				return false;
			}

			// The match test runs before the cycle test, so an expected document inside a loop is
			// still found.
			visited.add(actualOriginalReference);
		}
		return false;
	}

}
