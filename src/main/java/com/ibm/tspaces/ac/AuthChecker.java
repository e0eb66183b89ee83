package com.ibm.tspaces.ac;

import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.TupleSpaceServerException;

import java.io.ObjectInputStream;

/**
 * Authenticates one client. On a socket the client first sends one object, a Tuple
 * (String user, String password); either value may be null. With no users configured every
 * user is accepted. One instance serves one login: getUser() returns the user of the last
 * authenticate call.
 */
public class AuthChecker {

    private static final String ANONYMOUS = "anonymous";

    private TsAclDBase _db;
    private String _user = ANONYMOUS;

    public AuthChecker(TsAclDBase db) {
        _db = db;
    }

    public boolean authenticate(ObjectInputStream in) throws TupleSpaceServerException {
        String user = null;
        String password = null;
        try {
            SuperTuple cred = (SuperTuple) in.readObject();
            user = (String) cred.getField(0).getValue();
            password = (String) cred.getField(1).getValue();
        } catch (Exception e) {
            throw new TupleSpaceServerException("Authentication", e.toString());
        }
        return authenticate(user, password);
    }

    public boolean authenticate(String user, String password) {
        _user = (user == null) ? ANONYMOUS : user;
        return _db.checkPassword(user, password);
    }

    public String getUser() {
        return _user;
    }
}
