/*
 * Wraps the view model's filtered document count as a zero-argument Int function.
 */
package com.velmeria.vault.station_manager.documentListScene

private class FilteredDocsCountFunction(val viewModel: DocumentListViewModel) : () -> Int {
  override fun invoke(): Int {
    return viewModel.getFilteredDocsCount()
  }
}
