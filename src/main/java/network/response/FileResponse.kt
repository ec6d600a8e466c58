/*
 * ObjectResponse whose payload is a File, or which carries errors instead. The file is set only by
 * the headers-and-file constructor.
 */
package network.response

import app.response.VaultError
import java.io.File

class FileResponse : ObjectResponse {
    var file: File? = null
        private set

    /**
     * A single error is wrapped into a one-element list.
     */
    constructor(error: VaultError) : this(listOf(error))

    constructor(errors: List<VaultError>) : super(errors = errors)

    constructor(
        headers: Map<String, String>,
        errors: List<VaultError>
    ) : super(headers = headers, errors = errors)

    /**
     * The same File is passed up as data, so data and file point to one object.
     */
    constructor(headers: Map<String, String>, file: File) : super(headers, file) {
        this.file = file
    }

    override fun toString(): String {
        return "file: $file ;; error: ${getError()}"
    }
}
