/*
 * Provides a line-based file editor: open reads the whole file into the lines list, subclasses
 * change that list and call setDirty, and save rewrites the file from the list only when something
 * was marked dirty. open must come before any edit, since setDirty refuses to run without an
 * opened file. create only makes an empty file and does not open it.
 */
package com.cydevia.alm.install;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class AbstractTextEditor implements IEditor {

    private boolean dirty = false;
    private File file;
    protected List<String> lines;

    @Override
    public void create(File file) throws Exception {
        if (file.exists()) {
            throw new IllegalArgumentException("file already exists: "
                    + file.getAbsolutePath());
        }
        file.createNewFile();
    }

    @Override
    public void open(File file) throws Exception {
        this.file = file;
        this.lines = new ArrayList<String>();
        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new FileReader(file));
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
            // do not set dirty, only when modifying!
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception e) {
            }
        }
    }

    protected void setDirty() {
        if (this.file == null) {
            throw new IllegalStateException("file not opened");
        }
        this.dirty = true;
    }

    @Override
    public boolean save() throws Exception {
        // Each line is written with println, so every line ends with the platform line separator,
        // whatever separator the file used before.
        if (dirty) {
            PrintWriter writer = null;
            writer = new PrintWriter(this.file);
            try {
                for (String line : lines) {
                    writer.println(line);
                }
                // PrintWriter does not throw on write failures, so checkError is the only way such
                // a failure surfaces here.
                if (writer.checkError()) {
                    throw new IOException("could not write file: " + this.file.getAbsolutePath());
                }
            } finally {
                try {
                    writer.close();
                } catch (Exception e) {
                }
            }
            this.dirty = false;
            return true;
        }
        return false;
    }
}
