/*
 * Constants only; the jobs holding them decide how they move between states.
 */
package com.galvobex.mderadio;

/**
 * The life of a PlaylistFile or PlaylistBuilder job. CANCELLED may be set from another thread.
 */
public enum TaskState {
	PENDING, RUNNING, FINISHED, FAILED, CANCELLED
}
