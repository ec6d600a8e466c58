// Stand-in for the document-vault REST server (test side): its TLS certificate. The app reaches
// the vault over https only, so the stand-in serves a self-signed certificate for "localhost" and
// makes the JVM trust it through the javax.net.ssl.trustStore properties, which OkHttp's default
// trust manager reads; no app code changes.
package vaultserver

import java.io.File
import java.security.KeyStore
import java.security.cert.X509Certificate
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

internal object ServerTls {
    private const val PASSWORD = "vaultserver"
    private const val ALIAS = "vaultserver"

    /**
     * One key per JVM process: the files sit in a folder named after the process id, so every
     * server started in this process (from any class loader) serves the same certificate, and an
     * OkHttp client built for an earlier server still trusts a later one.
     */
    @Synchronized
    fun serverContext(): SSLContext {
        val dir = File(System.getProperty("java.io.tmpdir"), "vaultserver-tls-" + ProcessHandle.current().pid())
        dir.mkdirs()
        val keyStoreFile = File(dir, "server.p12")
        if (!keyStoreFile.exists()) generateKey(keyStoreFile)
        val keyStore = KeyStore.getInstance("PKCS12")
        keyStoreFile.inputStream().use { keyStore.load(it, PASSWORD.toCharArray()) }

        val trustStoreFile = File(dir, "truststore.p12")
        if (!trustStoreFile.exists()) writeTrustStore(keyStore.getCertificate(ALIAS) as X509Certificate, trustStoreFile)
        System.setProperty("javax.net.ssl.trustStore", trustStoreFile.absolutePath)
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")

        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keyManagers.init(keyStore, PASSWORD.toCharArray())
        return SSLContext.getInstance("TLS").apply { init(keyManagers.keyManagers, null, null) }
    }

    private fun generateKey(target: File) {
        val temp = File(target.parentFile, target.name + ".tmp")
        temp.delete()
        val keytool = File(System.getProperty("java.home"), "bin/keytool").absolutePath
        val process = ProcessBuilder(
            keytool, "-genkeypair", "-alias", ALIAS, "-keyalg", "RSA", "-keysize", "2048",
            "-validity", "3650", "-dname", "CN=localhost",
            "-ext", "SAN=dns:localhost,ip:127.0.0.1,ip:0:0:0:0:0:0:0:1",
            "-keystore", temp.absolutePath, "-storetype", "PKCS12",
            "-storepass", PASSWORD, "-keypass", PASSWORD,
        ).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        if (process.waitFor() != 0) throw IllegalStateException("keytool failed: $output")
        temp.renameTo(target)
    }

    /** The server certificate plus the JDK's own CA certificates, so other https still works. */
    private fun writeTrustStore(certificate: X509Certificate, target: File) {
        val trustStore = KeyStore.getInstance("PKCS12")
        trustStore.load(null, null)
        trustStore.setCertificateEntry(ALIAS, certificate)
        val cacerts = File(System.getProperty("java.home"), "lib/security/cacerts")
        if (cacerts.exists()) {
            val jdkStore = KeyStore.getInstance(KeyStore.getDefaultType())
            cacerts.inputStream().use { jdkStore.load(it, null) }
            for (alias in jdkStore.aliases()) {
                if (jdkStore.isCertificateEntry(alias)) trustStore.setCertificateEntry("jdk-$alias", jdkStore.getCertificate(alias))
            }
        }
        val temp = File(target.parentFile, target.name + ".tmp")
        temp.outputStream().use { trustStore.store(it, PASSWORD.toCharArray()) }
        temp.renameTo(target)
    }
}
