/*
 * Supplies export command instances on request.
 */
package com.cydevia.alm.tracker.exporter;

public interface IExportCommandFactory {
	IExportCommand createExportCommand();
}
