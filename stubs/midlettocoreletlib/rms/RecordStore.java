// A stand-in for the porting library's RecordStore, handing on to MicroEmulator's javax.microedition.rms.RecordStore.
package midlettocoreletlib.rms;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class RecordStore {
    javax.microedition.rms.RecordStore store;

    public static String[] listRecordStores() {
        return javax.microedition.rms.RecordStore.listRecordStores();
    }

    public static RecordStore openRecordStore(String name, boolean create)
            throws RecordStoreException, RecordStoreFullException, RecordStoreNotFoundException {
        RecordStore recordStore = new RecordStore();
        recordStore.store = javax.microedition.rms.RecordStore.openRecordStore(name, create);
        return recordStore;
    }

    public static void deleteRecordStore(String name) throws RecordStoreException, RecordStoreNotFoundException {
        javax.microedition.rms.RecordStore.deleteRecordStore(name);
    }

    public final byte[] getRecord(int id)
            throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException {
        return store.getRecord(id);
    }

    public final int addRecord(byte[] data, int offset, int length)
            throws RecordStoreNotOpenException, RecordStoreException, RecordStoreFullException {
        return store.addRecord(data, offset, length);
    }

    public final void closeRecordStore() throws RecordStoreNotOpenException, RecordStoreException {
        store.closeRecordStore();
    }
}
