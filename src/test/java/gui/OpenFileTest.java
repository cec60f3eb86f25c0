/*
 * Checks opening programs files through the window's Open... dialog, and the checks
 * ParametersLoader makes on them. Each file is the default programs text with regex replacements,
 * written to a temporary folder. Opening clicks Open... on the event thread, then fills in and
 * approves the chooser that appears. A valid file must show in a window titled with its name; a
 * malformed or mismatched one must be refused with a message naming its fault.
 */
package gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import program.ParametersLoader;

public class OpenFileTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * A file of the default programs with the changes given, a regular expression and its
	 * replacement each.
	 */
	private File write(String name, String... changes) throws IOException {
		String text = Files.readString(Path.of("src/main/resources/program/defaultPrograms.txt"));
		// Changes come in pairs, a pattern and then its replacement, applied in order with
		// replaceAll.
		for (int i = 0; i < changes.length; i += 2) {
			text = text.replaceAll(changes[i], changes[i + 1]);
		}
		return Files.writeString(folder.getRoot().toPath().resolve(name), text).toFile();
	}

	/**
	 * Chooses file in the window's Open... dialog.
	 */
	private static void open(File file) throws Exception {
		// invokeLater rather than onEdt, because the modal chooser would block that call until it
		// closes.
		SwingUtilities.invokeLater(Gui.startProgram().open::doClick);
		JFileChooser chooser = Gui.showing(JFileChooser.class);
		Gui.onEdt(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
			return null;
		});
	}

	@Test(timeout = 60000)
	public void aValidFileOpensInANewWindowWithItsName() throws Exception {
		// Changes P2's torque and P5's model, which are then read at rows 1 and 4, each row being
		// its program number minus one.
		open(write("line 2.programs", "P2 torque=0.80", "P2 torque=1.50", "P5 model=MITO15", "P5 model=PLUTO3"));
		interfaccia window = Gui.waitFor(() -> {
			interfaccia shown = Gui.window();
			// Waits for the window whose title carries the file name, not for just any window.
			return shown != null && shown.getTitle().equals("EDU 1.1.0 - line 2.programs") ? shown : null;
		});
		AbstractTableModel table = window.parameterTableModel;
		assertEquals("1.50", table.getValueAt(1, table.findColumn("torque")));
		assertEquals(Model.PLUTO3, table.getValueAt(4, table.findColumn("model")));
	}

	@Test(timeout = 60000)
	public void aFileWithAMalformedLineIsRefused() throws Exception {
		interfaccia before = Gui.startProgram();
		open(write("bad.programs", "P1 torque=", "P1 torque "));
		String message = Gui.closeDialog();
		assertTrue(message, message.contains("Line 2 is not 'P<program number> <name>=<value>'"));
		// A refused file leaves the same window showing.
		assertSame(before, Gui.onEdt(Gui::window));
	}

	@Test
	public void filesUnlikeTheDefaultProgramsAreRefusedWithTheirFault() throws Exception {
		// Each row holds a pattern, its replacement and the expected message; \z matches the end
		// of the text, so the last row appends a P0 program.
		String[][] faults = {
				{"P3 barcode=\n", "", "P3 has no parameter barcode."},
				{"P3 barcode=\n", "P3 barcode=\nP3 speed=10\n", "P3 has an unknown parameter speed."},
				{"P4 model=MITO15", "P4 model=MITO99", "P4 model MITO99 is not a known model."},
				{"P5 torque=0.80", "P5 torque=strong", "P5 torque strong is not a number."},
				{"P8 .*\n", "", "Program P8 is missing."},
				{"\\z", "P0 model=MITO15\n", "Program P0 is not a program of the unit."}};
		for (String[] fault : faults) {
			try {
				// Calls the loader directly; each fault must throw IOException with exactly that
				// message.
				ParametersLoader.loadPrograms(write("fault.programs", fault[0], fault[1]));
				fail("not refused: " + fault[2]);
			} catch (IOException e) {
				assertEquals(fault[2], e.getMessage());
			}
		}
	}
}
