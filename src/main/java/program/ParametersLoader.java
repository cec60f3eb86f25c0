package program;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import gui.Model;

/**
 * Reads programs from text with one parameter a line, "P&lt;program number&gt; &lt;name&gt;=&lt;value&gt;",
 * e.g. "P3 torque=1.20": the default programs from a resource, or a programs file.
 */
public class ParametersLoader {
	/**
	 * At most 9 digits, so parseInt never overflows (999999999 < 2^31). The value is the rest of
	 * the line and may be empty, as in "P3 barcode=".
	 */
	private static final Pattern LINE = Pattern.compile("P([0-9]{1,9}) (\\w+)=(.*)");

	public static Program[] loadDefaultPrograms() throws IOException {
		return readDefaultPrograms().values().toArray(new Program[0]);
	}

	/**
	 * Reads a programs file and refuses it, with a message that names the fault, unless it holds the
	 * default programs with the same parameters, each model a gui.Model constant and each torque a
	 * number.
	 */
	public static Program[] loadPrograms(File file) throws IOException {
		TreeMap<Integer, Program> programs;
		// A byte outside ASCII fails the read with an IOException.
		try (BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.US_ASCII)) {
			programs = read(reader);
		}
		TreeMap<Integer, Program> defaults = readDefaultPrograms();
		// Programs are checked in number order, and the first fault found is the one thrown.
		for (Program program : programs.values()) {
			String name = "P" + program.getNumber();
			Program standard = defaults.get(program.getNumber());
			if (standard == null) {
				throw new IOException("Program " + name + " is not a program of the unit.");
			}
			for (String parameter : standard.getParameterNames()) {
				if (program.get(parameter) == null) {
					throw new IOException(name + " has no parameter " + parameter + ".");
				}
			}
			for (String parameter : program.getParameterNames()) {
				if (standard.get(parameter) == null) {
					throw new IOException(name + " has an unknown parameter " + parameter + ".");
				}
			}
			try {
				Model.valueOf(program.get("model"));
			} catch (IllegalArgumentException e) {
				throw new IOException(name + " model " + program.get("model") + " is not a known model.");
			}
			try {
				Double.parseDouble(program.get("torque"));
			} catch (NumberFormatException e) {
				throw new IOException(name + " torque " + program.get("torque") + " is not a number.");
			}
		}
		// Missing programs are reported only after every present program has passed.
		for (Integer number : defaults.keySet()) {
			if (!programs.containsKey(number)) {
				throw new IOException("Program P" + number + " is missing.");
			}
		}
		// The TreeMap gives ascending numbers, so array index and table row follow the program
		// numbers.
		return programs.values().toArray(new Program[0]);
	}

	private static TreeMap<Integer, Program> readDefaultPrograms() throws IOException {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				ParametersLoader.class.getResourceAsStream("defaultPrograms.txt"), StandardCharsets.US_ASCII))) {
			return read(reader);
		}
	}

	/**
	 * Programs by their numbers; blank lines are skipped.
	 */
	private static TreeMap<Integer, Program> read(BufferedReader reader) throws IOException {
		TreeMap<Integer, Program> programs = new TreeMap<Integer, Program>();
		int lineNumber = 0;
		String line;
		while ((line = reader.readLine()) != null) {
			// Blank lines are counted too, so the number in a message is the file's own line.
			lineNumber++;
			if (line.trim().isEmpty()) {
				continue;
			}
			Matcher matcher = LINE.matcher(line);
			if (!matcher.matches()) {
				throw new IOException("Line " + lineNumber + " is not 'P<program number> <name>=<value>': " + line);
			}
			int number = Integer.parseInt(matcher.group(1));
			// A program's lines may be spread through the file.
			if (!programs.containsKey(number)) {
				programs.put(number, new Program(number));
			}
			programs.get(number).set(matcher.group(2), matcher.group(3));
		}
		return programs;
	}
}
