package com.galvobex.mderadio;

/**
 * The list of share targets (the activities that take a share, with the history of choices) that
 * WeightedResolveInfo entries come from and PackageScoreRanker ranks. The screens share through
 * ActionBarSherlock's ShareActionProvider, which keeps and ranks its own list, so nothing in the
 * app builds one.
 */
final class PackageInfoSource {
}
