/*
 * Adds write operations to a local file-backed repository. Every mutation holds lockFile and then
 * reports what changed to listeners as ChangedResource records, carrying the location, creation,
 * deletion and folder flags, the time and the size. writeFile and makeFolder first create any
 * missing ancestor folders and report them outermost first, before the target itself. Deletion
 * recurses depth-first and fires one event per removed entry. copyFromLocalFile recurses through
 * makeFolder and writeFile, while moveFromLocalFile renames a whole tree and then reports it as
 * created in one batch.
 */
package com.cydevia.alm.builder.internal;

import com.cydevia.alm.builder.IWatchableRepositoryListener;
import com.cydevia.alm.builder.IWritableRepository;
import com.cydevia.core.util.FileHelper;
import com.cydevia.subterra.base.location.ILocation;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ListIterator;

public class LocalRWRepository extends LocalReadableRepository implements IWritableRepository
{
	public LocalRWRepository(final File rootDir)
	{
		super(rootDir);
	}

	public LocalRWRepository(final String rootDirStr)
	{
		super(rootDirStr);
	}

	/** @see com.cydevia.alm.builder.IWritableRepository#writeFile(com.cydevia.subterra.base.location.ILocation, java.io.InputStream) */
	public void writeFile(final ILocation location, final InputStream data) throws IOException
	{
		lockFile.lock();
		try
		{
			if (data == null)
			{
				throw new IllegalArgumentException("data is null");
			}
			// An existing folder cannot be overwritten with file content.
			if (this.isFolder(location))
			{
				throw new IOException("Location " + this.locationToString(location) + " is folder");
			}

			File f = getFileForLocation(location);
			// Computed before the parents and the file are created, so the event tells a new file
			// from an overwrite.
			boolean creation = !f.exists();
			Collection changedResources = this.createNonExistentParentFolders(location, f);
			try
			{
				FileHelper.copyStreamToFile(data, f);
			}
			catch (IOException e)
			{
				throw (IOException) new IOException("Unable to write to location " + this.locationToString(location) + " (local file is " + f + ")").initCause(e);
			}
			// The file's own event goes after its parent-folder events, so listeners see folders
			// before their contents.
			changedResources.add(new ChangedResource(location, creation, false, false, f.lastModified(), f.length()));
			this.fireResourceChanges(changedResources);
		}
		finally
		{
			lockFile.unlock();
		}
	}

	/**
	 * Walks the location and its File upward in step, collecting every ancestor whose directory is
	 * missing. Each one is inserted at index 0 so the outermost comes first. Writing /a/b/c.txt
	 * when neither a nor b exists yields [/a, /a/b]. This method is entered with lockFile already
	 * held by its callers and locks it again.
	 */
	private Collection createNonExistentParentFolders(ILocation location, File f) throws IOException
	{
		lockFile.lock();
		try
		{
			List ret = new ArrayList();
			location = location.getParentLocation();
			f = f.getParentFile();
			File folder = f;
			while (location != null)
			{
				if (!f.exists())
				{
					ret.add(0, location);
				}
				location = location.getParentLocation();
				f = f.getParentFile();
			}

			// A single mkdirs on the direct parent creates all the missing ancestors at once.
			if (!folder.exists())
			{
				FileHelper.mkdirs(folder);
			}
			for (ListIterator iter = ret.listIterator(); iter.hasNext();)
			{
				ILocation retLoc = (ILocation) iter.next();
				File retFile = getFileForLocation(retLoc);
				// Replaces each ILocation in place with a folder-creation record, so the returned
				// list holds only ChangedResource entries.
				iter.set(new ChangedResource(retLoc, true, false, true, retFile.lastModified(), 0));
			}
			return ret;
		}
		finally
		{
			lockFile.unlock();
		}
	}

	/** @see com.cydevia.alm.builder.IWritableRepository#makeFolder(com.cydevia.subterra.base.location.ILocation) */
	public void makeFolder(final ILocation location) throws IOException
	{
		lockFile.lock();
		try
		{
			File folder = getFileForLocation(location);
			// An existing directory produces no change events.
			if (folder.isDirectory())
			{
				return;
			}
			Collection changedResources = this.createNonExistentParentFolders(location, folder);
			if (!folder.mkdirs() && !folder.isDirectory()) // mkdirs() also returns false when the folder already exists
			{
				throw new IOException("Unable to create folder " + this.locationToString(location) + " (local directory is " + folder + ")");
			}
			changedResources.add(new ChangedResource(location, true, false, true, folder.lastModified(), 0));
			this.fireResourceChanges(changedResources);
		}
		finally
		{
			lockFile.unlock();
		}
	}

	/** @see com.cydevia.alm.builder.IWritableRepository#removeLocation(com.cydevia.subterra.base.location.ILocation) */
	public void removeLocation(final ILocation location) throws IOException
	{
		lockFile.lock();
		try
		{
			File f = getFileForLocation(location);
			// A location that does not exist is ignored without an error or an event.
			this.deleteFileWithNotification(location, f);
		}
		finally
		{
			lockFile.unlock();
		}
	}

