/*
 * Shows the app's release notes. It reads the changelog XML resource, turns each release element
 * and its change children into an HTML heading and list items under an inline stylesheet, and
 * loads the page into a WebView. getHTMLChangelog walks the document and hands each matching
 * release start tag to parseReleaseTag. parseReleaseTag consumes the parser up to that release's
 * end tag before the outer loop moves on.
 */
package com.velrelin.cloud.activity;

import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import com.velrelin.cloud.R;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ChangeLogActivity extends BaseActivity {

	static final String TAG = "ChangeLogActivity";

	/**
	 * Inlined into the page head by getStyle. The date class styles the span written for a
	 * release's date attribute.
	 */
	private String mStyle = "h1 { margin-left: 0px; font-size: 15pt; }"
			+ "li { margin-left: 0px; font-size: 12pt; }" + "ul { padding-left: 30px; }"
			+ ".summary { font-size: 12pt; color: #606060; display: block; clear: left; }"
			+ ".date { font-size: 12pt; color: #606060;  display: block; }";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_log);
		init();
	}

	private void init() {
		String pkgName = getPackageName();
		Resources resources;
		try {
			// If resources for the app's own package can't be found, the WebView is left unloaded.
			resources = getPackageManager().getResourcesForApplication(pkgName);
		} catch (PackageManager.NameNotFoundException e) {
			return;
		}

		// Passing 0 asks for every release rather than one version code.
		String log = getHTMLChangelog(getLogSourceId(), resources, 0);
		WebView webview = (WebView) findViewById(R.id.webview);
		webview.loadDataWithBaseURL(null, log, "text/html", "utf-8", null);
	}

	private String getHTMLChangelog(int configFileId, Resources resources, int showVersionCode) {
		StringBuilder changalog = new StringBuilder();
		// Zero means show all releases; any other value keeps only a release whose versioncode
		// matches it exactly.
		boolean showAllReleases = showVersionCode == 0;
		boolean newReleasesInLogFile = false;
		changalog.append("<html><head>");
		changalog.append(getStyle());
		changalog.append("</head><body>");
		XmlResourceParser xml = resources.getXml(configFileId);

		try {
			int eventType = xml.getEventType();
			while (eventType != XmlResourceParser.END_DOCUMENT) {
				if (eventType == XmlResourceParser.START_TAG) {
					if (xml.getName().equals("release")) {
						// Each release tag needs a numeric versioncode attribute even when all
						// releases are shown, because the value is parsed before the filter is
						// checked.
						int showVC = Integer.parseInt(xml.getAttributeValue(null, "versioncode"));
						if (showAllReleases || showVC == showVersionCode) {
							parseReleaseTag(changalog, xml);
							newReleasesInLogFile = true;
						}
					}
				}
				// After parseReleaseTag returns, the parser is on the release end tag, and this
				// call moves past it.
				eventType = xml.next();
			}
		} catch (XmlPullParserException e) {
			Log.e(TAG, e.getMessage(), e);
			return "";
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
			return "";
		} finally {
			xml.close();
		}

		changalog.append("</body></html>");
		// When no release matched, the built page is discarded and an empty string is returned,
		// the same result as a parse error.
		if (!newReleasesInLogFile) {
			return "";
		}

		return changalog.toString();
	}

	private void parseReleaseTag(StringBuilder changelog, XmlPullParser xml) throws XmlPullParserException,
			IOException {
		changelog.append("<h1>");
		changelog.append(getString(R.string.about_version));
		changelog.append(xml.getAttributeValue(null, "version"));
		changelog.append("</h1>");
		if (xml.getAttributeValue(null, "date") != null) {
			changelog.append("<span class='date'>");
			changelog.append(parseDate(xml.getAttributeValue(null, "date")));
			changelog.append("</span>");
		}
		changelog.append("<ul>");

		int eventType = xml.getEventType();
		// The loop stops at the first end tag not named change, which is the release's own end
		// tag; change end tags are stepped over. For a release with changes A and B, this emits
		// two list items, A then B.
		while (!(eventType == XmlResourceParser.END_TAG && !xml.getName().equals("change"))) {
			if (eventType == XmlResourceParser.START_TAG) {
				if (xml.getName().equals("change")) {
					// Moves from the change start tag to its text before reading it.
					xml.next();
					changelog.append("<li>" + xml.getText() + "</li>");
				}
			}
			eventType = xml.next();
		}
		changelog.append("</ul>");
	}

	@SuppressLint("SimpleDateFormat")
	private String parseDate(String dateStr) {
		// Dates in the XML are written MM/dd/yyyy and are reformatted with the device's locale
		// date format. Text that fails to parse is shown as written.
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
		Date parsedDate;
		try {
			parsedDate = sdf.parse(dateStr);
		} catch (ParseException e) {
			return dateStr;
		}
		java.text.DateFormat dateFormat = DateFormat.getDateFormat(this);
		return dateFormat.format(parsedDate);
	}

	private String getStyle() {
		return String.format("<style type=\"text/css\">%s</style>", mStyle);
	}

	/**
	 * Ends the activity when the back control is tapped.
	 */
	public void onBack(View view) {
		finish();
	}

	private int getLogSourceId() {
		return R.xml.changelog;
	}
}
