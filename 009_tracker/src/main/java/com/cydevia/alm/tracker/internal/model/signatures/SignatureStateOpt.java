/*
 * Signature state option that wraps an enumeration option and classifies it only by its id.
 * "ready" is the only state that allows a transition. "done" and "obsolete" count as closed, while
 * "pending", "ready" and "declined" count as active. Any other id is neither active nor closed.
 */
package com.cydevia.alm.tracker.internal.model.signatures;

import com.cydevia.alm.tracker.model.signatures.ISignatureStateOpt;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.spi.DelegatingOption;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;

public class SignatureStateOpt extends DelegatingOption implements ISignatureStateOpt {
    
    /**
     * Lists the same three ids that isActive treats as active; the list cannot be modified.
     */
    @NotNull
    public static final Collection<String> CURRENT_STATES = Collections.unmodifiableList(Arrays.asList("declined", "pending", "ready"));
    
    public SignatureStateOpt(@NotNull IEnumOption option) {
        super(option);
    }
    
    @Override
    public boolean canPerformTransition() {
        return "ready".equals(getId());
    }

    @Override
    public boolean isObsolete() {
        return "obsolete".equals(getId());
    }

    @Override
    public boolean isClosed() {
        return "done".equals(getId()) || "obsolete".equals(getId());
    }

    @Override
    public boolean isActive() {
        return "pending".equals(getId()) || "ready".equals(getId()) || "declined".equals(getId());
    }


}
