#!/usr/bin/env python3
"""Stand-in for the home network of relays and sensors behind /dev/ttyUSB0 (a device, not rebuilt).

python3 stubs/homenet.py [LINK] opens a pseudo-terminal, links LINK (default /dev/ttyUSB0) to it and
prints "ready LINK". Each 0x7E-delimited frame that the app writes is printed as one line of hex
bytes; a stdin line "motion", "window" or "gas" writes that sensor's frame to the app. The link is
removed when stdin closes or on SIGTERM.
"""
import os
import select
import signal
import sys
import tty

SENSORS = {"motion": (0x01, 3), "window": (0x0B, 4), "gas": (0x65, 5)}  # item id (byte 7), type (byte 9)


def main():
    link = sys.argv[1] if len(sys.argv) > 1 else "/dev/ttyUSB0"
    if os.path.exists(link) and not os.path.islink(link):
        sys.exit(f"{link} is a real device: not replaced")
    master, slave = os.openpty()
    tty.setraw(slave)  # kept open, so the master stays readable while the app has the port closed
    if os.path.islink(link):
        os.unlink(link)
    os.symlink(os.ttyname(slave), link)
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    try:
        print("ready", link, flush=True)
        frame, typed = None, b""
        while True:
            ready = select.select([master, 0], [], [])[0]
            if master in ready:
                for byte in os.read(master, 256):
                    if frame is not None:
                        frame.append(byte)
                        if byte == 0x7E:
                            print(" ".join("%02x" % b for b in frame), flush=True)
                            frame = None
                    elif byte == 0x7E:
                        frame = [byte]
            if 0 in ready:
                data = os.read(0, 256)
                if not data:
                    break
                *lines, typed = (typed + data).split(b"\n")
                for word in (line.strip().decode() for line in lines):
                    if word not in SENSORS:
                        print("unknown:", word, file=sys.stderr, flush=True)
                        continue
                    item, kind = SENSORS[word]
                    os.write(master, bytes([0x7E, 0x42, 0, 0, 0x27, 0x27, 0x0C, item, 1, kind, 1, 1, 0x7E]))
    finally:
        os.unlink(link)


if __name__ == "__main__":
    main()
