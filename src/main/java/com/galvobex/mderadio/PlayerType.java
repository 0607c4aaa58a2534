/*
 * One player type, each with a fixed int code.
 */
package com.galvobex.mderadio;

/**
 * How AudioService plays a track. The screens ask for code 3 in the PLAYER_TYPE extra, a stream
 * through MediaPlayer, and STATE_CHANGED broadcasts carry the code back.
 */
public enum PlayerType {
	STREAM(3);

	/**
	 * Kept apart from the ordinal: STREAM's ordinal is 0, its code 3.
	 */
	private final int code;

	PlayerType(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
