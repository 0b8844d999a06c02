package com.ibm.spss.textanalytics;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.apache.lucene.store.RAMFile;

/**
 * One file of a RAMDirectorySerializable: a Lucene RAMFile that counts its buffers in the directory's size and that
 * is serialized as its length followed by its bytes.
 */
public class RAMFileSerializable extends RAMFile {

	/** buffer size of Lucene's RAMOutputStream, which RAMInputStream relies on */
	private static final int BUFFER_SIZE = 1024;

	RAMDirectorySerializable directory;

	public RAMFileSerializable(RAMDirectorySerializable directory) {
		this.directory = directory;
	}

	public RAMFileSerializable(RAMDirectorySerializable directory, DataInputStream in) throws IOException {
		long length = in.readLong();
		for (long done = 0; done < length; done += BUFFER_SIZE) {
			in.readFully(addBuffer(BUFFER_SIZE), 0, (int) Math.min(BUFFER_SIZE, length - done));
		}
		setLength(length);
		// set last: the directory has read its size from the stream
		this.directory = directory;
	}

	@Override
	protected byte[] newBuffer(int size) {
		RAMDirectorySerializable dir = directory;
		if (dir != null) {
			synchronized (dir) {
				dir.bytesSize += size;
			}
		}
		return super.newBuffer(size);
	}

	public long getBytesSize() {
		return ramBytesUsed();
	}

	public void toBytes(DataOutputStream out) throws IOException {
		long length = getLength();
		out.writeLong(length);
		for (int i = 0; length > 0; i++, length -= BUFFER_SIZE) {
			out.write(getBuffer(i), 0, (int) Math.min(BUFFER_SIZE, length));
		}
	}
}
