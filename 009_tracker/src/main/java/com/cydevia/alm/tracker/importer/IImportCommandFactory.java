package com.cydevia.alm.tracker.importer;

/**
 * Produces a new command for each import run.
 */
public interface IImportCommandFactory {
	/**
	 * Each call yields a separate command, so a run's state never has to be reset for the next
	 * one.
	 */
	IImportCommand createImportCommand();
}
