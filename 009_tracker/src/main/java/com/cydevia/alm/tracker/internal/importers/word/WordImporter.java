/*
 * Factory for Word import commands. It hands the tracker and transaction services it received
 * through its setters to each command it creates. Every createImportCommand call returns a new
 * WordImportCommand, so no result or state is shared between imports.
 */
package com.cydevia.alm.tracker.internal.importers.word;

import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.importer.IImportCommand;
import com.cydevia.alm.tracker.importer.IImportCommandFactory;
import com.cydevia.platform.ITransactionService;

import org.jetbrains.annotations.NotNull;

public class WordImporter implements IImportCommandFactory {

    private ITrackerService trackerService;
    private ITransactionService txService;

    public void setTrackerService(@NotNull ITrackerService trackerService) {
        this.trackerService = trackerService;
    }

    public void setTransactionService(@NotNull ITransactionService txService) {
        this.txService = txService;
    }

    @Override
    public IImportCommand createImportCommand() {
        WordImportCommand command = new WordImportCommand();
        command.setTrackerService(trackerService);
        command.setTransactionService(txService);
        return command;
    }

}
