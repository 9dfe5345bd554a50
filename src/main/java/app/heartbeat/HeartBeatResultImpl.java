/*
 * Immutable value pairing a user agent with its list of used dates; both must be non-null or the
 * constructor throws NullPointerException. Equality accepts any HeartBeatResult whose two fields
 * are equal, and the hash combines the same two fields.
 */
package app.heartbeat;

import java.util.List;

final class HeartBeatResultImpl extends HeartBeatResult {

    private final String userAgent;
    private final List usedDates;

    HeartBeatResultImpl(String userAgent, List usedDates) {
        if (userAgent == null) {
            throw new NullPointerException("Null userAgent");
        }
        this.userAgent = userAgent;
        if (usedDates == null) {
            throw new NullPointerException("Null usedDates");
        }
        this.usedDates = usedDates;
    }

    @Override
    public String getUserAgent() {
        return this.userAgent;
    }

    @Override
    public List getUsedDates() {
        return this.usedDates;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // Compares through the getters, so any HeartBeatResult subclass with equal fields counts
        // as equal.
        if (obj instanceof HeartBeatResult) {
            return this.userAgent.equals(((HeartBeatResult) obj).getUserAgent()) && this.usedDates.equals(((HeartBeatResult) obj).getUsedDates());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Mixes the agent hash by XOR with 1000003 and multiplication by 1000003, then XORs in the
        // dates hash; it uses both fields that equals compares.
        return ((this.userAgent.hashCode() ^ 1000003) * 1000003) ^ this.usedDates.hashCode();
    }

    @Override
    public String toString() {
        return "HeartBeatResult{userAgent=" + this.userAgent + ", usedDates=" + this.usedDates + "}";
    }
}
