/*
 * Builds the sidebar's layout section: a tab switch with one button per DefaultLayout, a text
 * input for the page minimum width, and a help label under the form. Choosing a layout clears the
 * button's toggle, maps its icon back to a DefaultLayout, moves focus to the content area and,
 * after a 1 ms timeout, registers a ChangeToDefaultLayoutCommand on the model's command stack. The
 * width input is checked by the nested Validator, which accepts integers from 100 to 100000, and
 * its apply method registers a SetPageMinWidthCommand. setSidebarModel stores this section on the
 * page-properties sidebar, which then pushes width changes back into the input through
 * updatePageMinWidth and setCurrentPageMinWidthToInput.
 */
package com.cydevia.alm.shared.rpe.sidebar.properties;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.api.model.ModelObjectReference;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.rpe.RpeEventContext;
import com.cydevia.alm.shared.rpe.RpeModel;
import com.cydevia.alm.shared.rpe.layouts.ChangeToDefaultLayoutCommand;
import com.cydevia.alm.shared.rpe.layouts.DefaultLayout;
import com.cydevia.alm.shared.rpe.layouts.SetPageMinWidthCommand;
import com.cydevia.alm.shared.rpe.sidebar.RpeSidebarModel;
import com.cydevia.alm.shared.rpe.sidebar.RpeSidebarSection;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedSwitch;
import com.cydevia.alm.shared.widget.button.SharedToggleButton;
import com.cydevia.alm.shared.widget.composite.SharedFormPanel;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.decorators.ValueValidator;
import com.cydevia.alm.shared.widget.input.RunnableInContext;
import com.cydevia.alm.shared.widget.input.SharedInput;
import com.cydevia.alm.shared.widget.input.WidgetWithValue;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RpeLayoutSection extends RpeSidebarSection {

    /**
     * Debug id set on the width input; it is public so code outside this class can find that
     * input.
     */
    public static final String INPUT_DEBUG_ID = "cydevia-sidebar-rich-page-properties-debug-id";

    /**
     * MIN and MAX are inclusive bounds checked by Validator.validate. The validation message
     * passes the literal strings "100" and "100000", so the message must be kept in step with
     * these constants by hand.
     */
    private static final int MIN = 100;
    private static final int MAX = 100000;

    /**
     * Both widget fields stay null until createWidget runs, and every public method here checks
     * for null, so calls made before then do nothing.
     */
    private transient SharedInput pageMinWidthInput;
    private transient Validator pageMinWidthValidator;

    private RpeLayoutSection() {
    }

    public RpeLayoutSection(@NotNull ModelObjectReference reference) {
        super(reference);
    }

    @Override
    public void initializeData(@NotNull InternalReadOnlyTransaction transaction) {
        // No initialization data needed
    }

    @Override
    @Nullable
    protected String getDisclosurePanelLabel() {
        return localization().getString("richtext.sidebar.richPageProperties.layout");
    }

    @Override
    @Nullable
    protected String getDisclosurePanelDataKey() {
        return "Layout";
    }

    @Override
    @NotNull
    protected SharedWidget<?> createWidget() {
        SharedPanel result = composite().verticalPanel();
        SharedFormPanel layoutFormPanel = composite().formPanel();
        layoutFormPanel.add(localization().getString("richtext.sidebar.richPageProperties.switchLayout"),
                createSwitch());

        layoutFormPanel.add(localization().getString("richtext.sidebar.richPageProperties.pageMinWidth"),
                createPageMinWidthInput());
        result.add(layoutFormPanel);

        result.add(simple().label(localization().getString("richtext.sidebar.richPageProperties.pageMinWidthHelp"))
                .setStylePrimaryName("cydevia-dle-SidebarDocumentProperties-Document-shadow"));

        return result;
    }

    @NotNull
    private SharedWidget<?> createPageMinWidthInput() {
        // The input is stored first, then the validator is attached to it, and only then is the
        // current width copied in, because setCurrentPageMinWidthToInput does nothing while the
        // field is null.
        pageMinWidthInput = context.create().input().plain()
                .ensureDebugId(INPUT_DEBUG_ID)
                .setStylePrimaryName("cydevia-rpe-pagePropertiesSidebar-pageMinWidthInput");

        pageMinWidthValidator = new Validator(pageMinWidthInput);

        setCurrentPageMinWidthToInput();

        return pageMinWidthInput;
    }

    @NotNull
    private SharedSwitch createSwitch() {
        final SharedSwitch tabSwitch = context.create().button().tabSwitch().setStylePrimaryName(
                "cydevia-rpe-pagePropertiesSidebar-layoutSwitch");

        // Buttons are added in enum order and carry only an icon URL. The selection handler relies
        // on DefaultLayout.from to turn that URL back into a layout, so each layout needs a
        // distinct icon.
        for (DefaultLayout layout : DefaultLayout.values()) {
            tabSwitch.addButton().setToggled(false).setIcon(layout.iconUrl);
        }

        tabSwitch.setSelectionListener(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                SharedToggleButton selectedButton = tabSwitch.getSelected();
                // The selected button is untoggled at once, so no button stays marked and each
                // click acts as a one-shot command rather than showing the current layout.
                if (selectedButton != null) {
                    selectedButton.setToggled(false);
                    handleSelectedLayout(DefaultLayout.from(selectedButton.getIconUrl()));
                }
            }
        });

        return tabSwitch;
    }

    /**
     * A null layout, which comes from an icon URL that matches no DefaultLayout, is ignored and
     * registers no command.
     */
    protected void handleSelectedLayout(@Nullable final DefaultLayout selectedLayout) {
        if (selectedLayout != null) {
            executeAction(new RunnableInContext<RpeEventContext>() {
                @Override
                public void run(@NotNull RpeEventContext context) {
                    model.getRpeModel().getCommandStack()
                            .registerCommand(new ChangeToDefaultLayoutCommand(context, selectedLayout));
                }
            });
        }
    }

    /**
     * Focus moves to the content area first. The action then runs on a later tick through a 1 ms
     * browser timeout and executes in an event context (forEvent with true).
     */
    private void executeAction(@NotNull final RunnableInContext<RpeEventContext> action) {
        model.getRpeModel().getContentModel().setFocusToArea();

        context.browserProxy().scheduleTimeout(1, new Runnable() {
            @Override
            public void run() {
                model.getRpeModel().executeInContext().forEvent(true, action);
            }
        });
    }

    public void setCurrentPageMinWidthToInput() {
        if (pageMinWidthInput != null) {
            // The width from the content model becomes the input text, for example 800 becomes
            // "800". Nothing is validated or applied here.
            pageMinWidthInput.setValue(model.getRpeModel().getContentModel().getPageMinWidth() + "");
        }
    }

    /**
     * For example, with the input showing "600", a call with 800 sets "800" and runs the validator
     * with true. A call with 600 returns early, so repeated pushes of the same width do not
     * revalidate.
     */
    public void updatePageMinWidth(int value) {
        if (pageMinWidthInput != null) {
            String oldValue = pageMinWidthInput.getValue();
            String newValue = value + "";
            if (oldValue.equals(newValue))
                return;

            pageMinWidthInput.setValue(newValue);

            if (pageMinWidthValidator != null)
                pageMinWidthValidator.validateAndApply(true);
        }
    }

    @Override
    public void setSidebarModel(@NotNull RpeSidebarModel model) {
        super.setSidebarModel(model);

        // Fills the sidebar's package-private field, which the sidebar uses to forward width
        // updates and refreshes to this section.
        model.getPagePropertiesSidebar().layoutSection = this;
    }

    private class Validator extends ValueValidator<String> {
        public Validator(@NotNull WidgetWithValue<String, ?> widget) {
            super(widget, false);
        }

        @Override
        @Nullable
        protected String validate(@Nullable String value) {
            // The -1 default makes null, non-numeric and out-of-int-range text fail the range
            // check. For example, "abc", "99" and "100001" all return the message, while "100" and
            // "100000" return null.
            int width = -1;

            if (value != null) {
                try {
                    width = Integer.parseInt(value);
                } catch (NumberFormatException e) {
                    // do nothing
                }
            }

            if (width < MIN || width > MAX) {
                return localization().getString("richtext.sidebar.richPageProperties.pageMinWidth.validation",
                        new String[] { "100", "100000" });
            }
            return null;
        }

        @Override
        protected void apply(@Nullable final String value, boolean finished) {
            // The value is parsed again inside the command, so it must be the numeric text that
            // validate accepted.
            final RpeModel rpeModel = model.getRpeModel();
            rpeModel.executeInContext().normal(new RunnableInContext<RpeEventContext>() {
                @Override
                public void run(@NotNull RpeEventContext context) {
                    rpeModel.getCommandStack()
                            .registerCommand(new SetPageMinWidthCommand(rpeModel, context, Integer.parseInt(value)));
                }
            });

        }
    }
}
