/*
 * Sends one HTTPS GET with Basic authentication to the switch URL stored in AppSettings and
 * reports the outcome as a long toast. doInBackground runs openDoor, which reads the whole
 * response body, parses it as JSON and turns its "success" flag into a success or error message.
 * onPostExecute then passes that message to showResult. The static running flag is set when a
 * request starts and cleared in showResult, so a second task started meanwhile logs a warning and
 * returns null, which shows no toast.
 */
package tr.bradetec.smarthome.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import org.json.JSONObject;

import tr.bradetec.smarthome.AppSettings;
import tr.bradetec.smarthome.PrefixedLogger;
import tr.bradetec.smarthome.R;

public class OpenDoorTask extends AsyncTask<Void, Void, String>{
	
	private static final PrefixedLogger LOG = new PrefixedLogger("OpenDoorTask");
	private Context context = null;
	private String url;
	private String user;
	private String password;
	public static boolean running = false;

	// check host names with the platform's default verifier
	public static final HostnameVerifier defaultHostnameVerifier = new HostnameVerifier() {
		public boolean verify(String hostname, SSLSession session) {
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
		}
	};

	/**
	 * Use the platform's default certificate checks for every server
	 */
	public static void useDefaultSslContext() {

		try {

			SSLContext sc = SSLContext.getInstance("TLS");

			// Null key and trust managers make init use the platform's default ones.
			sc.init(null, null, new SecureRandom());

			// This changes the default socket factory for every HttpsURLConnection opened later in
			// the process, not just this one.
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

		} catch (Exception e) {

			e.printStackTrace();
		}
	}


    public OpenDoorTask(Context ctx){

        this.context = ctx;

        // Settings are read once here, so changes made after construction do not reach this task.
        url = AppSettings.getSwitchUrl(this.context);
        user = AppSettings.getIntercomHttpUser(this.context);
        password = AppSettings.getIntercomHttpPassword(this.context);
    }
	
	 /**
	  * Returns only the Base64 of "user:password", e.g. "a:b" gives "YTpi". The caller adds "Basic
	  * ". Base64.NO_WRAP keeps the output on one line, as a header value must be.
	  */
	 private String basicAuthHeader(){
		 
		 String userAndPass = user + ":" + password;
		 String encoding = new String(Base64.encode(userAndPass.getBytes(), Base64.NO_WRAP));
		 return encoding;
	 }
	 
	 protected String openDoor(Void... params) {
		 String res = null;
		 try {

			 if (!running){
				 running = true;

				 URL aurl = new URL(this.url);
				 useDefaultSslContext();
				 HttpsURLConnection conn = (HttpsURLConnection) aurl.openConnection();

				 conn.setHostnameVerifier(defaultHostnameVerifier);

				 final String auth = "Basic " + basicAuthHeader();

				 conn.setRequestProperty("Authorization", auth);
				 conn.setRequestMethod("GET");
				 conn.setDoOutput(false); // no request body: output enabled would turn the GET into a POST

				 int res_code = conn.getResponseCode();

				 LOG.debug("conn response code: " + res_code);

				 InputStream stream;
				 // Codes from 400 up carry their body on the error stream, so the server's JSON
				 // error reply is still read.
				 if (res_code >= 400){
					 stream = conn.getErrorStream();
				 }else{
					 stream = conn.getInputStream();
				 }

				 BufferedReader bufr = new BufferedReader(new InputStreamReader(stream));

				 String line;
				 String result_content = "";

				 while ((line = bufr.readLine()) != null) {

					 result_content += line + "\r\n";
				 }

				 JSONObject json_response = new JSONObject(result_content);

				 // getBoolean throws when "success" is missing or not a boolean, and the catch
				 // below then returns the plain error message.
				 boolean success = json_response.getBoolean("success");
				 if (success){

					 return this.context.getResources().getString(R.string.msgOpenDoorSuccess);
				 }
				 else{

					 LOG.debug("https content= " + result_content);

					 res = this.context.getResources().getString(R.string.msgOpenDoorError);

					 JSONObject json_e = json_response.getJSONObject("e");
					 if (json_e != null){

						 // When the description is non-empty, it is appended after a space to the
						 // generic error text.
						 String err = json_e.getString("description");

						 if (err != null && !err.isEmpty()){

							 res = res +" "+ err;
						 }
					 }
				 }

			 }
			 else{

				 LOG.warn("open door task already being executed");
			 }

		 } catch (Exception e) {
			 // Any failure, including a bad URL, a network error or malformed JSON, yields the
			 // generic error message.
			 LOG.error("e on doinbackground "+ e.getMessage());
			 e.printStackTrace();

			 res = this.context.getResources().getString(R.string.msgOpenDoorError);
		 }

		 return res;
	 }

	protected void showResult(String result) {
		super.onPostExecute(result);

		running = false;

		if (result != null){
			LOG.debug(result);

			Toast t = Toast.makeText(context, result, Toast.LENGTH_LONG);
			t.show();
		}
		else LOG.debug("onPostExecute result is null");
	}

	@Override
	protected String doInBackground(Void... params) {
        return openDoor(params);
    }

    @Override
    protected void onPostExecute(String result) {
        showResult(result);
    }
}
