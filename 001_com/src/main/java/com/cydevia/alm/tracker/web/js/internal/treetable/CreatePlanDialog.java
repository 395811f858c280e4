/*
 * Builds and drives a dialog that creates a plan or template in one project. The constructor
 * builds a name input and an id input, plus a parent-plan combo that the server fills
 * asynchronously. Typing a name fills the id automatically until the user types an id of their
 * own. Create trims and validates the id, then persists a CreatePlanRequest; the server's answer
 * decides whether the dialog closes, refocuses the id, reloads the parents or switches to template
 * selection. The optional template reference and the rich-page flag are set through fluent setters
 * and are read only when the request is built.
 */
package com.cydevia.alm.tracker.web.js.internal.treetable;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.plan.PlanReference;
import com.cydevia.alm.shared.api.model.plan.internal.InternalPlan;
import com.cydevia.alm.shared.api.model.plan.internal.SharedPlanItem;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.util.AsciiConverterUtils;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedDialog;
import com.cydevia.alm.shared.widget.composite.SharedGrid;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanelBackground;
import com.cydevia.alm.shared.widget.input.SharedCombo;
import com.cydevia.alm.shared.widget.input.SharedInput;
import com.cydevia.alm.shared.widget.item.DeselectableSharedItemWrapper;
import com.cydevia.alm.ui.client.InvalidChars;
import com.cydevia.alm.ui.client.rpc.RPCExtendedCallback;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;
import com.cydevia.alm.ui.shared.ICallback;
import com.cydevia.alm.ui.shared.wiki.plans.CreatePlanRequest;
import com.cydevia.alm.ui.shared.wiki.plans.PlanRequestUtil;
import com.cydevia.reina.web.shared.localization.Localization;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CreatePlanDialog {

    /**
     * Debug ids attached to the widgets, so tests can locate them.
     */
    public static final String ID_INPUT = "idInput";
    public static final String NAME_INPUT = "nameInput";
    public static final String PARENT_COMBO = "parentCombo";
    public static final String PARENT_LABEL = "parentLabel";
    public static final String CREATE_BUTTON = "createButton";

    @NotNull
    private final UiContext context;
    @NotNull
    private final String projectId;
    @Nullable
    private PlanReference templateReference;
    @NotNull
    private final SharedDialog dialog;
    @NotNull
    private final SharedRpcAwarePanel rpcPanel;

    @NotNull
    private final SharedInput nameInput;
    @NotNull
    private final SharedInput idInput;
    @NotNull
    private final SharedCombo<DeselectableSharedItemWrapper<SharedPlanItem>> parentCombo;
    private SharedButton createButton;
    private ICallback<PlanReference> createCallback;
    /**
     * True while the id should mirror the name. The id handler resets it whenever the user edits
     * the id field.
     */
    private boolean planIdFromName = true;
    private boolean isTemplate;
    private boolean createRichPagePlan;

    public CreatePlanDialog(@NotNull UiContext context, @NotNull String projectId, @NotNull String label, boolean isTemplate, @Nullable PlanReference parent, @Nullable ICallback<PlanReference> callback) {
        this.context = context;
        this.projectId = projectId;
        this.isTemplate = isTemplate;
        // Defaults to a rich page plan only when the configuration does not use a wiki in plans;
        // setCreateRichPagePlan can override this before Create is pressed.
        this.createRichPagePlan = !context.config().useWikiInPlan();
        this.createCallback = callback;

        // Templates always get the localized "template" word in the title; otherwise the caller's
        // label is used.
        String title = getTitle(isTemplate ? context.localization().getString("definition.template") : label);
        this.dialog = context.create().composite().dialog().title(title);
        this.rpcPanel = context.create().composite().rpcAwarePanel().setPanelBackground(SharedRpcAwarePanelBackground.White);

        this.dialog.setContent(this.rpcPanel);

        this.nameInput = createInput(NAME_INPUT);
        this.idInput = createInput(ID_INPUT);

        this.parentCombo = createParentCombo();
        // Starts the server request for parent plans right away; the combo is filled, and the
        // given parent preselected, only when the callback arrives.
        fillParentCombo(parent);
        createGrid();
        addButtons();
    }

    @NotNull
    public CreatePlanDialog setTemplateReference(@Nullable PlanReference templateReference) {
        this.templateReference = templateReference;
        return this;
    }

    @NotNull
    private String getTitle(@NotNull String label) {
        // Labels over 30 characters are cut. A 40-character label becomes its first 30 characters
        // plus " ...", and the result fills the placeholder of the localized title.
        String title = label.length() <= 30 ? label : label.substring(0, 30) + " ...";
        return this.context.localization().getString("dialog.createPlan.title", new String[] { title });
    }

    private void createGrid() {
        // Templates get a 2-row grid with no parent row; plans get a third row holding the parent
        // label and combo.
        SharedGrid grid = this.context.create().composite().grid().resize(this.isTemplate ? 2 : 3, 2).setStylePrimaryName("cydevia-CreatePlan-grid");
        
        grid.getCell(0, 0).setWidget(createNameLabel());
        grid.getCell(0, 1).setWidget(this.nameInput);
        grid.getCell(1, 0).setWidget(createIdLabel());
        grid.getCell(1, 1).setWidget(this.idInput);

        if (!this.isTemplate) {
            grid.getCell(2, 0).setWidget(createParentLabel());
            grid.getCell(2, 1).setWidget(this.parentCombo);
        }

        this.rpcPanel.setContent(grid);

        // The automatic-id handlers are attached only after the inputs sit in the grid.
        addNameToIdTransformer();
        addIdTransformer();
    }

    private void addButtons() {
        this.createButton = this.dialog.addButton(context.localization().getString("definition.create"), false).addClickHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                // The id is trimmed and cleaned of invalid plan characters, and the name is
                // trimmed, before validation. That way the value that is validated and sent
                // matches what the user sees.
                idInput.setValue(replaceInvalidChars(idInput.getValue().trim()));
                nameInput.setValue(nameInput.getValue().trim());
                // A non-null message means the id is invalid; it is shown as a browser alert and
                // nothing is sent.
                String validationMessage = InvalidChars.PLAN.validateField(idInput.getValue(), Localization.getString("definition.id"));
                if (validationMessage != null) {
                    context.browserProxy().alert(validationMessage);
                } else {
                    create();
                }
            }
        }).ensureDebugId(CREATE_BUTTON);
        this.dialog.addButton(context.localization().getString("definition.cancel"), true);
    }

    private void create() {
        // Disabled while the request is in flight, so repeated clicks do not send duplicate create
        // requests.
        this.createButton.setEnabled(false);
        this.context.service().universalService().persist(this.createRequest(), new RPCExtendedCallback<CreatePlanRequest>(null, this.rpcPanel, false) {
            @Override
            public void callback(CreatePlanRequest result) {
                createButton.setEnabled(true);
                // navigate interprets the server's outcome. Only VALID notifies the caller's
                // callback with the new reference and closes the dialog. If the plan already
                // existed, focus returns to the id so the user can change it. A missing parent
                // reloads the combo with no preselection. A missing template closes this dialog
                // and opens the template selector without the original callback.
                switch (result.navigate(context)) {
                    case VALID:
                        if (createCallback != null) {
                            createCallback.callback(result.getReference());
                        }
                        dialog.close();
                        break;
                    case PLAN_EXISTED_BEFORE:
                        idInput.setFocus(true);
                        break;
                    case PARENT_MISSING:
                        fillParentCombo(null);
                        break;
                    case TEMPLATE_MISSING:
                        dialog.close();
                        new CreatePlanSelectorDialog(context, projectId, true, null).show();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    @NotNull
    public CreatePlanDialog setCreateRichPagePlan(boolean value) {
        this.createRichPagePlan = value;
        return this;
    }

    @NotNull
    private CreatePlanRequest createRequest() {
        // The reference is built from the current id text only; both nulls leave its other parts
        // unset.
        PlanReference ref = new PlanReference(projectId, this.idInput.getValue(), null, null);
        CreatePlanRequest request = new CreatePlanRequest(ref, nameInput.getValue(), this.isTemplate);
        request.setTemplateReference(templateReference);
        request.setCreateRichPagePlan(this.createRichPagePlan);

        DeselectableSharedItemWrapper<SharedPlanItem> wrapper = this.parentCombo.getSelectedItem();
        // A "not selected" wrapper means no parent, so the request's parent reference becomes
        // null.
        SharedPlanItem parentItem = wrapper.isNotSelected() ? null : wrapper.getItem();
        request.setParentReference(parentItem != null ? parentItem.getReference() : null);

        return request;
    }

    @NotNull
    public SharedDialog show(@Nullable SharedWidget referenceWidget) {
        this.dialog.show(referenceWidget);
        // Focus goes to the name, since the id is normally derived from it.
        this.nameInput.setFocus(true);
        return this.dialog;
    }

    private void addNameToIdTransformer() {
        SharedEventHandler handler = new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                // Conversion runs only while planIdFromName is true. The ASCII id arrives through
                // a callback, which overwrites whatever the id field currently holds.
                if (planIdFromName) {
                    AsciiConverterUtils.convertToAsciiId(nameInput.getValue(), InvalidChars.PLAN, context, new ICallback<String>() {
                        @Override
                        public void callback(String object) {
                            idInput.setValue(object);
                        }
                    });
                }
            }
        };
        this.nameInput.addKeyUpHandler(handler);
        // Listens to both key-up and change events, so the id follows typing as well as pasted or
        // committed text.
        this.nameInput.setChangeHandler(handler);
    }

    private void addIdTransformer() {
        SharedEventHandler handler = new SharedEventHandler() {

            @Override
            public void handle(@Nullable SharedEvent event) {
                final String origin = idInput.getValue();
                // Invalid characters are replaced as the user types, so the id field never keeps
                // an invalid plan id between edits.
                if (!InvalidChars.PLAN.isValidName(origin)) {
                    idInput.setValue(replaceInvalidChars(origin));
                }
                // Emptying the id turns automatic derivation back on; any non-empty id typed by
                // the user turns it off.
                planIdFromName = idInput.getValue().length() == 0;
            }
        };
        this.idInput.addKeyUpHandler(handler);
        this.idInput.setChangeHandler(handler);
    }

    @NotNull
    private static String replaceInvalidChars(@NotNull String text) {
        return InvalidChars.PLAN.replaceInvalidChars(text);
    }

    @NotNull
    private SharedWidget<?> createNameLabel() {
        String htmlLabel = "<span style='color:red'>*</span>" + context.localization().getString("dialog.createPlan.planName") + context.localization().getString("definition.colon");
        return this.context.create().simple().htmlLabel(htmlLabel).setStylePrimaryName("cydevia-CreatePlan-label");
    }

    @NotNull
    private SharedWidget<?> createIdLabel() {
        String htmlLabel = "<span style='color:red'>*</span>" + context.localization().getString("dialog.createPlan.planId") + context.localization().getString("definition.colon");
        return this.context.create().simple().htmlLabel(htmlLabel).setStylePrimaryName("cydevia-CreatePlan-label");
    }

    @NotNull
    private SharedWidget<?> createParentLabel() {
        String str = context.localization().getString("dialog.createPlan.parentPlan") + context.localization().getString("definition.colon");
        return this.context.create().simple().label(str).setStylePrimaryName("cydevia-CreatePlan-label").ensureDebugId(PARENT_LABEL);
    }

    @NotNull
    private SharedInput createInput(@Nullable String debugId) {
        SharedInput input = this.context.create().input().plain().setStylePrimaryName("cydevia-CreatePlan-editor");
        if (debugId != null) {
            input.ensureDebugId(debugId);
        }

        return input;
    }

    @NotNull
    private SharedCombo<DeselectableSharedItemWrapper<SharedPlanItem>> createParentCombo() {
        SharedCombo<DeselectableSharedItemWrapper<SharedPlanItem>> combo = this.context.create().input().<DeselectableSharedItemWrapper<SharedPlanItem>> combo();
        combo.setStylePrimaryName("cydevia-CreatePlan-combo").ensureDebugId(PARENT_COMBO);
        // The combo may not be left empty; "no parent" is shown by the deselectable wrapper's
        // empty entry (label "") instead.
        combo.emptySelectionIsProhibited();
        return combo;
    }

    private void fillParentCombo(@Nullable final PlanReference parent) {
        this.context.service().universalService().initialize(new ParentComboModel(projectId), new RPCWidgetCallback<ParentComboModel>(null, this.rpcPanel, false) {
            @Override
            public void callback(ParentComboModel result) {
                ImmutableStrictList<SharedPlanItem> openPlans = result.getOpenPlans();
                SharedPlanItem itemForSelect = getItemForSelect(openPlans, parent);
                // The connector fills the combo with the open plans and selects itemForSelect.
                // When that is null, nothing is preselected.
                new DeselectableSharedItemWrapper.ComboConnector<SharedPlanItem>(CreatePlanDialog.this.parentCombo, "", openPlans).connect(itemForSelect);
            }
        });
    }

    @Nullable
    private SharedPlanItem getItemForSelect(@NotNull ImmutableStrictList<SharedPlanItem> items, @Nullable PlanReference reference) {
        // Linear search by reference equality. A null reference, a parent that is not among the
        // open plans, or null entries all lead to null.
        if (reference != null) {
            for (SharedPlanItem item : items) {
                if (item != null && item.getReference().equals(reference)) {
                    return item;
                }
            }
        }

        return null;
    }

    /**
     * Round-trips to the server: the client sends only projectId, the server's initialize fills
     * openPlans, and the client reads them back. The private no-argument constructor is there for
     * serialization.
     */
    static class ParentComboModel implements CanBeInitializedOnServer {
        @SuppressWarnings("unused")
        private String projectId;
        ImmutableStrictList<SharedPlanItem> openPlans;

        @SuppressWarnings("unused")
        private ParentComboModel() {
        }

        public ParentComboModel(@NotNull String projectId) {
            this.projectId = projectId;
        }

        @GwtIncompatible
        @Override
        public void initialize(@NotNull InternalReadOnlyTransaction transaction) {
            // Server-only code (GwtIncompatible). It queries the open plans of the project and
            // copies each into a shared item, calling forget on each plan after copying it.
            IterableWithSize<InternalPlan> internalPlans = transaction.plans().search().query(PlanRequestUtil.getOpenPlansQuery(this.projectId));
            StrictListImpl<SharedPlanItem> openPlanItems = new StrictListImpl<SharedPlanItem>();

            for (InternalPlan plan : internalPlans) {
                openPlanItems.add(plan.asSharedItem());
                plan.forget();
            }

            this.openPlans = openPlanItems.toImmutable();
        }

        @NotNull
        public ImmutableStrictList<SharedPlanItem> getOpenPlans() {
            // Wrapped in notNull, because openPlans stays null until initialize has run.
            return ObjectUtils.notNull(this.openPlans);
        }
    }
}
