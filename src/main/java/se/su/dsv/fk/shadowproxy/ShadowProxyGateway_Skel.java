/*
 * Dispatches incoming Java RMI calls for a ShadowProxyGateway object: it reads the arguments from
 * the call's input stream, invokes the matching method on that object and writes the return value
 * back. dispatch first resolves which method is meant, either by mapping a per-method hash to an
 * index or by accepting a given index once an interface-wide hash matches. Each case in the switch
 * follows the same order: read the arguments, release the input stream, call the server method,
 * then open the result stream and write any return value.
 */
package se.su.dsv.fk.shadowproxy;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.rmi.MarshalException;
import java.rmi.Remote;
import java.rmi.UnmarshalException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.Skeleton;
import java.rmi.server.SkeletonMismatchException;

import net.jini.core.lookup.ServiceID;

public final class ShadowProxyGateway_Skel implements Skeleton {

    /**
     * The position of each entry is the opnum used by the switch in dispatch, and the hash branch
     * maps each method hash onto these same indexes. Inserting or reordering an entry therefore
     * means renumbering both the hash branch and the switch cases.
     */
    private static final Operation[] operations = {
        new Operation("void enterLocation(java.lang.String)"),
        new Operation("java.lang.String getLocalPeople(java.lang.String, java.lang.String, java.lang.String)[]"),
        new Operation("net.jini.core.lookup.ServiceID getLocalServiceIDs(java.lang.String, java.lang.String, java.lang.String)[]"),
        new Operation("java.lang.String getLocation(java.lang.String, java.lang.String)[]"),
        new Operation("java.lang.String getProjectMembers(java.lang.String)[]"),
        new Operation("java.lang.String getProjects()[]"),
        new Operation("net.jini.core.lookup.ServiceID getServiceView()[]"),
        new Operation("java.lang.String getUser()"),
        new Operation("net.jini.core.lookup.ServiceID getUserServiceIDs(java.lang.String, java.lang.String)[]"),
        new Operation("void leaveLocation(java.lang.String)")
    };

    /**
     * Returns a clone so a caller cannot replace entries in the shared static table; the Operation
     * objects themselves are shared.
     */
    public Operation[] getOperations() {
        return (Operation[]) operations.clone();
    }

