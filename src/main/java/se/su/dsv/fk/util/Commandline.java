package se.su.dsv.fk.util;

import java.io.PrintStream;

/**
 * Parses a program's arguments into its CmdlnOptions.
 */
public class Commandline {

	/**
	 * Sets the options found in args. A value is the next argument unless that starts with '-'.
	 * Returns the options, or null after printing why on out when an argument is not an option,
	 * a required value or a required option is missing. A set "-help" waives the required
	 * options, so that the usage can always be asked for.
	 */
	public static CmdlnOption[] parseArgs(PrintStream out, String[] args, CmdlnOption[] opts) {
		for (int i = 0; i < args.length; i++) {
			CmdlnOption opt = null;
			for (int j = 0; j < opts.length; j++)
				if (opts[j].getName().equals(args[i]))
					opt = opts[j];
			if (opt == null) {
				out.println("Unknown option: " + args[i]);
				return null;
			}
			String value = null;
			if ((opt.getKind() & CmdlnOption.VALUE) != 0 && i + 1 < args.length
					&& !args[i + 1].startsWith("-"))
				value = args[++i];
			if (value == null && (opt.getKind() & CmdlnOption.VALUE_REQUIRED) != 0) {
				out.println("Option " + opt.getName() + " needs a value.");
				return null;
			}
			opt.set(value);
		}
		boolean help = false;
		for (int j = 0; j < opts.length; j++)
			if (opts[j].getName().equals("-help") && opts[j].getIsSet())
				help = true;
		for (int j = 0; j < opts.length && !help; j++)
			if ((opts[j].getKind() & CmdlnOption.REQUIRED) != 0 && !opts[j].getIsSet()) {
				out.println("Option " + opts[j].getName() + " is required.");
				return null;
			}
		return opts;
	}
}
