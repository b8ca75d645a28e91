/*
 * The start: runs ZRoboActivity under Robolectric with the stand-in adapter of stubs/ plugged in
 * (-Dadapter=prolific, ftdi, unknown or none), presses Read meter, prints what the screen shows and
 * writes it to target/zrobo-screen.png.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.VelveNo.ZRrobo.R;
import com.VelveNo.ZRrobo.UsbDeviceManager;
import com.VelveNo.ZRrobo.ZRoboActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

import standin.MeterAdapter;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ZRoboStart {

	@Test
	public void start() throws Exception {
		// System properties choose the device folder and adapter kind; with no flags it reads
		// stubs/usb-devices and plugs in the prolific kind.
		UsbDeviceManager.usbDevicesPath = System.getProperty("usb.devices", "stubs/usb-devices");
		String kind = System.getProperty("adapter", "prolific");
		List<String> meter = Files.readAllLines(Paths.get("stubs/meter.txt"));
		// Any other kind, such as none, leaves this null, so nothing is plugged in and the screen
		// starts without an adapter.
		MeterAdapter adapter = null;
		if (kind.equals("prolific")) {
			adapter = new MeterAdapter(0x067B, 0x2303, false);
		} else if (kind.equals("ftdi")) {
			adapter = new MeterAdapter(0x0403, 0x6001, true);
		} else if (kind.equals("unknown")) {
			// These ids match neither of the other kinds, so the activity must find a driver
			// another way, which may open the choice dialog below.
			adapter = new MeterAdapter(0x1A86, 0x7523, false);
		}
		if (adapter != null) {
			// The first line of stubs/meter.txt is the identification and the rest are data lines,
			// so the file needs at least one line here.
			adapter.identification = meter.get(0);
			adapter.dataLines = meter.subList(1, meter.size());
			adapter.plugIn(true);
		}

		// Plugging in before setup means the device is already in the UsbManager when the activity
		// starts.
		ZRoboActivity activity = Robolectric.buildActivity(ZRoboActivity.class).setup().get();
		idle(300);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// When a driver-choice dialog is open, item 0 is taken so the run goes on without a
		// person.
		if (dialog != null && dialog.isShowing()) {
			ShadowAlertDialog choice = shadowOf(dialog);
			System.out.println("Dialog: " + choice.getTitle() + " " + String.join(" / ", choice.getItems()) + ", choosing item 0");
			choice.clickOnItem(0);
			idle(300);
		}

		Button read = activity.findViewById(R.id.meterReadButton);
		read.performClick();
		// The button stays off while the read runs; each round gives the looper 100 ms and the
		// background read 50 ms of real time, for at most 150 rounds.
		for (int i = 0; i < 150 && !read.isEnabled(); i++) {
			idle(100);
			Thread.sleep(50);
		}
		// One more idle delivers anything posted as the button came back on.
		idle(100);

		System.out.println("Title: " + activity.getTitle());
		Spinner bauds = activity.findViewById(R.id.spinnerBaud);
		StringBuilder entries = new StringBuilder();
		for (int i = 0; i < bauds.getCount(); i++) {
			entries.append(i == 0 ? "" : ", ").append(bauds.getItemAtPosition(i));
		}
		System.out.println("Baud list: " + entries + " (selected " + bauds.getSelectedItem() + ")");
		Spinner ports = activity.findViewById(R.id.spinnerPorts);
		System.out.println("Port list: " + (ports.getCount() == 0 ? "(empty)" : ports.getSelectedItem() + " of " + ports.getCount()));
		System.out.println("Settings line: " + ((TextView) activity.findViewById(R.id.textViewTest)).getText());
		System.out.println("Read meter button: " + read.getText() + (read.isEnabled() ? "" : " (off)"));
		StringBuilder memo = new StringBuilder();
		for (char c : ((TextView) activity.findViewById(R.id.editTextMemo)).getText().toString().toCharArray()) {
			// Control characters other than newline print as two-digit hex in angle brackets and
			// carriage returns are dropped, so STX and ETX stay visible.
			memo.append(c == '\n' || c >= 0x20 ? String.valueOf(c) : c == '\r' ? "" : String.format("<%02x>", (int) c));
		}
		System.out.println("Memo box:\n" + memo);
		for (Toast toast : shadowOf(activity.getApplication()).getShownToasts()) {
			// The shadow's text field is read by reflection to list every toast shown, not just
			// the latest.
			System.out.println("Toast: " + ReflectionHelpers.getField(Shadow.extract(toast), "text"));
		}

		View screen = activity.getWindow().getDecorView();
		// The NATIVE graphics mode on the class is what lets draw paint real pixels into this
		// bitmap.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The target folder must already exist, since FileOutputStream does not create folders.
		try (FileOutputStream png = new FileOutputStream("target/zrobo-screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		}
		System.out.println("Screen written to target/zrobo-screen.png");
		activity.finish();
	}

	private static void idle(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}
}
