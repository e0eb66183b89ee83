package com.ibm.tspaces.ac;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The users of the server with their passwords and groups, read from a properties file:
 * <pre>
 *   user.NAME=PASSWORD
 *   group.GROUP=NAME,NAME,...
 *   admin=NAME                        (the administrator, default sysadmin)
 *   create=NAME-OR-GROUP,...          (who may create spaces, default AllUsers)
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

    /** The principal of a user with its groups; null for a user who is not configured. */
    public Principal getPrincipal(String user) {
        if (user == null || (_hasUsers && _props.getProperty("user." + user) == null)) {
            return null;
        }
        Vector groups = new Vector();
        for (Enumeration e = _props.propertyNames(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            if (key.startsWith("group.") && list(_props.getProperty(key)).contains(user)) {
                groups.addElement(key.substring(6));
            }
        }
        String[] g = new String[groups.size()];
        groups.copyInto(g);
        return AclFactory.createPrincipal(user, g);
    }

    public String getAdminUser() {
        return _props.getProperty("admin", "sysadmin");
    }

    /** The users and groups that may create spaces. */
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
