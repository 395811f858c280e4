package com.cydevia.alm.tracker.importer.docanalysis.configuration;

/** WI layout in the origin document */
public interface ILayout {
    
    /**
     * WI looks like title followed the description, all paragraphs belong to the description
     * (except for those belonging to start condition, obviously)
     * 
     * <br><br><b>Note:</b> Rule with this layout must have start condition that rests upon the
     * style (with heading style or title style) 
     */
    boolean isTitleAndDescription();
    
    /**
     * Paragraphs at the start of WI that have some recognized field as a result. Such 
     * paragraphs must match a rule for metadata extraction
     * @return concatenated and comma-separated ids of appropriate metadata rules 
     */
    String getFieldsAtStart();

    /**
     * Paragraphs at the end of WI that have some recognized field as a result. Such
     * paragraphs must match a rule for metadata extraction
     * @return concatenated and comma-separated ids of appropriate metadata rules
     */
    String getFieldsAtEnd();
}
