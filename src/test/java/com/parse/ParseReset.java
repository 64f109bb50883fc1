package com.parse;

// Tests only: each Robolectric test makes a new Application, whose onCreate initialises Parse again;
// Parse keeps its state in statics, so a test ends by letting it go, as a process end would.
public class ParseReset {
	public static void reset() {
		Parse.eventuallyQueue = null;
		ParseCorePlugins.getInstance().reset();
		ParsePlugins.reset();
	}
}
