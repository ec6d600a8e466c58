/*
 * Converts signing data between the public signature types and their native counterparts, and
 * computes a bounding box for stroke lines. Certificates go to native code as their encoded bytes,
 * and the parser may return zero, one or several native certificates for each input. Native
 * certificates, keys and timestamps are mapped back into public data objects. Signature metadata
 * is copied field by field onto a freshly created native object, with a default appearance when
 * none is given.
 */
package com.pspdfkit.internal.signatures

import android.content.Context
import android.graphics.PointF
import android.graphics.RectF
import com.pspdfkit.internal.core.AnnotationConverter
import com.pspdfkit.internal.jni.NativeDigitalSignatureMetadata
import com.pspdfkit.internal.jni.NativeDigitalSignatureType
import com.pspdfkit.internal.jni.NativePublicKey
import com.pspdfkit.internal.jni.NativeSignatureAppearance
import com.pspdfkit.internal.jni.NativeSignatureAppearanceMode
import com.pspdfkit.internal.jni.NativeTimestampInformation
import com.pspdfkit.internal.jni.NativeX509Certificate
import com.pspdfkit.internal.jni.NativeX509ParseOptions
import com.pspdfkit.signatures.DigitalSignatureMetadata
import com.pspdfkit.signatures.DigitalSignatureType
import com.pspdfkit.signatures.PublicKey
import com.pspdfkit.signatures.SignatureAppearance
import com.pspdfkit.signatures.X509CertificateData
import com.pspdfkit.signatures.timestamp.TimestampInformation
import java.io.IOException
import java.security.cert.CertificateEncodingException
import java.security.cert.X509Certificate
import java.util.EnumSet

/**
 * Parses one certificate and keeps only the first native result, dropping any others; throws when
 * parsing yields nothing.
 */
@Throws(CertificateEncodingException::class)
fun toNativeCertificate(certificate: X509Certificate, allowCaCertificates: Boolean): NativeX509Certificate {
    val nativeCertificates = parseNativeCertificates(certificate, allowCaCertificates)
    if (nativeCertificates.isEmpty()) throw CertificateEncodingException("Couldn't convert certificate!")
    return nativeCertificates[0]
}

/**
 * Appends the native results of every input in order, so an input that parses to nothing is passed
 * over silently; throws only when the combined list is empty, which includes an empty input list.
 */
@Throws(CertificateEncodingException::class)
fun toNativeCertificates(certificates: List<X509Certificate>, allowCaCertificates: Boolean): List<NativeX509Certificate> {
    val nativeCertificates = ArrayList<NativeX509Certificate>()
    for (certificate in certificates) {
        nativeCertificates.addAll(parseNativeCertificates(certificate, allowCaCertificates))
    }
    if (nativeCertificates.isEmpty()) throw CertificateEncodingException("Couldn't convert certificates!")
    return nativeCertificates
}

/**
 * The box is anchored at 0,0, and each maximum starts at 0, so negative coordinates never widen
 * it. For points (3,5) and (7,2) the maxima are x=7 and y=5, giving RectF(0, 5, 7, 0), with top
 * holding maxY and bottom 0.
 */
fun calculateBoundingRect(lines: List<List<PointF>>): RectF =
        if (!lines.isEmpty()) {
            var maxX = 0f
            var maxY = 0f

            for (line in lines) {
                for (point in line) {
                    if (point.x > maxX) {
                        maxX = point.x
                    }
                    if (point.y > maxY) {
                        maxY = point.y
                    }
                }
            }
            RectF(0f, maxY, maxX, 0f)
        } else {
            RectF()
        }.apply {
            // Give stroke at least 1 width and 1 height.
            if (width() == 0f) {
                // A single point at (0,0), or an empty list, first gives zero width and height,
                // then ends as RectF(0, 1, 1, 0).
                right = 1f
            }
            if (height() == 0f) {
                top = 1f
            }
        }

/**
 * `encoded` is X509Certificate.getEncoded, which throws CertificateEncodingException; that is why
 * the callers declare it. The CA flag is set only on request, and otherwise an empty option set is
 * passed.
 */
private fun parseNativeCertificates(certificate: X509Certificate, allowCaCertificates: Boolean): List<NativeX509Certificate> {
    return NativeX509Certificate.createFromData(
            certificate.encoded,
            if (allowCaCertificates)
                EnumSet.of(NativeX509ParseOptions.ALLOWCACERTIFICATES)
            else
                EnumSet.noneOf(NativeX509ParseOptions::class.java)
    )
}

/**
 * Maps each constant one to one; because this `when` is an expression, adding a public constant
 * stops compilation until it is mapped here.
 */
fun toNativeDigitalSignatureType(digitalSignatureType: DigitalSignatureType): NativeDigitalSignatureType {
    return when (digitalSignatureType) {
        DigitalSignatureType.CADES -> NativeDigitalSignatureType.CADES
        DigitalSignatureType.BASIC -> NativeDigitalSignatureType.BASIC
    }
}

