package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The game's saves: numbered records in one RecordStore on the phone.
 */
final class SaveStore {
  private final String name;

  SaveStore(String name) {
    this.name = name;
  }

  /** Stores len bytes of data from off as record id, adding empty records up to it first. */
  void write(int id, byte[] data, int off, int len) throws RecordStoreException {
    RecordStore store = RecordStore.openRecordStore(name, true);
    try {
      // Record ids are handed out in order from 1. Empty records fill the gap so setRecord finds
      // id; in an empty store, write(3) first adds records 1, 2 and 3.
      while (store.getNextRecordID() <= id) {
        store.addRecord(null, 0, 0);
      }
      store.setRecord(id, data, off, len);
    } finally {
      // Closed on every path, so each open is matched.
      store.closeRecordStore();
    }
  }

  /** Record id, or null when there is no such save. */
  byte[] read(int id) {
    try {
      RecordStore store = RecordStore.openRecordStore(name, false);
      try {
        return store.getRecord(id);
      } finally {
        store.closeRecordStore();
      }
    } catch (RecordStoreException e) {
      return null;
    }
  }
}
