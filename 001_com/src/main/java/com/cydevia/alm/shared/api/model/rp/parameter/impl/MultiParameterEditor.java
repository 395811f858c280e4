/*
 * Edits a list parameter as a one-column grid holding one row per element editor and a last row
 * with an add label and icon. updateUi resizes the grid and rebuilds every row from
 * parameter.elements. add and remove change the element list and the grid at the same index, then
 * notify the callback and process dependencies. Grid rows and list indexes must stay aligned for
 * remove to drop the right row.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedGrid;
import com.cydevia.alm.shared.widget.composite.SharedPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MultiParameterEditor<T extends RichPageParameterInternal>
  extends CollapsibleParameterEditor<MultiParameterImpl<ParameterImplBase>> {
  public static final @NotNull String gridDebugId = "cydevia-MultiParameterEditor-gridDebugId";
  public static final @NotNull String elementHeaderButtonDebugId = "cydevia-MultiParameterEditor-elementHeaderButtonDebugId";
  public static final @NotNull String addIcon = "/cydevia/ria/images/control/plusCircle.png";
  private final @NotNull SharedGrid grid;

  public MultiParameterEditor(@NotNull MultiParameterImpl<ParameterImplBase> parameter, @NotNull UiContext context,
    @NotNull ParameterEditorCallback callback) {
    super(parameter, context, callback);
    this.grid = context.create().composite().grid();
    this.grid.ensureDebugId(gridDebugId);
    contentPanel.add(this.grid);
    updateUi();
  }

  @Override
  protected void updateUi() {
    final StrictListImpl<ParameterImplBase> elements = parameter.elements;
    // One row per element plus one for the add panel: 2 elements give 3 rows, with the add panel
    // at row 2.
    grid.resize(elements.size() + 1, 1);
    for (int i = 0; i < elements.size(); i++) {
      final ParameterImplBase element = elements.get(i);
      setElementWidgetToGrid(i, element);
    }
    createAddRowWidget();
  }

  private void setElementWidgetToGrid(int index, final @NotNull ParameterImplBase element) {
    // Each element editor gets its own callback adapter wrapped around this editor's callback.
    final SharedWidget editorWidget = element.getEditorWidget(context, new ParameterEditorCallback.SubAdapter(callback));
    // The element at index 0 gets no delete item, so this UI never removes the first element.
    if (index > 0) {
      element.addMenuItem(context.create().button().menuItem(context.localization().getString("richpages.parameter.deleteMenuItem"))
        .setSelectionHandler(new Runnable() {
          @Override
          public void run() {
            remove(element);
          }
        }));
    }
    grid.getCell(index, 0).setWidget(editorWidget);
  }

  private void createAddRowWidget() {
    final SharedPanel panel = context.create().composite().horizontalPanel().setStylePrimaryName("cydevia-rpe-multiParameter-addRowPanel");
    final SharedEventHandler handler = new SharedEventHandler() {
      @Override
      public void handle(@Nullable SharedEvent event) {
        add();
      }
    };
    createAddLabelButton(panel, handler);
    panel.verticalAlignment().top();
    panel.add(createIconButton(addIcon, handler));
    // Placed at the row just after the last element, matching the extra row sized in updateUi.
    grid.getCell(this.parameter.elements.size(), 0).setWidget(panel);
  }

  private void createAddLabelButton(final @NotNull SharedPanel panel, @NotNull final SharedEventHandler handler) {
    // Trimmed and never null, so the localized add text always has a value to insert.
    final String elementLabel = StringUtils.getNotNullTrimmed(this.parameter.elementDefinition.label());
    final SharedButton button = context.create().button().plain()
      .setLabel(context
        .localization()
        .getString("richpages.parameter.multi.add", new String[] { elementLabel }))
      .setStylePrimaryName("cydevia-rpe-multiParameter-addLabelButton");
    panel.add(button);
    panel.setStyleNameFor(button, "cydevia-rpe-multiParameter-addLabelButtonCell");
    button.addClickHandler(handler);
  }

  private @NotNull SharedButton createIconButton(final @NotNull String icon, final @NotNull SharedEventHandler handler) {
    final SharedButton button = context.create().button().plain().setIcon(icon).setStylePrimaryName("cydevia-rpe-ParameterEditor-switchButton")
      .ensureDebugId(elementHeaderButtonDebugId);
    button.addClickHandler(handler);
    return button;
  }

  /**
   * With 2 elements, insertRow(2) pushes the add panel to row 3; addImpl adds the new element to
   * the list and its editor goes into row 2.
   */
  T add() {
    final int index = this.parameter.elements.size();
    grid.insertRow(index);
    final ParameterImplBase added = this.parameter.addImpl();
    setElementWidgetToGrid(index, added);
    callback.valueChanged();
    processDependenciesIfIsSource();
    // The new element is cast to the editor's type parameter without a check.
    return (T) added;
  }

  private void remove(final @NotNull ParameterImplBase element) {
    // The element's list index is also its grid row, so both are removed at the same position.
    final int index = this.parameter.elements.indexOf(element);
    this.parameter.elements.remove(index);
    grid.removeRow(index);
    callback.valueChanged();
    processDependenciesIfIsSource();
  }

}
