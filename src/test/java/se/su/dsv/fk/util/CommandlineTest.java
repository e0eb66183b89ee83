package se.su.dsv.fk.util;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** The parse errors that no program's command line in ProgramOptionsTest reaches. */
public class CommandlineTest {
	ByteArrayOutputStream out = new ByteArrayOutputStream();

	CmdlnOption[] parse(String args, CmdlnOption[] opts) {
		return Commandline.parseArgs(new PrintStream(out, true), args.split(" "), opts);
	}

	/** Each parse error prints why and gives null. */
	@Test
	public void rejectsBadArguments() {
		assertNull(parse("lab", new CmdlnOption[] { new CmdlnOption("-room", 6) }));
		assertNull(parse("-room", new CmdlnOption[] { new CmdlnOption("-room", 6) }));
		assertNull(parse("-room -debug", new CmdlnOption[] { new CmdlnOption("-room", 6), new CmdlnOption("-debug") }));
		assertTrue(out.toString().contains("-room"));
		assertNull(parse("-debug", new CmdlnOption[] { new CmdlnOption("-url", 7), new CmdlnOption("-debug") }));
		assertTrue(out.toString().contains("-url"));
	}
}
