package com.ibm.tspaces.server.tsmmdb;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.lock.LMAbortedException;

import java.util.Enumeration;
import java.util.Vector;

    /**
     * Union of two sub-queries. Both are always applied, so both take their locks even when the
     * left side already has results.
     */
    public class TSOrQuery implements TSQuery {

	TSQuery _lhs;
	TSQuery _rhs;
	
	public TSOrQuery( TSQuery lhs_, TSQuery rhs_ ) {
		_lhs = lhs_;
		_rhs = rhs_;
	}





	/**
	 * Applies both sub-queries and returns the union of their results.
	 * 
	 * @return vector of ResultTuples.
	 */
	public Vector apply() throws TSMMDBException, LMAbortedException {
		
		// The left result vector is extended in place and returned, keeping its order, with
		// right-side extras added after it.
		Vector finalSet = _lhs.apply();
		Vector rhsResult = _rhs.apply();
		
        Debug.out( "OrQuery: finalSet="+finalSet);
		Debug.out( "OrQuery: rhsResult="+rhsResult);
		// Make sure we don't have dup
	        for ( Enumeration e = rhsResult.elements(); e.hasMoreElements() ; ) {	        	
	        	ResultTuple rt = (  ResultTuple )e.nextElement();
	        	// If the tuple already exists from lhs, ignore it.
	        	if ( QueryPlan.locateGUID( finalSet,  rt ) ) {
	        		continue ;
	        	}	        	
	        	finalSet.addElement( rt );
	        }
			
		
		return finalSet;
	}
	
	public void config( TSMMDB db_, String clientID_, int lockMode_) throws TSMMDBException {
		_lhs.config( db_, clientID_, lockMode_);
		// If the left configuration throws, the right side stays unconfigured.
		_rhs.config( db_, clientID_, lockMode_);
	}

	/**
	 * Evaluates whether the supplied tuple <m>rt_ </m> satisfies the query
	 * 
	 * @param rt_
	 *            result tuple
	 * @return true if the query is satisfied, false otherwise.
	 */
	public boolean satisfiedBy( ResultTuple rt_) throws TSMMDBException {
		// Evaluate ourselves.
		return (_lhs.satisfiedBy( rt_ ) || _rhs.satisfiedBy( rt_ ));
	}

	/**
	 * Returns an approximation of the size of this query. Weighting order is
	 * not specified.
	 * 
	 * @return an approximation of the size of this query.
	 */
	public int size() throws TSMMDBException {
		// Overlapping hits are counted twice, so this can overstate the union.
		return _lhs.size() + _rhs.size();
	}

}
