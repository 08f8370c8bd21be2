/*
 * Resolves Typeface objects for font descriptions and caches them at two levels. getTypeface first
 * looks in a cache keyed by family and style. On a miss, loadAssetTypeface returns a typeface
 * cached by family name, or the description's own typeface, or one read from the assets folder.
 * applyStyle then adjusts that typeface to the style string. A single key object is mutated for
 * every lookup.
 */
package unnamed;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

public class FontProvider {
    public final AssetManager assets;
    public final Map<String, Typeface> familyTypefaces = new HashMap<>();
    public String fileExtension = ".ttf";
    public final Map<StringPairKey, Typeface> keyedTypefaces = new HashMap<>();
    /**
     * Set in place by getTypeface before each map lookup instead of allocating a new key per call.
     */
    public final StringPairKey fontKey = new StringPairKey();

    public FontProvider(Drawable.Callback callback, FontAssetDelegate textDelegate) {
        // Assets can only be reached through a View's context; for any other callback, assets
        // stays null.
        if (callback instanceof View) {
            this.assets = ((View) callback).getContext().getAssets();
        } else {
            Log2.logWarn("LottieDrawable must be inside of a view for images to work.");
            this.assets = null;
        }
    }

    public final Typeface applyStyle(Typeface typeface, String fontStyle) {
        // These are substring checks, so "BoldItalic" and "Bold Italic" both map to BOLD_ITALIC,
        // and a style containing neither word maps to NORMAL.
        boolean containsItalic = fontStyle.contains("Italic");
        boolean containsBold = fontStyle.contains("Bold");
        int style = Typeface.NORMAL;
        if (containsItalic && containsBold) {
            style = Typeface.BOLD_ITALIC;
        } else if (containsItalic) {
            style = Typeface.ITALIC;
        } else if (containsBold) {
            style = Typeface.BOLD;
        }
        // The input is returned unchanged when it already has the target style, so no new Typeface
        // is created.
        return typeface.getStyle() == style ? typeface : Typeface.create(typeface, style);
    }

    public final Typeface loadAssetTypeface(FontInfo fontFamily) {
        String name = fontFamily.getFamily();
        // This cache is keyed by family name alone and is checked before the description's own
        // typeface.
        Typeface typeface = familyTypefaces.get(name);
        if (typeface != null) {
            return typeface;
        }
        fontFamily.getStyle();
        fontFamily.getName();
        // A typeface carried by the description takes precedence over the asset file and is not
        // added to the family cache.
        if (fontFamily.getTypeface() != null) {
            return fontFamily.getTypeface();
        }
        // For example, family "Title" with the default extension loads "fonts/Title.ttf";
        // setFileExtension only affects families that are not cached yet.
        typeface = Typeface.createFromAsset(assets, "fonts/" + name + fileExtension);
        familyTypefaces.put(name, typeface);
        return typeface;
    }

    public Typeface getTypeface(FontInfo fontFamily) {
        this.fontKey.set(fontFamily.getFamily(), fontFamily.getStyle());
        Typeface typeface = this.keyedTypefaces.get(this.fontKey);
        if (typeface != null) {
            return typeface;
        }
        // On a miss, the styled result is stored under the family/style key, so the next call with
        // the same pair returns it directly.
        Typeface styled = applyStyle(loadAssetTypeface(fontFamily), fontFamily.getStyle());
        this.keyedTypefaces.put(this.fontKey, styled);
        return styled;
    }

    public void setFileExtension(String extension) {
        this.fileExtension = extension;
    }

    public void setDelegate(FontAssetDelegate textDelegate) {
    }
}