    /**
     * Declared to throw Exception so that an exception from a server method leaves dispatch
     * unchanged, while stream failures are wrapped as UnmarshalException when reading arguments or
     * MarshalException when writing the result.
     */
    public void dispatch(Remote obj, RemoteCall call, int opnum, long hash)
    throws Exception
    {
        // A negative opnum means the caller names the method by hash rather than by index. Each
        // known hash selects one index, so a hash equal to the first constant gives opnum 0 and
        // the enterLocation case. An unknown hash is rejected before any argument is read.
        if (opnum < 0) {
            if (hash == 4909550626547113101L) {
                opnum = 0;   // enterLocation(String)
            } else if (hash == 6574238426326700107L) {
                opnum = 1;   // getLocalPeople(String, String, String)
            } else if (hash == -4454995349619707755L) {
                opnum = 2;   // getLocalServiceIDs(String, String, String)
            } else if (hash == -8366669500640805304L) {
                opnum = 3;   // getLocation(String, String)
            } else if (hash == 1955074171496629756L) {
                opnum = 4;   // getProjectMembers(String)
            } else if (hash == 1474088353378070284L) {
                opnum = 5;   // getProjects()
            } else if (hash == -1990551340459251152L) {
                opnum = 6;   // getServiceView()
            } else if (hash == -5511863242770432035L) {
                opnum = 7;   // getUser()
            } else if (hash == -4443393007998095929L) {
                opnum = 8;   // getUserServiceIDs(String, String)
            } else if (hash == 5421295078313922937L) {
                opnum = 9;   // leaveLocation(String)
            } else {
                throw new UnmarshalException("invalid method hash");
            }
        } else {
            // A non-negative opnum is used as the index directly, but only if the caller's hash
            // equals this single interface-wide value. Otherwise the caller's method list may
            // differ from the operations table, so its index cannot be trusted.
            if (hash != -8046126557004456387L) {
                throw new SkeletonMismatchException("interface hash mismatch");
            }
        }

        // The cast assumes dispatch only receives ShadowProxyGateway objects; any other object
        // throws ClassCastException here, before any argument is read.
        se.su.dsv.fk.shadowproxy.ShadowProxyGateway server =
            (se.su.dsv.fk.shadowproxy.ShadowProxyGateway) obj;
        switch (opnum) {
        case 0: // enterLocation(String)
        {
            String $param_String_1;
            // Both an I/O failure and an unknown class on the stream become UnmarshalException, so
            // the server method is never invoked with partly read arguments.
            try {
                ObjectInput in = call.getInputStream();
                $param_String_1 = (String) in.readObject();
            } catch (IOException e) {
                throw new UnmarshalException("error unmarshalling arguments", e);
            } catch (java.lang.ClassNotFoundException e) {
                throw new UnmarshalException("error unmarshalling arguments", e);
            } finally {
                 // Running in finally releases the input stream on both success and failure, and
                 // always before the server method runs.
                 call.releaseInputStream();
            }
            // If the server method throws, dispatch exits here and no result stream is opened.
            server.enterLocation($param_String_1);
            try {
                // A void method still opens the result stream with true to signal a normal return,
                // but writes nothing to it.
                call.getResultStream(true);
            } catch (IOException e) {
                throw new MarshalException("error marshalling return", e);
            }
            break;
        }

        case 1: // getLocalPeople(String, String, String)
        {
            String $param_String_1;
            String $param_String_2;
            String $param_String_3;
            // Arguments are read in declaration order, and the caller must write them in that same
            // order. Because all three are Strings, a mismatch would not fail; the values would
            // simply bind to the wrong parameters.
            try {
                ObjectInput in = call.getInputStream();
                $param_String_1 = (String) in.readObject();
                $param_String_2 = (String) in.readObject();
                $param_String_3 = (String) in.readObject();
            } catch (IOException e) {
                throw new UnmarshalException("error unmarshalling arguments", e);
            } catch (java.lang.ClassNotFoundException e) {
                throw new UnmarshalException("error unmarshalling arguments", e);
            } finally {
                 call.releaseInputStream();
            }
            // Whatever array the server returns, null included, is written as a single object.
            String[] $result = server.getLocalPeople($param_String_1, $param_String_2, $param_String_3);
            try {
                // A failure here happens after the server method has already run, so its effects
                // remain even though the caller receives a MarshalException.
                ObjectOutput out = call.getResultStream(true);
                out.writeObject($result);
            } catch (IOException e) {
                throw new MarshalException("error marshalling return", e);
            }
            break;
        }

        case 2: // getLocalServiceIDs(String, String, String)
        {
            String $param_String_1;
            String $param_String_2;
            String $param_String_3;
            try {
                ObjectInput in = call.getInputStream();
                $param_String_1 = (String) in.readObject();
                $param_String_2 = (String) in.readObject();
                $param_String_3 = (String) in.readObject();
            } catch (IOException e) {
                throw new UnmarshalException("error unmarshalling arguments", e);
            } catch (java.lang.ClassNotFoundException e) {
                throw new UnmarshalException("error unmarshalling arguments", e);
            } finally {
                 call.releaseInputStream();
            }
            // The ServiceID array is serialized like the String arrays, so the caller needs the
            // ServiceID class available to read the result.
            ServiceID[] $result = server.getLocalServiceIDs($param_String_1, $param_String_2, $param_String_3);
            try {
                ObjectOutput out = call.getResultStream(true);
                out.writeObject($result);
            } catch (IOException e) {
                throw new MarshalException("error marshalling return", e);
            }
            break;
        }

        case 3: // getLocation(String, String)
        {
            String $param_String_1;
            String $param_String_2;
            try {
                ObjectInput in = call.getInputStream();
                $param_String_1 = (String) in.readObject();
                $param_String_2 = (String) in.readObject();
            } catch (IOException e) {
                throw new UnmarshalException("error unmarshalling arguments", e);
            } catch (java.lang.ClassNotFoundException e) {
                throw new UnmarshalException("error unmarshalling arguments", e);
            } finally {
                 call.releaseInputStream();
            }
            // getLocation takes two arguments, read in order as in the cases above.
            String[] $result = server.getLocation($param_String_1, $param_String_2);
            try {
                ObjectOutput out = call.getResultStream(true);
                out.writeObject($result);
            } catch (IOException e) {
                throw new MarshalException("error marshalling return", e);
            }
            break;
        }

        case 4: // getProjectMembers(String)
        {
            String $param_String_1;
            try {
                ObjectInput in = call.getInputStream();
                $param_String_1 = (String) in.readObject();
            } catch (IOException e) {
                throw new UnmarshalException("error unmarshalling arguments", e);
            } catch (java.lang.ClassNotFoundException e) {
                throw new UnmarshalException("error unmarshalling arguments", e);
            } finally {
                 call.releaseInputStream();
            }
            String[] $result = server.getProjectMembers($param_String_1);
            try {
                ObjectOutput out = call.getResultStream(true);
                out.writeObject($result);
            } catch (IOException e) {
                throw new MarshalException("error marshalling return", e);
            }
            break;
        }

        case 5: // getProjects()
        {
            // A method without arguments never reads the input stream but still releases it,
            // keeping the same release-then-result order as the other cases.
            call.releaseInputStream();
            String[] $result = server.getProjects();
            try {
                ObjectOutput out = call.getResultStream(true);
                out.writeObject($result);
            } catch (IOException e) {
                throw new MarshalException("error marshalling return", e);
            }
            break;
        }

        case 6: // getServiceView()
        {
            call.releaseInputStream();
            ServiceID[] $result = server.getServiceView();
            try {
                ObjectOutput out = call.getResultStream(true);
                out.writeObject($result);
            } catch (IOException e) {
                throw new MarshalException("error marshalling return", e);
            }
            break;
        }

        case 7: // getUser()
        {
            call.releaseInputStream();
            // Unlike the other getters, getUser returns a single String rather than an array.
            String $result = server.getUser();
            try {
                ObjectOutput out = call.getResultStream(true);
                out.writeObject($result);
            } catch (IOException e) {
                throw new MarshalException("error marshalling return", e);
            }
            break;
        }

        case 8: // getUserServiceIDs(String, String)
        {
            String $param_String_1;
            String $param_String_2;
            try {
                ObjectInput in = call.getInputStream();
                $param_String_1 = (String) in.readObject();
                $param_String_2 = (String) in.readObject();
            } catch (IOException e) {
                throw new UnmarshalException("error unmarshalling arguments", e);
            } catch (java.lang.ClassNotFoundException e) {
                throw new UnmarshalException("error unmarshalling arguments", e);
            } finally {
                 call.releaseInputStream();
            }
            // The two String arguments are read in declaration order before this call, as in the
            // getLocation case.
            ServiceID[] $result = server.getUserServiceIDs($param_String_1, $param_String_2);
            try {
                ObjectOutput out = call.getResultStream(true);
                out.writeObject($result);
            } catch (IOException e) {
                throw new MarshalException("error marshalling return", e);
            }
            break;
        }

        case 9: // leaveLocation(String)
        {
            String $param_String_1;
            try {
                ObjectInput in = call.getInputStream();
                $param_String_1 = (String) in.readObject();
            } catch (IOException e) {
                throw new UnmarshalException("error unmarshalling arguments", e);
            } catch (java.lang.ClassNotFoundException e) {
                throw new UnmarshalException("error unmarshalling arguments", e);
            } finally {
                 call.releaseInputStream();
            }
            // leaveLocation follows the same pattern as enterLocation: one String argument and an
            // empty normal result.
            server.leaveLocation($param_String_1);
            try {
                call.getResultStream(true);
            } catch (IOException e) {
                throw new MarshalException("error marshalling return", e);
            }
            break;
        }

        default:
            // Only reached when a non-negative opnum passed the interface hash check but lies
            // outside 0 to 9, because the hash branch always produces an index in that range.
            throw new UnmarshalException("invalid method number");
        }
    }
}
