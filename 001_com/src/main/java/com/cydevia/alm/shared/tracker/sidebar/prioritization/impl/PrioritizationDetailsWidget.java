/*
 * Sidebar panel that shows and edits the priority of the selected items. getUiProxy builds the
 * panel tree once, and setSelectedUris rebuilds its content for each new selection. The content is
 * a menu button that shows the first and last item's priority labels and offers one entry per
 * enumeration value, followed by a text field with an OK button for typing a number. Both paths
 * write through the model's processor to every selected URI and then fire a model change; refresh
 * redraws the last selection.
 */
package com.cydevia.alm.shared.tracker.sidebar.prioritization.impl;

import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.cydevia.alm.shared.HasUiProxy;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedMenuButton;
import com.cydevia.alm.shared.widget.button.SharedMenuItem;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.composite.SharedSimplePanel;
import com.cydevia.alm.shared.widget.input.SharedInput;
import com.cydevia.reina.web.shared.JSSharedUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PrioritizationDetailsWidget implements HasUiProxy {
    @NotNull
    private final PrioritizationModel model;
    private SharedWidget<?> container;
    private UiContext context;
    private SharedPanel panel;
    /**
     * Holds the list from the last setSelectedUris call. Menu items and manual entry read it when
     * used, not a copy taken when they were built.
     */
    @Nullable
    private List<String> lastSelectedUris;
    
    public PrioritizationDetailsWidget(@NotNull PrioritizationModel model) {
        this.model = model;
    }

    @Override
    public @NotNull SharedWidget<?> getUiProxy(@NotNull UiContext context) {
        // The panels and the stored context come from the first call only; later calls reuse them
        // even if given a different context.
        if (container == null) {
            this.context = context;
            container = createDetailsPanel();
        }
        container.setStylePrimaryName("cydevia-Prioritization-DetailsPanel");
        return container;
    }
    
    @NotNull
    private SharedWidget<?> createDetailsPanel() {
        final SharedSimplePanel parentPanel = context.create().composite().simplePanel().setStylePrimaryName("cydevia-Approvals-detailsParentPanel");
        panel = context.create().composite().verticalPanel();
        final SharedSimplePanel containerPanel = context.create().composite().simplePanel().setStylePrimaryName("cydevia-Approvals-detailsContainerPanel");

        containerPanel.setContent(parentPanel);
        parentPanel.setContent(panel);

        return containerPanel;
    }

    /**
     * Must run after getUiProxy, which creates panel. Content is cleared first, so a null or empty
     * selection leaves the panel empty.
     */
    public void setSelectedUris(@Nullable List<String> selectedUris) {
        lastSelectedUris = selectedUris;
        panel.removeAll();
        if (selectedUris == null || selectedUris.isEmpty()) {
            return;
        }
        final PriorityValue firstData = model.getProcessor().getData(selectedUris.get(0));
        final PriorityValue lastData = model.getProcessor().getData(selectedUris.get(selectedUris.size() - 1));
        // If the first or last URI has no data, nothing is shown, not even the manual entry.
        if (firstData == null || lastData == null) {
            return;
        }
        PriorityEnumeration enumeration = null;
        boolean differentEnumerations = false;
        // The loop ends holding the last URI's enumeration. differentEnumerations becomes true
        // when an enumeration differs from the one before it, as long as that earlier one is not
        // null; for example A, A, B gives true and keeps B.
        for (String uri : selectedUris) {
            PriorityEnumeration uriEnumeration = model.getProcessor().getEnumeration(uri);
            if (enumeration != null && !enumeration.equals(uriEnumeration)) {
                differentEnumerations = true;
            }
            enumeration = uriEnumeration;
        }
        if (enumeration != null &&enumeration.enums != null && !enumeration.enums.isEmpty()) {
            boolean sameLabel = JSSharedUtil.areEqual(firstData.getLabel(), lastData.getLabel());

            final SharedMenuButton menuButton = context.create().button().menuButton().withArrow();
            // With mixed enumerations the button still shows the labels but has no menu entries.
            if (!differentEnumerations) {
                for (final PriorityValue enumValue : enumeration.enums) {
                    final SharedMenuItem item = context.create().button().menuItem(enumValue.getLabel()).setIcon(enumValue.getIcon());
                    item.setSelectionHandler(new Runnable() {
                        @Override
                        public void run() {
                            // A click applies the chosen enum value to every URI of the current
                            // selection.
                            model.getProcessor().setFixedValues(lastSelectedUris, enumValue);
                            model.fireChanged();
                        }
                    });
                    menuButton.addMenuItem(item);
                }
            }
            String firstColor = getColor(firstData);
            String lastColor = getColor(lastData);
            // Uses one padded span when both ends share a label. Otherwise it builds two spans,
            // each in its own color; for example, labels High and Low give "High" followed by " -
            // Low".
            String html = sameLabel ?
                    wrapTextWithColoredSpanAndPadding(firstData.getLabel(), firstColor) :
                    wrapTextWithColoredSpan(firstData.getLabel(), firstColor) + wrapTextWithColoredSpan(" - " + lastData.getLabel(), lastColor);
            menuButton.setHtml(html);
            menuButton.setStylePrimaryName("cydevia-Prioritization-DetailsPanel-PriorityLabel");
            panel.add(menuButton);
        }

        SharedPanel manualPanel = context.create().composite().horizontalPanel();
        manualPanel.add(context.create().simple().label(model.getPrioritizationFieldLabel() + context.localization().getString("definition.colon")).setStylePrimaryName("cydevia-Prioritization-DetailsPanel-Priority"));
        final SharedInput priorityEditor = context.create().input().plain().setStylePrimaryName("cydevia-Prioritization-DetailsPanel-PriorityInput");
        priorityEditor.addKeyUpHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                if (event != null && event.isKey().enter()) {
                    processManualValue(priorityEditor);
                }
            }
        });
        // Only a single selection fills in the field, using the processor's shortened form of the
        // stored priority.
        if (selectedUris.size() == 1) {
            priorityEditor.setValue(model.getProcessor().shortenPriority(firstData.getPriority() + ""));
        }
        manualPanel.add(priorityEditor);
        manualPanel.add(context.create().button().tableBased().setLabel(context.localization().getString("definition.ok"))
        .setStylePrimaryName("cydevia-dle-SidebarButton").addStyleName("cydevia-Prioritization-DetailsPanel-OkButton").addClickHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                processManualValue(priorityEditor);
            }
        }));
        if (enumeration == null) {
            // The extra top margin is added only when the last URI has no enumeration at all, so
            // no menu button sits above this row.
            manualPanel.setStyleProperty("marginTop", "17px");
        }
        panel.add(manualPanel);
    }

    private @NotNull String wrapTextWithColoredSpan(@Nullable String label, @Nullable String color) {
        return "<span class=\"\" style=\"color:" + escape(color) + "\">" + escape(label) + "</span>";
    }

    private @NotNull String wrapTextWithColoredSpanAndPadding(@Nullable String label, @Nullable String color) {
        return "<span class=\"\" style=\"padding-right:5px ;color:" + escape(color) + "\">" + escape(label) + "</span>";
    }

    private @NotNull String escape(@Nullable String text) {
        // String.valueOf turns a null label or color into the text "null" before escaping, so the
        // result is never null.
        return SafeHtmlUtils.htmlEscape(String.valueOf(text));
    }

    private @NotNull String getColor(@NotNull final PriorityValue firstData) {
        // Falls back to black when the value has no color.
        return firstData.getColor() == null ? "#000" : firstData.getColor();
    }
    
    public void refresh() {
        setSelectedUris(lastSelectedUris);
    }

    private void processManualValue(SharedInput priorityEditor) {
        try {
            // Text that Float.parseFloat rejects is ignored, with no message and no change to the
            // model.
            float parseFloat = Float.parseFloat(priorityEditor.getValue());
            // Only the number is set here; the other three constructor arguments are null.
            PriorityValue value = new PriorityValue(parseFloat, null, null, null);
            model.getProcessor().setFixedValues(lastSelectedUris, value);
            model.fireChanged();
        } catch (NumberFormatException numberFormatException) {
            // fail silently
        }
    }
}
