/*
 * Drives the app under Robolectric as a user would. build runs an activity through its whole
 * lifecycle, next builds whatever the previous screen started, and follow repeats next until the
 * wanted screen appears. load, reset and waitFor prepare and clear the static state shared between
 * tests and drive the main looper. answerPermissions plays the permission dialog, and serverHas
 * checks the stub server's rows.
 */
package com.solnovik.confpal.c.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.ListView;

import com.solnovik.confpal.c.Configuration;
import com.solnovik.confpal.c.DataLoader;
import com.solnovik.confpal.c.R;
import com.solnovik.confpal.c.StubServer;
import com.solnovik.confpal.c.model.User;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Test helper: runs the app as a user does, from the splash screen, against the stub server
 * (started before anything reads Constants).
 */
public class AppFlow {
	static {
		// Runs when the class is first used, so the server URL property is set before any test
		// reads Constants.
		StubServer.ensureStarted();
	}
	public static final String X = "com.solnovik.confpal.c.activity.";

	/**
	 * Ends the requests still in flight, whose answers would otherwise reach the next test's looper,
	 * then forgets the user, the conference and the open database, which outlive a test.
	 */
	public static void reset() {
		// The filter accepts every request, so all queued requests are cancelled.
		DataLoader.queue().cancelAll(request -> true);
		BaseActivity.user = null;
		BaseActivity.conference = null;
		Configuration.closeDb();
	}

	/** Opens a fresh store and loads the edition from the server for that user (0: a guest), as the splash does. */
	public static void load(int userId) throws InterruptedException {
		// Close first, then copy, as the test classes' setUp does, so the load starts from the
		// copied store.
		Configuration.closeDb();
		Configuration.copyDatabase(RuntimeEnvironment.getApplication(),
				Configuration.isDatabaseExist(RuntimeEnvironment.getApplication()));
		BaseActivity.user = new User();
		BaseActivity.user.setId(userId);
		boolean[] loaded = { false };
		// Either callback sets the flag, so a failed load also ends the wait, and the caller
		// cannot tell it apart from a success.
		DataLoader.sload(1, c -> loaded[0] = true, e -> loaded[0] = true);
		waitFor(() -> loaded[0]);
	}

	/** Runs the main looper until done holds, failing the test after 10 s. */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		assertTrue(StubServer.waitFor(done));
	}

	/** Starts the app from the splash screen and follows the screens it opens until Home. */
	public static HomeActivity start() throws Exception {
		return (HomeActivity) follow(build(SplashActivity.class, null), HomeActivity.class);
	}

	/** Follows the screens started from screen until one of that class is shown. */
	public static Activity follow(Activity screen, Class<? extends Activity> until) throws Exception {
		// If until never appears, the waitFor inside the loop fails the test after 10 s.
		while (!until.isInstance(screen)) {
			// peek leaves the intent queued, so that next can still take it with
			// getNextStartedActivity.
			waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
			screen = next();
		}
		return screen;
	}

	/** Starts the app and signs in through Home's sign-in entry; answers Home as it is shown then. */
	public static HomeActivity startSignedIn(String email, String password) throws Exception {
		LoginActivity login = (LoginActivity) open(start(), R.string.txt_SignIn);
		((EditText) login.findViewById(R.id.loginEmailET)).setText(email);
		((EditText) login.findViewById(R.id.loginPasswordET)).setText(password);
		login.findViewById(R.id.loginBtn).performClick();
		// A successful sign-in finishes the login screen; Home is then built anew, after the
		// sign-in.
		waitFor(login::isFinishing);
		return build(HomeActivity.class, null);
	}

	/** Taps Home's entry with that label and answers the screen it opens. */
	public static Activity open(HomeActivity home, int label) throws Exception {
		return open(home, home.getString(label));
	}

	public static Activity open(HomeActivity home, String label) throws Exception {
		ListView list = (ListView) home.findViewById(R.id.homeLV);
		// Compares the label with each list item, so the items must be the label strings
		// themselves.
		for (int i = 0; i < list.getCount(); i++)
			if (label.equals(list.getItemAtPosition(i))) {
				// No view is passed, and the position doubles as the row id.
				list.performItemClick(null, i, i);
				return next();
			}
		throw new AssertionError("no Home entry " + label);
	}

	/** The screen started last, built and shown as the phone would. */
	public static Activity next() throws Exception {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("no screen was started", intent);
		// The class named in the intent is loaded by name and checked to be an Activity before it
		// is built with that intent.
		return build(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
	}

	public static <T extends Activity> T build(Class<T> screen, Intent intent) {
		// setup runs create, start, postCreate, resume and visible in that order.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/**
	 * Plays the phone's permission dialog for the screen's last request, all granted or all
	 * refused; answers the permissions it asked for.
	 */
	public static String answerPermissions(Activity screen, boolean grant) {
		// Only the latest request is answered.
		PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
		int[] results = new int[asked.requestedPermissions.length];
		Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
		// Also granting at application level makes later permission checks pass, not only this one
		// result.
		if (grant)
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
		// Robolectric records the permission request as an activity started for a result;
		// answering it returns that intent with the names and results extras that the screen
		// reads.
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
						.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
		return Arrays.toString(asked.requestedPermissions);
	}

	/** True when the server holds a row of the table with those column values (in pairs). */
	public static boolean serverHas(String table, Object... columnValues) {
		for (Map<String, Object> row : StubServer.ensureStarted().table(table)) {
			boolean all = true;
			for (int i = 0; i < columnValues.length; i += 2)
				all &= String.valueOf(columnValues[i + 1]).equals(String.valueOf(row.get(columnValues[i])));
			if (all)
				return true;
		}
		return false;
	}
}
