package com.ibm.tspaces.server.tsmmdb;

import com.ibm.tspaces.lock.LMAbortedException;

import java.io.Serializable;
import java.util.Vector;

/**
 * Interface from the query package to the TSMMDB class.
 */
public interface TSQuery extends Serializable {

	/**
	 * Must be called before apply() or size(). Implementations throw "Query not configured" when
	 * it has not been.
	 */
	public void config( TSMMDB db_, String clientID_, int lockMode_) throws TSMMDBException;
	
	/**
	 * This is an estimate used for weighing queries, not an exact count. It must not be negative.
	 */
	public int size() throws TSMMDBException;

	/**
	 * Applies the query. This interface is very dependent on the
	 * underlying representation of the tuples resident within the SuperTuple.
	 *  
	 * @return A  vector of ResultTuples which satisfy the query. 
	 */
	public Vector apply() throws TSMMDBException, LMAbortedException;		
	
	
	/**
	 * Evaluates whether the supplied tuple <m>rt_</m> satisfies the query
	 * 
	 * @param  rt_ result tuple
	 * @return true if the query is satisfied, false otherwise.
	 */
	public boolean satisfiedBy( ResultTuple rt_) throws TSMMDBException;

	
	
}
