package org.oscim.theme;

import org.oscim.backend.canvas.Bitmap;
import org.oscim.core.MapElement;
import org.oscim.theme.styles.RenderStyle;

/**
 * An adapter class which provides default implementations of the
 * methods from the {@link ThemeCallback} interface.
 */
public abstract class ThemeCallbackAdapter implements ThemeCallback {
	/**
	 * Each default hands back its input unchanged, so a subclass overrides only the hooks it
	 * needs.
	 */
	@Override
	public int getColor(RenderStyle renderStyle, int color) {
		return color;
	}

	@Override
	public int getColor(String[] keys, String[] values, int color) {
		return color;
	}

	@Override
	public Bitmap getBitmap(Bitmap bitmap) {
		return bitmap;
	}

	@Override
	public String getText(MapElement mapElement, String text) {
		return text;
	}
}
