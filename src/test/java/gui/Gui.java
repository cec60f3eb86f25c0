package gui;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Test helper: starts the program and the unit's stand-in, and reads and drives the windows on the
 * event thread.
 */
final class Gui {

	/**
	 * Starts AppManager as the program does, once a test JVM, and gives its window.
	 */
	static interfaccia startProgram() throws Exception {
		// main runs only when no window is showing, so later tests reuse the same window and
		// programs.
		if (onEdt(Gui::window) == null) {
			AppManager.main(new String[0]);
		}
		// The window may show after main returns, so it is polled for.
		return waitFor(Gui::window);
	}

	static interfaccia window() {
		for (Window window : Window.getWindows()) {
			if (window instanceof interfaccia && window.isShowing()) {
				return (interfaccia) window;
			}
		}
		return null;
	}

	/**
	 * Starts the stand-in at path and gives its output once it is ready.
	 */
	static BufferedReader startUnit(String path, String... options) throws Exception {
		// The path is relative, so tests must run from the project root.
		List<String> command = new ArrayList<String>(List.of("python3", "stubs/edu_unit.py", path));
		command.addAll(List.of(options));
		Process unit = new ProcessBuilder(command).redirectErrorStream(true).start();
		// The process is destroyed when the test JVM exits.
		Runtime.getRuntime().addShutdownHook(new Thread(unit::destroy));
		BufferedReader output = new BufferedReader(new InputStreamReader(unit.getInputStream()));
		// The first output line signals readiness and is dropped.
		output.readLine();
		return output;
	}

	static <T> T onEdt(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<T>(call);
		SwingUtilities.invokeAndWait(task);
		// get rethrows a failure of call, wrapped in ExecutionException.
		return task.get();
	}

	/**
	 * Polls call on the event thread until it gives neither null nor false.
	 */
	static <T> T waitFor(Callable<T> call) throws Exception {
		// 300 tries × 100 ms = 30 s.
		for (int i = 0; i < 300; i++) {
			T value = onEdt(call);
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
			Thread.sleep(100);
		}
		fail("waited 30 s in vain");
		return null;
	}

	/**
	 * Waits for a showing dialog whose content is of exactly that class, so that a progress
	 * monitor's pane is no message dialog.
	 */
	static <T extends Component> T showing(Class<T> type) throws Exception {
		return waitFor(() -> {
			for (Window window : Window.getWindows()) {
				if (window.isShowing() && window instanceof JDialog) {
					Component content = ((JDialog) window).getContentPane().getComponent(0);
					if (content.getClass() == type) {
						return type.cast(content);
					}
				}
			}
			return null;
		});
	}

	/**
	 * Waits for a message dialog, closes it and gives its message.
	 */
	static String closeDialog() throws Exception {
		JOptionPane pane = showing(JOptionPane.class);
		return onEdt(() -> {
			// Setting the value closes the dialog as if OK were pressed.
			pane.setValue(JOptionPane.OK_OPTION);
			return pane.getMessage().toString();
		});
	}
}
