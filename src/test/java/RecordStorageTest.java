/*
 * Checks that a named record store starts empty, returns each added string (Cyrillic included)
 * from loadAll, and is empty again after deleteAll.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class RecordStorageTest {

    @Test
    public void recordsAreAddedLoadedAndDeletedTogether() throws Exception {
        new Phone();
        RecordStorage storage = new RecordStorage("Sexdoku");
        // On an empty store loadAll still returns an array, with null in its first slot, and
        // recordCount reads 0.
        assertNull(storage.loadAll()[0]);
        assertEquals(0, storage.recordCount);
        storage.addRecord("10120,AD,");
        storage.addRecord("Жук");
        String[] records = storage.loadAll();
        assertEquals(2, storage.recordCount);
        // The records are compared as sets because the test does not fix the order loadAll returns
        // them in.
        assertEquals(new HashSet<String>(Arrays.asList("10120,AD,", "Жук")), new HashSet<String>(Arrays.asList(records[0], records[1])));
        storage.deleteAll();
        // loadAll is called again before recordCount is read, so the count reflects a load made
        // after the delete.
        storage.loadAll();
        assertEquals(0, storage.recordCount);
        // A second deleteAll on the already empty store must not throw.
        storage.deleteAll();
    }
}
