/*
 * Builds a one-dimensional flat L2 index through the native bindings, adds four vectors, then
 * searches with the fifth float as the query. Every native call returns a status code that check
 * turns into an exception.
 */
import static lanvetia.LanvetiaNative.*;

import com.sun.jna.Memory;
import com.sun.jna.ptr.PointerByReference;
import lanvetia.LanvetiaException;

// Prints a query's two nearest neighbours in a flat L2 index.
public class Example {
    static void check(int rc) {
        if (rc != 0) throw new LanvetiaException(lanvetia_get_last_error());
    }

    public static void main(String[] args) {
        PointerByReference index = new PointerByReference();
        Memory x = new Memory(20), distances = new Memory(8), labels = new Memory(16);
        x.write(0, new float[] {0, 1, 2, 5, 1.2f}, 0, 5); // 4 vectors, then the query
        check(lanvetia_index_factory(index, 1, "Flat", 1));
        check(lanvetia_Index_add(index.getValue(), 4, x));
        // share(16) skips four 4-byte floats, so the query is 1.2; the index then holds 0, 1, 2
        // and 5.
        check(lanvetia_Index_search(index.getValue(), 1, x.share(16), 2, distances, labels));
        for (int i = 0; i < 2; i++) {
            // Labels are 8-byte longs and distances 4-byte floats, hence the different strides.
            System.out.println("id " + labels.getLong(8 * i) + " distance " + distances.getFloat(4 * i));
        }
    }
}
