/*
 * Uploads an array of programs to a unit over a serial port in a background SwingWorker, and
 * reports the outcome to an UploaderProgress as property-change events. The constructor opens the
 * port, keeping any failure for later, and registers the monitor. doInBackground sends a start
 * command and checks the reply for a leading EDU, for a TOP/TA marker when TA modes are on, and
 * for a version above 5.0. It then enters program mode, writes each line from ProgramPrinter, and
 * reads the echo back, retrying as needed. A failed check sets a flag and cancels the worker, and
 * done() turns the first set flag, or the returned exception, into one named event.
 */
package gui;

import java.nio.charset.StandardCharsets;

import javax.swing.SwingWorker;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import program.Program;
import program.ProgramPrinter;
import program.SerialConnectionMgr;

public class ProgramUploader extends SwingWorker<Exception, Void>{
	private static final Logger logger = LogManager.getLogger();
	
	private Program[] programs;
	/**
	 * Sleep after each line is written, before its echo is read.
	 */
	private int waitTimeIntervalMs;
	private int totalLenght;
	private SerialConnectionMgr uploader;
	private final boolean verifyTransmission;
	private final UploaderProgress progressMonitor;
	private boolean noResponse = false;
	private boolean failed50times = false;
	private boolean illegalTAupload = false;
	private boolean illegalVersionUpload = false;
	
	private static final String START = "start\r\n";
	private static final String PROGR = "progr\r\n";
	private static final String END = "end\r\n";
	
	private Exception failedToOpen = null;
	
	public ProgramUploader(String serialPortName, Program[] programs, 
			int waitTimeIntervalMs, boolean verifyTransmission, 
			UploaderProgress progressMonitor) {
		this.programs = programs;
		try {
			this.uploader = new SerialConnectionMgr(serialPortName);
		} catch (Exception e) {
			failedToOpen = e;
		}
		this.waitTimeIntervalMs = waitTimeIntervalMs;
		this.verifyTransmission = verifyTransmission;
		this.progressMonitor = progressMonitor;
		// totalLenght assumes every program has the same size as programs[0].
		if (programs.length>0) {
			// Example: 3 programs of size 10 give 30, the count of successfully echoed lines that
			// maps to 100 percent.
			this.totalLenght = programs.length*programs[0].size();
		}
		
		// progress monitor listens for progress updates
        this.addPropertyChangeListener(progressMonitor);
	}

