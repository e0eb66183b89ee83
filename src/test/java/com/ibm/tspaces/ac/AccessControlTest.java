/*
 * Runs a TSServer process on the default port with a users file that defines four accounts, makes
 * root the admin and lets only alice and bob create spaces. Tests switch identity with login,
 * which drops the client's connections and sets the user properties, so the next open or cmd
 * connects again as that user; login must therefore come before each command meant for a new
 * identity. cmd sends commands TupleSpace has no method for, and refused turns an expected
 * TupleSpaceException into its message, failing the test otherwise. The tests cover per-space
 * rights, the create list, admin-only Galaxy commands, installed handlers and rereading a changed
 * ACL.
 */
package com.ibm.tspaces.ac;

import static org.junit.Assert.*;

import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.TSCmdSocketImpl;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TSResponse;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.server.WireClient;
import com.ibm.tspaces.server.handler.AccessAttribute;
import com.ibm.tspaces.server.handler.TSHandler;

import java.io.File;
import java.io.FileWriter;
import java.security.Principal;
import java.security.acl.Acl;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A TSServer (in a JVM of its own, on the port TupleSpace connects to) with users and permission
 * checks on; the clients log in with the settings tspaces.user and tspaces.password.
 */
public class AccessControlTest {

    /**
     * Shared by all tests: started once in start and forcibly killed in stop.
     */
    static Process server;

    @BeforeClass
    public static void start() throws Exception {
        File dir = WireClient.tempDir();
        File users = new File(dir, "users.properties");
        FileWriter w = new FileWriter(users);
        // Only alice and bob are in the create list, so carol can log in but cannot create a
        // space; root is the only admin.
        w.write("user.alice=apw\nuser.bob=bpw\nuser.carol=cpw\nuser.root=rpw\n"
                + "admin=root\ncreate=alice,bob\n");
        w.close();
        // The default port is used because TupleSpace clients connect there; the extra arguments
        // give the users file and "-c".
        server = WireClient.startServer(TupleSpace._DEFAULT_PORT, dir, "-u", users.getPath(), "-c");
    }

    @AfterClass
    public static void stop() throws Exception {
        // Drops the client connections before the server process goes away.
        TupleSpace.cleanup();
        server.destroyForcibly().waitFor();
    }

    /** The next command connects again, as user. */
    static void login(String user, String password) {
        // Without the cleanup, an open connection would keep the earlier user, because the new
        // properties are only read when a connection is made.
        TupleSpace.cleanup();
        System.setProperty("tspaces.user", user);
        System.setProperty("tspaces.password", password);
    }

    static TupleSpace open(String user, String password, String space) throws Exception {
        login(user, password);
        // Creating the TupleSpace also creates the space when it is missing, so the first user to
        // open a name becomes its creator.
        return new TupleSpace(space);
    }

    /** A command that TupleSpace has no method for. */
    static SuperTuple cmd(String space, String cmd, SuperTuple arg) throws Exception {
        // Runs as whichever user logged in last; the command goes through the shared socket ref
        // for localhost on the default port.
        return TSCmdSocketImpl.getRef("localhost", TupleSpace._DEFAULT_PORT).command(cmd, arg, space, null);
    }

    static String refused(String space, String cmd, SuperTuple arg) throws Exception {
        try {
            cmd(space, cmd, arg);
        } catch (TupleSpaceException e) {
            return e.getMessage();
        }
        // fail throws, so the null return is never reached.
        fail(cmd + " on " + space + " was not refused");
        return null;
    }

    @Test
    public void aWriterAndAReaderLogInAndAWrongPasswordIsRefused() throws Exception {
        // alice creates ac1 and may write and take; bob, who opens it second, may read but is
        // refused Write and Take.
        TupleSpace alice = open("alice", "apw", "ac1");
        alice.write(new Tuple("x"));
        assertNotNull(alice.read(new Tuple("x")));
        TupleSpace bob = open("bob", "bpw", "ac1");
        assertNotNull(bob.read(new Tuple("x")));
        // refused runs as bob here, because open("bob", ...) was the last login.
        assertTrue(refused("ac1", "Write", new Tuple("y")).contains("AccessDenied"));
        assertTrue(refused("ac1", "Take", new Tuple("x")).contains("AccessDenied"));
        assertNotNull(open("alice", "apw", "ac1").take(new Tuple("x")));
        try {
            // The wrong password is rejected when the connection is made, inside the TupleSpace
            // constructor.
            open("alice", "wrong", "ac1");
            fail("a wrong password was accepted");
        } catch (TupleSpaceException expected) {
        }
    }

