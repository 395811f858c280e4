/*
 * Keeps the target input filled with an ASCII identifier derived from the source input's text,
 * until the user edits the target or the caller stops it. Nothing happens until setup registers
 * key-up and change handlers on both inputs. The source handler converts asynchronously through
 * AsciiConverterUtils and writes the result into the target. The target handler turns off
 * conversion for good. The two handlers share three flags: targetEditedManually, changedByMe and
 * stopped.
 */
package com.cydevia.alm.shared.tracker.create;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.util.AsciiConverterUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.input.SharedInput;
import com.cydevia.alm.ui.client.InvalidChars;
import com.cydevia.alm.ui.shared.ICallback;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Converts only one text to another. Keeps the conversion state to allow user disable conversion by
 * editing the "target".
 */
public class AsciiIdConverterManagerForNewRichPageDialog {

    @NotNull
    private UiContext context;
    @NotNull
    private SharedInput generateFromInput;
    @NotNull
    private SharedInput targetInput;
    /**
     * Once set, nothing in this class clears it, so a single manual edit disables conversion for
     * the rest of this object's life.
     */
    private boolean targetEditedManually;
    private boolean changedByMe; // if user pushed key and input was set by me, the handler is invoked but we must not disable conversion
    /**
     * Unlike targetEditedManually, this flag can be turned back off through stopTargetConverting.
     */
    private boolean stopped;
    public AsciiIdConverterManagerForNewRichPageDialog(@NotNull UiContext context, @NotNull SharedInput generateFromInput, @NotNull SharedInput targetInput) {
        this.context = context;
        this.generateFromInput = generateFromInput;
        this.targetInput = targetInput;
    }

    public void setup() {
        setupHandlers();
    }

    /**
     * Passing false resumes conversion only if the target was never edited by hand. It does not
     * convert at once; the next source key-up or change event does.
     */
    public void stopTargetConverting(boolean stop) {
        this.stopped = stop;
    }

    private void setupHandlers() {
        SharedEventHandler inputHandler = new SharedEventHandler() {


            public void handle(@Nullable SharedEvent event) {
                if (targetEditedManually || stopped) return;

                // Converts the whole current source value each time, so the target always reflects
                // the full text rather than the last keystroke.
                AsciiConverterUtils.convertToAsciiId(generateFromInput.getValue(), InvalidChars.RICH_PAGES, context, new ICallback<String>() {
                    public void callback(String p) {
                        // The flag is raised only around this programmatic write, so the target
                        // handler ignores events caused by it but not later user input.
                        changedByMe = true;
                        targetInput.setValue(p);
                        changedByMe = false;
                    }
                });
            }
        };
        generateFromInput.addKeyUpHandler(inputHandler);
        generateFromInput.setChangeHandler(inputHandler);

        SharedEventHandler targetInputHandler = new SharedEventHandler() {
            public void handle(@Nullable SharedEvent event) {
                if (changedByMe) return;

                // any input, copy or paste cancels generation
                targetEditedManually = true;
            }
        };
        targetInput.addKeyUpHandler(targetInputHandler);
        targetInput.setChangeHandler(targetInputHandler);
    }

}
