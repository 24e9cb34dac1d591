/*
 * Stand-in for the XMPP server's message delivery, as seen from a simulated watch: where a watch
 * hands the packs it sends. The stand-in server implements it.
 */
package standin;

import java.util.Map;

public interface PackSink {
	/**
	 * Sends one pack (the children of the "zzdc"/"message-attribute" element) as a message from
	 * fromJid (a watch JID, possibly with a resource) to toJid (a user's bare JID or a room JID).
	 */
	void send(String fromJid, String toJid, Map<String, String> pack);
}
