/*
 * Stores one object in a single file using Java serialization and reads it back; the path is the
 * repository folder joined to a cache file name. Reading and writing wrap any I/O or class-loading
 * failure in StorageException. The other methods check that the file is readable, or delete it.
 */
package com.ibm.spss.textanalytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class CacheManager
{
    private String cachePath;
    
    public CacheManager(String repository, String cacheFileName)
	{
    	cachePath = repository+File.separatorChar+cacheFileName;
	}

	public String getCachePath()
	{
		return cachePath;
	}

	public void setCachePath(String cachePath)
	{
		this.cachePath = cachePath;
	}
	public Object read()throws StorageException
	{
		Object o=null;
		ObjectInputStream ois = null;
		try
		{
			ois = new ObjectInputStream(new FileInputStream(cachePath));
			// Returns the object graph last written, and callers must cast it to the type they
			// expect.
			o = ois.readObject();
		}
		catch(ClassNotFoundException e)
		{
			throw new StorageException(e);
		}
		catch(IOException e)
		{
			throw new StorageException(e);
		}
		finally
		{
			try
			{
				// Closing in finally releases the file handle even when deserialization fails; an
				// error while closing also becomes a StorageException.
				if(ois!=null)ois.close();
			}
			catch(IOException e)
			{	throw new StorageException(e);}	
		}
		return o;
	}
	
	public boolean cacheExistsAndReadable()
	{
    	boolean bReturn;
    	File f = new File(cachePath);
		bReturn = ((f.exists() && f.canRead()) ? true: false);
		return bReturn;		
	}

	/**
	 * Deletes the cache file.
	 * 
	 * @return true if the cache file was deleted, false if not
	 */
	public boolean delete()
	{
		// An unset or empty path returns false without touching the file system.
		if(cachePath!=null && !cachePath.isEmpty())
		{
			File cacheFile = new File(cachePath);
			return cacheFile.delete();
		}
		else
		{
			return false;
		}
	}

	public void write(Object o)throws StorageException
	{
    	ObjectOutputStream oos = null;
    	try
		{
			oos = new ObjectOutputStream(new FileOutputStream(cachePath));
			oos.writeObject(o);
			oos.close();
		}
    	catch(IOException e)
		{	throw new StorageException(e);}
		finally
		{
			try
			{
				if(oos!=null)oos.close();
			}
			catch(IOException e)
			{	throw new StorageException(e);}		
		}
	}
}
