// Stand-in for the bundled macOS libfaiss_osx.dylib: each lanvetia_* call on Debian's FAISS.
#include <faiss/impl/AuxIndexStructures.h>
#include <faiss/impl/IDSelector.h>
#include <faiss/index_factory.h>

using namespace faiss;
typedef Index::idx_t idx_t;

static thread_local std::string last_error;

// 0, or -1 keeping the exception's text.
#define TRY(body) try { body; return 0; } catch (std::exception& e) { last_error = e.what(); return -1; }

extern "C" {
const char* lanvetia_get_last_error() { return last_error.c_str(); }

int lanvetia_index_factory(Index** p_index, int d, const char* description, int metric) {
    TRY(*p_index = index_factory(d, description, (MetricType) metric))
}

void lanvetia_Index_free(Index* idx) { delete idx; }

int lanvetia_Index_is_trained(Index* idx) { return idx->is_trained; }

int lanvetia_Index_train(Index* idx, idx_t n, float* x) { TRY(idx->train(n, x)) }

int lanvetia_Index_add(Index* idx, idx_t n, float* x) { TRY(idx->add(n, x)) }

int lanvetia_Index_add_with_ids(Index* idx, idx_t n, float* x, idx_t* xids) { TRY(idx->add_with_ids(n, x, xids)) }

int lanvetia_Index_search(Index* idx, idx_t n, float* x, idx_t k, float* distances, idx_t* labels) {
    TRY(idx->search(n, x, k, distances, labels))
}

int lanvetia_Index_range_search(Index* idx, idx_t n, float* x, float radius, RangeSearchResult* result) {
    TRY(idx->range_search(n, x, radius, result))
}

int lanvetia_Index_assign(Index* idx, idx_t n, float* x, idx_t* labels, idx_t k) { TRY(idx->assign(n, x, labels, k)) }

int lanvetia_Index_reset(Index* idx) { TRY(idx->reset()) }

int lanvetia_Index_remove_ids(Index* idx, IDSelector* sel, size_t* n_removed) { TRY(*n_removed = idx->remove_ids(*sel)) }

int lanvetia_RangeSearchResult_new(RangeSearchResult** p_rsr, idx_t nq) { TRY(*p_rsr = new RangeSearchResult(nq)) }

void lanvetia_RangeSearchResult_lims(RangeSearchResult* rsr, size_t** lims) { *lims = rsr->lims; }

void lanvetia_RangeSearchResult_labels(RangeSearchResult* rsr, idx_t** labels, float** distances) {
    *labels = rsr->labels; *distances = rsr->distances;
}

void lanvetia_RangeSearchResult_free(RangeSearchResult* rsr) { delete rsr; }

int lanvetia_IDSelectorBatch_new(IDSelector** p_sel, idx_t n, idx_t* indices) { TRY(*p_sel = new IDSelectorBatch(n, indices)) }

void lanvetia_IDSelector_free(IDSelector* sel) { delete sel; }
}
