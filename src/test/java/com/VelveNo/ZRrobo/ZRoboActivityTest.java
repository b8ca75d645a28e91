package com.VelveNo.ZRrobo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.midaro.app.USB2SerialInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.MeterAdapter;

@RunWith(RobolectricTestRunner.class)
public class ZRoboActivityTest {
	private static final String PROLIFIC_NAME = "Prolific Technology Inc. : USB-Serial Controller";
	private static final String SETTINGS = "Current settings: BAUD_300, DATA_7_BIT, PARITY_EVEN, STOP_1_BIT";

	@Rule
	public TemporaryFolder usbDevices = new TemporaryFolder();
	private ActivityController<ZRoboActivity> controller;
	private ZRoboActivity activity;

	@Before
	public void emptyDeviceFolder() {
		UsbDeviceManager.usbDevicesPath = usbDevices.getRoot().getPath();
	}

	@After
	public void stop() {
		if (controller != null) {
			controller.destroy();
		}
	}

	/** Adds a device to the Linux USB device folder; null leaves a file out. */
	static void linuxDevice(File folder, String name, String vid, String pid, String manufacturer, String product) throws Exception {
		File device = new File(folder, name);
		device.mkdirs();
		String[][] files = { { "idVendor", vid }, { "idProduct", pid }, { "manufacturer", manufacturer }, { "product", product } };
		for (String[] file : files) {
			if (file[1] != null) {
				Files.write(new File(device, file[0]).toPath(), (file[1] + "\n").getBytes("UTF-8"));
			}
		}
	}

	static MeterAdapter meter(int vendorId, int productId, boolean ftdi, String identification, String... dataLines) {
		MeterAdapter meter = new MeterAdapter(vendorId, productId, ftdi);
		meter.identification = identification;
		meter.dataLines = Arrays.asList(dataLines);
		return meter;
	}

	static MeterAdapter prolific() {
		return meter(0x067B, 0x2303, false, "/XYZ5EM-100", "1.8.0(004215.371*kWh)", "0.9.1(12:30:00)");
	}

