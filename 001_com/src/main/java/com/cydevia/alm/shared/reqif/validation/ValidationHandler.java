/*
 * Concrete validator whose setValid is public, so outside code sets its state directly.
 */
package com.cydevia.alm.shared.reqif.validation;

public class ValidationHandler extends AbstractValidationHandler implements CanValidate {

    @Override
    public void setValid(boolean newValid) {
        super.setValid(newValid);
    }
    

}
