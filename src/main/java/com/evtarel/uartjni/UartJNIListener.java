/*
 * Callback for bytes read; size counts the valid bytes in buffer.
 */
package com.evtarel.uartjni;

public interface UartJNIListener {
	public void onReceive(byte[] buffer, int size);
}
