// Stand-in for the Tapjoy SDK's placement: a request succeeds with no content. Requested names are kept.
package com.tapjoy;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class TJPlacement {
	public static final List<String> requested = new ArrayList<String>();

	private final String name;
	private final TJPlacementListener listener;

	public TJPlacement(Context context, String name, TJPlacementListener listener) {
		this.name = name;
		this.listener = listener;
	}

	public void requestContent() {
		requested.add(name);
		listener.onRequestSuccess(this);
	}

	public boolean isContentAvailable() {
		return false;
	}

	public void showContent() {
	}
}
