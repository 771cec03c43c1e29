import javax.microedition.rms.RecordStore;

// ============================================================
// RecordStoreBase — abstract RMS (Record Management System) wrapper
//
// J2ME persistent storage. Each record store holds named records
// that survive app restarts. This class provides open/close
// lifecycle and abstract data loading/creation hooks.
// ============================================================
public abstract class RecordStoreBase {
	private String name;                   // name of this record store
	public RecordStore store;              // the J2ME RecordStore instance

	// Creates a reference to a named record store (not opened yet)
	public RecordStoreBase(String name) {
		this.name = name;
	}

	// Opens the record store, creating it if it does not exist.
	// Calls loadData() or createDefaultData() depending on
	// whether records already exist.
	public final void open() {
		try {
			// Open or create the record store
			store = RecordStore.openRecordStore(name, true);
			// If records exist, load them; otherwise write defaults
			if (store.getNumRecords() > 0)
				loadData();
			else
				createDefaultData();
		} catch (Exception e) {
			System.out.print("::open::" + e);
		}
	}

	// Closes the record store to free resources
	public final void close() {
		// store is not cleared after closing, so a non-null store does not mean it is open.
		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (Exception e) {
				System.out.print("::close::" + e);
			}
		}
	}

	// Subclass hook: called when an existing record store is opened
	public abstract void loadData();

	// Subclass hook: called when the record store is first created
	public abstract void createDefaultData();
}
