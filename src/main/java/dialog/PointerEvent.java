package dialog;

/**
 * One pointer sample that InputUtil.isClicked tests against a button.
 */
public class PointerEvent 
{
	public int x;
	public int y;
	public boolean pressed;
	public boolean clicked;
	
	public PointerEvent( int x, int y, boolean pressed, boolean clicked )
	{
		this.x = x;
		this.y = y;
		
		this.pressed = pressed;
		this.clicked = clicked;
	}
}
