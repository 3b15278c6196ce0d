/*
 * Hosts a view from an external ViewPlugin in a RelativeLayout with a bottom message strip, and
 * forwards events to the page's JavaScript through host.runJavascript. loadPlugin asks the factory
 * for a plugin, passing in the previous one, and swaps the plugin's view in behind the strip. When
 * the plugin wants gestures, click and touch listeners turn horizontal flings into "swipeleft" or
 * "swiperight" and taps into "click". JsCallback reports plugin results to
 * window.tmts.getImageDataCallback, tagged with the plugin id.
 */
package com.pelnono.safebyswann;

import android.graphics.Color;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranorix.plugin.PluginCallback;
import com.dranorix.plugin.ViewPluginFactory;
import com.dranorix.plugin.ViewPlugin;

import org.json.JSONObject;

public class PluginView extends RelativeLayout implements View.OnClickListener
{
	private wrapper host;
	private TextView messageView;
	private ViewPlugin plugin;
	private View content;

	private View.OnTouchListener touchListener;
	private GestureDetector gestureDetector;
	private int touchSlop, minFlingVelocity;
	private long lastFlingTime;

	/**
	 * Accepts a fling only if its vertical travel is at most half its horizontal travel, its speed
	 * meets the system minimum, and its distance meets the touch slop. For example, 200 px left
	 * with 60 px vertical passes.
	 */
	class SwipeListener extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			try
			{
				float deltaX = e2.getX() - e1.getX();
				if (Math.abs(e2.getY() - e1.getY()) > Math.abs(deltaX) / 2 ||
						Math.abs(velocityX) < minFlingVelocity ||
						Math.abs(deltaX) < touchSlop)
					return false;

				// Remember the fling so that the following click is ignored
				lastFlingTime = System.currentTimeMillis();
				sendGesture(deltaX < 0 ? "swipeleft" : "swiperight");
			}
			catch (Exception ex)
			{
			}

			// Returning false leaves the event unconsumed, so normal click handling still runs.
			return false;
		}
	}

	public PluginView(wrapper host)
	{
		super(host);
		this.host = host;

		ViewConfiguration vc = ViewConfiguration.get(host);
		touchSlop = vc.getScaledTouchSlop();
		minFlingVelocity = vc.getScaledMinimumFlingVelocity();

		gestureDetector = new GestureDetector(new SwipeListener());
		// Feeds every event to the detector and returns false, so the view's click still fires
		// after a fling; lastFlingTime exists to suppress that click.
		touchListener = new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event)
			{
				gestureDetector.onTouchEvent(event);
				return false;
			}
		};

		// Add non-optional controls -- message view
		messageView = new TextView(this.host);
		RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, this.host.toPixels(24));
		llp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		llp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		messageView.setLayoutParams(llp);
		messageView.setVisibility(View.GONE);
		messageView.setBackgroundColor(Color.WHITE);
		messageView.setTextColor(Color.BLACK);
		messageView.setTextSize(18);
		messageView.setGravity(Gravity.CENTER);
		addView(messageView);
	}

	public void loadPlugin(ViewPluginFactory factory, int id, JSONObject options)
	{
		// If the factory returns null, the current content view stays in place.
		plugin = factory.createView(host, id, new JsCallback(id), plugin, options);

		if (plugin != null)
		{
			View newView = plugin.getView();
			if (newView != null)
			{
				if (plugin.wantGestures())
				{
					newView.setOnClickListener(this);
					newView.setOnTouchListener(touchListener);
				}
				RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.FILL_PARENT,
						RelativeLayout.LayoutParams.FILL_PARENT);
				layout.addRule(RelativeLayout.CENTER_IN_PARENT);
				newView.setLayoutParams(layout);
			}
			if (newView != content)
			{
				if (content != null)
					removeView(content);
				// Inserting at index 0 keeps the message strip, added in the constructor, drawn
				// above the content.
				if (newView != null)
					addView(newView, 0);
				content = newView;
			}
		}
	}

	public void closePlugin()
	{
		if (plugin != null)
			plugin.close();
	}

	public void setText(String text)
	{
		// Null or empty text hides the strip with GONE.
		if (text != null && text.length() != 0)
		{
			messageView.setText(text);
			messageView.setVisibility(View.VISIBLE);
		}
		else
		{
			messageView.setVisibility(View.GONE);
		}
	}

	private void sendGesture(String gesture)
	{
		// Gesture names are fixed literals placed inside single quotes in the script.
		host.runJavascript("if (window.tmts && tmts.onNativeGesture) tmts.onNativeGesture('" + gesture + "');");
	}

	public void onClick(View v)
	{
		// Eat the click if we got a fling recently
		if (System.currentTimeMillis() - lastFlingTime > 250)
			sendGesture("click");
	}

	private class JsCallback implements PluginCallback
	{
		private int id;

		public JsCallback(int id)
		{
			this.id = id;
		}

		@Override
		public void onResult(boolean success, int errorCode, Object... arguments)
		{
			// Produces a call such as getImageDataCallback(3,0,true,"abc",5); for id 3, error 0,
			// success true and the arguments "abc" and 5. Booleans and numbers are written raw,
			// null is written as null, and everything else is quoted with JSONObject.quote.
			String scriptText = "if (window.tmts && window.tmts.getImageDataCallback) window.tmts.getImageDataCallback(" +
					id + "," + errorCode + "," + success;
			if (arguments != null && arguments.length > 0)
			{
				for (int i = 0; i < arguments.length; ++i)
				{
					Object obj = arguments[i];
					String value = obj == null ? "null" : obj.toString();

					// Strings need to be quoted
					if (obj != null && !(obj instanceof Boolean || obj instanceof java.lang.Number))
						value = JSONObject.quote(value);

					scriptText += "," + value;
				}
			}
			scriptText += ");";

			host.runJavascript(scriptText);
		}

		@Override
		public int getId() { return id; }
	}
}
