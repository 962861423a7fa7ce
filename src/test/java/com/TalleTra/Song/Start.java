/*
 * A manual driver run as a JUnit test. It starts the stub audio server, checks that the chosen
 * screen is one of the app's launcher activities, launches it, and prints the screen. Then it runs
 * each command from the commands property and prints the screen again after it. run(host, command)
 * maps each command word to a single AppHost call. An IllegalArgumentException from an unknown
 * word or a bad number is printed after "!" and skipped, so later commands still run. The server
 * is closed by try-with-resources when the run ends.
 */
package com.TalleTra.Song;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens the app as a user does, under Robolectric: starts the stub audio server, launches the
 * launcher screen named by -Dscreen (Audio526649 by default), prints what it shows, then runs
 * the user's -Dcommands, separated by ';', printing the screen after each:
 * tap N | press play|pause|prev|next|indicator_shuffle|indicator_repeat | menu ITEM_ID |
 * context N TITLE (a row's long-press menu entry) | ok | cancel (a dialog's buttons) | allow | deny (what the system asks; a refusal lets the screen explain first) | seek MS | wait MS | rotate.
 * Run: mvn -q test -Dtest=Start -Dscreen=Audio526649 -Dcommands="tap 0;wait 2000"
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void run() throws Exception {
		String screen = System.getProperty("screen", "Audio526649");
		try (AudioServer server = AudioServer.fromSettings()) {
			AppHost host = new AppHost();
			List<String> launchers = new ArrayList<>();
			Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
			for (ResolveInfo info : host.app.getPackageManager().queryIntentActivities(main, 0)) {
				// Keeps only the simple class name after the last dot, so it compares with names
				// such as Audio526649.
				launchers.add(info.activityInfo.name.substring(info.activityInfo.name.lastIndexOf('.') + 1));
			}
			// Stops at once with the list of valid screens rather than launching a screen that is
			// not a launcher.
			if (!launchers.contains(screen)) throw new IllegalArgumentException(screen + " is not a launcher screen: " + launchers);
			host.launch(screen);
			System.out.println(host.screenText());
			// The default empty property splits into one empty string, which the next line skips.
			for (String command : System.getProperty("commands", "").split(";")) {
				if (command.trim().isEmpty()) continue;
				System.out.println("> " + command.trim());
				try {
					// Splits into at most three parts, so a context title keeps its spaces:
					// "context 2 Set as ringtone" gives ["context", "2", "Set as ringtone"].
					run(host, command.trim().split("\\s+", 3));
				} catch (IllegalArgumentException e) {
					// A NumberFormatException is also an IllegalArgumentException, so a bad number
					// lands here too.
					System.out.println("! " + e.getMessage());
					continue;
				}
				System.out.println(host.screenText());
			}
		}
	}

	private static int id(String name) {
		android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
		// Looks up a view or menu id by resource name; getIdentifier returns 0 when no id has that
		// name.
		return app.getResources().getIdentifier(name, "id", app.getPackageName());
	}

	private static void run(AppHost host, String[] command) {
		switch (command[0]) {
			case "tap": host.tap(Integer.parseInt(command[1])); break;
			case "press": host.press(id(command[1])); break;
			case "menu": host.menu(id(command[1])); break;
			case "context": host.contextChoice(Integer.parseInt(command[1]), command[2]); break;
			case "ok": host.dialogButton(android.content.DialogInterface.BUTTON_POSITIVE); break;
			case "cancel": host.dialogButton(android.content.DialogInterface.BUTTON_NEGATIVE); break;
			case "allow": host.answerSystem(true); break;
			case "deny": host.answerSystem(false); break;
			case "seek": host.seek(Integer.parseInt(command[1])); break;
			case "wait": host.wait(Integer.parseInt(command[1])); break;
			case "rotate": host.rotate(); break;
			default: throw new IllegalArgumentException("Unknown command " + command[0]);
		}
	}
}
