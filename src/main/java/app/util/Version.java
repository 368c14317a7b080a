/*
 * Dotted numeric version that orders part by part as integers, treats missing parts as zero, and
 * keeps equals and hashCode consistent with that ordering.
 */
package app.util;

public class Version implements Comparable<Version> {

    private String version;

    public Version(String version) {
        if (version == null) {
            throw new IllegalArgumentException("Version can not be null");
        }
        // Accepts only digits separated by single dots, such as 1.10.2; empty parts, letters or a
        // trailing dot are rejected.
        if (!version.matches("[0-9]+(\\.[0-9]+)*")) {
            throw new IllegalArgumentException("Invalid version format: [" + version + "]");
        }
        this.version = version;
    }

    @Override
    public int compareTo(Version that) {
        // A null version ranks below every version.
        if (that == null) {
            return 1;
        }

        String[] thisParts = this.getVersion().split("\\.");
        String[] thatParts = that.getVersion().split("\\.");

        // The shorter version is padded with zeros. 1.2 against 1.2.0 compares equal, and 1.10
        // against 1.9 returns 1 because 10 exceeds 9 numerically.
        int length = Math.max(thisParts.length, thatParts.length);

        for (int i = 0; i < length; i++) {
            int thisPart = i < thisParts.length ? Integer.parseInt(thisParts[i]) : 0;
            int thatPart = i < thatParts.length ? Integer.parseInt(thatParts[i]) : 0;

            if (thisPart < thatPart) {
                return -1;
            }
            if (thisPart > thatPart) {
                return 1;
            }
        }
        return 0;
    }

    public final String getVersion() {
        return version;
    }

    @Override
    public boolean equals(Object that) {
        if (this == that) {
            return true;
        }
        if (that == null) {
            return false;
        }
        if (this.getClass() != that.getClass()) {
            return false;
        }
        // Uses compareTo rather than the raw text, so 1.0 equals 1.0.0.
        return this.compareTo((Version) that) == 0;
    }

    @Override
    public int hashCode() {
        // Trailing zero parts are left out, so versions that equals() matches hash alike.
        String[] parts = version.split("\\.");
        int last = parts.length;
        // At least one part is kept. 1.2.0 hashes over 1 and 2 to 31*1+2 = 33, the same as 1.2,
        // and 0.0 hashes to 0.
        while (last > 1 && Integer.parseInt(parts[last - 1]) == 0) {
            last--;
        }
        int hash = 0;
        for (int i = 0; i < last; i++) {
            hash = 31 * hash + Integer.parseInt(parts[i]);
        }
        return hash;
    }

    @Override
    public String toString() {
        return "Version{version='" + version + "\'}";
    }
}
