/*
 * Declares two diagram callbacks: insert, given a diagram editor, and update, given an HTML
 * element and a diagram.
 */
package com.cydevia.alm.shared.rt.actions;

import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.ui.shared.diagrams.Diagram;
import com.cydevia.alm.ui.shared.diagrams.JSDiagramEditor;

import org.jetbrains.annotations.NotNull;

public interface DiagramActionProvider {

	void insert(@NotNull final JSDiagramEditor editor);

	void update(@NotNull final HtmlElement element, @NotNull final Diagram diagram);
}
