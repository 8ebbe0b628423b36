/*
 * Stand-in for the app's chat server (XMPP), a server that can't be had.
 *
 * Apache Vysper 0.7 embedded, for the domain chat.service.example on port 5222 (chat/Constant's
 * SERVER_NAME and SERVER_PORT), listening on the address that host name resolves to (pointed here
 * by -Djdk.net.hosts.file=<file>, as BackendServer does). Vysper does STARTTLS, SASL PLAIN (a wrong
 * login fails with a plain <not-authorized/>), resource binding, rosters, in-band registration
 * (XEP-0077), message relay and offline storage; OfflineMessages adds the offline-message fetch and
 * purge (XEP-0013) that chat/TCPSocket sends before its presence.
 *
 * TLS uses the key in target/chat.jks (password chatpass), which the build makes with keytool; the
 * app's JVM trusts it through -Djavax.net.ssl.trustStore=<that file>. Accounts and stored messages
 * live in memory: every start begins with none. Stopping tells the connected clients that the
 * server goes down (system-shutdown).
 *
 * Around Vysper: what clients send is handled in the order it came, and messages are relayed in
 * the order sent (Vysper spreads both over thread pools; see inOrder and OrderedRelay).
 */
package stubserver;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.apache.vysper.mina.XmppIoHandlerAdapter;
import org.apache.vysper.mina.codec.StanzaWriteInfo;
import org.apache.vysper.mina.codec.XMPPProtocolCodecFactory;
import org.apache.vysper.storage.StorageProviderRegistry;
import org.apache.vysper.storage.inmemory.MemoryStorageProviderRegistry;
import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.delivery.StanzaRelayBroker;
import org.apache.vysper.xmpp.delivery.inbound.DeliveringInternalInboundStanzaRelay;
import org.apache.vysper.xmpp.modules.extension.xep0077_inbandreg.InBandRegistrationModule;
import org.apache.vysper.xmpp.modules.extension.xep0160_offline_storage.MemoryOfflineStorageProvider;
import org.apache.vysper.xmpp.protocol.QueuedStanzaProcessor;
import org.apache.vysper.xmpp.protocol.StreamErrorCondition;
import org.apache.vysper.xmpp.protocol.StanzaProcessor;
import org.apache.vysper.xmpp.server.Endpoint;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.XMPPServer;
import org.apache.vysper.xmpp.server.response.ServerErrorResponses;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.state.resourcebinding.ResourceRegistry;

public final class ChatServer {

	static final String DOMAIN = "chat.service.example";
	static final int PORT = 5222;
	static final String KEYSTORE_PASSWORD = "chatpass";

	private ChatServer() {
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("chat stand-in listening on " + DOMAIN + ":" + PORT);
	}

	/** For tests: while true, the offline-message fetch (XEP-0013) is answered with an error. */
	public static volatile boolean offlineFetchFails;

	/** Starts the server with no accounts and no stored messages (and a working offline fetch). */
	public static BackendServer.Handle start() throws Exception {
		offlineFetchFails = false;
		MemoryStorageProviderRegistry storage = new MemoryStorageProviderRegistry();
		storage.add(new MemoryOfflineStorageProvider());
		final XMPPServer server = new XMPPServer(DOMAIN);
		server.setStorageProviderRegistry(storage);
		server.setTLSCertificateInfo(new ByteArrayInputStream(Files.readAllBytes(keystore())), KEYSTORE_PASSWORD);
		server.addEndpoint(new HostEndpoint());
		server.start();
		ServerRuntimeContext context = server.getServerRuntimeContext();
		final ExecutorService stanzas = inOrder(context.getStanzaProcessor());
		final OrderedRelay relay = new OrderedRelay(context.getServerEnitity(), context.getResourceRegistry(), storage);
		relay.setServerRuntimeContext(context);
		((StanzaRelayBroker) context.getStanzaRelay()).setInternalRelay(relay);
		server.addModule(new InBandRegistrationModule());
		server.addModule(new OfflineMessages());
		return new BackendServer.Handle() {
			@Override
			public void stop() {
				server.stop();
				relay.stop();
				stanzas.shutdownNow();
			}

			@Override
			public int port() {
				return PORT;
			}
		};
	}

	private static Path keystore() {
		for (Path dir = Paths.get("").toAbsolutePath(); dir != null; dir = dir.getParent()) {
			Path p = dir.resolve("target/chat.jks");
			if (Files.isRegularFile(p)) {
				return p;
			}
		}
		throw new IllegalStateException("target/chat.jks not found (the build makes it: mvn generate-test-resources)");
	}

	/**
	 * Vysper's QueuedStanzaProcessor works off what the clients send on a pool of ten threads, so
	 * one client's stanzas can be handled out of order or at once: two messages change places, or
	 * a stream restart is still being finished while the next stanza is answered (Vysper then
	 * writes that answer as if it opened a stream, and the client's stream breaks). Here they are
	 * handled one after the other, in the order they came.
	 */
	private static ExecutorService inOrder(StanzaProcessor processor) throws ReflectiveOperationException {
		Field executor = QueuedStanzaProcessor.class.getDeclaredField("executor");
		executor.setAccessible(true);
		ExecutorService one = Executors.newSingleThreadExecutor();
		((ExecutorService) executor.get(processor)).shutdown();
		executor.set(processor, one);
		return one;
	}

	/**
	 * Vysper's relay of stanzas to local users, on one thread, so that a sender's messages arrive
	 * in the order sent (Vysper's own relay hands them to a pool of ten threads).
	 */
	private static final class OrderedRelay extends DeliveringInternalInboundStanzaRelay {
		OrderedRelay(Entity server, ResourceRegistry resources, StorageProviderRegistry storage) {
			super(server, resources, storage);
			executor = Executors.newSingleThreadExecutor();
		}

		void stop() {
			executor.shutdownNow();
		}
	}

	/** Vysper's TCPEndpoint, bound to the address of DOMAIN instead of every address. */
	private static final class HostEndpoint implements Endpoint {
		private ServerRuntimeContext context;
		private NioSocketAcceptor acceptor;

		@Override
		public void setServerRuntimeContext(ServerRuntimeContext serverRuntimeContext) {
			this.context = serverRuntimeContext;
		}

		@Override
		public void start() throws IOException {
			acceptor = new NioSocketAcceptor();
			DefaultIoFilterChainBuilder chain = new DefaultIoFilterChainBuilder();
			chain.addLast("xmppCodec", new ProtocolCodecFilter(new XMPPProtocolCodecFactory()));
			acceptor.setFilterChainBuilder(chain);
			XmppIoHandlerAdapter adapter = new XmppIoHandlerAdapter();
			adapter.setServerRuntimeContext(context);
			acceptor.setHandler(adapter);
			acceptor.setReuseAddress(true);
			acceptor.bind(new InetSocketAddress(InetAddress.getByName(DOMAIN), PORT));
		}

		/** Tells each client that the server goes down (system-shutdown), as XMPP servers do, then stops. */
		@Override
		public void stop() {
			Stanza shutdown = ServerErrorResponses.getStreamError(StreamErrorCondition.SYSTEM_SHUTDOWN, null, null, null);
			for (IoSession session : acceptor.getManagedSessions().values()) {
				session.write(new StanzaWriteInfo(shutdown, false)).awaitUninterruptibly(2000);
				session.close(false).awaitUninterruptibly(2000);
			}
			acceptor.unbind();
			acceptor.dispose();
		}
	}
}
