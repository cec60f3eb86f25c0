/*
 * Shows a set of programs in an editable Swing table and lets the user pick a torque unit, find
 * units on serial ports, open a programs file and upload. The table model reads and writes the
 * shared programs array directly. It converts torque between the stored N.m and the chosen unit on
 * every read and write, so no converted copy is kept. Port scanning runs off the event thread,
 * hands what it finds to AppManager and then fills the port combo. The combo's selection in turn
 * sets the port, model and serial number in AppManager, which the label and Upload use.
 */
package gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingWorker;
import javax.swing.table.AbstractTableModel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.fazecast.jSerialComm.SerialPort;

import program.ParametersLoader;
import program.Program;
import program.SerialConnectionMgr;

/**
 * The main window: the programs in an editable table, a row for each program and a column for each
 * parameter, the torque units, the unit's port, and the actions that open a programs file, scan the
 * ports and upload the programs.
 */
public class interfaccia extends JFrame {
	private static final Logger logger = LogManager.getLogger();

	/**
	 * The torque units in the order of getTorqueUnits(), and how much of each makes 1 N.m.
	 */
	private static final String[] TORQUE_UNITS = {"N.m", "kgf.cm", "lbf.in"};
	/**
	 * Reading multiplies by the factor and writing divides: 0.80 N.m shows as 0.80 × 10.197 =
	 * 8.1576, printed 8.16 kgf.cm.
	 */
	private static final double[] TORQUE_PER_NM = {1.0, 10.197, 8.851};

	/**
	 * The same array the table edits and Upload sends; row i is programs[i].
	 */
	private final Program[] programs;
	/**
	 * These fields are package-private so the tests in this package can drive the window.
	 */
	final AbstractTableModel parameterTableModel;
	final JComboBox<String> torqueUnits = new JComboBox<String>(TORQUE_UNITS);
	final JComboBox<String> portChoice = new JComboBox<String>();
	final JLabel unit = new JLabel();
	final JButton open = new JButton("Open...");
	final JButton scanPorts = new JButton("Scan ports");
	final JButton upload = new JButton("Upload");

