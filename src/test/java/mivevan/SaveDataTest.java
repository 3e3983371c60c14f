/*
 * Checks that SaveData on a missing record store starts with only the first entry of the first
 * unlocked row set and all times zero. It also checks that repeated saves rewrite a single record,
 * which a new SaveData reads back unchanged.
 */
package mivevan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Test;

public class SaveDataTest {
    /**
     * Opens the store with creation off, so it throws rather than making an empty store if nothing
     * was written.
     */
    private static int records() throws Exception {
        RecordStore store = RecordStore.openRecordStore("Crazy_Biker", false);
        try {
            return store.getNumRecords();
        } finally {
            store.closeRecordStore();
        }
    }

    @Test
    public void firstRunOpensOnlyTheFirstLevelAndSavesReadBack() throws Exception {
        Emulator.canvas();
        try {
            RecordStore.deleteRecordStore("Crazy_Biker");
        } catch (RecordStoreNotFoundException e) {
            // not written yet
        }
        SaveData data = new SaveData();
        int[][] expected = new int[4][10];
        expected[0][0] = 1;
        assertArrayEquals(expected, data.unlocked);
        assertArrayEquals(new int[4][10], data.times);
        assertEquals(1, records());
        data.unlocked[1][0] = 1;
        data.times[0][3] = 42;
        data.save();
        data.unlocked[3][9] = 1;
        data.times[3][9] = 7;
        data.save();
        SaveData back = new SaveData();
        assertArrayEquals(data.unlocked, back.unlocked);
        assertArrayEquals(data.times, back.times);
        // Two saves still leave one record, so save replaces the record rather than adding
        // another.
        assertEquals(1, records());
    }
}
