/*
 * Turns authentication on with a user and password before start. It then checks that a page, a
 * picture, the archive and a static resource each answer 401 with a Basic challenge when sent
 * without credentials or with a wrong password, and 200 with the right pair.
 */
package de.alsanor.SpyWebCamStandard;

import static org.junit.Assert.assertTrue;

import de.alsanor.SpyWebCamStandard.preferences.PreferencesActivity;

import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AuthenticationTest extends AppTestBase {

	@Override
	void setPreferences() {
		PreferencesActivity.getPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("require_authentication", true).putString("user_name", "anna")
				.putString("password", "secret").commit();
	}

	String getAs(String path, String user, String password) throws Exception {
		// Basic credentials are user:password in Base64; getBytes uses the default charset, which
		// is enough for these ASCII values.
		String credentials = Base64.getEncoder().encodeToString((user + ":" + password).getBytes());
		return request("GET " + path + " HTTP/1.0\r\nAuthorization: Basic " + credentials + "\r\n\r\n");
	}

	@Test
	public void onlyTheRightUserAndPasswordGetIn() throws Exception {
		for (String path : new String[] { "/", "/pic_s.jpg", "/archive", "/res/style.css" }) {
			String refused = get(path);
			assertTrue(refused.startsWith("HTTP/1.1 401") && refused.contains("WWW-Authenticate: Basic"));
			assertTrue(getAs(path, "anna", "wrong").startsWith("HTTP/1.1 401"));
			assertTrue(getAs(path, "anna", "secret").startsWith("HTTP/1.1 200"));
		}
	}
}
