package se.su.dsv.fk.util;

/**
 * One command-line option for Commandline.parseArgs. The kind is a set of bits:
 * 1 = the option must be given, 2 = it takes a value, 4 = the value must be given.
 * So 0 is a flag, 2 an option with an optional value, 6 one with a required value.
 */
public class CmdlnOption {
	public static final int REQUIRED = 1;
	public static final int VALUE = 2;
	public static final int VALUE_REQUIRED = 4;

	protected String name;
	protected int kind;
	protected boolean isSet = false;
	protected String value = null;

	public CmdlnOption(String name) {
		this(name, 0);
	}

	public CmdlnOption(String name, int kind) {
		this.name = name;
		this.kind = kind;
	}

	public String getName() {
		return name;
	}

	public int getKind() {
		return kind;
	}

	public boolean getIsSet() {
		return isSet;
	}

	/** The value given with the option, or null when none was given. */
	public String getValue() {
		return value;
	}

	void set(String value) {
		isSet = true;
		this.value = value;
	}
}
