/*
 * Shows a fixed HTML page naming the third-party components, each with a link to its project page
 * and its license, in a WebView from the license layout. The page is assembled from one list block
 * per component and loaded as inline data.
 */
package de.evvenex.apps.go.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.webkit.WebView;

import de.evvenex.apps.go.R;

public class LicenseActivity extends Activity
{

	private WebView htmlTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.license);
		onCreateOptionsMenu(null);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The page is built and loaded here, and onCreate calls this too, so the page shows
		// without an action bar or a menu key press.
		String source = "<html><body bgcolor='#9ce9fe'>This App combines WebRTC and XMPP (Jingle) to enable an advanced Video Chat on Android. "
				+ "The following third party licenses apply:<br><br>";
		source += createLicenseList("WebRTC", "http://www.webrtc.org", "http://www.webrtc.org/license-rights/license");
		source += createLicenseList("Smack", "http://www.igniterealtime.org/projects/smack/", "http://www.apache.org/licenses/LICENSE-2.0.html");
		source += "</body></html>";		
		
		htmlTextView = (WebView) findViewById(R.id.htmlTextView);
		// A null base URL loads the string itself as UTF-8 HTML rather than fetching a page.
		htmlTextView.loadDataWithBaseURL(null, source, "text/html", "UTF-8", null);
		
		return true;
	}

	/**
	 * Builds a bold heading followed by a two-item link list; the arguments are joined into the
	 * markup as given.
	 */
	private String createLicenseList(String name, String projectURL, String licenseURL) 
	{
		String list = "<b>" + name + "</b><ul>";
		list += "<li><a href='" + projectURL + "'>Project Home</a></li>";
		list += "<li><a href='" + licenseURL + "'>License</a></li>";
		list += "</ul>";
		return list;
	}
}