	@Override
	protected Exception doInBackground() throws Exception {
		try {
			//visually signal beginning of upload
			this.setProgress(0);
			// The worker's progress starts at 0, so only the step to 1 notifies the monitor that
			// the upload began.
			this.setProgress(1);
			
			Thread.sleep(AppManager.msAfterOpenPort);
			if (failedToOpen != null) {
				logger.error("Could not open port.");
				noResponse = true;
				// cancel does not leave this method, so it returns here; the flags only steer which
				// event done() fires.
				cancel(true);
				return null;
			}
			
			//start
			uploader.writeString(START);
			Thread.sleep(AppManager.msAfterStart+300);
			String alive = new String(uploader.readAllBytes(),StandardCharsets.US_ASCII);
			if (alive == null || !alive.startsWith("EDU")) {
				logger.error("No valid response from EDU, cancelling upload.");
				noResponse = true;
				// cancel(true) also interrupts this thread, so the next Thread.sleep throws
				// InterruptedException and the catch ends the run. done() still sees isCancelled
				// and reports the flag set here.
				cancel(true);
			}
			if (!AppManager.isAllTAModesOFF() && ! alive.contains("TOP/TA") )  {
				logger.error("Trying to upload TA modes to non TA model");
				illegalTAupload = true;
				cancel(true);
			}
			
			//only allow versions above 5.00; the version is the 4 chars before the first CR
			char cr = 0x0D;//CR
			int crIdx  = -1;
			int versionIdx = - 1;
			float versionNumber=0;
			String versionSubstring = "";
			crIdx = alive.indexOf(cr);
			// Example: a reply whose first CR follows the text 5.10 parses to 5.1 and passes,
			// while 5.00 parses to 5.0 and is refused. A reply with no CR, or with a CR at index
			// 0, is refused outright.
			if (crIdx > 0) {
				versionIdx = crIdx-4;
				if (versionIdx < crIdx) {
					versionSubstring = alive.substring(versionIdx, crIdx);
					versionNumber = Float.parseFloat(versionSubstring);
					if (versionNumber <= 5.0) {
						this.illegalVersionUpload = true;
						logger.info("Trying to upload to version <= 5.00. Model found: "+alive );
						cancel(true);
					}
				} else {
					this.illegalVersionUpload = true;
					logger.info("Invalid Model String-2 . Model found: "+alive );
					cancel(true);
				}
			} else {
				this.illegalVersionUpload = true;
				logger.info("Invalid Model String-1 . Model found: "+alive );
				cancel(true);
			}
			
			//ok proceed with upload
			logger.info("Uploading to "+alive);

			//enter PROGR mode
			uploader.writeString(PROGR);
			Thread.sleep(AppManager.msAfterProgr);
			
			int progress = 0;
			for (Program p: programs) {
				ProgramPrinter printer = new ProgramPrinter(p);
				while (printer.hasNext()) {
					String toWrite = printer.next();
					boolean badTransmission = true;
					int nrTries = 0;
					do {
						nrTries++;
						//this consumes any rubbish remaining in the serial port
						uploader.readString();
						
						//send next line
						uploader.writeString(toWrite);
						Thread.sleep(waitTimeIntervalMs); //wait before reading input
						String response = uploader.readString();
						if (toWrite.equals(response)) {
							progress++;
							int progressPercentage = Math.min(100, 100*progress/totalLenght + 2);
							setProgress(progressPercentage);
							badTransmission = false;
							logger.info("Successfully uploaded string,response,number of tries,progress%: " +
									toWrite + "," + response+","+nrTries+"," + progressPercentage);
						} else {
							logger.info("Failed to upload string,response,current try: " +
									toWrite + "," + response+","+nrTries + ", trying again.");
							//give up after more than 50 tries
							if (nrTries > 50) {
								logger.error("Failed 50 times, cancelling upload.");
								failed50times = true;
								cancel(true);
							}
						}
						if (Thread.interrupted() || this.isCancelled() || progressMonitor.isCanceled()) {
							logger.info("User cancelled upload (or thread was interrupted).");
							// a cancel by the checks above is reported by done()
							if (!this.isCancelled()) {
								firePropertyChange("cancelled", false, true);
							}
							return null;
						}
					} while(verifyTransmission && badTransmission);
				}
			} 
			
			//if we're here upload was successful
			setProgress(100);
			return null; 
		} catch (Exception e) {
			logger.error("Exception in uploading programs. ",e);
			return e;
		} finally {
			// end
			if (uploader != null) {
				// Once the port object exists, the end command is sent and the port closed on
				// every exit path, including cancels and exceptions.
				uploader.writeString(END);
				Thread.sleep(100);
				uploader.close();
			}
		}
	}
	
	@Override
	protected void done() {
		if (isCancelled()) {
			if (noResponse) {
				firePropertyChange("no response", false, true);
			} else if (illegalTAupload) {
				firePropertyChange("illegal TA upload", false, true);
			} else if (illegalVersionUpload) {
				firePropertyChange("illegal version upload", false, true);
			} else if (failed50times) {
				firePropertyChange("other error", false, true);
			} else {
				firePropertyChange("cancelled", false, true);
			}
		} else {
			// doInBackground returns the exception that ended the upload
			try {
				// get() yields what doInBackground returned: null for success or a user cancel,
				// and the caught exception otherwise.
				firePropertyChange(get() == null ? "done" : "other error", false, true);
			} catch (Exception e) {
				firePropertyChange("other error", false, true);
			}
		}
	}

}
