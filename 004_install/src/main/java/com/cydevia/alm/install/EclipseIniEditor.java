/*
 * Edits an Eclipse launcher ini file through the inherited line list; each method marks it dirty
 * only after adding a line.
 */
package com.cydevia.alm.install;

public class EclipseIniEditor extends AbstractTextEditor {
    
    public void setFirstLine(String line) {
        if (!lines.isEmpty()) {
            String oldLine = lines.get(0);
            if (line.equals(oldLine)) {
                return; // no change needed
            }
        }
        // Inserts above the old first line rather than replacing it.
        lines.add(0, line);
        setDirty();
    }
    
    public void addJavaProperty(String name, String value) {
        String prefix = "-D" + name + "=";
        boolean vmargs = false;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            if ("-vmargs".equals(line)) {
                vmargs = true;
            } else if (vmargs && line.startsWith(prefix)) {
                return; // already in, leave untouched
            }
        }
        lines.add(prefix + value);
        setDirty();
    }
}
