/*
 * Shows a paged help panel for a numbered topic. showTopic reads the topic's text asset,
 * parseLines splits it into one HelpLine per newline, and layoutLines wraps each text line, places
 * every entry and assigns page numbers while counting lastPage upward. render draws only entries
 * whose page equals currentPage, and handleClick moves currentPage with the Previous and Next
 * buttons, whose pressed flags mark when an end is reached. showTopic must run before render or
 * handleClick, since lines and lineCount are only set there.
 */
package dialog;

import assets.AssetNotFoundException;
import core.GameContext;
import game.particles.Canvas;
import game.particles.FontRenderer;
import game.particles.GlyphQuad;
import game.particles.ImageLoader;
import game.particles.Rect2;
import game.particles.ScreenFill;
import input.InputUtil;

public class HelpDialog
{		
	private final GameContext game;
	
	private final GlyphQuad background;
	private final GlyphQuad helpPanel;

	private final Button helpButton;
	private final Button prevButton;
	private final Button nextButton;
	private final Button closeButton;
	
	/**
	 * Filled by parseLines with one entry per input line, blank ones included, and walked in that
	 * order by layoutLines and render.
	 */
	private HelpLine[] lines;
	/**
	 * lastPage is the zero-based index of the last page.
	 */
	private int lineCount;
	private int lastPage;
	private int currentPage;

	/**
	 * Top-left corner of the panel; button and line positions are all computed relative to it.
	 */
	private int panelX;
	private int panelY;
	
	/**
	 * Shared scratch rectangle that layoutLines and render overwrite before each wrap or text
	 * call.
	 */
	private final Rect2 rect;
	
	private int topic;
		
	public HelpDialog( GameContext game )
	{
		this.game = game;
		
		ImageLoader imageLoader = game.getImageLoader();	
		
		panelX = 150;
		panelY = 115;
		
		background = imageLoader.load( "gfx/dialog_box/units_dialog_box.png", true );
		helpPanel = imageLoader.load( "gfx/dialog_box/help_panel.png", true );
		
		// Only its two images are used, as the frame that drawButton puts under the Previous, Next
		// and Close buttons.
		helpButton = new Button( "gfx/dialog_box/help_button.png", "gfx/dialog_box/help_button_disabled.png", imageLoader );
		prevButton = new Button( "gfx/dialog_box/previous_button.png", imageLoader );
		prevButton.x = panelX + 9;
		prevButton.y = panelY + 232;
		
		nextButton = new Button( "gfx/dialog_box/next_button.png", imageLoader );
		nextButton.x = panelX + 340;
		nextButton.y = panelY + 232;
		
		closeButton = new Button( "gfx/dialog_box/help_close_button.png", imageLoader );
		closeButton.x = panelX + 174;
		closeButton.y = panelY + 232;
		
		rect = new Rect2();
	}
	
	// Assigns each line a position and a page, starting a new page when the panel height is exceeded
	private void layoutLines()
	{
		FontRenderer renderer = game.getFontRenderer();
		Rect2 r = new Rect2();

		// y is the next free offset below the panel's inner top; 208 is the usable height tested
		// below.
		int y = 5;
		
		for( int i = 0 ; i < lineCount ; i++ )
		{
			HelpLine line = lines[i];
			
			if( !line.isImage )
			{
				// A page-break marker gets page -1, so render never draws it, and it pushes the
				// lines that follow onto a fresh page.
				if( line.text.equalsIgnoreCase( "[new_page]" ) )
				{
					lines[i].page = -1;
					lastPage++;
					y = 5;
				}
				else 
				{
					rect.x = 5;
					rect.y = y;
					rect.width = 471;
					rect.height = 208;
					
					// Wrapping writes the wrapped size into r, and only the first element of the
					// result is kept as the line's text.
					line.text = renderer.wrapText( 0, line.text, 20, rect, r )[0];
					
					int h = r.height;
					
					// Example: at y = 170 a 40-pixel line needs 170 + 40 + 5 = 215 > 208, so it
					// starts the next page at y = 5, lands at panelY + 19, and y becomes 50.
					if( ( y + h + 5 ) > 208 )
					{
						lastPage++;
						y = 5;
					}
					
					line.x = panelX + 14;
					line.y = panelY + 14 + y;
					line.page = lastPage;
					
					y += h + 5;
				}
			}
			else
			{
				GlyphQuad im = line.image;
				
				int h = im.height;
				
				// Images use the same overflow test as text but restart a page at y = 10 rather
				// than 5.
				if( ( y + h + 5 ) > 208 )
				{
					lastPage++;
					y = 10;
				}
				
				// Centres the image horizontally on the background's midpoint instead of indenting
				// it like text.
				line.x = panelX + ( background.width / 2 ) - ( im.width / 2 );
				line.y = panelY + 14 + y;
				line.page = lastPage;
				
				y += h + 5;
			}
		}
	}
	
