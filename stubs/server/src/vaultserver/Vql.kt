// Stand-in for the document-vault REST server (test side): the small part of the vault query
// language (VQL) that the app sends, parsed for real and run over the server's records.
package vaultserver

/**
 * `SELECT f1, f2 FROM object [WHERE cond (AND cond)*] [ORDER BY field [ASC|DESC]]`, where a
 * condition is `field = value`, `field CONTAINS (v1, v2, ...)` or `field IN (v1, ...)`. Values are
 * 'quoted strings' (with \' and \\ escapes) or bare numbers; fields may be relation paths such as
 * `station__vr.id`.
 */
class VqlQuery(
    val fields: List<String>,
    val objectName: String,
    val conditions: List<Condition>,
    val orderBy: String?,
    val descending: Boolean,
) {
    /** One condition: the field's text value must be one of [values]. */
    class Condition(val field: String, val values: List<String>)

    fun matches(valueOf: (String) -> String?): Boolean =
        conditions.all { condition -> valueOf(condition.field)?.let { it in condition.values } == true }

    companion object {
        fun parse(text: String): VqlQuery = Parser(tokenize(text)).query()

        private fun tokenize(text: String): List<String> {
            val tokens = mutableListOf<String>()
            var i = 0
            while (i < text.length) {
                val c = text[i]
                when {
                    c.isWhitespace() -> i++
                    c == '\'' -> {
                        // Kept with a leading quote so a string is told apart from a name.
                        val value = StringBuilder("'")
                        i++
                        while (i < text.length && text[i] != '\'') {
                            if (text[i] == '\\' && i + 1 < text.length) i++
                            value.append(text[i])
                            i++
                        }
                        if (i >= text.length) throw VqlException("Unterminated string in query")
                        i++
                        tokens.add(value.toString())
                    }
                    c == ',' || c == '(' || c == ')' || c == '=' -> { tokens.add(c.toString()); i++ }
                    c.isLetterOrDigit() || c == '_' || c == '.' || c == '-' -> {
                        val start = i
                        while (i < text.length && (text[i].isLetterOrDigit() || text[i] in "_.-")) i++
                        tokens.add(text.substring(start, i))
                    }
                    else -> throw VqlException("Unexpected character '$c' in query")
                }
            }
            return tokens
        }
    }

    private class Parser(private val tokens: List<String>) {
        private var pos = 0

        private fun peek(): String? = tokens.getOrNull(pos)
        private fun next(): String = tokens.getOrNull(pos++) ?: throw VqlException("Unexpected end of query")
        private fun isKeyword(word: String) = peek()?.equals(word, ignoreCase = true) == true
        private fun expect(word: String) {
            val token = next()
            if (!token.equals(word, ignoreCase = true)) throw VqlException("Expected $word but found $token")
        }
        private fun name(): String {
            val token = next()
            if (token.startsWith("'") || token.length == 1 && token in ",()=") {
                throw VqlException("Expected a field name but found $token")
            }
            return token
        }
        private fun value(): String {
            val token = next()
            return if (token.startsWith("'")) token.substring(1) else token
        }

        fun query(): VqlQuery {
            expect("SELECT")
            val fields = mutableListOf(name())
            while (peek() == ",") { next(); fields.add(name()) }
            expect("FROM")
            val objectName = name()
            val conditions = mutableListOf<Condition>()
            if (isKeyword("WHERE")) {
                next()
                conditions.add(condition())
                while (isKeyword("AND")) { next(); conditions.add(condition()) }
            }
            var orderBy: String? = null
            var descending = false
            if (isKeyword("ORDER")) {
                next(); expect("BY")
                orderBy = name()
                if (isKeyword("DESC")) { next(); descending = true } else if (isKeyword("ASC")) next()
            }
            if (peek() != null) throw VqlException("Unexpected ${peek()} in query")
            return VqlQuery(fields, objectName, conditions, orderBy, descending)
        }

        private fun condition(): Condition {
            val field = name()
            if (peek() == "=") {
                next()
                return Condition(field, listOf(value()))
            }
            if (isKeyword("CONTAINS") || isKeyword("IN")) {
                next()
                expect("(")
                val values = mutableListOf(value())
                while (peek() == ",") { next(); values.add(value()) }
                expect(")")
                return Condition(field, values)
            }
            throw VqlException("Unsupported operator ${peek()} after $field")
        }
    }
}

class VqlException(message: String) : Exception(message)
