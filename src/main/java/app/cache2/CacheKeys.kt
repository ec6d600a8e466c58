package app.cache2

/**
 * Key builder.
 */
public abstract class CacheKeys
{
    // For example, formatKey(3, 42, 7) gives "3_42_7".
    public companion object
    {
        /**
         * Joins the key parts with underscores.
         */
        public fun formatKey(
            configInstanceId: Int,
            documentId: Int,
            documentVersionId: Int
        ): String = "${configInstanceId}_${documentId}_${documentVersionId}"
    }
}
