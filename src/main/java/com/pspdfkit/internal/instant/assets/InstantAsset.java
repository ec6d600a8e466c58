/*
 * Abstract base type that declares no members of its own.
 */
package com.pspdfkit.internal.instant.assets;

public abstract class InstantAsset {
}
