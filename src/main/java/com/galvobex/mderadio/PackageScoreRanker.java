package com.galvobex.mderadio;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class PackageScoreRanker implements ListChangeListener
{
  private final Map entriesByPackage;
  final PackageInfoSource owner;

  private PackageScoreRanker(final PackageInfoSource source)
  {
    owner = source;

    entriesByPackage = new HashMap();
  }

  // access constructor used by the owning source
  PackageScoreRanker(final PackageInfoSource source, byte marker)
  {
    this(source);
  }

  @Override
  public final void onListsChanged(List resolveInfos, List activityTimes)
  {
    Map entries = entriesByPackage;
    // Weights restart at 0 on every change. If two entries share a package, the later one takes
    // the map slot.
    entries.clear();
    for (int i = 0; i < resolveInfos.size(); i++)
    {
      WeightedResolveInfo entry = (WeightedResolveInfo)resolveInfos.get(i);
      entry.weight = 0.0F;
      entries.put(entry.resolveInfo.activityInfo.packageName, entry);
    }
    // newer activity times weigh more, each older one by a factor of 0.95 less
    float factor = 1.0F;
    // Walks from the end, so the last time gets factor 1.0. factor shrinks only on a match: three
    // matches give 1.0, 0.95 and 0.9025.
    for (int j = -1 + activityTimes.size(); j >= 0; j--)
    {
      WeightedActivityTime activityTime = (WeightedActivityTime)activityTimes.get(j);
      WeightedResolveInfo match = (WeightedResolveInfo)entries.get(activityTime.component.getPackageName());
      if (match != null)
      {
        match.weight = (match.weight + factor * activityTime.weight);
        factor *= 0.95F;
      }
    }
    // Sorts by the entries' own ordering, so every weight must be final before this call.
    Collections.sort(resolveInfos);
  }
}
