package program;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import com.fazecast.jSerialComm.SerialPort;

/**
 * A connection to one serial port. Reads never wait: they give whatever the port holds now.
 */
public class SerialConnectionMgr {
	private final SerialPort port;

	/**
	 * Opens the port, or throws when it cannot.
	 */
	public SerialConnectionMgr(String portName) throws IOException {
		port = SerialPort.getCommPort(portName);
		if (!port.openPort()) {
			throw new IOException("Could not open port " + portName);
		}
	}

	public void writeString(String text) {
		// Characters outside ASCII are sent as '?'.
		byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
		port.writeBytes(bytes, bytes.length);
	}

	/**
	 * The bytes the port holds now; empty when nothing.
	 */
	public byte[] readAllBytes() {
		int available = port.bytesAvailable();
		// A zero or negative count gives an empty array.
		if (available <= 0) {
			return new byte[0];
		}
		byte[] bytes = new byte[available];
		int read = port.readBytes(bytes, available);
		// Trims to the bytes actually read; a failed read gives an empty array.
		return Arrays.copyOf(bytes, Math.max(read, 0));
	}

	public String readString() {
		return new String(readAllBytes(), StandardCharsets.US_ASCII);
	}

	public void close() {
		port.closePort();
	}
}
