/*
 * Adapts a per-item grid span function into an index-based one, looking each index up in the
 * captured items list before delegating.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

public class ItemSpanAt(
  private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
  private val items: List<Any?>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
  override fun invoke(`$this$null`: LazyGridItemSpanScope, index: Int): GridItemSpan =
      span(`$this$null`, items[index])
}
