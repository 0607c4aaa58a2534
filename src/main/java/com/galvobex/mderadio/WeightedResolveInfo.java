/*
 * Pairs a resolved activity with a float weight, so a list of them can be sorted heaviest first.
 * Equality and hashing look only at the weight.
 */
package com.galvobex.mderadio;

import android.content.pm.ResolveInfo;

import java.math.BigDecimal;

public final class WeightedResolveInfo implements Comparable {
    final PackageInfoSource owner;
    public final ResolveInfo resolveInfo;
    public float weight;

    public WeightedResolveInfo(PackageInfoSource packageInfoSource, ResolveInfo resolveInfo) {
        this.owner = packageInfoSource;
        this.resolveInfo = resolveInfo;
    }

    // Orders by descending weight
    @Override
    public final int compareTo(Object obj) {
        // Subtracts the raw bit patterns. For this 2.0 and other 1.0 it gives 0x3F800000 -
        // 0x40000000, a negative, so the heavier entry sorts first.
        return Float.floatToIntBits(((WeightedResolveInfo) obj).weight) - Float.floatToIntBits(this.weight);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        WeightedResolveInfo weightedResolveInfo = (WeightedResolveInfo) obj;
        return Float.floatToIntBits(this.weight) == Float.floatToIntBits(weightedResolveInfo.weight);
    }

    @Override
    public final int hashCode() {
        // The hash uses only the weight bits, matching equals, so entries with different
        // ResolveInfo but the same weight are equal.
        return Float.floatToIntBits(this.weight) + 31;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        sb.append("resolveInfo:").append(this.resolveInfo.toString());
        sb.append("; weight:").append(new BigDecimal(this.weight));
        sb.append("]");
        return sb.toString();
    }
}
