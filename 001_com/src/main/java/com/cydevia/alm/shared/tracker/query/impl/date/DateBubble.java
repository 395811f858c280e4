/*
 * Query bubble for a date field whose state lives in a DateBubbleModel: the model builds the
 * Lucene query part and the value label, and the bubble adds Any/None labels and negation. Its
 * edit window is built once, on demand, by the inner Editor: Any/None links, relative-date buttons
 * and a Not toggle on top, from and to pickers in a grid below. Editor and RelativeDateGroup each
 * keep a selfUpdate flag so showing model state in widgets does not feed it back, and each model
 * event refreshes the editor, label and search.
 */
package com.cydevia.alm.shared.tracker.query.impl.date;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.tracker.query.Bubble;
import com.cydevia.alm.shared.tracker.query.LuceneQueryPart;
import com.cydevia.alm.shared.tracker.query.impl.AbstractBubble;
import com.cydevia.alm.shared.tracker.query.impl.components.AnyNoneComponent;
import com.cydevia.alm.shared.tracker.query.impl.components.NotComponent;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedRadioButtonGroup;
import com.cydevia.alm.shared.widget.button.SharedToggleButton;
import com.cydevia.alm.shared.widget.composite.SharedGrid;
import com.cydevia.alm.shared.widget.composite.SharedPanel;

