/*
 * Shows a modal message box in one of three modes: 0 with an OK button, 1 with Yes and No buttons,
 * and 2 with an animated throbber and no buttons. Each show method sets the mode, marks the dialog
 * active and wraps the text to the box. update then reads pointer input each frame and clears
 * active once the message is dismissed or answered, while render draws what the current mode
 * needs. Callers poll isActive, getSelection and takeChoice to learn the outcome.
 */
package dialog;

import core.GameContext;
import game.particles.Canvas;
import game.particles.FontRenderer;
import game.particles.GlyphQuad;
import game.particles.ImageLoader;
import game.particles.Rect2;
import game.particles.ScreenFill;
import input.InputUtil;

public class MessageDialog
{
	private final FontRenderer renderer;
	
	private final GlyphQuad background;
	/**
	 * Eight animation frames, which update cycles through in busy mode.
	 */
	private final GlyphQuad[] throbbers;
	
	private final int top;
	private final int left;
	/**
	 * Text area inside the dialog, 380x82 at (210, 150), used both for wrapping and for drawing.
	 */
	private final Rect2 box;
	
	private final Button okButton;
	private final Button yesButton;
	private final Button noButton;
	
	/**
	 * Used only for their frame images, drawn under the OK button and under the Yes and No buttons
	 * respectively.
	 */
	private final Button buttonFrame;
	private final Button helpButtonFrame;
	
	private String text;
	/**
	 * 0 means OK message, 1 a yes/no choice and 2 busy; only the show methods set it.
	 */
	private int mode;
	
	/**
	 * Caller-supplied id of the open question; -1 means none.
	 */
	private int pendingChoice = -1;
	/**
	 * 0 after Yes, 1 after No or cancel; it keeps its last value between questions.
	 */
	private int selection;
	
	/**
	 * Countdown of update calls until the throbber advances to its next image.
	 */
	private int frame;
	private int throbberIndex;
	
	private boolean active;
	
	public MessageDialog( GameContext game )
	{
		ImageLoader imageLoader = game.getImageLoader();
		
		renderer = game.getFontRenderer();
		
		background = imageLoader.load( "gfx/dialog_box/territory_dialog_box.png", true );
		
		throbbers = new GlyphQuad[8];
		for( int i = 0 ; i < throbbers.length ; i++ )
		{
			throbbers[i] = imageLoader.load( "gfx/dialog_box/large_progress_throbber0" + i + ".png", true );
		}
		
		buttonFrame = new Button( "gfx/dialog_box/button.png", "gfx/dialog_box/button_disabled.png", imageLoader );
		helpButtonFrame = new Button( "gfx/dialog_box/help_button.png", imageLoader );
		
		left = 200;
		top = 140;
		box = new Rect2();
		box.x = left + 10;
		box.y = top + 10;
		box.width = 380;
		box.height = 82;
		
		okButton = new Button( "gfx/dialog_box/ok_button.png", imageLoader );
		okButton.x = left + 110;
		okButton.y = top + 131;
		
		yesButton = new Button( "gfx/dialog_box/yes_button.png", imageLoader );
		yesButton.x = left + 225;
		yesButton.y = top + 131;
		
		noButton = new Button( "gfx/dialog_box/no_button.png", imageLoader );
		noButton.x = left + 25;
		noButton.y = top + 131;
	}
	
	private void drawButton( Button button, Canvas canvas )
	{
		if( button.pressed )
		{
			canvas.draw( buttonFrame.disabledImage, button.x, button.y );
		}
		else
		{
			canvas.draw( buttonFrame.image, button.x, button.y );
		}
		
		canvas.draw( button.image, button.x, button.y );
	}
	
	private void drawHelpButton( Button button, Canvas canvas )
	{
		if( button.pressed )
		{
			canvas.draw( helpButtonFrame.disabledImage, button.x, button.y );
		}
		else
		{
			canvas.draw( helpButtonFrame.image, button.x, button.y );
		}
		
		canvas.draw( button.image, button.x, button.y );
	}
	
	public void update( PointerEvent event, boolean cancel )
	{
		switch( mode )
		{
			case 0:
			{
				// Cancel dismisses an OK message the same way as clicking OK.
				if( cancel || InputUtil.isClicked( okButton, event ) )
				{
					active = false;
				}
				break;
			}
			
			case 1:
			{
				if( InputUtil.isClicked( yesButton, event ) )
				{	
					selection = 0;
					active = false;
				}
				else
				{
					// Cancel counts as answering No.
					if( cancel || InputUtil.isClicked( noButton, event ) )
					{
						selection = 1;	
						active = false;
					}
				}
				break;
			}
			
			case 2:
			{
				// Advance the throbber animation every few frames
				frame--;
				// With frame reset to 4, the index advances once every five update calls and wraps
				// from 7 back to 0; starting from frame 0, the first call advances at once.
				if( frame < 0 )
				{
					throbberIndex++;
					if( throbberIndex >= throbbers.length )
					{
						throbberIndex = 0;
					}
					frame = 4;
				}
				break;
			}
		}
	}
	
	public void render( Canvas canvas )
	{	
		renderer.flushQueue();
		
		ScreenFill.fill( 0, 0, 800, 480, 0, 0, 0, 0.33f, canvas );
		
		canvas.draw( background, left, top );
		
		// The text is queued on the renderer rather than drawn here; the flush above only outputs
		// text queued before this call.
		renderer.enqueueText( 0, 1, text, 30, box, 1, 1, 0, null );

		if( mode == 1 )
		{
			// Yes and No sit on the help-button frame rather than the regular button frame.
			drawHelpButton( yesButton, canvas );
			drawHelpButton( noButton, canvas );
		}
		else if( mode == 0 )
		{
			drawButton( okButton, canvas );
		}
		else if( mode == 2 )
		{
			// The throbber is drawn at a fixed spot below the text area.
			canvas.draw( throbbers[throbberIndex], left + 165, top + 110 );
		}
	}
	
	/**
	 * Returns the id given to showChoice once, then -1 until showChoice is called again.
	 * showOkMessage and showBusyMessage leave it unchanged.
	 */
	public int takeChoice()
	{
		int c = pendingChoice;
		pendingChoice = -1;
		return c;
	}
	
	public void showBusyMessage( String s )
	{
		active = true;
		mode = 2;
		
		// Only the first element of the wrapped result is kept. It is wrapped at the size render
		// draws it in.
		text = renderer.wrapText( 0, s, 30, box, null )[0];
	}
	
	public void showOkMessage( String s )
	{
		active = true;
		mode = 0;
		
		text = renderer.wrapText( 0, s, 30, box, null )[0];
	}
	
	public void showChoice( String s, int choice )
	{
		active = true;
		mode = 1;
		// takeChoice hands this id back once, whichever answer is picked; the answer itself is
		// read through getSelection.
		pendingChoice = choice;	
		
		text = renderer.wrapText( 0, s, 30, box, null )[0];
	}
	
	public int getSelection()
	{
		return selection;
	}
	
	public boolean isActive()
	{
		return active;
	}
	
	public void setActive( boolean b )
	{
		active = b;
	}
}
