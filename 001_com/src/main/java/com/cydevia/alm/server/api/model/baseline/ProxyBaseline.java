/*
 * A view of an IBaseline within a read-only transaction. The constructor and every public method
 * first call checkNotFinished, so the object fails once its transaction has finished. The field
 * set is built once in the constructor and shared by later calls. Permissions come from the
 * underlying baseline.
 */
package com.cydevia.alm.server.api.model.baseline;

import com.cydevia.alm.server.api.model.ModelEntityImpl;
import com.cydevia.alm.server.api.model.ProxyModelObjectPermissions;
import com.cydevia.alm.shared.api.model.ModelPermissions;
import com.cydevia.alm.shared.api.model.Renderer;
import com.cydevia.alm.shared.api.model.baseline.Baseline;
import com.cydevia.alm.shared.api.model.baseline.BaselineFields;
import com.cydevia.alm.shared.api.model.baseline.BaselineReference;
import com.cydevia.alm.shared.api.transaction.ReadOnlyTransaction;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.tracker.model.IBaseline;

import org.jetbrains.annotations.NotNull;

public class ProxyBaseline extends ModelEntityImpl implements Baseline {

  @NotNull
  private final IBaseline iBaseline;
  @NotNull
  private final InternalReadOnlyTransaction transaction;
  @NotNull
  private final BaselineFields fields;

  public ProxyBaseline(@NotNull IBaseline iBaseline, @NotNull InternalReadOnlyTransaction transaction) {
    transaction.checkNotFinished();
    this.iBaseline = iBaseline;
    this.transaction = transaction;
    // Created once and reused by fields().
    fields = new ProxyBaselineFields(iBaseline, this, transaction);
  }

  @Override
  @NotNull
  public BaselineReference getReference() {
    transaction.checkNotFinished();
    // A new reference is built on each call from the baseline's project id and id.
    return new BaselineReference(iBaseline.getProjectId(), iBaseline.getId());
  }

  @Override
  public boolean isUnresolvable() {
    transaction.checkNotFinished();
    return iBaseline.isUnresolvable();
  }

  @Override
  @NotNull
  public BaselineFields fields() {
    transaction.checkNotFinished();
    return fields;
  }

  @Override
  @NotNull
  public Renderer<? extends Renderer> render() {
    transaction.checkNotFinished();
    // Rendering a baseline is unsupported; the transaction check still runs first, so a finished
    // transaction is reported ahead of this exception.
    throw new UnsupportedOperationException();
  }

  @NotNull
  @Override
  public ModelPermissions can() {
    transaction.checkNotFinished();
    // A new permissions wrapper is created on each call.
    return new ProxyModelObjectPermissions<IBaseline>(iBaseline);
  }

  @Override
  @NotNull
  public ReadOnlyTransaction transaction() {
    transaction.checkNotFinished();
    return transaction;
  }
}
