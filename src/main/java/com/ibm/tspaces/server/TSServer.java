package com.ibm.tspaces.server;

import com.ibm.tspaces.ConfigTuple;
import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.ac.AclFactory;
import com.ibm.tspaces.ac.AuthChecker;
import com.ibm.tspaces.ac.TsAclDBase;
import com.ibm.tspaces.lock.LockManager;
import com.ibm.tspaces.server.handler.TSFactory;
import com.ibm.tspaces.server.handler.TSHAdmin;
import com.ibm.tspaces.server.handler.TSHGalaxy;
import com.ibm.tspaces.server.http.HTTPServer;
import com.ibm.tspaces.server.util.Configuration;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.Principal;
import java.security.acl.Acl;
import java.security.acl.NotOwnerException;
import java.security.acl.Permission;
import java.util.Vector;

/**
 * The tuple-space server. The constructor builds the Galaxy space (registered in itself), restores
 * the spaces listed in it after a restart, builds the Admin space and the default and create
 * ACLs, and then makes getRef() return this server; run() accepts connections, one TSIOHandler
 * each.
 * <pre>
 * options: -p port          (default 8200)
 *          -d directory     checkpoint directory (default ./checkpoint)
 *          -u file          users and passwords (see TsAclDBase); none: all users accepted
 *          -c               check permissions against the ACLs
 *          -f file          server configuration (sections and keys, see Configuration)
 *          -h port          HTTP port of the file store (default 8201, 0: any free port)
 *          -D               debug output
 * </pre>
 */
public class TSServer implements Runnable {

    public static boolean _CHECK_PERMISSIONS = false;
    public static boolean _DEBUG = false;

    private static final String VERSION = "1.0";
    // clientID of the server's own writes, which run in a transaction so that they are logged
    private static final String SERVER_CLIENTID = "TSServer";
    private static final String[] GALAXY_CMDS = { "ProcessCommand", "TupleSpaceExists",
            "Status", "Shutdown", "TSCreate", "TSDestroy" };
    private static final String[] ADMIN_CMDS = { TSHAdmin.GET_COMMAND_LIST,
            TSHAdmin.SET_UPDATE_FLAG };

    private static TSServer _ref = null;
    private static TransactionManager _transMgr = null;
    private static LockManager _lockMgr = null;

    private int _port = TupleSpace._DEFAULT_PORT;
    private File _directory = new File("checkpoint");
    private String _usersFile = null;
    private String _configFile = null;
    private int _httpPort = HTTPServer.DEFAULT_PORT;
    private HTTPServer _httpServer = null;
    private TSFileStore _fileStore = null;

    private TS _galaxy;
    private TS _admin;
    private TsAclDBase _aclDBase;
    private Acl _defaultAcl;
    private Acl _createAcl;
    private int _updateCount = 0;

    private ServerSocket _serverSocket = null;
    private ThreadGroup _handlerGroup = new ThreadGroup("TSIOHandlers");
    private Vector _handlers = new Vector();
    private int _connectNumber = 1;
    private volatile boolean _stopped = false;
    TSClassLoaderTS _classLoaderTS;

    public TSServer() throws Exception {
        this(new String[0]);
    }

