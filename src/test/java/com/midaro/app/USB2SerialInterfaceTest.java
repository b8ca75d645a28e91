package com.midaro.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.midaro.app.USB2SerialInterface.BaudRate.BaudRatesAndValues;
import com.midaro.app.USB2SerialInterface.DataBits.DataBitsAndValues;
import com.midaro.app.USB2SerialInterface.ParityOption.ParityOptionsAndValues;
import com.midaro.app.USB2SerialInterface.StopBits.StopBitsAndValues;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.MeterAdapter;

@RunWith(RobolectricTestRunner.class)
public class USB2SerialInterfaceTest {
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Listener callbacks collect here; errors are stored as number and description so a whole list
	 * can be compared as one string.
	 */
	private final List<USB2SerialAdapter> connected = new ArrayList<USB2SerialAdapter>();
	private final List<String> errors = new ArrayList<String>();
	private final AdapterConnectionListener listener = new AdapterConnectionListener() {
		@Override
		public void onAdapterConnected(USB2SerialAdapter adapter) {
			connected.add(adapter);
		}

		@Override
		public void onAdapterConnectionError(int errorNum, String description) {
			errors.add(errorNum + " " + description);
		}
	};

	@After
	public void cleanUp() {
		USB2SerialInterface.cleanup(context);
		USB2SerialInterface.setPollingInterval(100);
	}

	private static MeterAdapter plugIn(int vendorId, int productId, boolean ftdi) {
		MeterAdapter meter = new MeterAdapter(vendorId, productId, ftdi);
		meter.identification = "/XYZ5EM-100";
		return meter.plugIn(true);
	}

	/**
	 * Advances the main looper by 300 ms so queued broadcasts and posted callbacks run.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	/** Plugs the adapter in before the layer starts, then auto-connects it. */
	private USB2SerialAdapter connect(MeterAdapter meter) {
		USB2SerialInterface.initialize(context);
		USB2SerialInterface.autoConnect(listener, context);
		// The connected list is read only after idling, because the connection callback arrives
		// through the looper.
		idle();
		// Drops the transfers sent while connecting, so tests see only the transfers they cause;
		// prolificIgnoresBreak relies on this to expect zero.
		meter.controlTransfers.clear();
		// The newest connection is returned, so a second connect call yields the adapter just
		// added.
		return connected.get(connected.size() - 1);
	}

	private static byte[] request(USB2SerialAdapter adapter) throws InterruptedException {
		final ByteArrayOutputStream received = new ByteArrayOutputStream();
		// A one-element array lets the anonymous listener store the device id; -1 stays if no data
		// arrives, which the later assertion catches.
		final int[] id = { -1 };
		adapter.setDataListener(new USB2SerialAdapter.DataListener() {
			@Override
			public void onDataReceived(int deviceId, byte[] data) {
				id[0] = deviceId;
				received.write(data, 0, data.length);
			}
		});
		adapter.sendData("/?!\r\n".getBytes());
		// Waits at most 40 rounds of 50 ms, about 2 s, stopping once all 13 bytes are in; data may
		// arrive in several pieces, hence the appending.
		for (int i = 0; i < 40 && received.size() < 13; i++) {
			Thread.sleep(50);
		}
		assertEquals(adapter.getDeviceId(), id[0]);
		return received.toByteArray();
	}

	@Test
	public void connectsOnlyTheDeviceWithTheGivenIds() {
		// Two adapters are attached, but only the ids passed to connectProlific may be connected.
		plugIn(0x0403, 0x6001, true);
		plugIn(0x067B, 0x2303, false);
		USB2SerialInterface.initialize(context);
		USB2SerialInterface.connectProlific(listener, 0x067B, 0x2303, context);
		idle();
		assertEquals(1, connected.size());
		assertEquals(0x067B, connected.get(0).getVendorId());
		// Asking connectFTDI for the same ids reports error 0 with the text checked below.
		USB2SerialInterface.connectFTDI(listener, 0x067B, 0x2303, context);
		idle();
		assertEquals("[0 No available adapter]", errors.toString());
		// a device plugged in later gets its driver by its ids, so unknown ids get none
		MeterAdapter other = plugIn(0x1A86, 0x7523, false);
		idle();
		assertFalse(other.claimed);
	}

	@Test
	public void pollingIntervalIsUsedByTheNextConnection() {
		// Set before connecting; the 700 ms then shows up as a wait inside setCommSettings on the
		// caller's thread.
		USB2SerialInterface.setPollingInterval(700);
		USB2SerialAdapter adapter = connect(plugIn(0x067B, 0x2303, false));
		long start = System.currentTimeMillis();
		adapter.setCommSettings(BaudRatesAndValues.BAUD_9600, DataBitsAndValues.DATA_7_BIT,
				ParityOptionsAndValues.PARITY_EVEN, StopBitsAndValues.STOP_1_BIT);
		assertTrue(System.currentTimeMillis() - start >= 700);
	}

	@Test
	public void cleanupDisconnectsEveryAdapter() throws InterruptedException {
		MeterAdapter first = plugIn(0x067B, 0x2303, false);
		MeterAdapter second = plugIn(0x0403, 0x6001, true);
		connect(first);
		// connect links the first adapter; this second autoConnect picks up the remaining one,
		// giving two connections.
		USB2SerialInterface.autoConnect(listener, context);
		idle();
		assertEquals(2, connected.size());
		USB2SerialInterface.cleanup(context);
		// The first 1.2 s lets any read in flight end; the bulk-in count must then stay still, so
		// no read loop keeps polling either adapter.
		Thread.sleep(1200);
		int calls = first.bulkInCalls + second.bulkInCalls;
		Thread.sleep(1200);
		assertEquals(calls, first.bulkInCalls + second.bulkInCalls);
	}

