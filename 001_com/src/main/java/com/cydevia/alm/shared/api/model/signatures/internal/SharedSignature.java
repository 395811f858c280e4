/*
 * Holds one signature as plain data: the signer and verdict items, plus an optional verdict time
 * and signer role. A constructor sets all four fields, and the class offers no setters, only
 * getters.
 */
package com.cydevia.alm.shared.api.model.signatures.internal;

import com.cydevia.alm.shared.widget.item.SharedItemImpl;
import com.cydevia.alm.shared.widget.item.SharedItemImplWithId;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SharedSignature extends SharedItemImpl {

    private SharedItemImplWithId signedBy;
    private SharedItemImplWithId verdict;
    private @Nullable Date verdictTime;
    private @Nullable String signerRole;

    /**
     * Private no-argument constructor. Objects created through it keep all four fields null,
     * including the two whose getters are marked NotNull.
     */
    @SuppressWarnings("unused")
    private SharedSignature() {}

    public SharedSignature(
            @NotNull SharedItemImplWithId signedBy,
            @NotNull SharedItemImplWithId verdict) {
        // Stamps the verdict time with the moment of construction through new Date() and leaves
        // the signer role null.
        this(signedBy, verdict, new Date(), null);
    }

    /**
     * Takes every value as given. A null verdictTime or signerRole is stored unchanged and
     * returned as null by its getter.
     */
    public SharedSignature(
            @NotNull SharedItemImplWithId signedBy,
            @NotNull SharedItemImplWithId verdict,
            @Nullable Date verdictTime,
            @Nullable String signerRole) {
        this.signedBy = signedBy;
        this.verdict = verdict;
        this.verdictTime = verdictTime;
        this.signerRole = signerRole;
    }

    public @NotNull SharedItemImplWithId getSignedBy() {
        return signedBy;
    }

    public @NotNull SharedItemImplWithId getVerdict() {
        return verdict;
    }

    public @Nullable Date getVerdictTime() {
        return verdictTime;
    }

    public @Nullable String getSignerRole() {
        return signerRole;
    }

}
