/*
 * Callbacks an exporter view sends when it loads, is chosen, or an item is selected.
 */
package com.cydevia.alm.ui.shared.wiki.export.templates;

public interface ExporterViewListener {
    public void exporterSelected(ExporterView exporterView);

    public void onViewLoaded(ExporterView exporterView);

    public void onItemSelected(HTMLExporterViewItem exporterViewItem);
}
