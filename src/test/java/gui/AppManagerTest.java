/*
 * Starts the application and checks its window against the default programs and the table's torque
 * conversion. Both tests share one window, since startProgram starts AppManager only when no such
 * window is showing.
 */
package gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.table.AbstractTableModel;

import org.junit.Test;

public class AppManagerTest {

	@Test(timeout = 60000)
	public void startShowsTheDefaultPrograms() throws Exception {
		interfaccia window = Gui.startProgram();
		AbstractTableModel table = window.parameterTableModel;
		assertEquals("EDU " + AppManager.version, window.getTitle());
		assertEquals(8, table.getRowCount());
		// Row 7, the last row, must read P8, model MITO15, torque 0.80 and the two text values OFF
		// and empty.
		assertArrayEquals(new Object[] {"P8", Model.MITO15, "0.80", "OFF", ""},
				new Object[] {table.getValueAt(7, 0), table.getValueAt(7, 1), table.getValueAt(7, 2),
						table.getValueAt(7, 3), table.getValueAt(7, 4)});
	}

	@Test(timeout = 60000)
	public void torqueIsShownAndTypedInTheChosenUnitAndKeptInNm() throws Exception {
		interfaccia window = Gui.startProgram();
		AbstractTableModel table = window.parameterTableModel;
		int torque = table.findColumn("torque");
		AtomicInteger redrawn = new AtomicInteger();
		table.addTableModelListener(e -> redrawn.incrementAndGet());
		// Every read and write runs on the event thread, and the unit is set back to N.m for later
		// tests.
		Object[] shown = Gui.onEdt(() -> {
			window.torqueUnits.setSelectedItem("kgf.cm");
			Object converted = table.getValueAt(0, torque);
			table.setValueAt("20.39", 0, torque);
			Object typed = table.getValueAt(0, torque);
			window.torqueUnits.setSelectedItem("N.m");
			return new Object[] {converted, typed, table.getValueAt(0, torque)};
		});
		// 0.80 × 10.197 shows as 8.16; 20.39 kgf.cm is stored as 2.00 N.m and reads back as 20.39,
		// then as 2.00 in N.m.
		assertArrayEquals(new Object[] {"8.16", "20.39", "2.00"}, shown);
		// At least the two unit changes must have fired table events.
		assertTrue(redrawn.get() >= 2);
	}
}
