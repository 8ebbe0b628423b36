/*
 * Part of the stand-in for the app's chat server (see ChatServer), a server that can't be had.
 *
 * Flexible offline message retrieval (XEP-0013, http://jabber.org/protocol/offline), the part that
 * Vysper 0.7 lacks: <fetch/> sends the user's stored messages, each marked with an
 * <offline><item node=".."/></offline> child, removes them from storage and answers result;
 * <purge/> removes them and answers result. Both are answered whether the IQ is of type get (as
 * Smack 4.0.7 sends them) or set (as the XEP has them). Stored presences stay for Vysper to send at
 * the initial presence.
 */
package stubserver;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.vysper.xml.fragment.XMLElement;
import org.apache.vysper.xmpp.modules.DefaultModule;
import org.apache.vysper.xmpp.modules.core.base.handler.DefaultIQHandler;
import org.apache.vysper.xmpp.modules.extension.xep0160_offline_storage.OfflineStorageProvider;
import org.apache.vysper.xmpp.protocol.HandlerDictionary;
import org.apache.vysper.xmpp.protocol.NamespaceHandlerDictionary;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.SessionContext;
import org.apache.vysper.xmpp.stanza.IQStanza;
import org.apache.vysper.xmpp.stanza.IQStanzaType;
import org.apache.vysper.xmpp.stanza.MessageStanza;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;

final class OfflineMessages extends DefaultModule {

	static final String NAMESPACE = "http://jabber.org/protocol/offline";

	@Override
	public String getName() {
		return "XEP-0013 Flexible Offline Message Retrieval (fetch and purge)";
	}

	@Override
	public String getVersion() {
		return "1.2";
	}

	@Override
	protected void addHandlerDictionaries(List<HandlerDictionary> dictionary) {
		dictionary.add(new NamespaceHandlerDictionary(NAMESPACE, new Handler()));
	}

	private static final class Handler extends DefaultIQHandler {
		private final AtomicLong nodes = new AtomicLong();

		@Override
		protected boolean verifyNamespace(Stanza stanza) {
			return verifyInnerNamespace(stanza, NAMESPACE);
		}

		@Override
		protected Stanza handleGet(IQStanza stanza, ServerRuntimeContext context, SessionContext session) {
			return answer(stanza, context, session);
		}

		@Override
		protected Stanza handleSet(IQStanza stanza, ServerRuntimeContext context, SessionContext session) {
			return answer(stanza, context, session);
		}

		private Stanza answer(IQStanza stanza, ServerRuntimeContext context, SessionContext session) {
			XMLElement offline = stanza.getFirstInnerElement();
			// A fetch that is to fail is answered as an unknown request (DefaultIQHandler's error).
			boolean fetch = !ChatServer.offlineFetchFails && !offline.getInnerElementsNamed("fetch").isEmpty();
			boolean purge = !offline.getInnerElementsNamed("purge").isEmpty();
			// XEP-0013 also defines viewing and removing single messages by node (item action view
			// or remove); such requests get DefaultIQHandler's error here instead.
			if (!fetch && !purge) {
				return stanza.getIQType() == IQStanzaType.GET ? super.handleGet(stanza, context, session)
						: super.handleSet(stanza, context, session);
			}
			OfflineStorageProvider storage = (OfflineStorageProvider) context
					.getStorageProvider(OfflineStorageProvider.class);
			String user = session.getInitiatingEntity().getBareJID().getFullQualifiedName();
			for (Stanza stored : storage.getStanzasForBareJID(user)) {
				if (!MessageStanza.isOfType(stored)) {
					storage.receive(stored);
				} else if (fetch) {
					session.getResponseWriter().write(StanzaBuilder.createClone(stored, true, null)
							.startInnerElement("offline", NAMESPACE)
							.startInnerElement("item", NAMESPACE)
							.addAttribute("node", String.valueOf(nodes.incrementAndGet()))
							.endInnerElement().endInnerElement().build());
				}
			}
			return StanzaBuilder.createIQStanza(null, stanza.getFrom(), IQStanzaType.RESULT, stanza.getID()).build();
		}
	}
}