    public TSServer(String[] args) throws Exception {
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-p")) {
                _port = Integer.parseInt(args[++i]);
            } else if (args[i].equals("-d")) {
                _directory = new File(args[++i]);
            } else if (args[i].equals("-u")) {
                _usersFile = args[++i];
            } else if (args[i].equals("-c")) {
                _CHECK_PERMISSIONS = true;
            } else if (args[i].equals("-f")) {
                _configFile = args[++i];
            } else if (args[i].equals("-h")) {
                _httpPort = Integer.parseInt(args[++i]);
            } else if (args[i].equals("-D")) {
                _DEBUG = true;
                Debug.setDebugOn(true);
            } else {
                throw new IllegalArgumentException("Unknown option " + args[i]
                        + "; options: [-p port] [-d checkpointDir] [-u usersFile] [-c] [-f configFile] [-h httpPort] [-D]");
            }
        }
        startup();
    }

    public static void main(String[] args) {
        TSServer server;
        try {
            server = new TSServer(args);
        } catch (Exception e) {
            System.err.println("TSServer: " + e);
            System.exit(1);
            return;
        }
        server.run();
        System.exit(0);
    }

    private void startup() throws Exception {
        // bound first, so that a second server on a taken port fails before it touches the statics
        _serverSocket = new ServerSocket(_port);
        try {
            build();
        } catch (Exception e) {
            _serverSocket.close();
            throw e;
        }
        _ref = this;
        Debug.out(0, "TSServer " + VERSION + " ready on port " + _port + ", checkpoints in "
                + _directory);

        _classLoaderTS = new TSClassLoaderTS("classes");
        Thread t = new Thread(_classLoaderTS, "TSClassLoaderTS");
        t.setDaemon(true);
        t.start();
    }

    private void build() throws Exception {
        Checkpointer.setDirectory(_directory);
        _directory.mkdirs();
        _transMgr = new TransactionManager();
        _lockMgr = new LockManager();
        _aclDBase = new TsAclDBase(_usersFile);

        _galaxy = TS.makeGalaxySpace(this);
        Checkpointer.recoverGalaxy(_galaxy.getTSDB());
        _galaxy.setFactory(new TSFactory(GALAXY_CMDS, new TSHGalaxy()));

        _transMgr.beginTrans(SERVER_CLIENTID);
        try {
            restoreSpaces();
            _admin = TS.makeTS(this, "Admin", null, null, null, SERVER_CLIENTID);
            _admin.setFactory(new TSFactory(ADMIN_CMDS, new TSHAdmin()));
        } catch (Exception e) {
            _transMgr.abortTrans(SERVER_CLIENTID);
            throw e;
        }
        _transMgr.commitTrans(SERVER_CLIENTID);

        buildAcls();
        startFileStore();
    }

    /**
     * Registers the Galaxy in itself and rebuilds every other space listed in it: the galaxy
     * tuples recovered from the checkpoint hold empty TS objects, so each is replaced by one
     * pointing at the rebuilt space.
     */
    private void restoreSpaces() throws Exception {
        String me = SERVER_CLIENTID;
        Tuple all = (Tuple) _galaxy.command("Scan", TSHGalaxy.galaxyTemplate(), me, null,
                TS._SYSTEM_USER);
        boolean galaxyListed = false;
        for (int i = 0; i < all.numberOfFields(); i++) {
            Tuple gt = (Tuple) all.getField(i).getValue();
            String name = (String) gt.getField(0).getValue();
            TS ts = _galaxy;
            if (name.equals("Galaxy")) {
                galaxyListed = true;
            } else {
                Tuple ctT = (Tuple) _galaxy.command("Read", new Tuple("ConfigTuple", name,
                        new Field(ConfigTuple.class)), me, null, TS._SYSTEM_USER);
                ConfigTuple ct = (ctT == null) ? null : (ConfigTuple) ctT.getField(2).getValue();
                Checkpointer cp = null;
                if (ct == null || ct.getOptionBoolean("Persistence", true)) {
                    cp = new Checkpointer(name);
                }
                TSDB db = TSDB.makeTSDB(name, cp, ct);
                if (cp != null) {
                    cp.recover(db);
                    cp.startLogging();
                }
                ts = TS.restoreTS(this, name, db, ct);
            }
            _galaxy.command("Take", TSHGalaxy.makeGalaxyTuple(name), me, null,
                    TS._SYSTEM_USER);
            _galaxy.command("Write", TSHGalaxy.makeGalaxyTuple(name,
                    (String) gt.getField(1).getValue(),
                    ((Integer) gt.getField(2).getValue()).intValue(), ts), me, null,
                    TS._SYSTEM_USER);
        }
        if (!galaxyListed) {
            _galaxy.command("Write", TSHGalaxy.makeGalaxyTuple("Galaxy",
                    _galaxy.getTSDB().getDBType(), 0, _galaxy), me, null, TS._SYSTEM_USER);
        }
    }

    /**
     * The default ACL gives the administrator Read, Write and Admin and every user Read; the
     * create ACL gives Create to the configured creators (default: every user) and the
     * administrator.
     */
    private void buildAcls() throws NotOwnerException {
        Principal admin = AclFactory.createPrincipal(_aclDBase.getAdminUser());
        Permission[] all = { AclFactory.DefaultPermissions.P_READ,
                AclFactory.DefaultPermissions.P_WRITE, AclFactory.DefaultPermissions.P_ADMIN };
        Permission[] read = { AclFactory.DefaultPermissions.P_READ };
        Permission[] create = { AclFactory.createPermission("Create") };

        _defaultAcl = AclFactory.createAcl("DefaultAcl", admin);
        _defaultAcl.addEntry(admin, AclFactory.createAclEntry(admin, all));
        _defaultAcl.addEntry(admin, AclFactory.createAclEntry(
                AclFactory.createPrincipal(TsAclDBase.ALL_USERS), read));

        _createAcl = AclFactory.createAcl("CreateAcl", admin);
        _createAcl.addEntry(admin, AclFactory.createAclEntry(admin, create));
        Vector creators = _aclDBase.getCreators();
        for (int i = 0; i < creators.size(); i++) {
            _createAcl.addEntry(admin, AclFactory.createAclEntry(
                    AclFactory.createPrincipal((String) creators.elementAt(i)), create));
        }
    }

    /**
     * Starts the file store (its files in the directory "filestore" of the checkpoint directory)
     * behind an HTTP server, and its sweeper. A failure is logged and the server runs without it.
     */
    private void startFileStore() {
        try {
            Configuration cfg = (_configFile == null) ? new Configuration()
                    : new Configuration(_configFile);
            if (cfg.getStringValue("AccessControl", "AdminUser", null) == null) {
                cfg.setValue("AccessControl", "AdminUser", _aclDBase.getAdminUser());
            }
            File dir = new File(_directory, "filestore");
            dir.mkdirs();
            _httpServer = new HTTPServer(_httpPort);
            _fileStore = new TSFileStore(this, dir.getPath(), cfg);
            _fileStore.setHost(cfg.getStringValue("HTTPServer", "Host", "localhost"));
            _fileStore.setPort(_httpServer.getPort());
            _httpServer.addProcessor("/filestore/", _fileStore);
            _httpServer.start();
            Thread t = new Thread(_fileStore, "TSFileStore");
            t.setDaemon(true);
            t.start();
        } catch (Exception e) {
            Debug.out(0, "TSServer: file store not started: " + e);
            if (_httpServer != null) {
                _httpServer.shutdown();
            }
            _fileStore = null;
        }
    }

    /**
     * Accepts connections until the server shuts down; connection numbers start at 2
     * (TSCmdLocalImpl uses 1).
     */
    public void run() {
        while (!_stopped) {
            try {
                Socket s = _serverSocket.accept();
                TSIOHandler h = new TSIOHandler(s, ++_connectNumber, _galaxy, _handlerGroup);
                for (int i = _handlers.size() - 1; i >= 0; i--) {
                    if (!((TSIOHandler) _handlers.elementAt(i)).isAlive()) {
                        _handlers.removeElementAt(i);
                    }
                }
                _handlers.addElement(h);
                h.start();
            } catch (IOException e) {
                if (!_stopped) {
                    log(e);
                }
            }
        }
    }

    public static TSServer getRef() {
        return _ref;
    }

    public static TransactionManager getTransMgr() {
        return _transMgr;
    }

    public static LockManager getLockMgr() {
        return _lockMgr;
    }

    /** A new checker per login, since it keeps the user it authenticated. */
    public static AuthChecker getAuthChecker() {
        return new AuthChecker(_ref.getAclDBase());
    }

    public static String getVersion() {
        return VERSION;
    }

    /** False when less than a twentieth of the heap is left, even after a collection. */
    public static boolean memoryAvailable() {
        Runtime rt = Runtime.getRuntime();
        for (int i = 0; i < 2; i++) {
            long free = rt.maxMemory() - (rt.totalMemory() - rt.freeMemory());
            if (free > rt.maxMemory() / 20) {
                return true;
            }
            System.gc();
        }
        return false;
    }

    public TS galaxy() {
        return _galaxy;
    }

    public TS admin() {
        return _admin;
    }

    public TsAclDBase getAclDBase() {
        return _aclDBase;
    }

    public Acl getDefaultAcl() {
        return _defaultAcl;
    }

    public Acl getCreateAcl() {
        return _createAcl;
    }

    public synchronized int getUpdateCount() {
        return _updateCount;
    }

    public synchronized void incrementUpdateCount() {
        _updateCount++;
    }

    /**
     * Shuts the server down in the background, so that the Shutdown command can still answer.
     */
    public void shutdown(final int seconds) throws TupleSpaceException {
        // not in the group of the dispatch thread that calls this, which stop() waits for
        new Thread(_handlerGroup.getParent(), new Runnable() {
            public void run() {
                stop(seconds);
            }
        }, "TSServerShutdown").start();
    }

    /**
     * Refuses new transactions on every connection, waits up to the given seconds for running
     * commands, closes the connections, checkpoints every space and stops accepting.
     */
    synchronized void stop(int seconds) {
        if (_stopped) {
            return;
        }
        _stopped = true;
        Object[] handlers = _handlers.toArray();
        for (int i = 0; i < handlers.length; i++) {
            ((TSIOHandler) handlers[i]).shutdown();
        }
        long end = System.currentTimeMillis() + seconds * 1000L;
        for (int i = 0; i < handlers.length; i++) {
            TSIOHandler h = (TSIOHandler) handlers[i];
            try {
                while (h._dispatchGroup.activeCount() > 0 && System.currentTimeMillis() < end) {
                    Thread.sleep(100);
                }
            } catch (InterruptedException e) {
                break;
            }
            h.shutdown();
        }
        try {
            TS[] spaces = TS.getSpaces();
            for (int i = 0; i < spaces.length; i++) {
                spaces[i].getTSDB().checkpoint();
            }
        } catch (Exception e) {
            log(e);
        }
        if (_fileStore != null) {
            _fileStore.shutdown();
            _httpServer.shutdown();
        }
        _lockMgr.shutdown();
        try {
            _serverSocket.close();
        } catch (IOException e) {
            log(e);
        }
        if (_ref == this) {
            _ref = null;
        }
        Debug.out(0, "TSServer stopped");
    }

    public String status() {
        StringBuffer sb = new StringBuffer("TSServer " + VERSION + " port " + _port
                + (_stopped ? " stopped" : " running") + "\n");
        Object[] handlers = _handlers.toArray();
        for (int i = 0; i < handlers.length; i++) {
            sb.append(((TSIOHandler) handlers[i]).status());
        }
        try {
            TS[] spaces = TS.getSpaces();
            for (int i = 0; i < spaces.length; i++) {
                sb.append(spaces[i].status()).append("\n");
            }
        } catch (TupleSpaceException e) {
            sb.append(e).append("\n");
        }
        sb.append(_transMgr).append("\n").append(_lockMgr).append("\n");
        return sb.toString();
    }

    /** Records a server error. */
    public void log(Throwable e) {
        Debug.out(0, "TSServer error", e);
    }
}
