/*
 * Builds the app's settings screen in code, with an HTTP port field and three authentication
 * fields, all saved in the SharedPreferences file named after the package with a "_preferences"
 * suffix. getPreferences opens that same file, so other code can read the "port_number",
 * "require_authentication", "user_name" and "password" keys this screen writes. The port title
 * shows the stored value, or 8080 when that value cannot be parsed or lies outside 4000-9999. The
 * port's change listener rejects out-of-range entries so they are never saved.
 */
package de.alsanor.SpyWebCamStandard.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.Menu;

public class PreferencesActivity extends PreferenceActivity {
	
	/**
	 * Uses the file name the PreferenceManager gives its screens by default, so values edited on
	 * this screen are the ones read back through this method.
	 */
	public static final SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(
				context.getPackageName()+"_preferences", 
				Context.MODE_PRIVATE);
	}

    @Override
    public void onContentChanged() {
        super.onContentChanged();
    }

    @Override
    public void onContextMenuClosed(Menu menu) {
        super.onContextMenuClosed(menu);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPreferenceScreen(buildPreferenceScreen());
    }

    private PreferenceScreen buildPreferenceScreen() {
    	
    	// EditTextPreference stores text, so the port is read as a string; "8080" is used when the
    	// key has never been written.
    	String prevPort = getPreferences(this.getApplicationContext()).getString("port_number", "8080");
    	int iPrevPort = 8080;
    	// A parse failure keeps the 8080 default; for example "abc" gives 8080.
    	try { iPrevPort = Integer.parseInt(prevPort); } catch (NumberFormatException e) { } 
    	// Values that parse but fall out of range are also reset; for example "12345" gives 8080.
    	if((iPrevPort < 4000) || (iPrevPort > 9999)) iPrevPort = 8080;
    	
    	PreferenceScreen root = this.getPreferenceManager().
            createPreferenceScreen(this);
		PreferenceCategory cat = new PreferenceCategory(this);
		cat.setTitle("HTTP Port");
		root.addPreference(cat);

		EditTextPreference dlgPort = new EditTextPreference (this);
		dlgPort.setDialogTitle("Enter port number to use for web server (4000-9999)");
		dlgPort.setKey("port_number");
		dlgPort.setTitle("Port number ["+iPrevPort+"]");
		dlgPort.setSummary("Port number to use for web server");
		// Returning false from this listener stops the new value from being stored, so only ports
		// 4000-9999 reach the preferences; for example "3999" or empty text leaves both the stored
		// value and the title unchanged.
		dlgPort.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// -1 fails the range check below, so non-numeric input is rejected.
				int iNewPort = -1;
		    	try { iNewPort = Integer.parseInt(String.valueOf(newValue)); } catch (NumberFormatException e) { } 
		    	boolean result = ((iNewPort >= 4000) && (iNewPort <= 9999));
		    	if(result)
		    		preference.setTitle("Port number ["+iNewPort+"]");
		    	return result;
			}
		});
		cat.addPreference(dlgPort);
		
		final PreferenceCategory authCategory = new PreferenceCategory(this);
		authCategory.setTitle("Web Server Authentication (optional)");
		root.addPreference(authCategory);

		CheckBoxPreference dlgCheckBoxAuthRequired = new CheckBoxPreference(this);
		dlgCheckBoxAuthRequired.setKey("require_authentication");
		dlgCheckBoxAuthRequired.setTitle("Require authentication");
		dlgCheckBoxAuthRequired.setSummary(
				"Require users to authenticate before accessing the web server");
		authCategory.addPreference(dlgCheckBoxAuthRequired);

		EditTextPreference dlgUserName = new EditTextPreference (this);
		dlgUserName.setDialogTitle("Enter user name");
		dlgUserName.setKey("user_name");
		dlgUserName.setTitle("User name");
		dlgUserName.setSummary("User name for web server authentication");
		authCategory.addPreference(dlgUserName);

		EditTextPreference dlgPassword = new EditTextPreference (this);
		dlgPassword.setDialogTitle("Enter password");
		dlgPassword.setKey("password");
		dlgPassword.setTitle("Password");
		dlgPassword.setSummary("Password for web server authentication");
		authCategory.addPreference(dlgPassword);
		

		return root;
	}

	@Override
	protected void onResume() {       
        super.onResume();
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}
	
}
