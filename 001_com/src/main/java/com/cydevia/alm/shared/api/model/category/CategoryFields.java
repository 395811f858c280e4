package com.cydevia.alm.shared.api.model.category;

import com.cydevia.alm.shared.api.model.fields.Fields;
import com.cydevia.alm.shared.api.model.fields.IdField;
import com.cydevia.alm.shared.api.model.fields.PlainTextField;
import com.cydevia.alm.shared.api.model.fields.StringField;
import com.cydevia.alm.shared.api.model.project.ProjectField;

import org.jetbrains.annotations.NotNull;

/**
 * @modelrelated Category
 */
public interface CategoryFields extends Fields {

    /**
     *
     * 
     * 
     * @description System unique identifier of category in a context of the
     *              context location (other category can have same id in
     *              different file)
     * @return static field accessor
     */
    @NotNull
    IdField id();

    /**
     *
     * 
     * 
     * @description Location of the category
     * @return static field accessor
     */
    @NotNull
    ProjectField project();

    /**
     *
     * 
     * 
     * @description Name of the category
     * @return static field accessor
     */
    @NotNull
    StringField name();

    /**
     *
     * 
     * 
     * @description Category description
     * @return static field accessor
     */
    @NotNull
    PlainTextField description();

}
