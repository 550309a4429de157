/*
 * A NetworkImageView that adds no behaviour of its own; both constructors pass their arguments to
 * the Volley superclass, so it can be created from code or from a layout.
 */
package com.solnovik.confpal.c.util;

import android.content.Context;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/**
 * The image view the screens load server images into (see DataLoader.sGetNetworkImage).
 */
public class CustomNetworkImageView extends NetworkImageView {

	public CustomNetworkImageView(Context context) {
		super(context);
	}

	public CustomNetworkImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
