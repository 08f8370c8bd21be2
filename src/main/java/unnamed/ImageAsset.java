/*
 * Holds an image asset's fixed size, id, file and directory names, plus a bitmap that can be set
 * or replaced later. Scaling builds a new asset rather than changing this one.
 */
package unnamed;

import android.graphics.Bitmap;

/**
 * Container for information about an image asset.
 */
public class ImageAsset {
    public Bitmap bitmap;
    public final String dirName;
    public final String fileName;
    public final int height;
    public final String id;
    public final int width;

    public ImageAsset(int width, int height, String id, String fileName, String dirName) {
        this.width = width;
        this.height = height;
        this.id = id;
        this.fileName = fileName;
        this.dirName = dirName;
    }

    /**
     * Returns a scaled copy of this ImageAsset.
     */
    public ImageAsset scaled(float scale) {
        // Sizes are truncated toward zero, so a 101 by 75 asset at scale 0.5 becomes 50 by 37.
        ImageAsset result = new ImageAsset((int) (this.width * scale), (int) (this.height * scale), this.id, this.fileName, this.dirName);
        // The scaled bitmap is made only when this asset already has one, and it uses the
        // truncated size; this asset's bitmap is left as it is.
        if (this.bitmap != null) {
            result.setBitmap(Bitmap.createScaledBitmap(this.bitmap, result.width, result.height, true));
        }
        return result;
    }

    public Bitmap getBitmap() {
        return this.bitmap;
    }

    public String getFileName() {
        return this.fileName;
    }

    public int getHeight() {
        return this.height;
    }

    public String getId() {
        return this.id;
    }

    public int getWidth() {
        return this.width;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
