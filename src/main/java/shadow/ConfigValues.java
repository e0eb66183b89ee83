package shadow;

import java.io.FileInputStream;
import java.util.Properties;

public class ConfigValues {

	/**
	 * Creating instance runs the constructor during class initialization. The fields below that have no
	 * initializer keep the loaded values. Giving one an initializer would overwrite them, because
	 * it is declared after instance.
	 */
	public static ConfigValues instance = new ConfigValues();
	
	public static Properties props;
	
	public static String PERSONAL_URL;
	public static String PERSONAL_REP_NAME;
	public static String PERSON_DESCRIPTION;
	public static String PERSON_ID;

	public static String MAIL_SERVER = "mail.example" ;
	public static String MAIL_FROM =  "Alice";
	public static String MAIL_TO = "alice@mail.example";
	
	public static String LOCAL_URL;
	public static String LOCAL_REP_NAME;
	public static String LOCATION_DESCRIPTION;
	public static String LOCATION_ID;

	public static int IBUTTON_FIRST_PORT;
	public static int IBUTTON_LAST_PORT;

	
	public ConfigValues() {

		// The null check means later instances reuse the already loaded properties instead of
		// reading the file again.
		if (props == null) {
			// Build the path to the properties file.
			final String userDir = System.getProperty("user.dir");
			final String sep     = System.getProperty("file.separator");
			// The path is relative to the working directory, e.g.
			// <user.dir>/shadow/properties.txt.
			final String file    = userDir+sep+"shadow"+sep+"properties.txt";
			
			System.out.println(file);
	
			props = new Properties();
			try (FileInputStream in = new FileInputStream(file)) {
				props.load(in);
			} catch (Exception e) {
				// Without the file every setting would silently be null or 0.
				throw new IllegalStateException("Cannot read " + file + ": " + e, e);
			}

			// Set everything
			PERSONAL_REP_NAME   = props.getProperty("PERSONAL_REP_NAME");
			PERSONAL_URL   = props.getProperty("PERSONAL_URL");
			PERSON_DESCRIPTION   = props.getProperty("PERSON_DESCRIPTION");
			PERSON_ID   = props.getProperty("PERSON_ID");
			
			LOCAL_REP_NAME   = props.getProperty("LOCAL_REP_NAME");
			LOCAL_URL   = props.getProperty("LOCAL_URL");
			LOCATION_DESCRIPTION   = props.getProperty("LOCATION_DESCRIPTION");
			LOCATION_ID   = props.getProperty("LOCATION_ID");

			try {
				// decode also accepts "0x1F" and octal, e.g. "010" is 8. A missing or bad value
				// leaves the ports at 0. If the first port fails, the last port is not read.
				IBUTTON_FIRST_PORT   = Integer.decode(props.getProperty("IBUTTON_FIRST_PORT")).intValue();
				IBUTTON_LAST_PORT   = Integer.decode(props.getProperty("IBUTTON_LAST_PORT")).intValue();
			} catch (Exception e) {
				System.out.println("Exception:"+e);
			}
		
		}
		
	}
	
}
