package com.ibm.tspaces.ac;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The users of the server with their passwords, read from a properties file:
 * <pre>
 *   user.NAME=PASSWORD
 *   admin=NAME                        (the administrator, default sysadmin)
 *   create=NAME,...                   (who may create spaces, default AllUsers)
 * </pre>
 * With no file (or no users) every user is accepted. An entry for AllUsers applies to everyone.
 */
public class TsAclDBase {

    public static final String ALL_USERS = "AllUsers";

    private Properties _props = new Properties();
    private boolean _hasUsers = false;

    public TsAclDBase(String configFile) throws IOException {
        if (configFile != null) {
            FileInputStream in = new FileInputStream(configFile);
            try {
                _props.load(in);
            } finally {
                in.close();
            }
        }
        for (Enumeration e = _props.propertyNames(); e.hasMoreElements();) {
            if (((String) e.nextElement()).startsWith("user.")) {
                _hasUsers = true;
            }
        }
    }

    public boolean checkPassword(String user, String password) {
        if (!_hasUsers) {
            return true;
        }
        String pw = (user == null) ? null : _props.getProperty("user." + user);
        return pw != null && pw.equals(password);
    }

    /** The principal of a user; null for a user who is not configured. */
    public Principal getPrincipal(String user) {
        if (user == null || (_hasUsers && _props.getProperty("user." + user) == null)) {
            return null;
        }
        return AclFactory.createPrincipal(user);
    }

    public String getAdminUser() {
        return _props.getProperty("admin", "sysadmin");
    }

    /** The users that may create spaces. */
    public Vector getCreators() {
        return list(_props.getProperty("create", ALL_USERS));
    }

    private static Vector list(String s) {
        Vector v = new Vector();
        StringTokenizer st = new StringTokenizer(s, ", ");
        while (st.hasMoreTokens()) {
            v.addElement(st.nextToken());
        }
        return v;
    }
}
