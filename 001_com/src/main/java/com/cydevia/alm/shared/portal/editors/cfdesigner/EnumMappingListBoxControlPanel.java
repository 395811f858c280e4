/*
 * A horizontal panel holds two hyperlink-styled toggle buttons that act as a radio group and
 * switch one given filter on or off for one given list box. The "all" button starts toggled and
 * removes the filter. The second button adds the filter, and sourceType decides whether it is
 * labelled "mapped" or "selected". After either choice the list box filters again, so the visible
 * items follow the button at once. The owner places getWidget in its own layout.
 */
package com.cydevia.alm.shared.portal.editors.cfdesigner;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedViewerFilter;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedRadioButtonGroup;
import com.cydevia.alm.shared.widget.button.SharedToggleButton;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.listbox.ListBoxItem;
import com.cydevia.alm.shared.widget.listbox.SharedListBox;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class EnumMappingListBoxControlPanel<T extends ListBoxItem> {

    @NotNull
    private UiContext context;

    private SharedRadioButtonGroup sharedRadioButtonGroup;

    @NotNull
    private final SharedViewerFilter<T> filter;

    @NotNull
    private final SharedListBox<T> listBox;

    private SharedPanel panel;

    /**
     * Only used to choose the label of the second button.
     */
    private boolean sourceType;

    public EnumMappingListBoxControlPanel(@NotNull final UiContext context, final SharedViewerFilter<T> filter, final SharedListBox<T> listBox, final boolean sourceType) {
        this.context = context;
        this.filter = filter;
        this.listBox = listBox;
        this.sourceType = sourceType;
        createControlPanel();
    }

    @NotNull
    public SharedWidget<?> getWidget() {
        return panel;
    }

    private void createControlPanel() {
        // The group has to exist before createButton runs, since createButton registers each new
        // button in it.
        sharedRadioButtonGroup = new SharedRadioButtonGroup();
        panel = context.create().composite().horizontalPanel();
        final SharedToggleButton allButton = createButton(context.localization().getString("definition.all"), true);
        panel.add(allButton);
        if (sourceType) {
            panel.add(createButton(context.localization().getString("dialog.enumerationMapping.toggleButton.label.mapped"), false));
        } else {
            panel.add(createButton(context.localization().getString("dialog.enumerationMapping.toggleButton.label.selected"), false));
        }

        // Checks identity against the captured allButton, so any other selected button adds the
        // filter; filter is always called at the end, so the change shows right away.
        sharedRadioButtonGroup.setSelectionListener(new SharedEventHandler() {
            @Override
            public void handle(@Nullable final SharedEvent event) {
                if (sharedRadioButtonGroup.getSelected() == allButton) {
                    listBox.removeFilter(filter);
                } else {
                    listBox.addFilter(filter);
                }
                listBox.filter();
            }
        });

    }

    @NotNull
    private final SharedToggleButton createButton(@NotNull final String label, final boolean defaultSelection) {
        // workAsRadioButton(true) together with the shared group lets only one of the two buttons
        // be toggled at a time.
        final SharedToggleButton button = context.create().button().toggle().setStyle().hyperlink().workAsRadioButton(true).setLabel(label);
        button.setToggled(defaultSelection);
        sharedRadioButtonGroup.registerButton(button);
        return button;
    }

}
