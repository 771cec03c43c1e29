/*
 * A sprite that moves by the change in a scroll offset, marks itself on or near the screen, and
 * reports the speed it gives a player standing on it. moveTo shifts it and refreshes onScreen,
 * advance steps it by speed, and carrySpeed tests a player against its top edge.
 */
import javax.microedition.lcdui.Image;

public final class Platform extends TiledSprite
{
	
	public int speed;
	public Platform( Image image, int tileWidth, int tileHeight, int s){
		super(image, tileWidth, tileHeight);	
		this.visible = false;
		speed = s;
		width = getBoundWidth( );
		height = getBoundHeight( );
		halfWidth = width >> 1;
		halfHeight = height >> 1;
		onScreen = false;
	}
	
	

	public int width;
	public int height;
	public int right;
	public int bottom;
	public int halfWidth;
	public int halfHeight;
	public boolean onScreen;
	
	private int previousX;
	private int previousY;
	
	public final void moveTo(int x,int y){
		// The sprite moves opposite to the change in offset: an offset going from 10 to 14 moves
		// it 4 pixels left.
		move(previousX-x, previousY-y);
		previousX=x;
		previousY=y;
		right=(x+positionX);
		bottom=y+positionY;
		updateOnScreen();
	}
	
	public final void place( int x,int y,int prevX,int prevY )
	{
		setPosition( x, y);
		previousX=prevX;
		previousY=prevY;
		right=(prevX+positionX);
		bottom=prevY+positionY;
	}
	
	private void updateOnScreen( )
	{
		// The margins here (128 across, 32 down) are wider than in updateVisible, so onScreen
		// covers a band around the area that counts as visible.
		onScreen =  ( positionX <= GameCanvas.screenWidth+128) &&
				( positionX >= -width-128 ) &&
				( positionY <= GameCanvas.screenHeight +32) &&
				( positionY >= -height-32);
	}
	
	public final void updateVisible( )
	{
		this.visible = ( positionX <= GameCanvas.screenWidth) &&
				( positionX >= -width ) &&
				( positionY <= GameCanvas.screenHeight +24) &&
				( positionY >= -height);
	}
	
	public final int carrySpeed( int px, int py, int g )
	{
		int tempX = px - centerX( );
		if ( tempX < 0 ) 
			tempX = -tempX;
		
		if ( tempX > halfWidth + 6)
			return 0;

		// A negative g never carries. Example: with halfWidth 16 and centerX 100, px may run from
		// 78 to 122, and with g 4, py plus 24 must lie within 4 of positionY.
		return ( g < 0 || ( py + 24 + g < positionY ) || ( py + 24 - g > positionY ) ) ? 0 : speed;
	}
	
	public final void advance( boolean reverse )
	{
		// The speed flips after this step's move, so a reversal only takes effect on the next
		// call.
		move(speed, 0);
		if ( reverse )
			speed = -speed;
	}
	
	public final int centerX( ) 
	{ 
		return positionX + halfWidth;
	}

}
