/*
 * Converts biometric signature data to and from a JSONObject with the keys pressurePoints,
 * timePoints, inputMethod and touchRadius, and deserialize reads back the form that serialize
 * writes. A null input gives a null result in both directions. A JSONException is logged under
 * this class's tag and then rethrown through RuntimeExceptions.propagate.
 */
package com.pspdfkit.internal.db.signatures;

import androidx.annotation.Nullable;

import com.pspdfkit.internal.utilities.serialization.NumberArrayJson;
import com.pspdfkit.signatures.BiometricSignatureData;
import com.pspdfkit.utils.PdfLog;

import exceptions.RuntimeExceptions;

import org.json.JSONException;
import org.json.JSONObject;

public class BiometricSignatureJsonSerializer {
    private final String logTag = "PSPDF.BioSignDatJsonSer";

    @Nullable
    public JSONObject serialize(@Nullable BiometricSignatureData biometricSignatureData) {
        // A null input gives null rather than an empty object, which matches the null check in
        // deserialize.
        if (biometricSignatureData == null) {
            return null;
        }

        JSONObject json = new JSONObject();
        try {
            json.put("pressurePoints", NumberArrayJson.toJsonArray(biometricSignatureData.getPressurePoints()));
            json.put("timePoints", NumberArrayJson.toJsonArray(biometricSignatureData.getTimePoints()));
            // Stores the enum constant's name. When the input method is null, org.json's put with
            // a null value removes the key, so deserialize finds no key and skips it.
            json.put("inputMethod", biometricSignatureData.getInputMethod() != null ? biometricSignatureData.getInputMethod().name() : null);
            json.put("touchRadius", biometricSignatureData.getTouchRadius());
        } catch (JSONException e) {
            PdfLog.e(logTag, e, "Error while serializing biometric signature data.");
            throw RuntimeExceptions.propagate(e);
        }

        return json;
    }

    @Nullable
    public BiometricSignatureData deserialize(@Nullable JSONObject json) {
        if (json == null) {
            return null;
        }

        try {
            BiometricSignatureData.Builder builder = new BiometricSignatureData.Builder();
            // Each key is optional. A missing key leaves that field at the builder's default.
            if (json.has("pressurePoints")) {
                builder.setPressurePoints(NumberArrayJson.toFloatList(json.getJSONArray("pressurePoints")));
            }
            if (json.has("timePoints")) {
                builder.setTimePoints(NumberArrayJson.toLongList(json.getJSONArray("timePoints")));
            }
            if (json.has("inputMethod")) {
                // The string must exactly match an InputMethod constant name, as written by
                // serialize.
                builder.setInputMethod(BiometricSignatureData.InputMethod.valueOf(json.getString("inputMethod")));
            }
            if (json.has("touchRadius")) {
                // JSON numbers are read as double and narrowed to float, the type the builder
                // takes.
                builder.setTouchRadius((float) json.getDouble("touchRadius"));
            }
            return builder.build();
        } catch (JSONException e) {
            PdfLog.e(logTag, e, "Error while deserializing biometric signature data.");
            throw RuntimeExceptions.propagate(e);
        }
    }
}
