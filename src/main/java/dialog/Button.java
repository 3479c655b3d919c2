/*
 * Holds a clickable screen button: its position, pressed and enabled flags, and one or two images
 * loaded through an ImageLoader, with the size taken from the normal image.
 */
package dialog;

import game.particles.GlyphQuad;
import game.particles.ImageLoader;

public class Button
{
	public int x;
	public int y;
	
	public boolean pressed;
	
	public GlyphQuad image;
	public GlyphQuad disabledImage;
	public int width;
	public int height;
	
	public boolean enabled;
	
	public Button( String imagePath, ImageLoader imageLoader)
	{
		image = imageLoader.load( imagePath, true );
		width = image.width;
		height = image.height;
		enabled = true;
	}
	
	/**
	 * The disabled image is stored alongside the normal one but never changes width or height.
	 */
	public Button( String imagePath, String disabledImagePath, ImageLoader imageLoader )
	{
		image = imageLoader.load( imagePath, true );
		disabledImage = imageLoader.load( disabledImagePath, true );
		width = image.width;
		height = image.height;
		enabled = true;
	}
}
