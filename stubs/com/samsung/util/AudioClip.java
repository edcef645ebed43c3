// Stand-in for Samsung's handset sound API (com.samsung.util.AudioClip), which no
// registry serves. It holds only what GEngine calls: it checks that the clip's
// resource is there and keeps the clip's playing state. It makes no sound.
package com.samsung.util;

import java.io.IOException;
import java.io.InputStream;

public class AudioClip {
	String resource;
	boolean playing = false;

	public AudioClip( int type, String resource ) throws IOException {
		InputStream in = AudioClip.class.getResourceAsStream( resource );
		if( in == null ) {
			throw new IOException( "no sound resource " + resource );
		}
		in.close();
		this.resource = resource;
	}

	public void play( int loop, int volume ) {
		playing = true;
	}

	public void stop() {
		playing = false;
	}
}
