// Stand-in for the Siemens phone's com.siemens.mp.media.Manager: loads the named sound from the
// running MIDlet's jar (through the phone's "resource:" connection) and plays it through
// MicroEmulator's javax.microedition.media.
package com.siemens.mp.media;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.media.MediaException;

public class Manager {

    public static Player createPlayer(String name) throws IOException, MediaException {
        return new Player(javax.microedition.media.Manager.createPlayer(Connector.openInputStream("resource:" + name), "audio/midi"));
    }
}
