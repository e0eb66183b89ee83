package se.su.dsv.fk.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Time-stamped log entries, to standard output (Logger()) or to a file.
 */
public class Logger {
	protected PrintWriter logWriter;
	protected String currentLogFile = null;
	protected SimpleDateFormat stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	/** Logs to standard output. */
	public Logger() {
		logWriter = new PrintWriter(System.out, true);
	}

	/** Logs to a new file in dir named from the prefix and a number, e.g. Tipple21345.log. */
	public Logger(String dir, String prefix) throws IOException {
		long n = ProcessHandle.current().pid();
		File f;
		while ((f = new File(dir, prefix + n + ".log")).exists())
			n++;
		open(f.getPath(), false);
	}

	/** Logs to file, after what it holds when append is true. */
	public Logger(String file, boolean append) throws IOException {
		open(file, append);
	}

	protected void open(String file, boolean append) throws IOException {
		currentLogFile = file;
		logWriter = new PrintWriter(new FileWriter(file, append), true);
	}

	/** Writes one time-stamped entry; a Throwable is written with its stack trace. */
	public synchronized void entry(Object o) {
		logWriter.print("[" + stamp.format(new Date()) + "] ");
		if (o instanceof Throwable)
			((Throwable) o).printStackTrace(logWriter);
		else
			logWriter.println(o);
		logWriter.flush();
	}

	public PrintWriter getLogWriter() {
		return logWriter;
	}

	/** The log file's name, or null when logging to standard output. */
	public String getCurrentLogFile() {
		return currentLogFile;
	}
}
