/*
 * Defines the rich-text editor's keyboard shortcuts as constant Shortcut objects, each pairing an
 * is test on a SharedEvent with a getLabel lookup in the UiContext's localization. Interface
 * fields are implicitly public static final, so each anonymous instance is created once when the
 * interface is initialized and is then shared by every caller. Matching keeps no state: is reads
 * only event.getKeyCode() and event.metaKeys(), so one event can satisfy several constants, and
 * nothing here ranks them. Labels that name the platform control key get getPlatformCtrlLabel() as
 * their one format argument, the others use a key with no arguments, and two return null.
 */
package com.cydevia.alm.shared.rt.events;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.shortcuts.MetaKeys;

import org.jetbrains.annotations.NotNull;

public interface Shortcuts {
    /**
     * Accepts the three clipboard letters only when isPlatformCtrlOnly holds. The early return
     * skips reading the key code otherwise. Because copy below tests the same modifier check and
     * code 67, every event that copy accepts is also accepted here.
     */
    Shortcut clipboardKey = new Shortcut() {
        
        @Override
        public boolean is(@NotNull SharedEvent event) {
            if(!event.metaKeys().isPlatformCtrlOnly()) {
                return false;
            }
            int code = event.getKeyCode();
            if(code==86 || code==88 || code==67) { // V, X, C
                return true;
            }
            return false;
        }
        
        @Override
        public String getLabel(UiContext context) {
            // Returns null instead of a localized string, so this shortcut carries no display
            // text.
            return null;
        }
    };
    
    Shortcut copy = new Shortcut() {
        
        @Override
        public boolean is(@NotNull SharedEvent event) {
            // Both conditions must hold in one expression, so code 67 with any other modifier
            // state falls through to false.
            if(event.metaKeys().isPlatformCtrlOnly() && event.getKeyCode()==67) { // C
                return true;
            }
            return false;
        }
        
        @Override
        public String getLabel(UiContext context) {
            // Fetches the localized pattern under this key and passes the platform control label
            // as its only argument. The same shape is repeated by most labels below, with only the
            // key changed.
            return context.localization().getString("richtext.toolbar.copy.shortcut", new String[]{context.localization().getPlatformCtrlLabel()});
        }
    };
    
    Shortcut undo = new Shortcut() {
        
        @Override
        public boolean is(@NotNull SharedEvent event) {
            // Only isPlatformCtrlOnly is checked here; the Mac and non-Mac split used by redo is
            // not applied to undo.
            if(!event.metaKeys().isPlatformCtrlOnly()) {
                return false;
            }
            int code = event.getKeyCode();
            if(code==90) { // Z
                return true;
            }
            return false;
        }
        
        @Override
        public String getLabel(UiContext context) {
            return context.localization().getString("richtext.toolbar.undo.shortcut", new String[]{context.localization().getPlatformCtrlLabel()});
        }
    };
    
    Shortcut redo = new Shortcut() {
        
        @Override
        public boolean is(@NotNull SharedEvent event) {
            // Branches on isMac before reading the key code, so each platform has exactly one
            // accepted combination. On a Mac event, Meta and Shift must be down with Alt and Ctrl
            // up and code 90. On any other event, only code 89 with isPlatformCtrlOnly matches,
            // and the Mac combination is never tested.
            MetaKeys mk = event.metaKeys();
            if(mk.isMac()) {
                if(mk.isMeta() && mk.isShift() && !mk.isAlt() && !mk.isCtrl() && event.getKeyCode()==90) { // Z
                    return true;
                }
            } else {
                if(mk.isPlatformCtrlOnly()) {
                    int code = event.getKeyCode();
                    if(code==89) { // Y
                        return true;
                    }
                }
            }
            return false;
        }
        
        @Override
        public String getLabel(UiContext context) {
            // Unlike undo, no argument is passed, because the two platforms use different
            // modifiers and the string has no control-key slot to fill.
            return context.localization().getString("richtext.toolbar.redo.shortcut");
        }
    };
    
    Shortcut delete = new Shortcut() {
        
        @Override
        public boolean is(@NotNull SharedEvent event) {
            // No modifier is tested, so both codes match with any keys held down, for example
            // Shift with Backspace or Ctrl with Delete.
            int code = event.getKeyCode();
            if(code==8 || code==46) { // backspace, delete
                return true;
            }
            return false;
        }
        
        @Override
        public String getLabel(UiContext context) {
            // Returns null, as clipboardKey does.
            return null;
        }
    };
    
