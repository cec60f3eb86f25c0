package program;

import java.util.Iterator;

/**
 * Yields the lines that upload a program to the unit, one a parameter, in the form
 * "P&lt;program number&gt; &lt;name&gt;=&lt;value&gt;\r\n".
 */
public class ProgramPrinter implements Iterator<String> {
	private final Program program;
	private final String[] names;
	private int next = 0;

	public ProgramPrinter(Program program) {
		this.program = program;
		// Names are fixed here; values are read when each line is yielded.
		this.names = program.getParameterNames();
	}

	@Override
	public boolean hasNext() {
		return next < names.length;
	}

	@Override
	public String next() {
		String name = names[next++];
		return "P" + program.getNumber() + " " + name + "=" + program.get(name) + "\r\n";
	}
}
