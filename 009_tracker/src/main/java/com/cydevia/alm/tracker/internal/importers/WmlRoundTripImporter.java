/*
 * Creates Word round-trip import commands, handing each one the tracker and transaction services
 * that were injected into this factory.
 */
package com.cydevia.alm.tracker.internal.importers;

import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.importer.IImportCommand;
import com.cydevia.alm.tracker.importer.IImportCommandFactory;
import com.cydevia.platform.ITransactionService;

import org.jetbrains.annotations.NotNull;

/**
 * Factory of import commands that import work items from Word Round-Trip document
 */
public class WmlRoundTripImporter implements IImportCommandFactory {
    private ITrackerService trackerService;
    private ITransactionService txService;
    
    public void setTrackerService(@NotNull ITrackerService trackerService) {
        this.trackerService = trackerService;
    }
    
    public void setTransactionService(@NotNull ITransactionService txService) {
        this.txService = txService;
    }

    @Override
    @NotNull
    public IImportCommand createImportCommand() {
        // Every call builds a new command, so the result stored by one import is never shared with
        // another.
        WmlRoundTripImportCommand command = new WmlRoundTripImportCommand();
        command.setTrackerService(trackerService);
        command.setTransactionService(txService);
        return command;
    }
}
