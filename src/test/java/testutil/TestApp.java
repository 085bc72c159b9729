package testutil;

import com.drarotro.easycapture.core.dao.user.UserDAO;
import com.drarotro.easycapture.core.model.users.User;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.net.InetSocketAddress;
import java.util.function.Supplier;

import play.Application;
import play.Mode;
import play.core.j.JavaContextComponents;
import play.inject.guice.GuiceApplicationBuilder;
import play.mvc.Http;
import play.mvc.Result;
import play.test.Helpers;

/**
 * One capture application for the whole test run, on an in-process MongoDB replacement bound to a free port.
 */
public final class TestApp {

    private static Application app;

    private TestApp() {
    }

    public static synchronized Application get() {
        if (app == null) {
            MongoServer mongo = new MongoServer(new MemoryBackend());
            InetSocketAddress address = mongo.bind();
            app = new GuiceApplicationBuilder().in(Mode.TEST)
                    .configure("tools.data.mongodb.url", address.getHostString())
                    .configure("tools.data.mongodb.port", address.getPort()).build();
            Helpers.start(app);
        }
        return app;
    }

    public static <T> T inject(final Class<T> pType) {
        return get().injector().instanceOf(pType);
    }

    /** A default user seeded at the first start (admin has every right). */
    public static User user(final String pLogin) {
        return inject(UserDAO.class).getUserByLogin(pLogin);
    }

    /**
     * Runs an action as the authentication action leaves it on OK: the context holds "user" and "clientID".
     * Nothing here passes the licence check itself.
     */
    public static Result call(final Http.RequestBuilder pRequest, final User pUser, final Supplier<Result> pAction) {
        Http.Context ctx = new Http.Context(pRequest, inject(JavaContextComponents.class));
        ctx.args.put("user", pUser);
        ctx.args.put("clientID", "test-client");
        Http.Context.current.set(ctx);
        try {
            return pAction.get();
        } finally {
            Http.Context.current.remove();
        }
    }

    public static String body(final Result pResult) {
        return Helpers.contentAsString(pResult, inject(akka.stream.Materializer.class));
    }
}