    Shortcut styleNormal = new Shortcut() {
        
        @Override
        public boolean is(@NotNull SharedEvent event) {
            // Because && binds tighter than ||, the !isAlt() test belongs only to the second
            // alternative. So Shift, platform control and Alt with code 78 still match through the
            // first alternative, while the same modifiers with code 57 fail.
            if(event.metaKeys().isShift() && event.metaKeys().isPlatformCtrl() && event.getKeyCode()==78  || 
                    event.metaKeys().isShift() && event.metaKeys().isPlatformCtrl() && event.getKeyCode()==57 && 
                    !event.metaKeys().isAlt()) { 
                //normal
                return true;
            }
            return false;
        }
        
        @Override
        public String getLabel(UiContext context) {
            // The label takes the control label even though the matching test also needs Shift;
            // the pattern string is expected to spell that part out.
            return context.localization().getString("richtext.toolbar.paragraph.normal.shortcut", new String[]{context.localization().getPlatformCtrlLabel()});
        }
    };
    
    Shortcut styleHeading1 = new Shortcut() {
        
        @Override
        public boolean is(@NotNull SharedEvent event) {
            // Requires Shift and platform control with Alt up. With Alt also down, code 49 fails
            // here but still satisfies font1, which does not test platform control.
            if(event.metaKeys().isShift() && event.metaKeys().isPlatformCtrl() && event.getKeyCode()==49 && 
                    !event.metaKeys().isAlt()) { //Heading 1
                return true;
            }
            return false;
        }
        
        @Override
        public String getLabel(UiContext context) {
            return context.localization().getString("richtext.toolbar.paragraph.heading1.shortcut", new String[]{context.localization().getPlatformCtrlLabel()});
        }
    };
    
    Shortcut styleHeading2 = new Shortcut() {
        
        @Override
        public boolean is(@NotNull SharedEvent event) {
            // Same rule as heading 1, on code 50; the order of the modifier checks does not change
            // the result.
            if(event.metaKeys().isPlatformCtrl() && event.metaKeys().isShift() && event.getKeyCode()==50 && 
                    !event.metaKeys().isAlt()) { //Heading 2
                return true;
            }
            return false;
        }
        
        @Override
        public String getLabel(UiContext context) {
            return context.localization().getString("richtext.toolbar.paragraph.heading2.shortcut", new String[]{context.localization().getPlatformCtrlLabel()});
        }
    };
    
    Shortcut styleHeading3 = new Shortcut() {
        
        @Override
        public boolean is(@NotNull SharedEvent event) {
            // Same rule again on code 51, so headings 1 to 3 differ only in key code.
            if(event.metaKeys().isPlatformCtrl() && event.metaKeys().isShift() && event.getKeyCode()==51 && 
                    !event.metaKeys().isAlt()) { //Heading 3
                return true;
            }
            return false;
        }
        
        @Override
        public String getLabel(UiContext context) {
            return context.localization().getString("richtext.toolbar.paragraph.heading3.shortcut", new String[]{context.localization().getPlatformCtrlLabel()});
        }
    };
    
    Shortcut orderedList = new Shortcut() {
        
        @Override
        public boolean is(@NotNull SharedEvent event) {
            // Code 55 with Alt up; with Alt down the same key satisfies font7 instead.
            if(event.metaKeys().isPlatformCtrl() && event.metaKeys().isShift() && event.getKeyCode()==55 && 
                    !event.metaKeys().isAlt()) { //numbered List
                return true;
            }
            return false;
        }
        
        @Override
        public String getLabel(UiContext context) {
            return context.localization().getString("richtext.toolbar.insertOrderedList.shortcut", new String[]{context.localization().getPlatformCtrlLabel()});
        }
    };
    
    
    Shortcut unorderedList = new Shortcut() {
        
        @Override
        public boolean is(@NotNull SharedEvent event) {
            // Code 56 with Alt up; with Alt down the same key satisfies font8 instead.
            if(event.metaKeys().isPlatformCtrl() && event.metaKeys().isShift() && event.getKeyCode()==56 
                    && !event.metaKeys().isAlt()) { //bullet List
                return true;
            }
            return false;
        }
        
        @Override
        public String getLabel(UiContext context) {
            return context.localization().getString("richtext.toolbar.insertUnorderedList.shortcut", new String[]{context.localization().getPlatformCtrlLabel()});
        }
    };
    
