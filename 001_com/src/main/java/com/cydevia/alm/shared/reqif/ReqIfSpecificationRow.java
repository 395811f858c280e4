/*
 * Represents one ReqIF specification as a row in an import-target grid, letting the user pick the
 * target space, document name and document type for it. appendTo must run first to build the View,
 * because initialize and most other methods go through getView, which throws without it.
 * initialize then binds the owning SpecificationListData and either builds a fresh
 * SpecificationConfigurationData from the widgets or loads a stored one into them, after which
 * widget handlers are activated. From then on, edits are written into the configuration's Cydevia
 * part and trigger the parent's duplicate check. Validity combines a document-name handler and a
 * document-uniqueness handler under one hierarchic handler.
 */
package com.cydevia.alm.shared.reqif;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.eo.internal.SharedEnumOptionItem;
import com.cydevia.alm.shared.api.model.space.SpaceReference;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictCollection;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.reqif.validation.CanCheckUnique;
import com.cydevia.alm.shared.reqif.validation.CanValidate;
import com.cydevia.alm.shared.reqif.validation.HierarchicValidationHandler;
import com.cydevia.alm.shared.reqif.validation.ValidationHandler;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.button.SharedCheckbox;
import com.cydevia.alm.shared.widget.button.SharedInputValidation;
import com.cydevia.alm.shared.widget.composite.SharedGrid;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.input.SharedCombo;
import com.cydevia.alm.shared.widget.input.SharedInputFactory;
import com.cydevia.alm.shared.widget.item.SharedModelEntityItem;
import com.cydevia.alm.shared.widget.simple.SharedSimpleWidgetFactory;
import com.cydevia.alm.ui.client.InvalidChars;
import com.cydevia.alm.ui.shared.ICallback;
import com.cydevia.reina.web.shared.localization.Localization;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ReqIfSpecificationRow implements CanAppendToGrid, CanValidate, CanCheckUnique {

    /**
     * These prefixes use ReqIfDocumentRow's class name rather than this class; the View appends
     * the specification id to each to form the widget's debug id.
     */
    public static final String SPACE_DEBUG_ID = ReqIfDocumentRow.class.getName() + ".space.";
    public static final String DOCUMENT_DEBUG_ID = ReqIfDocumentRow.class.getName() + ".document.";
    public static final String DOCUMENT_TYPE_DEBUG_ID = ReqIfDocumentRow.class.getName() + ".documentType.";
    public static final String CHECKBOX_DEBUG_ID = ReqIfDocumentRow.class.getName() + ".checkbox.";

    /**
     * Serialized state, filled only by the public constructor; the View reads spaces and
     * documentTypes to fill its combos.
     */
    private String specificationId;
    private String specificationName;
    private String reqIfFile;
    private String packageFile;
    private ImmutableStrictList<SharedModelEntityItem<SpaceReference>> spaces;
    private ImmutableStrictList<SharedEnumOptionItem> documentTypes;

    // OTHER STUFF, not to be serialized/deserialized
    private transient View view;

    /**
     * Null until initialize runs; the widget handlers write the user's choices into its Cydevia
     * configuration.
     */
    private transient SpecificationConfigurationData configuration;

    /**
     * Created lazily by getValidationHandler, together with its two children.
     */
    @Nullable
    private transient HierarchicValidationHandler validationHandler;
    @Nullable
    private transient ValidationHandler documentNameValidationHandler;
    @Nullable
    private transient ValidationHandler documentUniqueValidationHandler;

    /**
     * Copies the typed document name into the configuration and then reruns the parent's
     * uniqueness check for this row, because a new name can create or resolve a clash with another
     * row.
     */
    private final class DocumentSelected implements SharedEventHandler {
        @Override
        public void handle(@Nullable SharedEvent event) {
            configuration.getCydeviaConfiguration().setDocument(view.documentInput.getValue());
            getParent().getDuplicateValidationHandler().checkUnique(getRowReference());
        }
    }

    /**
     * Stores the selected space's path and rechecks uniqueness; a null selection is ignored and
     * leaves the configuration unchanged.
     */
    private final class SpaceSelected implements SharedEventHandler {

        @Override
        public void handle(@Nullable SharedEvent event) {
            SharedModelEntityItem<SpaceReference> selectedItem = view.spaceInput.getSelectedItem();
            if (selectedItem != null) {
                CydeviaConfigurationData cydeviaConfiguration = configuration.getCydeviaConfiguration();
                cydeviaConfiguration.setSpace(selectedItem.getReference().spacePath());
                getParent().getDuplicateValidationHandler().checkUnique(getRowReference());
            }
        }
    }

    /**
     * Stores only the document type id; unlike the other two handlers it does not rerun the
     * uniqueness check.
     */
    private final class DocumentTypeSelected implements SharedEventHandler {

        @Override
        public void handle(@Nullable SharedEvent event) {
            SharedEnumOptionItem selectedItem = view.documentTypeCombo.getSelectedItem();
            if (selectedItem != null) {
                CydeviaConfigurationData cydeviaConfiguration = configuration.getCydeviaConfiguration();
                cydeviaConfiguration.setDocumentTypeId(selectedItem.getReference().id());
            }
        }
    }

    /**
     * Starts empty and is replaced by each call to setSharesDocumentWith, so getSharesDocumentWith
     * reports the latest result.
     */
    @NotNull
    private transient ReadOnlyStrictCollection<CanCheckUnique> lastRowsSharingDocument = new StrictListImpl<CanCheckUnique>();

    /**
     * Set by initialize; getParent passes it through ObjectUtils.notNull.
     */
    @Nullable
    private transient SpecificationListData parent;

    /**
     * Set by registerFilledCallback; fireSelected calls it without a null check, so it has to be
     * registered before the checkbox is clicked or setSelected is called.
     */
    private transient ICallback<Boolean> filledCallback;
    /**
     * Its item count decides isSpecificationFilled, and its UI proxy fills the second grid row
     * under this row.
     */
    private SpecificationStatistics specificationStatistics;

    /**
     * Default constructor for (de)serialization
     */
    @SuppressWarnings("unused")
    private ReqIfSpecificationRow() {

    }

    public ReqIfSpecificationRow(@NotNull String specificationId, @NotNull String specificationName, @NotNull String packageFile,
            @NotNull String reqIfFile, @NotNull ImmutableStrictList<SharedModelEntityItem<SpaceReference>> spaces,
            @NotNull ImmutableStrictList<SharedEnumOptionItem> documentTypes, @NotNull SpecificationStatistics specificationStatistics) {
        this.specificationId = specificationId;
        this.specificationName = specificationName;
        this.spaces = spaces;
        this.documentTypes = documentTypes;
        this.reqIfFile = reqIfFile;
        this.packageFile = packageFile;
        this.specificationStatistics = specificationStatistics;
    }

    /**
     * The row occupies two grid rows, toRow for the widgets and toRow + 1 for the statistics;
     * calling it again replaces the view.
     */
    @Override
    public void appendTo(@NotNull SharedGrid grid, int toRow, @NotNull UiContext context) {
        view = new View(grid, toRow, context);
    }

    private View getView() {
        if (view == null) {
            throw new IllegalStateException("appendTo has to be called first to initilaize view.");
        }
        return view;
    }

    /**
     * Inner classes call this to get the row itself, since plain this would mean the inner
     * instance there.
     */
    @NotNull
    private ReqIfSpecificationRow getRowReference() {
        return this;
    }

    @NotNull
    public SpecificationListData getParent() {
        return ObjectUtils.notNull(parent);
    }

    /**
     * A specification with 0 items counts as unfilled; with 3 items it is filled.
     */
    public boolean isSpecificationFilled() {
        return specificationStatistics.getItemsCount() != 0;
    }

    public void disableView() {
        getView().disableAll();
    }

    /**
     * Both branches call getView, so appendTo must have run; handlers are activated only after the
     * widgets hold their initial values, so filling them in does not write back into the
     * configuration.
     */
    public void initialize(@NotNull SpecificationListData parent, @Nullable SpecificationConfigurationData configuration, @Nullable String spaceHint) {
        this.parent = parent;
        if (configuration == null) {
            initializeNewConfiguration(spaceHint);
        } else {
            initializeExistingConfiguration(configuration);
        }
        if (view != null) {
            view.activateHandlers();
        }
    }

    /**
     * The stored configuration keeps its Cydevia target but gets this row's current package file,
     * ReqIF file and specification name.
     */
    private void initializeExistingConfiguration(SpecificationConfigurationData configuration) {
        this.configuration = configuration;
        getView().initializeExistingConfiguration(configuration.getCydeviaConfiguration());
        configuration.getReqIfConfiguration().setReqIfFile(reqIfFile);
        configuration.getReqIfConfiguration().setPackageFile(packageFile);
        configuration.setSpecificationName(specificationName);
    }

    /**
     * The View first preselects the space matching spaceHint and pre-fills the document name, and
     * the new configuration is built from those values.
     */
    private void initializeNewConfiguration(@Nullable String spaceHint) {
        getView().initializeNewConfiguration(spaceHint);
        ReqIfConfigurationData reqIfConfiguration = new ReqIfConfigurationData(packageFile, reqIfFile, specificationId);
        SharedModelEntityItem<SpaceReference> space = getView().spaceInput.getSelectedItem();
        // Throws IllegalStateException when the space combo reports no selection.
        if (space == null) {
            // nothing was selected
            throw new IllegalStateException("No space is selected.");
        }
        configuration = new SpecificationConfigurationData(new CydeviaConfigurationData(space.getReference().spacePath(), getDocument(),
                specificationName, /*docType*/null, false), reqIfConfiguration, specificationName);

        // Marks the configuration as new, distinguishing it from one passed in to initialize.
        configuration.setNew(true);
    }

    @NotNull
    public String getId() {
        return specificationId;
    }

    @NotNull
    private String getDocument() {
        return getView().documentInput.getValue();
    }

    /**
     * Returns false before appendTo, when there is no checkbox yet.
     */
    public boolean isSelected() {
        return view != null && view.selected.getValue();
    }

    /**
     * Calls the callback immediately with the current selection state, so the caller gets a value
     * without waiting for a click.
     */
    public void registerFilledCallback(@NotNull ICallback<Boolean> filledCallback) {
        this.filledCallback = filledCallback;
        // The callback receives the selection state, the same value reported when the checkbox
        // is toggled.
        filledCallback.callback(isSelected());
    }

    /**
     * Built once with the name and uniqueness handlers as children; row validity and validation
     * listeners go through this parent handler.
     */
    public HierarchicValidationHandler getValidationHandler() {
        if (validationHandler == null) {
            validationHandler = new HierarchicValidationHandler();
            validationHandler.addChild(getDocumentNameValidationHandler());
            ObjectUtils.notNull(validationHandler).addChild(getDocumentUniqueValidationHandler());
        }
        return ObjectUtils.notNull(validationHandler);
    }

    public ValidationHandler getDocumentNameValidationHandler() {
        if (documentNameValidationHandler == null) {
            documentNameValidationHandler = new ValidationHandler();
        }
        return ObjectUtils.notNull(documentNameValidationHandler);
    }

    public ValidationHandler getDocumentUniqueValidationHandler() {
        if (documentUniqueValidationHandler == null) {
            documentUniqueValidationHandler = new ValidationHandler();
        }
        return ObjectUtils.notNull(documentUniqueValidationHandler);
    }

    /**
     * A collection of 0 or 1 rows leaves the uniqueness handler valid; 2 or more rows sharing the
     * document mark it invalid.
     */
    @Override
    public void setSharesDocumentWith(@NotNull ReadOnlyStrictCollection<CanCheckUnique> rowsSharingDocument) {
        getDocumentUniqueValidationHandler().setValid(rowsSharingDocument.size() <= 1);
        lastRowsSharingDocument = rowsSharingDocument;
    }

    @Override
    @NotNull
    public ReadOnlyStrictCollection<CanCheckUnique> getSharesDocumentWith() {
        return lastRowsSharingDocument;
    }

    @Override
    @Nullable
    public SpecificationConfigurationData getConfiguration() {
        return configuration;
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
     * Calls fireSelected directly because it is otherwise reached only through the checkbox's
     * click handler, which setting the value does not go through.
     */
    public void setSelected(boolean selected) {
        getView().selected.setValue(selected);
        getView().fireSelected();
    }

    /**
     * Owns the row's widgets; it is an inner class, so it reads the row's specification data and
     * reaches the row's validation handlers and parent directly.
     */
    private class View {

        @NotNull
        private final SharedCombo<SharedModelEntityItem<SpaceReference>> spaceInput;
        @NotNull
        private final SharedInputValidation documentInput;
        @NotNull
        private final SharedCombo<SharedEnumOptionItem> documentTypeCombo;
        @NotNull
        private final SharedCheckbox selected;

        /**
         * Fills columns 0 to 4 of toRow: checkbox, specification name, arrow image, space and
         * document panel, and document type combo. Space, document and type inputs start disabled;
         * initialize enables them as needed.
         */
        public View(@NotNull SharedGrid grid, int toRow, @NotNull UiContext context) {
            SharedSimpleWidgetFactory simple = context.create().simple();

            selected = createSelected(context);
            grid.getCell(toRow, 0).setWidget(selected);
            grid.getCell(toRow, 1).setWidget(simple.label(specificationName)).addStyleName("cydevia-reqif-cell");
            grid.getCell(toRow, 2).setWidget(simple.image("/cydevia/ria/images/leftright.png")).addStyleName("cydevia-reqif-cell");
            SharedInputFactory input = context.create().input();

            documentInput = createDocumentInput(input).ensureDebugId(DOCUMENT_DEBUG_ID + specificationId);
            spaceInput = input.<SharedModelEntityItem<SpaceReference>>combo().emptySelectionIsProhibited().ensureDebugId(SPACE_DEBUG_ID + specificationId);
            spaceInput.setItems(spaces);

            documentTypeCombo = input.<SharedEnumOptionItem>combo().ensureDebugId(DOCUMENT_TYPE_DEBUG_ID + specificationId);
            documentTypeCombo.setEnabled(false);
            documentTypeCombo.setItems(documentTypes);
            // A hidden combo also means activateHandlers never attaches DocumentTypeSelected to
            // it.
            if (documentTypes.isEmpty()) {
                // no document types: the combo is hidden
                documentTypeCombo.setVisible(false);
            }

            SharedPanel panel = context.create().composite().horizontalPanel().add(spaceInput.setEnabled(false))
                    .add(simple.label(Localization.getString("definition.slash")).addStyleName("cydevia-reqif-separator"))
                    .add(documentInput.setEnabled(false));
            panel.setSize(spaceInput, "50%");
            panel.setSize(documentInput, "50%");

            grid.getCell(toRow, 3).setWidget(panel).addStyleName("cydevia-reqif-cell");
            grid.getCell(toRow, 4).setWidget(documentTypeCombo).addStyleName("cydevia-reqif-cell");
            grid.getCell(toRow + 1, 1).setColspan(4).setWidget(specificationStatistics.getUiProxy(context)).setHorizontalAlignment().left()
                    .addStyleName("cydevia-reqif-table-cell-info");
        }

        @NotNull
        private SharedCheckbox createSelected(@NotNull UiContext context) {
            // The checkbox starts checked, so a new row counts as selected until the user unchecks
            // it.
            SharedCheckbox selected = context.create().button().checkbox().ensureDebugId(CHECKBOX_DEBUG_ID + specificationId).setValue(true);
            selected.addClickHandler(new SharedEventHandler() {

                @Override
                public void handle(@Nullable SharedEvent event) {
                    fireSelected();
                }
            });
            return selected;
        }

        private SharedInputValidation createDocumentInput(SharedInputFactory input) {
            // The name is checked only while the row is selected: an empty or null value fails,
            // otherwise InvalidChars.LIVEDOC decides. An unselected row always passes. The
            // returned value is the whole row's validity, so a uniqueness failure also marks the
            // input invalid.
            final SharedInputValidation documentInput = input.inputValidation(new SharedInputValidation.ValueValidator() {
                @Override
                public boolean validate(@Nullable String value) {

                    boolean valid = true;

                    if (View.this.selected.getValue()) {
                        if ((value == null) || value.isEmpty()) {
                            valid = false;
                        } else {
                            valid = InvalidChars.LIVEDOC.isValidName(value);
                        }

                    }

                    getDocumentNameValidationHandler().setValid(valid);

                    return getValidationHandler().isValid();
                }

                @Override
                @NotNull
                public String getInvalidSymbolValidationMessage(@NotNull UiContext context) {
                    // If the name itself is valid, the failure must come from uniqueness, so the
                    // document-used message is shown; otherwise the message lists the invalid
                    // characters.
                    return getDocumentNameValidationHandler().isValid() ? context.localization().getString("dialog.reqif.importTarget.documentUsed")
                            : context.localization().getString("dialog.document.message.invalidDocumentName",
                                    new String[] {InvalidChars.LIVEDOC.prettyPrint()});
                }
            });
            // Whenever overall validity changes, for example after a uniqueness check, the input
            // is revalidated so its icon matches.
            getValidationHandler().registerValidationListener(new ICallback<Boolean>() {
                @Override
                public void callback(Boolean arg) {
                    documentInput.validateFireHandlersAndUpdateIcon();
                }
            });
            return documentInput;
        }

        /**
         * Used for empty specifications: unchecks and locks the checkbox and sets an explanatory
         * tooltip; fireSelected is not called, so filledCallback is not notified here.
         */
        public void disableAll() {
            spaceInput.setEnabled(false);
            documentInput.setEnabled(false);
            documentTypeCombo.setEnabled(false);
            selected.setValue(false);
            selected.setTitle(Localization.getString("dialog.reqif.importTarget.emptySpecification"));
            selected.setEnabled(false);
        }

        /**
         * The document type handler is attached only if the combo is visible and enabled at this
         * moment, so for an existing document with a disabled combo, type changes are never
         * recorded.
         */
        public void activateHandlers() {
            spaceInput.addSelectionChangedHandler(new SpaceSelected());
            documentInput.setValueChangeHandler(new DocumentSelected());
            if (documentTypeCombo.isVisible() && documentTypeCombo.isEnabled()) {
                documentTypeCombo.addSelectionChangedHandler(new DocumentTypeSelected());
            }
        }

        /**
         * Matches the stored space by path and the stored document type by id; an unmatched value
         * leaves the combo's selection as it was.
         */
        public void initializeExistingConfiguration(@NotNull CydeviaConfigurationData cydeviaConfiguration) {
            //select space
            for (SharedModelEntityItem<SpaceReference> space : spaces) {
                if (space.getReference().spacePath().equals(cydeviaConfiguration.getSpace())) {
                    spaceInput.select(space);
                    break;
                }
            }
            //type document name
            documentInput.setValue(cydeviaConfiguration.getDocument()).setEnabled(false);
            //restore selected document type
            String documentTypeId = cydeviaConfiguration.getDocumentTypeId();
            if (documentTypeId != null) {
                for (SharedEnumOptionItem documentType : documentTypeCombo.getItems()) {
                    if (documentType.getReference().id().equals(documentTypeId)) {
                        documentTypeCombo.select(documentType);
                        break;
                    }
                }
            }
            // Only targets whose document does not exist yet are left editable; an existing
            // document keeps all three inputs disabled.
            if (!cydeviaConfiguration.isDocumentExists()) {
                //target document does not exist yet, so the target stays editable
                spaceInput.setEnabled(true);
                documentInput.setEnabled(true);
                documentTypeCombo.setEnabled(true);
            }
            // Runs the uniqueness check and refreshes the icon so a restored configuration that
            // clashes with another row shows as invalid immediately.
            getParent().getDuplicateValidationHandler().checkUnique(getRowReference());
            documentInput.validateFireHandlersAndUpdateIcon();
        }

        public void initializeNewConfiguration(@Nullable String spaceHint) {
            //no stored cydevia configuration -> all fields are open for user config
            spaceInput.setEnabled(true);
            documentInput.setValue(specificationName).setEnabled(true);
            documentTypeCombo.setEnabled(true);

            // There is no break, so the last item whose path equals spaceHint wins; a null hint
            // matches nothing and leaves the default selection.
            for (SharedModelEntityItem<SpaceReference> item : spaceInput.getItems()) {
                if (item.getReference().spacePath().equals(spaceHint)) {
                    spaceInput.select(item);
                }
            }
        }

        /**
         * The uniqueness check runs first, then name validity is recomputed for a selected row; an
         * unselected row resets both handlers to valid so it cannot block the dialog.
         */
        private void fireSelected() {
            filledCallback.callback(selected.getValue());
            getParent().getDuplicateValidationHandler().checkUnique(getRowReference());
            if (selected.getValue()) {
                getDocumentNameValidationHandler().setValid(documentInput.isValueValid());
            } else {
                getDocumentUniqueValidationHandler().setValid(true);
                getDocumentNameValidationHandler().setValid(true);
            }
        }
    }
}
