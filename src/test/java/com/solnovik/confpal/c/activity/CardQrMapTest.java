/*
 * Drives the business-card, card-edit, QR display, QR check-in and map screens end to end against
 * a ConfServer shared by the whole class. Each test signs in by loading the store and taking a
 * user from it, then builds the screen from an intent whose extra keys carry the package prefix P.
 * It then checks the local store, the server's rows or the intent the screen started.
 * AppFlow.reset runs after every test.
 */
package com.solnovik.confpal.c.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.solnovik.confpal.c.Configuration;
import com.solnovik.confpal.c.R;
import com.solnovik.confpal.c.StubServer;
import com.solnovik.confpal.stub.ConfServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/** The business card, card edit, QR code, QR check-in and map screens. */
@RunWith(RobolectricTestRunner.class)
public class CardQrMapTest {
	/**
	 * Static, so every test here uses one server and may see rows that earlier tests wrote.
	 */
	private static final ConfServer server = StubServer.ensureStarted();
	private static final String P = "com.solnovik.confpal.c.activity.";

	/** The app's store loaded from the server for the signed-in user. */
	private void signIn(int userId) throws Exception {
		// The store must be loaded before findUserById, since the user is read from it.
		AppFlow.load(0);
		BaseActivity.user = Configuration.findUserById(userId);
	}

	@After
	public void tearDown() {
		AppFlow.reset();
	}

	private <A extends Activity> A start(Class<A> type, Intent intent) {
		// setClass points the intent at the screen under test, and setup takes the activity
		// through create, start and resume so its views exist.
		return Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
	}

	/**
	 * Takes column/value pairs and returns true if some row matches all of them. Values are
	 * compared as strings, so the pair "id", "4" matches an integer 4. With no pairs, any row
	 * matches.
	 */
	private boolean serverHas(String table, String... columnValues) {
		for (Map<String, Object> row : server.table(table)) {
			boolean all = true;
			for (int i = 0; i < columnValues.length; i += 2)
				all &= columnValues[i + 1].equals(String.valueOf(row.get(columnValues[i])));
			if (all)
				return true;
		}
		return false;
	}

	@Test
	public void aCardRequestReachesThePerson() throws Exception {
		signIn(4);
		Intent intent = new Intent().putExtra(P + "attendee", Configuration.findAttendeeByUserId(3));
		BizCardActivity a = start(BizCardActivity.class, intent);
		((EditText) a.findViewById(R.id.bizCardMessage)).setText("Met you at the poster");
		a.findViewById(R.id.bizCardSend).performClick();
		// The screen finishes once the request is sent, so waiting for isFinishing orders the
		// server check after the send.
		assertTrue(StubServer.waitFor(() -> a.isFinishing()));
		assertTrue(serverHas("conn_request", "from_user_id", "4", "to_user_id", "3", "personal_msg", "Met you at the poster"));
	}

	@Test
	public void anEditedCardIsSavedHereAndAtTheServer() throws Exception {
		signIn(4);
		BizCardEditActivity a = start(BizCardEditActivity.class, new Intent());
		((EditText) a.findViewById(R.id.bizCardFields).findViewWithTag("linkedin")).setText("dan-ruiz-2027");
		a.headerRightButton.performClick();
		assertTrue(StubServer.waitFor(() -> a.isFinishing()));
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals("dan-ruiz-2027", Configuration.findUserById(4).getLinkedin());
		assertEquals("dan-ruiz-2027", BaseActivity.user.getLinkedin());
		// Checking last_name too confirms the server row still carries the user's other fields
		// after the edit.
		assertTrue(serverHas("user", "id", "4", "linkedin", "dan-ruiz-2027", "last_name", "Ruiz"));
	}

	@Test
	public void theCodeIsDrawnAsAQrCode() throws Exception {
		signIn(1);
		QrCodeActivity a = start(QrCodeActivity.class, new Intent().putExtra(P + "code", "confpal:1:2:1").putExtra(P + "name", "Ada Lind"));
		Bitmap b = ((BitmapDrawable) ((ImageView) a.findViewById(R.id.qrCodeImage)).getDrawable()).getBitmap();
		int[] pixels = new int[b.getWidth() * b.getHeight()];
		// The drawn bitmap is read back and decoded with ZXing, so the test checks the pattern
		// itself rather than which image was set.
		b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(b.getWidth(), b.getHeight(), pixels)));
		assertEquals("confpal:1:2:1", new QRCodeReader().decode(image).getText());
	}

	/** Opens the check-in of user 5 to session 6, and answers the scanner with the code. */
	private QRCodeCaptureActivity scan(String code) {
		QRCodeCaptureActivity a = start(QRCodeCaptureActivity.class, new Intent().putExtra(P + "user_id", 5).putExtra(P + "session_id", 6));
		// The screen starts the ZXing scan intent at once. The test answers it by hand with
		// SCAN_RESULT, and that one result finishes the screen.
		Intent scanner = shadowOf(a).getNextStartedActivity();
		assertEquals("com.google.zxing.client.android.SCAN", scanner.getAction());
		shadowOf(a).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
		assertTrue(a.isFinishing());
		return a;
	}

	@Test
	public void onlyTheSessionsCodeChecksIn() throws Exception {
		signIn(5);
		// Bit 4 of the session's interests marks the check-in. A code whose last field is 5 leaves
		// it clear for session 6, and a code ending in 6 sets it.
		scan("confpal:1:3:5");
		assertEquals(0, Configuration.loadSessionById(6, 5).getInterests() & 4);
		scan("confpal:1:3:6");
		assertEquals(4, Configuration.loadSessionById(6, 5).getInterests() & 4);
		// The server copy is written in the background, hence the wait.
		assertTrue(StubServer.waitFor(() -> serverHas("interest", "user_id", "5", "object_id", "6", "interests", "4")));
	}

	@Test
	public void theAddressGoesToTheMapsApp() throws Exception {
		signIn(0);
		MapActivity a = start(MapActivity.class, new Intent().putExtra(P + "address", "1 Quay Road, Bergen").putExtra(P + "title", "Room A"));
		a.findViewById(R.id.mapOpen).performClick();
		Intent maps = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, maps.getAction());
		// The address is percent-encoded into the geo query, with spaces as %20 and the comma as
		// %2C.
		assertEquals("geo:0,0?q=1%20Quay%20Road%2C%20Bergen", maps.getDataString());

		MapActivity none = start(MapActivity.class, new Intent());
		// Without an address the open button is hidden and nothing is started.
		assertEquals(View.GONE, none.findViewById(R.id.mapOpen).getVisibility());
		assertNull(shadowOf(none).getNextStartedActivity());
	}
}
