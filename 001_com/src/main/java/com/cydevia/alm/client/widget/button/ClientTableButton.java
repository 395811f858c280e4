/*
 * Builds a button whose face is a one-row, two-cell GWT Grid, with an icon image in the left cell
 * and a text or HTML label in the right. The constructor wraps the grid's element in a
 * SimpleButton stored in the inherited widget field. Both cells start hidden. setIcon, setLabel
 * and setHtml each fill their cell and show it only when given a non-null value.
 */
package com.cydevia.alm.client.widget.button;

import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.cydevia.alm.shared.widget.button.SharedButton;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClientTableButton extends AbstractClientButton {

    @NotNull
    private final Grid grid;

    public ClientTableButton() {
        super();
        grid = new Grid();
        widget = new SimpleButton(grid.getElement());
        grid.resize(1, 2);
        // Hidden until setIcon or setLabel/setHtml supplies content, so an empty button shows
        // neither cell.
        grid.getCellFormatter().setVisible(0, 0, false);
        grid.getCellFormatter().setVisible(0, 1, false);
        grid.getCellFormatter().setStylePrimaryName(0, 0, "cydevia-Button-GridImpl-ImageCell");
        grid.getCellFormatter().setStylePrimaryName(0, 1, "cydevia-Button-GridImpl-TextCell");
        grid.setCellPadding(0);
        grid.setCellSpacing(0);

    }

    @Override
    @NotNull
    public SharedButton setHtml(String content) {
        setLabelImpl(content == null ? null : new HTML(content));
        return this;
    }

    @Override
    @NotNull
    public SharedButton setLabel(String label) {
        setLabelImpl(label == null ? null : new Label(label));
        return this;
    }

    /**
     * Shared by setLabel and setHtml, which both write cell (0,1), so plain text and HTML replace
     * each other; null clears the cell and hides it.
     */
    private void setLabelImpl(@Nullable Widget label) {
        grid.setWidget(0, 1, label);
        grid.getCellFormatter().setVisible(0, 1, label != null);
    }

    @Override
    @NotNull
    public SharedButton setIcon(@Nullable String iconUrl) {
        // A null URL only hides the icon cell and leaves any earlier Image in the grid.
        if (iconUrl != null) {
            grid.setWidget(0, 0, new Image(iconUrl));
        }
        grid.getCellFormatter().setVisible(0, 0, iconUrl != null);
        return this;
    }
}
