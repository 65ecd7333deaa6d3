// Stand-in for the Siemens phone's com.siemens.mp.media.Player: hands each call on to a
// javax.microedition.media.Player of MicroEmulator.
package com.siemens.mp.media;

import javax.microedition.media.MediaException;

public class Player {

    private final javax.microedition.media.Player player;

    Player(javax.microedition.media.Player player) {
        this.player = player;
    }

    public void realize() throws MediaException {
        player.realize();
    }

    public void start() throws MediaException {
        player.start();
    }

    public void stop() throws MediaException {
        player.stop();
    }

    public void addPlayerListener(final PlayerListener listener) {
        player.addPlayerListener(new javax.microedition.media.PlayerListener() {
            public void playerUpdate(javax.microedition.media.Player source, String event, Object data) {
                listener.playerUpdate(Player.this, event, data);
            }
        });
    }
}
