// Stand-in for the device launcher: starts the app (StartWalk under Robolectric) against the server stand-in.
package com.zenvavan.px.server;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public class Launcher {

	/** optional argument or -Dstart.user / env START_USER "nickname:password": start as that returning user */
	public static void main(String[] args) {
		if (args.length > 0) {
			System.setProperty("start.user", args[0]);
		}
		Result result = JUnitCore.runClasses(StartWalk.class);
		for (Failure f : result.getFailures()) {
			System.out.println(f.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
