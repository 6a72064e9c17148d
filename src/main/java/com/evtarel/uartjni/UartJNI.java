/*
 * Opens a serial device through native methods at a fixed path and baud rate, and reads it one
 * byte at a time on a background thread, handing each byte to a registered listener. portOpen sets
 * the connection flag, gets a descriptor from the native open, wraps it in input and output
 * streams and starts the reader. portClose clears the flag and both streams, then calls the native
 * close. The constructor opens the port at once.
 */
package com.evtarel.uartjni;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UartJNI implements UartJNIListener {
	private FileDescriptor mFd;
	private volatile FileInputStream mFileInputStream;
	private FileOutputStream mFileOutputStream;
	private volatile ReadThread mReadThread;
	private UartJNIListener mListener;
	private volatile boolean mConnectFlag = false;

	/* for packet process */
	byte packet[] = new byte[100];
	int pt;
	boolean start = false;

	private class ReadThread extends Thread {

		@Override
		public void run() {

			super.run();
			// portClose clears mConnectFlag and portOpen starts a new reader, so the loop stops after
			// the read in progress returns.
			while (!isInterrupted() && mConnectFlag && mReadThread == this) {
				int size;

				try {
					// A one-byte buffer means every read hands the listener exactly one byte with
					// size 1.
					byte[] buffer = new byte[1];
					if (mFileInputStream == null)
						return;

					// Blocks until a byte arrives, so a closed port is noticed only after this
					// read returns or throws.
					size = mFileInputStream.read(buffer);
					if (size > 0) {
						onReceive(buffer, size);
					}
				} catch (IOException e) {
					e.printStackTrace();
					return;
				}
			}
		}

	}

	public UartJNI() {
		/* default open */
		portOpen();
	}

	@Override
	public void onReceive(byte[] buffer, int size) {
		// Bytes that arrive before a listener is set are dropped.
		if (mListener != null) {
			mListener.onReceive(buffer, size);
		}
	}

	public void portOpen() {
		String path = "/dev/ttyUSB0";
		int baudrate = 57600;

		/* Open the serial port */
		if (!mConnectFlag) {
			mConnectFlag = true;
			mFd = open(path, baudrate, 0);
			// Without the device, open returns null: the port stays closed and the next portOpen
			// tries again.
			if (mFd == null) {
				mConnectFlag = false;
				return;
			}
			mFileInputStream = new FileInputStream(mFd);
			mFileOutputStream = new FileOutputStream(mFd);

			mReadThread = new ReadThread();
			mReadThread.start();
		}
	}

	public void portClose() {
		if (mConnectFlag) {
			mConnectFlag = false;
			mFileInputStream = null;
			mFileOutputStream = null;
			this.close();
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		// Releases the device if the object is collected while the port is still open.
		portClose();
		super.finalize();
	}

	public void setListener(UartJNIListener listener) {
		mListener = listener;
	}

	public InputStream getInputStream() {
		return mFileInputStream;
	}

	public OutputStream getOutputStream() {
		return mFileOutputStream;
	}

	private native static FileDescriptor open(String path, int baudrate,
			int flags);

	public native void close();
	static {
		// Runs at class load, before any native call; a missing library fails class initialization
		// with UnsatisfiedLinkError.
		System.loadLibrary("UartJNI");
	}
}
