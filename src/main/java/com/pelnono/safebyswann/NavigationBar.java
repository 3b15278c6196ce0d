/*
 * Builds a colored top bar on ColorBarLayout. It holds a left text button and a centered title,
 * with either a text button, an image button or a row of text or image segment buttons on the
 * right, plus an optional title image. configure sets all of this from strings. onContentLayout
 * places the children by hand: the left button first, then the right control, then the segments to
 * its left, then the title within the space that remains. onClick sends segment changes to
 * host.callNavSelect, and sends button taps to host.handleCommand with the stored action or, when
 * there is none, to host.callNavBarFunc.
 */
package com.pelnono.safebyswann;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;

public class NavigationBar extends ColorBarLayout implements View.OnClickListener
{
	protected static final int PADDING_SMALL = 2;
	protected static final int PADDING_LARGE = 4;

	/**
	 * This initializer runs after the superclass constructor and before the constructor body, so
	 * the left button is added to the bar ahead of the title and the right buttons.
	 */
	Button leftButton = createButton(View.INVISIBLE, R.drawable.navleft, true, 0);
	TextView titleView;
	Button rightButton;
	ImageButton rightImageButton;

	String leftAction;
	String rightAction;

	View[] segments;
	/**
	 * Index of the highlighted entry in segments.
	 */
	int selectedIndex;
	ImageView imageView;

	public NavigationBar(wrapper activity)
	{
		super(activity, false, true);

		titleView = new TextView(activity);
		// A width of 1 with weight 1 lets the title take the space the zero-weight buttons leave.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(1, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		titleView.setLayoutParams(lp);
		titleView.setVisibility(View.INVISIBLE);
		titleView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		titleView.setTextSize(18);
		titleView.setTextColor(Color.WHITE);
		titleView.setSingleLine();
		titleView.setEllipsize(TextUtils.TruncateAt.END);
		titleView.setGravity(Gravity.CENTER_HORIZONTAL);
		bar.addView(titleView);

		rightButton = createButton(View.INVISIBLE, R.drawable.navright, true, 0);
		// The image button starts GONE, so it takes no space until configure loads an image into
		// it.
		rightImageButton = createImageButton(View.GONE, R.drawable.navright, false);
	}

	private Button createButton(int visibility, int resId, boolean wrapHeight, int sidePadding)
	{
		Button button = new Button(host);
		layoutButton(button, visibility, resId, wrapHeight);
		button.setTextColor(Color.WHITE);

		if (sidePadding != 0)
		{
			button.setPadding(
					button.getPaddingLeft() + sidePadding, button.getPaddingTop(),
					button.getPaddingRight() + sidePadding, button.getPaddingBottom());
		}
		return button;
	}

	private ImageButton createImageButton(int visibility, int resId, boolean wrapHeight)
	{
		ImageButton button = new AspectImageButton(host);
		layoutButton(button, visibility, resId, wrapHeight);
		button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		// Adds 16 px of padding on each side and 1 px at top and bottom around the scaled image.
		button.setPadding(PADDING_LARGE * 4, 1, PADDING_LARGE * 4, 1);
		return button;
	}

	private boolean loadImage(ImageView view, String imageUrl)
	{
		boolean hasImage = false;
		try
		{
			// Appends ".png" unless ".png" appears after the first character, so "icons/home"
			// opens "icons/home.png" from the app's assets. Any failure returns false and leaves
			// the view unchanged.
			String fixedName = imageUrl + (imageUrl.indexOf(".png") > 0 ? "" : ".png");
			InputStream in = host.getAssets().open(fixedName);
			view.setImageDrawable(Drawable.createFromStream(in, fixedName));
			in.close();
			hasImage = true;
		}
		catch (Exception ex) { }
		return hasImage;
	}