	public interfaccia(final Program[] programs) {
		super("EDU " + AppManager.version);
		this.programs = programs;
		// Column names come from the first program alone, so programs must not be empty and every
		// program is read by these names.
		final String[] parameterNames = programs[0].getParameterNames();
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		// Torque stays in N.m in the programs; the table shows and takes it in the chosen unit.
		parameterTableModel = new AbstractTableModel() {
			public int getRowCount() {
				return programs.length;
			}
			public int getColumnCount() {
				return parameterNames.length + 1;
			}
			public String getColumnName(int column) {
				return column == 0 ? "Program" : parameterNames[column - 1];
			}
			public Class<?> getColumnClass(int column) {
				// Model.class for the model column selects the combo-box editor registered below;
				// every other column edits as text.
				return column > 0 && "model".equals(parameterNames[column - 1]) ? Model.class : String.class;
			}
			public boolean isCellEditable(int row, int column) {
				// Column 0, the P label, is read-only, so setValueAt never gets it and column - 1
				// is never -1.
				return column > 0;
			}
			public Object getValueAt(int row, int column) {
				if (column == 0) {
					return "P" + programs[row].getNumber();
				}
				String name = parameterNames[column - 1];
				String value = programs[row].get(name);
				if ("model".equals(name)) {
					// Model.valueOf throws on an unknown name; loadPrograms refuses such files
					// before they reach the table.
					return Model.valueOf(value);
				} else if ("torque".equals(name)) {
					return formatTorque(Double.parseDouble(value) * TORQUE_PER_NM[getTorqueUnits()]);
				}
				return value;
			}
			public void setValueAt(Object value, int row, int column) {
				String name = parameterNames[column - 1];
				String text = value.toString();
				if ("torque".equals(name)) {
					try {
						// Typed values are divided back to N.m and rounded to two decimals: 20.39
						// kgf.cm / 10.197 = 1.9996 is stored as 2.00, which reads back as 20.39
						// kgf.cm.
						text = formatTorque(Double.parseDouble(text) / TORQUE_PER_NM[getTorqueUnits()]);
					} catch (NumberFormatException e) {
						logger.warn("Torque is not a number: " + text);
						// A non-numeric torque is dropped: the stored value stays and no event
						// fires.
						return;
					}
				}
				programs[row].set(name, text);
				fireTableRowsUpdated(row, row);
			}
		};
		JTable parameterTable = new JTable(parameterTableModel);
		parameterTable.setDefaultEditor(Model.class, new DefaultCellEditor(new JComboBox<Model>(Model.values())));
		// an edit still open when a button is pressed is kept, so Upload sends what the table shows
		parameterTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		// Sizes the viewport to the whole table so pack() shows every row without scrolling at
		// first.
		parameterTable.setPreferredScrollableViewportSize(parameterTable.getPreferredSize());

		torqueUnits.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Torque cells convert on each read, so a unit change only needs the table data
				// refreshed, which is requested through AppManager.
				AppManager.fireParameterTableDataChanged();
			}
		});
		portChoice.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				portChosen();
			}
		});
		open.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				openProgramsFile();
			}
		});
		scanPorts.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				scanPorts();
			}
		});
		upload.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				uploadPrograms();
			}
		});

		JPanel actions = new JPanel(new FlowLayout(FlowLayout.LEFT));
		actions.add(open);
		actions.add(scanPorts);
		actions.add(new JLabel("Port:"));
		actions.add(portChoice);
		actions.add(upload);
		// Fixes the combo's width from a sample name, so it does not depend on the listed ports or
		// collapse while empty.
		portChoice.setPrototypeDisplayValue("/dev/ttyUSB00");
		JPanel units = new JPanel(new FlowLayout(FlowLayout.LEFT));
		units.add(new JLabel("Torque units:"));
		units.add(torqueUnits);
		units.add(unit);
		getContentPane().add(actions, BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(parameterTable), BorderLayout.CENTER);
		getContentPane().add(units, BorderLayout.SOUTH);

		// Only the first start scans; later starts list the ports AppManager already holds.
		if (AppManager.isFirstRun()) {
			scanPorts();
		} else {
			fillPorts();
		}
		pack();
		setLocationRelativeTo(null);
		setVisible(true);
	}

	private static String formatTorque(double torque) {
		return String.format(Locale.US, "%.2f", torque);
	}

	/**
	 * Asks every serial port for a unit in the background, then hands the units found to AppManager
	 * and fills the port choice.
	 */
	private void scanPorts() {
		// Both buttons stay off during a scan; done() re-enables Scan, and fillPorts decides
		// Upload.
		scanPorts.setEnabled(false);
		upload.setEnabled(false);
		unit.setText("Scanning ports...");
		new SwingWorker<ArrayList<String[]>, Void>() {
			@Override
			protected ArrayList<String[]> doInBackground() {
				ArrayList<String[]> portsWithEdu = new ArrayList<String[]>();
				for (SerialPort port : SerialPort.getCommPorts()) {
					String portName = port.getSystemPortName();
					try {
						SerialConnectionMgr connection = new SerialConnectionMgr(portName);
						connection.writeString("start\r\n");
						// readString does not wait, so this sleep is all the time a unit gets to
						// answer "start".
						Thread.sleep(AppManager.msForScanPortReply);
						String reply = connection.readString();
						connection.writeString("end\r\n");
						connection.close();
						// a unit's first line is "<model> <serial number> <version>"
						if (reply.startsWith("EDU")) {
							// Only the first reply line is split on spaces: "EDU2AE/TOP T1 4.90"
							// gives {port, "EDU2AE/TOP", "T1"}. A one-word line throws, and that
							// port is skipped below.
							String[] identity = reply.split("\r\n")[0].split(" ");
							portsWithEdu.add(new String[] {portName, identity[0], identity[1]});
							logger.info("Unit found on " + portName + ": " + identity[0] + " " + identity[1]);
						}
					} catch (Exception e) {
						// Any failure, including a port that will not open, skips only that port.
						logger.info("Skipped port " + portName + ": " + e);
					}
				}
				return portsWithEdu;
			}

			@Override
			protected void done() {
				try {
					// get() rethrows a failure from doInBackground; setPortsWithEdu is then
					// skipped, but the combo is still refilled.
					AppManager.setPortsWithEdu(get());
				} catch (InterruptedException | ExecutionException e) {
					logger.error("Scan ports failed", e);
				}
				fillPorts();
				scanPorts.setEnabled(true);
			}
		}.execute();
	}

	/**
	 * Fills the port choice from the ports with a unit, keeping the chosen port when it is still
	 * among them.
	 */
	private void fillPorts() {
		String[] ports = AppManager.getNamesOfPortsWithEdu();
		// Null means no unit is known: the combo is emptied and portChosen is not called.
		if (ports == null) {
			portChoice.setModel(new DefaultComboBoxModel<String>());
			unit.setText("No unit found");
		} else {
			String chosen = AppManager.getPortName();
			// A new model starts on its first port; the earlier choice is restored only if still
			// listed, since JComboBox ignores items not in its list.
			portChoice.setModel(new DefaultComboBoxModel<String>(ports));
			if (chosen != null) {
				portChoice.setSelectedItem(chosen);
			}
			// Called even when the selection did not change, so the label and AppManager match the
			// new port list.
			portChosen();
		}
		upload.setEnabled(AppManager.portFound());
	}

	private void portChosen() {
		String port = (String) portChoice.getSelectedItem();
		if (port == null) {
			return;
		}
		AppManager.setPortName(port);
		AppManager.setModelName(AppManager.getModelName(port));
		AppManager.setSernr(AppManager.getSernr(port));
		unit.setText(AppManager.getModelName() + ", serial number " + AppManager.getSernr());
	}

	private void openProgramsFile() {
		JFileChooser chooser = new JFileChooser();
		// Cancelling or closing the chooser leaves everything as it is.
		if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		File file = chooser.getSelectedFile();
		try {
			// loadPrograms throws IOException with the fault's message for a file unlike the
			// defaults; the tests see a valid file shown in a window titled with its name.
			AppManager.refreshWithNewPrograms(ParametersLoader.loadPrograms(file), file.getName());
		} catch (IOException e) {
			logger.error("Could not open " + file, e);
			JOptionPane.showMessageDialog(this, "Cannot open " + file.getName() + ":\n" + e.getMessage(),
					"Open Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	private void uploadPrograms() {
		// Uses the port last set by portChosen.
		String portName = AppManager.getPortName();
		UploaderProgress progressMonitor = new UploaderProgress(this, "Uploading programs", "Port " + portName,
				0, 100, portName);
		new ProgramUploader(portName, programs, AppManager.msBetweenWrites, true, progressMonitor).execute();
	}

	public void kill() {
		dispose();
	}

	public void setTitleWithProgramName(String programName) {
		setTitle("EDU " + AppManager.version + " - " + programName);
	}

	public boolean isAllTAModesOFF() {
		for (Program program : programs) {
			// Exact, case-sensitive match; a program with no TAmode counts as not OFF.
			if (!"OFF".equals(program.get("TAmode"))) {
				return false;
			}
		}
		return true;
	}

	public boolean isAtLeastOneProgramBarcodeEntered() {
		for (Program program : programs) {
			// Only an empty string means no barcode; any other text, even spaces, counts.
			if (!program.get("barcode").isEmpty()) {
				return true;
			}
		}
		return false;
	}

	public int getTorqueUnits() {
		// Index into TORQUE_UNITS and TORQUE_PER_NM, which follow the combo's order.
		return torqueUnits.getSelectedIndex();
	}

	public void fireParameterTableDataChanged() {
		parameterTableModel.fireTableDataChanged();
	}
}
