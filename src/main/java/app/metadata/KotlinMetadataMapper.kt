/*
 * Translates enum values read from protobuf class metadata into descriptor and type-system enums,
 * one stateless function per enum. Class kind and modality accept null and fall back to CLASS and
 * FINAL for null or unlisted values, while the two variance mappers take non-null input and handle
 * each listed constant.
 */
package app.metadata

import descriptors.DescriptorKind
import descriptors.Modality
import proto.ClassProto
import proto.ModalityProto
import proto.TypeParameterProto
import proto.TypeProto
import types.Variance

/**
 * Maps protobuf metadata enums to their descriptor counterparts.
 */
object KotlinMetadataMapper {
    fun mapClassKind(kind: ClassProto.ProtoClassKind?): DescriptorKind {
        return when (kind) {
            ClassProto.ProtoClassKind.CLASS -> DescriptorKind.CLASS
            ClassProto.ProtoClassKind.INTERFACE -> DescriptorKind.INTERFACE
            ClassProto.ProtoClassKind.ENUM_CLASS -> DescriptorKind.ENUM_CLASS
            ClassProto.ProtoClassKind.ENUM_ENTRY -> DescriptorKind.ENUM_ENTRY
            ClassProto.ProtoClassKind.ANNOTATION_CLASS -> DescriptorKind.ANNOTATION_CLASS
            // Both plain and companion objects collapse to OBJECT, so the result no longer tells
            // them apart.
            ClassProto.ProtoClassKind.OBJECT,
            ClassProto.ProtoClassKind.COMPANION_OBJECT -> DescriptorKind.OBJECT
            else -> DescriptorKind.CLASS
        }
    }

    fun mapModality(modality: ModalityProto?): Modality {
        return when (modality) {
            ModalityProto.FINAL -> Modality.FINAL
            ModalityProto.OPEN -> Modality.OPEN
            ModalityProto.ABSTRACT -> Modality.ABSTRACT
            ModalityProto.SEALED -> Modality.SEALED
            else -> Modality.FINAL
        }
    }

    fun mapProjectionVariance(projection: TypeProto.TypeArgumentProto.TypeProjectionProto): Variance {
        return when (projection) {
            TypeProto.TypeArgumentProto.TypeProjectionProto.IN -> Variance.IN_VARIANCE
            TypeProto.TypeArgumentProto.TypeProjectionProto.OUT -> Variance.OUT_VARIANCE
            TypeProto.TypeArgumentProto.TypeProjectionProto.INV -> Variance.INVARIANT
            // A star projection has no variance value here, so callers must handle STAR before
            // calling or catch the IllegalArgumentException.
            TypeProto.TypeArgumentProto.TypeProjectionProto.STAR -> throw IllegalArgumentException(
                "Only IN, OUT and INV are supported. Actual argument: $projection"
            )
        }
    }

    /**
     * Type-parameter variance has no star case, so every value maps without throwing.
     */
    fun mapVariance(variance: TypeParameterProto.TypeVarianceProto): Variance {
        return when (variance) {
            TypeParameterProto.TypeVarianceProto.IN -> Variance.IN_VARIANCE
            TypeParameterProto.TypeVarianceProto.OUT -> Variance.OUT_VARIANCE
            TypeParameterProto.TypeVarianceProto.INV -> Variance.INVARIANT
        }
    }
}