    Shortcut alignLeft = new Shortcut() {
        
        @Override
        public boolean is(@NotNull SharedEvent event) {
            // Alt is not tested, so Alt held in addition to Shift and platform control still
            // matches, unlike the heading and list shortcuts.
            if(event.metaKeys().isPlatformCtrl() && event.metaKeys().isShift() && event.getKeyCode()==76) { //align Left
                return true;
            }
            return false;
        }
        
        @Override
        public String getLabel(UiContext context) {
            return context.localization().getString("richtext.toolbar.alignLeft.shortcut", new String[]{context.localization().getPlatformCtrlLabel()});
        }
    };
    
    Shortcut alignCenter = new Shortcut() {
        
        @Override
        public boolean is(@NotNull SharedEvent event) {
            // Same unrestricted Alt rule as alignLeft, on code 69.
            if(event.metaKeys().isPlatformCtrl() && event.metaKeys().isShift() && event.getKeyCode()==69) { //align Center
                return true;
            }
            return false;
        }
        
        @Override
        public String getLabel(UiContext context) {
            return context.localization().getString("richtext.toolbar.alignCenter.shortcut", new String[]{context.localization().getPlatformCtrlLabel()});
        }
    };
    
    Shortcut alignRight = new Shortcut() {
        
        @Override
        public boolean is(@NotNull SharedEvent event) {
            // Same rule on code 82, completing the three alignment shortcuts.
            if(event.metaKeys().isPlatformCtrl() && event.metaKeys().isShift() && event.getKeyCode()==82) { //align Right
                return true;
            }
            return false;
        }
        
        @Override
        public String getLabel(UiContext context) {
            return context.localization().getString("richtext.toolbar.alignRight.shortcut", new String[]{context.localization().getPlatformCtrlLabel()});
        }
    };
    
    Shortcut bold = new Shortcut() {
        
        @Override
        public boolean is(@NotNull SharedEvent event) {
            // Uses isPlatformCtrlOnly, as clipboard and undo do, rather than the separate Shift
            // and control checks of the paragraph shortcuts.
            if(event.metaKeys().isPlatformCtrlOnly() && event.getKeyCode()==66) {
                return true;
            }
            return false;
        }
        
        @Override
        public String getLabel(UiContext context) {
            return context.localization().getString("richtext.toolbar.bold.shortcut", new String[]{context.localization().getPlatformCtrlLabel()});
        }
    };
    
    Shortcut italic = new Shortcut() {
        
        @Override
        public boolean is(@NotNull SharedEvent event) {
            // Same single modifier check as bold, on code 73.
            if(event.metaKeys().isPlatformCtrlOnly() && event.getKeyCode()==73) {
                return true;
            }
            return false;
        }
        
        @Override
        public String getLabel(UiContext context) {
            return context.localization().getString("richtext.toolbar.italic.shortcut", new String[]{context.localization().getPlatformCtrlLabel()});
        }
    };
    
    Shortcut underline = new Shortcut() {
        
        @Override
        public boolean is(@NotNull SharedEvent event) {
            // Same single modifier check as bold, on code 85.
            if(event.metaKeys().isPlatformCtrlOnly() && event.getKeyCode()==85) {
                return true;
            }
            return false;
        }
        
        @Override
        public String getLabel(UiContext context) {
            return context.localization().getString("richtext.toolbar.underline.shortcut", new String[]{context.localization().getPlatformCtrlLabel()});
        }
    };
    
    Shortcut strikeThrough = new Shortcut() {
        
        @Override
        public boolean is(@NotNull SharedEvent event) {
            // Requires Alt and Shift with platform control up, the reverse of the heading tests,
            // so adding platform control to this combination makes it fail.
            if(event.metaKeys().isAlt() && event.metaKeys().isShift() && event.getKeyCode()==84 && 
                    !event.metaKeys().isPlatformCtrl()) {  //alt + shift + t
                return true;
            }
            return false;
        }
        
        @Override
        public String getLabel(UiContext context) {
            // No argument is passed, since the combination does not use the platform control key.
            return context.localization().getString("richtext.toolbar.strikeThrough.shortcut");
        }
    };
    
