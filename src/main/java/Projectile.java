/*
 * A thrown sprite. launch places it beside the thrower and hides it. update reveals it once the
 * thrower's animation reaches frame 9, and fly then moves and animates it until something solid or
 * a target hides it. The frame strip is split in half, right-facing frames first, and nextFrame
 * loops within the half chosen by facing. Collision checks test a point or span of the projectile
 * against the player's or another sprite's box.
 */
import javax.microedition.lcdui.Image;

public final class Projectile extends TiledSprite
{
	
	public int speed;
	public Projectile( Image image, int tileWidth, int tileHeight, int s){
		super(image, tileWidth, tileHeight);	
		this.visible = false;
		speed = s;
		width = getBoundWidth( );
		height = getBoundHeight( );
		// With an odd frame count, integer division leaves the last frame out of both halves.
		framesPerSide=this.getFrameCount()/2;
		moving=false;
		reset();
	}
	public final void launch( boolean facing, int x, int y ,int prevX,int prevY ){
		facingRight = facing;
		if(facingRight){
			frame=0;
			firstFrame=0;
		} else {
			frame=framesPerSide;
			firstFrame=framesPerSide;
		}
		frame=firstFrame;
		speed = 7;
		if(facingRight){
			 
			// A throw to the right starts 24 pixels right of x. A throw to the left ends at x, so
			// the sprite's own width is subtracted.
			x+=24;
		} else {
			speed = -speed;
			 
			x-=width;
		}
		moving=true;
		this.visible=false;
		place(x,y,prevX,prevY);
	}
	
	public final void setFacing(boolean facing,int x,int y,int prevX,int prevY){
		facingRight=facing;
		if(facingRight){
			frame=0;
			firstFrame=0;
			if(speed<0){
				speed=-speed;
			}
		}else{
			frame=framesPerSide;
			firstFrame=framesPerSide;
			if(speed>0){
				speed=-speed;
			}
		}
		place(x,y,prevX,prevY);
		updateVisible();
		
	}
	
	public final void reset( ){
		frame = 0;
		currentFrame = frame;
		facingRight = true;	
	}
	public final void moveTo(int x,int y){
		move(previousX-x, previousY-y);
		previousX=x;
		previousY=y;
		right=(x+positionX);
		bottom=y+positionY;
		updateVisible();
	}
	
	public final void place( int x,int y,int prevX,int prevY )
	{
		setPosition( x, y);
		previousX=prevX;
		previousY=prevY;
		right=(prevX+positionX);
		bottom=prevY+positionY;
	}
	public int width;
	public int height;
	public int right;
	public int bottom;
	public int framesPerSide;
	public boolean moving;
	public boolean facingRight;
	public int frame;
	public int firstFrame;
	
	private int previousX;
	private int previousY;
	
	public final boolean update( int throwerFrame )
	{
		// Frame 9 of the thrower's animation is the release point. Until then the projectile stays
		// hidden and only animates.
		if(throwerFrame==9){
			this.visible=true;
			moving=false;
		}
		nextFrame( );
		
		return this.visible;
	}
	
	public final void updateVisible( )
	{
	
		this.visible= ( positionX < GameCanvas.screenWidth + width ) &&
				( positionX > -width ) &&
				( positionY < GameCanvas.screenHeight + height ) &&
				( positionY > -height);
	}
	
	
	
	public final boolean collidesWith ( Prince player )
	{
		if ( !this.visible )
			return false;		
		int playerTop = player.positionY;
		int playerHeight = player.getBoundHeight();
		if(player.ducking) {
			// A ducking player's box loses its top 12 pixels, so shots aimed high on the box pass
			// over.
			playerTop+=12;
			playerHeight-=12;
		}
		if(positionY>playerTop+playerHeight
				|| positionY+height<playerTop){
			return false;
		}
		if(width>=24){
			
			// A projectile wider than 24 sets the player's cooldown even when the horizontal test
			// below then misses.
			if(width>24){
				player.cooldown=7;
			}
			// A wide projectile hits when its span overlaps player x plus 4 to player x plus 20. A
			// narrow one tests only its leading edge against that range.
			if(positionX>player.positionX+20 || (positionX+width)<player.positionX+4){
				return false;
			}
			return true;
		} else {
			int front=positionX;
			if(facingRight){
				front+=width;
			}
			if(front<player.positionX+4 || front>player.positionX+20){
				return false;
			}
			return true;
		}
		
	}
	
	public final boolean collidesWithSprite(TiledSprite sprite){
		if(!this.visible) return false;
		int front = positionX;
		if(speed>0){
			front+=width;
		}
		// Only the projectile's bottom edge is tested, and it must fall within the sprite's
		// height.
		if((positionY+height)<sprite.positionY || (positionY+height)>sprite.positionY+sprite.getBoundHeight()){
			return false;
		}
		if(front<sprite.positionX|| front>sprite.positionX+sprite.getBoundWidth()){
			return false;
		}
		return true;
	}
	
	public final void fly(boolean solidAhead){
		// A projectile with zero speed ignores solid ground and keeps animating in place.
		if(solidAhead&&speed!=0){
			this.visible=false;
		}else{
			nextFrame( );
			move( speed, 0 );
		}
	}

	private void nextFrame( )
	{
		// Example: with 8 frames and facing left, firstFrame is 4 and the cycle runs 4, 5, 6, 7,
		// 4.
		if ( frame >= firstFrame + framesPerSide ) 
			frame = firstFrame;
	
		currentFrame = frame++;
	}
	public final void hitTarget(){
		if(speed!=0){
			this.visible=false;
		}
		
	}

}
