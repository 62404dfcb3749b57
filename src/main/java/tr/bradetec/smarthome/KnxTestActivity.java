/*
 * Sends a test KNX write telegram typed by the user. The send button encodes the message in
 * ISO-8859-9, turns it into a fixed 14-byte hex value, and wraps it in a <knx> command string
 * together with the entered group address. SendTelegramTask then sends that string off the UI
 * thread through the links held by KnxCommManager.
 */
package tr.bradetec.smarthome;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.nio.charset.Charset;

import tr.bradetec.smarthome.knx.KnxCommManager;
import tr.bradetec.smarthome.knx.KnxHomeServerClient;
import tr.bradetec.smarthome.knx.KnxLink;

public class KnxTestActivity extends Activity {

	private PrefixedLogger log = new PrefixedLogger("KNXTEST");

	public class SendTelegramTask extends AsyncTask<String, Void, Void> {
		protected Void doInBackground(String... params) {
			// Sends through the first home-server link; with none, nothing is sent.
			for (KnxLink link : KnxCommManager.getInstance().getLinks()) {
				if (link instanceof KnxHomeServerClient) {
					((KnxHomeServerClient)link).sendMessage(params[0]);
					break;
				}
			}
			return null;
		}
	}
	/**
	 * Built on the UI thread; the task gets its own copy at execute.
	 */
	String telegramPayload = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_knx_test);
		log.debug("on create");
		final EditText groupAddressInput = (EditText)findViewById(R.id.txtGA);
		final EditText messageInput = (EditText)findViewById(R.id.txtMsg);
		Button sendButton = (Button)findViewById(R.id.btnSend);
		
		sendButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				log.debug("on click");
				String message = messageInput.getText().toString();
				
				telegramPayload = "";
				byte[] msgBytes = message.getBytes(Charset.forName("ISO-8859-9"));
				// Always yields 28 hex characters: bytes past the fourteenth are dropped and
				// missing ones are padded with 00; for example "Hi" gives 4869 followed by twelve
				// 00 pairs.
				for (int i = 0; i < 14; i++) {
					if (i < msgBytes.length) {
						// The & 0xFF mask yields a value from 0 to 255, so each byte prints as
						// exactly two hex digits.
						telegramPayload += String.format("%02x",msgBytes[i] & 0xFF);
					}
					else {
						telegramPayload += "00";
					}
				}
				// DLEN=14 matches the fixed length of the hex value built above.
				telegramPayload = "<knx>CMD=WR;GA=" + groupAddressInput.getText().toString() + ";DLEN=14;VAL=" + telegramPayload + "</knx>";
				log.debug(telegramPayload);
				new SendTelegramTask().execute(telegramPayload);
			}
		});
	}
	

}
