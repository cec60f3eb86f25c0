package program;

import java.util.LinkedHashMap;

/**
 * One program of the control unit: its number and its parameters by name, kept in the order they
 * are printed to the unit. Every value is kept as text; torque is in N.m.
 */
public class Program {
	private final int number;
	/**
	 * Insertion order makes the names, and the upload, follow the first appearance of each
	 * parameter. Setting an existing name keeps its place.
	 */
	private final LinkedHashMap<String, String> parameters = new LinkedHashMap<String, String>();

	public Program(int number) {
		this.number = number;
	}

	public int getNumber() {
		return number;
	}

	public String[] getParameterNames() {
		return parameters.keySet().toArray(new String[0]);
	}

	public String get(String name) {
		// Gives null for a name the program does not hold.
		return parameters.get(name);
	}

	public void set(String name, String value) {
		parameters.put(name, value);
	}

	/**
	 * The number of lines a ProgramPrinter yields for this program: one a parameter.
	 */
	public int size() {
		return parameters.size();
	}
}
