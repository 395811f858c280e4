/*
 * A rule that creates workitems of one type from paragraphs, through start and continue
 * conditions, field rules and a layout.
 */
package com.cydevia.alm.tracker.importer.docanalysis.configuration;

import com.cydevia.alm.tracker.model.ITypeOpt;

import java.util.List;

public interface IWorkItemRule extends IImportRule {

    ITypeOpt getWorkItemType();

    ICondition getStartCondition();

    ICondition getContinueCondition();

    List<IFieldRule> getFieldRules();

    ILayout getLayout();
}
