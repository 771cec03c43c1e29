/*
 * Stores the game's progress and options as one record of seven ints in a record store, in the
 * order level, lives, knives, energy, score, bestWorld, sound. createDefaultData appends the
 * starting values, loadData reads record 1 into the fields, and updateData overwrites record 1
 * from them, so the record must exist before those two run. The load, create and update methods
 * print and swallow their exceptions.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class Settings extends RecordStoreBase
{
	public static int startLevel = 1;	
	public static int startLives = 3;
	public static int startKnives = 3;
	public static int startScore = 0;
	public static int startBestWorld = 0;
	public static int startSound = 1;
	/**
	 * fullEnergy is the energy value written into a default record.
	 */
	public static int fullEnergy = 49;
	public int score;
	public int level;
	public int lives;
	public int sound;
	public int energy;
	public int bestWorld;
	public int knives;

	
	public Settings( String rsName )
	{
		super( rsName );
	}
	
	public final void loadSettings( )
	{
		try
		{
			// Only the open and close calls run here; this method reads and writes no fields
			// itself.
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
	
	public final void updateSettings( int level, int lives, int knives, int energy, int score, int bestWorld, int sound )
	{
	
		try
		{
			open( );
			
			// The fields are set before updateData so that it writes the new values, and they keep
			// those values even if the write fails.
			this.level = level;
			this.lives = lives;
			this.knives = knives;
			this.energy = energy;
			this.score = score;
			this.bestWorld = bestWorld;
			this.sound = sound;
			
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
			// Record 1 is the first ID a new MIDP record store assigns, which is where
			// createDefaultData's addRecord lands.
			byte[] buffer = store.getRecord( 1 );

			ByteArrayInputStream bais = new ByteArrayInputStream( buffer, 0, buffer.length );

			DataInputStream dis = new DataInputStream( bais );
                         
			// A failure partway through leaves the earlier fields updated and the later ones
			// unchanged. The read order must match the write order.
			level = dis.readInt( );
			lives = dis.readInt( );
			knives = dis.readInt( );
			energy = dis.readInt( );
			score = dis.readInt( );
			bestWorld = dis.readInt( );
			sound = dis.readInt( );
                         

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

			( dos = new DataOutputStream( baos ) ).writeInt( startLevel );				
			dos.writeInt( startLives );				
			dos.writeInt( startKnives );				
			dos.writeInt( fullEnergy );				
			dos.writeInt( startScore );				
			dos.writeInt( startBestWorld );				
			dos.writeInt( startSound );				
			dos.flush( );
			dos.close( );

			// Seven ints make a 28-byte record.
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

			( dos = new DataOutputStream( baos ) ).writeInt( level );				
			dos.writeInt( lives );				
			dos.writeInt( knives );				
			dos.writeInt( energy );				
			dos.writeInt( score );				
			dos.writeInt( bestWorld );				
			dos.writeInt( sound );				

			dos.flush( );	
			dos.close( );

			byte[] record = baos.toByteArray( );
		
			// setRecord replaces record 1 instead of adding one, so repeated saves do not grow the
			// store.
			store.setRecord( 1, record, 0, record.length );						
		}
		catch( Exception e )
		{
                     System.out.print("::Error updateData::"+e);
		}
	}	
	

}
