/*
 * Builds and drives one leaf row of a specification tree: a selection checkbox, a space combo with
 * an extra "new space" entry, a new-space name input and a document name input. Each user change
 * is written into the leaf's Cydevia configuration, followed by a uniqueness check through the
 * container's duplicate handler. Validation runs through a hierarchic handler with three child
 * handlers: new-space name, document name and document uniqueness. The two inputs use an inner
 * validator that writes its result into its own child handler and also consults the uniqueness
 * handler. Listeners are attached when `widget` is called; `initializeByConfiguration` sets the
 * initial space, document and enabled states.
 */
package com.cydevia.alm.shared.doors;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.space.SpaceReference;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictCollection;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.reqif.CydeviaConfigurationData;
import com.cydevia.alm.shared.reqif.SpecificationConfigurationData;
import com.cydevia.alm.shared.reqif.validation.CanCheckUnique;
import com.cydevia.alm.shared.reqif.validation.CanValidate;
import com.cydevia.alm.shared.reqif.validation.HierarchicValidationHandler;
import com.cydevia.alm.shared.reqif.validation.ValidationHandler;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedCheckbox;
import com.cydevia.alm.shared.widget.button.SharedInputValidation;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.input.SharedCombo;
import com.cydevia.alm.shared.widget.input.SharedInputFactory;
import com.cydevia.alm.shared.widget.item.SharedModelEntityItem;
import com.cydevia.alm.ui.client.InvalidChars;
import com.cydevia.alm.ui.shared.Closure;
import com.cydevia.alm.ui.shared.ICallback;

