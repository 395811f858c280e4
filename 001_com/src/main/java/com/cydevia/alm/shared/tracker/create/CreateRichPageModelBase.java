/*
 * Model for the new-page form, created on the client with a project, a space and an initial page
 * name. On the server, initialize loads the project's spaces into an immutable list. On the
 * client, getUiProxy lazily builds a three-row grid of labels and editors and links the title and
 * name inputs through the ASCII ID converter, so typing a title fills in the name. The getters
 * read trimmed values straight from the widgets. This means initialize must run before getUiProxy,
 * and getUiProxy before any getter or isValid. isValid checks name, title and name format in that
 * order and alerts on the first failure.
 */
package com.cydevia.alm.shared.tracker.create;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.space.Space;
import com.cydevia.alm.shared.api.model.space.SpaceReference;
import com.cydevia.alm.shared.api.model.space.internal.InternalSpace;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedGrid;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.input.SharedCombo;
import com.cydevia.alm.shared.widget.input.SharedInput;
import com.cydevia.alm.shared.widget.item.SharedItem;
import com.cydevia.alm.shared.widget.item.SharedModelEntityItem;
import com.cydevia.alm.tracker.web.js.internal.CreateModuleDialogPage;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CreateRichPageModelBase implements CreateRichPageModel {

    /**
     * Used as debug ids on the two text inputs.
     */
    public static String titleInputId = "cydevia.newPageDialog.titleField";
    public static String nameInputId = "cydevia.newPageDialog.nameField";

    @Nullable
    protected String projectId;
    @Nullable
    protected String spaceId;
    @Nullable
    protected String pageNameValue;
    /**
     * Stays null until initialize runs. createSpaceNameCombo and getCurrentSpace iterate it, so
     * the UI can only be built after server initialization.
     */
    private ImmutableStrictList<SharedModelEntityItem<SpaceReference>> spaces;


    /**
     * Leaves projectId, spaceId and pageNameValue null.
     */
    protected CreateRichPageModelBase() {
        super();
    }

    public CreateRichPageModelBase(@Nullable String projectId, @Nullable String spaceId, @Nullable String pageNameValue) {
        this.projectId = projectId;
        this.spaceId = spaceId;
        this.pageNameValue = pageNameValue;
    }

    @GwtIncompatible
    public void initialize(@NotNull InternalReadOnlyTransaction transaction) {
        StrictListImpl<SharedModelEntityItem<SpaceReference>> result = new StrictListImpl<SharedModelEntityItem<SpaceReference>>();
        // Casts through the raw IterableWithSize to view whatever getSpaces returns as an Iterable
        // of Space.
        Iterable<Space> spaces = (IterableWithSize<Space>) (IterableWithSize) transaction.spaces().getSpaces().project(projectId).path(null);
        for (Space space : spaces) {
            // Assumes every space is an InternalSpace so it can be turned into a shared combo
            // item.
            result.add(((InternalSpace) space).asSharedItem());
        }
        this.spaces = result.toImmutable();
    }

    /**********************************************************************************************
     * UI
     *********************************************************************************************/

    @NotNull
    @Override
    public SharedGrid getUiProxy(@NotNull UiContext context) {
        // Builds the grid once; later calls return the same grid and ignore their context
        // argument.
        if (grid == null) {
            // Stored because the helper methods below read the field instead of taking a
            // parameter.
            this.context = context;
            grid = context.create().composite().grid();
            // Rows are title, name and space; column 0 holds labels and column 1 holds editors.
            grid.resize(3/* row */, 2/* column */);
            grid.setStylePrimaryName("cydevia-NewRichPageDialog-grid" );
            grid.getCell(0, 0).setWidget(createPageTitle());
            grid.getCell(1, 0).setWidget(createPageName());
            grid.getCell(2, 0).setWidget(createSpaceName());
            // The assignments inside these calls set pageTitle, pageName and spaceName, so the
            // converter below receives non-null inputs.
            grid.getCell(0, 1).setWidget(alignLeft(pageTitle = createPageTitleText()));
            grid.getCell(1, 1).setWidget(alignLeft(pageName = createPageNameText()));
            grid.getCell(2, 1).setWidget(alignLeft(spaceName = createSpaceNameCombo()));
            // The title is the source and the name is the target, so the name follows the title
            // until the user edits the name.
            AsciiIdConverterManagerForNewRichPageDialog asciiIdConv = new AsciiIdConverterManagerForNewRichPageDialog(context, pageTitle, pageName);
            asciiIdConv.setup();
        }

        return grid;
    }

    @NotNull
    protected SharedWidget<?> alignLeft(SharedWidget<?> widget) {
        // Wraps the widget in a left-aligned horizontal panel so it sits at the left of its grid
        // cell.
        SharedPanel panel = context.create().composite().horizontalPanel().horizontalAlignment().left();
        panel.add(widget);
        return panel;
    }

    @NotNull
    private SharedWidget<?> createPageName() {
        // An HTML label with a red asterisk marks the field as required. The space label below is
        // plain and has no asterisk, matching the nullable getSpace.
        String itemName = "<span style='color:red'>*</span>" +
            context.localization().getString("dialog.createNewRichPage.label.pageName") +
            context.localization().getString("definition.colon");

        SharedWidget<?> label = context.create().simple().htmlLabel(itemName).setStylePrimaryName("cydevia-NewRichPageDialog-label") ;
        return label;
    }

    @NotNull
    private SharedWidget<?> createPageTitle() {
        String itemName = "<span style='color:red'>*</span>" +
                context.localization().getString("dialog.createNewRichPage.label.title") +
                context.localization().getString("definition.colon");

        SharedWidget<?> label = context.create().simple().htmlLabel(itemName).setStylePrimaryName("cydevia-NewRichPageDialog-label") ;
        return label;
    }

    @NotNull
    private SharedWidget<?> createSpaceName() {
        String itemName = context.localization().getString("definition.space") +
            context.localization().getString("definition.colon");
        SharedWidget<?> label = context.create().simple().label(itemName).setStylePrimaryName("cydevia-NewRichPageDialog-label") ;
        return label;
    }

    @NotNull
    private SharedInput createPageNameText() {
        return createInput(nameInputId).setValue(pageNameValue);
    }

    @NotNull
    private SharedInput createPageTitleText() {
        // The title starts with the same value as the name.
        return createInput(titleInputId).setValue(pageNameValue);
    }

    @NotNull
    private SharedInput createInput(@NotNull String id) {
        return context.create().input().plain().setStylePrimaryName("cydevia-NewRichPageDialog-editor").ensureDebugId(id);
    }

    @NotNull
    private SharedCombo createSpaceNameCombo() {
        SharedCombo result = context.create().input().combo().setStylePrimaryName("cydevia-NewRichPageDialog-combo");
        result.setItems(spaces);
        // Preselects the space matching spaceId; with no match, the combo keeps its default
        // selection.
        SharedItem selection = getCurrentSpace();
        if (selection != null) {
            result.select(selection);
        }

        return result;
    }

    @Nullable
    private SharedItem getCurrentSpace() {
        for (SharedModelEntityItem<SpaceReference> item : spaces) {
            // A null spaceId never equals a path, so getCurrentSpace returns null and nothing is
            // preselected.
            if (item.getReference().spacePath().equals(spaceId)) {
                return item;
            }
        }
        return null;
    }

    @NotNull
    public String getPageName() {
        // Trims surrounding whitespace, so "  Home " becomes "Home".
        return pageName.getValue().trim();
    }

    @NotNull
    public String getPageTitle() {
        return pageTitle.getValue().trim();
    }

    @Nullable
    public SharedModelEntityItem<SpaceReference> getSpace() {
        return spaceName.getSelectedItem();
    }

    public boolean isValid(@NotNull UiContext context) {
        // The checks stop at the first failure; for example, an empty name and an empty title
        // produce only the name alert.
        if (StringUtils.isEmptyTrimmed(getPageName())) {
            context.browserProxy().alert(context.localization().getString("dialog.createNewDocument.message.enterDocumentName"));
            return false;
        }

        if (StringUtils.isEmptyTrimmed(getPageTitle())) {
            context.browserProxy().alert(context.localization().getString("dialog.createNewDocument.message.enterTitle"));
            return false;
        }
        String invalidNameErrorMessage;
        // validateModuleName returns an error message or null. A non-null message is shown as is,
        // and validation fails.
        if ((invalidNameErrorMessage = CreateModuleDialogPage.validateModuleName(true, this.getPageName())) != null) {
            context.browserProxy().alert(invalidNameErrorMessage);
            return false;
        }
        return true;
    }

    /**
     * These fields are transient, so they are not carried along when the model is serialized. They
     * exist only where getUiProxy built the UI.
     */
    protected transient UiContext context;
    private transient SharedGrid grid;
    private transient SharedInput pageName; // ID
    private transient SharedInput pageTitle; // Title
    private transient SharedCombo<SharedModelEntityItem<SpaceReference>> spaceName;
}
