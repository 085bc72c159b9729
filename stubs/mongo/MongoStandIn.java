/*
 * Stand-in for the MongoDB server, which is not served here: an in-memory server
 * (de.bwaldvogel:mongo-java-server, memory backend) that speaks the MongoDB wire protocol.
 * Data lives as long as the process. Usage: MongoStandIn [host] [port] (default 127.0.0.1 27017).
 */
package mongo;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public final class MongoStandIn {

    private MongoStandIn() {
    }

    public static void main(final String[] args) throws InterruptedException {
        String host = args.length > 0 ? args[0] : "127.0.0.1";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 27017;
        MongoServer server = new MongoServer(new MemoryBackend());
        try {
            server.bind(host, port);
        } catch (RuntimeException e) {
            server.shutdownNow();
            throw e;
        }
        System.out.println("MongoDB stand-in listening on " + host + ":" + port);
        Runtime.getRuntime().addShutdownHook(new Thread(server::shutdownNow));
        Thread.currentThread().join();
    }
}
