/*
 * Carries four versions of one type V, a file path and a class id.
 */
package app.metadata

data class IncompatibleVersionErrorData<out V>(
  val actualVersion: V,
  val compilerVersion: V,
  val languageVersion: V,
  val expectedVersion: V,
  val filePath: String,
  val classId: i5.b_2
)
