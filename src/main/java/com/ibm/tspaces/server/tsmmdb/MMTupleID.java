/*
 * Names a tuple slot by partition number and offset; equals and hashCode both use the two values,
 * so it can serve as a Hashtable key.
 */
package com.ibm.tspaces.server.tsmmdb;

import java.io.Serializable;

/**
 * The storage location of a tuple: partition number and slot offset within it.
 */
public class MMTupleID implements Serializable {
  int _partitionNumber;
  int _offset;

  public MMTupleID() {
  }

  MMTupleID(int partitionNumber, int offset) {
    _partitionNumber = partitionNumber;
    _offset = offset;
  }

  public boolean equals(Object o) {
    return (o instanceof MMTupleID) && ((MMTupleID) o)._partitionNumber == _partitionNumber
        && ((MMTupleID) o)._offset == _offset;
  }

  public int hashCode() {
    // Partition 2, offset 5 hashes to 2*4096+5 = 8197, and this value is distinct for each offset
    // below _SIZE.
    return _partitionNumber * Partition._SIZE + _offset;
  }

  public String toString() {
    return _partitionNumber + "/" + _offset;
  }
}
