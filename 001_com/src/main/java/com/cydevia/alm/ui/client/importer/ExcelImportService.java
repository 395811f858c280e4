/*
 * Declares the GWT RPC service for Excel import, bound to the relative path "ExcelImportService".
 * Page two uses it to preview rows as HTML, start an import job, and save the current settings as
 * a named configuration. Params carries the sheet-reading and document-target options between
 * client and server.
 */
package com.cydevia.alm.ui.client.importer;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;
import com.cydevia.alm.tracker.web.internal.shared.JSImportData;
import com.cydevia.alm.ui.shared.importer.ExcelImportData;
import com.cydevia.alm.ui.shared.importer.ExcelImportModel;
import com.cydevia.portal.internal.shared.navigation.JSWikiSpaceNode;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.reina.web.shared.JSSharedUtil;

import java.util.List;

@RemoteServiceRelativePath("ExcelImportService")
public interface ExcelImportService  extends RemoteService{

    Params getParams(String filePath, String fileName, IScope scope);

    ExcelImportModel getModel(String filePath, String fileName, Params params, ExcelImportModel configuration);

    ExcelImportData getImportData(String filePath, String fileName, IScope scope);

    /**
     * Returns HTML, which page two places directly into a scroll pane.
     */
    String preview(String filePath, Params params, ExcelImportModel configuration);

    /**
     * The returned info's id is what the client polls to follow the running job.
     */
    JSImportData.JSImportInfo startImport(String filePath, Params params, ExcelImportModel configuration);

    void removeTempFile(String filePath);

    void saveConfiguration(String configName, boolean projectCfg, boolean overwrite, Params params, ExcelImportModel model);

    /**
     * IsSerializable lets GWT RPC carry it both ways. The document fields are used when asDocument
     * is true.
     */
    public static class Params implements IsSerializable {
        public String filePath;
        public IScope scope;

        //import options

        public List<String> sheetNames;
        public String sheetName;

        public String startCell;
        public boolean tableWithHeader;
        public boolean splitValues;

        public boolean asDocument;
        public String documentName;
        public String documentTitle;
        public String documentSpace;
        public List<JSWikiSpaceNode> documentSpaces;
        public List<JSEnumOption> documentTypes;
        public String documentTypeId;
        public boolean canCreateDocument;

        /**
         * Copies each field one by one; the scope and the list fields are references shared with
         * the original, not new lists.
         */
        public Params myClone(){
            Params params = new Params();

            params.filePath = this.filePath;
            params.scope = this.scope;
            params.sheetNames = this.sheetNames;
            params.sheetName = this.sheetName;
            params.startCell = this.startCell;
            params.tableWithHeader = this.tableWithHeader;
            params.splitValues = this.splitValues;
            params.asDocument = this.asDocument;
            params.documentName = this.documentName;
            params.documentTitle = this.documentTitle;
            params.documentSpace = this.documentSpace;
            params.documentSpaces = this.documentSpaces;
            params.documentTypes = this.documentTypes;
            params.documentTypeId = this.documentTypeId;
            params.canCreateDocument = this.canCreateDocument;
            return params;
        }

        /**
         * Hashes only sheetName, startCell and the two boolean flags, using 31 as the multiplier
         * and 1231/1237 for true/false. Example: with both strings null and both flags false, 1
         * becomes 31, then 961, then 31028, then 963105.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((sheetName == null) ? 0 : sheetName.hashCode());
            result = prime * result + ((startCell == null) ? 0 : startCell.hashCode());
            result = prime * result + (tableWithHeader ? 1231 : 1237);
            result = prime * result + (splitValues ? 1231 : 1237);
            return result;
        }

        /**
         * Returns true as soon as sheetName, startCell, the header flag, the split flag or
         * asDocument differs from oldParams. The document name, space and type are not compared.
         * oldParams must not be null.
         */
        public boolean modelNeedsUpdate(Params oldParams) {
            if (JSSharedUtil.areEqual(sheetName, oldParams.sheetName) &&
                    JSSharedUtil.areEqual(startCell, oldParams.startCell) &&
                    tableWithHeader == oldParams.tableWithHeader &&  splitValues == oldParams.splitValues &&
                    asDocument == oldParams.asDocument){
                return false;
            }
            return true;
        }

    }



}
