/*
 * Names a detected browser family or version and answers yes-or-no queries about it. Each constant
 * overrides only its own query to return true, and every other query falls back to the base
 * methods, which return false except isIE.
 */
package com.cydevia.alm.shared.api.utils.html;

public enum BrowserType {
    Other,
    
    IE_X {
        @Override
        public boolean isIE() {
            return true;
        }
    },
    
    IE8 {
        @Override
        public boolean isIE8() {
            return true;
        }
    },
    
    IE9 {
        @Override
        public boolean isIE9() {
            return true;
        }
    },
    
    IE10 {
        @Override
        public boolean isIE10() {
            return true;
        }
    },

    IE11 {
        @Override
        public boolean isIE11() {
            return true;
        }
    },
    
    FF {
        @Override
        public boolean isFF() {
            return true;
        }
    },
    
    Chrome {
        @Override
        public boolean isChrome() {
            return true;
        }
    };
    
    /**
     * True for IE10, IE9 and IE8 through their own overrides; IE_X overrides this method directly,
     * and the remaining constants get false.
     */
    public boolean isIE() {
        if (isIE10() || isIE9() || isIE8()) {
            return true;
        }
        return false;
    }
    
    public boolean isIE8() {
        return false;
    }
    
    public boolean isIE9() {
        return false;
    }
    
    public boolean isIE10() {
        return false;
    }
    
    public boolean isIE11() {
        return false;
    }
    
    public boolean isFF() {
        return false;
    }
    
    public boolean isChrome() {
        return false;
    }
}
