/*
 * One help entry, either text or an image, with its drawing position and page.
 */
package dialog;

import game.particles.GlyphQuad;

class HelpLine 
{
	String text;
	int x;
	int y;
	int page;
	boolean isImage;
	GlyphQuad image;
}
