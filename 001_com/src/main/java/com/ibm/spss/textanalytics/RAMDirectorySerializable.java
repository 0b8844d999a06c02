/*
 * Keeps Lucene index files in memory as a map from file name to RAMFileSerializable and can turn
 * the whole directory into a byte array and rebuild it from one. toBytes writes a long byte total,
 * an int file count, then for each file its UTF name followed by that file's own encoding. The
 * byte-array constructor reads exactly that order back, so the two must change together. Creating,
 * deleting, renaming and looking up files all go through fileMap while holding this object's
 * monitor.
 */
package com.ibm.spss.textanalytics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.store.BaseDirectory;
import org.apache.lucene.store.IOContext;
import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.IndexOutput;
import org.apache.lucene.store.SingleInstanceLockFactory;

/**
 * In-memory Lucene directory that can be written to and restored from a byte array.
 *
 */
public class RAMDirectorySerializable extends BaseDirectory {
	
	private static final Logger log = LogManager.getLogger(RAMDirectorySerializable.class.getName());
	
	/**
	 * Keyed by Lucene file name; a file that is replaced or deleted has its directory field
	 * cleared when it leaves the map.
	 */
	HashMap<String,RAMFileSerializable> fileMap = new HashMap<String,RAMFileSerializable>(); 
	
	/**
	 * Running byte total of the files; it is reduced when a file is deleted or replaced and is
	 * used as the starting buffer size in toBytes.
	 */
	long bytesSize = 0;
	
	public RAMDirectorySerializable() {
		super(new SingleInstanceLockFactory());
	}
	
	/**
	 * Reads the layout written by toBytes; a truncated or malformed array surfaces as an
	 * IOException, which is rethrown as StorageException carrying its text.
	 */
	public RAMDirectorySerializable(byte[] bytes) throws StorageException {
		super(new SingleInstanceLockFactory());
		
		log.debug("RAMDirectorySerializable create with bytes len="+bytes.length);
		
		ByteArrayInputStream bin = new ByteArrayInputStream(bytes);
		DataInputStream din = new DataInputStream(bin);
		
		try {
			bytesSize = din.readLong();
			int count = din.readInt();
			for (int i = 0; i < count; i++) {
				String fileName = din.readUTF();
				// The file reads its own content from din, leaving the stream positioned at the
				// next file name.
				RAMFileSerializable rfile = new RAMFileSerializable(this,din);
				fileMap.put(fileName, rfile);
			}
		} catch (IOException e) {
			throw new StorageException("error in RAMDirectorySerializable(bytes)"+e);
		}
		
		log.debug("RAMDirectorySerializable create completed fileMap="+fileMap.toString());
	}

	@Override
	public void close() throws IOException {
		log.debug("RAMDirectorySerializable close"+fileMap.toString());
		// Dropping the map releases every file's data.
		fileMap = null;
	}

	@Override
	public IndexOutput createOutput(String name, IOContext context)
			throws IOException {
		
		log.debug("RAMDirectorySerializable createOutput name="+name);
		
	    ensureOpen();
	      
	    // The new file is built outside the lock; only the map swap and the size bookkeeping need
	    // to be atomic.
	    RAMFileSerializable file = new RAMFileSerializable(this);

        RAMFileSerializable existing;
		synchronized (this) {
			existing = fileMap.get(name);
			// Replacing a name subtracts the old file's size so bytesSize does not count both
			// versions.
			if (existing != null) {
				bytesSize -= existing.getBytesSize();
				existing.directory = null;
			}
			fileMap.put(name, file);
		}
	    
	    // Writes go into the file just registered under name, so readers see it as soon as it is
	    // opened.
	    return new RAMOutputStreamSerializable(file, new String("RAMFileSerializable"), name);
	}

	@Override
	public synchronized void deleteFile(String name) throws IOException {
		
		
		log.debug("RAMDirectorySerializable deleteFile name="+name);
		
		ensureOpen();

		RAMFileSerializable file = fileMap.get(name);

	    // Deleting an unknown name throws FileNotFoundException rather than doing nothing.
	    if (file != null) {
	    	fileMap.remove(name);
	    	bytesSize -= file.getBytesSize();
	    file.directory = null;
	    } else {
	      throw new FileNotFoundException(name);
	    }
	}

