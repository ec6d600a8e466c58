package app.metadata

/**
 * Resolves the class id of the qualified name at [index].
 */
fun f5.c_2.getClassId(index: Int): i5.b_2 {
  // Both parts of the class id are read at the same index.
  return i5.b_2.f(b(index), a(index))
}

/**
 * Resolves the name of the string at [index].
 */
fun f5.c_2.getName(index: Int): i5.f {
  return i5.f.j(getString(index))
}
