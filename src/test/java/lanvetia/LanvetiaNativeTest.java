/*
 * JUnit tests that drive the native index API with one-dimensional indexes. The helpers copy Java
 * arrays into native memory, build an index from a factory description and metric, and read back
 * search labels. Each test covers one behaviour: ranking by metric, training state, removal and
 * reset, range-search limits, or the error text left after a failed call.
 */
package lanvetia;

import static lanvetia.LanvetiaNative.*;
import static org.junit.Assert.*;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;
import org.junit.Test;

public class LanvetiaNativeTest {

    static void check(int rc) {
        if (rc != 0) throw new LanvetiaException(lanvetia_get_last_error());
    }

    static Memory floats(float... values) {
        Memory m = new Memory(4L * values.length);
        m.write(0, values, 0, values.length);
        return m;
    }

    static Memory longs(long... values) {
        Memory m = new Memory(8L * values.length);
        m.write(0, values, 0, values.length);
        return m;
    }

    // 1-d; metric 0 is inner product, 1 is L2.
    static Pointer index(String description, int metric, float... values) {
        PointerByReference p = new PointerByReference();
        check(lanvetia_index_factory(p, 1, description, metric));
        // Nothing is added when no values are given, so an index that needs training can be
        // created empty; with dimension 1, the count of vectors equals values.length.
        if (values.length > 0) check(lanvetia_Index_add(p.getValue(), values.length, floats(values)));
        return p.getValue();
    }

    static long[] search(Pointer idx, float query, int k) {
        Memory labels = new Memory(8L * k);
        // Distances are written into a throwaway buffer; only the k labels are returned.
        check(lanvetia_Index_search(idx, 1, floats(query), k, new Memory(4L * k), labels));
        return labels.getLongArray(0, k);
    }

    @Test
    public void searchAndAssignRankByMetric() {
        Pointer l2 = index("Flat", 1, 0, 10, 20);
        Memory labels = longs(0);
        // Squared L2 from 11 is 1 to id 1 (value 10), 81 to id 2 (value 20) and 121 to id 0, so
        // ids 1 and 2 come first.
        assertArrayEquals(new long[] {1, 2}, search(l2, 11, 2));
        // Inner product ranks the largest score first: 11·20 = 220 beats 11·10 = 110.
        assertArrayEquals(new long[] {2, 1}, search(index("Flat", 0, 0, 10, 20), 11, 2));
        // Assigning 19 returns the nearest id, which is 2 (value 20).
        check(lanvetia_Index_assign(l2, 1, floats(19), labels, 1));
        assertEquals(2, labels.getLong(0));
        lanvetia_Index_free(l2);
    }

    @Test
    public void train() {
        Pointer idx = index("IVF2,Flat", 1);
        assertEquals(0, lanvetia_Index_is_trained(idx));
        // Training takes four vectors but adds none; it only switches is_trained from 0 to 1.
        check(lanvetia_Index_train(idx, 4, floats(0, 1, 10, 11)));
        assertEquals(1, lanvetia_Index_is_trained(idx));
    }

    @Test
    public void removeIdsThenReset() {
        Pointer idx = index("IDMap,Flat", 1);
        PointerByReference selector = new PointerByReference();
        Memory removed = longs(0);
        check(lanvetia_Index_add_with_ids(idx, 3, floats(0, 10, 20), longs(100, 200, 300)));
        check(lanvetia_IDSelectorBatch_new(selector, 2, longs(100, 300)));
        check(lanvetia_Index_remove_ids(idx, selector.getValue(), removed));
        assertEquals(2, removed.getLong(0));
        // Only id 200 remains after removing 100 and 300, so the second of k = 2 slots is filled
        // with -1.
        assertArrayEquals(new long[] {200, -1}, search(idx, 1, 2));
        check(lanvetia_Index_reset(idx));
        check(lanvetia_Index_add_with_ids(idx, 1, floats(0), longs(7)));
        // Reset empties the index, so only the newly added id 7 is found.
        assertArrayEquals(new long[] {7, -1}, search(idx, 1, 2));
    }

    @Test
    public void rangeSearchComparesSquaredDistances() {
        PointerByReference result = new PointerByReference(), lims = new PointerByReference(),
                labels = new PointerByReference();
        check(lanvetia_RangeSearchResult_new(result, 2));
        // The radius 3 is compared with squared distances. Query 0 keeps 0 and 1 but not 2 (4 >
        // 3). Query 5 keeps only itself, because 2 is at 9.
        check(lanvetia_Index_range_search(index("Flat", 1, 0, 1, 2, 5), 2, floats(0, 5), 3, result.getValue()));
        lanvetia_RangeSearchResult_lims(result.getValue(), lims);
        lanvetia_RangeSearchResult_labels(result.getValue(), labels, new PointerByReference());
        // lims has nq + 1 entries, and query i owns labels from lims[i] up to but not including
        // lims[i+1].
        assertArrayEquals(new long[] {0, 2, 3}, lims.getValue().getLongArray(0, 3));
        assertArrayEquals(new long[] {0, 1, 3}, labels.getValue().getLongArray(0, 3));
    }

    @Test
    public void failureSetsLastError() {
        assertNotEquals(0, lanvetia_index_factory(new PointerByReference(), 1, "NoSuchIndex", 1));
        // A rejected description leaves a last-error message that names it.
        assertTrue(lanvetia_get_last_error().contains("NoSuchIndex"));
    }
}
