package com.Drarorex.DJPONGPONGREMIXTERBAIK;

/** How the screens' tracks are played: streamed by the AudioService. */
public enum PlayerType {
	STREAM
}
