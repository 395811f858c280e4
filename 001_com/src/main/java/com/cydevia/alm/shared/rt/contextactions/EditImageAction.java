/*
 * An element action for an image backed by a Diagram: its localized button hands the image element
 * and its diagram to a DiagramActionProvider's update method.
 */
package com.cydevia.alm.shared.rt.contextactions;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.rt.CommonEventContextBase;
import com.cydevia.alm.shared.rt.actions.DiagramActionProvider;
import com.cydevia.alm.shared.widget.input.HtmlNodeReference;
import com.cydevia.alm.ui.shared.diagrams.Diagram;

import org.jetbrains.annotations.NotNull;

public class EditImageAction<T extends CommonEventContextBase<T>> extends AbstractElementAction {
    @NotNull
    private final HtmlNodeReference<HtmlElement, T> reference;
    @NotNull
    private final HtmlElement image;
    @NotNull
    private final Diagram diagram;
    @NotNull
    private final UiContext context;
	@NotNull
	private final DiagramActionProvider updateDiagramAction;

    /**
     * All arguments are stored as given; execute uses the image, diagram and update provider, and
     * getLabel uses the UI context.
     */
    public EditImageAction(
            @NotNull HtmlNodeReference<HtmlElement, T> reference,
            @NotNull HtmlElement image,
            @NotNull Diagram diagram,
            @NotNull UiContext context,
            @NotNull DiagramActionProvider updateDiagramAction) {
        this.reference = reference;
        this.image = image;
        this.diagram = diagram;
        this.context = context;
		this.updateDiagramAction = updateDiagramAction;
    }

    @NotNull
    @Override
    public String getLabel() {
        return this.context.localization().getString("richtext.objectActions.image.edit");
    }

    @Override
    public void execute(@NotNull ElementActionsProvider.ElementActionContext actionContext) {
		// The action context is not used, so the popup is hidden only if the manager's auto-hide
		// check on this action says so.
		this.updateDiagramAction.update(this.image, this.diagram);
    }
}