    @Test
    public void aUserOutsideTheCreateAclCannotCreateASpace() throws Exception {
        try {
            // carol is outside the create list, so opening a new name fails with "TSCreate
            // denied"; the exists check then shows no space was left behind.
            open("carol", "cpw", "ac3");
            fail("carol created a space");
        } catch (TupleSpaceException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("TSCreate denied"));
        }
        assertFalse(TupleSpace.exists("ac3", "localhost"));
    }

    @Test
    public void destroyAndShutdownNeedAdmin() throws Exception {
        // alice creates ac4 but, not being admin, is refused both TSDestroy and Shutdown on
        // Galaxy; only after logging in as root does TSDestroy go through.
        open("alice", "apw", "ac4");
        assertTrue(refused("Galaxy", "TSDestroy", new Tuple("ac4")).contains("AccessDenied"));
        assertTrue(refused("Galaxy", "Shutdown", new Tuple()).contains("AccessDenied"));
        login("root", "rpw");
        cmd("Galaxy", "TSDestroy", new Tuple("ac4"));
        assertFalse(TupleSpace.exists("ac4", "localhost"));
    }

    /** A handler sent as class bytes whose command needs Write. */
    public static class Writer extends TSHandler {
        public AccessAttribute[] attributes(String cmd, SuperTuple arg) {
            return new AccessAttribute[] { AccessAttribute._WRITE_ATTRIBUTE };
        }

        public SuperTuple command(com.ibm.tspaces.server.TS ts, String cmd, SuperTuple arg,
                String clientID, TSResponse resp, String user) {
            return new Tuple();
        }
    }

    @Test
    public void aHandlerForProcessCommandIsCheckedLikeAnyOther() throws Exception {
        open("alice", "apw", "ac6");
        login("root", "rpw");
        // root installs the handler under the name "ProcessCommand" from its class name and bytes;
        // the resource name is resolved relative to this class's package.
        cmd("ac6", "ADDHANDLER", new Tuple("ProcessCommand", Writer.class.getName(),
                Writer.class.getResourceAsStream("AccessControlTest$Writer.class").readAllBytes()));
        login("alice", "apw");
        // alice created ac6 and has write, so no exception; bob lacks write and is refused.
        cmd("ac6", "ProcessCommand", new Tuple());
        login("bob", "bpw");
        assertTrue(refused("ac6", "ProcessCommand", new Tuple()).contains("AccessDenied"));
    }

    @Test
    public void setUpdateFlagMakesSpacesRereadAChangedAcl() throws Exception {
        open("alice", "apw", "ac5");
        login("bob", "bpw");
        assertTrue(refused("ac5", "Write", new Tuple("y")).contains("AccessDenied"));

        login("root", "rpw");
        // As root, the stored ACL of ac5 is taken from the Admin space (matched by "ACL", the
        // space name and a formal Acl field) and replaced by one that grants bob P_RW.
        cmd("Admin", "Take", new Tuple("ACL", "ac5", new Field(Acl.class)));
        Principal p = AclFactory.createPrincipal("root");
        Acl acl = AclFactory.createAcl("ac5", p);
        acl.addEntry(p, AclFactory.createAclEntry(AclFactory.createPrincipal("bob"),
                AclFactory.DefaultPermissions.P_RW));
        cmd("Admin", "Write", new Tuple("ACL", "ac5", (TsAcl) acl));
        login("bob", "bpw");
        // the space still uses the ACL it read before
        assertTrue(refused("ac5", "Write", new Tuple("y")).contains("AccessDenied"));
        login("root", "rpw");
        // After SetUpdateFlag on Admin, bob's Write on ac5 succeeds: cmd returns without an
        // exception.
        cmd("Admin", "SetUpdateFlag", new Tuple());
        login("bob", "bpw");
        cmd("ac5", "Write", new Tuple("y"));
    }
}
