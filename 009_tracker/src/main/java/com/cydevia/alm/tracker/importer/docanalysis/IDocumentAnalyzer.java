package com.cydevia.alm.tracker.importer.docanalysis;

import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.core.util.types.Text;
import com.cydevia.ooxml.RichText;
import com.cydevia.ooxml.wml.ListItemNumber;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Element;

/**
 * Decides paragraph by paragraph which content becomes workitems. It keeps state between calls, so
 * paragraphs must be visited in document order and finishAnalysis() called once at the end.
 */
public interface IDocumentAnalyzer {

    /**
     * Result of visiting one paragraph. Callers use it to tell a new workitem from the
     * continuation of the current one, and a handled workitems table from plain content.
     */
    enum ParagraphFlag {
        /** Paragraph is the first of a workitem (or several paragraphs from the same rule)
         *  AND it is not in a table 
         */
        WORKITEM_START,
        /* Paragraph is not the first one of a workitem AND it is not a table workitem */
        WORKITEM_PART,
        /* Paragraph is not part of any supported rule, or it is an unsupported table workitem */
        NONE,
        /** Paragraph is the header row of a supported workitems table and it has been imported as workitems */
        WORKITEMS_TABLE
    }
    
    /**
     * A run of a paragraph, with its own character style, so rules can match styles within a
     * paragraph.
     */
    interface IRun {
        String getStyleId();
        Text getText();
    }

    /**
     * Facts about the table a paragraph belongs to. Passed separately because the paragraph being
     * visited need not be the table's first one.
     */
    interface ITableInfo {
        boolean hasAnyMergedCells();
        boolean hasHeaderRow();
        /**
         * Null when no paragraph holding the table with its header row is available.
         */
        @Nullable
        IParagraph getTableWithHeaderPar();
    }

    /**
     * Contextual information about the paragraph currently being processed,
     * e.g. if the paragraph contains images, etc.
     * 
     * Call pattern:
     * IParagraph is generated.
     *         -> for each image in paragraph 
     *               -> isPreview()                  -> if true, it's a preview - return a textual placeholder as the return value of the callback
     *               -> getNextPreviewWorkitemId()   -> if non-null, a preview workitem has been registered for this image, use this Id in the textual placeholder
     *               -> getImageProvider()           -> returns image provider that can generate images from the document
     *               -> getImageHandler()            -> returns image handler that can generate textual placeholders for images 
     *         -> visitParagraph()
     */
    interface IDocumentContext {
        /** 
         * Returns true if the document is being previewed, in this case the original image must not be inserted into the workitem
         * but preview image must be generated and a textual placeholder inserted.
         */
        boolean isPreview();
        
        /**
         * Returns id of previewed workitem accompanying the image, or null if there is no such workitem.
         * @param consumeIt make sure the id is returned consequently for multiple images in
         * the same paragraph, and also recognized as a workitem already, if applicable 
         */
        String getNextPreviewWorkItemId(boolean consumeIt);

        /**
         * Image provider implementation
         */
        RichText.IImageProvider getImageProvider();

        /**
         * Turns images met in the paragraph into the text placed in the content: a placeholder
         * when previewing, otherwise the inserted image.
         */
        IDocumentParser.IImageHandler getImageHandler();
        
        
    }
    
    /**
     * Representation of a paragraph during analysis of imported document.
     */
    interface IParagraph {

        /**
         * Style ID of the paragraph, used for heading recognition
         * 
         * @return The style ID
         */
        String getStyleId();

        /**
         * List item number of automatic list item, or heading
         */
        ListItemNumber getHeadingNumber();

        /**
         * Heading level. 0 means the paragraph is not a heading.
         * 
         * @return 0 or level
         */
        int getHeadingLevel();

        /**
         * Nesting level of list item, if it is a list item
         * 
         * @return number >= 0. -1 means the paragraph is not a list item
         */
        int getNumberingLevel();

        /**
         * Paragraph text. This is the whole text of the paragraph, i.e. it is
         * composed of the runs, but may differ from their concatenation (e.g.
         * graphics is not present in the runs).
         * 
         * @return String content
         */
        Text getText();

        /**
         * Text of the paragraph without text of given runs. 
         * 
         * @param runs List of runs whose text should be removed 
         * from the
         * concatenation
         * @return String content of the paragraph
         */
        Text getTextWithoutRuns(List<IRun> runs);

        /**
         * List of paragrah's runs, in the order they appear in the paragraph.
         * Run is the content of the paragraph in the WML document, as presented
         * in the UI.
         * 
         * @return List of runs may be empty, but not null
         */
        List<IRun> getRuns();

        /**
         * Whether the paragraph is a table.
         * 
         * @return True if the paragraph is a table
         */
        boolean isTable();

        /**
         * Return HTML representation of the paragraph's contents.
         */
        Element getHtmlElement();

        /**
         * Lets a rule's start or continue condition test a style taken from the document
         * properties, whether the style is on the paragraph or on one of its runs.
         */
        boolean containsStyle(@NotNull IDocumentProperties.Style style);
    }

    /**
     * Visit paragraph and determine whether it
     *    i) starts or continues workitem
     *    ii) is a workitems table where a workitem has been already recognized.
     *    
     * Adjusts lastWorkItemData, recognizedWorkItems and possibly lastWIsTableData fields in internal
     * state.
     * 
     * Note: May depend on the actual DocumentAnalyzer implementation, the actions as described above may
     *       already be performed during the visiting of paragraph, or may be postponed to processWorkitemsTable().
     * 
     * @param paragraph the paragraph to visit
     * @param docContext Contextual information about the paragraph currently being processed
     * @return ParagraphFlag indicating the interpretation of the paragraph in terms of being a part
     * of a supported workitem 
     */
    @NotNull
    ParagraphFlag visitParagraph(@NotNull IParagraph paragraph, @NotNull IDocumentContext docContext);

