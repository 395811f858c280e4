/*
 * Contract for objects whose validity can be queried, observed through Boolean callbacks and
 * switched on with enableValidation.
 */
package com.cydevia.alm.shared.reqif.validation;

import com.cydevia.alm.ui.shared.ICallback;

import org.jetbrains.annotations.NotNull;

public interface CanValidate {

    public void registerValidationListener(@NotNull ICallback<Boolean> validationListener);

    public boolean isValid();
    
    public void enableValidation();

}
