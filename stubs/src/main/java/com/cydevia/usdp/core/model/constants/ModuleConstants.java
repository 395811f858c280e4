// Stand-in for the host's constants of documents (modules).
package com.cydevia.usdp.core.model.constants;

public final class ModuleConstants {

    /** Whether storing a document skips the slower checks (such as suspect structure links); the stand-in keeps them. */
    public static final boolean OPTIMIZE_FOR_SPEED = false;

    private ModuleConstants() {
    }
}
