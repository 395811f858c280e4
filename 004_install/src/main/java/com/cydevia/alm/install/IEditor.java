package com.cydevia.alm.install;

import java.io.File;

/**
 * Implementations open an existing file, edit it in memory and write it back with save().
 */
public interface IEditor {
    
    public void open(File file) throws Exception;
    
    /**
     * Fails if the file already exists.
     */
    public void create(File file) throws Exception;
    
    /** @return true if the file was modified */
    public boolean save() throws Exception;

}