	@Override
	public long fileLength(String name) throws IOException {
		
		ensureOpen();

		RAMFileSerializable file = null;
		
		synchronized (this) {
			file = fileMap.get(name);
		}

	    if (file==null) {
	      throw new FileNotFoundException(name);
	    }
	    log.debug("RAMDirectorySerializable fileLength name="+name+" length="+file.getLength());
	    return file.getLength();
	}

	/**
	 * Names come out in HashMap iteration order, not sorted.
	 */
	@Override
	public synchronized String[] listAll() throws IOException {
		ensureOpen();


		
		String debug = "";
		Set<String> fileNames = fileMap.keySet();
		String result[] = new String[fileNames.size()];
		int i = 0;
		for (Iterator<String> it = fileNames.iterator(); it.hasNext();){
			result[i++] = it.next();
			debug += result[i-1]+" ";
		}
		log.debug("RAMDirectorySerializable listAll result="+debug);
		return result;
	}

	@Override
	public IndexInput openInput(String name, IOContext context)
			throws IOException {

		ensureOpen();
	    RAMFileSerializable file = null;
	    synchronized(this) {
	      file = fileMap.get(name);
	    }

	    if (file==null) {
	      throw new FileNotFoundException(name);
	    }
	    
	    log.debug("RAMDirectorySerializable listAll file="+file.toString());
	    return new RAMInputStreamSerializable(name, file);
	}

	/**
	 * Files live only in memory, so there is nothing to flush; toBytes is the way to keep their
	 * contents.
	 */
	@Override
	public void sync(Collection<String> names) throws IOException {
	    // ignore the names and do nothing
	}
	
		public byte [] toBytes() throws IOException {
		
		// bytesSize is only an initial capacity; the stream grows if the header and names need
		// more room.
		ByteArrayOutputStream bout = new ByteArrayOutputStream((int)bytesSize);
		DataOutputStream dout = new DataOutputStream(bout);
		
		dout.writeLong(bytesSize);
		dout.writeInt(fileMap.size());
		for (Map.Entry<String, RAMFileSerializable> entry: fileMap.entrySet()) {
			dout.writeUTF(entry.getKey());
			entry.getValue().toBytes(dout);
		}
			dout.flush();
			dout.close();
			
			byte [] result = bout.toByteArray();
			bout.close();
			
			// Logs the array reference, not its contents.
			log.debug("RAMDirectorySerializable toBytes result="+result);
			return result;
	}

	@Override
	public IndexOutput createTempOutput(String prefix, String suffix,
			IOContext context) throws IOException {
		// The random UUID keeps temporary names distinct, and going through createOutput registers
		// the file like any other.
		String name = "_temp_" + prefix + UUID.randomUUID() + suffix;
		log.debug("RAMDirectorySerializable createTempOutput name="+name);
	    return createOutput(name, context);
	}

	@Override
	public Set<String> getPendingDeletions() throws IOException {
		// stub for now
		return new HashSet<String>();
	}

	@Override
	public synchronized void rename(String source, String dest) throws IOException {
		
		log.debug("RAMDirectorySerializable rename "+source +"->"+dest);
		
	    ensureOpen();
	    RAMFileSerializable file = fileMap.get(source);
	    if (file == null) {
	        throw new FileNotFoundException(source);
	    }
	    // putIfAbsent refuses to overwrite: renaming "a" to "b" when "b" exists throws and leaves
	    // "a" in place.
	    if (fileMap.putIfAbsent(dest, file) != null) {
	        throw new IllegalStateException("file already exists: " + dest);
	    }
	    // Removes the source only if it still maps to the same file object that was moved.
	    if (!fileMap.remove(source, file)) {
	        throw new IllegalStateException("file was unexpectedly replaced: " +
	                                        source);
	    }
	    fileMap.remove(source);
	}
	

	@Override
	public void syncMetaData() throws IOException {
		// stub for now...
		log.debug("RAMDirectorySerializable syncMetaData");
	}
}