	private void parseLines( String s ) 
	{
		ImageLoader imageLoader = game.getImageLoader();	
		
		// Each newline-separated piece becomes one HelpLine; empty pieces stay as empty-text
		// entries and are laid out like any other text line.
		String[] l = s.split( "\n" );				
		
		lineCount = l.length;
		
		lines = new HelpLine[lineCount];
		
		for( int i = 0 ; i < lineCount ; i++ )
		{
			lines[i] = new HelpLine();
			lines[i].text = "";
			
			if( l[i].length() > 0 )
			{
				if( l[i].contains( "[image]" ) )
				{
					// An image line is read as the marker, a single space, then the asset path;
					// only the second token is loaded.
					String[] parts  = l[i].split( " " );
					lines[i].image = imageLoader.load( parts[1], true );
					lines[i].isImage = true;
				}
				else
				{
					lines[i].text = l[i];
					lines[i].isImage = false;
				}
			}
		}
	}
	
	private void drawButton( Button button, Canvas canvas )
	{
		// Pressed selects helpButton's disabled frame, greying out a page button at its end; the
		// button's own image is drawn on top either way.
		if( button.pressed )
		{
			canvas.draw( helpButton.disabledImage, button.x, button.y );
		}
		else
		{
			canvas.draw( helpButton.image, button.x, button.y );
		}
		
		canvas.draw( button.image, button.x, button.y );
	}
	
	/**
	 * Returns false when forceClose is set or Close is clicked, signalling that the dialog should
	 * close; every other event returns true, whether or not it hit Previous or Next.
	 */
	public boolean handleClick( PointerEvent event, boolean forceClose )
	{
		if( !forceClose && !InputUtil.isClicked( closeButton, event ) )
		{				
			if( InputUtil.isClicked( prevButton, event ) )
			{
				currentPage--;
				// Reaching page 0 marks Previous as pressed, and moving back from any page
				// re-enables Next.
				if( currentPage <= 0 )
				{
					prevButton.pressed = true;	
				}
				nextButton.pressed = false;
			}
			else 
			{
				if( InputUtil.isClicked( nextButton, event ) )
				{
					currentPage++;
					// lastPage is the last index, so reaching it disables Next.
					if( currentPage >= lastPage )
					{
						nextButton.pressed = true;	
					}
					prevButton.pressed = false;
				}
			}
			
			return true;
		}
		
		return false;
	}
	
	public void render( Canvas canvas )
	{	
		FontRenderer renderer = game.getFontRenderer();
		
		// Pending text is flushed first; the help text queued below is only output at a later
		// flush.
		renderer.flushQueue();
		
		// Dims the full 800x480 screen with black at one third opacity behind the panel.
		ScreenFill.fill( 0, 0, 800, 480, 0, 0, 0, 0.33f, canvas );
		
		canvas.draw( background, panelX, panelY );
		
		canvas.draw( helpPanel, panelX + 9, panelY + 9 );
		
		for( int i = 0 ; i < lineCount ; i++ )
		{
			HelpLine line = lines[i];
			
			// Only lines laid out on the current page are drawn; page-break markers with page -1
			// never match.
			if( line.page == currentPage )
			{				
				if( !line.isImage )
				{
					rect.x = line.x;
					rect.y = line.y;
					rect.width = 471;
					rect.height = 208;
					
					renderer.enqueueText( 0, 1, line.text, 20, rect, 0, 0, 0, null );
				}
				else
				{
					canvas.draw( line.image, line.x, line.y );
				}
			}
		}
		
		drawButton( prevButton, canvas );
		drawButton( nextButton, canvas );
		drawButton( closeButton, canvas );
	}
	
	public void showTopic( int value )
	{
		String data;
		try 
		{
			// A missing asset is rethrown unchecked, so showTopic stops before any dialog state is
			// changed.
			data = game.getAssets().readText( getTopicFile( value ) );
		} 
		catch( AssetNotFoundException e ) 
		{
			throw new RuntimeException( e );
		}
		
		// Positions are reset before layout because layoutLines bakes panelX and panelY into each
		// line's coordinates.
		panelX = 150;
		panelY = 115;
		
		topic = value;
		
		// These must be reset before layoutLines, which counts lastPage upward from here.
		lastPage = 0;
		currentPage = 0;
		parseLines( data );
		layoutLines();
		
		// Previous starts disabled on page 0, and Next is disabled when the whole topic fits on
		// one page.
		prevButton.pressed = true;
		nextButton.pressed = lastPage == 0;
	}
	
	private String getTopicFile( int topic )
	{
		// Topics 4 and 7 share one file, and any value outside 0 to 7 falls back to the map topic.
		switch( topic )
		{
			case 0:
				return "data/help/territory.dat";
	
			case 1:
				return "data/help/army.dat";
	
			case 2:
				return "data/help/units.dat";
	
			case 3:
				return "data/help/unit_stats.dat";
				
			case 4:
			case 7:
				return "data/help/upgrade_stat.dat";
				
			case 5:
				return "data/help/barracks.dat";

			case 6:
				return "data/help/barracks_stats.dat";
		}

		return "data/help/map.dat";
	}
	
	public int getTopic()
	{
		return topic;
	}
}
