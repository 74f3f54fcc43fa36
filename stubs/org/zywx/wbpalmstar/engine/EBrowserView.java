/*
 * Stand-in for the hybrid-app engine's browser view (the host program, not served): it keeps each
 * script call a plug-in hands it, in order, for its caller to read.
 */
package org.zywx.wbpalmstar.engine;

import java.util.ArrayList;
import java.util.List;

public class EBrowserView {

	private final List<String> scripts = new ArrayList<String>();

	public synchronized void loadUrl(String script) {
		scripts.add(script);
	}

	public synchronized List<String> getScripts() {
		return new ArrayList<String>(scripts);
	}
}
