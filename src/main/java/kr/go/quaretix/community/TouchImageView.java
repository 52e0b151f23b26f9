/*
 * An ImageView that only passes both standard constructors through, so it can be built in code or
 * inflated from XML.
 */
package kr.go.quaretix.community;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The viewer's page image.
 */
public class TouchImageView extends ImageView
{
	public TouchImageView(Context context)
	{
		super(context);
	}

	public TouchImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
