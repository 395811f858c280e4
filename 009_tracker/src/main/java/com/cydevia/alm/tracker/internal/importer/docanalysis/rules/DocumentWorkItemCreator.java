/*
 * Turns a group of paragraphs, or one table row, into a saved work item in the module of the
 * analyzer rule. It also returns WorkItemData carrying the item's nesting level and a
 * rendering-layout index. Both entry points first create a typed work item, adding the type to the
 * module's allowed types if needed. They then fill its fields with WorkItemFieldsFiller, save it,
 * and pick a layout. The layout is either an existing matching entry in the module's layout list
 * or a new entry appended to it. In preview mode each new work item gets a preview id instead of a
 * normal one.
 */
package com.cydevia.alm.tracker.internal.importer.docanalysis.rules;

import com.cydevia.alm.tracker.importer.docanalysis.IDocumentAnalyzer;
import com.cydevia.alm.tracker.importer.docanalysis.configuration.IWorkItemRule;
import com.cydevia.alm.tracker.importer.docanalysis.rules.WorkItemData;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.ITypeOpt;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.ooxml.wml.ListItemNumber;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.subterra.base.data.model.IListType;
import com.cydevia.subterra.base.data.model.IStructType;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class DocumentWorkItemCreator {

    private @NotNull IWorkItemRule workItemRule;
    private @NotNull AbstractAnalyzerRule analyzer;
    private @NotNull IDocumentAnalyzer.IDocumentContext context;
    
    public DocumentWorkItemCreator(@NotNull IWorkItemRule workItemRule, @NotNull AbstractAnalyzerRule analyzer,
            @NotNull IDocumentAnalyzer.IDocumentContext context) {
        this.workItemRule = workItemRule;
        this.analyzer = analyzer;
        this.context = context;
    }

    /**
     * Paragraph path: the filler runs with its table flag false, and the layout is a section
     * layout only when the rule's layout is title-and-description.
     */
    public @NotNull IDocumentAnalyzer.IWorkItemData createWorkItem(@NotNull List<IDocumentAnalyzer.IParagraph> paragraphs) {
        IWorkItem workItem = createWorkItem();
        WorkItemFieldsFiller workItemFiller = new WorkItemFieldsFiller(workItem, workItemRule, context, analyzer, false);
        workItemFiller.fillWorkItemValues(paragraphs);
        workItem.save();
        WorkItemData workItemData = new WorkItemData();
        workItemData.setWorkItem(workItem);
        workItemData.setSkippedField(workItemFiller.getSkippedFields());
        int level = countWorkItemLevel(paragraphs);
        workItemData.setLevel(level);
        workItemData.setLayout(getOrCreateLayout(isSectionLayout(workItemRule)));
        return workItemData;
    }
    
    /**
     * Requires a non-empty list, since only the first paragraph is read. A heading level below
     * zero means the paragraph is not a heading. Examples: a heading with heading number level 2
     * gives 2. A non-heading paragraph under a level-1 heading number with numbering level 0 gives
     * 1+1+0+1=3. A non-heading paragraph with no heading number and numbering level 2 gives 3.
     */
    public static int countWorkItemLevel(@NotNull List<IDocumentAnalyzer.IParagraph> paragraphs) {
        int level = 0;

        IDocumentAnalyzer.IParagraph firstParagraph = paragraphs.get(0);
        boolean isHeading = firstParagraph.getHeadingLevel() >= 0;
        ListItemNumber headingNumber = firstParagraph.getHeadingNumber();
        if (headingNumber != null) {
            level += headingNumber.getLevel();
            if (!isHeading) {
                ++level;
            }
        }
        if (!isHeading) {
            int numberingLevel = firstParagraph.getNumberingLevel();
            if (numberingLevel >= 0) {
                level += numberingLevel + 1; // Level numbering starts from 0, but we need it to start from 1
            }
        }
        return level;
    }

    /**
     * Table-row path: the level is always 0, and the layout is a section layout only when some
     * column was mapped to the "title" field.
     */
    public @NotNull WorkItemData createWorkItemFromTableRow(@NotNull List<IDocumentAnalyzer.IParagraph> cellsData,
            @NotNull List<String> columns, @NotNull Map<String, String> columnToFieldMapping) {
        IWorkItem workItem = createWorkItem();    
        WorkItemFieldsFiller workItemFiller = new WorkItemFieldsFiller(workItem, workItemRule, context, analyzer, true);
        Collection<String> mappedFields = workItemFiller.fillWorkItemValuesFromTableRow(cellsData, columns, columnToFieldMapping);
        workItem.save();
        WorkItemData workItemData = new WorkItemData();
        workItemData.setWorkItem(workItem);
        workItemData.setSkippedField(workItemFiller.getSkippedFields());
        workItemData.setLayout(getOrCreateLayout(mappedFields.contains("title")));
        workItemData.setLevel(0);
        return workItemData;
    }

    static boolean isSectionLayout(@NotNull IWorkItemRule workItemRule) {
        if (workItemRule.getLayout()!=null && workItemRule.getLayout().isTitleAndDescription()) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * The type is checked against the module's allowed types before being set. The item is saved
     * here and saved again by the callers after its fields are filled.
     */
    private @NotNull IWorkItem createWorkItem() {
        IWorkItem workItem = analyzer.module.createUnreferencedWorkItem();
        if (context.isPreview()) {
            workItem.setValue("id", context.getNextPreviewWorkItemId(false));
        }
        ensureWorkItemTypeIsAllowed(analyzer.module, getWorkItemType());
        workItem.setType(getWorkItemType());
        workItem.save();
        return workItem;
    }

    private @NotNull ITypeOpt getWorkItemType() {
        return workItemRule.getWorkItemType();
    }
    
    /**
     * For example, if the module has 2 layouts and none matches, the new one is appended and index
     * 2 is returned. Labels are not compared, so an existing layout with a different label is
     * reused.
     */
    private int getOrCreateLayout(boolean section) {
    	analyzer.documentAnalyzer.removeDefaultRenderingLayouts();
        List<IModule.IRenderingLayoutStruct> layouts = analyzer.module.getRenderingLayouts();
        String requiredLayouter = section ? "section" : "paragraph";
        String label = section ? Localization.getString("core.tracker.label.workItemWithTitle", new String[]{getWorkItemType().getName()})
                               : getWorkItemType().getName();
        IModule.IRenderingLayoutStruct wantedLayout = createLayout(label, requiredLayouter);
        int id = findMatchingLayouter(wantedLayout, layouts);
        if (id < 0) {
            layouts.add(wantedLayout);
            analyzer.module.save();
            id = layouts.size() - 1;
        }
        return id;
    }

    private @NotNull IModule.IRenderingLayoutStruct createLayout(@NotNull String label, @NotNull String layouter) {
        // The layout struct is built from the item type of the module's "renderingLayouts" list,
        // so it has the same shape as the entries it may join.
        IListType listType = (IListType) analyzer.module.getPrototype().getKeyType("renderingLayouts");
        IStructType itemType = (IStructType) listType.getItemType();
        IModule.IRenderingLayoutStruct layout = (IModule.IRenderingLayoutStruct) analyzer.module.getDataSvc().createStructureForTypeId(analyzer.module, itemType.getStructTypeId(), null);
        layout.setLabel(label);
        layout.setType(getWorkItemType().getId());
        layout.setLayouter(layouter);
        // The field-list properties are set only when the rule's layout defines them.
        if (getFieldsAtStart() != null) {
            layout.setProperty("fieldsAtStart", getFieldsAtStart());
        }
        if (getFieldsAtEnd() != null) {
            layout.setProperty("fieldsAtEnd", getFieldsAtEnd());
        }
        return layout;
    }

    /**
     * Compares type, layouter and the trimmed field lists, and returns the first matching index or
     * -1 when none matches.
     */
    private int findMatchingLayouter(@NotNull IModule.IRenderingLayoutStruct wanted, @NotNull List<IModule.IRenderingLayoutStruct> layouts) { 
        for (int idx = 0; idx < layouts.size(); ++idx) {
            IModule.IRenderingLayoutStruct layout = layouts.get(idx);
            if (equal(wanted.getType(), layout.getType()) &&
                    equal(wanted.getLayouter(), layout.getLayouter()) &&
                    equalFieldsProperty(wanted.getProperty("fieldsAtStart"),
                                layout.getProperty("fieldsAtStart")) &&
                    equalFieldsProperty(wanted.getProperty("fieldsAtEnd"),
                                layout.getProperty("fieldsAtEnd"))) {
                return idx;
            }
        }
        return -1;
    }

    /**
     * Matches by type id. Only a missing type is appended, and the module is saved only in that
     * case.
     */
    private void ensureWorkItemTypeIsAllowed(@NotNull IModule module, @NotNull ITypeOpt type) {
        String typeId = type.getId();
        for (ITypeOpt allowedType : module.getAllowedWITypes()) {
            if (allowedType.getId().equals(typeId)) {
                return;
            }
        }
        module.getAllowedWITypes().add(type);
        module.save();
    }

    private boolean equal(@Nullable Object first, @Nullable Object second) {
        return first != null ? first.equals(second) : second == null;        
    }
    
    private boolean equalFieldsProperty(@Nullable String first, @Nullable String second) {
        return equal(trim(first), trim(second));
    }
    
    /**
     * Null, empty and whitespace-only strings all become null, so a layout with "  " for a field
     * list equals one without that property.
     */
    private @Nullable String trim(@Nullable String s) {
        if (s != null) {
            s = s.trim();
        }
        return s == null || s.isEmpty() ? null : s;        
    }
    
    private @Nullable String getFieldsAtStart() {
        return workItemRule.getLayout()!=null ? workItemRule.getLayout().getFieldsAtStart() : null;
    }

    private @Nullable String getFieldsAtEnd() {
    	return workItemRule.getLayout()!=null ? workItemRule.getLayout().getFieldsAtEnd() : null;
    }
}