    Shortcut superscript = new Shortcut() {
        
        @Override
        public boolean is(@NotNull SharedEvent event) {
            // Code 190 for the period key, matched only under isPlatformCtrlOnly.
            if(event.metaKeys().isPlatformCtrlOnly() && event.getKeyCode()==190) { // period
                return true;
            }
            return false;
        }
        
        @Override
        public String getLabel(UiContext context) {
            return context.localization().getString("richtext.toolbar.superscript.shortcut", new String[]{context.localization().getPlatformCtrlLabel()});
        }
    };
    
    Shortcut subscript = new Shortcut() {
        
        @Override
        public boolean is(@NotNull SharedEvent event) {
            // Code 188 for the comma key, the neighbour of superscript's key, under the same
            // modifier rule.
            if(event.metaKeys().isPlatformCtrlOnly() && event.getKeyCode()==188) { // comma
                return true;
            }
            return false;
        }
        
        @Override
        public String getLabel(UiContext context) {
            return context.localization().getString("richtext.toolbar.subscript.shortcut", new String[]{context.localization().getPlatformCtrlLabel()});
        }
    };
    
    
    Shortcut removeFormating = new Shortcut() {
        
        @Override
        public boolean is(@NotNull SharedEvent event) {
            // Code 32 for space; only isPlatformCtrlOnly is accepted, so space on its own is never
            // taken as this shortcut.
            if(event.metaKeys().isPlatformCtrlOnly() && event.getKeyCode()==32) { // space
                return true;
            }
            return false;
        }
        
        @Override
        public String getLabel(UiContext context) {
            return context.localization().getString("richtext.toolbar.removeFormat.shortcut", new String[]{context.localization().getPlatformCtrlLabel()});
        }
    };
    
    Shortcut indent = new Shortcut() {
        
        @Override
        public boolean is(@NotNull SharedEvent event) {
            // Two alternatives, each fully parenthesized by precedence: Tab counts only when
            // isNone holds, while Alt and Shift with the right arrow do not exclude other
            // modifiers. Tab with Shift fails here and is left to outdent.
            if(event.metaKeys().isNone() && event.getKeyCode()==9 ||
                event.metaKeys().isAlt() && event.metaKeys().isShift() && event.getKeyCode()==39 ) { //tab and alt+shift + right arrow
                return true;
            }
            return false;
        }
        
        @Override
        public String getLabel(UiContext context) {
            return context.localization().getString("richtext.toolbar.indent.shortcut");
        }
    };
    
    Shortcut outdent = new Shortcut() {
        
        @Override
        public boolean is(@NotNull SharedEvent event) {
            // Tab counts only when isShiftOnly holds, so Tab is split between indent with no
            // modifiers and outdent with Shift alone; Tab with platform control matches neither.
            // The arrow alternative mirrors indent's, using the left arrow.
            if(event.metaKeys().isShiftOnly() && event.getKeyCode()==9  ||
                    event.metaKeys().isAlt() && event.metaKeys().isShift() && event.getKeyCode()==37 ) { // shift + tab and alt+shift + left arrow
                return true;
            }
            return false;
        }
        
        @Override
        public String getLabel(UiContext context) {
            return context.localization().getString("richtext.toolbar.outdent.shortcut");
        }
    };
    
    Shortcut insertLink = new Shortcut() {
        
        @Override
        public boolean is(@NotNull SharedEvent event) {
            // Matched under isPlatformCtrlOnly, like the inline formatting shortcuts.
            if(event.metaKeys().isPlatformCtrlOnly() && event.getKeyCode()==75) {
                return true;
            }
            return false;
        }
        
        @Override
        public String getLabel(UiContext context) {
            return context.localization().getString("richtext.toolbar.insertLink.shortcut", new String[]{context.localization().getPlatformCtrlLabel()});
        }
    };
    
