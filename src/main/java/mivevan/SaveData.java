/*
 * Keeps two 4-by-10 int tables, unlocked and times, and persists them as record 1 of the
 * Crazy_Biker record store. The constructor reads that record, or seeds defaults and writes them
 * when the store is empty. save and writeStore serialize both tables back. toBytes and fromBytes
 * share one layout, so any change to table sizes or order must be made in both.
 */
package mivevan;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

final class SaveData {

    /**
     * resetData sets only entry [0][0] of this table to 1 and all others to 0.
     */
    int[][] unlocked;

    int[][] times;

    private boolean needsRecordAdd;

    /**
     * If opening or reading the store throws, defaults are used in memory only and nothing is
     * written.
     */
    SaveData() {
        this.unlocked = new int[4][10];
        this.times = new int[4][10];
        try {
            final RecordStore recordStore = RecordStore.openRecordStore("Crazy_Biker", true);
            final int numRecords = recordStore.getNumRecords();
            if (numRecords <= 0) {
                recordStore.closeRecordStore();
                this.resetData();
                this.writeStore(true);
            }
            else {
                // Record ids in a record store start at 1, so this reads the first record ever
                // added.
                this.fromBytes(recordStore.getRecord(1));
                recordStore.closeRecordStore();
            }
        }
        catch (Exception ex) {
            this.resetData();
        }
    }

    /**
     * Layout: the 40 unlocked ints, then the 40 times ints, each row by row as a 4-byte big-endian
     * int, 320 bytes in all. Returns null if writing throws.
     */
    private byte[] toBytes() {
        DataOutputStream dataOutputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        byte[] byteArray = null;
        try {
            byteArrayOutputStream = new ByteArrayOutputStream();
            dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            for (int i = 0; i < 4; ++i) {
                for (int j = 0; j < 10; ++j) {
                    dataOutputStream.writeInt(this.unlocked[i][j]);
                }
            }
            for (int k = 0; k < 4; ++k) {
                for (int l = 0; l < 10; ++l) {
                    dataOutputStream.writeInt(this.times[k][l]);
                }
            }
            byteArray = byteArrayOutputStream.toByteArray();
        }
        catch (Exception ignored) {}
        finally {
            try {
                dataOutputStream.close();
            }
            catch (Exception ignored) {}
            try {
                byteArrayOutputStream.close();
            }
            catch (Exception ignored) {}
        }
        return byteArray;
    }

    /**
     * Reads the same layout; a shorter record stops at the first missing int and leaves the
     * remaining entries with their earlier values.
     */
    private void fromBytes(final byte[] buf) {
        DataInputStream dataInputStream = null;
        try {
            dataInputStream = new DataInputStream(new ByteArrayInputStream(buf));
            for (int i = 0; i < 4; ++i) {
                for (int j = 0; j < 10; ++j) {
                    this.unlocked[i][j] = dataInputStream.readInt();
                }
            }
            for (int k = 0; k < 4; ++k) {
                for (int l = 0; l < 10; ++l) {
                    this.times[k][l] = dataInputStream.readInt();
                }
            }
        }
        catch (Exception ignored) {}
        finally {
            try {
                dataInputStream.close();
            }
            catch (Exception ignored) {}
        }
    }

    public final void save() {
        this.writeStore(true);
    }

    /**
     * Opens the store, creating it if needed. When the store is empty the bytes are added as a new
     * record; otherwise they overwrite record 1.
     */
    public final void writeStore(final boolean b) {
        try {
            final RecordStore recordStore = RecordStore.openRecordStore("Crazy_Biker", true);
            final int numRecords = recordStore.getNumRecords();
            if (numRecords <= 0) {
                this.needsRecordAdd = true;
            }
            else {
                this.needsRecordAdd = false;
            }
            final byte[] bytes = this.toBytes();
            try {
                if (this.needsRecordAdd) {
                    recordStore.addRecord(bytes, 0, bytes.length);
                }
                else {
                    recordStore.setRecord(1, bytes, 0, bytes.length);
                }
            }
            catch (RecordStoreNotFoundException ignored) {}
            catch (Exception ignored) {}
            recordStore.closeRecordStore();
        }
        catch (Exception ignored) {}
    }

    /**
     * Defaults: every entry of both tables is 0 except unlocked[0][0], which is 1.
     */
    private void resetData() {
        for (int i = 0; i < 4; ++i) {
            for (int j = 0; j < 10; ++j) {
                this.unlocked[i][j] = 0;
            }
        }
        this.unlocked[0][0] = 1;
        for (int k = 0; k < 4; ++k) {
            for (int l = 0; l < 10; ++l) {
                this.times[k][l] = 0;
            }
        }
    }
}
