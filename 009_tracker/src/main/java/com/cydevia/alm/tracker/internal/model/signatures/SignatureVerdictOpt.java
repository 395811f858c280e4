/*
 * Signature verdict option that wraps an enumeration option unchanged, giving verdict values their
 * own type for SignatureData's verdict getter and setter.
 */
package com.cydevia.alm.tracker.internal.model.signatures;

import com.cydevia.alm.tracker.model.signatures.ISignatureVerdictOpt;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.spi.DelegatingOption;

import org.jetbrains.annotations.NotNull;

public class SignatureVerdictOpt extends DelegatingOption implements ISignatureVerdictOpt {
    public SignatureVerdictOpt(@NotNull IEnumOption option) {
        super(option);
    }
}
