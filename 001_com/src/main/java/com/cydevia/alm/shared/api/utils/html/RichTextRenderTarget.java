/*
 * Enumerates the modes in which rich text is rendered, each answering flag queries (print, PDF,
 * compare, editor, context icons), giving a legacy target string, and choosing an HTML builder
 * target from an HtmlBuilderTargetSelector. The base flag methods return false, and each constant
 * turns on only the flags it overrides. selectBuilderTarget picks the notifications target for PDF
 * modes and the dleEditor target otherwise, then records this constant on the chosen target when
 * that target is an HtmlBuilderTargetBase; SAVE, RP_VIEW and EXCEL replace that method and skip
 * the recording.
 */
package com.cydevia.alm.shared.api.utils.html;

import com.cydevia.alm.shared.api.utils.html.impl.HtmlBuilderTargetBase;

import org.jetbrains.annotations.NotNull;

/**
 * Targets for rendering a rich text, each mapped to an old target value and an HTML builder target.
 */
public enum RichTextRenderTarget {
    
    /**
     * Legacy value.
     */
    EDITOR {
        @Override
        public boolean showContextIcons() {
            return true;
        }
        
        @Override
        public String oldTargetValue() {
            return "html";
        }
        
        @Override
        public boolean isEditor() {
            return true;
        }
    },
    
    /*
     * Legacy value.
     */
    COMPARE {
        
        @Override
        public boolean showContextIcons() {
            return true;
        }
        
		@Override
		public boolean isCompare() {
			return true;
		}
        
        // COMPARE_CLIENT_CHANGES returns the same string, so the legacy value does not tell the
        // two apart.
        @Override
        public String oldTargetValue() {
            return "compare";
        }
    },
    
    /**
     * Same flags and legacy value as COMPARE; only the constant itself differs.
     */
    COMPARE_CLIENT_CHANGES {
        
        @Override
        public boolean showContextIcons() {
            return true;
        }

		@Override
		public boolean isCompare() {
			return true;
		}
        
        @Override
        public String oldTargetValue() {
            return "compare";
        }
    },
    
    /**
     * Legacy value.
     * Fine grained tags for PDF-like comparison
     */
    COMPARE_PDF_EXPORT {
        @Override
        public boolean isPdf() {
            return true;
        }
        
        @Override
        public boolean isCompare() {
            return true;
        }
        
        // Shared with COMPARE_PRINT, which is not a PDF mode.
        @Override
        public String oldTargetValue() {
            return "comparepdf";
        }
    },
    
    PDF_EXPORT {
        @Override
        public boolean isPdf() {
            return true;
        }
        
        @Override
        public String oldTargetValue() {
            return "pdf";
        }
    },
    
    /**
     * To produce HTML what is suitable and prepared for printing
     */
    PRINT {
        @Override
        public boolean isPrint() {
            return true;
        }
        
        @Override
        public String oldTargetValue() {
            return "print";
        }
    },
    
    /**
     * The only constant that is both compare and print; since isPdf stays false, the default
     * selection gives it the dleEditor target.
     */
    COMPARE_PRINT {
        @Override
        public boolean isCompare() {
        	return true;
        }

        @Override
        public boolean isPrint() {
            return true;
        }
        
        @Override
        public String oldTargetValue() {
            return "comparepdf";
        }
    },
    
    /**
     * Legacy value.
     * Expected to produce HTML for Word
     */
    ROUNDTRIP {
        @Override
        public String oldTargetValue() {
            return "wml";
        }
    },
    
    /**
     * Legacy value.
     * Expected to produce HTML for updating field and save operations
     */
    SAVE {
        // Replaces the default selection, so this method does not record SAVE on the chosen
        // target.
        @Override
        @NotNull
        public <T> T selectBuilderTarget(@NotNull HtmlBuilderTargetSelector<T> selector) {
            return selector.gwt();
        }
        
        @Override
        public String oldTargetValue() {
            return null;
        }
    },
    
    /**
     * Legacy value as an analog for preview.
     */
    PREVIEW {
        @Override
        public boolean showContextIcons() {
            return true;
        }
        
        @Override
        public String oldTargetValue() {
            return "preview";
        }
    },
    
    /**
     * Legacy value.
     */
    RP_VIEW {
        @Override
        @NotNull
        public <T> T selectBuilderTarget(@NotNull HtmlBuilderTargetSelector<T> selector) {
            return selector.rpeView();
        }
        
        @Override
        public String oldTargetValue() {
            return null;
        }
    },
    
    /**
     * For Excel exports
     */
    EXCEL {
        // Picks the same notifications target as the PDF modes, but without recording EXCEL on it.
        @Override
        @NotNull
        public <T> T selectBuilderTarget(@NotNull HtmlBuilderTargetSelector<T> selector) {
            return selector.notifications();
        }
        
        @Override
        public String oldTargetValue() {
            return null;
        }
    };
    
    /**
     * Example: PDF_EXPORT.isPdf() is true, so it gets selector.notifications(); PRINT gets
     * selector.dleEditor(). The selector's result is returned unchanged either way.
     */
    @NotNull
    public <T> T selectBuilderTarget(@NotNull HtmlBuilderTargetSelector<T> selector) {
        T result;
        if (isPdf()) {
            result = selector.notifications();
        } else {
            result = selector.dleEditor();
        }
        // The result may wrap a target rather than be one, so a HasHtmlBuilderTarget is unwrapped
        // once before the type check; the unwrapped object is only used for recording.
        Object target = result;
        if (target instanceof HasHtmlBuilderTarget) {
            target = ((HasHtmlBuilderTarget) target).target();
        }
        if (target instanceof HtmlBuilderTargetBase) {
            ((HtmlBuilderTargetBase)target).setRichTextRenderTarget(this);
        }
        return result;
    }
    
    /**
     * True only for EDITOR, COMPARE, COMPARE_CLIENT_CHANGES and PREVIEW.
     */
    public boolean showContextIcons() {
        return false;
    }
    
    public boolean isPrint() {
        return false;
    }
    
    public boolean isPdf() {
        return false;
    }
    
    public boolean isCompare() {
        return false;
    }
    
    public boolean isEditor() {
        return false;
    }

    /**
     * Every constant must supply this; SAVE, RP_VIEW and EXCEL return null.
     */
    public abstract String oldTargetValue();
}
