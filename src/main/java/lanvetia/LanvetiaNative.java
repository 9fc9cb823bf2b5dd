package lanvetia;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.io.IOException;

/**
 * Direct JNA bindings; the native methods are bound during class initialization, so any use of the
 * class first loads the library.
 */
public class LanvetiaNative {

    static {
        String osName = System.getProperty("os.name", "Unknown");
        String library;

        // Exact match on os.name; only macOS has a bundled library, and any other value, including
        // the "Unknown" default, fails.
        switch (osName) {
            case "Mac OS X":
                library = "libfaiss_osx.dylib";
                break;

            default:
                // A LinkageError from static initialization propagates as is, and later uses of
                // the class then fail with NoClassDefFoundError.
                throw new LinkageError("Non-supported OS: " + osName);
        }

        loadNativeLib(library);
    }

    public static native String lanvetia_get_last_error();

    //                                            out    d      description  metric
    public static native int lanvetia_index_factory(
            PointerByReference pindex, int d, String description, int metric);

    public static native void lanvetia_Index_free(Pointer idx);

    public static native int lanvetia_Index_is_trained(Pointer idx);

    /** Perform training on a representative set of vectors.
     *
     * @param n      nb of training vectors
     * @param x      training vectors, size n * d
     */
    public static native int lanvetia_Index_train(Pointer idx, long n, Pointer x);

    /** Add vectors to the index.
     *
     * @param n      number of vectors
     * @param x      input matrix, size n * d
     * @return 0 when successful, error code otherwise
     */
    public static native int lanvetia_Index_add(Pointer idx, long n, Pointer x);

    /** Same as add, but stores xids instead of sequential ids.
     *
     * @param xids if non-null, ids to store for the vectors (size n)
     */
    public static native int lanvetia_Index_add_with_ids(
            Pointer idx,
            long n,
            Pointer x,
            Pointer xids);

    /** query n vectors of dimension d to the index.
     *
     * return at most k vectors.
     *
     * @param x           input vectors to search, size n * d
     * @param labels      output labels of the NNs, size n*k
     * @param distances   output pairwise distances, size n*k
     */
    public static native int lanvetia_Index_search(
            Pointer idx,
            long n,
            Pointer x,
            long k,
            Pointer distances,
            Pointer labels);

    /** query n vectors of dimension d to the index.
     *
     * return all vectors with distance < radius.
     *
     * @param x           input vectors to search, size n * d
     * @param radius      search radius
     * @param result      result table
     */
    public static native int lanvetia_Index_range_search(
            Pointer idx,
            long n,
            Pointer x,
            float radius,
            Pointer result);

    /** return the indexes of the k vectors closest to the query x.
     *
     * @param x           input vectors to search, size n * d
     * @param labels      output labels of the NNs, size n*k
     * @param k           number of nearest neighbours per query
     */
    public static native int lanvetia_Index_assign(
            Pointer idx,
            long n,
            Pointer x,
            Pointer labels,
            long k);

    /** removes all elements from the database.
     */
    public static native int lanvetia_Index_reset(Pointer index);

    /** removes IDs from the index. The number of elements removed
     * is written to n_removed.
     */
    public static native int lanvetia_Index_remove_ids(
            Pointer idx,
            Pointer sel,
            Pointer n_removed);

    public static native int lanvetia_RangeSearchResult_new(PointerByReference p_rsr, long nq);

    /** Query i's results stand from lims[i] to lims[i+1] (size_t, size nq + 1). */
    public static native void lanvetia_RangeSearchResult_lims(Pointer rsr, PointerByReference lims);

    public static native void lanvetia_RangeSearchResult_labels(
            Pointer rsr, PointerByReference labels, PointerByReference distances);

    public static native void lanvetia_RangeSearchResult_free(Pointer rsr);

    public static native int lanvetia_IDSelectorBatch_new(PointerByReference p_sel, long n, Pointer indices);

    public static native void lanvetia_IDSelector_free(Pointer sel);

    private static void loadNativeLib(String lib) {
        try {
            // Copies the library from the classpath to a file, then binds the native methods;
            // register binds its calling class, so this must run within LanvetiaNative's static
            // initialization.
            Native.register(Native.extractFromResourcePath(lib).getAbsolutePath());
        } catch (IOException e) {
            // Missing or unextractable resource; rethrown as an Error so class initialization
            // fails.
            throw new LinkageError("Can't load native Lanvetia library " + lib, e);
        }
    }
}
