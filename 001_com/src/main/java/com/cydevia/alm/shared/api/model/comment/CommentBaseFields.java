/*
 * Gives access to the fields that every comment kind shares, from identity and authorship to
 * content, resolution state and links within the thread. The parent and child accessors are
 * generic methods, so the caller's target type fixes the comment type. CommentFields narrows both
 * of them to Comment-typed fields.
 */
package com.cydevia.alm.shared.api.model.comment;

import com.cydevia.alm.shared.api.model.fields.BooleanField;
import com.cydevia.alm.shared.api.model.fields.DateField;
import com.cydevia.alm.shared.api.model.fields.Fields;
import com.cydevia.alm.shared.api.model.fields.IdField;
import com.cydevia.alm.shared.api.model.fields.RichTextField;
import com.cydevia.alm.shared.api.model.fields.StringField;
import com.cydevia.alm.shared.api.model.project.ProjectField;
import com.cydevia.alm.shared.api.model.user.UserField;

import org.jetbrains.annotations.NotNull;

public interface CommentBaseFields extends Fields {

    @NotNull
    IdField id();

    /**
     *
     * 
     * 
     * @description Project where topic is configured
     * @return static field accessor
     */
    @NotNull
    ProjectField project();

    @NotNull
    UserField author();

    @NotNull
    DateField created();

    @NotNull
    StringField title();

    @NotNull
    RichTextField text();

    @NotNull
    <T extends CommentBase> CommentBaseField<T> parentComment();

    @NotNull
    <T extends CommentBase> CommentBasesField<T> childComments();

    @NotNull
    BooleanField resolved();

}
