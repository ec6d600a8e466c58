package app.ui.support

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId

/**
 * A custom modifier for Compose that applies a test tag and sets up the semantics required
 * for test tags to work as resource IDs in UI tests.
 *
 * @param tag The test tag string to identify the composable in tests.
 * @return A modifier that applies the test tag with required semantics settings.
 */
@OptIn(ExperimentalComposeUiApi::class)
fun Modifier.withTestTag(tag: String): Modifier =
    semantics { testTagsAsResourceId = true }.testTag(tag)
