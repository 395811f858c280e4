/*
 * Carries what the export dialog needs: the available exporters, the selectable charsets and the
 * exportable columns, plus a flag for modify permission.
 */
package com.cydevia.alm.tracker.web.internal.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class JSExportData implements IsSerializable {

    public static final String DEFAULT_CHARSET = "UTF-8";

    protected ArrayList<JSExporter> exporters;
    protected ArrayList<String> charsets;
    protected ArrayList<JSExportField> columns;
    public boolean hasModifyPermission;

    @SuppressWarnings("unused")
    public JSExportData() {
        // gwt
    }

    /**
     * Each argument is cast to ArrayList, so callers must pass ArrayList instances or a
     * ClassCastException is thrown.
     */
    public JSExportData(Collection<JSExporter> exporters, Collection<String> charsets, List<JSExportField> columns) {
        this.exporters = (ArrayList<JSExporter>) exporters;
        this.charsets = (ArrayList<String>) charsets;
        this.columns = (ArrayList<JSExportField>) columns;
    }

    /**
     * The getters return the stored lists themselves, not copies.
     */
    public Collection<JSExporter> getExporters() {
        return exporters;
    }

    public Collection<String> getCharsets() {
        return charsets;
    }

    public List<JSExportField> getAvailableColumns() {
        return columns;
    }

}