fun toX509CertificateData(nativeX509Certificate: NativeX509Certificate): X509CertificateData {
    val publicKey = toPublicKey(nativeX509Certificate.publicKey)
    val nativeSerialNumber = nativeX509Certificate.serialNumber
    // The native serial number arrives as bytes and is decoded as UTF-8 text.
    val serialNumber = String(nativeSerialNumber, Charsets.UTF_8)
    return X509CertificateData(
            publicKey,
            nativeX509Certificate.issuerCN,
            nativeX509Certificate.issuerDN,
            nativeX509Certificate.subjectCN,
            nativeX509Certificate.subjectDN,
            serialNumber,
            nativeX509Certificate.isSelfSigned,
            nativeX509Certificate.isCACertificate,
            nativeX509Certificate.validFrom,
            nativeX509Certificate.validUntil
    )
}

/**
 * A null key yields null, so a certificate without a key gets a null public key.
 */
fun toPublicKey(nativePublicKey: NativePublicKey?): PublicKey? {
    return if (nativePublicKey == null) null
    else PublicKey(nativePublicKey.publicKeyScheme(), nativePublicKey.keyLength())
}

fun toTimestampInformation(nativeTimestampInformation: NativeTimestampInformation?): TimestampInformation? {
    if (nativeTimestampInformation == null) return null

    // The signing certificate goes through the same conversion as any other native certificate.
    val nativeCertificate = nativeTimestampInformation.signingCertificate
    val signingCertificate = toX509CertificateData(nativeCertificate)

    return TimestampInformation(signingCertificate, nativeTimestampInformation.trustedDate)
}

@Throws(IOException::class)
fun toNativeSignatureMetadata(context: Context, digitalSignatureMetadata: DigitalSignatureMetadata): NativeDigitalSignatureMetadata {
    val nativeSignatureMetadata = NativeDigitalSignatureMetadata.create()
    // Metadata without an appearance gets the appearance that a plain Builder produces.
    val signatureAppearance = digitalSignatureMetadata.signatureAppearance ?: SignatureAppearance.Builder().build()

    val nativeSignatureAppearance = NativeSignatureAppearance.create(toNativeSignatureAppearanceMode(signatureAppearance.signatureAppearanceMode))
    nativeSignatureAppearance.reuseExistingSignatureAppearanceStream = signatureAppearance.reuseExistingSignatureAppearanceStream()
    nativeSignatureAppearance.showSignatureReason = signatureAppearance.showSignatureReason()
    nativeSignatureAppearance.showSignDate = signatureAppearance.showSignDate()
    nativeSignatureAppearance.showSignerName = signatureAppearance.showSignerName()
    nativeSignatureAppearance.showWatermark = signatureAppearance.showWatermark()
    // The signature graphic and the watermark are converted and set only when present; otherwise
    // the native object keeps what create gave it.
    signatureAppearance.signatureGraphic?.let { nativeSignatureAppearance.signatureGraphic = AnnotationConverter.toNativeSignatureGraphic(context, it) }
    signatureAppearance.signatureWatermark?.let { nativeSignatureAppearance.signatureWatermark = AnnotationConverter.toNativeSignatureGraphic(context, it) }
    nativeSignatureMetadata.appearance = nativeSignatureAppearance

    // Each optional field is copied only when it is non-null, so unset fields keep the native
    // defaults; the estimated size is narrowed to Int.
    digitalSignatureMetadata.estimatedSize?.let { nativeSignatureMetadata.estimatedSize = it.toInt() }
    digitalSignatureMetadata.hashAlgorithm?.let { nativeSignatureMetadata.hashAlgorithm = AnnotationConverter.toNativeHashAlgorithm(it) }
    digitalSignatureMetadata.reason?.let { nativeSignatureMetadata.reason = it }
    digitalSignatureMetadata.location?.let { nativeSignatureMetadata.location = it }
    digitalSignatureMetadata.biometricData?.let { nativeSignatureMetadata.biometricProperties = AnnotationConverter.toNativeBiometricProperties(it) }

    return nativeSignatureMetadata
}

/**
 * Maps each public appearance mode to the native mode of the same name.
 */
fun toNativeSignatureAppearanceMode(signatureAppearanceMode: SignatureAppearance.SignatureAppearanceMode): NativeSignatureAppearanceMode {
    return when (signatureAppearanceMode) {
        SignatureAppearance.SignatureAppearanceMode.DESCRIPTION_ONLY -> NativeSignatureAppearanceMode.DESCRIPTION_ONLY
        SignatureAppearance.SignatureAppearanceMode.SIGNATURE_AND_DESCRIPTION -> NativeSignatureAppearanceMode.SIGNATURE_AND_DESCRIPTION
        SignatureAppearance.SignatureAppearanceMode.SIGNATURE_ONLY -> NativeSignatureAppearanceMode.SIGNATURE_ONLY
    }
}
