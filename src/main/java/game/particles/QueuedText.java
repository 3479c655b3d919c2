/*
 * Snapshots one text draw request, so it can be queued and rendered later even if the caller
 * changes its own rectangles in the meantime.
 */
package game.particles;

/**
 * A text request waiting for FontRenderer.flushQueue. Callers reuse one Rect2 between requests,
 * so bounds and clip are copied.
 */
class QueuedText {
   final int fontIndex;
   final int colorIndex;
   final String text;
   final int fontSize;
   final Rect2 bounds;
   final int horizontalAlign;
   final int verticalAlign;
   final float compression;
   final Rect2 clip;

   QueuedText(int fontIndex, int textType, String text, int fontSize, Rect2 bounds, int alignX, int alignY, float compression, Rect2 clip) {
      this.fontIndex = fontIndex;
      // The textType argument is stored as colorIndex.
      this.colorIndex = textType;
      this.text = text;
      this.fontSize = fontSize;
      this.bounds = new Rect2(bounds.x, bounds.y, bounds.width, bounds.height);
      this.horizontalAlign = alignX;
      this.verticalAlign = alignY;
      this.compression = compression;
      // A null clip stays null. Any other clip is copied, like bounds.
      this.clip = clip == null ? null : new Rect2(clip.x, clip.y, clip.width, clip.height);
   }
}
