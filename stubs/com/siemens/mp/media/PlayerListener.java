// Stand-in for the Siemens phone's com.siemens.mp.media.PlayerListener: told of a player's events.
package com.siemens.mp.media;

public interface PlayerListener {

    void playerUpdate(Player player, String event, Object data);
}
