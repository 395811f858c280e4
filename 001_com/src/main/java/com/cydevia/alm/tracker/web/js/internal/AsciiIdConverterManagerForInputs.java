/*
 * Keeps a target text box filled with an ASCII ID converted from a source text box while the user
 * types, until the target is edited by hand or conversion is stopped. setup must be called to
 * register keyup and change handlers on both boxes: the source handlers run the conversion
 * asynchronously and write the result into the target, while the target handlers record manual
 * edits. The changedByMe flag, shared by the two handler sets, tells the code's own writes apart
 * from user edits.
 */
package com.cydevia.alm.tracker.web.js.internal;

import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.client.ClientUiContext;
import com.cydevia.alm.shared.util.AsciiConverterUtils;
import com.cydevia.alm.ui.client.InvalidChars;
import com.cydevia.alm.ui.shared.ICallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.JTextBox;

import org.jetbrains.annotations.NotNull;

public class AsciiIdConverterManagerForInputs {

    @NotNull
    private JTextBox generateFromInput;
    @NotNull
    private JTextBox targetInput;
    /**
     * This class never resets it, so automatic filling ends for good after the first manual edit.
     */
    private boolean targetEditedManually;
    private boolean changedByMe;
    private boolean stopped;

    public AsciiIdConverterManagerForInputs(@NotNull JTextBox generateFromInput, @NotNull JTextBox targetInput) {
        this.generateFromInput = generateFromInput;
        this.targetInput = targetInput;
    }

    public void setup() {
        setupHandlers();
    }

    public void stopTargetConverting(boolean stop) {
        stopped = stop;
    }

    private void setupHandlers() {

        IJSEventHandler inputHandler = new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node node) {
                if (targetEditedManually || stopped) {
                    return;
                }
                AsciiConverterUtils.convertToAsciiId(generateFromInput.getValue(), InvalidChars.DOCUMENT, ClientUiContext.getInstance(), new ICallback<String>() {
                    @Override
                    public void callback(String textAfterConversion) {
                        // Raised around setValue so that a target handler fired by this write does
                        // not count as a manual edit.
                        changedByMe = true;
                        targetInput.setValue(textAfterConversion);
                        changedByMe = false;
                    }
                });
            }
        };

        generateFromInput.setHandler("keyup", inputHandler, true);
        generateFromInput.setHandler("change", inputHandler, true);

        IJSEventHandler targetInputHandler = new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node node) {
                if (!changedByMe) {
                    targetEditedManually = true;
                }
            }
        };
        targetInput.setHandler("keyup", targetInputHandler, false);
        targetInput.setHandler("change", targetInputHandler, false);
    }

}