    Shortcut addComment = new Shortcut() {
        
        @Override
        public boolean is(@NotNull SharedEvent event) {
            // Shift and platform control are required but Alt is not tested, so Alt held as well
            // still matches.
            if(event.metaKeys().isShift() && event.metaKeys().isPlatformCtrl() && event.getKeyCode()==77) {
                return true;
            }
            return false;
        }
        
        @Override
        public String getLabel(UiContext context) {
            return context.localization().getString("richtext.toolbar.addComment.shortcut", new String[]{context.localization().getPlatformCtrlLabel()});
        }
    };
    
    Shortcut findReplace = new Shortcut() {
        
        @Override
        public boolean is(@NotNull SharedEvent event) {
            // Code 72 for find and replace, kept apart from find's code 70 under the same modifier
            // rule.
            if(event.metaKeys().isPlatformCtrlOnly() && event.getKeyCode()==72) {
                return true;
            }
            return false;
        }
        
        @Override
        public String getLabel(UiContext context) {
            return context.localization().getString("richtext.toolbar.operations.findAndReplace.shortcut", new String[]{context.localization().getPlatformCtrlLabel()});
        }
    };
    
    Shortcut find = new Shortcut() {
        
        @Override
        public boolean is(@NotNull SharedEvent event) {
            // Code 70 under isPlatformCtrlOnly.
            if(event.metaKeys().isPlatformCtrlOnly() && event.getKeyCode()==70) {
                return true;
            }
            return false;
        }
        
        @Override
        public String getLabel(UiContext context) {
            return context.localization().getString("richtext.toolbar.operations.find.shortcut", new String[]{context.localization().getPlatformCtrlLabel()});
        }
    };
    
    Shortcut copyRows = new Shortcut() {
        
        @Override
        public boolean is(@NotNull SharedEvent event) { 
            // Uses Alt alone on code 67, the key that copy uses with platform control. Its label
            // key ends in label and takes no argument.
            if(event.metaKeys().isAltOnly() && event.getKeyCode()==67) { // alt + C
                return true;
            }
            return false;
        }
        
        @Override
        public String getLabel(UiContext context) {
            return context.localization().getString("richtext.toolbar.table.copyrows.shortcut.label");
        }
    };
    
    Shortcut pasteRows = new Shortcut() {
        
        @Override
        public boolean is(@NotNull SharedEvent event) { 
            // Alt alone on code 86, the key that clipboardKey accepts under platform control.
            if(event.metaKeys().isAltOnly() && event.getKeyCode()==86) { // alt + V
                return true;
            }
            return false;
        }
        
        @Override
        public String getLabel(UiContext context) {
            return context.localization().getString("richtext.toolbar.table.pasterows.shortcut.label");
        }
    };
    
    Shortcut cutRows = new Shortcut() {
        
        @Override
        public boolean is(@NotNull SharedEvent event) { 
            // Alt alone on code 88, completing the three row clipboard shortcuts.
            if(event.metaKeys().isAltOnly() && event.getKeyCode()==88) { // alt + X
                return true;
            }
            return false;
        }
        
        @Override
        public String getLabel(UiContext context) {
            return context.localization().getString("richtext.toolbar.table.cutrows.shortcut.label");
        }
    };
    
    Shortcut print = new Shortcut() {
        
        @Override
        public boolean is(@NotNull SharedEvent event) {
            // Code 80 under isPlatformCtrlOnly.
            if(event.metaKeys().isPlatformCtrlOnly() && event.getKeyCode()==80) {
                return true;
            }
            return false;
        }
        
        @Override
        public String getLabel(UiContext context) {
            return context.localization().getString("richtext.toolbar.operations.print.shortcut", new String[]{context.localization().getPlatformCtrlLabel()});
        }
    };
    
    Shortcut save = new Shortcut() {
        
        @Override
        public boolean is(@NotNull SharedEvent event) {
            // Code 83 under isPlatformCtrlOnly.
            if(event.metaKeys().isPlatformCtrlOnly() && event.getKeyCode()==83) {
                return true;
            }
            return false;
        }
        
        @Override
        public String getLabel(UiContext context) {
            return context.localization().getString("richtext.toolbar.save.shortcut", new String[]{context.localization().getPlatformCtrlLabel()});
        }
    };
    
