package com.VelveNo.ZRrobo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import com.midaro.app.USB2SerialInterface.BaudRate.BaudRatesAndValues;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommandSetTest {
	private static final String READOUT = "/XYZ5EM-100\r\n\u00021.8.0(12.5*kWh)\r\n!\r\n\u0003";

	private static char bcc(String block) {
		int bcc = 0;
		for (char c : block.toCharArray()) {
			bcc ^= c;
		}
		return (char) bcc;
	}

	@Test
	public void buildsProtocolMessages() {
		assertArrayEquals("/?!\r\n".getBytes(), CommandSet.RequestMessage());
		assertArrayEquals(new byte[] { 0x06, '0', '5', '0', '\r', '\n' }, CommandSet.AcknowledgementMessage('5'));
		assertArrayEquals(new byte[] { '\r', '\n' }, CommandSet.CRandLF());
	}

	@Test
	public void mapsBaudCharacters() {
		BaudRatesAndValues[] expected = { BaudRatesAndValues.BAUD_300, BaudRatesAndValues.BAUD_600,
				BaudRatesAndValues.BAUD_1200, BaudRatesAndValues.BAUD_2400, BaudRatesAndValues.BAUD_4800,
				BaudRatesAndValues.BAUD_9600, BaudRatesAndValues.BAUD_19200 };
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i], CommandSet.SwitchBauduKarakterdenBaudAl((char) ('0' + i)));
		}
		assertEquals(BaudRatesAndValues.BAUD_300, CommandSet.SwitchBauduKarakterdenBaudAl('9'));
	}

	@Test
	public void checksReadoutAgainstGivenBcc() {
		char bcc = bcc(READOUT.substring(READOUT.indexOf(2) + 1));
		assertTrue(CommandSet.BccKontrolEt(READOUT + bcc, bcc));
		assertFalse(CommandSet.BccKontrolEt(READOUT + bcc, (char) (bcc ^ 1)));
		assertFalse(CommandSet.BccKontrolEt(READOUT.replace('\u0002', ' ') + bcc, bcc));
		assertFalse(CommandSet.BccKontrolEt("/XYZ5EM-100\r\n\u0003\u0002", '\u0002'));
	}

	@Test
	public void checksBlockEndingInItsBcc() {
		String block = "/\u0002ABC";
		assertTrue(CommandSet.CevapBlokAnaliz(block + bcc("ABC") + "\r\n"));
		assertFalse(CommandSet.CevapBlokAnaliz(block + bcc("BC") + "\r\n"));
		assertFalse(CommandSet.CevapBlokAnaliz("/ABC" + bcc("ABC") + "\r\n"));
		// a truncated reply: STX too near the end to leave a block
		assertFalse(CommandSet.CevapBlokAnaliz("/ABC\u0002\r\n"));
		assertFalse(CommandSet.CevapBlokAnaliz("/ABC\u0002\n"));
	}

	@Test
	public void fillsSpinnerFromArrayOrEmpty() {
		ZRoboActivity activity = Robolectric.buildActivity(ZRoboActivity.class).setup().get();
		Spinner bauds = activity.findViewById(R.id.spinnerBaud);
		CommandSet.SetSpinner(activity, R.id.spinnerBaud, -1);
		assertEquals(0, bauds.getCount());
		CommandSet.SetSpinner(activity, R.id.spinnerBaud, R.array.bauds_array);
		assertEquals("460800", bauds.getItemAtPosition(12).toString());
	}

	@Test
	public void sleepThreadBlocksTheCaller() {
		long start = System.currentTimeMillis();
		CommandSet.SleepThread(300);
		assertTrue(System.currentTimeMillis() - start >= 300);
	}
}
