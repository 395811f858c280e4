/*
 * Integer-valued rich-page parameter. It persists either its inheritance link or its value, reads
 * its value from the initializer or from URL text, and renders it for Lucene and SQL queries.
 * Values are assigned through the Builder, through set(), or by IntegerParameterEditor.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.rp.parameter.IntegerParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.init.RichPageParameterInitializer;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.persist.ParameterDocumentationMainBuilder;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.persist.RichPageParameterPersistor;
import com.cydevia.alm.shared.tracker.query.LuceneQueryPart;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IntegerParameterImpl
  extends SimpleParameterImplBase<Integer, IntegerParameterImpl, IntegerParameterEditor>
  implements IntegerParameter {
  
  public static final String INPUT_DEBUG_ID = "cydevia-IntegerParameterImpl-input";
  
  /**
   * Wraps a freshly built instance; value() goes through setValue, unlike the setter returned by
   * set().
   */
  static final class Builder
    extends ParameterImplBase.Builder<IntegerParameterImpl, IntegerParameter, IntegerParameter.Builder>
    implements IntegerParameter.Builder {

    protected Builder(@NotNull String label) {
      super(new IntegerParameterImpl(label));
    }

    @Override
    public @NotNull Builder value(@Nullable Integer value) {
      result.setValue(value);
      return this;
    }

  }
  
  public IntegerParameterImpl(@NotNull String label) {
    super(label);
  }

  @SuppressWarnings("unused")
  protected IntegerParameterImpl() {
  }

  @Override
  public @NotNull RichPageParameterEnum getType() {
    return RichPageParameterEnum.Integer;
  }

  @Override
  protected @NotNull IntegerParameterEditor createEditor(@NotNull UiContext context, @NotNull ParameterEditorCallback callback) {
    return new IntegerParameterEditor(this, context, callback);
  }

  @Override
  public @Nullable Integer value() {
    return value;
  }

  @Override
  protected @NotNull IntegerParameterImpl createNewInstance() {
    return new IntegerParameterImpl(label);
  }

  @Override
  public void persist(@NotNull RichPageParameterPersistor persistor) {
    // An inherited parameter stores only its link, never its own value.
    if (inheritedParameterProvider.persist(persistor)) {
      return;
    }
    persistor.integer(value);
  }
    
  @Override
  public void buildDocumentation(@NotNull ParameterDocumentationMainBuilder builder) {
    // The field is overwritten with 123 before the parameter is persisted into a variant created
    // with null arguments.
    value = 123;
    persist(builder.variant(null, null));
  }  

  @Override
  protected @Nullable Integer getValueFromInitializer(@NotNull RichPageParameterInitializer initializer) {
    return initializer.getInteger();
  }

  @Override
  protected @Nullable Integer getValueFromUrl(@NotNull RichPageParameterInitializer initializer) {
    // Text that is not a valid int, e.g. "abc" or "99999999999", gives null, as does a missing URL
    // parameter.
    final String urlParameter = initializer.getUrlParameter();
    if (urlParameter != null) {
      try {
        return Integer.parseInt(urlParameter);
      } catch (NumberFormatException ex) {
        return null;
      }
    }
    return null;
  }

  @Override
  public @NotNull String toLucene() {
    // Null becomes LUCENE_ANY; otherwise the decimal text is escaped, e.g. -5 becomes
    // escape("-5").
    return value == null ? LUCENE_ANY : LuceneQueryPart.escape("" + value);
  }

  @Override
  public @NotNull String toSql() {
    // A null value gives escapeForSql("") because valueToString returns an empty string for null.
    return escapeForSql(valueToString());
  }

  @Override
  protected @NotNull String valueToString() {
    return value != null ? "" + value : "";
  }

  @Override
  public @NotNull IntegerParameter.Setter set() {
    // Fails before any change unless this is a widget parameter; the returned setter then writes
    // the field directly.
    checkIsWidgetParameter();
    return new IntegerParameter.Setter() {
      @Override
      public @NotNull IntegerParameter.Setter value(@Nullable Integer value) {
        IntegerParameterImpl.this.value = value;
        return this;
      }
    };
  }

}
