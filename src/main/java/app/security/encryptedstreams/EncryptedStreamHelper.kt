/*
 * Wraps EncryptedStreams in static helpers that write an object with Java serialization into an
 * encrypted file and read such a file back, either as raw decrypted bytes or as a deserialized
 * object. Each call builds a new EncryptedStreams for the file, takes one stream from it and
 * closes it through use. Errors are logged and never thrown. A failed write tells the caller
 * nothing. A failed read, or a stream that could not be opened, returns an empty String in place
 * of the data, so callers must check the result's type.
 */
package app.security.encryptedstreams

import android.content.Context
import com.velmeria.vault.station_manager.DocViewerApp
import galnotro.GalnoTro
import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

abstract class EncryptedStreamHelper{

    companion object {

        //serialize the given object and save it to the file
        fun saveObject(filePath: String, obj: Any) {
            // Takes the application context held by DocViewerApp, while the readers take a context
            // argument.
            val builder =
                EncryptedStreams(File(filePath), DocViewerApp.context)
            val os = builder.outputStream;
            // A null stream means the encrypted file could not be built or opened, and the write
            // is skipped without any log entry here.
            if (os != null) {
                os.use {
                    try {
                        val outputStream: ObjectOutputStream = ObjectOutputStream(os)
                        outputStream.use {
                            it.writeObject(obj);
                        }
                    } catch (e: Exception){
                        GalnoTro.logDebug("caught exception writing file in EncryptedStreamBuilderHelper error=${e.message}")
                    }
                }
            }
        }

        /**
         * On success the result is the whole decrypted content as a ByteArray.
         */
        fun readBytes(fileToUse: File, context: Context): Any     {
            val builder =
                EncryptedStreams (fileToUse, context);
            val  stream= builder.inputStream;
            return if (stream != null){
                stream.use {
                    try{
                        stream.use {
                            stream.readBytes();
                        }
                    } catch (e: Exception){
                        GalnoTro.logDebug("caught exception reading file in EncryptedStreamBuilderHelper error=${e.message}")
                        "";
                    }
                }
            }
            else
                "";
        }

        /**
         * On success the result is the deserialized object as written by saveObject, typed as Any.
         */
        fun readObject2(fileToUse: File, context: Context): Any {
            val builder = EncryptedStreams(fileToUse, context);
            val stream = builder.inputStream;
            return if (stream != null) {
                stream.use {
                    try {
                        val obj = ObjectInputStream(stream);
                        obj.use {
                            it.readObject();
                        }
                    } catch (e: Exception) {
                        GalnoTro.logDebug("caught exception reading file in EncryptedStreamBuilderHelper error=${e.message}")
                        ""
                    }
                }
            }
            else
                "";
        }
    }
}
