package com.pelnono.safebyswann;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.appsee.velnelio.AppseePlugin;
import com.apptentive.velnelio.ApptentivePlugin;
import com.aws.velnelio.AWSPlugin;
import com.dranorix.plugin.Plugin;
import com.dranorix.plugin.PluginHost;
import com.velnelio.mypeqplugin.velnelioPlugin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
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

	static DisplayMetrics displayMetrics;
	private static wrapper instance;

	Handler handler = new Handler();
	BlockingProgressDialog progressOverlay;
	Map<String, Plugin> plugins = new HashMap<String, Plugin>();
	int lastWidthDp, lastHeightDp;

	NavigationBar navBar;
	ButtonBar toolBar;
	SwannChromeClient chromeClient;
	boolean pageLoaded;

	/** A region of the web view, in fractions of its size, that the page handles or not. */
	static class UiResponseElement
	{
		float left, top, right, bottom;
		boolean handledByWebView;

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
		webView.addJavascriptInterface(this, "wrapper");
		registerPlugin("velnelioPlugin", new velnelioPlugin());
		registerPlugin("AppseePlugin", new AppseePlugin());
		registerPlugin("ApptentivePlugin", new ApptentivePlugin());
		registerPlugin("AWSPlugin", new AWSPlugin());

		webView.loadUrl("file:///android_asset/www/index.html");
		handleNotificationIntent(getIntent());
	}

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
		if (intent.hasExtra("id"))
			FCMNotificationsListenerService.cancelNotification(this, intent.getIntExtra("id", 0));
		String data = intent.getStringExtra("data");
		String action = intent.getAction();
		boolean doorbell = FCMNotificationsListenerService.ACTION_ANSWER_DOORBELL.equals(action)
				|| FCMNotificationsListenerService.ACTION_IGNORE_DOORBELL.equals(action);
		if ((data == null || data.isEmpty()) && !doorbell)
			return;
		pendingNotificationScript = "if (window.tmts && tmts.notificationData) tmts.notificationData("
				+ JSONObject.quote(data) + "," + JSONObject.quote(doorbell ? action : null) + ");";
		if (pageLoaded)
			sendNotificationData();
	}

	void sendNotificationData()
	{
		if (pendingNotificationScript != null)
			runJavascript(pendingNotificationScript);
		pendingNotificationScript = null;
	}

	private void registerPlugin(String name, Plugin plugin)
	{
		plugin.Init(this, this);
		plugins.put(name, plugin);
		chromeClient.webView.addJavascriptInterface(plugin, name);
	}

	@Override
	protected void onDestroy()
	{
		chromeClient.removeAllSlots();
		if (instance == this)
			instance = null;
		super.onDestroy();
	}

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
		return Math.round(dp * displayMetrics.density);
	}

	void handleCommand(String href)
	{
		if (href.startsWith("javascript:"))
			runJavascript(href.substring("javascript:".length()));
		else
			chromeClient.webView.loadUrl(href);
	}

	void callNavBarFunc(boolean isLeft)
	{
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
		runJavascript("if (window.tmts && tmts.uploadResponse) tmts.uploadResponse(" + success + "," + status + ","
				+ JSONObject.quote(contentType) + "," + JSONObject.quote(body) + "," + json + ");");
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return toolBar.fillMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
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
			final String imageUrl, final String tintColor)
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				navBar.configure(type, segIndex, color, left, title, right, leftAction, rightAction, imageUrl, tintColor);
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
				toolBar.setLabelText(tintColor);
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

	/** tp: 0 add, 1 remove, 2 layout, 3 show (left != 0) or hide; positions in fractions. */
	@JavascriptInterface
	public void dispatchSlotEvent(final int tp, final String pluginName, final String slotName,
			final double left, final double top, final double width, final double height, final int index)
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				chromeClient.dispatchSlotEvent(tp, pluginName, slotName, left, top, width, height, index,
						tp == 0 ? View.generateViewId() : 0);
			}
		});
	}

	/** elements: a JSON array of {left, top, right, bottom, handled}, in fractions of the web view. */
	@JavascriptInterface
	public void setResponseElements(final boolean defaultHandled, String elements) throws JSONException
	{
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
}
