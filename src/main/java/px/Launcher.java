package px;

/**
 * Startklasse für die uber-JAR; die eigentliche Logik steckt in {@link Main#main(String[])}.
 */
public class Launcher {

	public static void main(String[] args) {
		Main.main(args);
	}
}