import java.util.ArrayList;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SpecificationTreeLeafView implements CanValidate, CanCheckUnique {
    /**
     * Debug-ID prefixes; the constructor appends the leaf id to each, giving every row distinct
     * IDs.
     */
    public static final String SPACE_DEBUG_ID = SpecificationTreeLeafView.class.getName() + ".space.";
    public static final String DOCUMENT_DEBUG_ID = SpecificationTreeLeafView.class.getName() + ".document.";
    public static final String SPACE_NEW_ID = SpecificationTreeLeafView.class.getName() + ".spaceNew.";
    public static final String DOCUMENT_TYPE_DEBUG_ID = SpecificationTreeLeafView.class.getName() + ".documentType.";
    
    /**
     * Sentinel values for the "new space" combo entry; the selection handler recognises that entry
     * by comparing its project id with `SPACE_NEW_PROJECT_ID`.
     */
    public static final String SPACE_NEW_PROJECT_ID = "spaceNewProjectId";
    public static final String SPACE_NEW_REF_PATH = "spaceNewPath";
    
    @NotNull
    private final SharedCheckbox selected;
    @NotNull
    private final SharedCombo<SharedModelEntityItem<SpaceReference>> spaceCombo;
    @NotNull
    private final SharedInputValidation spaceNewInput;
    @NotNull
    private final SharedInputValidation documentInput;

    @NotNull
    private final SharedModelEntityItem<SpaceReference> spaceNewItem;
    @NotNull
    private final SpecificationTreeLeaf leaf;
    /**
     * Receives the checkbox state from `fireSelected` and `registerFilledCallback`.
     */
    @NotNull
    public ICallback<Boolean> filledCallback;
    @NotNull
    private ImmutableStrictList<SharedModelEntityItem<SpaceReference>> spaces;
    /**
     * Items most recently reported by `setSharesDocumentWith` as using the same document; empty
     * until the first report.
     */
    @NotNull
    private ReadOnlyStrictCollection<CanCheckUnique> lastSharingDocument = new StrictListImpl<CanCheckUnique>();
    /**
     * Parent of the three child handlers added at the end of the constructor; both inputs register
     * listeners on it to re-run their validation.
     */
    @NotNull
    private HierarchicValidationHandler validationHandler = new HierarchicValidationHandler();
    @NotNull
    private ValidationHandler documentNameValidationHandler = new ValidationHandler();
    @NotNull
    private ValidationHandler spaceNewNameValidationHandler = new ValidationHandler();
    /**
     * Made valid when at most one item shares the document, and forced valid by initialization and
     * deselection.
     */
    @NotNull
    private ValidationHandler documentUniqueValidationHandler = new ValidationHandler();
    
    public SpecificationTreeLeafView(@NotNull UiContext context, @NotNull SpecificationTreeLeaf leaf, ICallback<Boolean> filledCallback, @NotNull ImmutableStrictList<SharedModelEntityItem<SpaceReference>> spaces) {
        this.leaf = leaf;
        this.filledCallback = filledCallback;
        this.spaces = spaces;
        
        // Extra combo entry that carries the sentinel reference, so choosing it opens the
        // free-text space input instead of naming a real space.
        spaceNewItem = new SharedModelEntityItem<SpaceReference>(context.localization().getString("administration.doorsconnector.configuremodules.scopeNew"), new SpaceReference(SPACE_NEW_PROJECT_ID, SPACE_NEW_REF_PATH)); 
        
        // The checkbox starts checked, and it can be toggled only when the leaf's initial select
        // state allows it.
        selected = context.create().button().checkbox()
            .setLabel(leaf.getTitle())
            .addStyleName("cydevia-doorsconnector-tree-checkbox")
            .addStyleName("no-partially-selected")
            .setValue(true)
            .setEnabled(leaf.isInitSelectState())
            .ensureDebugId(SpecificationTreeItem.CHECKBOX_DEBUG_ID + leaf.getId())
        ;
        // `createSpaceCombo` reads `spaces`, so that field has to be assigned above before this
        // call.
        spaceCombo = (SharedCombo) createSpaceCombo(context)
            .ensureDebugId(SPACE_DEBUG_ID + leaf.getId())
            .setWidth(SpecificationTreeItem.WIDGET_WIDTH)
            .addStyleName("cydevia-doorsconnector-call")
        ;
    
        // The validator created here reads the `spaceNewInput` field only when it runs later,
        // after this assignment has completed.
        spaceNewInput = (SharedInputValidation) createSpaceNewInput(context.create().input())
            .ensureDebugId(SPACE_NEW_ID + leaf.getId())
            .setWidth(SpecificationTreeItem.WIDGET_WIDTH_SMALL)
            .addStyleName("cydevia-doorsconnector-call")
            ;
        
        documentInput = (SharedInputValidation) createDocumentInput(context)
            .ensureDebugId(DOCUMENT_DEBUG_ID + leaf.getId())
            .setWidth(SpecificationTreeItem.WIDGET_WIDTH)
            .addStyleName("cydevia-doorsconnector-call")
            ;
        
        // The uniqueness handler is added through its getter; all three children feed `isValid` of
        // the parent handler.
        validationHandler.addChild(spaceNewNameValidationHandler);
        validationHandler.addChild(documentNameValidationHandler);
        validationHandler.addChild(getDocumentUniqueValidationHandler());
    }
    
    @NotNull
    public SharedWidget<?> widget(@NotNull UiContext context) {
        // Every call to this method attaches another set of listeners to the same widgets.
        activateHandlers();
        SharedPanel panel = context.create().composite().horizontalPanel().horizontalAlignment().right()
            .add(selected)
            .add(leaf.getStrut(context))
            .add(spaceCombo)
            .add(spaceNewInput)
            .add(documentInput) 
            ;
        return panel;
    }

    /**
     * The combo shrinks to the small width to make room for the visible input, and the new-space
     * handler takes its validity from the input's current value.
     */
    public void showSpaceNew() {
        spaceNewInput.setVisible(true);
        spaceNewNameValidationHandler.setValid(isSpaceNewEnabledAndValid());
        spaceCombo.setWidth(SpecificationTreeItem.WIDGET_WIDTH_SMALL);
    }

    /**
     * While hidden, the new-space input cannot make the row invalid, so its handler is forced
     * valid and the combo returns to full width.
     */
    public void hideSpaceNew() {
        spaceNewInput.setVisible(false);
        spaceNewNameValidationHandler.setValid(true);
        spaceCombo.setWidth(SpecificationTreeItem.WIDGET_WIDTH);
    }

    @NotNull
    private SharedCombo<SharedModelEntityItem<SpaceReference>> createSpaceCombo(@NotNull UiContext context) {
        SharedCombo<SharedModelEntityItem<SpaceReference>> combo = context.create().input().combo();
        
        // The caller's list is copied and the new-space entry is appended last; for spaces [A, B]
        // the combo shows [A, B, new].
        Collection<SharedModelEntityItem<SpaceReference>> spaceWithNew = new ArrayList<SharedModelEntityItem<SpaceReference>>(spaces.asList());
        spaceWithNew.add(spaceNewItem);
        
        combo.setItems(new ImmutableStrictList<SharedModelEntityItem<SpaceReference>>(spaceWithNew));
        return combo;
    }
    
    @NotNull
    private SharedInputValidation createSpaceNewInput(@NotNull SharedInputFactory input) {
        // Validates against the `DOCUMENT` character rule into the new-space handler, and only
        // while the input is visible.
        final SharedInputValidation spaceNewInput = input.inputValidation(new InputValueValidator(InvalidChars.DOCUMENT, spaceNewNameValidationHandler, true, new Closure<Boolean>() {
            @Override
            public Boolean execute() {
                return isSpaceNewVisible();
            }
        }));
        
        // When the hierarchic handler notifies its listeners, this input re-runs validation and
        // refreshes its icon, so a change in another child is reflected here too.
        getValidationHandler().registerValidationListener(new ICallback<Boolean>() {
            @Override
            public void callback(Boolean arg) {
                spaceNewInput.validateFireHandlersAndUpdateIcon();
            }
        });
        
        return spaceNewInput;
    }
    
    @NotNull
    private SharedInputValidation createDocumentInput(@NotNull UiContext context) {
        // The document name uses the `LIVEDOC` rule, and its closure always returns true, so this
        // input validates whenever the leaf is in define mode.
        final SharedInputValidation documentInput = context.create().input().inputValidation(new InputValueValidator(InvalidChars.LIVEDOC, documentNameValidationHandler, false, new Closure<Boolean>() {
            @Override
            public Boolean execute() {
                return true;
            }
        }));
        getValidationHandler().registerValidationListener(new ICallback<Boolean>() {
            @Override
            public void callback(Boolean arg) {
                documentInput.validateFireHandlersAndUpdateIcon();
            }
        });
        
        return documentInput;
    }
    
    private void activateHandlers() {
        // Copies the checkbox value into the leaf, re-checks uniqueness and lets the parent
        // recompute its partially-selected state.
        selected.addClickHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                leaf.setSelected(selected.getValue());
                checkUnique();
                SpecificationTreeItem parent = leaf.getParent();
                if (parent != null) {
                    parent.updatePartiallySelected();
                }
            }
        });
        // Choosing the sentinel entry opens the new-space input without changing the configured
        // space; any other entry hides it and stores that entry's space path. Uniqueness is
        // re-checked even when nothing is selected.
        spaceCombo.addSelectionChangedHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                SharedModelEntityItem<SpaceReference> selectedItem = spaceCombo.getSelectedItem();
                if (selectedItem != null) {
                    if (SPACE_NEW_PROJECT_ID.equals(selectedItem.getReference().projectId())) {
                        showSpaceNew();
                    } else {
                        hideSpaceNew();
                        leaf.getConfiguration().getCydeviaConfiguration().setSpace(selectedItem.getReference().spacePath());
                    }
                }
                checkUnique();
            }
        });
        // The typed text is stored as the space path unchanged.
        spaceNewInput.setValueChangeHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                leaf.getConfiguration().getCydeviaConfiguration().setSpace(spaceNewInput.getValue());
                checkUnique();
            }
        });
        documentInput.setValueChangeHandler(new SharedEventHandler() {
           @Override
            public void handle(@Nullable SharedEvent event) {
                leaf.getConfiguration().getCydeviaConfiguration().setDocument(documentInput.getValue());
                checkUnique();
            } 
        });
    }
    
    /**
     * Linear search by exact space path that returns the first match; null when no listed space
     * matches, including when the list is empty.
     */
    @Nullable
    private SharedModelEntityItem<SpaceReference> getSpaceReference(@NotNull String spacePath) {
        for (SharedModelEntityItem<SpaceReference> space : spaces) {
            if (space.getReference().spacePath().equals(spacePath)) {
                return space;
            }
        }
        return null;
    }

    /**
     * Clears the three handlers before anything else, so state left from earlier validation cannot
     * mark the row invalid. Only a root leaf, one without a parent, may fall back to the default
     * space. The document input is disabled, and it and the combo are enabled only when the
     * document does not exist yet. This can re-enable a combo that `initializeSpaceCombo` locked.
     */
    public void initializeByConfiguration(@NotNull CydeviaConfigurationData cydeviaConfiguration) {
        spaceNewNameValidationHandler.setValid(true);//have to be initialized
        documentNameValidationHandler.setValid(true);//have to be initialized
        getDocumentUniqueValidationHandler().setValid(true);//have to be initialized
        initializeSpaceCombo(cydeviaConfiguration.getSpace(), leaf.getParent() == null);
        documentInput.setValue(cydeviaConfiguration.getDocument()).setEnabled(false);
        if (!cydeviaConfiguration.isDocumentExists()) {
            spaceCombo.setEnabled(true);
            documentInput.setEnabled(true);
        }
        checkUnique();
    }
    
    /**
     * Three outcomes. A listed space is selected and locked. An unknown space on a root leaf
     * selects `_default` when that space exists, and also writes its path into the configuration.
     * Otherwise the new-space entry is selected and the unknown path is put into the visible
     * input. For example, "X" missing from [_default, A] on a root leaf ends with `_default`
     * selected and stored.
     */
    private void initializeSpaceCombo(@NotNull String space, boolean selectDefaultSpace) {
        SharedModelEntityItem<SpaceReference> spaceReference = getSpaceReference(space);
        SharedModelEntityItem<SpaceReference> defaultSpaceReference = findDefaultSpaceReference();
        if (spaceReference != null) {
            spaceCombo.select(spaceReference);
            spaceCombo.setEnabled(false);
            hideSpaceNew();
        } else {
            if (selectDefaultSpace && defaultSpaceReference != null) {
                spaceCombo.select(defaultSpaceReference);
                leaf.getConfiguration().getCydeviaConfiguration().setSpace(defaultSpaceReference.getReference().spacePath());
                hideSpaceNew();
            } else {
                spaceCombo.select(spaceNewItem);
                spaceNewInput.setValue(space);
                showSpaceNew();
            }
        }
    }
    
    @Nullable
    private SharedModelEntityItem<SpaceReference> findDefaultSpaceReference() {
        // The default space is the listed entry whose space path is `_default`.
        return getSpaceReference("_default");
    }
    
    @NotNull
    public HierarchicValidationHandler getValidationHandler() {
        return validationHandler;
    }

    @NotNull
    public ValidationHandler getDocumentUniqueValidationHandler() {
        return documentUniqueValidationHandler;
    }

    /**
     * A hidden new-space input always counts as valid; a visible one is valid only if its current
     * value passes validation.
     */
    private boolean isSpaceNewEnabledAndValid() {
        if(spaceNewInput.isVisible()) {
            return spaceNewInput.isValueValid();
        }
        return true;
    }
    
    @Override
    public void registerValidationListener(@NotNull ICallback<Boolean> validationCallback) {
        getValidationHandler().registerValidationListener(validationCallback);
    }

    @Override
    public boolean isValid() {
        return getValidationHandler().isValid();
    }

    @Override
    public void enableValidation() {
        getValidationHandler().enableValidation();
    }

    /**
     * Zero or one sharing item leaves the uniqueness handler valid; two or more mark it invalid.
     * The collection is kept for `getSharesDocumentWith`.
     */
    @Override
    public void setSharesDocumentWith(@NotNull ReadOnlyStrictCollection<CanCheckUnique> items) {
        getDocumentUniqueValidationHandler().setValid(items.size()<=1);
        lastSharingDocument = items;
    }
    
    /**
     * Does nothing for a leaf without a container; otherwise the container's duplicate handler
     * checks this view and reports back through `setSharesDocumentWith`.
     */
    public void checkUnique() {
        SpecificationTreeContainer container = leaf.getContainer();
        if (container != null){
            container.getDuplicateValidationHandler().checkUnique(this);
        }
    }
    
    @Override
    @NotNull
    public ReadOnlyStrictCollection<CanCheckUnique> getSharesDocumentWith() {
        return this.lastSharingDocument;
    }

    @Override
    @NotNull
    public SpecificationConfigurationData getConfiguration() {
        return leaf.getConfiguration();
    }

    public void registerFilledCallback(@NotNull ICallback<Boolean> callback) {
        this.filledCallback = callback;
        // Reports the selection state at registration time, the same value reported when the
        // checkbox is toggled, so the new callback receives the current state at once.
        filledCallback.callback(isSelected());
    }
    
    public boolean isSelected(){
        return this.selected.getValue();
    }
    
    /**
     * Only sets the checkbox value; `fireSelected` is the method that notifies the callback, the
     * parent and the validation handlers.
     */
    public void setSelected(boolean isSelected){
        selected.setValue(isSelected);
    }

    private boolean isSpaceNewVisible() {
        return spaceNewInput.isVisible();
    }
    
    /**
     * Propagates the current checkbox state. A checked row takes its name validity from the
     * inputs. An unchecked row has all three handlers forced valid, so it cannot block overall
     * validation. The inputs are then re-validated against the new handler states.
     */
    public void fireSelected() {
        filledCallback.callback(selected.getValue());
        checkUnique();
        SpecificationTreeItem parent = leaf.getParent();
        if (parent != null) {
            parent.updatePartiallySelected();
        }
        if(selected.getValue()) {
            spaceNewNameValidationHandler.setValid(isSpaceNewEnabledAndValid());
            documentNameValidationHandler.setValid(documentInput.isValueValid());
        } else {
            getDocumentUniqueValidationHandler().setValid(true);//have to be initialized
            spaceNewNameValidationHandler.setValid(true);//have to be initialized
            documentNameValidationHandler.setValid(true);//have to be initialized
        }
        refreshValidation();
    }
    
    /**
     * The return values are ignored; the calls matter only because validation writes into each
     * input's handler.
     */
    private void refreshValidation() {
        spaceNewInput.isValueValid();
        documentInput.isValueValid();//force revalidation
    }

    /**
     * Validator shared by both inputs, reading the enclosing view's leaf, checkbox and uniqueness
     * handler. Its own handler, character rule and visibility closure are set per input.
     */
    final class InputValueValidator implements SharedInputValidation.ValueValidator{
        
        @NotNull
        private final InvalidChars validRule;
        @NotNull
        private final ValidationHandler vHandler;
        @NotNull
        private final Closure<Boolean> shouldValidateClosure;
        private final boolean isSpaceNewInput;
        
        public InputValueValidator(@NotNull InvalidChars validRule, @NotNull ValidationHandler vHandler, boolean isSpaceNewInput, @NotNull Closure<Boolean> shouldValidateClosure){
            this.validRule = validRule;
            this.vHandler = vHandler;
            this.isSpaceNewInput = isSpaceNewInput;
            this.shouldValidateClosure = shouldValidateClosure;
        }
        
        @Override
        public boolean validate(@Nullable String value) {
            if(!leaf.isViewDefine()){//do nothing in view refine mode
                return true;
            }
            // When the closure says not to validate, the input is accepted and its handler is left
            // untouched. Unchecked rows always write valid; checked rows fail on a null or empty
            // value, otherwise the rule decides. The result also fails when the uniqueness handler
            // is invalid, so a shared document marks a well-formed name as invalid.
            if(shouldValidateClosure.execute()) {
                boolean valid = true;
                if(selected.getValue()) {
                    if(value == null || value.isEmpty()) {
                        valid = false;
                    } else {
                        valid = validRule.isValidName(value);
                    }
                }
                vHandler.setValid(valid);
                if(vHandler.isValid() && getDocumentUniqueValidationHandler().isValid()) {
                    return true;
                }
                return false;
            }
            return true;
        }

        @Override
        @NotNull
        public String getInvalidSymbolValidationMessage(@NotNull UiContext context) {
            // When the own handler is valid yet validation failed, the cause can only be the
            // uniqueness check, so the "document used" message is shown instead of the
            // character-rule message.
            if(vHandler.isValid()) {
                return context.localization().getString("administration.doorsconnector.documentUsed");
            }
            return getValidationMessage(context);
        }
        
        /**
         * Chooses the space or the document message by the input's flag and passes the rule's
         * printed form as the message argument.
         */
        private String getValidationMessage(@NotNull UiContext context) {
            if(isSpaceNewInput) {
                return context.localization().getString("administration.doorsconnector.invalidSpaceName", validRule.prettyPrint());
            }
            return context.localization().getString("dialog.document.message.invalidDocumentName", validRule.prettyPrint());
        }
        
    }
}
