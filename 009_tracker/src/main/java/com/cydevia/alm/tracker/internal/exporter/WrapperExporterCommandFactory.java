/*
 * Adapts a plain IExporter to the command-factory contract. Each call to createExportCommand
 * builds a new command whose execute method passes the command's config and out to the wrapped
 * exporter. When that call returns, the command records an OK result.
 */
package com.cydevia.alm.tracker.internal.exporter;

import com.cydevia.alm.tracker.exporter.AbstractExportCommand;
import com.cydevia.alm.tracker.exporter.IExportCommand;
import com.cydevia.alm.tracker.exporter.IExportCommandFactory;
import com.cydevia.alm.tracker.exporter.IExporter;

public class WrapperExporterCommandFactory implements IExportCommandFactory {
    
    protected IExporter exporter;
    
    public WrapperExporterCommandFactory(IExporter exporter) {
        this.exporter = exporter;
    }
    
    @Override
    public IExportCommand createExportCommand() {
        return new AbstractExportCommand() {

            // The result stays null until execute finishes, and it also stays null if the export
            // throws.
            private IExportResult result;
            
            @Override
            public IExportResult getResult() {
                return result;
            }

            @Override
            public void execute() throws Exception {
                exporter.export(config, out);
                // This line is reached only when the export returns normally, so an OK status
                // means the exporter completed. The second argument is always null.
                result = new ExportResult(IExportResult.Status.OK, null);
            }
            
        };
    }

}
