// Stand-in for the Siemens phone's com.siemens.mp.media.Manager: loads the named sound from the
// running MIDlet's jar and plays it through MicroEmulator's javax.microedition.media.
package com.siemens.mp.media;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.MediaException;

import org.microemu.MIDletBridge;

public class Manager {

    public static Player createPlayer(String name) throws IOException, MediaException {
        InputStream in = MIDletBridge.getResourceAsStream(MIDletBridge.getCurrentMIDlet().getClass(), "/" + name);
        if (in == null) {
            throw new IOException("no sound " + name);
        }
        return new Player(javax.microedition.media.Manager.createPlayer(in, "audio/midi"));
    }
}
