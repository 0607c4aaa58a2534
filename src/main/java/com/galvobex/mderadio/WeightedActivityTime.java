/*
 * Holds an activity component, a time and a float weight in final fields, with equals, hashCode
 * and toString over all three. The string constructor parses a flattened component with
 * ComponentName.unflattenFromString, which yields null for text without a slash, so component may
 * be null. equals and hashCode treat a null component as a value of its own.
 */
package com.galvobex.mderadio;

import android.content.ComponentName;

import java.math.BigDecimal;

public final class WeightedActivityTime
{

    public WeightedActivityTime(ComponentName component, long time, float weight)
    {
        this.component = component;
        this.time = time;
        this.weight = weight;
    }

    public WeightedActivityTime(String flattenedComponent, long time, float weight)
    {
        this(ComponentName.unflattenFromString(flattenedComponent), time, weight);
    }

    @Override
    public final boolean equals(Object obj)
    {
        boolean equal = true;
        if(this != obj)
        {
            if(obj == null)
            {
                equal = false;
            } else
            if(getClass() != obj.getClass())
            {
                equal = false;
            } else
            {
                WeightedActivityTime weightedactivitytime = (WeightedActivityTime)obj;
                if(component == null)
                {
                    if(weightedactivitytime.component != null)
                        return false;
                } else
                if(!component.equals(weightedactivitytime.component))
                    return false;
                // Weights compare by bit pattern, so NaN equals NaN but 0.0f and -0.0f differ,
                // consistent with hashCode.
                if(time != weightedactivitytime.time)
                    equal = false;
                else
                if(Float.floatToIntBits(weight) != Float.floatToIntBits(weightedactivitytime.weight))
                    equal = false;
            }
        }
        return equal;
    }

    @Override
    public final int hashCode()
    {
        ComponentName componentname = component;
        int componentHash = 0;
        if(componentname != null)
            componentHash = component.hashCode();
        // The time is folded by XORing its high 32 bits into the low ones. For example, a null
        // component, time 5 and weight 0 give 31*(31*31+5)+0 = 29946.
        return 31 * (31 * (componentHash + 31) + (int)(time ^ time >>> 32)) + Float.floatToIntBits(weight);
    }

    @Override
    public final String toString()
    {
        StringBuilder stringbuilder;
        stringbuilder = (new StringBuilder()).append("[");
        stringbuilder.append("; activity:").append(component);
        stringbuilder.append("; time:").append(time);
        // new BigDecimal(weight) prints the exact binary value, so 0.1f appears as
        // 0.100000001490116119384765625; the output looks like [; activity:null; time:5;
        // weight:0].
        stringbuilder.append("; weight:").append(new BigDecimal(weight));
        return stringbuilder.append("]").toString();
    }

    public final ComponentName component;
    public final long time;
    public final float weight;
}
