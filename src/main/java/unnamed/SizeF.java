/*
 * Mutable float width and height, defaulting to 1 by 1, with exact comparison and "WxH" text.
 */
package unnamed;

public class SizeF {
 public float width;
 public float height;

 public SizeF() {
  this(1.0F, 1.0F);
 }

 public SizeF(float width, float height) {
  this.width = width;
  this.height = height;
 }

 public boolean isSameSize(float width, float height) {
  // Uses exact float ==, so NaN never matches and 0.0 equals -0.0.
  return this.width == width && this.height == height;
 }

 public float getWidth() {
  return this.width;
 }

 public float getHeight() {
  return this.height;
 }

 public void setSize(float width, float height) {
  this.width = width;
  this.height = height;
 }

 @Override
 public String toString() {
  // Example: width 2.5 and height 1 print "2.5x1.0".
  return this.getWidth() + "x" + this.getHeight();
 }
}
