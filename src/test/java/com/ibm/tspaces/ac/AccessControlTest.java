package com.ibm.tspaces.ac;

import static org.junit.Assert.*;

import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.server.WireClient;

import java.io.EOFException;
import java.io.File;
import java.io.FileWriter;
import java.security.Principal;
import java.security.acl.Acl;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** A TSServer (in a JVM of its own) with users, groups and permission checks on. */
public class AccessControlTest {

    static int port;
    static Process server;

    @BeforeClass
    public static void start() throws Exception {
        port = WireClient.freePort();
        File dir = WireClient.tempDir();
        File users = new File(dir, "users.properties");
        FileWriter w = new FileWriter(users);
        w.write("user.alice=apw\nuser.bob=bpw\nuser.carol=cpw\nuser.root=rpw\n"
                + "group.staff=alice,bob\nadmin=root\ncreate=staff\n");
        w.close();
        server = WireClient.startServer(port, dir, "-u", users.getPath(), "-c");
    }

    @AfterClass
    public static void stop() {
        server.destroyForcibly();
    }

    static WireClient login(String user, String pw) throws Exception {
        return new WireClient(port, user, pw);
    }

    @Test
    public void theCreatorHasReadAndWrite() throws Exception {
        WireClient alice = login("alice", "apw");
        alice.create("ac1");
        alice.cmd("ac1", "Write", new Tuple("x"));
        assertNotNull(alice.cmd("ac1", "Read", new Tuple("x")));
        assertNotNull(alice.cmd("ac1", "Take", new Tuple("x")));
    }

    @Test
    public void aUserWithReadOnlyCanReadButNotWrite() throws Exception {
        WireClient alice = login("alice", "apw");
        alice.create("ac2");
        alice.cmd("ac2", "Write", new Tuple("x"));
        WireClient bob = login("bob", "bpw");
        assertNotNull(bob.cmd("ac2", "Read", new Tuple("x")));
        assertTrue(bob.refused("ac2", "Write", new Tuple("y")).contains("AccessDenied"));
        assertTrue(bob.refused("ac2", "Take", new Tuple("x")).contains("AccessDenied"));
    }

    @Test
    public void aWrongPasswordClosesTheConnectionWithBadPassword() throws Exception {
        WireClient bad = login("alice", "wrong");
        Tuple r = bad.read();
        assertEquals("Exception", r.getField(0).getValue());
        assertEquals(-1, r.getField(1).getValue());
        Exception e = (Exception) ((SuperTuple) r.getField(2).getValue()).getField(0).getValue();
        assertTrue(e.getMessage().contains("BadPassword"));
        // the server reads (and drops) one more object before it closes
        bad.socket.shutdownOutput();
        try {
            bad.read();
            fail("connection still open");
        } catch (EOFException | java.net.SocketException expected) {
        }
    }

    @Test
    public void aUserOutsideTheCreateAclCannotCreateASpace() throws Exception {
        WireClient carol = login("carol", "cpw");
        assertTrue(carol.refused("Galaxy", "TSCreate",
                new Tuple("ac3", new Field(SuperTuple.class), new Field(SuperTuple.class)))
                .contains("TSCreate denied"));
        assertEquals(Boolean.FALSE, carol.cmd("Galaxy", "TupleSpaceExists", new Tuple("ac3"))
                .getField(0).getValue());
    }

    @Test
    public void destroyAndShutdownNeedAdmin() throws Exception {
        WireClient alice = login("alice", "apw");
        alice.create("ac4");
        assertTrue(alice.refused("Galaxy", "TSDestroy", new Tuple("ac4")).contains("AccessDenied"));
        assertTrue(alice.refused("Galaxy", "Shutdown", new Tuple()).contains("AccessDenied"));
        login("root", "rpw").cmd("Galaxy", "TSDestroy", new Tuple("ac4"));
        assertEquals(Boolean.FALSE, alice.cmd("Galaxy", "TupleSpaceExists", new Tuple("ac4"))
                .getField(0).getValue());
    }

    @Test
    public void setUpdateFlagMakesSpacesRereadAChangedAcl() throws Exception {
        WireClient alice = login("alice", "apw");
        alice.create("ac5");
        WireClient bob = login("bob", "bpw");
        assertTrue(bob.refused("ac5", "Write", new Tuple("y")).contains("AccessDenied"));

        WireClient root = login("root", "rpw");
        root.cmd("Admin", "Take", new Tuple("ACL", "ac5", new Field(Acl.class)));
        Principal p = AclFactory.createPrincipal("root");
        Acl acl = AclFactory.createAcl("ac5", p);
        acl.addEntry(p, AclFactory.createAclEntry(AclFactory.createPrincipal("staff"),
                AclFactory.DefaultPermissions.P_RW));
        root.cmd("Admin", "Write", new Tuple("ACL", "ac5", (TsAcl) acl));
        // the space still uses the ACL it read before
        assertTrue(bob.refused("ac5", "Write", new Tuple("y")).contains("AccessDenied"));
        root.cmd("Admin", "SetUpdateFlag", new Tuple());
        bob.cmd("ac5", "Write", new Tuple("y"));
    }
}
