/*
 * Immutable value pairing a component name with a long time and a float weight. Its fields are
 * final, and its equality and hash are built from all three fields, so equal instances behave as
 * one key in hash-based collections. The String constructor parses a flattened component name and
 * then delegates to the main constructor.
 */
package com.mivorio.dev283381.app337041;

import android.content.ComponentName;

import java.math.BigDecimal;

public final class ActivityTimeWeight {

    public final ComponentName activity;
    public final long time;
    public final float weight;

    public ActivityTimeWeight(ComponentName activity, long time, float weight) {
        this.activity = activity;
        this.time = time;
        this.weight = weight;
    }

    public ActivityTimeWeight(String activityName, long time, float weight) {
        // unflattenFromString returns null for a string it cannot parse, so activity may be null;
        // equals and hashCode both handle that case.
        this(ComponentName.unflattenFromString(activityName), time, weight);
    }

    public final boolean equals(Object o) {
        if(this == o) return true;
        if(o == null) return false;

        if(getClass() != o.getClass()) {
            return false;
        } else {
            ActivityTimeWeight other = (ActivityTimeWeight)o;
            if(activity == null) {
                if(other.activity != null) return false;
            } else if(!activity.equals(other.activity)) {
                return false;
            }
            if(time != other.time) return false;
            // Floats are compared by bit pattern, so NaN equals NaN while 0.0f and -0.0f differ.
            // This keeps equals consistent with hashCode.
            if(Float.floatToIntBits(weight) != Float.floatToIntBits(other.weight)) return false;
            return true;
        }
    }

    public final int hashCode() {
        final int prime = 31;
        int hashCode = 1;
        hashCode = prime * hashCode + ((activity == null) ? 0 : activity.hashCode());
        // Folds the 64-bit time into 32 bits by XOR of its high and low halves; e.g. time
        // 0x100000001 gives 1 XOR 0x100000001, whose low 32 bits are 0.
        hashCode = prime * hashCode + (int) (time ^ (time >>> 32));
        hashCode = prime * hashCode + Float.floatToIntBits(weight);
        return hashCode;
    }

    public final String toString() {
        StringBuilder s = new StringBuilder();
        s.append("[");
        s.append("; activity:").append(activity);
        s.append("; time:").append(time);
        // BigDecimal prints the exact binary value of the float, e.g. 0.1f prints as
        // 0.100000001490116119384765625.
        s.append("; weight:").append(new BigDecimal(weight));
        s.append("]");
        return s.toString();
    }
}
