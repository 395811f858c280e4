/*
 * Shows a label, a text field holding a revision string, a date button and, when a project id is
 * set, a baseline button, all in one horizontal panel. The panel is built on the first getUiProxy
 * call, which also stores the UiContext that every later builder, popup and service call uses.
 * Until then setRevision only keeps the value for the field's starting text, and getRevision
 * returns an empty string. Each button creates its popup on its first click and toggles it on
 * later clicks. A date lookup or a baseline choice writes a revision into the field, closes the
 * popup and calls the search trigger with a null event.
 */
package com.cydevia.alm.shared.widget.input.picker;

import com.cydevia.alm.shared.HasUiProxy;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.ModelObjectReference;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedViewerFilter;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.composite.SharedPopupPanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanelBackground;
import com.cydevia.alm.shared.widget.input.SharedDatePicker;
import com.cydevia.alm.shared.widget.input.SharedInput;
import com.cydevia.alm.shared.widget.input.SharedSearchComponent;
import com.cydevia.alm.shared.widget.listbox.SharedListBox;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;
import com.cydevia.portal.shared.JSDateOnly;
import com.cydevia.reina.web.js.util.JSDate;

import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RevisionPicker implements HasUiProxy {
    /**
     * Passed to ensureDebugId on the baseline button so it can be found by its id.
     */
    @NotNull
    public static final String baselineButtonDebugId = "RevisionPicker.baselineButton";
    /**
     * Passed to ensureDebugId on the date button.
     */
    @NotNull
    public static final String dateButtonDebugId = "RevisionPicker.dateButton";
    /**
     * Null until getUiProxy runs; createComposite, both popups and the service calls all read it.
     */
    private UiContext context;
    private SharedWidget<?> widget;
    /**
     * Null until the panel is built, which is why getRevision, setRevision and setFocus check it
     * first.
     */
    private SharedInput editor;
    /**
     * Read once, when the editor is created; after that setRevision writes straight to the editor.
     */
    private String initialValue;
    private String label;
    private SharedEventHandler searchTrigger;
    /**
     * Created on the first click of the date button and reused, so the calendar and its handler
     * are built only once.
     */
    private DatePickerPopup datePickerPopup;
    private BaselinePickerPopup baselinePickerPopup;
    private ModelObjectReference objectReference;
    /**
     * When null, no baseline button is added, and so requestContent is never reached without a
     * project id.
     */
    @Nullable
    private String projectId;

    /**
     * Leaves every field null, so getUiProxy would fail on a null label and trigger.
     */
    @SuppressWarnings("unused")
    private RevisionPicker() {
    }

    public RevisionPicker(@NotNull ModelObjectReference objectReference, @Nullable String projectId, @NotNull String label, @NotNull SharedEventHandler searchTrigger) {
        this.objectReference = objectReference;
        this.projectId = projectId;
        this.label = label;
        this.searchTrigger = searchTrigger;
    }

    @NotNull
    public String getRevision() {
        // Trims on every read, so "  42 " typed by the user comes back as "42".
        return editor != null
                ? editor.getValue().trim()
                : "";
    }

    public void setRevision(@Nullable String value) {
        // The value goes through getNotNullTrimmed before it is stored in either place.
        value = StringUtils.getNotNullTrimmed(value);
        if (editor != null) {
            editor.setValue(value);
        } else {
            initialValue = value;
        }
    }

    @Override
    @NotNull
    public SharedWidget<?> getUiProxy(@NotNull UiContext context) {
        // Only the first call builds the panel and stores its context; later calls return the same
        // widget and ignore the context passed in.
        if (widget == null) {
            this.context = context;
            widget = createComposite();
        }
        return widget;
    }

    public void setFocus() {
        // Does nothing before the panel exists.
        if (editor != null) {
            editor.setFocusLater();
        }
    }

    @NotNull
    private SharedPanel createComposite() {
        SharedPanel composite = context.create().composite().horizontalPanel();
        composite.setStylePrimaryName("cydevia-PlanningPage-HistoryViewBase-RevisionComposite");
        composite.add(context.create().simple().label(label).setStylePrimaryName("cydevia-PlanningPage-HistoryViewBase-RevisionLabel"));

        // Assigned inside add so the key handler below and the getters work on this same input.
        composite.add(editor = context.create().input().plain()
                .setValue(initialValue)
                .setStylePrimaryName("cydevia-PlanningPage-HistoryViewBase-RevisionInput")
        );
        // Unlike the popups, which pass null, this hands the key event itself to the search
        // trigger; other keys are ignored.
        editor.addKeyUpHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                // Enter or Escape
                if (event != null && (event.getKeyCode() == 13 || event.getKeyCode() == 27)) {
                    searchTrigger.handle(event);
                }
            }
        });

        composite.add(createDatePickerButton());

        // The baseline picker needs a project id for its request, so its button is left out
        // without one.
        if (projectId != null) {
            composite.add(createBaselinePickerButton());
        }

        return composite;
    }

    @NotNull
    private SharedWidget<?> createDatePickerButton() {
        // Kept in a final variable so the click handler can give the popup this button as its
        // anchor and auto-hide partner.
        final SharedButton result = context.create().button().tableBased();
        return result
                .setStylePrimaryName("cydevia-PlanningPage-HistoryViewBase-RevisionSmallButton")
                .setIcon("/cydevia/ria/images/datePicker.png")
                .setTitle(context.localization().getString("form.history.revisionPicker.datePicker.tooltip"))
                .ensureDebugId(dateButtonDebugId)
                .addClickHandler(new SharedEventHandler() {
                    @Override
                    public void handle(@Nullable SharedEvent event) {
                        // Lazily created so no popup content is built until the user asks for it.
                        if (datePickerPopup == null) {
                            datePickerPopup = new DatePickerPopup(result);
                        }
                        datePickerPopup.openPopup();
                    }
                });
    }

    @NotNull
    private SharedWidget<?> createBaselinePickerButton() {
        final SharedButton result = context.create().button().tableBased();
        return result
                .setStylePrimaryName("cydevia-PlanningPage-HistoryViewBase-RevisionSmallButton")
                .setIcon("/cydevia/ria/images/baselinePicker.png")
                .setTitle(context.localization().getString("form.history.revisionPicker.baselinePicker.tooltip"))
                .ensureDebugId(baselineButtonDebugId)
                .addClickHandler(new SharedEventHandler() {
                    @Override
                    public void handle(@Nullable SharedEvent event) {
                        if (baselinePickerPopup == null) {
                            baselinePickerPopup = new BaselinePickerPopup(result);
                        }
                        baselinePickerPopup.openPopup();
                    }
                });
    }

    /**
     * Wraps an auto-hiding popup panel shown next to the button that opens it; subclasses fill
     * popupPanel and extend open.
     */
    private class BasePopup {
        @NotNull
        private final SharedWidget<?> button;

        @NotNull
        protected final SharedPopupPanel popupPanel;

        public BasePopup(@NotNull SharedWidget<?> widget, @NotNull String className) {
            button = widget;
            // The button is an auto-hide partner, so a click on it is handled by the toggle in
            // openPopup.
            popupPanel = context.create().composite().popupPanel()
                    .setStylePrimaryName(className)
                    .setAutoHide(true)
                    .addAutoHidePartner(button);
        }

        protected void open() {
            popupPanel.showRelativeTo(button);
        }

        protected void close() {
            popupPanel.hide();
        }

        public void openPopup() {
            // A second click on the same button closes a popup that is already shown.
            if (popupPanel.isShown()) {
                close();
            } else {
                open();
            }
        }
    }

    /**
     * Swaps its content between the calendar and a loading panel while a date is looked up on the
     * server.
     */
    private class DatePickerPopup extends BasePopup {
        @NotNull
        private final SharedDatePicker calendar;

        public DatePickerPopup(@NotNull SharedWidget<?> widget) {
            super(widget, "cydevia-PlanningPage-HistoryViewBase-DatePickerPopup");
            calendar = createContent();
            popupPanel.setContent(calendar);
        }

        @NotNull
        private SharedDatePicker createContent() {
            final SharedDatePicker datePicker = context.create().input().datePicker();
            return datePicker.setChangeHandler(new SharedEventHandler() {
                @Override
                public void handle(@Nullable SharedEvent event) {
                    Date value = datePicker.getValue();
                    // A change to an empty value sends no request.
                    if (value != null) {
                        requestRevision(value);
                    }
                }
            });
        }

        private void requestRevision(@NotNull final Date value) {
            // Replaces the calendar with an RPC-aware panel for the length of the request; the
            // callback puts the calendar back or closes the popup.
            final SharedRpcAwarePanel rpcWidget = context.create().composite().rpcAwarePanel()
                    .setPanelBackground(SharedRpcAwarePanelBackground.White)
                    .setStylePrimaryName("cydevia-PlanningPage-HistoryViewBase-DatePickerRPC");
            popupPanel.setContent(rpcWidget);

            // Start of the day after the selected date
            JSDateOnly tomorrow = new JSDateOnly(new JSDate(value).getNormalizedDate()).addDays(1);
            //noinspection ObjectNRequiredForModel
            context.service().universalService().initialize(new RevisionByDateRequest(objectReference, tomorrow), new RPCWidgetCallback<RevisionByDateRequest>(null, rpcWidget, true) {
                @Override
                public void callback(RevisionByDateRequest result) {
                    String revision = result.getRevision();
                    // With no revision the calendar is shown again and the popup stays open, and
                    // the alert names the object's prototype label and the picked date.
                    if (revision == null) {
                        popupPanel.setContent(calendar);
                        String prototypeLabel = context.localization().getString("field." + objectReference.prototype().oldApiPrototype() + "._proto.label");
                        context.browserProxy().alert(context.localization().getString("form.history.revisionPicker.revisionDoesNotExistForThisDate", new String[]{prototypeLabel, context.localization().formatDateOnly(value)}));
                    } else {
                        // Writes the field, closes the popup, then runs the search with the new
                        // value.
                        setRevision(revision);
                        close();
                        searchTrigger.handle(null);
                    }
                }
            });
        }

        @Override
        public void open() {
            // Restores the calendar in case a loading panel was left in place, and clears the last
            // picked date before showing it.
            popupPanel.setContent(calendar);
            calendar.setValue(null);
            super.open();
        }
    }

    /**
     * Loads the baselines once, when the popup is first created; searchField, baselines and list
     * stay null until that response arrives.
     */
    private class BaselinePickerPopup extends BasePopup {
        private SharedSearchComponent searchField;
        private List<BaselinesRequest.BaselineSharedItem> baselines;
        private SharedListBox<BaselinesRequest.BaselineSharedItem> list;

        public BaselinePickerPopup(@NotNull SharedWidget<?> widget) {
            super(widget, "cydevia-PlanningPage-HistoryViewBase-BaselinePickerPopup");

            SharedRpcAwarePanel rpcPanel = context.create().composite().rpcAwarePanel()
                    .setPanelBackground(SharedRpcAwarePanelBackground.White)
                    .setStylePrimaryName("cydevia-PlanningPage-HistoryViewBase-BaselinePickerRPC");
            popupPanel.setContent(rpcPanel);
            // The request is sent at construction, so reopening the popup shows the same list
            // without asking the server again.
            requestContent(rpcPanel);
        }

        private void requestContent(@NotNull final SharedRpcAwarePanel rpcPanel) {
            //noinspection ObjectNRequiredForModel
            context.service().universalService().initialize(new BaselinesRequest(objectReference, ObjectUtils.notNull(projectId)), new RPCWidgetCallback<BaselinesRequest>(null, rpcPanel, true) {
                @Override
                public void callback(BaselinesRequest result) {
                    baselines = result.getItems();
                    // The content is only built here, after the items are known, and the search
                    // field gets focus for typing at once.
                    rpcPanel.setContent(createContent());
                    searchField.setFocusLater();
                }
            });
        }

        @SuppressWarnings("unchecked")
        @NotNull
        private SharedWidget<?> createContent() {
            // Raw cast, hence the unchecked warning being suppressed on this method.
            list = (SharedListBox) context.create().listBox().plain()
                    .setEnabledKeyItemMovement(true)
                    .setHorizontalScrollbarCanBeVisible(false)
                    .setStylePrimaryName("cydevia-PlanningPage-HistoryViewBase-BaselinePickerListBox");

            SharedPanel contentPanel = context.create().composite().verticalPanel().verticalAlignment().middle()
                    .setStylePrimaryName("cydevia-PlanningPage-HistoryViewBase-BaselinePickerContent");
            contentPanel.add(searchField = context.create().input().search()
                    .setStylePrimaryName("cydevia-PlanningPage-HistoryViewBase-BaselinePickerSearch"));
            contentPanel.add(list);
            // Lets the list take the panel's full size next to the search field.
            contentPanel.setSize(list, "100%");

            list.setItems(new StrictListImpl<>(baselines));
            // The search field drives this list, and the filter below reads the field's text on
            // each call to select.
            searchField.registerViewer(list);
            list.addFilter(createFilter());
            list.addSelectionListener(new SharedListBox.SelectionListener() {
                @Override
                public void selectionChanged() {
                    BaselinesRequest.BaselineSharedItem selectedItem = list.getSelectedItem();
                    // A null selection, such as when open clears the selection, is ignored instead
                    // of writing an empty revision.
                    if (selectedItem == null) {
                        return;
                    }
                    setRevision(selectedItem.getRevision());
                    close();
                    searchTrigger.handle(null);
                }
            });
            return contentPanel;
        }

        @NotNull
        private SharedViewerFilter<BaselinesRequest.BaselineSharedItem> createFilter() {
            return new SharedViewerFilter<BaselinesRequest.BaselineSharedItem>() {
                @Override
                public boolean select(@NotNull BaselinesRequest.BaselineSharedItem item) {
                    String filter = searchField.getValue();
                    // Tests each baseline's label against the current search text with
                    // matchesFilter.
                    return StringUtils.matchesFilter(item.getLabel(), filter);
                }
            };
        }

        @Override
        public void open() {
            // Both checks cover a reopen while the first request is still pending, when no content
            // exists yet.
            if (searchField != null) {
                searchField.setFocusLater();
            }
            if (list != null) {
                // Clearing the selection lets the user pick the same baseline again and fire the
                // listener once more.
                list.setSelectedItem(null);
            }
            super.open();
        }
    }
}
