/*
 * Collects the names of the test parameters found in the test steps table around a selection, so
 * they can be offered as a list. The constructor finds the table from the start of the range and
 * visits its whole subtree. Elements whose class attribute is exactly cydevia-rte-testParameter
 * add their non-blank data-name to an insertion-ordered set. getParameters then returns those
 * names sorted case-insensitively.
 */
package com.cydevia.alm.shared.rt.contextactions;

import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.ModelTreeTraversal;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.util.StringUtils;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class TestParameterCollector {

	@NotNull
	private final LinkedHashSet<String> paramNames = new LinkedHashSet<String>();

	public TestParameterCollector(@NotNull HtmlRange range) {
		HtmlNode container = getTestStepsTable(range.getStart().getContainer());
		container.accept(new ModelTreeTraversal.ModelVisitor<HtmlNode>() {

			@Override
			public boolean visit(@NotNull HtmlNode node) {
				if ("cydevia-rte-testParameter".equals(node.getAttribute().className())) {
					String paramName = node.getAttribute().byName("data-name");
					if (paramName != null && !StringUtils.isEmptyTrimmed(paramName)) {
						paramNames.add(paramName);
					}
				}
				return false;
			}

			@Override
			public boolean shouldGoDeep(@NotNull HtmlNode node) {
				return true;
			}
		});
	}

	@NotNull
	public List<String> getParameters() {
		// A new list is built on each call, so callers can change it without affecting the
		// collected set.
		List<String> sortedParamNames = new LinkedList<String>(paramNames);
		Collections.sort(sortedParamNames, String.CASE_INSENSITIVE_ORDER);
		return sortedParamNames;
	}

	@NotNull
	private HtmlNode getTestStepsTable(@NotNull HtmlNode node) {
		HtmlNode parent = node;
		while (parent != null && !"cydevia_teststeps_table".equals(node.getId()) && parent.getParent() != null) {
			node = parent;
			parent = node.getParent();
		}
		return node;
	}
}
