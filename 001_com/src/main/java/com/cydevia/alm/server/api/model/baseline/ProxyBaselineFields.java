/*
 * The field set of a baseline, with id, project, name and base revision fields. Each field reads
 * from the IBaseline under the name of the matching BaselineFieldsEnum constant, except the id
 * field, which takes the baseline's actual id. get resolves a field name through the enum. Unknown
 * names give an UndefinedField instead of an exception.
 */
package com.cydevia.alm.server.api.model.baseline;

import com.cydevia.alm.server.api.model.fields.AbstractFields;
import com.cydevia.alm.server.api.model.fields.ProxyIdField;
import com.cydevia.alm.server.api.model.fields.ProxyStringField;
import com.cydevia.alm.server.api.model.fields.UndefinedField;
import com.cydevia.alm.server.api.model.project.ProxyUpdatableProjectField;
import com.cydevia.alm.shared.api.model.baseline.Baseline;
import com.cydevia.alm.shared.api.model.baseline.BaselineFields;
import com.cydevia.alm.shared.api.model.baseline.BaselineFieldsEnum;
import com.cydevia.alm.shared.api.model.fields.Field;
import com.cydevia.alm.shared.api.model.fields.IdField;
import com.cydevia.alm.shared.api.model.fields.StringField;
import com.cydevia.alm.shared.api.model.fields.UpdatableStringField;
import com.cydevia.alm.shared.api.model.project.ProjectField;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.tracker.model.IBaseline;

import org.jetbrains.annotations.NotNull;

final class ProxyBaselineFields extends AbstractFields implements BaselineFields {

  @NotNull
  private final ProxyIdField id;
  @NotNull
  private final ProxyUpdatableProjectField project;
  @NotNull
  private final UpdatableStringField name;
  @NotNull
  private final UpdatableStringField baseRevision;

  ProxyBaselineFields(@NotNull IBaseline iBaseline, @NotNull Baseline baseline, @NotNull InternalReadOnlyTransaction transaction) {
    // All enum constants are passed up so the base class knows the full set of field ids.
    super(BaselineFieldsEnum.values());
    // Unlike the other fields, the id field receives the baseline's id value and the owning
    // Baseline, not a field name.
    id = new ProxyIdField(ObjectUtils.notNull(iBaseline.getId()), iBaseline, baseline, transaction);
    project = new ProxyUpdatableProjectField(BaselineFieldsEnum.project.name(), iBaseline, transaction);
    // Declared as UpdatableStringField, but the accessors below expose name and baseRevision only
    // as StringField.
    name = new ProxyStringField(BaselineFieldsEnum.name.name(), iBaseline, transaction);
    baseRevision = new ProxyStringField(BaselineFieldsEnum.baseRevision.name(), iBaseline, transaction); 
  }

  @Override
  @NotNull
  public Field get(@NotNull String id) {
    try {
      // Enum valueOf matches names exactly and throws IllegalArgumentException when nothing
      // matches. For example, "owner" or "Name" becomes an UndefinedField carrying that id.
      return BaselineFieldsEnum.valueOf(id).get(this);
    } catch (IllegalArgumentException e) {
      return new UndefinedField(id);
    }
  }

  @Override
  @NotNull
  public IdField id() {
    return id;
  }

  @Override
  @NotNull
  public StringField name() {
    return name;
  }

  @Override
  @NotNull
  public StringField baseRevision() {
    return baseRevision;
  }
  
  @Override
  @NotNull
  public ProjectField project() {
    return project;
  }
  
}
