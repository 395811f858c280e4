/*
 * Appends new key/value pairs to an existing properties file without rewriting what is already
 * there. open must come first: it sets the file and resets the cached properties, the pending
 * additions and the dirty flag. Before open, addProperty fails in getProperties with
 * IllegalStateException. create only makes an empty file and does not open it.
 */
package com.cydevia.alm.install;

import com.cydevia.alm.install.utils.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;
import java.util.Properties;

public class PropertiesEditor implements IEditor
{
	private File file;
	private Properties props = null;
	/**
	 * Pairs queued since the last open or save. It is null until open creates it.
	 */
	private Properties addedProps = null;
	private boolean dirty = false;

	@Override
	public void create(File file) throws Exception
	{
		if (file.exists())
		{
			throw new IllegalArgumentException("file already exists");
		}

		file.createNewFile();
	}

	private Properties getProperties() throws IOException
	{
		if (file == null)
		{
			throw new IllegalStateException("file not opened");
		}

		if (props == null)
		{
			// Loaded on first use and kept until the next open, so later checks use this snapshot.
			props = Utils.loadProperties(file);
		}

		return props;
	}

	private void setDirty()
	{
		if (file == null)
		{
			throw new IllegalStateException("file not opened");
		}

		dirty = true;
	}

	public void addProperty(String name, String value) throws Exception
	{
		// Only keys already in the file are checked. A name queued twice keeps its later value,
		// because setProperty replaces it.
		if (!getProperties().containsKey(name))
		{
			addedProps.setProperty(name, value);
			setDirty();
		}
	}

	@Override
	public void open(File file) throws Exception
	{
		if (!file.isFile())
		{
			throw new IllegalArgumentException("file does not exist: " + file.getAbsolutePath());
		}

		this.file = file;
		this.props = null;
		this.addedProps = new Properties();
		this.dirty = false;
	}

	@Override
	public boolean save() throws Exception
	{
		if (file == null)
		{
			throw new IllegalStateException("file not opened");
		}

		if (dirty)
		{
			// Opens in append mode and writes a leading newline, so the first added pair does not
			// join an unterminated last line. Only backslashes in values are escaped for Properties loading.
			BufferedWriter writer = new BufferedWriter(new FileWriter(file, true));
			try
			{
				writer.newLine();
				// Keys come out in the key set's hash order, not in the order addProperty was
				// called.
				for (Iterator<?> iter = addedProps.keySet().iterator(); iter.hasNext();) {
					String key = (String)iter.next();
					String value = addedProps.getProperty(key);
					writer.write(key + "=" + value.replace("\\", "\\\\"));
					writer.newLine();
				}
			}
			finally
			{
				writer.close();
			}

			// Cleared afterwards, so a second save with nothing new returns false and writes
			// nothing.
			dirty = false;
			addedProps.clear();

			return true;
		}
		else
		{
			return false;
		}
	}

}
