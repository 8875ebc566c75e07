// Stand-in for the F.O.X SDK's LTV manager: each conversion sent is kept as "id {params}".
package jp.appAdForce.android;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class LtvManager {
	public static final List<String> sent = new ArrayList<String>();

	private final Map<String, String> params = new TreeMap<String, String>();

	public LtvManager(AdManager adManager) {
	}

	public void addParam(String name, String value) {
		params.put(name, value);
	}

	public void addParam(String name, int value) {
		params.put(name, String.valueOf(value));
	}

	public void sendLtvConversion(int id) {
		sent.add(id + " " + params);
	}
}