	static void idle(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private void start() {
		controller = Robolectric.buildActivity(ZRoboActivity.class).setup();
		activity = controller.get();
		idle(300);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private Spinner ports() {
		return activity.findViewById(R.id.spinnerPorts);
	}

	private String readMeter() throws InterruptedException {
		Button read = activity.findViewById(R.id.meterReadButton);
		long clicked = System.currentTimeMillis();
		read.performClick();
		// the read's 2.3 s of waiting stays off the UI thread
		assertTrue(System.currentTimeMillis() - clicked < 2000);
		assertFalse(read.isEnabled());
		for (int i = 0; i < 150 && !read.isEnabled(); i++) {
			idle(100);
			Thread.sleep(50);
		}
		assertTrue(read.isEnabled());
		return text(R.id.editTextMemo);
	}

	static boolean sent(MeterAdapter meter, int requestType, int request) {
		for (MeterAdapter.ControlTransfer transfer : meter.controlTransfers) {
			if (transfer.requestType == requestType && transfer.request == request) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void opensScreenWithBaudListAndNoAdapter() {
		final List<Activity> destroyed = new ArrayList<Activity>();
		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity a, Bundle b) {}
			public void onActivityStarted(Activity a) {}
			public void onActivityResumed(Activity a) {}
			public void onActivityPaused(Activity a) {}
			public void onActivityStopped(Activity a) {}
			public void onActivitySaveInstanceState(Activity a, Bundle b) {}
			public void onActivityDestroyed(Activity a) {
				destroyed.add(a);
			}
		});
		start();
		assertEquals(0, destroyed.size());
		Spinner bauds = activity.findViewById(R.id.spinnerBaud);
		assertEquals(USB2SerialInterface.BAUD_RATES.length, bauds.getCount());
		for (int i = 0; i < bauds.getCount(); i++) {
			assertEquals(USB2SerialInterface.BAUD_RATES[i], bauds.getItemAtPosition(i).toString());
		}
		assertEquals(0, ports().getCount());
		assertEquals("Read meter", text(R.id.meterReadButton));
		assertEquals("", text(R.id.textViewTest));
		assertEquals("", text(R.id.editTextMemo));
		assertEquals(activity.getString(R.string.no_adapter_info_text), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void autoConnectsProlificNamedFromDeviceFolder() throws Exception {
		linuxDevice(usbDevices.getRoot(), "1-1", "067b", "2303", "Prolific Technology Inc.", "USB-Serial Controller");
		MeterAdapter meter = prolific().plugIn(true);
		start();
		assertEquals(PROLIFIC_NAME, ports().getSelectedItem());
		assertTrue(ShadowToast.showedToast("Adapter " + PROLIFIC_NAME + " connected"));
		assertEquals(SETTINGS, text(R.id.textViewTest));
		assertTrue(meter.claimed);
		assertTrue(sent(meter, 0xa1, 0x21));
	}

	@Test
	public void autoConnectsFtdiNamedByDeviceId() {
		MeterAdapter meter = meter(0x0403, 0x6001, true, "/XYZ5EM-100").plugIn(true);
		start();
		String id = "" + meter.device.getDeviceId();
		assertEquals(id, ports().getSelectedItem());
		assertTrue(ShadowToast.showedToast("Adapter " + id + " connected"));
		assertEquals(SETTINGS, text(R.id.textViewTest));
		assertTrue(sent(meter, 0x40, 0x03));
	}

	@Test
	public void refusedPermissionConnectsNothing() {
		MeterAdapter meter = prolific().plugIn(false);
		start();
		assertEquals(0, ports().getCount());
		assertFalse(meter.claimed);
	}

	@Test
	public void readsMeterThroughProlificAndSwitchesBaud() throws Exception {
		MeterAdapter meter = prolific().plugIn(true);
		start();
		String memo = readMeter();
		assertTrue(memo, memo.startsWith("/XYZ5EM-100\r\n\u00021.8.0(004215.371*kWh)\r\n0.9.1(12:30:00)\r\n!\r\n\u0003"));
		assertEquals(memo.indexOf('\u0003') + 2, memo.length());
		assertEquals(activity.getString(R.string.correct_readout), ShadowToast.getTextOfLatestToast());
		// 9600 baud, 1 stop bit, even parity, 7 data bits after the identification's '5'
		assertTrue(Arrays.equals(new byte[] { (byte) 0x80, 0x25, 0, 0, 0, 2, 7 }, meter.lineCoding));
	}

	@Test
	public void readsLongReadoutThroughFtdiWithoutStatusBytes() throws Exception {
		String[] lines = new String[12];
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < lines.length; i++) {
			lines[i] = "1.8." + i + "(00" + i + "215.371*kWh)";
			body.append(lines[i]).append("\r\n");
		}
		MeterAdapter meter = meter(0x0403, 0x6001, true, "/XYZ5EM-100", lines).plugIn(true);
		start();
		String memo = readMeter();
		assertTrue(memo, memo.contains("\u0002" + body + "!\r\n\u0003"));
		assertFalse(memo.contains("\u0001"));
		assertEquals(activity.getString(R.string.correct_readout), ShadowToast.getTextOfLatestToast());
		// the last baud divisor sent is 9600's
		int divisor = 0;
		for (MeterAdapter.ControlTransfer transfer : meter.controlTransfers) {
			if (transfer.request == 0x03) {
				divisor = transfer.value;
			}
		}
		assertEquals(16696, divisor);
	}

	@Test
	public void wrongBccGivesReadoutFailed() throws Exception {
		MeterAdapter meter = prolific().plugIn(true);
		meter.bccNoise = 0x10;
		start();
		readMeter();
		assertEquals(activity.getString(R.string.readout_failed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void meterThatStopsSendingGivesReadoutFailed() throws Exception {
		MeterAdapter meter = prolific().plugIn(true);
		meter.readoutLimit = 10;
		start();
		String memo = readMeter();
		assertTrue(memo.endsWith("\u00021.8.0(004"));
		assertEquals(activity.getString(R.string.readout_failed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void readWithoutAdapterWarnsAndAutoConnectsAgain() throws Exception {
		start();
		ShadowToast.reset();
		activity.findViewById(R.id.meterReadButton).performClick();
		assertTrue(ShadowToast.showedToast(activity.getString(R.string.no_adapter_warning)));
		assertEquals(activity.getString(R.string.no_adapter_info_text), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void choosingOtherPortMakesItCurrent() throws Exception {
		linuxDevice(usbDevices.getRoot(), "1-1", "067b", "2303", "Prolific Technology Inc.", "USB-Serial Controller");
		prolific().plugIn(true);
		meter(0x0403, 0x6001, true, "/FTD5EM-200").plugIn(true);
		start();
		USB2SerialInterface.autoConnect(activity, activity);
		idle(300);
		assertEquals(2, ports().getCount());
		int first = ports().getSelectedItemPosition();
		readMeter();
		Spinner bauds = activity.findViewById(R.id.spinnerBaud);

		String other = ports().getItemAtPosition(1 - first).toString();
		ports().setSelection(1 - first);
		idle(300);
		assertEquals(activity.getString(R.string.adapter_switched_to) + other, ShadowToast.getTextOfLatestToast());
		assertEquals(SETTINGS, text(R.id.textViewTest));
		assertEquals(0, bauds.getSelectedItemPosition());

		ports().setSelection(first);
		idle(300);
		assertEquals(SETTINGS.replace("BAUD_300", "BAUD_9600"), text(R.id.textViewTest));
		assertEquals(5, bauds.getSelectedItemPosition());
	}

	private void assertDriverForVendor(String vendor, int requestType, int request) throws Exception {
		linuxDevice(usbDevices.getRoot(), "1-1", "1a86", "7523", vendor, "Serial");
		MeterAdapter meter = meter(0x1A86, 0x7523, false, "/XYZ5EM-100").plugIn(true);
		start();
		assertEquals(1, ports().getCount());
		assertTrue(sent(meter, requestType, request));
		meter.unplug();
		controller.destroy();
		controller = null;
	}

	@Test
	public void unknownAdapterGetsDriverByVendorName() throws Exception {
		assertDriverForVendor("Prol\u0130f\u0130c", 0xa1, 0x21);
		assertDriverForVendor("FTDI", 0x40, 0x03);
	}

	@Test
	public void unknownAdapterOfUnknownVendorLetsUserChooseDriver() throws Exception {
		linuxDevice(usbDevices.getRoot(), "1-1", "1a86", "7523", "QinHeng", "Serial");
		MeterAdapter meter = meter(0x1A86, 0x7523, true, "/XYZ5EM-100").plugIn(true);
		start();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.choose_adapter), shadowOf(dialog).getTitle());
		assertEquals("[Prolific, FTDI]", Arrays.toString(shadowOf(dialog).getItems()));
		shadowOf(dialog).clickOnItem(1);
		idle(300);
		assertEquals(1, ports().getCount());
		assertTrue(sent(meter, 0x40, 0x03));
		assertFalse(sent(meter, 0xa1, 0x21));
	}

	@Test
	public void plugInAndPullOutWhileRunning() throws Exception {
		start();
		MeterAdapter meter = prolific().plugIn(true);
		idle(300);
		assertTrue(meter.claimed);
		Thread.sleep(500);
		assertTrue(meter.bulkInCalls > 0);
		assertEquals(0, ports().getCount());

		meter.unplug();
		idle(300);
		Thread.sleep(1500);
		int calls = meter.bulkInCalls;
		Thread.sleep(300);
		assertEquals(calls, meter.bulkInCalls);

		meter.controlTransfers.clear();
		meter.plugIn(true);
		idle(300);
		assertTrue(sent(meter, 0xa1, 0x21));
	}
}
