/*
 * Represents a file or directory as a job resource. Two resources conflict when they are the same
 * canonical file or one lies inside the other, so work on a directory overlaps with work on
 * anything beneath it. Resources of other types never conflict with it.
 */
package com.cydevia.alm.builder.internal;

import com.cydevia.platform.jobs.IJobResource;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

public class FileJobResource
    implements IJobResource, Serializable
{
    private static final long serialVersionUID = 1L;

    private final File file;

    public FileJobResource(File file)
        throws IOException
    {
        if (file == null)
        {
            throw new IllegalArgumentException("file is null");
        }
        // The canonical form makes different spellings of one path compare equal, such as
        // "work/./a" and "work/a"; resolving it may throw IOException.
        this.file = file.getCanonicalFile();
    }
    
    public boolean isConflicting(IJobResource resource)
    {
        if (resource instanceof FileJobResource)
        {
            FileJobResource other = (FileJobResource)resource;
            if (this.file.equals(other.file))
            {
                return true;
            }
            if (isParentFile(this.file, other.file))
            {
                return true;
            }
            if (isParentFile(other.file, this.file))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks up the child's parents. For /w and /w/a/b, the parent /w/a is not /w, so it recurses
     * with /w/a, whose parent matches. Reaching the root returns false.
     */
    private static boolean isParentFile(File parent, File child)
    {
        if (parent == null)
        {
            throw new IllegalArgumentException("parent is null");
        }
        if (child == null)
        {
            throw new IllegalArgumentException("child is null");
        }
        
        File childParent = child.getParentFile();
        if (childParent == null)
        {
            return false;
        }
        if (parent.equals(childParent))
        {
            return true;
        }
        return isParentFile(parent, childParent);
    }

    public File getFile()
    {
        return file;
    }
    
    @Override
    public String toString()
    {
        return new StringBuilder("FileJobResource[").append(this.file.toString()).append("]").toString();
    }
}
