/*
 * Represents one tuple space on the server. It owns the space's storage (a TSDB built from a
 * ConfigTuple), a chain of TSFactory objects that picks a TSHandler for each command, and a cached
 * ACL. Requests enter through command, which takes a handler from the head of the factory chain.
 * Unless the caller is the system user, it then checks permissions against the ACL tuple kept on
 * the admin space, and finally calls the handler directly. Each space is registered as a tuple on
 * the Galaxy space whose field 3 holds the TS object itself. makeTS writes that entry, plus an ACL
 * tuple on admin and a ConfigTuple on Galaxy, all under the caller's transaction, and getSpaces
 * and getTS read TS objects back out of those Galaxy tuples.
 */
package com.ibm.tspaces.server;

import com.ibm.tspaces.ConfigTuple;
import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.TSResponse;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.ac.AclFactory;
import com.ibm.tspaces.ac.TsAcl;
import com.ibm.tspaces.lock.LMAbortedException;
import com.ibm.tspaces.server.handler.AccessAttribute;
import com.ibm.tspaces.server.handler.TSFactory;
import com.ibm.tspaces.server.handler.TSFactoryException;
import com.ibm.tspaces.server.handler.TSHGalaxy;
import com.ibm.tspaces.server.handler.TSHandler;

import java.io.Serializable;
import java.security.Principal;
import java.security.acl.Acl;
import java.security.acl.AclEntry;
import java.security.acl.NotOwnerException;
import java.security.acl.Permission;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class TS implements Serializable {

    /**
     * User name that command lets through without any permission check; every internal call this
     * class makes to Galaxy and admin passes it.
     */
    public final static String _SYSTEM_USER = "SuperUser";

    static final long serialVersionUID = 9160211268982371360L;

    /**
     * Every field is transient, so none of this state travels when a TS is serialized.
     */
    private transient String _tsName = null;
    private transient boolean _isPersistent = true;
    private transient String description = "General Purpose";
    private transient TSDB _tsDB;
    private transient String _dbType;
    private transient TSFactory _tsFactory;
    private transient TSServer _tsServer;
    private transient boolean logging = false;
    private transient Acl _Acl = null;
    /**
     * Server update count seen when _Acl was last loaded; checkAccessPermissions reloads the ACL
     * whenever the server's count differs from it.
     */
    private transient int _updateCount = -1;

    public TSServer tsServer() {
        return _tsServer;
    }

    /**
     * Builds a fresh space. Persistence defaults to true unless the ConfigTuple's Persistence
     * option says otherwise, and only a persistent space gets a Checkpointer, which is passed to
     * TSDB.makeTSDB.
     */
    private TS(TSServer tsServer, String tsName, ConfigTuple ct,
            boolean startLogging) {
        Checkpointer cp = null;
        _tsServer = tsServer;
        _tsName = tsName;
        if (ct != null) {
            _isPersistent = ct.getOptionBoolean("Persistence",
                    _isPersistent);
        }

        if (_isPersistent) {
            cp = new Checkpointer(tsName);
        }

        // cp is still null here for a non-persistent space.
        _tsDB = TSDB.makeTSDB(tsName, cp, ct);

        // cp is non-null inside this branch because it was created under the same _isPersistent
        // test above.
        if (_isPersistent && startLogging) {
            cp.startLogging();
        }
        _tsFactory = TSDB.defaultFactory();
    }

    /**
     * Wraps an already existing TSDB, as restoreTS uses it, without creating a Checkpointer or
     * starting logging.
     */
    private TS(TSServer tsServer, String tsName, TSDB db, ConfigTuple ct) {

        _tsServer = tsServer;
        _tsName = tsName;
        _tsDB = db;

        _tsFactory = TSDB.defaultFactory();
        _isPersistent = true;
        if (ct != null) {
            _isPersistent = ct.getOptionBoolean("Persistence",
                    _isPersistent);
        }
    }

    // Get the list of TupleSpaces residing on the Galaxy
    protected static TS[] getSpaces()
            throws TupleSpaceException {

        int x;
        TS[] names;
        SuperTuple tup;
        Tuple results;

        TS root = TSServer.getRef().galaxy();

        // Scan on Galaxy returns a single Tuple whose fields each hold one matching Galaxy tuple,
        // so the array gets one slot per registered space.
        results = (Tuple) root.command("Scan",
                TSHGalaxy.galaxyTemplate(), null, null, _SYSTEM_USER);

        names = new TS[results.numberOfFields()];

        for (x = 0; x < names.length; x++) {
            tup = (Tuple) results.getField(x).getValue();
            // Field 3 of a Galaxy tuple is the TS object itself.
            names[x] = (TS) tup.getField(3).getValue();
        }

        return names;

    }

    // retrieves TS for the tsName
    public static TS getTS(TS galaxy, String tsName, String transactionID)
            throws LMAbortedException, TupleSpaceException {
        Tuple tsTuple;

        // Reads the Galaxy tuple for tsName within the given transaction; a null result means no
        // such space is registered.
        tsTuple = (Tuple) galaxy.command("Read",
                TSHGalaxy.makeGalaxyTuple(tsName), transactionID, null,
                _SYSTEM_USER);
        if (tsTuple != null) {
            return (TS) tsTuple.getField(3).getValue();
        } else {
            return null;
        }
    }

    public static TS restoreTS(TSServer tsServer, String tsName,
            TSDB tsDB, ConfigTuple ct) {
        if (tsServer == null) {
            throw new Error("tsServer is null?");
        }
        return new TS(tsServer, tsName, tsDB, ct);
    }

    /**
     * makeTS - Create a new Tuple Space with the designated configuration.
     * Return a reference to that new Tuple Space.
     * Creators run one at a time: a later one finds the Galaxy tuple of an earlier
     * one, and its Read waits on that tuple's lock until the earlier one commits.
     */
    public synchronized static TS makeTS(TSServer tsServer, String tsName,
            ConfigTuple ct, SuperTuple aclTup,
            TSResponse rsp, String transID)
            throws TupleSpaceException, LMAbortedException {

        TS aTS;
        TS galaxyTS;
        Acl aclAcl = null;

        if (tsServer == null) {
            throw new Error("tsServer == null. Unrecoverable error");
        }
        galaxyTS = tsServer.galaxy();
        if (galaxyTS == null) {
            throw new Error("tsServer.galaxy == null, Unrecoverable error");
        }

        // Check for valid TupleSpace name
        if (!TupleSpace.isValidTSName(tsName)) {
            throw new Error(
                    "The TupleSpace name must contain only alpha-numeric characters : "
                            + tsName);
        }

        // Check to see if Space exists. Return a reference if it does.
        aTS = getTS(tsServer.galaxy(), tsName, transID);
        // An existing space is returned as it is: the ConfigTuple, the ACL tuple and rsp are
        // ignored, and no create permission is checked.
        if (aTS != null) {
            if (Debug.ON) {
                Debug.out("TS.makeTS(): Access existing space " + tsName);

            }
            return aTS;
        }
        if (Debug.ON) {
            Debug.out("TS.makeTS(): Create " + tsName + ";" + ct + ";"
                    + aclTup);
        }

        Principal p = null;

        // check permissions
        if (rsp != null) {
            // The create check runs only when a response object supplies a principal; calls with a
            // null rsp skip both this check and the ACL building below.
            p = rsp.getUserPrincipal();
            TS.checkCreatePermissions(tsName, p);

        }

        // Since the TupleSpace name does not already exist, and the Tuple
        // representing it on Galaxy, attempt to create the Tuple Space.
        if (tsName.equals("Galaxy")) {
            throw new Error("calling makeTs on the galaxy space");
        }
        // Built before the Galaxy write because the Galaxy tuple stores this TS object together
        // with its DB type.
        TS newTS = new TS(tsServer, tsName, ct, true);

        // The ACL information for the new space is kept on the admin space
        TS admin = tsServer.admin();
        // write an entry for the new TS on the Galaxy TS
        galaxyTS.command("Write",
                TSHGalaxy.makeGalaxyTuple(tsName, newTS.getTSDB()
                .getDBType(), 0, newTS),
                transID, rsp, _SYSTEM_USER);

        if (rsp != null) {
            p = rsp.getUserPrincipal();

            // A caller-supplied ACL in field 0 of aclTup is used as given. Otherwise a new ACL
            // owned by p grants p read-write access and then copies in every entry of the server's
            // default ACL, each added with p as the caller.
            if (aclTup != null) {
                aclAcl = (Acl) aclTup.getField(0).getValue();
            } else {
                aclAcl = AclFactory.createAcl(tsName, p);
                Acl defaulAcl = tsServer.getDefaultAcl();
                try {
                    AclEntry me = AclFactory.createAclEntry(p,
                            AclFactory.DefaultPermissions.P_RW);
                    aclAcl.addEntry(p, me);
                    Enumeration entries = defaulAcl.entries();
                    while (entries.hasMoreElements()) {
                        aclAcl.addEntry(p,
                                (AclEntry) entries.nextElement());
                    }
                } catch (NotOwnerException noe) {
                    Debug.out(0, noe);
                    Debug
                            .out("makeTS: Exception building default ACL for "
                                    + tsName);
                }
            }
        }
        // aclAcl is null only when rsp was null, so internal creations store no ACL tuple.
        if (aclAcl != null) {
            if (Debug.ON)
                Debug.out(2, "makeTS: " + ((TsAcl) aclAcl).debug());

            // If an ACL tuple for this name already exists on admin, it is replaced by an Update
            // whose tuple pairs the old entry with the new one; otherwise a new entry is written.
            SuperTuple iAcl = admin.command("Read",
                    new Tuple("ACL", tsName, new Field(Serializable.class)),
                    transID, null, _SYSTEM_USER);
            Tuple wAcl = new Tuple("ACL", tsName,
                    (Serializable) aclAcl);
            if (iAcl == null) {
                admin.command("Write", wAcl, transID, null,
                        _SYSTEM_USER);
            } else {
                Tuple uacl = new Tuple(iAcl, wAcl);
                if (Debug.ON) {
                    Debug.out("Update ACL: " + uacl);
                }
                admin.command("Update", uacl, transID, null,
                        _SYSTEM_USER);
            }
        } else {
            if (Debug.ON) {
                Debug.out("makeTS: Cannot build ACL for " + tsName);
            }
        }
        /*
         * Put a ConfigTuple on the Galaxy, if there is one there, leave it.
         * Null is not allowed in this case
         */
        if (galaxyTS != null && ct != null) {
            // Field 2 is a typed template so the Read matches any ConfigTuple stored for this
            // name; the same tuple object is then filled with ct and written.
            SuperTuple cfgTup = new Tuple("ConfigTuple", tsName,
                    new Field(ConfigTuple.class));
            if (galaxyTS.command("Read", cfgTup,
                    transID, null, _SYSTEM_USER) == null) {
                cfgTup.getField(2).setValue(ct);
                galaxyTS.command("Write", cfgTup, transID,
                        null, _SYSTEM_USER);
                if (Debug.ON) {
                    Debug.out("makeTS: Wrote ConfigTuple for " + tsName
                            + " to Galaxy. " + ct);
                }
            }

        }

        return newTS;
    }

    /*
     * Create the Galaxy space.
     */
    public static TS makeGalaxySpace(TSServer tsServer) {

        // Galaxy is always persistent, uses the MMDB database type and turns FIFO result order
        // off, whatever the server's other settings are.
        ConfigTuple ct = new ConfigTuple();
        ct.setOption("Persistence", new Boolean(true));
        ct.setOption("TSDBTYPE", "MMDB");
        ct.setOption("ResultOrderFIFO", new Boolean(false));

        return (new TS(tsServer, "Galaxy", ct, true));

    }

    public TSDB getTSDB() {
        return _tsDB;
    }

    public String getTSName() {
        return _tsName;
    }

    /**
     * Only changes the flag; whether a Checkpointer exists was settled in the constructor.
     */
    public void setPersistence(boolean persistence_value) {
        _isPersistent = persistence_value;
    }

    public boolean getPersistence() {
        return _isPersistent;
    }

    /*
     * Return the first TSFactory on the chain.
     */
    public TSFactory getFactory() {
        return _tsFactory;
    }

    /*
     * Create a new TSFactory and put it at the top of the chain.
     */
    public final synchronized void setFactory(String TSFacName,
            byte[] bytes) throws TSFactoryException {

        // The new factory is built from its class name and bytes. It must be accepted by the
        // current head and must not have the same name as the current head.
        TSFactory factory = (TSFactory) TSFactory.instantiateClass(
                TSFacName, bytes);

        if (!_tsFactory.canAttach(factory)) {
            throw new TSFactoryException("NoFacInstall",
                    _tsFactory.getName());
        }
        if (_tsFactory.getName().equals(factory.getName())) {
            throw new TSFactoryException("AlreadyFacInstall",
                    _tsFactory.getName());
        }

        // The new factory becomes the head and links to the old chain, so it is consulted first.
        factory.setNextFactory(_tsFactory);
        _tsFactory = factory;

        // Only this overload calls updateFactoryInfo; the overload below attaches a ready factory
        // without it and without the name check.
        _tsFactory.updateFactoryInfo(0, this);

    }

    /*
     * Attach this TSFactory to existing chain.
     */
    public final synchronized void setFactory(TSFactory factory)
            throws TSFactoryException {
        if (!_tsFactory.canAttach(factory)) {
            throw new TSFactoryException("NoFacInstall",
                    _tsFactory.getName());
        }

        factory.setNextFactory(_tsFactory);
        _tsFactory = factory;
    }

    public final synchronized Tuple addHandler(String cmdName,
            String handlerName, byte[] bytes)
            throws TSFactoryException, LMAbortedException {

        return _tsFactory.addHandler(cmdName, handlerName, bytes, this);
    }

    /**
     * Returns null when no factory in the chain supplies a handler for the operation.
     */
    public final synchronized TSHandler mostBasicHandler(
            String operation, SuperTuple nakedTuple) {
        Vector handlerVector = allHandlers(operation, nakedTuple);
        // vector at zero is where the real command handler is located
        if (handlerVector.size() == 0) {
            return null;
        }

        return (TSHandler) handlerVector.elementAt(0);
    }

    public final synchronized Vector allHandlers(String operation,
            SuperTuple nakedTuple) {
        return _tsFactory.getLowerLevelHandlers(operation, nakedTuple);
    }

    /*
     * Remove this exact tuple from the Tuple Space
     */
    public void deleteExactTuple(SuperTuple aTuple)
            throws TSDBException, LMAbortedException {
        _tsDB.deleteExactTuple(null, aTuple);
    }

    public String getDescription() {
        return description;
    }

    public int getNumberOfTuples() {
        return _tsDB.getNumberOfTuples();
    }

    public String getNotes() {
        return "None";
    }

    public boolean getLogging() {
        // logging is never set to true, so this always returns false.
        return logging;
    }

    /**
     * The ACL cached by checkAccessPermissions. It stays null until a non-system command gets past
     * the Galaxy read and Create shortcuts there.
     */
    public Acl getAcl() {
        return _Acl;
    }

    /**
     * True when any name in attr is a key in ht; an empty array gives false.
     */
    private static final boolean checkAttribute(String[] attr, Hashtable ht) {
        for (int x = 0; x < attr.length; x++) {
            if (ht.get(attr[x]) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Decides in this order. A handler with no attributes lets the call through with a warning. A
     * lone Read attribute on Galaxy is allowed. A first attribute of Create is judged only by the
     * server's create ACL. Otherwise the space's ACL is consulted: first for a permission named
     * after cmd, then, failing that, for every attribute permission, each of which must hold.
     * Example: attributes Read and Write with cmd Take pass if the ACL grants Take, or if it
     * grants both Read and Write.
     */
    private synchronized void checkAccessPermissions(String cmd,
            SuperTuple t, TSResponse rsp, String user,
            TSHandler tsHandler, String transID) throws TSException,
            LMAbortedException {

        // TSCreate is looked up as TSAccess for the handler attributes
        String attrCmd = cmd;
        if (attrCmd.equals("TSCreate")) {
            attrCmd = "TSAccess";
        }

        if (Debug.ON) {
            Debug.out(2, "checkAccessPermission: " + attrCmd + " for " + user);
        }

        AccessAttribute[] attr = tsHandler.attributes(attrCmd, t);
        if (attr == null || attr.length == 0) {
            Debug
                    .out(0,
                            "*** Warning *** handler "
                                    + cmd
                                    + " does not have access attributes TS.checkPermissions");
            return;
        }
        if ((attr.length == 1) && (attr[0].attribute().equals("Read"))) {
            if (_tsName.equals("Galaxy")) {
                if (Debug.ON) {
                    Debug.out("Read to Galaxy allowed for user: " + user
                            + " cmd: " + cmd);
                }
                return;
            }
        }

        // Resolves the user name to the Principal that all the ACL checks below use.
        Principal p = _tsServer.getAclDBase().getPrincipal(user);

        if (attr[0].attribute().equals("Create")) {
            Acl a = _tsServer.getCreateAcl();
            Permission perm = AclFactory.createPermission("Create");
            if (a.checkPermission(p, perm)) {
                if (Debug.ON) {
                    Debug.out(2, "CreateOK " + user + " " + cmd);
                }
                return;
            }
            if (Debug.ON) {
                Debug.out(2, "AccessDenied " + user + " " + cmd + " "
                        + _tsName + " " + perm);
            }

            throw new TSException("AccessDenied", user, cmd,
                    _tsName, perm.toString());
        }
        // Update the tuplespace ACL we have if necessary
        if (_Acl == null || (_tsServer.getUpdateCount() != _updateCount)) {
            try {
                // Recording the count before the Read means a change made during the read gives a
                // mismatch, and so another reload, on the next check.
                _updateCount = _tsServer.getUpdateCount();
                // go to the admin space to get the ACL
                Tuple aclT = (Tuple) _tsServer.admin().command(
                        "Read",
                        new Tuple("ACL", _tsName,
                                new Field(Acl.class)),
                        transID, rsp, _SYSTEM_USER);

                if (aclT == null) {
                    // A space with no ACL tuple on admin falls back to the server's default ACL.
                    _Acl = _tsServer.getDefaultAcl();
                } else {
                    // The admin ACL tuple has the layout ("ACL", space name, acl), so the ACL is
                    // field 2.
                    _Acl = (Acl) aclT.getField(2).getValue();
                }
            } catch (TupleSpaceException tse) {
                // Only the message of the TupleSpaceException is carried into the TSException.
                throw new TSException(tse.getMessage());
            }
        }
        // A permission named after the command itself grants the call outright, without looking at
        // the attributes.
        Permission perm = AclFactory.createPermission(cmd);
        if (_Acl.checkPermission(p, perm)) {
            if (Debug.ON) {
                Debug.out(2, "AccessOK " + user + " " + cmd);
            }
            return;
        }

        for (int i = 0; i < attr.length; i++) {
            perm = AclFactory.createPermission(attr[i].attribute());
            if (!_Acl.checkPermission(p, perm)) {
                if (Debug.ON) {
                    Debug.out(2, "AccessDenied " + user + " " + cmd + " "
                            + perm);
                }
                throw new TSException("AccessDenied", user, cmd,
                        _tsName, perm.toString());
            }
            if (Debug.ON) {
                Debug.out(2, "AccessOK " + user + " " + cmd + " " + perm);
            }
        }
    }

    // Checks the server's create ACL to see if the principal may create a space.
    private synchronized static void checkCreatePermissions(String tsName,
            Principal p) throws TSException, LMAbortedException {

        if (Debug.ON) {
            Debug.out("checkCreatePermissions: Space: " + tsName + " by: "
                    + p);
        }
        // Uses the server singleton, since this static method has no TSServer argument.
        Acl a = TSServer.getRef().getCreateAcl();
        Permission perm = AclFactory.createPermission("Create");
        if (a.checkPermission(p, perm)) {
            if (Debug.ON) {
                Debug.out(2, "CreateOK " + tsName + ";" + p);
            }
            return;
        }
        // Logged outside the Debug.ON test.
        Debug.out(0, "TSCreate denied. Space: " + tsName + " by: " + p);

        throw new TSException("TSCreate denied. Space: " + tsName + " by: "
                + p);
    }

    /**
     * Move a SuperTuple info this tuple space for further processing. The
     * returned Tuple depends upon the 'cmd' and this Information will be
     * sent back to the client as a result.
     */
    public SuperTuple command(String cmd, SuperTuple Stuple,
            String transID, TSResponse rsp, String user)
            throws TSException, LMAbortedException {

        if (Debug.ON) {
            Debug.out(2, "inside command for " + cmd + ";" + user);
        }

        // The handler is chosen before the permission check because checkAccessPermissions asks it
        // for the command's access attributes.
        TSHandler tsHandler = _tsFactory.getHandler(cmd, Stuple);

        if (TSServer._CHECK_PERMISSIONS) {
            // With checking enabled, only the system user skips every check.
            if (!user.equals(TS._SYSTEM_USER)) {

                // The Galaxy's ProcessCommand is let through: the space it names
                // checks the command it forwards
                if (cmd.equals("ProcessCommand") && _tsName.equals("Galaxy")) {
                    // allowed. Do not check
                } else {
                    checkAccessPermissions(cmd, Stuple, rsp, user,
                            tsHandler, transID);
                }
            }
        }

        if (Debug.ON) {
            Debug.out(2, "call Handler: " + tsHandler + " " + cmd + ";"
                    + Stuple);
        }
        // call here will be simple method call, not RMI
        return tsHandler.command(this, cmd, Stuple, transID, rsp, user);
    }

    public String status() {
        StringBuffer buf = new StringBuffer(200);
        buf.append("TS: ");
        buf.append(_tsName);

        // Appends the database's own status string after the space name.
        buf.append("  " + _tsDB.status());
        return buf.toString();
    }
}
