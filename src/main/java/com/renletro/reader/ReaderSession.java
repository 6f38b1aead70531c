/*
 * Opens the link to the card reader and exposes it as the input and output streams that
 * ReaderConnection's send and receive use. connect tries USB and connectTo tries Bluetooth. Each
 * moves the state through CONNECTING to CONNECTED, or back to NONE on failure, and every change is
 * pushed to the state adapter. For USB the streams are built here over one interface: reads queue
 * a request on the IN endpoint and wait for it, and writes are bulk transfers on the other
 * endpoint.
 */
package com.renletro.reader;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import com.renletro.packet.Packet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * The link to an ID card reader: Bluetooth RFCOMM to an address, or the USB (OTG) reader when no
 * address is given. Frames go through ReaderConnection's codec.
 */
public class ReaderSession extends ReaderConnection {
	private final ReaderStateAdapter stateAdapter;
	/**
	 * Mirrors the last state sent to the adapter; starts at NONE.
	 */
	private int state = ReadIDCardDriver.STATE_READER_NONE;
	private BluetoothSocket btSocket;
	private UsbDeviceConnection usbConnection;

	public ReaderSession(ReaderStateAdapter stateAdapter) {
		super(null);
		this.stateAdapter = stateAdapter;
	}

	/**
	 * Opens the first attached USB reader the app may use. Returns 0, -1 when there is none, or
	 * -2 when it cannot be opened.
	 */
	public int connect() {
		setState(ReadIDCardDriver.STATE_READER_CONNECTING);
		UsbManager manager = (UsbManager) ReaderManagerService.context.getSystemService(Context.USB_SERVICE);
		// Only the first device the app already holds permission for is tried, and openUsb's
		// result is returned as is; devices without permission are skipped.
		for (UsbDevice device : manager.getDeviceList().values()) {
			if (manager.hasPermission(device)) {
				return openUsb(manager, device);
			}
		}
		ReaderLog.writeLog("没有已授权的USB读头");
		setState(ReadIDCardDriver.STATE_READER_NONE);
		return -1;
	}

	/**
	 * Connects to the Bluetooth reader at address. Returns 0, or -2 when the connection fails.
	 */
	public int connectTo(String address) {
		setState(ReadIDCardDriver.STATE_READER_CONNECTING);
		try {
			btSocket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
					.createRfcommSocketToServiceRecord(BtCardReader.SPP_UUID);
			btSocket.connect();
			input = new DataInputStream(btSocket.getInputStream());
			output = new DataOutputStream(btSocket.getOutputStream());
		} catch (Exception e) {
			ReaderLog.writeLog("蓝牙连接失败:" + address + "," + e.getMessage());
			// close also resets the state to NONE, so the adapter is not left at CONNECTING after
			// a failure.
			close();
			return -2;
		}
		setState(ReadIDCardDriver.STATE_READER_CONNECTED);
		return 0;
	}

	private int openUsb(UsbManager manager, UsbDevice device) {
		final UsbDeviceConnection connection = manager.openDevice(device);
		UsbInterface usbInterface = device.getInterface(0);
		// Claiming with force set detaches any kernel driver from interface 0 so the app can use
		// its endpoints.
		if (connection == null || !connection.claimInterface(usbInterface, true)) {
			close();
			return -2;
		}
		usbConnection = connection;
		UsbEndpoint in = null;
		UsbEndpoint out = null;
		// The last IN endpoint found becomes the read endpoint, and the last endpoint of any other
		// direction becomes the write endpoint.
		for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
			UsbEndpoint endpoint = usbInterface.getEndpoint(i);
			if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
				in = endpoint;
			} else {
				out = endpoint;
			}
		}
		final UsbEndpoint outEndpoint = out;
		// One request object serves every read: each read queues a buffer on it and blocks in
		// requestWait until the transfer comes back.
		final UsbRequest request = new UsbRequest();
		request.initialize(connection, in);
		input = new DataInputStream(new InputStream() {
			@Override
			public int read() throws IOException {
				byte[] one = new byte[1];
				read(one, 0, 1);
				return one[0] & 0xFF;
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				// A failed queue or a null from requestWait becomes an IOException, which the
				// caller sees.
				if (!request.queue(ByteBuffer.wrap(b, off, len), len) || connection.requestWait() == null) {
					throw new IOException("USB读取失败");
				}
				return len;
			}
		});
		output = new DataOutputStream(new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				write(new byte[] { (byte) b }, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				// Each write goes out as one bulk transfer with a 3000 ms timeout; a negative
				// count means it failed.
				if (connection.bulkTransfer(outEndpoint, b, off, len, 3000) < 0) {
					throw new IOException("USB写入失败");
				}
			}
		});
		setState(ReadIDCardDriver.STATE_READER_CONNECTED);
		return 0;
	}

	/**
	 * Sends one frame to the reader and returns its reply.
	 */
	public Packet transceive(Packet packet) throws IOException {
		// One frame goes out, then one reply frame is read by ReaderConnection's receive into a
		// fresh Packet.
		send(packet);
		return receive(new Packet());
	}

	/**
	 * Drops reply bytes left over from an ended transaction.
	 */
	public void reset() {
		try {
			if (input != null) {
				// Skips only what the stream reports as already available, so it never waits for
				// more bytes.
				input.skip(input.available());
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public int getState() {
		return state;
	}

	public void close() {
		closeConnection(false);
		try {
			if (btSocket != null) {
				btSocket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (usbConnection != null) {
			usbConnection.close();
		}
		// Both handles are cleared so a later close does not close them again.
		btSocket = null;
		usbConnection = null;
		setState(ReadIDCardDriver.STATE_READER_NONE);
	}

	private void setState(int state) {
		this.state = state;
		if (stateAdapter != null) {
			stateAdapter.stateChanged(state);
		}
	}
}
