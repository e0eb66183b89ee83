package se.su.dsv.fk.util;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;

public class CommandlineTest {
	ByteArrayOutputStream out = new ByteArrayOutputStream();

	CmdlnOption[] parse(String args, CmdlnOption[] opts) {
		return Commandline.parseArgs(new PrintStream(out, true), args.length() == 0 ? new String[0] : args.split(" "), opts);
	}

	/** Flags, optional and required values, as the fk programs declare them. */
	@Test
	public void fillsTheOptions() {
		CmdlnOption debug = new CmdlnOption("-debug"), log = new CmdlnOption("-log", 2),
			room = new CmdlnOption("-room", 6), help = new CmdlnOption("-help");
		assertNotNull(parse("-log -room lab -debug", new CmdlnOption[] { help, debug, log, room }));
		assertTrue(debug.getIsSet() && log.getIsSet() && room.getIsSet());
		assertFalse(help.getIsSet());
		assertNull(log.getValue());
		assertEquals("lab", room.getValue());
		CmdlnOption log2 = new CmdlnOption("-log", 2);
		assertNotNull(parse("-log my.log", new CmdlnOption[] { log2 }));
		assertEquals("my.log", log2.getValue());
	}

	/** Each parse error prints why and gives null. */
	@Test
	public void rejectsBadArguments() {
		assertNull(parse("-bogus", new CmdlnOption[] { new CmdlnOption("-debug") }));
		assertTrue(out.toString().contains("-bogus"));
		assertNull(parse("lab", new CmdlnOption[] { new CmdlnOption("-room", 6) }));
		assertNull(parse("-room", new CmdlnOption[] { new CmdlnOption("-room", 6) }));
		assertNull(parse("-room -debug", new CmdlnOption[] { new CmdlnOption("-room", 6), new CmdlnOption("-debug") }));
		assertTrue(out.toString().contains("-room"));
		assertNull(parse("-debug", new CmdlnOption[] { new CmdlnOption("-url", 7), new CmdlnOption("-debug") }));
		assertTrue(out.toString().contains("-url"));
	}

	/** A required option may be left out when only the usage is asked for. */
	@Test
	public void helpWaivesRequiredOptions() {
		CmdlnOption help = new CmdlnOption("-help");
		assertNotNull(parse("-help", new CmdlnOption[] { help, new CmdlnOption("-url", 7) }));
		assertTrue(help.getIsSet());
	}

	/** Entries are time-stamped; a throwable is logged with its stack trace. */
	@Test
	public void loggerWritesStampedEntriesAndStackTraces() throws Exception {
		File f = File.createTempFile("logger", ".log");
		Logger log = new Logger(f.getPath(), true);
		log.entry("hello");
		log.entry(new IllegalStateException("boom"));
		String text = new String(Files.readAllBytes(f.toPath()));
		assertTrue(text, text.matches("(?s)\\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}\\] hello\n\\[.*\\] java.lang.IllegalStateException: boom\n\tat se.su.dsv.fk.util.CommandlineTest.*"));
	}
}
