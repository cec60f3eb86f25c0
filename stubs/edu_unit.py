#!/usr/bin/env python3
"""Stand-in for the EDU control unit, a device that is not rebuilt here.

It answers like a unit on a serial port, over a pseudo-terminal linked at the
path given (e.g. /dev/ttyEDU0, which jSerialComm lists; making it needs root):
  "start\\r\\n"  answers "<model> <serial number> <version>\\r\\n"
  "progr\\r\\n"  enters program mode: each line then is echoed back and printed
  "end\\r\\n"    leaves program mode
It runs until stopped.
"""
import argparse
import os
import pty
import signal
import sys
import tty


def main():
	parser = argparse.ArgumentParser(description="EDU control unit stand-in")
	parser.add_argument("path", help="link to make to the pseudo-terminal, e.g. /dev/ttyEDU0")
	parser.add_argument("--model", default="EDU2AE/TOP/TA", help="e.g. EDU2AE/TOP for a unit without TOP/TA")
	parser.add_argument("--serial", default="A1234")
	parser.add_argument("--version", default="5.10", help="e.g. 4.90")
	parser.add_argument("--no-echo", action="store_true", help="a unit that echoes no program line")
	args = parser.parse_args()

	master, slave = pty.openpty()
	# the other end stays open, so that each new connection finds the unit
	tty.setraw(slave)
	if os.path.lexists(args.path):
		os.remove(args.path)
	os.symlink(os.ttyname(slave), args.path)
	signal.signal(signal.SIGTERM, lambda signum, frame: sys.exit(0))
	print(args.path, flush=True)

	programMode = False
	received = b""
	try:
		while True:
			received += os.read(master, 1024)
			while b"\n" in received:
				line, received = received.split(b"\n", 1)
				line += b"\n"
				if line == b"end\r\n":
					programMode = False
				elif programMode:
					if not args.no_echo:
						os.write(master, line)
					print(line.decode("ascii", "replace").rstrip("\r\n"), flush=True)
				elif line == b"start\r\n":
					os.write(master, ("%s %s %s\r\n" % (args.model, args.serial, args.version)).encode("ascii"))
				elif line == b"progr\r\n":
					programMode = True
	finally:
		os.remove(args.path)


if __name__ == "__main__":
	main()
