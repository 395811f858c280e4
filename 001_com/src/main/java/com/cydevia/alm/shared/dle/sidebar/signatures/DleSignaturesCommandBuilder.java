package com.cydevia.alm.shared.dle.sidebar.signatures;

import com.cydevia.alm.shared.dle.sidebar.comments.DleCommentModel;
import com.cydevia.alm.shared.widget.item.SharedItemImplWithId;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Collects changes to signatures (verdicts, signer roles) and runs them together: execute applies them
 * to the signature models in the order they were added and hands on to the controller, which shows
 * and saves them.
 */
public class DleSignaturesCommandBuilder {

    @NotNull
    private final DleSignaturesController controller;

    @NotNull
    private final List<Runnable> commands = new ArrayList<>();

    /**
     * Package-private: builders come from DleSignaturesController.commands().
     */
    DleSignaturesCommandBuilder(@NotNull DleSignaturesController controller) {
        this.controller = controller;
    }

    /**
     * Gives the user's signature of the workflow signature the verdict (null removes the signer), the
     * signer role and the verdict comment; the signature is added where the user has none yet.
     */
    @NotNull
    public DleSignaturesCommandBuilder addSignCommand(@NotNull final WorkflowSignatureModel signatureContext,
            @NotNull final SharedItemImplWithId user, @Nullable final String verdict, @Nullable final String signerRole,
            @Nullable final DleCommentModel verdictComment) {
        // Runs only at execute, with the values given now; the user's signature is created then if
        // it is missing.
        commands.add(new Runnable() {
            @Override
            public void run() {
                SignatureModel signature = signatureContext.getOrAddSignature(user);
                signature.setVerdict(verdict);
                signature.setSignerRole(signerRole);
                signature.setVerdictComment(verdictComment);
            }
        });
        return this;
    }

    /**
     * Changes the signer role of the signature.
     */
    @NotNull
    public DleSignaturesCommandBuilder addSetSignerRoleCommand(@NotNull final SignatureModel signature, @Nullable final String signerRole) {
        commands.add(new Runnable() {
            @Override
            public void run() {
                signature.setSignerRole(signerRole);
            }
        });
        return this;
    }

    /**
     * Applies the collected changes; without any, nothing happens.
     */
    public void execute() {
        if (commands.isEmpty()) {
            return;
        }
        // Commands run in the order added, so a later command on the same signature overrides an
        // earlier one. If one throws, the rest do not run, the list is kept and nothing is saved.
        for (Runnable command : commands) {
            command.run();
        }
        // Cleared before notifying the controller, so a second execute without new commands does
        // nothing and saves nothing again.
        commands.clear();
        controller.commandsExecuted();
    }
}
