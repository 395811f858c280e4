/*
 * Turns the signatures list of a data object into index terms, one term of the form verdict=userId
 * for each signature that has both a signer and a verdict, and adds them to the shared indexing
 * set. Each signature map goes through processSignature, which gets the user ID from the signer
 * URI through the inherited getUserID.
 */
package com.cydevia.alm.tracker.internal.model.signatures;

import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.object.IDataObject;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class SignaturesIndexFunction extends AbstractSignaturesIndexFunction {

    @NotNull
    private static final String SEPARATOR = "=";

    @Override
    protected void processCurrentContext(@NotNull IDataObject context, @NotNull Set<String> indexingData) {
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> signatures = (List<Map<String, Object>>) context.getValue("signatures");
        // A context with no signatures list adds nothing to the index.
        if (signatures == null) {
            return;
        }
        for (Map<String, Object> signature : signatures) {
            processSignature(signature, indexingData);
        }
    }

    private void processSignature(@NotNull Map<String, Object> signature, @NotNull Set<String> indexingData) {
        SubterraURI signedBy = (SubterraURI) signature.get("signedBy");
        String verdict = (String) signature.get("verdict");
        // A signature that lacks a signer or a verdict is skipped rather than indexed with a
        // partial term.
        if (signedBy == null || verdict == null) {
            return;
        }
        String userId = getUserID(signedBy);
        // For example, verdict "approved" and user ID "u1" give the term "approved=u1"; the set
        // drops any repeated term.
        indexingData.add(verdict + SEPARATOR + userId);
    }

}
