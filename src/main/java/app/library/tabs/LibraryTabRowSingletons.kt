/*
 * Holds composable lambdas, each built once when the object loads, that draw library tab UI from
 * fixed arguments. Four of them call LibraryTabRow with counts 10 and 5 and a null argument,
 * differing only in a fourth argument of 0 or 2. One draws nothing. The last keeps remembered int
 * state and passes it to LibraryTab with a very long label.
 */
package app.library.tabs

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember

internal object LibraryTabRowSingletons {
  @Suppress("ktlint:standard:property-naming")
  internal val `tabRowLambda$1`: @Composable () -> Unit = { }
  @Suppress("ktlint:standard:property-naming")
  internal val `tabRowLambda$2`: @Composable () -> Unit = {
    LibraryTabRow(libraryCount = 10, readList = 5, null, 0, {})
  }
  @Suppress("ktlint:standard:property-naming")
  internal val `tabRowLambda$3`: @Composable () -> Unit = {
    LibraryTabRow(libraryCount = 10, readList = 5, null, 0, {})
  }
  @Suppress("ktlint:standard:property-naming")
  internal val `tabRowLambda$4`: @Composable () -> Unit = {
    LibraryTabRow(libraryCount = 10, readList = 5, null, 0, {})
  }
  @Suppress("ktlint:standard:property-naming")
  internal val `tabRowLambda$5`: @Composable () -> Unit = {
    LibraryTabRow(libraryCount = 10, readList = 5, null, 2, {})
  }
  @Suppress("ktlint:standard:property-naming")
  internal val `tabRowLambda$6`: @Composable () -> Unit = {
    // The state object itself is handed over, not its current value
    val currentTab = remember { mutableIntStateOf(1) }
    LibraryTab(
      "TestTestTestTestTestTestTestTestTestTestTestTestTestTestTestTestTestTestTestTestTestTestTestTestTestTest",
      true,
      "",
      currentTab,
    ) {}
  }
}