import java.util.Date;
import java.util.EnumMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DateBubble extends AbstractBubble {
    public static final String RELATIVE_DATE_DEBUG_ID_PREFIX = "cydevia-DateBubble-relative-";
    public static final String FROM_DATE_PICKER_DEBUG_ID = "cydevia-DateBubble-from-DatePicker";
    public static final String TO_DATE_PICKER_DEBUG_ID = "cydevia-DateBubble-to-DatePicker";
    public static final String FROM_DATE_LABEL_DEBUG_ID = "cydevia-DateBubble-from-Label";
    public static final String TO_DATE_LABEL_DEBUG_ID = "cydevia-DateBubble-to-Label";
    public static final String FROM_DATE_CHECK_BUTTON_DEBUG_ID = "cydevia-DateBubble-from-CheckButton";
    public static final String TO_DATE_CHECK_BUTTON_DEBUG_ID = "cydevia-DateBubble-to-CheckButton";
    private DateBubbleModel model;
    /**
     * Read only when the editor is built, so changing it after the edit window exists does not
     * alter that window.
     */
    private boolean showAnyNone = true;

    private DateBubble() {
    }

    public DateBubble(@NotNull String fieldId,
            @NotNull String fieldLabel,
            @NotNull DateBubbleModel anyNoneModel) {
        super(fieldId, fieldLabel);
        model = anyNoneModel;
    }
    
    
    @NotNull
    public DateBubble showAnyNone(boolean show) {
        showAnyNone = show;
        return this;
    }

    @Override
    @NotNull
    public Bubble myClone() {
        // The copy gets a model from the model's own myClone and carries over the Any/None
        // setting.
        return new DateBubble(fieldId, fieldLabel, (DateBubbleModel) model.myClone()).showAnyNone(showAnyNone);
    }

    public boolean initializeFrom(@NotNull LuceneQueryPart query) {
        return model.initializeFrom(query);
    }

    @Override
    @Nullable
    protected LuceneQueryPart getLuceneQueryPart() {
        return model.getLuceneQueryPart(fieldId);
    }

    @Override
    @NotNull
    protected String getLabelValuePart(@NotNull UiContext context) {
        // An Any or None label, when one is returned, replaces the model's own description of the
        // dates.
        final String anyOrNoneLabel = getAnyOrNoneLabel(model, context);
        if (anyOrNoneLabel != null) {
            return anyOrNoneLabel;
        } else {
            return model.getLabelValuePart(context);
        }
    }

    @Override
    protected boolean isNegative() {
        // Negation counts only for a real date condition: with Any or None set the not flag is
        // ignored, so not plus None is not reported as negative.
        if (model.isNot() && !model.isAny() && !model.isNone()) {
            return true;
        }
        return false;
    }

    @Override
    protected void requestEditWindowContent() {
        // nothing to do
    }

    @Override
    @Nullable
    protected SharedWidget getEditWindowContent() {
        // Created on the first request and reused afterwards, keeping its widgets and model
        // listeners.
        if (editor == null) {
            editor = new Editor();
        }
        return editor.panel;
    }

    private transient Editor editor;

    private final class Editor {
        @NotNull
        private final SharedPanel panel;

        @NotNull
        private final AnyNoneComponent anyNoneComponent;

        private RelativeDateGroup relativeDateGroup;

        @NotNull
        private final NotComponent notComponent = new NotComponent();

        private DateBubblePickerGroup fromGroup;

        private DateBubblePickerGroup toGroup;

        /**
         * True while updateAll runs; the picker setValue overrides check it so dates being
         * displayed are not written back to the model.
         */
        private boolean selfUpdate;


        public Editor() {
            panel = context.create().composite().verticalPanel()
                    .setStylePrimaryName("cydevia-BubblePanel-DateBubble-Main");
            anyNoneComponent = new AnyNoneComponent(context.localization().getString("bubblePanel.enumeratedBubble.Any"),
                    context.localization().getString("bubblePanel.enumeratedBubble.None"));
            // Order matters: the top and middle panels create the relative-date group and the
            // pickers, and connectModel comes last so the listener calling updateAll finds all of
            // them.
            createTopPanel();
            createMiddlePanel();
            panel.add(createBottomPanel());
            connectModel();
        }

        

        private void connectModel() {
            // setModel syncs each component at once if its widget already exists, which after
            // createTopPanel holds for the Not toggle and, unless hidden, the Any/None links.
            anyNoneComponent.setModel(model);
            notComponent.setModel(model);
            // Every model change, including ones made from this editor's own widgets, refreshes
            // the whole editor and triggers a new search.
            model.addListener(new SharedEventHandler() {
                @Override
                public void handle(@Nullable SharedEvent event) {
                    updateAll();
                }
            });
        }

        private void createTopPanel() {
            final SharedPanel topPanel = context.create().composite().horizontalPanel()
                    .setStylePrimaryName("cydevia-BubblePanel-EditPanel-EnumeratedBubble-HeaderComposite")
                    .addStyleName("cydevia-BubblePanel-DateBubble-Header");

            if (showAnyNone) {
                topPanel.add(anyNoneComponent.getUiProxy(context));
            }

            relativeDateGroup = new RelativeDateGroup(topPanel);

            topPanel.add(notComponent.getUiProxy(context));

            panel.add(topPanel);
        }

        private void createMiddlePanel() {
            // Both picker groups share this 2 by 4 grid; the boolean passed to each tells it
            // whether it is the from side.
            final SharedGrid grid = context.create().composite().grid().resize(2, 4)
                    .setStylePrimaryName("cydevia-BubblePanel-DateBubble-Grid");
            createFromGroup(grid);
            createToGroup(grid);
            panel.add(grid);
        }

       

        protected void createFromGroup(SharedGrid grid) {
            fromGroup = new DateBubblePickerGroup(context, grid, true /* from */) {
                @Override
                protected void setValue(@Nullable Date value) {
                    // A date the user picks becomes the model's from date; values set while
                    // updateAll refreshes the picker are ignored.
                    if(!selfUpdate){
                        model.from(value);
                    }
                }

                @Override
                @Nullable
                protected Date getValue() {
                    return model.getFrom();
                }
            };
        }

        protected void createToGroup(SharedGrid grid) {
            toGroup = new DateBubblePickerGroup(context, grid, false /* from */) {
                @Override
                protected void setValue(@Nullable Date value) {
                    if (!selfUpdate) {
                        model.to(value);
                    }
                }

                @Override
                @Nullable
                protected Date getValue() {
                    return model.getTo();
                }
            };
        }

       

        private void updateAll() {
            // Returns at once if a refresh is already running, so a model event raised during the
            // refresh cannot start another.
            if (selfUpdate) {
                return;
            }
            try {
                selfUpdate = true;
                // Widgets are refreshed first, then the bubble label, and the search is triggered
                // last; finally clears the flag even if a step throws, so later model events are
                // not ignored.
                relativeDateGroup.update();
                fromGroup.update();
                toGroup.update();
                updateLabel();
                triggerSearch();
            } finally {
                selfUpdate = false;
            }
        }
    }

    /**
     * Radio group with one link per RelativeDate constant; choosing one sets that relative date on
     * the model, and update() shows the model's current choice on the buttons.
     */
    private final class RelativeDateGroup {
        @NotNull
        private SharedRadioButtonGroup group;

        @NotNull
        private Map<RelativeDate, SharedToggleButton> buttons = new EnumMap<RelativeDate, SharedToggleButton>(RelativeDate.class);

        private boolean selfUpdate;

        public RelativeDateGroup(@NotNull SharedPanel topPanel) {
            group = new SharedRadioButtonGroup();
            group.setSelectionListener(new SharedEventHandler() {
                @Override
                public void handle(@Nullable SharedEvent event) {
                    if (selfUpdate) {
                        return;
                    }
                    // Matches the group's selection by button identity; selections made by
                    // update() returned above, and if nothing matches the model is left as is but
                    // the editor still refreshes.
                    for (Map.Entry<RelativeDate, SharedToggleButton> entry : buttons.entrySet()) {
                        if (entry.getValue() == group.getSelected()) {
                            model.relative(entry.getKey());
                            break;
                        }
                    }
                    editor.updateAll();
                }
            });
            
            SharedToggleButton lastCreatedButton = null;
            // Buttons are added in declaration order, and the last one is sized to 100% of the top
            // panel.
            for (final RelativeDate relativeDate : RelativeDate.values()) {
                lastCreatedButton = createRelativeDateButton(relativeDate, group);
                topPanel.add(lastCreatedButton);
            }
            if (lastCreatedButton != null) { 
                topPanel.setSize(lastCreatedButton, "100%");
            }
        }

        @NotNull
        private SharedToggleButton createRelativeDateButton(@NotNull final RelativeDate relativeDate, @NotNull SharedRadioButtonGroup group) {
            // Each button starts toggled when it matches the model's relative date; its debug id
            // is the prefix followed by the constant's name.
            SharedToggleButton button = context.create().button().toggle().setLabel(relativeDate.getLabel(context)).workAsRadioButton(true)
                    .setToggled(model.getRelativeDate() == relativeDate)
                    .setStyle().hyperlink();
            button = button.ensureDebugId(new StringBuilder(RELATIVE_DATE_DEBUG_ID_PREFIX).append(relativeDate.name()).toString());
            group.registerButton(button);
            buttons.put(relativeDate, button);
            return button;
        }

        private void update() {
            if (selfUpdate) {
                return;
            }
            try {
                selfUpdate = true;
                // No relative date in the model clears the group's selection; otherwise the
                // matching button is toggled on.
                if (model.getRelativeDate() == null) {
                    group.deSelect();
                } else {
                    buttons.get(model.getRelativeDate()).setToggled(true);
                }
            } finally {
                selfUpdate = false;
            }
        }
    }

    @NotNull
    public DateBubbleModel getModel() {
        return model;
    }
}
