/*
 * Thin wrapper over android.util.Log that prefixes every tag and drops all output while a static
 * switch is off.
 */
package tr.bradetec.smarthome;

import android.util.Log;

import java.util.Arrays;

public class PrefixedLogger {
	  /**
	   * Shared by every instance and false at start, so nothing is logged until setEnabled(true)
	   * is called.
	   */
	  private static boolean enabled=false;
	  private String tag=null;

	  public PrefixedLogger(String tag) {
		  this.tag="Brightlane_"+tag;
	  }
	  
	  public static void setEnabled(boolean value) {
		  enabled = value;
		  Log.d("MyLogger","Logs enabled.");
	  }
	  
	  public void debug(String s) {
		  if (enabled) {
			  Log.d(tag, s);
		  }
	  }
	  public void logException(String msgPrefix,Exception e) {
		  logExceptionDetails(msgPrefix,e,true);
	  }
	  
	  public void logExceptionDetails(String msgPrefix,Exception e,boolean showStackTrace) {
		  String s="Exception occured!";
		  if (msgPrefix!=null)
			  s=msgPrefix;
		  s+=" Message:"+e.getMessage();
		  if (showStackTrace) {
			  s+=" Stack Trace:"+Arrays.toString(e.getStackTrace());
			  // Prints to standard error even while logging is disabled; only the error() call
			  // below is gated.
			  e.printStackTrace();
		  }
		  error(s);		  
	  }

	  public void info(String s) {
		  if (enabled) {
			  Log.i(tag, s);
		  }
	  }
	  
	  public void warn(String s) {
		  if (enabled) {
			  Log.w(tag, s);
		  }
	  }
	  
	  public void error(String s) {
		  if (enabled) {
			  Log.e(tag, s);
		  }
	  }	  
}
