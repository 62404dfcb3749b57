/*
 * Parses and builds gateway messages made of KEY=VALUE pairs ending in ";" and wrapped in <knx>
 * and </knx>. The parsing constructor fills each field with KeyValueUtil.extractValue and turns a
 * missing key into "" or false. The static factories set only the fields a request needs, and
 * toString writes the non-empty fields back in a fixed order. stateRequest and keepAliveRequest
 * skip the object and return finished text.
 */
package tr.bradetec.smarthome.knx;

import knx.model.KeyValueUtil;

import java.util.List;

public class KnxMessage
{
	/**
	 * Every string field defaults to "", and toString skips empty ones, so a field left unset does
	 * not appear in the output.
	 */
	public String command = "";
	public String error = "";
	public String groupAddress = "";
	public String value = "";
	public String dataLength = "";
	public boolean flag = false;
	public String hash = "";
	public String user  = "";
	public String password  = "";
	public boolean routerFlag = false;
	public String version = "";
	public boolean firmwareFlag = false;
	public String date = "";
	public String data = "";
	public String param1 = "";
	public String param2 = "";
	public String param3 = "";
	public String param4 = "";
	public String param5 = "";
	
	public KnxMessage() {
		
	}
	
	
	public KnxMessage(String knxMessage)
	{
		// A null or empty input leaves all defaults in place.
		if (knxMessage == null || knxMessage.isEmpty()){
			return;  
		}
		// Every extractValue call below uses ";" as its end marker; appending one gives the last
		// pair that marker too, as in "CMD=RD;GA=x".
		if (!knxMessage.endsWith(";")){
			knxMessage += ';'; // son deger icin, sona ; ekledim
		}
	
		command = KeyValueUtil.extractValue(knxMessage, "CMD=", ";");
		if (command == null){
			command = "";
		}
		
		error = KeyValueUtil.extractValue(knxMessage, "ERR=", ";");
		if (error == null){
			error = "";
		}
		
		groupAddress = KeyValueUtil.extractValue(knxMessage, "GA=", ";");
		if (groupAddress == null){
			groupAddress = "";
		}
		
		value = KeyValueUtil.extractValue(knxMessage, "VAL=", ";");
		if (value == null){
			value = "";
		}
		
		dataLength = KeyValueUtil.extractValue(knxMessage, "DLEN=", ";");
		if (dataLength == null){
			dataLength = "";
		}
		
		hash = KeyValueUtil.extractValue(knxMessage, "HASH=", ";");
		if (hash == null){
			hash = "";
		}
		
		user = KeyValueUtil.extractValue(knxMessage, "USR=", ";");
		if (user == null){
			user = "";
		}
		
		password = KeyValueUtil.extractValue(knxMessage, "PWD=", ";");
		if (password == null){
			password = "";
		}
		
		String rvr = KeyValueUtil.extractValue(knxMessage, "RVR=", ";");
		// RVR and FRD are flags: only the exact value "1" sets them, and any other value or a
		// missing key leaves them false.
		routerFlag = rvr != null && rvr.equals("1");
		
		version = KeyValueUtil.extractValue(knxMessage, "VER=", ";");
		if (version == null){
			version = "";
		}
		
		String frd = KeyValueUtil.extractValue(knxMessage, "FRD=", ";");
		firmwareFlag = frd != null && frd.equals("1");
		
		date = KeyValueUtil.extractValue(knxMessage, "DATE=", ";");
		if (date == null){
			date = "";
		}
		
		data = KeyValueUtil.extractValue(knxMessage, "DATA=", ";");
		if (data == null){
			data = "";
		}
		
		param1 = KeyValueUtil.extractValue(knxMessage, "PARAM1=", ";");
		if (param1 == null){
			param1 = "";
		}
		
		param2 = KeyValueUtil.extractValue(knxMessage, "PARAM2=", ";");
		if (param2 == null){
			param2 = "";
		}
		
		param3 = KeyValueUtil.extractValue(knxMessage, "PARAM3=", ";");
		if (param3 == null){
			param3 = "";
		}
		
		param4 = KeyValueUtil.extractValue(knxMessage, "PARAM4=", ";");
		if (param4 == null){
			param4 = "";
		}
		
		param5 = KeyValueUtil.extractValue(knxMessage, "PARAM5=", ";");
		if (param5 == null){
			param5 = "";
		}
	}
	
