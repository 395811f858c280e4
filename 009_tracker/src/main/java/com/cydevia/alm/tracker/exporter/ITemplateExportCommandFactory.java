/*
 * Command factory for template-based exports that can also build a template object from a location
 * within a context.
 */
package com.cydevia.alm.tracker.exporter;

import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.location.ILocation;

public interface ITemplateExportCommandFactory extends IExportCommandFactory {
	IExportTemplate createExportTemplate(ILocation location, IContextId contextId);
}
