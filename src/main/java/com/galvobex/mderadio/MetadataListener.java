/*
 * Callback that a live stream's metadata lookup reports its result to.
 */
package com.galvobex.mderadio;

/**
 * Receives a live stream's metadata on the main thread; StreamMetadata.empty() when the stream
 * doesn't answer.
 */
interface MetadataListener {
	void onMetadata(StreamMetadata metadata);
}
