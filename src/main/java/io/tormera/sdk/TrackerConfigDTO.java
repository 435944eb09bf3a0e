/*
 * Holds an immutable tracker timeout and limit, filled by Gson from the JSON keys timeout and
 * limit, with equality, hashing and text built from both.
 */
package io.tormera.sdk;

import com.google.gson.annotations.SerializedName;

public final class TrackerConfigDTO {
    @SerializedName("limit")
    private final int limit;
    @SerializedName("timeout")
    private final long timeout;

    /**
     * The parameter order is timeout first, then limit, the reverse of the field declarations.
     */
    public TrackerConfigDTO(long timeout, int limit) {
        this.timeout = timeout;
        this.limit = limit;
    }

    public final int getLimit() {
        return this.limit;
    }

    public final long getTimeout() {
        return this.timeout;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TrackerConfigDTO)) {
            return false;
        }
        TrackerConfigDTO trackerConfigDTO = (TrackerConfigDTO) obj;
        return this.timeout == trackerConfigDTO.timeout && this.limit == trackerConfigDTO.limit;
    }

    public int hashCode() {
        // The hash is 31 times the timeout hash plus the limit hash, so it matches equals on both
        // fields.
        return (Long.hashCode(this.timeout) * 31) + Integer.hashCode(this.limit);
    }

    public String toString() {
        return StringBuilderUtil.newBuilder("TrackerConfigDTO(timeout=").append(this.timeout).append(", limit=").append(this.limit).append(')').toString();
    }
}