	private void layoutButton(View view, int visibility, int resId, boolean wrapHeight)
	{
		// Weight 0 keeps each button at its natural width. Every view passed here is added to the
		// bar and gets this as its click listener.
		int height = wrapHeight ? LinearLayout.LayoutParams.WRAP_CONTENT : LinearLayout.LayoutParams.FILL_PARENT;
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, height, 0);
		lp.setMargins(PADDING_LARGE / 2, PADDING_LARGE, PADDING_LARGE / 2, 6);
		view.setLayoutParams(lp);
		view.setVisibility(visibility);
		view.setOnClickListener(this);
		view.setBackgroundResource(resId);
		bar.addView(view);
	}

	private void setLabel(TextView view, String text, Boolean show)
	{
		// Null counts as empty. Empty text always hides the view, even when show is true;
		// INVISIBLE still keeps its layout space.
		if (text == null)
			text = "";
		view.setText(text);

		if (text.length() == 0)
			show = false;
		view.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
	}

	public void configure(int type, int segIndex, String color,
			String left, String title, String right,
			String leftAction, String rightAction,
			String imageUrl, String alpha)
	{
		setColorFromHex(color, alpha);

		setLabel(leftButton, left, true);

		// The right is either label or image... use the left side if
		// the right is not set
		boolean hasRight = false;
		// With no right string, the left label is reused for segments or an image, but hasRight
		// stays false, so the right text button stays hidden.
		if (right == null)
		{
			hasRight = false;
			right = left;
		}
		else
			hasRight = true;

		// Types 2 and 3 show text or image segments instead of a right button
		if (type == 2 || type == 3)
		{
			rightImageButton.setVisibility(View.GONE);
			// Labels are separated by "|". For example, "Day|Week|Month" with segIndex 1 gives
			// three buttons with the middle one highlighted. Type 3 treats each label as an asset
			// image name.
			setSegments(right, segIndex, type == 3);
			right = "";
		}
		else
		{
			clearSegments();
			// Type 1 tries the right string as an image. If loading fails, the text stays and is
			// used as the right button label.
			if (type != 1 || right.length() <= 0)
				rightImageButton.setVisibility(View.GONE);
			else if (loadImage(rightImageButton, right))
			{
				rightImageButton.setVisibility(View.VISIBLE);
				right = "";
			}
		}

		setLabel(rightButton, right, hasRight);
		setLabel(titleView, title, true);

		// imageUrl must not be null, since its length is read. A title image hides the text title
		// and replaces any earlier image view.
		if (imageUrl.length() > 0)
		{
			setLabel(titleView, "", false);
			if (imageView != null)
			{
				bar.removeView(imageView);
				imageView = null;
			}
			imageView = new ImageView(host);
			loadImage(imageView, imageUrl);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.FILL_PARENT, 
					Gravity.FILL);
			// The left margin is -76 px (-4 * 19), which pulls the image leftward over the space
			// before it.
			lp.setMargins(-PADDING_LARGE * 19, PADDING_LARGE, PADDING_LARGE / 2, 6);
			imageView.setLayoutParams(lp);
			imageView.setVisibility(View.VISIBLE);
			bar.addView(imageView);
		}
		else
		{
			bar.removeView(imageView);
			imageView = null;
		}

		// Stored for onClick, which prefers these actions over the host's nav-bar function.
		this.leftAction = leftAction;
		this.rightAction = rightAction;
	}

	protected void layoutView(View view, int x, int y, boolean rightAligned)
	{
		// Uses the size from the last measure pass. When right-aligned, x is the right edge.
		int width = view.getWidth(),
				height = view.getHeight();
		if (rightAligned)
			x -= width;

		view.layout(x, y, x + width, y + height);
	}

	void setSegments(String segStrs, int index, boolean imageSegments)
	{
		clearSegments();

		// Splits on a literal pipe. With fewer than two labels no segments are made, and because
		// configure then blanks the right label, the right side stays empty.
		String[] strings = segStrs.split("\\|");
		if (strings != null && strings.length >= 2)
		{
			segments = new View[strings.length];
			for (int i = 0; i < segments.length; ++i)
			{
				String label = strings[i];
				View button;
				// The first and last segments get end-cap backgrounds; the ones between get the
				// middle background.
				int backDrawable = i == 0 ? R.drawable.navtableft :
						(i == segments.length - 1 ? R.drawable.navtabright : R.drawable.navtabmid);

				if (imageSegments)
				{
					button = createImageButton(View.VISIBLE, backDrawable, false);
					loadImage((ImageButton)button, label);
				}
				else
				{
					button = createButton(View.VISIBLE, backDrawable, true, PADDING_LARGE);
					((TextView)button).setText(label);
				}

				segments[i] = button;
			}

			// index must be within the new array; no deselect is needed because every button is
			// new.
			selectSegment(index);
		}
	}

	void clearSegments()
	{
		if (segments != null)
		{
			for (int i = 0; i < segments.length; ++i)
			{
				if (segments[i] != null)
					bar.removeView(segments[i]);
			}
		}
		// A null segments array turns off segment handling in layout and in onClick.
		segments = null;
	}

	private void selectSegment(int newIndex)
	{
		selectedIndex = newIndex;
		View view = segments[newIndex];
		view.setSelected(true);
		if (view instanceof TextView)
			((TextView)view).setTextColor(Color.BLACK);
	}

	private void deselectSegment(int index)
	{
		View view = segments[index];
		view.setSelected(false);
		if (view instanceof TextView)
			((TextView)view).setTextColor(Color.WHITE);
	}

	private void setSelectedSegment(int newIndex)
	{
		if (newIndex != selectedIndex)
		{
			// The old segment is deselected before the new one is highlighted, so only one is ever
			// shown as selected.
			deselectSegment(selectedIndex);
			selectSegment(newIndex);
		}
	}

	@Override
	protected void onContentLayout(boolean changed, int l, int t, int r, int b)
	{
		int width = r - l;
		int minX = 0;
		int maxX = width;
		// minX and maxX bound the free space left between the left and right controls.
		if (leftButton.getVisibility() == View.VISIBLE)
		{
			layoutView(leftButton, PADDING_SMALL, PADDING_LARGE, false);
			minX = leftButton.getRight() + PADDING_SMALL;
		}

		View barRight = rightButton.getVisibility() == View.VISIBLE ? rightButton :
				(rightImageButton.getVisibility() == View.VISIBLE ? rightImageButton : null);
		if (barRight != null)
		{
			maxX -= PADDING_SMALL;
			layoutView(barRight, maxX, PADDING_LARGE, true);
			maxX = barRight.getLeft() - PADDING_SMALL;
		}

		if (segments != null)
		{
			int segmentWidth = 0;
			for (int i = 0; i < segments.length; ++i)
				segmentWidth = Math.max(segmentWidth, segments[i].getWidth());
			// Every segment gets the widest segment's width. With 3 segments of width 80 and maxX
			// 300, maxX becomes 58 and the segments span 58-138, 138-218 and 218-298.
			maxX -= (segments.length * segmentWidth + PADDING_SMALL);
			for (int i = 0; i < segments.length; ++i)
			{
				View seg = segments[i];
				seg.layout(maxX + segmentWidth * i, PADDING_LARGE, maxX + segmentWidth * (i + 1), seg.getHeight() + PADDING_LARGE);
			}
			maxX -= PADDING_SMALL;
		}

		if (titleView.getVisibility() == View.VISIBLE)
		{
			int textWidth = titleView.getWidth();
			int textHeight = titleView.getHeight();

			// The title is centered on the full bar, then moved left to end at maxX, then right to
			// start at minX, then cut to fit. With a width of 320, text 200, minX 70 and maxX 250,
			// the start goes 60, then 50, then 70, and the width becomes 180.
			int textX = (r - l - textWidth) / 2;
			if (textX + textWidth > maxX)
				textX = maxX - textWidth;
			if (textX < minX)
				textX = minX;
			if (textX + textWidth > maxX)
				textWidth = maxX - textX;
			int textY = (b - t - textHeight) / 2;
			titleView.layout(textX, textY, textX + textWidth, textY + textHeight);
		}
	}

	@Override
	public void onClick(View view)
	{
		// Segment is special
		if (segments != null)
		{
			for (int i = 0; i < segments.length; ++i)
			{
				if (segments[i] == view)
				{
					if (i != selectedIndex)
					{
						setSelectedSegment(i);
						host.callNavSelect(i);
					}
					return;
				}
			}
		}

		// Hidden views are ignored. Any view other than the left button, including
		// rightImageButton, uses the right action.
		if (view.getVisibility() == View.VISIBLE)
		{
			boolean isLeft = view == leftButton;
			String href = isLeft ? leftAction : rightAction;
			if (href != null && href.length() > 0)
				host.handleCommand(href);
			else
				host.callNavBarFunc(isLeft);
		}
	}

	/**
	 * After the normal measure, resets the width to keep the drawable's aspect ratio, but only
	 * when the padded height is smaller than the drawable's own height.
	 */
	private static class AspectImageButton extends ImageButton
	{
		public AspectImageButton(Context context)
		{
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			int width = getMeasuredWidth(),
				height = getMeasuredHeight();

			// Scale the width to keep the drawable's aspect ratio
			int paddingWidth = getPaddingLeft() + getPaddingRight(),
					paddingHeight = getPaddingTop() + getPaddingBottom();

			Drawable drawable = getDrawable();
			if (drawable == null)
				return;
			int drawWidth = drawable.getIntrinsicWidth(),
					drawHeight = drawable.getIntrinsicHeight();

			int actualHeight = height - paddingHeight;
			if (actualHeight > 0 && drawHeight > 0 && actualHeight < drawHeight)
			{
				int actualWidth = actualHeight * drawWidth;
				// Rounds up. With a height of 40 and 2 px vertical padding, 38 remains; for a
				// 100x50 drawable, 3800 plus 49 divided by 50 gives 76, plus 32 px of side padding
				// gives 108.
				actualWidth = (actualWidth + drawHeight - 1) / drawHeight;
				actualWidth += paddingWidth;

				// Make sure this is different
				if (actualWidth != width)
					setMeasuredDimension(actualWidth, height);
			}
		}
	}
}
