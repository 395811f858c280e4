/*
 * Looks up paragraph conditions, table conditions and value extractors by string id. Each kind
 * also has descriptor lookups that list or describe the choices. The constants are ids that
 * callers can pass to these lookups.
 */
package com.cydevia.alm.tracker.importer.docanalysis.rules;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IRuleComponentFactory {
    //Condition IDs
    String CONDITION_IS_HEADING = "isHeading";
    String CONDITION_CONTAINS_WORDS = "containsWords";
    //Extractor IDs
    String EXTRACTOR_RICH_TEXT = "richText";
    String EXTRACTOR_RICH_TEXT_WITHOUT_FIRST_PARAGRAPH = "richTextWithoutFirstParagraph";
    String EXTRACTOR_TEXT_OF_FIRST_PARAGRAPH = "textOfFirstParagraph";

    List<IParagraphConditionDescriptor> getParagraphConditionDescriptors();

    IParagraphConditionDescriptor getParagraphConditionDescriptor(String id);

    IParagraphCondition getParagraphCondition(String id);

    @NotNull
    List<IParagraphConditionDescriptor> getTableConditionDescriptors();

    @Nullable
    IParagraphConditionDescriptor getTableConditionDescriptor(@NotNull String id);

    /**
     * Declared non-null, while the descriptor lookup for the same id may return null.
     */
    @NotNull
    IParagraphCondition getTableCondition(@NotNull String id);

    List<IValueExtractorDescriptor> getValueExtractorDescriptors();

    IValueExtractorDescriptor getValueExtractorDescriptor(String id);

    IValueExtractor getValueExtractor(String id);
}
