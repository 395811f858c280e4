/*
 * Builds import commands that run the given importer inside one transaction from the given
 * transaction service. Each execute call begins a transaction, runs the import with the command's
 * config and log, records an OK result, then ends the transaction, flagged as failed if the import
 * threw.
 */
package com.cydevia.alm.tracker.internal.importer;

import com.cydevia.alm.tracker.importer.AbstractImportCommand;
import com.cydevia.alm.tracker.importer.IImportCommand;
import com.cydevia.alm.tracker.importer.IImportCommandFactory;
import com.cydevia.alm.tracker.importer.IImporter;
import com.cydevia.platform.ITransactionService;
import com.cydevia.platform.persistence.WrapperException;

/**
 * Wrapper class to simplify 'Open in single transaction' import.
 */
public class WrapperImporterCommandFactory implements IImportCommandFactory {
    protected IImporter importer;
    protected ITransactionService txService;

    /**
     * Constructor.
     *
     * @param importer
     *            the importer to use.
     * @param txService
     *            the tx service to use.
     */
    public WrapperImporterCommandFactory(IImporter importer, ITransactionService txService) {
        this.importer = importer;
        this.txService = txService;
    }

    @Override
    public IImportCommand createImportCommand() {
        return new AbstractImportCommand() {
            // Null until an execute call completes the import without throwing, so a failed run
            // leaves getResult returning null.
            private IImportCommand.IImportResult importResult;

            @Override
            public IImportCommand.IImportResult getResult() {
                return importResult;
            }

            @Override
            public void execute() throws Exception {
                txService.beginTx();
                // Starts true so the finally block reports failure for any exception from
                // doImport, and is cleared only after the result is recorded.
                boolean fail = true;
                try {
                    importer.doImport(config, log);
                    importResult = new ImportResult(IImportCommand.IImportResult.Status.OK, null);
                    fail = false;
                } finally {
                    try {
                        txService.endTx(fail);
                    } catch (Exception e) {
                        // An exception thrown here from the finally block replaces any exception
                        // doImport already threw.
                        throw new WrapperException(e);
                    }
                }
            }
        };
    }
}
