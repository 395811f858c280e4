package com.cydevia.alm.tracker.importer.docanalysis;

import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.ooxml.RichText;
import com.cydevia.platform.jobs.ILogger;

import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Turns one document into Cydevia markup and feeds its paragraphs to the analyzer. Expected
 * order: setDocument, setDocumentAnalyzer, then parseDocument. The table lists are kept per
 * document.
 */
public interface IDocumentParser {

    /**
     * Sets the logger to be used
     * 
     * @param LOGGER the logger
     */
    void setLogger(ILogger LOGGER);
    
    /**
     * Sets the document to parse from.
     * Note: must be called when a new document needs to be parsed. The method also resets 
     * unsupported and partially-imported tables.
     * 
     * @param documentStream InputStream containing the a document
     * @throws InvalidDocumentException in case of unrecognized document type / format 
     */
    void setDocument(InputStream documentStream) throws InvalidDocumentException; 

    /**
     * @param analyzer the document analyzer to use to analyze the document
     * Note: notifyParagraph() may throw InvalidDocumentException if the analyzer does not have the right
     * configuration w.r.t. this parser (e.g. suitable format workitem rules).
     */
    void setDocumentAnalyzer(IDocumentAnalyzer analyzer);
        
    /**
     * Styles and outline of the current document. It can only be read after setDocument(), and the
     * analyzer needs it to recognize titles.
     */
    IDocumentProperties getDocumentProperties() throws InvalidDocumentException;
    
    /**
     * Do the actual parsing with the handler.
     * 
     * @return RichText that contains the document in the Cydevia markup (possibly embedded in CDATA)
     * @throws InvalidDocumentException if analyzer passed to setDocumentAnalyzer() is attached
     * to a configuration that does not fit with the current implementation of IDocumentParser, or
     * in case of unrecognized document type / format 
     * Note, document parse is called only AFTER the complete document was analyzed as a plain text (using preview of document parser)
     */
    RichText parseDocument(IImageHandler imageHandler, boolean overwriteImages) throws InvalidDocumentException;
    
    /** @return Column data of all the processed document tables so far, or empty list if no supported tables
     * were processed */
    @NotNull List<ColumnData> getTableColumns();

    /**
     * List of ids of tables that were partially-imported during the parsing,
     * namely some workitems/tasks were imported, but some were not.
     * 
     * @return List with 1st item being the caption and the 2nd item being the description
     * or just empty list
     */
    @NotNull List<String> getPartiallyImportedTables();
    
    /**
     * List of ids of tables that were not imported (even partialy) during the parsing, because
     * they are currently not supported.
     * @return List with 1st item being the caption and the 2nd item being the description, possibly empty
     */
    @NotNull List<String> getUnsupportedTables();
    
    /**
     * Data describing a column in particular document table.
     */
    class ColumnData {
        
        /** Column header, must be not-null */
        @NotNull
        public String name;
        
        /** Sets of ids of sections from which the column cells were collected. */
        @NotNull
        public Set sectionIds = new HashSet();

        /**
         * New column data with a given initial header name and possibly id of initial section
         * @param name header of the table, not null. The header cell must exist.
         * @param sectionId id of the section from which the data will be imported, null means that
         * no such section exists
         */
        public ColumnData(@NotNull String name, @Nullable String sectionId) {
            // The name is kept as given. Equality and hashing ignore case, so sets of columns
            // merge headers that differ only in case.
            this.name = name;
            // A null sectionId means the column has no source section yet, and the set stays
            // empty.
            if (sectionId != null) {
                this.sectionIds.add(sectionId);
            }
        }
        
        @Override
        public int hashCode() {
            // Lowercased so the hash agrees with equals(). For example, "Title" and "TITLE" hash
            // alike and are equal.
            return name.toLowerCase().hashCode();
        }

        /**
         * Merge the other column data with this one
         * @param other another column with the same declared name
         */
        public void merge(@NotNull ColumnData other) {
            // Columns whose names differ, even only in case of other letters, are left unchanged.
            // The call never fails.
            if (other.name.equalsIgnoreCase(name)) {
                sectionIds.addAll(other.sectionIds);
            }
        }

        /**
         * Compares by name only, ignoring case. Section ids are left out, so two equal columns may
         * come from different sections.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof ColumnData) {
                return ((ColumnData) obj).name.equalsIgnoreCase(name);
            } else {
                return false;
            }
            
        }
    }

    /**
     * Callback from the parser. Whether to upload the image or only compute a placeholder is
     * decided by the implementation, according to the preview state.
     */
    interface IImageHandler {

        /**
         * Called when a new image is encountered in the document. We take the image and return a string
         * that should be inserted in the resulting content. If document should be previewed, the image is not inserted, but the result
         * is same as if the image had been inserted. Used to generate preview placeholders.
         *
         * Algorithm:
         * * If document should be previewed, image is not inserted. Only path to image is computed and returned.
         * * If document should not be previewed, image is uploaded and URL to image is returned.
         *
         * @param imageId image part reference.
         * @param module current module
         * @param imageProvider image provider who can provide image based on imageId.
         * @return String to be inserted into the document. In case of parse error, returns error message.
         */
        String handleImage(String imageId, IModule module, RichText.IImageProvider imageProvider);
    }
}
