/*
 * Builds the widget sidebar's contents: a row of tag toggle buttons above a panel listing the
 * catalogue's widget entries. The buttons form one radio group. An all-tags button comes first,
 * then one button per sorted tag, then an untagged button when some widget has no tags. Choosing a
 * button rebuilds the widget list filtered by its tag. Clicking a widget entry runs the
 * catalogue's inline or block insert for the current selection, inside a normal editor context.
 */
package com.cydevia.alm.shared.rpe.sidebar.widgets;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.rpe.RpeEventContext;
import com.cydevia.alm.shared.rt.selection.CommonSelectionWithParts;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedRadioButtonGroup;
import com.cydevia.alm.shared.widget.button.SharedToggleButton;
import com.cydevia.alm.shared.widget.composite.SharedCompositePanel;
import com.cydevia.alm.shared.widget.composite.SharedScrollPanel;
import com.cydevia.alm.shared.widget.input.RunnableInContext;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RpeWidgetsView {
    public static final String WIDGET_DEBUG_PREFIX = "WIDGET_";
    public static final String TAG_DEBUG_PREFIX = "cydevia-widget-tag-button-";

    @NotNull
    private final RpeWidgetsModel widgetsModel;
    @NotNull
    private final UiContext context;
    /**
     * Outer widget that the catalogue's getUiProxy hands to the sidebar.
     */
    @NotNull
    final SharedScrollPanel scrollPanel;
    @NotNull
    private final SharedCompositePanel widgetsPanel;

    public RpeWidgetsView(@NotNull RpeWidgetsModel widgetsModel, @NotNull UiContext context) {
        this.widgetsModel = widgetsModel;
        this.context = context;
        scrollPanel = context.create().composite().scroll();
        widgetsPanel = context.create().composite().flowPanel();
        init();
        // Fills the list with every widget at first, matching the all-tags button, which starts
        // toggled.
        tagSelected(null);
    }

    private void init() {
        scrollPanel.setStylePrimaryName("cydevia-rpe-sidebar-widgets-scrollPanel").setVerticalScrollbarCanBeVisible(true).setHorizontalScrollbarCanBeVisible(false);
        SharedCompositePanel main = context.create().composite().flowPanel().setStylePrimaryName("cydevia-rpe-sidebar-widgets-flowPanel");
        main.add(createTagsPanel());
        widgetsPanel.setStylePrimaryName("cydevia-rpe-sidebar-widgets-widgetsPanel");
        main.add(widgetsPanel);
        scrollPanel.setContent(main);
    }

    @NotNull
    private SharedWidget createTagsPanel() {
        SharedCompositePanel tagsPanel = context.create().composite().flowPanel().setStylePrimaryName("cydevia-rpe-sidebar-widgets-tagsPanel");
        SharedRadioButtonGroup group = new SharedRadioButtonGroup();
        final Map<String, SharedToggleButton> tagButtons = createTagButtons(tagsPanel, group);
        // The selected button is matched to its tag by identity; the all-tags button maps to the
        // null key, which shows every widget.
        group.setSelectionListener(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                SharedToggleButton selected = group.getSelected();
                for (Map.Entry<String, SharedToggleButton> entry : tagButtons.entrySet()) {
                    if (selected == entry.getValue()) {
                        tagSelected(entry.getKey());
                    }
                }
            }
        });
        return tagsPanel;
    }

    @NotNull
    private Map<String, SharedToggleButton> createTagButtons(@NotNull SharedCompositePanel tagsPanel, @NotNull SharedRadioButtonGroup group) {
        // Insertion order keeps the buttons' map order the same as their panel order. Keys are
        // null for all, each tag name, and "" for untagged; the "" key is passed to hasTag like
        // any tag.
        Map<String, SharedToggleButton> tagButtons = new LinkedHashMap<String, SharedToggleButton>();
        SharedToggleButton allButton = createTagButton(tagsPanel, group, context.localization().getString("richpages.widgetsSidebar.allTags"));
        allButton.setToggled(true).addStyleName("cydevia-rpe-sidebar-widgets-tagButton-special");
        tagButtons.put(null, allButton);
        for (String tag : widgetsModel.tags) {
            tagButtons.put(tag, createTagButton(tagsPanel, group, tag));
        }
        if (widgetsModel.someUntagged) {
            tagButtons.put("", createTagButton(tagsPanel, group, context.localization().getString("richpages.widgetsSidebar.untagged")).addStyleName("cydevia-rpe-sidebar-widgets-tagButton-special"));
        }
        return tagButtons;
    }

    @NotNull
    private SharedToggleButton createTagButton(@NotNull SharedCompositePanel tagsPanel, @NotNull SharedRadioButtonGroup group, @NotNull String label) {
        // The debug id is built from the label, so a tag "Charts" gives
        // "cydevia-widget-tag-button-Charts".
        SharedToggleButton button = context.create().button().toggle().setLabel(label).workAsRadioButton(true).setStylePrimaryName("cydevia-rpe-sidebar-widgets-tagButton")
                .ensureDebugId(TAG_DEBUG_PREFIX + label);
        tagsPanel.add(button);
        group.registerButton(button);
        return button;
    }

    /**
     * Clears the panel and adds an entry for each widget that matches; a null tag matches every
     * widget.
     */
    private void tagSelected(@Nullable String tag) {
        widgetsPanel.removeAll();
        for (final String key : widgetsModel.widgets.keySet()) {
            final RpeWidgetModel widgetModel = widgetsModel.widgets.get(key);
            if (widgetModel != null && (tag == null || widgetModel.hasTag(tag))) {
                // Each entry's handler captures its own id and inline flag, and its debug id is
                // "WIDGET_" plus the widget id, for example
                // "WIDGET_com.cydevia.pageParametersForm".
                widgetsPanel.add(widgetModel.getUiProxy(context, widgetsPanel, new SharedEventHandler() {

                    @Override
                    public void handle(@Nullable SharedEvent event) {
                        handleClick(key, widgetModel.isInline());
                    }
                }).ensureDebugId(WIDGET_DEBUG_PREFIX + key));
            }
        }
    }

    /**
     * Reads the selection inside the editor context and uses the catalogue's editor model, so
     * setSidebar must already have run.
     */
    protected void handleClick(@NotNull final String widgetId, final boolean inline) {
        widgetsModel.model.getContentModel().executeInContext().normal(new RunnableInContext<RpeEventContext>() {
            @Override
            public void run(@NotNull RpeEventContext context) {
                CommonSelectionWithParts selection = context.getSelection();
                if (inline) {
                    widgetsModel.insertInlineWidget(widgetId, context, selection);
                } else {
                    widgetsModel.insertBlockWidget(widgetId, context, selection);
                }
            }
        });
    }
}
