package com.weltenex.fonts;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The default font applied to inflated TextViews by CalligraphyContextWrapper, and the attribute with which a
 * layout can choose another font asset for a single view.
 */
public class CalligraphyConfig {

	private static String sFontPath = null;
	private static int sAttrId = 0;

	/** Fonts loaded so far; a null value marks an asset that could not be loaded */
	private static final Map<String, Typeface> sCachedFonts = new HashMap<String, Typeface>();

	/**
	 * @param assetFontPath path of the default font in the assets, e.g. "fonts/Roboto.ttf"
	 * @param attrId        the attribute (e.g. R.attr.fontPath) a view can set to use another font asset
	 */
	public static void initDefault(String assetFontPath, int attrId) {
		sFontPath = assetFontPath;
		sAttrId = attrId;
	}

	static String getFontPath() {
		return sFontPath;
	}

	static int getAttrId() {
		return sAttrId;
	}

	/**
	 * @return the font at the asset path, or null if there is no such asset
	 */
	static Typeface load(AssetManager assets, String assetPath) {
		synchronized (sCachedFonts) {
			if (sCachedFonts.containsKey(assetPath)) {
				return sCachedFonts.get(assetPath);
			}
			Typeface typeface = null;
			try {
				InputStream in = assets.open(assetPath);
				in.close();
				typeface = Typeface.createFromAsset(assets, assetPath);
			} catch (IOException e) {
				// no such font in the assets: leave the views as they are
			}
			sCachedFonts.put(assetPath, typeface);
			return typeface;
		}
	}
}
