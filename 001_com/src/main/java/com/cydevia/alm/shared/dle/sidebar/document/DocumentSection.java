/*
 * Builds the document-information block of a document editor sidebar: title with a rename button,
 * location, type with a change-type button, author, last update with a history link, and optional
 * derived-from, branched-from and variant rows. initializeData reads the document, the model's
 * permissions and links into plain fields, with dynamic text already HTML-escaped where it goes
 * into HTML labels. createWidget builds the widget tree, keeps references to its parts in
 * transient fields, and then calls initializeWidgets to copy the data fields into them. update
 * copies the data of another instance of this class and re-applies it when the widget already
 * exists. The section reports no changes and returns no save request.
 */
package com.cydevia.alm.shared.dle.sidebar.document;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.document.Document;
import com.cydevia.alm.shared.api.model.document.DocumentReference;
import com.cydevia.alm.shared.api.model.document.internal.DocumentUtils;
import com.cydevia.alm.shared.api.model.document.internal.InternalDocument;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.model.wi.internal.InternalWorkItem;
import com.cydevia.alm.shared.api.utils.links.DocumentLinkBuilder;
import com.cydevia.alm.shared.api.utils.links.WorkItemLinkBuilder;
import com.cydevia.alm.shared.dle.DlePermissions;
import com.cydevia.alm.shared.dle.persist.DleSubSaveRequest;
import com.cydevia.alm.shared.dle.sidebar.AbstractDleSectionedSidebar;
import com.cydevia.alm.shared.dle.sidebar.AbstractDleSidebarSection;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedCompositePanel;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.item.SharedItemImplWithId;
import com.cydevia.alm.shared.widget.simple.SharedAnchor;
import com.cydevia.alm.shared.widget.simple.SharedHtmlLabel;
import com.cydevia.alm.shared.widget.simple.SharedImage;
import com.cydevia.alm.shared.widget.simple.SharedLabel;
import com.cydevia.alm.tracker.web.js.internal.forms.MoveDocumentDialog;
import com.cydevia.portal.js.internal.Workbench;
import com.cydevia.portal.shared.DefaultIconProvider;
import com.cydevia.reina.web.shared.JSSharedUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class DocumentSection extends AbstractDleSidebarSection {

    /**
     * Debug id given to the variant anchor through ensureDebugId in createVariantComposite.
     */
    public static final String VARIANT_LINK_DEBUG_ID = "variantLink";

    /**
     * Primary style name of the value panels in the updated, derived, branched, variant and type
     * rows.
     */
    private static final String STYLE_DOCUMENT_INFO_VALUE = "cydevia-dle-SidebarDocumentProperties-DocumentInfo-Value";

    /**
     * Primary style name of the outer vertical panel that createWidget returns.
     */
    private static final String STYLE_DOCUMENT_INFO = "cydevia-dle-SidebarDocumentProperties-DocumentInfo";

    private String title;

    private String author;

    private boolean showType;

    private SharedItemImplWithId type;

    /**
     * HTML fragment for the updated row: a localized template filled with escaped, bold values,
     * plus a revision suffix when a revision is requested.
     */
    private String updatedHtml;

    /**
     * HTML fragment holding the escaped space name, a separator span and the escaped document
     * name.
     */
    private String locationHtml;

    private boolean isRenameAvailable;

    private boolean isChangeTypeAvailable;

    /**
     * When true, the derived-from row shows a plain label instead of a link, and the update button
     * is disabled with a tooltip.
     */
    private boolean derivedFromIsUnresolvable = false;

    private String derivedFromHref;

    /**
     * A non-null value is what makes isDerived return true.
     */
    private String derivedFromLabel;

    private boolean branchedFromIsUnresolvable = false;

    private String branchedFromHref;

    /**
     * A non-null value is what makes isBranched return true.
     */
    private String branchedFromLabel;

    /**
     * When non-null at widget creation, createBranchedComposite adds a filter icon whose tooltip
     * contains this text.
     */
    private String branchedWithQuery;

    /**
     * Null when there is no variant or it is unresolvable; createVariantComposite hides the whole
     * variant row in that case.
     */
    private String variantHref;

    private String variantLabel;

    /**
     * Transient widget references stay null until the createWidget helpers assign them, and
     * initializeWidgets dereferences them all.
     */
    private transient SharedLabel titleLabelWidget;

    private transient SharedHtmlLabel locationHtmlWidget;

    private transient SharedLabel authorLabelWidget;

    private transient SharedHtmlLabel updatedHtmlWidget;

    private transient SharedButton renameLinkWidget;

    private transient SharedButton changeTypeLinkWidget;

    private transient SharedImage typeIconWidget;

    private transient SharedLabel typeLabelWidget;

    private transient SharedWidget<?> typeComposite;

    private transient SharedWidget<?> derivedComposite;

    private transient SharedAnchor derivedLinkWidget;

    private transient SharedLabel derivedLabelWidget;

    private transient SharedButton updateDerivedButtonWidget;

    private transient SharedWidget<?> branchedComposite;

    private transient SharedAnchor branchedLinkWidget;

    private transient SharedLabel branchedLabelWidget;

    private transient MoveDocumentDialog renameDocumentDialog;

    @SuppressWarnings("unused")
    private DocumentSection() {
    }

    /**
     * The data fields keep their defaults until initializeData runs.
     */
    public DocumentSection(@NotNull AbstractDleSectionedSidebar sidebar) {
        super(sidebar);
    }

    @Override
    public void initializeData(@NotNull InternalDocument document, @NotNull UiContext context) {
        this.title = document.getTitleOrName();

        setupLocationLabel(document, context);

        this.author = document.getAuthorName();
        this.showType = document.areDocumentTypesUsed();
        this.type = document.getType();

        // Permissions come from the sidebar's model, not from the document, and only enable or
        // disable the rename and change-type buttons.
        DlePermissions permissions = getDleModel().getPermissions();
        this.isRenameAvailable = permissions.canRenameDocument();
        this.isChangeTypeAvailable = permissions.canChangeDocumentType();

        // String.valueOf keeps escapeHtml from receiving null, and the escaped value is wrapped in
        // bold before it goes into the localized template.
        String updated = new StringBuilder("<b>").append(escapeHtml(String.valueOf(document.getUpdatedDiff()))).append("</b>").toString(); //$NON-NLS-1$ //$NON-NLS-2$
        String updatedBy = new StringBuilder("<b>").append(escapeHtml(String.valueOf(document.getUpdatedBy()))).append("</b>").toString(); //$NON-NLS-1$ //$NON-NLS-2$
        String updatedDate = escapeHtml(String.valueOf(JSSharedUtil.formatDateAndTime(document.getUpdated())));

        // A null requested revision selects the plain template; otherwise a revision template is
        // used with a suffix, so revision "42" appends " - " + the localized revision label + "
        // <b>#42</b> ".
        String revision = document.getReference().requestedRevision();
        if (revision == null) {
            // The three template arguments are, in order, the bold update difference, the bold
            // updater and the escaped formatted date.
            this.updatedHtml = context.localization().getString("richtext.sidebar.documentProperties.updatedByMessageHTML", //$NON-NLS-1$
                    new String[] { updated, updatedBy, updatedDate });
        } else {
            this.updatedHtml = context.localization().getString("richtext.sidebar.documentProperties.updatedByMessageRevisionHTML", //$NON-NLS-1$
                    new String[] { updated, updatedBy, updatedDate });
            this.updatedHtml = new StringBuilder(String.valueOf(this.updatedHtml)).append(" - ") //$NON-NLS-1$
                    .append(context.localization().getString("definition.revision")) //$NON-NLS-1$
                    .append(" <b>#").append(escapeHtml(revision)).append("</b> ").toString(); //$NON-NLS-1$ //$NON-NLS-2$
        }

        // The derived-from fields are assigned only when a source exists, so derivedFromLabel
        // stays null otherwise. The href is computed even for an unresolvable source, but
        // initializeWidgets shows only the label in that case.
        InternalDocument derivedFromDocument = (InternalDocument) document.getDerivedFrom();
        if (derivedFromDocument != null) {
            this.derivedFromIsUnresolvable = derivedFromDocument.isUnresolvable();
            DocumentReference reference = derivedFromDocument.getReference();
            DocumentLinkBuilder link = reference.createLink(context);
            this.derivedFromHref = link.toEncodedRelativeUrl();
            this.derivedFromLabel = getLabelForReference(derivedFromDocument);
        }

        InternalDocument branchedFromDocument = (InternalDocument) document.getBranchedFrom();
        if (branchedFromDocument != null) {
            this.branchedFromIsUnresolvable = branchedFromDocument.isUnresolvable();
            DocumentReference reference = branchedFromDocument.getReference();
            DocumentLinkBuilder link = reference.createLink(context);
            // The document's branched-with query is applied as a filter on the link to the source
            // document.
            if (document.getBranchedWithQuery() != null) {
                link.filter(document.getBranchedWithQuery());
            }
            this.branchedFromHref = link.toEncodedRelativeUrl();
            this.branchedFromLabel = getLabelForReference(branchedFromDocument);
        }

        // The variant row only gets data here for a resolvable variant, and its title becomes the
        // link text.
        InternalWorkItem variant = (InternalWorkItem) document.getVariant();
        if (variant != null && !variant.isUnresolvable()) { // should we show unresolvable variant?
            WorkItemReference reference = variant.getReference();
            WorkItemLinkBuilder link = reference.createLink(context);
            this.variantHref = link.toEncodedRelativeUrl();
            this.variantLabel = variant.getTitle();
        }
    }

    /**
     * The space path "_default" is shown as the localized default-space name. Space "Design" with
     * document "Spec<1>" gives "Design<span> > </span>Spec&lt;1&gt;".
     */
    private void setupLocationLabel(@NotNull Document document, @NotNull UiContext context) {
        String spaceName = document.getReference().spaceReference().spacePath();
        if ("_default".equals(spaceName)) { //$NON-NLS-1$
            spaceName = context.localization().getString("navigation.topic.defaultSpace"); //$NON-NLS-1$
        }
        this.locationHtml = new StringBuilder().append(escapeHtml(String.valueOf(spaceName))).append("<span> > </span>") //$NON-NLS-1$
                .append(escapeHtml(String.valueOf(document.getReference().name())))
                .toString();
    }

    /**
     * Escapes the five HTML-significant characters. For example, a<b&"c' becomes
     * a&lt;b&amp;&quot;c&#39;. The input must not be null; callers wrap values with
     * String.valueOf.
     */
    @NotNull
    private static String escapeHtml(@NotNull String text) {
        // The builder starts at the input length and grows as entities are appended.
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
            case '&':
                sb.append("&amp;"); //$NON-NLS-1$
                break;
            case '<':
                sb.append("&lt;"); //$NON-NLS-1$
                break;
            case '>':
                sb.append("&gt;"); //$NON-NLS-1$
                break;
            case '"':
                sb.append("&quot;"); //$NON-NLS-1$
                break;
            case '\'':
                sb.append("&#39;"); //$NON-NLS-1$
                break;
            // Every other character, non-ASCII included, is copied unchanged.
            default:
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Gives the title or name, plus " #" and the revision when the reference pins one: "Spec" at
     * revision "42" gives "Spec #42", and without a revision just "Spec". The result goes to
     * setText or setLabel, not into HTML.
     */
    private String getLabelForReference(@NotNull InternalDocument document) {
        DocumentReference documentReference = document.getReference();
        return new StringBuilder().append(document.getTitleOrName())

                .append(documentReference.requestedRevision() == null ? "" //$NON-NLS-1$
                        : new StringBuilder(" #").append(documentReference.requestedRevision()) //$NON-NLS-1$
                                .toString())
                .toString();
    }

    @Override
    public void update(@NotNull AbstractDleSidebarSection abstractDleDocumentProperiesSidebarSection) {
        // Any other section subclass is rejected before the cast, so a mismatched refresh fails
        // loudly instead of with a ClassCastException.
        if (!(abstractDleDocumentProperiesSidebarSection instanceof DocumentSection)) {
            throw new IllegalArgumentException("Invalid document properties sidebar section type"); //$NON-NLS-1$
        }
        DocumentSection section = (DocumentSection) abstractDleDocumentProperiesSidebarSection;
        // Computed values from the freshly initialized section replace this instance's values, so
        // this instance keeps the widgets it already built.
        this.title = section.title;
        this.locationHtml = section.locationHtml;
        this.author = section.author;
        this.showType = section.showType;
        this.type = section.type;
        this.updatedHtml = section.updatedHtml;
        this.isRenameAvailable = section.isRenameAvailable;
        this.isChangeTypeAvailable = section.isChangeTypeAvailable;
        this.derivedFromIsUnresolvable = section.derivedFromIsUnresolvable;
        this.derivedFromHref = section.derivedFromHref;
        this.derivedFromLabel = section.derivedFromLabel;
        this.branchedFromHref = section.branchedFromHref;
        this.branchedFromLabel = section.branchedFromLabel;
        this.branchedWithQuery = section.branchedWithQuery;
        this.branchedFromIsUnresolvable = section.branchedFromIsUnresolvable;
        // While widget is null the transient references have not been built, so only the data is
        // stored; createWidget applies it later through initializeWidgets.
        if (widget != null) {
            initializeWidgets();
        }
    }

    /**
     * Needs every transient widget reference to be assigned, so it runs only at the end of
     * createWidget or from update once the widget exists.
     */
    private void initializeWidgets() {
        this.titleLabelWidget.setLabel(title);
        this.locationHtmlWidget.setHtmlLabel(locationHtml);
        this.authorLabelWidget.setLabel(author);
        this.updatedHtmlWidget.setHtmlLabel(updatedHtml);
        this.typeComposite.setVisible(showType);
        // The icon is hidden when there is no type, but its URL is still set, falling back to the
        // default "type" icon when the type has no icon of its own.
        this.typeIconWidget.setVisible(type != null);

        String iconUrl = type == null ? null : type.getIcon();
        this.typeIconWidget.setUrl(iconUrl != null ? iconUrl : DefaultIconProvider.getDefaultIcon("type")); //$NON-NLS-1$
        this.typeLabelWidget.setLabel(type == null ? "" : type.getLabel()); //$NON-NLS-1$
        // A disabled button gets the not-allowed tooltip, and an enabled one gets an empty title,
        // which clears a tooltip left by an earlier update.
        final String changeNotAllowedTooltip = context.localization().getString("richtext.sidebar.documentChangeNotAllowedTooltip"); //$NON-NLS-1$
        this.renameLinkWidget.setEnabled(isRenameAvailable)
                .setTitle(isRenameAvailable ? "" : changeNotAllowedTooltip); //$NON-NLS-1$
        this.changeTypeLinkWidget.setEnabled(isChangeTypeAvailable)
                .setTitle(isChangeTypeAvailable ? "" : changeNotAllowedTooltip); //$NON-NLS-1$
        // derived
        this.derivedComposite.setVisible(isDerived());
        // An unresolvable source shows the plain label and hides the link, so no anchor points at
        // a document that cannot be opened. The update button is disabled and explains why.
        if (this.isDerived()) {
            if (derivedFromIsUnresolvable) {
                this.derivedLabelWidget.setLabel(derivedFromLabel);
            } else {
                this.derivedLinkWidget.setHref(derivedFromHref).setText(derivedFromLabel);
            }
            this.derivedLabelWidget.setVisible(derivedFromIsUnresolvable);
            this.derivedLinkWidget.setVisible(!derivedFromIsUnresolvable);
            this.updateDerivedButtonWidget.setEnabled(!derivedFromIsUnresolvable);
            this.updateDerivedButtonWidget.setTitle(derivedFromIsUnresolvable ? localization().getString("richtext.sidebar.unableToUpdateDerivedDocument") //$NON-NLS-1$
                    : ""); //$NON-NLS-1$
        }
        // branched
        this.branchedComposite.setVisible(isBranched());
        if (this.isBranched()) {
            if (branchedFromIsUnresolvable) {
                this.branchedLabelWidget.setLabel(branchedFromLabel);
            } else {
                this.branchedLinkWidget.setHref(branchedFromHref).setText(branchedFromLabel);
            }
            this.branchedLabelWidget.setVisible(branchedFromIsUnresolvable);
            this.branchedLinkWidget.setVisible(!branchedFromIsUnresolvable);
        }
    }

    /**
     * True exactly when initializeData found a derived-from document, because that is the only
     * place derivedFromLabel is set from a document.
     */
    public boolean isDerived() {
        if (derivedFromLabel != null) {
            return true;
        }
        return false;
    }

    /**
     * Exposes the resolvability flag that initializeWidgets uses for the derived-from row.
     */
    public boolean isDerivedFromUnresolvable() {
        return derivedFromIsUnresolvable;
    }

    private boolean isBranched() {
        if (branchedFromLabel != null) {
            return true;
        }
        return false;
    }

    /**
     * The section is read-only: it never reports changes, and createRequest returns null, so
     * nothing from it is saved.
     */
    @Override
    public boolean isChanged() {
        return false;
    }

    @Override
    @Nullable
    public DleSubSaveRequest createRequest() {
        return null;
    }

    /**
     * The order of the add calls is the display order. Type, derived and branched rows are kept in
     * fields so initializeWidgets can toggle them. initializeWidgets runs last because it needs
     * every reference assigned by the helpers.
     */
    @Override
    @NotNull
    protected SharedWidget<?> createWidget() {
        SharedPanel documentInfoComposite = composite().verticalPanel()
                .setStylePrimaryName(STYLE_DOCUMENT_INFO);
        documentInfoComposite.add(createTitleComposite());
        documentInfoComposite.add(createLocationComposite());
        documentInfoComposite.add(typeComposite = createTypeComposite());
        documentInfoComposite.add(createAuthorComposite());
        documentInfoComposite.add(createUpdatedComposite());
        documentInfoComposite.add(derivedComposite = createDerivedComposite());
        documentInfoComposite.add(branchedComposite = createBranchedComposite());
        documentInfoComposite.add(createVariantComposite());
        initializeWidgets();
        return documentInfoComposite;
    }

    private SharedWidget<?> createTitleComposite() {
        SharedCompositePanel nameComposite = composite().flowPanel();
        // The title label starts empty and is filled by initializeWidgets.
        nameComposite.add(titleLabelWidget = simple().labelInline("")
                .setStylePrimaryName(titleStyle()));

        nameComposite.add(simple().labelInline(" (")); //$NON-NLS-1$
        // The rename button sits between literal " (" and ")" labels, so it reads as a
        // parenthesized link after the title.
        nameComposite.add(renameLinkWidget = createRenameLink());
        nameComposite.add(simple().labelInline(")")); //$NON-NLS-1$
        return nameComposite;
    }

    private SharedWidget<?> createLocationComposite() {
        SharedPanel result = composite().horizontalPanel().setStylePrimaryName(
                "cydevia-dle-SidebarDocumentProperties-DocumentInfo-Location");
        result.verticalAlignment().top();

        result.add(createFieldLabel(localization().getString("definition.location"))); //$NON-NLS-1$

        // The htmlLabel result is cast to SharedHtmlLabel so setHtmlLabel can be called on it
        // later.
        this.locationHtmlWidget = (SharedHtmlLabel) simple().htmlLabel("").setStylePrimaryName(boldStyle());
        result.add(this.locationHtmlWidget);
        return result;
    }

    private SharedButton createRenameLink() {
        SharedButton result = context.create().button()
                .inline()
                .setLabel(context.localization().getString("richtext.sidebar.businessRequirements.rename")) //$NON-NLS-1$
                .setStylePrimaryName(linkStyle());
        // A click opens the rename dialog through the model's view; initializeWidgets disables the
        // button when renaming is not permitted.
        result.addClickHandler(new SharedEventHandler() {

            @Override
            public void handle(@Nullable SharedEvent event) {
                getDleModel().getView().showRenameDialog();
            }

        });

        return result;
    }

    private SharedWidget<?> createUpdatedComposite() {
        SharedPanel result = composite().horizontalPanel().setStylePrimaryName(
                "cydevia-dle-SidebarDocumentProperties-DocumentInfo-Updated");
        result.verticalAlignment().top();

        result.add(createFieldLabel(localization().getString("definition.updated"))); //$NON-NLS-1$

        SharedCompositePanel valuePanel = composite().flowPanel().setStylePrimaryName(
                STYLE_DOCUMENT_INFO_VALUE);

        // Created with the current updatedHtml, and initializeWidgets later sets it again with the
        // same or refreshed value.
        valuePanel.add(updatedHtmlWidget = simple().htmlLabelInline(updatedHtml));
        valuePanel.add(simple().htmlLabelInline(" (")); //$NON-NLS-1$
        valuePanel.add(createHistoryLink());
        valuePanel.add(simple().htmlLabelInline(")")); //$NON-NLS-1$

        result.add(valuePanel);
        return result;
    }

    private SharedWidget<?> createHistoryLink() {
        // The history URL is built from getCurrent() of the model's document reference and then
        // encoded as a relative URL.
        DocumentReference reference = getDleModel().getDocumentReference();
        String historyLink = reference.getCurrent().createLink(context).history().toEncodedRelativeUrl();
        // A raw anchor is assembled as HTML: its class comes from linkStyle, its href from the
        // encoded URL and its text from the localized view-history string.
        String historyLinkContent = new StringBuilder("<a class=\"") //$NON-NLS-1$
                .append(linkStyle())
                .append("\" href=\"") //$NON-NLS-1$
                .append(historyLink)
                .append("\">") //$NON-NLS-1$
                .append(localization().getString("richtext.viewHistory")) //$NON-NLS-1$
                .append("</a>") //$NON-NLS-1$
                .toString();
        return simple().htmlLabelInline(historyLinkContent);
    }

    private SharedWidget<?> createDerivedComposite() {
        // The row starts hidden; initializeWidgets shows it only when isDerived is true.
        SharedPanel result = composite().horizontalPanel().setStylePrimaryName(
                "cydevia-dle-SidebarDocumentProperties-DocumentInfo-Derived").setVisible(false);
        result.verticalAlignment().top();

        result.add(createFieldLabel(localization().getString("richtext.sidebar.businessRequirements.derivedFrom"))); //$NON-NLS-1$

        SharedCompositePanel valuePanel = composite().flowPanel().setStylePrimaryName(
                STYLE_DOCUMENT_INFO_VALUE);

        // Link and label both start hidden, and initializeWidgets shows exactly one of them
        // depending on derivedFromIsUnresolvable.
        valuePanel.add(derivedLinkWidget = simple().anchor("")
                .setStylePrimaryName(softLinkStyle())
                .addStyleName(boldStyle())
                .setVisible(false));

        valuePanel.add(derivedLabelWidget = simple().label("")
                .setStylePrimaryName(boldStyle())
                .setVisible(false));
        valuePanel.add(simple().htmlLabelInline(" (")); //$NON-NLS-1$
        // The button starts disabled until initializeWidgets finds a resolvable source.
        valuePanel.add(updateDerivedButtonWidget = createUpdateDerivedDocumentButton().setEnabled(false));
        valuePanel.add(simple().htmlLabelInline(")")); //$NON-NLS-1$

        result.add(valuePanel);
        return result;

    }

    private SharedButton createUpdateDerivedDocumentButton() {
        return context.create().button()
                .inline()
                .setLabel(localization().getString("definition.update")) //$NON-NLS-1$
                .setStylePrimaryName(linkStyle())
                .addClickHandler(new SharedEventHandler() {

                    @Override
                    public void handle(@Nullable SharedEvent event) {
                        // Calls Workbench.updateDerivedDocument with the project id and the
                        // document's old-scope path with every "modules/" removed, so
                        // "modules/Folder/Doc" becomes "Folder/Doc". replaceAll treats the text as
                        // a regex, which here matches it literally.
                        final DocumentReference documentReference = getDleModel().getDocumentReference();
                        Workbench.updateDerivedDocument(documentReference.projectId(), DocumentUtils.referenceToOldScope(documentReference)
                                .getDSPath().replaceAll("modules/", ""), null); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                });
    }

    /**
     * Unlike the derived-from anchor, this anchor opens in a new browsing context through target
     * "_blank". It starts with whatever href and label exist at build time and stays hidden until
     * initializeWidgets runs.
     */
    private SharedWidget<?> createBranchedComposite() {
        SharedPanel result = composite().horizontalPanel().setStylePrimaryName(
                "cydevia-dle-SidebarDocumentProperties-DocumentInfo-Branched").setVisible(false);
        result.verticalAlignment().top();

        result.add(createFieldLabel(localization().getString("richtext.sidebar.businessRequirements.branchedFrom"))); //$NON-NLS-1$

        SharedCompositePanel valuePanel = composite().flowPanel().setStylePrimaryName(
                STYLE_DOCUMENT_INFO_VALUE);

        valuePanel.add(branchedLinkWidget = simple().anchor(branchedFromHref)
                .setTarget("_blank") //$NON-NLS-1$
                .setText(branchedFromLabel)
                .setStylePrimaryName(softLinkStyle())
                .addStyleName(boldStyle())
                .setVisible(false));

        valuePanel.add(branchedLabelWidget = simple().label("")
                .setStylePrimaryName(boldStyle())
                .setVisible(false));

        // The filter icon is added only at build time, and initializeWidgets never adds or removes
        // it.
        if (branchedWithQuery != null) {
            valuePanel.add(simple().htmlLabelInline("&nbsp;")); //$NON-NLS-1$

            // The localized tooltip receives the branched-with query as its single argument.
            String tooltip = localization().getString("richtext.sidebar.businessRequirements.branchedWithFilterTooltip", new String[] { branchedWithQuery }); //$NON-NLS-1$
            SharedImage filterImage = simple().image("/cydevia/ria/images/control/filter.gif") //$NON-NLS-1$
                    .setTitle(tooltip)
                            .setStylePrimaryName("cydevia-dle-SidebarDocumentProperties-DocumentInfo-Branched-QueryImage"); //$NON-NLS-1$
            valuePanel.add(filterImage);
        }
        result.add(valuePanel);
        return result;
    }

    /**
     * Reuses the branched row's style name. Row visibility and the anchor's href and text are
     * fixed here from variantHref and variantLabel, and initializeWidgets does not revisit them.
     */
    private SharedWidget<?> createVariantComposite() {
        SharedPanel result = composite().horizontalPanel().setStylePrimaryName(
                "cydevia-dle-SidebarDocumentProperties-DocumentInfo-Branched").setVisible(variantHref != null);
        result.verticalAlignment().top();

        result.add(createFieldLabel(localization().getString("field.Module.variant.label"))); //$NON-NLS-1$

        SharedCompositePanel valuePanel = composite().flowPanel().setStylePrimaryName(
                STYLE_DOCUMENT_INFO_VALUE);

        valuePanel.add(simple().anchor(variantHref)
                        .setTarget("_blank")
                        .setText(variantLabel)
                        .setStylePrimaryName(softLinkStyle())
                        .addStyleName(boldStyle())
                        .setVisible(variantHref != null)
                                .ensureDebugId(VARIANT_LINK_DEBUG_ID));
        result.add(valuePanel);
        return result;
    }

    /**
     * The type row is always built; initializeWidgets shows it only when document types are in
     * use. The icon starts as the non-null default "type" icon.
     */
    private SharedWidget<?> createTypeComposite() {
        SharedPanel result = composite().horizontalPanel()
                .setStylePrimaryName("cydevia-dle-SidebarDocumentProperties-DocumentInfo-Type");
        result.add(createFieldLabel(context.localization().getString("field.Module.type.label"))); //$NON-NLS-1$
        SharedPanel valuePanel = composite().horizontalPanel()
                .setStylePrimaryName(STYLE_DOCUMENT_INFO_VALUE);

        valuePanel.add(typeIconWidget = context.create().simple().image(DefaultIconProvider.getNonNullDefaultIcon("type"))); //$NON-NLS-1$
        valuePanel.add(typeLabelWidget = simple().labelInline("").setStylePrimaryName(boldStyle())); //$NON-NLS-1$
        SharedCompositePanel linkPanel = composite().flowPanel()
                .setStylePrimaryName(STYLE_DOCUMENT_INFO_VALUE);
        linkPanel.add(simple().htmlLabelInline(" (")); //$NON-NLS-1$
        linkPanel.add(changeTypeLinkWidget = createChangeDocumentTypeButton());
        linkPanel.add(simple().htmlLabelInline(")")); //$NON-NLS-1$
        valuePanel.add(linkPanel);
        result.add(valuePanel);
        return result;
    }

    @NotNull
    private SharedButton createChangeDocumentTypeButton() {
        return context.create()
                .button()
                .inline()
                .setLabel(localization().getString("richtext.sidebar.businessRequirements.changeType")) //$NON-NLS-1$
                .setStylePrimaryName(linkStyle())
                .addClickHandler(new SharedEventHandler() {

                    @Override
                    public void handle(@Nullable SharedEvent event) {
                        // When checkDiscardChanges returns false, the dialog is not opened.
                        if (!getDleModel().getNavigationHelper().checkDiscardChanges()) {
                            return;
                        }
                        DocumentReference documentReference = getDleModel().getDocumentReference();
                        // The dialog receives the document reference and the current type, and is
                        // shown anchored to the change-type button. Its callback refreshes through
                        // the navigation helper.
                        new ChangeDocumentTypeDialog(documentReference, type, context, new Runnable() {

                            @Override
                            public void run() {
                                sidebar.getDleModel().getNavigationHelper().refresh();
                            }
                        }).show(changeTypeLinkWidget);
                    }
                });
    }

    private SharedWidget<?> createAuthorComposite() {
        SharedPanel result = composite().horizontalPanel().setStylePrimaryName(
                "cydevia-dle-SidebarDocumentProperties-DocumentInfo-Author");
        result.verticalAlignment().top();

        result.add(createFieldLabel(localization().getString("definition.author"))); //$NON-NLS-1$

        this.authorLabelWidget = simple().label("").setStylePrimaryName(boldStyle());
        result.add(this.authorLabelWidget);
        return result;
    }

    /**
     * No disclosure label is supplied for this section.
     */
    @Override
    @Nullable
    protected String getDisclosurePanelLabel() {
        return null;
    }

    /**
     * No disclosure data key is supplied for this section.
     */
    @Override
    @Nullable
    protected String getDisclosurePanelDataKey() {
        return null;
    }

    /**
     * Appends the localized colon string to the field name; if that string is ":", "Author"
     * becomes "Author:".
     */
    @NotNull
    private SharedLabel createFieldLabel(@NotNull String fieldLabel) {
        return simple().label(new StringBuilder().append(fieldLabel).append(localization().getString("definition.colon")).toString()) //$NON-NLS-1$
                .setStylePrimaryName("cydevia-dle-SidebarDocumentProperties-Label");
    }

}