    /**
     * Visit paragraph and determine whether it
     * i) starts or continues workitem
     * ii) is a workitems table where a workitem has been already recognized.
     *
     * Adjusts lastWorkItemData, recognizedWorkItems and possibly lastWIsTableData fields in internal
     * state.
     *
     * Note: May depend on the actual DocumentAnalyzer implementation, the actions as described above may
     * already be performed during the visiting of paragraph, or may be postponed to processWorkitemsTable().
     *
     * @param paragraph the paragraph to visit
     * @param docContext Contextual information about the paragraph currently being processed
     * @param tableInfo highlight info about the table it belongs to (if any). This info is offered, because
     * in certain cases the paragraph is not the first one in the given table (e.g. in preview).
     * @return ParagraphFlag indicating the interpretation of the paragraph in terms of being a part
     * of a supported workitem
     */
    @NotNull
    ParagraphFlag visitParagraph(@NotNull IParagraph paragraph, @NotNull IDocumentContext docContext, @Nullable ITableInfo tableInfo);

    /**
     * Data of the workitem created from the last visited paragraph.
     * 
     * @return null if the last visited paragraph was neither a workitem start or continuation of an active workitem.
     */
    IWorkItemData getLastWorkItemData();
    
    /**
     * Get data of workitems recognized so far.
     * 
     * @return immutable list of so-far recognized workitems in the order they have been recoginzed 
     * (NOT in the order in which the workitems will be actually imported)
     */
    @NotNull 
    List<IWorkItemData> getRecognizedWorkItems();
    
    /**
     * To be called after the last paragraph has been visited. In case
     * there is a still-active workitem being created, it will be added to
     * workitem list.
     * @param docContext Document context itself is not used (a dummy may be passed), but we need
     * a preview image provider to generate temporary images for Heading TOC.
     * 
     * @throws IllegalStateException in case the last heading data contain enough data
     * to create a workitem, but still information about two workitems is present). Should not happen
     * during normal flow.
     */
    void finishAnalysis(IDocumentContext docContext);
    
    /**
     * Module in which the workitems should be created.
     * 
     * @return module to create workitems in
     */
    IModule getModule();
    
    /**
     * Set actual document properties, necessary e.g. for titles detection (if the title is a bookmark instead of run).
     * @param docProperties the properties of the analyzed document
     */
    void setDocumentProperties(IDocumentProperties docProperties);

    /**
     * Return data of a workitems table last visited by the document analyzer
     * @return IWisTableData for a supported workitems table, null otherwise 
     */
    @Nullable
    IWisTableData getLastWisTableData();

    /**
     * Process a workitems table (only if the row rule exists for all the columns from the table header). 
     * Should be called after all the paragraphs in a supported table
     * were visited.
     * 
     * The implementation may or may not act on the table header paragraph, see visitParagraph() for specifics.
     * 
     * Use {@link ITableInfo#hasHeaderRow()} from notify callback.
     *
     * Note: The method performs additional checks for a table processing, similarly as visitParagraph()
     * but it is able to determine the possibility of processing the table as a whole, 
     * while visitParagraph() is only able to tell if the paragraph is continuation of the current workitem.
     * 
     * Adjusts lastWIsTableData and internal state
     * 
     * @param paragraph considered only in case it is a header row
     * @param columns table header as in given paragraph
     * @param rows rows of the imported table in order as they were in the original table
     * @param docContext
     *      Generate temporary images for table cell preview.
     * @throws IllegalStateException in case the fufilled workitem
     * from the previous paragraph is not yet flushed. Should not happen during normal flow. 
     */
    void processWorkItemsTable(@NotNull IParagraph paragraph, @NotNull List<String> columns, 
            @NotNull List<List<IParagraph>> rows,
            @NotNull IDocumentContext docContext
            );

    /**
     * Callers can use this to skip collecting table columns and rows for processWorkItemsTable()
     * when no rule can import a table.
     */
    boolean hasWorkItemTableRule();

    /** Data of the workitem that will be imported to the system */
    interface IWorkItemData {
        /** Nesting level of the workitem */
        int getLevel();

        /** Layout in which the wi looks in the document.
         * @see ILayout interface
         * @see IWorkItemRule#getLayout()
         *
         * @return Layout as int constant. see ILayout for constant values*/
        int getLayout();

        /** Workitem created from the document.
         *  
         * All the workitem's field must be set except for callback arguments specified in the rule
         * (e.g. RuleTitleAndDescription needs title callback arguments in the {@link #getSkippedFields()} list).
         */
        IWorkItem getWorkItem();

        /** @return ids of fields whose values are still marked to be extracted from the context.
         * Those fields must be extracted after the whole workitem rule has been processed.
         */
        @NotNull List<String> getSkippedFields();        
    }

    /**
     * List of workitems that can be imported from a supported WIs table.
     */
    interface IWisTableData {
        
        /**
         * Workitems present in underlying document, ready to be imported.
         * 
         * All the workitem's field must be set except for callback arguments specified in the rule
         * (e.g. RuleTitleAndDescription needs title callback arguments in the {@link IWorkItemData#getSkippedFields()} list).
         * 
         * @return Immutable list of workitems, maybe empty but not null.
         * The list will be empty in case the table is not supported. The caller must look for the status
         * of each row rule to determine if the whole table can be imported.
         */
        @NotNull List<IWorkItemData> getRecognizedWorkItems();

        /** Whether the table should be replaced by its workitems (if imported), instead of keeping the
         * original content.
         */
        boolean isReplaceTable();
        
    }
    
}
