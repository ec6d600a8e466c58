/*
 * Immutable value holding an asset's identifier, path, checksum and AssetFile, each set once by
 * the package-private constructor.
 */
package com.pspdfkit.internal.instant.assets;

import androidx.annotation.NonNull;

public class AssetDescriptor {

    @NonNull
    private final String identifier;

    @NonNull
    private final String path;

    @NonNull
    private final String checksum;

    @NonNull
    private final AssetFile descriptor;

    AssetDescriptor(@NonNull final String identifier, @NonNull final String path, @NonNull final String checksum, @NonNull final AssetFile file) {
        this.identifier = identifier;
        this.path = path;
        this.checksum = checksum;
        // The AssetFile is stored under the name descriptor and is what getDescriptor returns.
        this.descriptor = file;
    }

    @NonNull
    public String getPath() {
        return path;
    }

    @NonNull
    public String getIdentifier() {
        return identifier;
    }

    @NonNull
    public AssetFile getDescriptor() {
        return descriptor;
    }
}