	/**
	 * Unlike most factories here, this returns the finished wire text rather than a KnxMessage.
	 */
	public static String stateRequest()
	{
		String def = "<knx>";
		def += "CMD=STTREQ";
		def += "</knx>";
		return def;
	}
	
	public static KnxMessage readRequest(String groupAddress)
	{
		KnxMessage message = new KnxMessage();
		message.command = "RD";
		message.groupAddress = groupAddress;
		return message;
	}
	
	public static KnxMessage writeRequest(String groupAddress, String value, String dptLength)
	{
		KnxMessage message = new KnxMessage();
		message.command = "WR";
		message.groupAddress = groupAddress;
		message.value = value;
		message.dataLength = dptLength;
		return message;
	}
	
	public static KnxMessage readMultipleRequest(List<String> groupAddresses)
	{
		String gaString = "";
		// Joins addresses with commas and no trailing comma, e.g. [a, b] gives "a,b"; an empty
		// list gives "", which toString then leaves out.
		for (int i=0; i<groupAddresses.size(); i++) {
			gaString += groupAddresses.get(i);
			if (i < groupAddresses.size()-1)
				gaString += ",";
		}
		KnxMessage message = new KnxMessage();
		message.command = "RDM";
		message.groupAddress = gaString;
		return message;
	}
	
	public static String keepAliveRequest()
	{
		String def = "<knx>";
		def += "CMD=KEEPALIVE";
		def += "</knx>";
		return def;
	}
	
	public static KnxMessage loginRequest(String hash, String user, String password)
	{
		KnxMessage message = new KnxMessage();
		message.command = "LGN";
		message.hash = hash;
		message.user = user;
		message.password = password;
		// Setting routerFlag makes toString append RVR=1; to the login.
		message.routerFlag = true;
		return message;
	}
	
	@Override
	public String toString()
	{
		String def = "<knx>";
		// When a command is set the prefix is rebuilt as <knx>CMD=...; so CMD comes first.
		if (command != null && !command.isEmpty())
			def = "<knx>CMD="+command+";";
		if (error != null && !error.isEmpty())
			def += "ERR="+error+";";
		if (groupAddress != null && !groupAddress.isEmpty())
			def += "GA="+groupAddress+";";
		try
		{
			if (dataLength != null && !dataLength.isEmpty())
			{
				// A dataLength with a '.' after its first character is replaced by a code taken
				// from the number before the '.': up to 4 gives "0", up to 6 gives "1", up
				// to 9 gives "2", and anything larger gives "4". This overwrites the field, so
				// later toString calls send the code itself.
				int idx = dataLength.indexOf('.');
				if(idx>0)
				{
					int sayi = Integer.parseInt(dataLength.substring(0, idx));
					if(sayi<=4)
						dataLength = "0";
					else if (sayi<=6)
						dataLength = "1";
					else if (sayi<=9)
						dataLength = "2";
					else 
						dataLength = "4";
				}
				def += "DLEN="+dataLength+";";
			}
		}
		catch(NumberFormatException err)
		{
			// DLEN is left out when its number cannot be parsed
		}	
		
		// VAL is written only for WR and FB, even when value is empty ("VAL=;"). For example,
		// writeRequest("x", "50", "5.001") gives <knx>CMD=WR;GA=x;DLEN=1;VAL=50;</knx>.
		if (command != null && (command.equals("WR") || command.equals("FB"))){
			def += "VAL="+value+";";
		}
		
		if (hash != null && !hash.isEmpty())
			def += "HASH="+hash+";";
		if (user != null && !user.isEmpty())
			def += "USR="+user+";";
		if (password != null && !password.isEmpty())
			def += "PWD="+password+";";
		
		if (routerFlag)
			def += "RVR=1;";
		if (firmwareFlag)
			def += "FRD=1;";
		if (date != null && !date.isEmpty())
			def += "DATE="+date+";";
		if (data != null && !data.isEmpty())
			def += "DATA="+data+";";
		if (param1 != null && !param1.isEmpty())
			def += "PARAM1="+param1+";";
		if (param2 != null && !param2.isEmpty())
			def += "PARAM2="+param2+";";
		if (param3 != null && !param3.isEmpty())
			def += "PARAM3="+param3+";";
		if (param4 != null && !param4.isEmpty())
			def += "PARAM4="+param4+";";
		if (param5 != null && !param5.isEmpty())
			def += "PARAM5="+param5+";";
		// A message with nothing set yields just <knx></knx>.
		def += "</knx>";
		
		return def;
	}
}