    Shortcut font1 = new Shortcut() {
        
        @Override
        public boolean is(@NotNull SharedEvent event) {
            // Alt and Shift with code 49; platform control is not tested, so this also matches
            // when the heading 1 test fails only because Alt is down. Codes 49 to 57 map in order
            // onto font1 to font9.
            if(event.metaKeys().isAlt() && event.metaKeys().isShift() && event.getKeyCode()==49) {
                return true;
            }
            return false;
        }
        
        @Override
        public String getLabel(UiContext context) {
            // All nine font shortcuts return this same key with no argument, so their labels are
            // identical and do not show which number was pressed.
            return context.localization().getString("richtext.toolbar.font.shortcut");
        }
    };
    
    Shortcut font2 = new Shortcut() {
        
        @Override
        public boolean is(@NotNull SharedEvent event) {
            // Code 50, the next step of the font sequence.
            if(event.metaKeys().isAlt() && event.metaKeys().isShift() && event.getKeyCode()==50) {
                return true;
            }
            return false;
        }
        
        @Override
        public String getLabel(UiContext context) {
            return context.localization().getString("richtext.toolbar.font.shortcut");
        }
    };
    /**
     * Code 51, under the same Alt and Shift test with platform control not checked.
     */
    Shortcut font3 = new Shortcut() {
        
        @Override
        public boolean is(@NotNull SharedEvent event) {
            if(event.metaKeys().isAlt() && event.metaKeys().isShift() && event.getKeyCode()==51) {
                return true;
            }
            return false;
        }
        
        @Override
        public String getLabel(UiContext context) {
            return context.localization().getString("richtext.toolbar.font.shortcut");
        }
    };
    Shortcut font4 = new Shortcut() {
        
        @Override
        public boolean is(@NotNull SharedEvent event) {
            // Code 52 under the same rule.
            if(event.metaKeys().isAlt() && event.metaKeys().isShift() && event.getKeyCode()==52) {
                return true;
            }
            return false;
        }
        
        @Override
        public String getLabel(UiContext context) {
            return context.localization().getString("richtext.toolbar.font.shortcut");
        }
    };
    /**
     * Code 53 under the same rule.
     */
    Shortcut font5 = new Shortcut() {
        
        @Override
        public boolean is(@NotNull SharedEvent event) {
            if(event.metaKeys().isAlt() && event.metaKeys().isShift() && event.getKeyCode()==53) {
                return true;
            }
            return false;
        }
        
        @Override
        public String getLabel(UiContext context) {
            return context.localization().getString("richtext.toolbar.font.shortcut");
        }
    };
    Shortcut font6 = new Shortcut() {
        
        @Override
        public boolean is(@NotNull SharedEvent event) {
            // Code 54 under the same rule.
            if(event.metaKeys().isAlt() && event.metaKeys().isShift() && event.getKeyCode()==54) {
                return true;
            }
            return false;
        }
        
        @Override
        public String getLabel(UiContext context) {
            return context.localization().getString("richtext.toolbar.font.shortcut");
        }
    };
    /**
     * Code 55, the key that orderedList uses with platform control and Alt up.
     */
    Shortcut font7 = new Shortcut() {
        
        @Override
        public boolean is(@NotNull SharedEvent event) {
            if(event.metaKeys().isAlt() && event.metaKeys().isShift() && event.getKeyCode()==55) {
                return true;
            }
            return false;
        }
        
        @Override
        public String getLabel(UiContext context) {
            return context.localization().getString("richtext.toolbar.font.shortcut");
        }
    };
    Shortcut font8 = new Shortcut() {
        
        @Override
        public boolean is(@NotNull SharedEvent event) {
            // Code 56, the key that unorderedList uses with platform control and Alt up.
            if(event.metaKeys().isAlt() && event.metaKeys().isShift() && event.getKeyCode()==56) {
                return true;
            }
            return false;
        }
        
        @Override
        public String getLabel(UiContext context) {
            return context.localization().getString("richtext.toolbar.font.shortcut");
        }
    };
    /**
     * Code 57 ends the sequence; styleNormal's second alternative uses the same key only with Alt
     * up.
     */
    Shortcut font9 = new Shortcut() {
        
        @Override
        public boolean is(@NotNull SharedEvent event) {
            if(event.metaKeys().isAlt() && event.metaKeys().isShift() && event.getKeyCode()==57) {
                return true;
            }
            return false;
        }
        
        @Override
        public String getLabel(UiContext context) {
            return context.localization().getString("richtext.toolbar.font.shortcut");
        }
    };

}