	/**
	 * Children are deleted and reported before their folder. If listFiles returns null, the method
	 * returns without deleting or reporting the folder.
	 */
	private void deleteFileWithNotification(final ILocation location, final File f) throws IOException
	{
		lockFile.lock();
		try
		{
			if (!f.exists())
			{
				return;
			}
			boolean folder = false;
			if (f.isDirectory())
			{
				folder = true;
				File[] files = f.listFiles();
				if (files == null)
				{
					return;
				}
				for (File subFile : files)
				{
					this.deleteFileWithNotification(location.append(subFile.getName()), subFile);
				}
			}
			if (!f.delete())
			{
				throw new IOException("Unable to remove location " + this.locationToString(location) + " (local file is " + f + ")");
			}
			// Each removed entry fires its own event rather than joining a batch.
			this.fireResourceChange(new ChangedResource(location, false, true, folder, 0, 0));
		}
		finally
		{
			lockFile.unlock();
		}
	}

	/** @see com.cydevia.alm.builder.IWritableRepository#copyFromLocalFile(java.io.File, com.cydevia.subterra.base.location.ILocation) */
	public void copyFromLocalFile(final File file, final ILocation location) throws IOException
	{
		lockFile.lock();
		try
		{
			if (file == null)
			{
				throw new IllegalArgumentException("file is null");
			}
			if (!file.exists())
			{
				throw new IllegalArgumentException("file " + file + " does not exist");
			}

			// Folders are recreated through makeFolder and filled recursively, while files go
			// through writeFile, so every step fires its own events.
			if (file.isDirectory())
			{
				this.makeFolder(location);
				File[] contents = file.listFiles();
				if (contents != null)
				{
					for (File subFile : contents)
					{
						this.copyFromLocalFile(subFile, location.append(subFile.getName()));
					}
				}
			}
			else
			{
				InputStream is = new FileInputStream(file);
				try
				{
					this.writeFile(location, is);
				}
				finally
				{
					is.close();
				}
			}

			// Runs after the contents are written, because writing children would otherwise leave
			// the folder's modification time different from the source's.
			File destFile = this.getFileForLocation(location);
			destFile.setLastModified(file.lastModified());
		}
		finally
		{
			lockFile.unlock();
		}
	}

	/** @see com.cydevia.alm.builder.IWritableRepository#moveFromLocalFile(java.io.File, com.cydevia.subterra.base.location.ILocation) */
	public void moveFromLocalFile(final File file, final ILocation location) throws IOException
	{
		lockFile.lock();
		try
		{
			if (file == null)
			{
				throw new IllegalArgumentException("file is null");
			}
			if (!file.exists())
			{
				throw new IllegalArgumentException("file " + file + " does not exist");
			}
			// When the target is missing, makeFolder creates its parents and the target itself.
			// FileHelper.delete then clears the target so the rename has a free name.
			File destFile = this.getFileForLocation(location);
			if (destFile.exists())
			{
				// A file cannot replace a folder or the reverse. A same-kind target is deleted and
				// replaced.
				if (file.isDirectory() != destFile.isDirectory())
				{
					throw new IOException("Unable to move file to folder or folder to file: " + file + " to " + this.locationToString(location) + " (local file is " + destFile + ")");
				}
			}
			else
			{
				this.makeFolder(location);
			}

			FileHelper.delete(destFile);
			try
			{
				FileHelper.rename(file, destFile);
			}
			catch (Exception e)
			{
				throw new IOException("Unable to move " + file + " to " + this.locationToString(location) + " (local file is " + destFile + ")", e);
			}
			// Reports the moved location and, for a folder, every sub-location from a recursive
			// listFolder, all in one batch.
			this.notifyCreation(location);
		}
		finally
		{
			lockFile.unlock();
		}
	}

	/**
	 * Does not lock on its own; moveFromLocalFile calls it with lockFile held.
	 */
	private void notifyCreation(final ILocation location) throws IOException
	{
		List<IWatchableRepositoryListener.IChangedResource> resources = new ArrayList<IWatchableRepositoryListener.IChangedResource>();
		resources.add(this.getChangedResourceForCreation(location));
		if (this.isFolder(location))
		{
			List<ILocation> sublocs = this.listFolder(location, true);
			for (ILocation subloc : sublocs)
			{
				resources.add(this.getChangedResourceForCreation(subloc));
			}
		}
		this.fireResourceChanges(resources);
	}

	/**
	 * The folder flag, time and size are read from disk at the moment the event is built.
	 */
	private IWatchableRepositoryListener.IChangedResource getChangedResourceForCreation(final ILocation location)
	{
		lockFile.lock();
		try
		{
			File f = this.getFileForLocation(location);
			return new ChangedResource(location, true, false, f.isDirectory(), f.lastModified(), f.length());
		}
		finally
		{
			lockFile.unlock();
		}
	}
}
