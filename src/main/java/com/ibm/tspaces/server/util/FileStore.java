package com.ibm.tspaces.server.util;

import java.io.File;
import java.io.IOException;

/**
 * A directory of files named prefix&lt;unique&gt;.type whose total size is kept below a limit.
 * A producer gets a new file with createFile(), writes it and hands it back with closeFile().
 */
public class FileStore {

  private File _dir;
  private String _prefix;
  private String _type;
  private long _maxSize;

  public FileStore(String directory, String filePrefix, String fileType, int maxSize)
      throws FileStoreException {
    _dir = new File(directory);
    _prefix = filePrefix;
    _type = fileType;
    _maxSize = maxSize;
    if (!_dir.isDirectory() && !_dir.mkdirs()) {
      throw new FileStoreException("Cannot create file store directory " + directory);
    }
  }

  /**
   * Creates a new empty file in the store, for the caller to write and then close.
   */
  public File createFile() throws FileStoreException {
    try {
      return File.createTempFile(_prefix, "." + _type, _dir);
    } catch (IOException e) {
      throw new FileStoreException("Cannot create file: " + e.getMessage());
    }
  }

  /**
   * Ends the writing of a file; a file that takes the store over its size limit is removed.
   */
  public synchronized void closeFile(File f) throws FileStoreException {
    long used = 0;
    String[] names = _dir.list();
    for (int i = 0; i < names.length; i++) {
      if (names[i].startsWith(_prefix) && names[i].endsWith(_type)) {
        used += new File(_dir, names[i]).length();
      }
    }
    if (used > _maxSize) {
      f.delete();
      throw new FileStoreException("File store full: " + f.getName());
    }
  }

  /**
   * @return the file of the store with the given name (nothing is created)
   */
  public File newFile(String name) throws FileStoreException {
    return new File(_dir, name);
  }

  public void remove(File f) {
    f.delete();
  }
}
