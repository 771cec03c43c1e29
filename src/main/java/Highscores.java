import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

// ============================================================
// Highscores — persistent high score storage via RMS
//
// Extends RecordStoreBase to save and retrieve score entries.
// Stores arrays of player names and scores. Default scores
// are generated based on maxScore and entryCount.
// ============================================================
public final class Highscores extends RecordStoreBase {
	public String[] names;        // player name for each score entry
	public int[] scores;          // score value for each entry
	public static int entryCount = 5;       // maximum entries to store
	public static int maxScore = 3000;
	public static String signature = "FPX"; // default name

	// Creates the score table for the named record store
	public Highscores(String name) {
		super(name);
		names = new String[entryCount];
		scores = new int[entryCount];
	}

	// Loads high scores from the record store, creating defaults if empty
	public final void loadHighscores() {
		// The first open() on an empty store only writes default records and does not fill the
		// arrays. Closing and reopening makes the second open() find record 1 and load it through
		// loadData().
		try {
			// Open the record store and load all score records
			open();
			close();
			open();
			if (super.store != null) {
				close();
			}
		} catch (Exception e) {
			System.out.print("::Error loading Highscores::" + e);
		}
	}

	// Inserts a new score at the specified rank, shifting lower scores down
	// to make room, then persists the updated scores
	public final void insertScore(String playerName, int score, int rank) {
		try {
			// open() reloads the arrays from record 1, so the shift works on the stored table
			// rather than on stale values.
			open();
			// Shift all scores below 'rank' down by one position
			for (int i = entryCount - 2; i >= rank; i--) {
				names[i + 1] = names[i];
				scores[i + 1] = scores[i];
			}
			// Place the new score at the requested rank
			names[rank] = playerName;
			scores[rank] = score;
			// Write updated scores back to the record store
			saveData();
			if (super.store != null) {
				close();
			}
		} catch (Exception e) {
			System.out.print("::Error updateScore::" + e);
		}
	}

	// Deserializes name/score pairs from the first RMS record
	public final void loadData() {
		try {
			// Record 1 contains all score data
			byte[] record = super.store.getRecord(1);
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(record, 0, record.length));
			// If the record holds fewer entries than the arrays, readUTF throws and the remaining
			// entries keep their old values.
			for (int i = 0; i < names.length; i++) {
				names[i] = dis.readUTF();    // read name string
				scores[i] = dis.readInt();   // read score value
			}
		} catch (Exception e) {
			System.out.print("::Error loadData::" + e);
		}
	}

	// Creates default scores when no saved data exists
	public final void createDefaultData() {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			// Generate default score entries: start at maxScore, decrease by maxScore/10 each
			for (int i = 0; i < names.length; i++) {
				dos.writeUTF(signature);
				// With maxScore 3000 and five entries this writes 3000, 2700, 2400, 2100, 1800.
				dos.writeInt(maxScore - (maxScore / 10) * i);
			}
			dos.flush();
			dos.close();
			byte[] data = baos.toByteArray();
			super.store.addRecord(data, 0, data.length);
		} catch (Exception e) {
			System.out.print("::Error createDefaultData::" + e);
		}
	}

	// Serializes current name/score arrays to the first RMS record
	public final void saveData() {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			for (int i = 0; i < names.length; i++) {
				// writeUTF throws on a null name, and then the whole record is left unchanged.
				dos.writeUTF(names[i]);
				dos.writeInt(scores[i]);
			}
			dos.flush();
			dos.close();
			byte[] data = baos.toByteArray();
			super.store.setRecord(1, data, 0, data.length);
		} catch (Exception e) {
			System.out.print("::Error updateData::" + e);
		}
	}
}
