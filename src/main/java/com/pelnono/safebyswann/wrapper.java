/*
 * Activity that hosts the app's web page and bridges it to native code. onCreate builds a vertical
 * layout of nav bar, web view container and tool bar, registers itself as the JavaScript object
 * "wrapper" and each plugin under its name, and then loads the bundled index page. Page calls
 * arrive on the bridge thread and are posted to the UI thread. Native results go back through
 * runJavascript as calls to tmts functions, each guarded so a missing function is skipped.
 * Notification data waits in pendingNotificationScript until onPageFinished marks the page as
 * loaded.
 */
package com.pelnono.safebyswann;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.appsee.velnelio.AppseePlugin;
import com.apptentive.velnelio.ApptentivePlugin;
import com.aws.velnelio.AWSPlugin;
import com.dranorix.plugin.Plugin;
import com.dranorix.plugin.PluginHost;
import com.dranorix.plugin.ViewPluginFactory;
import com.velnelio.mypeqplugin.velnelioPlugin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The launcher activity: a nav bar, the web view with its slots and a tool bar. The page drives
 * the native parts through the JavaScript interface "wrapper" and through the plugins, each
 * added under its own name.
 */
public class wrapper extends FragmentActivity implements PluginHost
{
	static final String TAG = "securehome";
	static final int ROOT_VIEW_ID = 0x00100000;

	/**
	 * Static so other code can read it without the activity; onCreate sets it, so it is null until
	 * the first activity is created.
	 */
	static DisplayMetrics displayMetrics;
	/**
	 * Returned by getInstance; onDestroy clears it only while it still points to this activity, so
	 * a newer activity that has replaced it keeps its place.
	 */
	private static wrapper instance;

	Handler handler = new Handler();
	BlockingProgressDialog progressOverlay;
	/**
	 * Plugins keyed by their JavaScript name; onRequestPermissionsResult walks them to pass on
	 * results.
	 */
	Map<String, Plugin> plugins = new HashMap<String, Plugin>();
	/**
	 * Web view size in dp, updated on every layout change; for example, 1080 px at density 2.625
	 * gives 411 after truncation.
	 */
	int lastWidthDp, lastHeightDp;

	NavigationBar navBar;
	ButtonBar toolBar;
	SwannChromeClient chromeClient;
	/**
	 * Set when onPageFinished runs; until then, notification data waits in
	 * pendingNotificationScript.
	 */
	boolean pageLoaded;

	/** A region of the web view, in fractions of its size, that the page handles or not. */
	static class UiResponseElement
	{
		float left, top, right, bottom;
		boolean handledByWebView;

		/**
		 * Half-open: the left and top edges belong to the region, the right and bottom edges
		 * don't, so two regions that touch never both contain a point.
		 */
		boolean contains(float x, float y)
		{
			return x >= left && x < right && y >= top && y < bottom;
		}
	}

