/*
 * Deprecated single-call exporter that writes the export for a configuration straight to a stream.
 */
package com.cydevia.alm.tracker.exporter;

import java.io.OutputStream;

@Deprecated
public interface IExporter {

	void export(IExportConfiguration config, OutputStream out) throws Exception;

}
