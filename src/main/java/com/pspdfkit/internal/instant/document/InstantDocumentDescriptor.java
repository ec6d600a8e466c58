/*
 * Identifies one Instant document by its server URL and JWT, and reads the document id and user id
 * out of the token. The class is Parcelable, but only the URL and the JWT are written. Reading a
 * parcel parses the ids again from the JWT, so both constructors must derive the ids the same way.
 * Equality and hashing use only the URL and the JWT.
 */
package com.pspdfkit.internal.instant.document;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.pspdfkit.internal.instant.client.AuthenticationToken;
import com.pspdfkit.internal.instant.client.InstantUrls;
import com.pspdfkit.internal.utilities.Preconditions;

/**
 * Instant document descriptor.
 */
public class InstantDocumentDescriptor implements Parcelable {
    /**
     * Android uses this to rebuild instances from a parcel; it delegates to the protected Parcel
     * constructor.
     */
    public static final Parcelable.Creator<InstantDocumentDescriptor> CREATOR =
            new Parcelable.Creator<InstantDocumentDescriptor>() {
                public InstantDocumentDescriptor createFromParcel(Parcel in) {
                    return new InstantDocumentDescriptor(in);
                }

                public InstantDocumentDescriptor[] newArray(int size) {
                    return new InstantDocumentDescriptor[size];
                }
            };

    @NonNull
    private final String serverUrl;
    @NonNull
    private final String jwt;

    @NonNull
    private final String documentId;
    @NonNull
    private final String userId;

    /**
     * The URL is stored in the form InstantUrls.normalizeServerUrl returns, and that stored form
     * is what equals, hashCode and the parcel use. The ids are taken from the parsed token, not
     * passed in.
     */
    public InstantDocumentDescriptor(@NonNull String serverUrl, @NonNull String jwt) {
        Preconditions.checkNotNull(serverUrl, "serverUrl");
        Preconditions.checkNotNull(jwt, "jwt");

        final AuthenticationToken authToken = AuthenticationToken.fromJwt(jwt);
        this.serverUrl = InstantUrls.normalizeServerUrl(serverUrl);

        this.documentId = authToken.getDocumentId();
        this.userId = authToken.getUserId();
        this.jwt = jwt;
    }

    /**
     * Reads the URL and then the JWT, in the order writeToParcel writes them. The URL was already
     * normalized when written, so it is not normalized again here.
     */
    protected InstantDocumentDescriptor(@NonNull Parcel in) {
        serverUrl = in.readString();
        jwt = in.readString();

        final AuthenticationToken authToken = AuthenticationToken.fromJwt(jwt);
        this.documentId = authToken.getDocumentId();
        this.userId = authToken.getUserId();
    }

    /**
     * @return Document id.
     */
    @NonNull
    public String getDocumentId() {
        return documentId;
    }

    /**
     * @return Authorization token.
     */
    @NonNull
    public String getJwt() {
        return jwt;
    }

    /**
     * @return User id.
     */
    @NonNull
    public String getUserId() {
        return userId;
    }

    /**
     * @return Server URL.
     */
    @NonNull
    public String getServerUrl() {
        return serverUrl;
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel carries only strings and no file descriptors.
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof InstantDocumentDescriptor)) {
            return false;
        }
        InstantDocumentDescriptor desc = (InstantDocumentDescriptor) o;
        // The ids are not compared because they are derived from the JWT, so equal JWTs imply
        // equal ids.
        return serverUrl.equals(desc.serverUrl) && getJwt().equals(desc.jwt);
    }

    @Override
    public int hashCode() {
        // Combines the same two fields that equals compares, using the usual factor of 31, so
        // equal descriptors get equal hash codes.
        int result = serverUrl.hashCode();
        return result * 31 + getJwt().hashCode();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order must match the read order in the Parcel constructor.
        dest.writeString(serverUrl);
        dest.writeString(jwt);
    }
}