	static wrapper getInstance()
	{
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		instance = this;
		displayMetrics = getResources().getDisplayMetrics();

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		navBar = new NavigationBar(this);
		root.addView(navBar);
		chromeClient = new SwannChromeClient(this, "main", ROOT_VIEW_ID);
		// Height 0 with weight 1 makes the web view container take all the height the nav bar and
		// tool bar leave.
		chromeClient.container.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		root.addView(chromeClient.container);
		toolBar = new ButtonBar(this);
		root.addView(toolBar);
		setContentView(root);

		WebView webView = chromeClient.webView;
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onPageFinished(WebView view, String url)
			{
				// Runs after every finished load, so a reload also flushes pending notification
				// data.
				pageLoaded = true;
				sendNotificationData();
			}
		});
		webView.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
		{
			public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob)
			{
				lastWidthDp = (int)((r - l) / displayMetrics.density);
				lastHeightDp = (int)((b - t) / displayMetrics.density);
			}
		});
		// Interfaces are added before the loadUrl below, so the page can see window.wrapper and
		// the plugins from its first script.
		webView.addJavascriptInterface(this, "wrapper");
		registerPlugin("velnelioPlugin", new velnelioPlugin());
		registerPlugin("AppseePlugin", new AppseePlugin());
		registerPlugin("ApptentivePlugin", new ApptentivePlugin());
		registerPlugin("AWSPlugin", new AWSPlugin());

		webView.loadUrl("file:///android_asset/www/index.html");
		// The launch intent can itself come from a tapped notification; its script waits until the
		// page has loaded.
		handleNotificationIntent(getIntent());
		// The receiver is registered before the service is started, so a token broadcast sent
		// right away is not missed.
		LocalBroadcastManager.getInstance(this).registerReceiver(registrationReceiver,
				new IntentFilter(GCMRegistrationService.REGISTRATION_ACTION));
		startService(new Intent(this, GCMRegistrationService.class));
	}

	// GCMRegistrationService's token reaches the page.
	final BroadcastReceiver registrationReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// quote escapes the token into a JavaScript string literal, so its characters can't
			// break the script.
			runJavascript("if (window.tmts && tmts.gcmToken) tmts.gcmToken("
					+ JSONObject.quote(intent.getStringExtra("gcmToken")) + ");");
		}
	};

	// A tapped notification (or its Answer / Ignore action) opens the activity with extras "data"
	// and "id": the page gets the data and the action once it has loaded, and the notification goes.
	String pendingNotificationScript;

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		setIntent(intent);
		handleNotificationIntent(intent);
	}

	void handleNotificationIntent(Intent intent)
	{
		// The notification is cancelled whenever the intent names one, even when there is no data
		// to pass on.
		if (intent.hasExtra("id"))
			FCMNotificationsListenerService.cancelNotification(this, intent.getIntExtra("id", 0));
		String data = intent.getStringExtra("data");
		String action = intent.getAction();
		boolean doorbell = FCMNotificationsListenerService.ACTION_ANSWER_DOORBELL.equals(action)
				|| FCMNotificationsListenerService.ACTION_IGNORE_DOORBELL.equals(action);
		// Nothing is sent when there is no data, except for an Answer or Ignore action, which goes
		// through even with empty data.
		if ((data == null || data.isEmpty()) && !doorbell)
			return;
		// Only the latest notification is kept; a second one that arrives before the page loads
		// replaces the first.
		pendingNotificationScript = "if (window.tmts && tmts.notificationData) tmts.notificationData("
				+ JSONObject.quote(data) + "," + JSONObject.quote(doorbell ? action : null) + ");";
		// Before the load finishes, the script waits for onPageFinished; after that it goes out at
		// once.
		if (pageLoaded)
			sendNotificationData();
	}

	void sendNotificationData()
	{
		if (pendingNotificationScript != null)
			runJavascript(pendingNotificationScript);
		// Cleared after sending, so each notification reaches the page once even though
		// onPageFinished runs on every load.
		pendingNotificationScript = null;
	}

	private void registerPlugin(String name, Plugin plugin)
	{
		// Init runs before the plugin is exposed, as Plugin requires; the JavaScript name is the
		// same as the map key.
		plugin.Init(this, this);
		plugins.put(name, plugin);
		chromeClient.webView.addJavascriptInterface(plugin, name);
	}

	@Override
	protected void onDestroy()
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(registrationReceiver);
		chromeClient.removeAllSlots();
		if (instance == this)
			instance = null;
		super.onDestroy();
	}

	/**
	 * evaluateJavascript has to run on the UI thread. runOnUiThread runs the call at once when
	 * already on that thread, and otherwise posts it, so scripts run in the order they were sent.
	 */
	public void runJavascript(final String script)
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				chromeClient.webView.evaluateJavascript(script, null);
			}
		});
	}

	int toPixels(int dp)
	{
		// Example: 48 dp at density 2.625 is 126 px.
		return Math.round(dp * displayMetrics.density);
	}

	void handleCommand(String href)
	{
		// A javascript: href is run as a script instead of navigating; any other href is loaded as
		// a URL into the same web view.
		if (href.startsWith("javascript:"))
			runJavascript(href.substring("javascript:".length()));
		else
			chromeClient.webView.loadUrl(href);
	}

	void callNavBarFunc(boolean isLeft)
	{
		// Every call into the page first checks that tmts and the function exist, so calls made
		// before the page script is ready do nothing.
		runJavascript("if (window.tmts && tmts.navBarFunc) tmts.navBarFunc(" + isLeft + ");");
	}

	void callNavSelect(int index)
	{
		runJavascript("if (window.tmts && tmts.navSelect) tmts.navSelect(" + index + ");");
	}

	void callToolBarFunc(int index)
	{
		runJavascript("if (window.tmts && tmts.toolBarFunc) tmts.toolBarFunc(" + index + ");");
	}

	void handleProgressCancel(String action)
	{
		runJavascript("if (window.tmts && tmts.progressCancel) tmts.progressCancel(" + JSONObject.quote(action) + ");");
	}

	void onUploadProgress(int sent, int total)
	{
		runJavascript("if (window.tmts && tmts.uploadProgress) tmts.uploadProgress(" + sent + "," + total + ");");
	}

	void onUploadResponse(boolean success, int status, String contentType, String body, Map<String, List<String>> headers)
	{
		// Header names become keys with each value list as a JSON array; a header with a null key
		// is skipped, and a JSONException drops only that header.
		JSONObject json = new JSONObject();
		if (headers != null)
		{
			for (Map.Entry<String, List<String>> header : headers.entrySet())
			{
				try
				{
					if (header.getKey() != null)
						json.put(header.getKey(), new JSONArray(header.getValue()));
				}
				catch (JSONException ignore) { }
			}
		}
		// json is inserted as its JSON text, which JavaScript reads as an object literal.
		runJavascript("if (window.tmts && tmts.uploadResponse) tmts.uploadResponse(" + success + "," + status + ","
				+ JSONObject.quote(contentType) + "," + JSONObject.quote(body) + "," + json + ");");
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The menu's items come from the tool bar, and its return value decides whether the menu
		// is shown.
		return toolBar.fillMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The page receives the item id minus MENU_ID_BASE as the tool bar index.
		callToolBarFunc(item.getItemId() - ButtonBar.MENU_ID_BASE);
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		for (Plugin plugin : plugins.values())
		{
			if (plugin instanceof Plugin.PermissionResultListener)
			{
				// Each permission is passed with its own result, and the loop stops at the end of
				// the shorter array.
				for (int i = 0; i < permissions.length && i < grantResults.length; ++i)
					((Plugin.PermissionResultListener)plugin).onRequestPermissionResult(requestCode, permissions[i], grantResults[i]);
			}
		}
	}

	// JavaScript interface. Its calls come on the bridge's thread, so the views change on the
	// UI thread.

	@JavascriptInterface
	public void configureNavBar(final int type, final int segIndex, final String color,
			final String left, final String title, final String right,
			final String leftAction, final String rightAction,
			final String imageUrl, final String alpha)
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				navBar.configure(type, segIndex, color, left, title, right, leftAction, rightAction, imageUrl, alpha);
			}
		});
	}

	@JavascriptInterface
	public void setNavBarVisible(final boolean visible)
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				navBar.setVisible(visible);
			}
		});
	}

	/** items: a JSON array of {label, icon, kind}; mode 2 keeps a selected button. */
	@JavascriptInterface
	public void setToolBar(final String items, final String tintColor, final int mode) throws JSONException
	{
		// Parsed on the calling thread, so malformed JSON throws here before anything is posted
		// and the bar stays as it was.
		final JSONArray array = new JSONArray(items);
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				toolBar.clearPending();
				for (int i = 0; i < array.length(); ++i)
				{
					JSONObject item = array.optJSONObject(i);
					toolBar.addItem(item.optString("label"), item.optString("icon"), item.optInt("kind"));
				}
				toolBar.renderButtons(tintColor, mode);
				toolBar.setTintColor(tintColor);
				// invalidateOptionsMenu makes onPrepareOptionsMenu run again, so the menu form of
				// the tool bar shows the new items as well.
				invalidateOptionsMenu();
			}
		});
	}

	@JavascriptInterface
	public void setToolBarSelected(final int index)
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				toolBar.setSelected(index);
			}
		});
	}

	/** The items are offered as an options menu instead of a bar while the menu is on. */
	@JavascriptInterface
	public void setToolBarMenu(final boolean menu)
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				toolBar.setMenu(menu);
				invalidateOptionsMenu();
			}
		});
	}

	@JavascriptInterface
	public void setToolBarVisible(final boolean visible)
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				toolBar.setVisible(visible);
				invalidateOptionsMenu();
			}
		});
	}

	@JavascriptInterface
	public void showProgress(final String title, final int total, final String cancelAction)
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				// Only one overlay exists at a time; a new showProgress dismisses the previous
				// one.
				if (progressOverlay != null)
					progressOverlay.dismiss();
				progressOverlay = new BlockingProgressDialog(wrapper.this, title, total, cancelAction);
			}
		});
	}

	@JavascriptInterface
	public void updateProgress(final String title, final int completed, final int total)
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				// Updates are ignored while no overlay is shown.
				if (progressOverlay != null)
					progressOverlay.updateProgress(title, completed, total);
			}
		});
	}

	@JavascriptInterface
	public void hideProgress()
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (progressOverlay != null)
					progressOverlay.dismiss();
				progressOverlay = null;
			}
		});
	}

	@JavascriptInterface
	public void showAlert(final String text)
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				chromeClient.showAlert(text);
			}
		});
	}

	/** type: 0 add, 1 remove, 2 layout, 3 show (left != 0) or hide; positions in fractions. */
	@JavascriptInterface
	public void dispatchSlotEvent(final int type, final String pluginName, final String slotName,
			final double left, final double top, final double width, final double height, final int index)
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				// Only an add (type 0) gets a fresh id from generateViewId; the other types pass
				// 0.
				chromeClient.dispatchSlotEvent(type, pluginName, slotName, left, top, width, height, index,
						type == 0 ? View.generateViewId() : 0);
			}
		});
	}

	/** elements: a JSON array of {left, top, right, bottom, handled}, in fractions of the web view. */
	@JavascriptInterface
	public void setResponseElements(final boolean defaultHandled, String elements) throws JSONException
	{
		// Parsed on the bridge thread. getDouble throws when a coordinate is missing, so a bad
		// list changes nothing, while a missing handled defaults to false.
		JSONArray array = new JSONArray(elements);
		final UiResponseElement[] result = new UiResponseElement[array.length()];
		for (int i = 0; i < result.length; ++i)
		{
			JSONObject item = array.getJSONObject(i);
			UiResponseElement element = result[i] = new UiResponseElement();
			element.left = (float)item.getDouble("left");
			element.top = (float)item.getDouble("top");
			element.right = (float)item.getDouble("right");
			element.bottom = (float)item.getDouble("bottom");
			element.handledByWebView = item.optBoolean("handled");
		}
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				chromeClient.setResponseElements(defaultHandled, result);
			}
		});
	}

	@JavascriptInterface
	public String getDeviceInfo()
	{
		return DeviceInfo.buildDeviceInfo(this);
	}

	// Downloads, uploads, photos and the view plugins over the screen.

	static final int REQUEST_PICK_PHOTO = 0x5100;
	MultipartUploader uploader;
	PluginView pluginView;
	Map<String, ViewPluginFactory> viewPluginFactories = new HashMap<String, ViewPluginFactory>();
	{
		viewPluginFactories.put("image", new ImageViewPlugin());
		viewPluginFactories.put("video", new MediaPlayerViewPlugin());
	}

	/** Progress and results reach tmts.fileDownloadCallback(id, ...). */
	@JavascriptInterface
	public void downloadFile(int id, String url, String baseDir, String fileName, boolean makeUnique,
			boolean saveToPictures, String subDir)
	{
		// The downloader isn't kept here; cancelDownload finds it again by id.
		new FileDownloader(this, id, url, baseDir, fileName, makeUnique, saveToPictures, subDir);
	}

	@JavascriptInterface
	public void cancelDownload(int id)
	{
		FileDownloader.cancelById(id);
	}

	/**
	 * parts: a JSON array of {kind (MultipartUploader.PART_TEXT, _FILE, _ASSET or _BASE64), name (the
	 * part's header lines), value}; headers: a JSON object. Answers through onUploadProgress and
	 * onUploadResponse.
	 */
	@JavascriptInterface
	public void upload(String url, String parts, String headers) throws JSONException
	{
		// Headers are parsed first, so a bad headers object throws before any part is read.
		MultipartUploader next = newUploader(url, headers);
		JSONArray array = new JSONArray(parts);
		for (int i = 0; i < array.length(); ++i)
		{
			JSONObject part = array.getJSONObject(i);
			String name = part.getString("name");
			String value = part.getString("value");
			// Any kind other than file, asset or base64 is sent as a text part.
			switch (part.getInt("kind"))
			{
			case MultipartUploader.PART_FILE: next.addFilePart(name, value); break;
			case MultipartUploader.PART_ASSET: next.addAssetPart(name, value); break;
			case MultipartUploader.PART_BASE64: next.addBase64Part(name, value); break;
			default: next.addTextPart(name, value); break;
			}
		}
		(uploader = next).start();
	}

	@JavascriptInterface
	public void uploadRaw(String url, String method, String contentType, String body, String headers)
			throws JSONException
	{
		(uploader = newUploader(url, headers)).setRawBody(method, contentType, body);
	}

	private MultipartUploader newUploader(String url, String headers) throws JSONException
	{
		MultipartUploader next = new MultipartUploader(this, url);
		// A null or empty headers string counts as no headers.
		JSONObject json = new JSONObject(headers == null || headers.length() == 0 ? "{}" : headers);
		for (Iterator<String> keys = json.keys(); keys.hasNext(); )
		{
			String key = keys.next();
			next.addHeader(key, json.getString(key));
		}
		return next;
	}

	@JavascriptInterface
	public void cancelUpload()
	{
		if (uploader != null)
			uploader.close();
	}

	/** The longest side, in pixels, of the pictures handed to tmts.photoCallback. */
	@JavascriptInterface
	public void setPhotoMaxDimension(int max)
	{
		CameraActivity.setMaxDimension(max);
	}

	/** The camera over the screen, pictures at most width x height, overlay an asset (under www/) or a path. */
	@JavascriptInterface
	public void takePhoto(final int width, final int height, final String overlay)
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				// If there is no file to save to, the page gets null at once and no camera view is
				// shown.
				Uri uri = CameraActivity.createPhotoUri();
				if (uri == null)
				{
					callPhotoCallback(null);
					return;
				}
				final CameraView cameraView = new CameraView(wrapper.this);
				// Added over the whole content; the listener below removes it once the photo has
				// been saved or saving has failed.
				addContentView(cameraView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
				cameraView.configure(uri.getPath(), width, height, overlay, new CameraView.OnPhotoSavedListener()
				{
					public void onPhotoSaved(String savedPath)
					{
						cameraView.pause();
						((ViewGroup)cameraView.getParent()).removeView(cameraView);
						// savedPath only tells whether saving worked; the data URI is built from
						// CameraActivity.getPhotoUri, not from savedPath.
						callPhotoCallback(savedPath == null ? null : CameraActivity.buildPhotoDataUri(CameraActivity.getPhotoUri()));
					}
				});
			}
		});
	}

	/** The picked picture reaches tmts.photoCallback too. */
	@JavascriptInterface
	public void pickPhoto()
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_PICK_PHOTO);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only the result of pickPhoto's request is handled here.
		if (requestCode != REQUEST_PICK_PHOTO)
			return;
		String result = null;
		if (resultCode == RESULT_OK && data != null && data.getData() != null)
		{
			Uri uri = data.getData();
			String path = uri.getPath();
			// Asks the content resolver for the file path; if the query returns no row, the URI's
			// own path is used, and buildDataUri also gets the URI and the resolver.
			Cursor cursor = getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
			if (cursor != null)
			{
				if (cursor.moveToFirst())
					path = cursor.getString(0);
				cursor.close();
			}
			result = CameraActivity.buildDataUri(path, uri, getContentResolver());
		}
		// A cancel or a missing result sends null, so the page always gets an answer.
		callPhotoCallback(result);
	}

	void callPhotoCallback(String dataUri)
	{
		runJavascript("if (window.tmts && tmts.photoCallback) tmts.photoCallback(" + JSONObject.quote(dataUri) + ");");
	}

	/** name: "image" or "video"; the plugin answers through tmts.getImageDataCallback(id, ...). */
	@JavascriptInterface
	public void loadViewPlugin(final String name, final int id, String options) throws JSONException
	{
		// Options are parsed before posting, so malformed options throw here and nothing is shown.
		final JSONObject json = new JSONObject(options);
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				ViewPluginFactory factory = viewPluginFactories.get(name);
				// An unknown name does nothing, and the page gets no answer.
				if (factory == null)
					return;
				// A single PluginView covers the screen, and later loads go into it.
				if (pluginView == null)
				{
					pluginView = new PluginView(wrapper.this);
					addContentView(pluginView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT));
				}
				pluginView.loadPlugin(factory, id, json);
			}
		});
	}

	@JavascriptInterface
	public void closeViewPlugin()
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (pluginView == null)
					return;
				pluginView.closePlugin();
				((ViewGroup)pluginView.getParent()).removeView(pluginView);
				// Cleared so the next loadViewPlugin adds a new view.
				pluginView = null;
			}
		});
	}

	@JavascriptInterface
	public void setViewPluginText(final String text)
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (pluginView != null)
					pluginView.setText(text);
			}
		});
	}
}
