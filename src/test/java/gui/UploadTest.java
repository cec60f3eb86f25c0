/*
 * Starts five unit processes on their own ports, each with different options, then starts the
 * program and waits for the start-up scan before any test runs. The tests drive the shared window
 * to scan and choose a port, and check the lines one unit receives on upload. They also record how
 * uploads to each kind of port end.
 */
package gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.beans.PropertyChangeEvent;
import java.io.BufferedReader;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import program.ParametersLoader;
import program.Program;
import program.ProgramPrinter;

public class UploadTest {
	/**
	 * Output of the ttyEDUT0 process, read back line by line by the upload test.
	 */
	private static BufferedReader unit;
	private static interfaccia window;

	@BeforeClass
	public static void startUnitsThenProgram() throws Exception {
		unit = Gui.startUnit("/dev/ttyEDUT0");
		Gui.startUnit("/dev/ttyEDUT1", "--model", "EDU2AE/TOP", "--serial", "T1");
		Gui.startUnit("/dev/ttyEDUT2", "--version", "4.90");
		Gui.startUnit("/dev/ttyEDUT3", "--version", "x.yz");
		Gui.startUnit("/dev/ttyEDUT4", "--no-echo");
		// The program starts after the units, so a scan at start can find them.
		window = Gui.startProgram();
		// the scan at start
		Gui.waitFor(window.scanPorts::isEnabled);
	}

	@Test(timeout = 60000)
	public void scanPortsFindsTheUnitsAndShowsTheChosenOne() throws Exception {
		Gui.onEdt(() -> {
			// doClick returns at once because the scan runs in a SwingWorker; the wait below
			// covers its end.
			window.scanPorts.doClick();
			return null;
		});
		Gui.waitFor(window.scanPorts::isEnabled);
		assertArrayEquals(new String[] {"EDU2AE/TOP", "T1"}, AppManager.getModelSerNr("ttyEDUT1"));
		String shown = Gui.onEdt(() -> {
			// Selecting fires portChosen, which updates the label and AppManager before this
			// lambda reads them.
			window.portChoice.setSelectedItem("ttyEDUT1");
			return window.unit.getText();
		});
		assertEquals("EDU2AE/TOP, serial number T1", shown);
		assertArrayEquals(new String[] {"ttyEDUT1", "EDU2AE/TOP", "T1"},
				new String[] {AppManager.getPortName(), AppManager.getModelName(), AppManager.getSernr()});
	}

	@Test(timeout = 60000)
	public void uploadSendsEveryProgramLine() throws Exception {
		Gui.onEdt(() -> {
			window.portChoice.setSelectedItem("ttyEDUT0");
			return null;
		});
		// invokeLater because the result dialog would block the event thread.
		SwingUtilities.invokeLater(window.upload::doClick);
		assertEquals("Programs successfully uploaded.", Gui.closeDialog());
		// Each line the unit received must equal a ProgramPrinter line without its CR LF, in
		// default program order.
		for (Program program : ParametersLoader.loadDefaultPrograms()) {
			ProgramPrinter printer = new ProgramPrinter(program);
			while (printer.hasNext()) {
				assertEquals(printer.next().trim(), unit.readLine());
			}
		}
	}

	@Test(timeout = 60000)
	public void uploadEndsInTheUnitsFault() throws Exception {
		// ttyEDUnone has no process started for it; ttyEDUT1 is sent one program and is the only
		// case expected to finish.
		assertEquals("no response", outcome("ttyEDUnone", 8));
		assertEquals("illegal version upload", outcome("ttyEDUT2", 8));
		assertEquals("other error", outcome("ttyEDUT3", 8));
		assertEquals("done", outcome("ttyEDUT1", 1));
		// after 50 tries the port is closed again
		assertEquals("other error", outcome("ttyEDUT4", 8));
		Thread.sleep(1000);
		// The second upload to the same port, a second later, must end the same way.
		assertEquals("other error", outcome("ttyEDUT4", 8));
		int mode = window.parameterTableModel.findColumn("TAmode");
		Gui.onEdt(() -> {
			// Sets P1's TAmode to ON in the window's programs, not in the uploaded copy, yet the
			// upload must end in "illegal TA upload"; finally restores it.
			window.parameterTableModel.setValueAt("ON", 0, mode);
			return null;
		});
		try {
			assertEquals("illegal TA upload", outcome("ttyEDUT1", 8));
		} finally {
			window.parameterTableModel.setValueAt("OFF", 0, mode);
		}
	}

	/**
	 * The event that ends an upload to port, recorded instead of shown; programs is how many of the
	 * defaults.
	 */
	private static String outcome(String port, int programs) throws Exception {
		BlockingQueue<String> events = new LinkedBlockingQueue<String>();
		// Queues the name of each property whose new value is TRUE instead of showing anything.
		UploaderProgress listener = new UploaderProgress(new JPanel(), "Uploading", null, 0, 100, port) {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				if (Boolean.TRUE.equals(evt.getNewValue())) {
					events.add(evt.getPropertyName());
				}
			}
		};
		Program[] uploaded = Arrays.copyOf(ParametersLoader.loadDefaultPrograms(), programs);
		new ProgramUploader(port, uploaded, AppManager.msBetweenWrites, true, listener).execute();
		// Gives null when no ending event comes within 20 seconds.
		return events.poll(20, TimeUnit.SECONDS);
	}
}
