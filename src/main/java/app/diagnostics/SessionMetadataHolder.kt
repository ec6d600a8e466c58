/*
 * Wraps the given user metadata privately and exposes no members itself.
 */
package app.diagnostics

import s0.l_2

class SessionMetadataHolder(private val userMetadata: l_2)
