/*
 * Write transaction type with exactly the members of ReadOnlyTransaction, adding none.
 */
package com.cydevia.alm.shared.api.transaction;

public interface WriteTransaction extends ReadOnlyTransaction {

}
