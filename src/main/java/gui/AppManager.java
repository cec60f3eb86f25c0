/*
 * Starts the application and holds its shared static state. main raises the root log level to ALL,
 * tries the system look and feel, then on the Swing event thread loads the default programs and
 * builds the interfaccia window from them. The selected port, model name, serial number and list
 * of detected ports are plain static fields that other classes set and read. Several static
 * methods just forward to the window, so they need main's queued task (or refreshWithNewPrograms)
 * to have run first.
 */
package gui;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;

import program.ParametersLoader;
import program.Program;

public class AppManager {
	private static Logger logger = LogManager.getLogger();
	
	public static final String version = "1.1.0";
	public static final String EDU_version = "5.";
	
	private static Program[] programs;
	private static interfaccia window;
	/**
	 * Stays true until refreshWithNewPrograms replaces the programs.
	 */
	private static boolean firstRun = true;
	private static String portName = null;
	private static String modelName = null;
	private static String sernr = null;
	/**
	 * Each entry is read as port name at index 0, model name at index 1 and serial number at index
	 * 2.
	 */
	public static ArrayList<String[]> portsWithEdu ;
	
	
	public static boolean isDebug = false;
	/**
	 * Delays in milliseconds. ProgramUploader sleeps msAfterOpenPort after opening the port,
	 * msAfterStart plus 300 after the start command, and msAfterProgr after entering program mode.
	 */
	public static int msAfterOpenPort = 50;
	public static int msBeforeStart = 150;
	public static int msAfterStart = 300;
	public static int msBetweenReads = 500;
	public static int msAfterProgr = 400;
	public static int msBetweenWrites = 30;
	public static int msForScanPortReply= 1500;

	public static void main(String[] args) {
		LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
		Configuration conf = ctx.getConfiguration();
		// The empty name selects the root logger config, and updateLoggers must follow so that
		// running loggers pick up the ALL level.
		conf.getLoggerConfig("").setLevel(Level.ALL);
		ctx.updateLoggers(conf);
		
		try {
			// Set System L&F
	        UIManager.setLookAndFeel(
	            UIManager.getSystemLookAndFeelClassName());
	    } 
	    catch (UnsupportedLookAndFeelException e) {
	       // keep the default look and feel
	    }
	    catch (ClassNotFoundException e) {
	       // keep the default look and feel
	    }
	    catch (InstantiationException e) {
	       // keep the default look and feel
	    }
	    catch (IllegalAccessException e) {
	       // keep the default look and feel
	    }
		
		// Swing components are built on the event dispatch thread. A failure while loading
		// programs or building the window is only printed, so window stays null on a first run.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					programs = ParametersLoader.loadDefaultPrograms();
					window = new interfaccia(programs);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	public static String[] getNamesOfPortsWithEdu() {
		// Returns null, not an empty array, when no list was set or the list is empty.
		if (portsWithEdu != null && portsWithEdu.size() != 0) {
			String[] portNames = new String[portsWithEdu.size()];
			for (int i=0; i<portNames.length; i++) {
				portNames[i] = portsWithEdu.get(i)[0];
			}
			return portNames;
		} else {
			return null;
		}
	}
	
	protected static void refreshWithNewPrograms(final Program[] newPrograms, final String newProgramName) {
		//new programs are assumed valid
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					// The old window is killed before the new one replaces it. The title is set
					// only afterwards, because setProgramName writes to whichever window is
					// current.
					firstRun = false;
					programs = newPrograms;
					window.kill();
					window = new interfaccia(programs);
					AppManager.setProgramName(newProgramName);
					logger.info("Re-initialized with new programs");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public static boolean isFirstRun() {
		return firstRun;
	}
	
	public static String getPortName() {
		return portName;
	}

	public static void setPortName(String portName) {
		AppManager.portName = portName;
	}
	public static String getModelName() {
		return modelName;
	}

	public static void setModelName(String modelName) {
		AppManager.modelName = modelName;
	}
	public static boolean isAllTAModesOFF() {
		return window.isAllTAModesOFF();
	}
	
	public static String getSernr() {
		return sernr;
	}
	public static String getSernr(String port) {
		// getModelSerNr returns null for a port that is not in the list, so this method and
		// getModelName(String) throw NullPointerException in that case.
		return AppManager.getModelSerNr(port)[1];
	}
	public static String getModelName(String port) {
		return AppManager.getModelSerNr(port)[0];
	}
	public static String[] getModelSerNr(String port) {
		if (portsWithEdu != null && portsWithEdu.size() != 0) {
			Iterator<String[]> iterator = portsWithEdu.iterator();
			while (iterator.hasNext()) {
				String[] portData = iterator.next();
				// The first entry with an equal port name wins, and its model and serial are
				// copied into a new two-element array.
				if (portData[0].equals(port)) {
					String[] modelSerNo = {portData[1], portData[2]};
					return modelSerNo;
				}
			}
		}
		return null;
	}

	public static void setSernr(String sernr) {
		AppManager.sernr = sernr;
	}
	public static void setProgramName(String programName) {
		window.setTitleWithProgramName(programName);
	}
	public static boolean isAtLeastOneProgramBarcodeEntered() {
		return window.isAtLeastOneProgramBarcodeEntered();
	}
	public static int getTorqueUnits() {
		return window.getTorqueUnits();
	}
	public static void fireParameterTableDataChanged() {
		window.fireParameterTableDataChanged();
	}
	public static boolean portFound() {
		// True once setPortName has stored a non-null name.
		if (portName != null) {
			return true;
		} else {
			return false;
		}
	}
	public static void setPortsWithEdu(ArrayList<String[]> portsWithEdu) {
		AppManager.portsWithEdu = portsWithEdu;
	}
}
