package standin;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Parcelable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for a USB (OTG) ID-card reader plugged into the phone: plugIn() attaches a reader
 * device with one bulk IN and one bulk OUT endpoint to Robolectric's USB manager, and once the
 * module has claimed its interface, the reader stand-in answers the frames written to it.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowReaderUsbConnection extends ShadowUsbDeviceConnection {
	private static ReaderStandIn reader;

	public static UsbDevice plugIn(ReaderStandIn plugged, boolean permitted) {
		reader = plugged;
		UsbInterface usbInterface = new UsbInterface(0, 0, "reader", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
		usbInterface.setEndpoints(new Parcelable[] {
				new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
				new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0) });
		UsbConfiguration configuration = new UsbConfiguration(1, "reader", 0, 50);
		configuration.setInterfaces(new Parcelable[] { usbInterface });
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0400, 0xC35A, 0, 0, 0, "standin",
				"ID card reader", "1.0", new UsbConfiguration[] { configuration }, null, false, false, false, false,
				false).build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName) {
						return "0001";
					}
				});
		UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
		shadowOf(manager).addOrUpdateUsbDevice(device, permitted);
		return device;
	}

	@Resetter
	public static void reset() {
		reader = null;
	}

	@Implementation
	@Override
	protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
		boolean claimed = super.claimInterface(usbInterface, force);
		if (reader != null) {
			// Robolectric's USB pipes wake a waiting reader only on flush, which its transfers do
			// not do: without polling and flushing here each frame would wait up to a second.
			// Replies go straight into the module's read request (ShadowUsbRequest's pipe).
			final InputStream written = getOutgoingDataStream();
			reader.serve(new InputStream() {
				@Override
				public int read() throws IOException {
					byte[] one = new byte[1];
					return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
				}

				@Override
				public int read(byte[] b, int off, int len) throws IOException {
					while (written.available() == 0) {
						try {
							Thread.sleep(2);
						} catch (InterruptedException e) {
							throw new IOException(e);
						}
					}
					return written.read(b, off, len);
				}
			}, new OutputStream() {
				@Override
				public void write(int b) throws IOException {
					write(new byte[] { (byte) b }, 0, 1);
				}

				@Override
				public void write(byte[] b, int off, int len) throws IOException {
					// What writeIncomingData does, but flushed, and letting a refused write fail.
					UsbRequest request = ReflectionHelpers.callInstanceMethod(
							ReflectionHelpers.getField(ShadowReaderUsbConnection.this, "dataListener"), "getUsbRequest");
					OutputStream pipe = ReflectionHelpers.getField(Shadow.extract(request), "incomingDataPipedOutputStream");
					pipe.write(b, off, len);
					pipe.flush();
				}
			});
		}
		return claimed;
	}
}
