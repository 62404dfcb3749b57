/*
 * Pairs a text with an integer id; findTextById returns the text of the first item in list order
 * with that id, or null when none matches.
 */
package tr.bradetec.smarthome.knx;

import java.util.List;

public class KeyedItem
{
	public String text = null;
	public int id = 0;

	public KeyedItem(String text, int id){
		this.text = text;
		this.id = id;
	}
	
	public static String findTextById(List<KeyedItem> list, int id){
		for(int i=0; i<list.size(); i++){
			if (list.get(i).id == id)
				return list.get(i).text;
		}
		return null;
	}
}
