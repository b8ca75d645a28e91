package com.VelveNo.ZRrobo;

import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.midaro.app.USB2SerialInterface.BaudRate.BaudRatesAndValues;

public class CommandSet {
	public static void SetSpinner(ZRoboActivity activity, int rid, int arrayId) {
		Spinner spinner = (Spinner) activity.findViewById(rid);
		ArrayAdapter<CharSequence> adapter;

		// -1 gives an empty adapter instead of loading a resource array.
		if (arrayId == -1)
			adapter = new ArrayAdapter<CharSequence>(activity.getApplicationContext(), android.R.layout.simple_spinner_item);
		else
			adapter = ArrayAdapter.createFromResource(activity.getApplicationContext(), arrayId, android.R.layout.simple_spinner_item);

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		spinner.setAdapter(adapter);

		spinner.setSelection(0);
	}

	/*
	 * Request message: "/?!" followed by CR LF
	 */
	public static byte[] RequestMessage() {
		String data = "/?!";
		// "/?!" is ASCII, so this always yields exactly the three bytes copied below.
		byte[] temp = data.getBytes();
		byte[] requestMessage = new byte[5];
		byte[] crandlf = CRandLF();

		requestMessage[0] = temp[0];
		requestMessage[1] = temp[1];
		requestMessage[2] = temp[2];
		requestMessage[3] = crandlf[0];
		requestMessage[4] = crandlf[1];

		return requestMessage;
	}

	public static byte[] AcknowledgementMessage(char deger) {
		// ACK + '0' + baud char + '0' + CR LF
		byte[] ackMessage = new byte[6];
		byte[] crandlf = CRandLF();
		ackMessage[0] =0x06;
		ackMessage[1] = 0x30;
		// Only the first encoded byte of deger is kept; the ASCII digits '0' to '6' encode to a
		// single byte.
		ackMessage[2] = String.valueOf(deger).getBytes()[0];
		ackMessage[3] = 0x30;
		ackMessage[4] = crandlf[0];
		ackMessage[5] = crandlf[1];
		return ackMessage;
	}

	public static byte[] CRandLF() {
		// A new array is built on every call, so callers may change their copy.
		byte[] crandlf = new byte[2];
		crandlf[0] = 0x0D;
		crandlf[1] = 0x0A;
		return crandlf;
	}

	public static void SleepThread(final int miliseconds) {
		Thread sleepActivity = new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(miliseconds);
				} catch (Exception e) {
					e.getLocalizedMessage();
				}
			}
		});
		// run() executes the Runnable on the calling thread, so the caller itself blocks for the
		// given milliseconds and no new thread starts.
		sleepActivity.run();
	}

	public static BaudRatesAndValues SwitchBauduKarakterdenBaudAl(char deger) {
		BaudRatesAndValues cagrilanBaudOrani;
		switch (deger) {
		case '0':
			cagrilanBaudOrani = BaudRatesAndValues.BAUD_300;
			break;
		case '1':
			cagrilanBaudOrani = BaudRatesAndValues.BAUD_600;
			break;
		case '2':
			cagrilanBaudOrani = BaudRatesAndValues.BAUD_1200;
			break;
		case '3':
			cagrilanBaudOrani = BaudRatesAndValues.BAUD_2400;
			break;
		case '4':
			cagrilanBaudOrani = BaudRatesAndValues.BAUD_4800;
			break;
		case '5':
			cagrilanBaudOrani = BaudRatesAndValues.BAUD_9600;
			break;
		case '6':
			cagrilanBaudOrani = BaudRatesAndValues.BAUD_19200;
			break;
		// Any character outside '0' to '6' falls back to 300 baud, the same as '0'.
		default:
			cagrilanBaudOrani = BaudRatesAndValues.BAUD_300;
			break;
		}
		return cagrilanBaudOrani;
	}

	/**
	 * Cevaplanan bloğun içindeki verideki byte değerleri XOR'lanarak en son
	 * gelen (BCC) Block Check Character karakteri ile aynı olup
	 * olmadığını kontrol eder.
	 * 
	 * @param cevapBlok
	 * kart cevabı olan tüm stringi alır.
	 * @return Eğer hesaplanan karakter değeri son BCC karakteri ile aynı ise
	 * <br> true aksi takdirde
	 * <br> false dönderir.
	 */
	public static Boolean CevapBlokAnaliz(String cevapBlok) {
			/*FIND STX of string*/
			int indexBaslangic = cevapBlok.indexOf(2); // STX
			// indexOf returns -1 when there is no STX; an STX at position 0, or too near the end to
			// leave a block, also fails this test, so these cases return false.
			if(indexBaslangic > 0 && indexBaslangic < cevapBlok.length() - 3){ //STX exist 
			
			/*GET string after STX, without the last two characters*/
			cevapBlok = cevapBlok.substring(indexBaslangic + 1, cevapBlok.length() - 2);
			
			/*Get bytes of block*/
			byte[] gelenBlokByte = cevapBlok.getBytes();

			/*CALC BCC digit with XOR*/
			int BCC = gelenBlokByte[0];
			for (int i = 1; i < (gelenBlokByte.length - 1); i++) { //except last byte
				BCC = BCC ^ gelenBlokByte[i];
			}
			
			/*IF BCC is same return TRUE*/
			if(BCC == gelenBlokByte[gelenBlokByte.length-1]){ //last byte is compared as BCC
				return true;
			}
		}
		return false;
	}
	/**
	 * Cevaplanan bloğun içindeki verideki byte değerleri XOR'lanarak
	 * verilen (BCC) Block Check Character karakteri ile aynı olup
	 * olmadığını kontrol eder.
	 * 
	 * @param cevapStringi
	 * kart cevabı olan tüm stringi alır.
	 * @param BCC
	 * karşılaştırılan BCC karakteri
	 * @return Eğer hesaplanan karakter değeri BCC karakteri ile aynı ise
	 * <br> true aksi takdirde
	 * <br> false dönderir.
	 */
		public static boolean BccKontrolEt(String cevapStringi, char BCC) {
			boolean BCCKontrolSonuc = false;
			/*FIND STX of string*/
			int indexBaslangic = cevapStringi.indexOf(2); // STX
			if(indexBaslangic > 0 && indexBaslangic < cevapStringi.length() - 1){ //STX exist 
			
			/*GET string after STX, without the last character*/
			cevapStringi = cevapStringi.substring(indexBaslangic + 1, cevapStringi.length() - 1);
			
			/*Get bytes of block*/
			byte[] gelenBlokByte = cevapStringi.getBytes();

			int satirSonuSayisi = 0;
			// count line feeds in the block
			for (int i = 0; i < cevapStringi.length(); i++) {
				if (cevapStringi.charAt(i) == 10) {
					satirSonuSayisi++;
				}
			}
			if (satirSonuSayisi % 2 == 0) {
				char eot = 0x04;//end of transmission
				cevapStringi += ""+eot;
			}

			/*CALC BCC digit with XOR*/
			if(gelenBlokByte.length == 0){ //NO DATA
				return BCCKontrolSonuc;
			}else{
				// Example: block bytes 0x41, 0x42 give 0x41 ^ 0x42 = 0x03, which must equal BCC.
				int bitToplam = gelenBlokByte[0];
				for (int i = 1; i < gelenBlokByte.length; i++) {
					bitToplam = bitToplam ^ gelenBlokByte[i];
				}
				
				/*IF BCC is same return TRUE*/
				if(bitToplam == BCC){
					BCCKontrolSonuc = true;
				}
			}
		}
		return BCCKontrolSonuc;
	}
}
