// Stand-in for the Siemens phone's "resource:" connections: "resource:name" opens the file name
// of the running MIDlet's jar. MicroEmulator finds it as org.microemu.cldc.resource.Connection.
package org.microemu.cldc.resource;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.InputConnection;

import org.microemu.MIDletBridge;
import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, InputConnection {

    private String name;

    public javax.microedition.io.Connection open(String url) throws IOException {
        name = url.substring(url.indexOf(':') + 1);
        return this;
    }

    public InputStream openInputStream() throws IOException {
        InputStream in = MIDletBridge.getResourceAsStream(MIDletBridge.getCurrentMIDlet().getClass(), "/" + name);
        if (in == null) {
            throw new IOException("no resource " + name);
        }
        return in;
    }

    public DataInputStream openDataInputStream() throws IOException {
        return new DataInputStream(openInputStream());
    }

    public void close() {
    }
}
