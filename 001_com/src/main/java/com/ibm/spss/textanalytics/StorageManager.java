/*
 * Defines where storage lives: a path that can be set, read and checked, plus an in-memory mode
 * flag.
 */
package com.ibm.spss.textanalytics;

public interface StorageManager {

    public void setStoragePath(String strDefaultStorage) throws StorageException;

    public String getStoragePath();

    public boolean isStoragePathValid();

    public void setStorageInMemoryMode(boolean flag);

    public boolean isStorageInMemoryMode();
}
