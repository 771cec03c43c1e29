import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class Settings extends RecordStoreBase
{
	public static int soundLevel = 1;	
	public static int musicLevel = 3;
	public static int vibration = 3;
	public static int highScore = 0;
	public static int gamesPlayed = 0;
	public static int startLives = 1;
	public static int startScore = 49;
	public int stage;
	public int bestScore;
	public int level;
	public int checkpoint;
	public int coins;
	public int timer;
	public int lives;

	
	public Settings( String rsName )
	{
		super( rsName );
	}
	
	public final void loadSettings( )
	{
		try
		{
			open( );
			close( );
			open( );				
			if ( store != null )
				close( );
				
		}
		catch ( Exception e )
		{
                      System.out.print("::Error loadSettings::"+e);
		}
	}
	
	public final void updateSettings( int bestScore, int level, int lives, int coins, int stage, int timer, int checkpoint )
	{
	
		try
		{
			open( );
			
			this.bestScore = bestScore;
			this.level = level;
			this.lives = lives;
			this.coins = coins;
			this.stage = stage;
			this.timer = timer;
			this.checkpoint = checkpoint;
			
			updateData( );
			
			if ( store != null )
				close( ); 

		}
		catch ( Exception e )
		{
                    System.out.print("::Error updateSettings::"+e);		

		}
	}
	

 
	public final void loadData( )
	{
		try
		{
			byte[] buffer = store.getRecord( 1 );

			ByteArrayInputStream bais = new ByteArrayInputStream( buffer, 0, buffer.length );

			DataInputStream dis = new DataInputStream( bais );
                         
			bestScore = dis.readInt( );
			level = dis.readInt( );
			lives = dis.readInt( );
			coins = dis.readInt( );
			stage = dis.readInt( );
			timer = dis.readInt( );
			checkpoint = dis.readInt( );
                         

		}
		catch ( Exception e )
		{
                  System.out.print("::Error loadData::"+e);
		}
	}
	
	public final void createDefaultData( )
	{
		try
		{	
			ByteArrayOutputStream baos = new ByteArrayOutputStream( );

			DataOutputStream dos;

			( dos = new DataOutputStream( baos ) ).writeInt( soundLevel );				
			dos.writeInt( musicLevel );				
			dos.writeInt( vibration );				
			dos.writeInt( startScore );				
			dos.writeInt( highScore );				
			dos.writeInt( gamesPlayed );				
			dos.writeInt( startLives );				
			dos.flush( );
			dos.close( );

			byte[] record = baos.toByteArray( );
		
			store.addRecord( record , 0, record.length );
		}
		catch( Exception e )
		{
                    System.out.print("::Error createDefaultData::"+e);
		}
	}
	
	
	public final void updateData()
	{
		try
		{
												

			ByteArrayOutputStream baos = new ByteArrayOutputStream( );
			
			DataOutputStream dos;

			( dos = new DataOutputStream( baos ) ).writeInt( bestScore );;				
			dos.writeInt( level );				
			dos.writeInt( lives );				
			dos.writeInt( coins );				
			dos.writeInt( stage );				
			dos.writeInt( timer );				
			dos.writeInt( checkpoint );				

			dos.flush( );	
			dos.close( );

			byte[] record = baos.toByteArray( );
		
			store.setRecord( 1, record, 0, record.length );						
		}
		catch( Exception e )
		{
                     System.out.print("::Error updateData::"+e);
		}
	}	
	

}
