/*
 * Document-properties sidebar that adds its sections in a fixed order: document, fields,
 * auto-suspect, outline, lazy-load when the server enables it, and template. It then loads all of
 * them from the document. Its public getters expose individual settings to the rest of the editor,
 * each delegating to the section that owns the value. validate reports whether the fields section
 * found an error.
 */
package com.cydevia.alm.shared.dle.sidebar.document;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.document.internal.InternalDocument;
import com.cydevia.alm.shared.dle.sidebar.AbstractDleSectionedSidebar;
import com.cydevia.alm.shared.dle.sidebar.DleSidebarModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DleDocumentPropertiesSidebar extends AbstractDleSectionedSidebar {
    
    /**
     * Identifier returned by getId.
     */
    public static final String ID = "document";
    
    /**
     * Sections kept in fields for the typed getters below; the template section is added without a
     * field.
     */
    private DocumentSection documentSection;
    private DocumentFieldsSection documentFieldsSection;
    private AutoSuspectSection autoSuspectSection;
    private OutlineSection outlineSection;
    private LazyLoadSection lazyLoadSection;
    
    @SuppressWarnings("unused")
    private DleDocumentPropertiesSidebar() {
        // only for serialization purposes
    }
    
    public DleDocumentPropertiesSidebar(@NotNull DleSidebarModel dleSidebarModel, @NotNull InternalDocument document, @NotNull UiContext context) {
        super(dleSidebarModel);
        addSection(documentSection = new DocumentSection(this));
        addSection(documentFieldsSection = new DocumentFieldsSection(this));
        addSection(autoSuspectSection = new AutoSuspectSection(this));
        addSection(outlineSection = new OutlineSection(this));
        // The flag is a Boolean and may be null; only an explicit true adds the lazy-load section,
        // otherwise lazyLoadSection stays null.
        Boolean serverLazyLoad = dleSidebarModel.getDleModel().getLazyLoadParams().isServerLazyLoad();
        if (serverLazyLoad != null && serverLazyLoad) {
            addSection(lazyLoadSection = new LazyLoadSection(this));
        }
        addSection(new TemplateSection(this));
        // Runs after every section is added, so that all of them receive the document data.
        initializeData(document, context);
    }
    
    @Override
    @NotNull
    public String getId() {
        return ID;
    }
    
    public String validate(@NotNull UiContext context) {
        // Returns a generic localized alert instead of the fields section's own message; null
        // means the fields are valid.
        if (documentFieldsSection.validate(context) != null) {
            return context.localization().getString(
                "richtext.validationbar.documentProperties.fieldsValidationErrors.alert");
        } else {
            return null;
        }
    }
    
    @Override
    @NotNull
    protected String getSidebarTitle() {
        // The sidebar title is the same text as its menu label.
        return getMenuLabel(context);
    }
    
    @Override
    @NotNull
    protected String getSidebarIcon() {
        return "/cydevia/ria/images/sidebars/documentsIcon.png";
    }
    
    @Override
    @NotNull
    protected String getMenuIcon() {
        return "/cydevia/ria/images/sidebars/documents.png";
    }
    
    @Override
    @NotNull
    protected String getMenuLabel(@NotNull UiContext context) {
        return context.localization().getString("richtext.sidebar.panel.documentProperties");
    }
    
    @Override
    protected boolean isToolbarRequired() {
        return false;
    }
    
    public boolean isOutlineNumberEnabled() {
        return outlineSection.isOutlineNumberEnabled();
    }
    
    public boolean isDerivedDocument() {
        return documentSection.isDerived();
    }
    
    public boolean isDerivedFromUnresolvable() {
        return documentSection.isDerivedFromUnresolvable();
    }
    
    @Nullable
    public String getOutlinePrefix() {
        return outlineSection.getOutlinePrefix();
    }
    
    public boolean isAutoSuspectEnabled() {
        return autoSuspectSection.isAutosuspectOn();
    }
    
    public boolean isFieldChanged(@NotNull String fieldId) {
        return documentFieldsSection.isFieldChanged(fieldId);
    }
    
    @Nullable
    public Object getChangedFieldValue(@NotNull String fieldId) {
        return documentFieldsSection.getChangedFieldValue(fieldId);
    }
    
    public boolean isLazyLoadEnabled() {
        return lazyLoadSection.isLazyLoadOn();
    }
}