	@Test
	public void convertsBytesToHexDump() {
		// Each byte becomes two lowercase hex digits and a trailing space, so 0xFF prints as ff
		// and an empty array gives an empty string.
		assertEquals("01 ff 0a ", USB2SerialInterface.convertByte2String(new byte[] { 0x01, (byte) 0xFF, 0x0A }));
		assertEquals("", USB2SerialInterface.convertByte2String(new byte[0]));
	}

	@Test
	public void settingEnumsHaveValuesAndNames() {
		BaudRatesAndValues[] rates = USB2SerialInterface.BaudRate.values();
		assertEquals(USB2SerialInterface.BAUD_RATES.length, rates.length);
		// Overwriting the returned array must not change the next values() result, so each call
		// hands out its own array.
		rates[0] = null;
		assertEquals(BaudRatesAndValues.BAUD_300, USB2SerialInterface.BaudRate.values()[0]);
		// BAUD_9600 has ordinalDegeri 5, the same index CommandSet maps from the character '5'.
		assertEquals(5, USB2SerialInterface.BaudRate.valueOf("BAUD_9600").ordinalDegeri);
		assertEquals(DataBitsAndValues.DATA_8_BIT, USB2SerialInterface.DataBits.valueOf("DATA_8_BIT"));
		assertEquals(3, USB2SerialInterface.ParityOption.values().length);
		assertEquals(StopBitsAndValues.STOP_2_BIT, USB2SerialInterface.StopBits.valueOf("STOP_2_BIT"));
	}

	@Test
	public void prolificPassesReceivedBytesWithDeviceId() throws InterruptedException {
		USB2SerialAdapter adapter = connect(plugIn(0x067B, 0x2303, false));
		// The listener gets the bytes exactly as the meter sent them, tagged with this adapter's
		// device id.
		assertEquals("/XYZ5EM-100\r\n", new String(request(adapter)));
	}

	@Test
	public void ftdiDropsStatusBytes() throws InterruptedException {
		USB2SerialAdapter adapter = connect(plugIn(0x0403, 0x6001, true));
		assertEquals("/XYZ5EM-100\r\n", new String(request(adapter)));
	}

	@Test
	public void prolificWritesLineCodingOnlyWhenChanged() {
		MeterAdapter meter = plugIn(0x067B, 0x2303, false);
		USB2SerialAdapter adapter = connect(meter);
		// The adapter already holds these values after connecting, so nothing is written, as the
		// zero count shows.
		adapter.setCommSettings(BaudRatesAndValues.BAUD_300, DataBitsAndValues.DATA_7_BIT,
				ParityOptionsAndValues.PARITY_EVEN, StopBitsAndValues.STOP_1_BIT);
		assertEquals(0, meter.controlTransfers.size());
		adapter.setCommSettings(BaudRatesAndValues.BAUD_9600, DataBitsAndValues.DATA_8_BIT,
				ParityOptionsAndValues.PARITY_NONE, StopBitsAndValues.STOP_2_BIT);
		// the new baud goes out first with the old stop, parity and data bytes
		assertArrayEquals(new byte[] { (byte) 0x80, 0x25, 0, 0, 0, 2, 7 }, meter.controlTransfers.get(0).data);
		assertArrayEquals(new byte[] { (byte) 0x80, 0x25, 0, 0, 2, 0, 8 }, meter.lineCoding);
		assertEquals(BaudRatesAndValues.BAUD_9600, adapter.getBaudRate());
		assertEquals(StopBitsAndValues.STOP_2_BIT, adapter.getStopBit());
	}

	@Test
	public void ftdiSendsDivisorAndLineValue() {
		MeterAdapter meter = plugIn(0x0403, 0x6001, true);
		USB2SerialAdapter adapter = connect(meter);
		adapter.setCommSettings(BaudRatesAndValues.BAUD_2400, DataBitsAndValues.DATA_8_BIT,
				ParityOptionsAndValues.PARITY_ODD, StopBitsAndValues.STOP_2_BIT);
		// Transfer 0 carries the baud value and transfer 3 the line value, with two other
		// transfers between them; the exact values for 2400 baud, 8 data bits, odd parity and 2
		// stop bits are pinned.
		assertEquals(0x03, meter.controlTransfers.get(0).request);
		assertEquals(1250, meter.controlTransfers.get(0).value);
		assertEquals(0x04, meter.controlTransfers.get(3).request);
		assertEquals(4360, meter.controlTransfers.get(3).value);
		assertEquals(ParityOptionsAndValues.PARITY_ODD, adapter.getParityOption());
	}

	@Test
	public void ftdiHoldsBreakForGivenTime() {
		MeterAdapter meter = plugIn(0x0403, 0x6001, true);
		USB2SerialAdapter adapter = connect(meter);
		long start = System.currentTimeMillis();
		// sendBreak blocks for the given time, sending the line value once with bit 0x4000 set and
		// then again without it.
		adapter.sendBreak(300);
		assertTrue(System.currentTimeMillis() - start >= 300);
		assertEquals(2, meter.controlTransfers.size());
		assertEquals(519 | 0x4000, meter.controlTransfers.get(0).value);
		assertEquals(519, meter.controlTransfers.get(1).value);
	}

	@Test
	public void prolificIgnoresBreak() {
		MeterAdapter meter = plugIn(0x067B, 0x2303, false);
		// An adapter with ftdi false records no control transfer when asked to send a break.
		connect(meter).sendBreak(300);
		assertEquals(0, meter.controlTransfers.size());
	}
}
