/*
 * Shows upload progress and the final outcome for a ProgramUploader, which registers this object
 * as a property-change listener. The parent component is hidden while the monitor is up. Each
 * terminal event (cancelled, no response, illegal TA upload, illegal version upload, other error,
 * done) with value true shows its dialog, makes the parent visible again and closes the monitor.
 * Progress events only move the bar.
 */
package gui;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;

public class UploaderProgress extends ProgressMonitor implements PropertyChangeListener{
	private Component frame ;
	/**
	 * Set by every error dialog, so a later cancelled event skips its generic warning.
	 */
	private boolean alreadyWarned = false;
	private String portName;

	public UploaderProgress(Component parentComponent, Object message,
			String note, int min, int max, String portName) {
		super(parentComponent, message, note, min, max);
		this.frame = parentComponent;
		this.frame.setVisible(false);
		this.portName = portName;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if ("progress".equals(evt.getPropertyName()) ) {
			// Progress events carry the Integer the worker passed to setProgress, from 0 to 100.
			int progress = (Integer) evt.getNewValue();
			this.setProgress(progress);
		} else if ("cancelled".equals(evt.getPropertyName()) ) {
			// Only a true new value acts, and each handler below follows the same rule.
			if ( evt.getNewValue().equals(true) ) {
				if (!alreadyWarned) {
					JOptionPane.showMessageDialog(frame, 
					"Upload cancelled.\nUnit may contain invalid program and/or sequence settings.\n"
					+ "I recommend uploading programs again.",
					"Warning",
					JOptionPane.WARNING_MESSAGE);
				}
				frame.setVisible(true);
				this.close();
			}
		} else if ("no response".equals(evt.getPropertyName()) ) {
			if ( evt.getNewValue().equals(true) ) {
				JOptionPane.showMessageDialog(frame, 
						"No response from unit on port " + portName + "\nTry 'scan ports'. " +
						"Make sure unit is switched on and displaying 'ready' on the main menu.",
						"No Response Error",
						JOptionPane.ERROR_MESSAGE);
				alreadyWarned = true;
				frame.setVisible(true);
				this.close();
			}
		} else if ("illegal TA upload".equals(evt.getPropertyName()) ) {
			if ( evt.getNewValue().equals(true) ) {
				JOptionPane.showMessageDialog(frame, 
						"Cannot upload TA modes to non TOP/TA model.\nConnect EDU TOP/TA model or select TA mode 'OFF'\n"
								+ "on all programs before uploading.",
								"Non T&A Model Error",
								JOptionPane.ERROR_MESSAGE);
				alreadyWarned = true;
				frame.setVisible(true);
				this.close();
			}
		} else if ("illegal version upload".equals(evt.getPropertyName()) ) {
			if ( evt.getNewValue().equals(true) ) {
				JOptionPane.showMessageDialog(frame, 
						"You are trying to upload to an incompatible model of EDU 2AE/TOP or 2AE/TOP/TA control unit.\n"
								+ "Only model >= v. 5.00 is supported in this EDU EXPAND version.",
								"Incompatible 2AE/TOP Model Error",
								JOptionPane.ERROR_MESSAGE);
				alreadyWarned = true;
				frame.setVisible(true);
				this.close();
			}
		} else if ("other error".equals(evt.getPropertyName()) ) {
			if ( evt.getNewValue().equals(true) ) {
				JOptionPane.showMessageDialog(frame, 
						"Encountered error during upload.\nPlease try again.",
								"Upload Error",
								JOptionPane.ERROR_MESSAGE);
				alreadyWarned = true;
				frame.setVisible(true);
				this.close();
			}
		} else if ("done".equals(evt.getPropertyName()) ) {
			if ( evt.getNewValue().equals(true) ) {
				// A user who pressed Cancel can still reach done, because ProgramUploader returns
				// null in that case. The success message therefore shows only when the monitor was
				// not canceled.
				if (! this.isCanceled()) {
					JOptionPane.showMessageDialog(frame, "Programs successfully uploaded.");
				}
				frame.setVisible(true);
				this.close();
			}
		}
		
	}
}
