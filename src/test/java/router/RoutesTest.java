/*
 * Checks the committed routes file from both ends: every reverse route, in its JavaScript and its
 * Java form, has to reach the action it is named for, and every documented route has to be reached
 * by one of them. The JavaScript routers emit code that the regexes take apart into an HTTP method
 * and a URL. The Java routers are called through reflection with placeholder arguments to get a
 * Call. assertRoutedTo finds the first documented route whose method and path match, requires that
 * route to invoke the named action, and records it in reached. A separate test shows that an
 * invalid id in the path is refused with 400 before any action runs.
 */
package router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import models.request.OBObjectID;

import org.junit.Test;

import play.api.routing.JavaScriptReverseRoute;
import play.mvc.Call;
import play.mvc.Http;
import play.mvc.Result;
import play.routing.Router.RouteDocumentation;
import play.test.Helpers;
import testutil.TestApp;

/**
 * Each committed reverse route gives a method and URL that the router sends to the action it names.
 */
public class RoutesTest {

    /**
     * Captures the method and the URL expression from each _wA({method:"…", url:…}) line that ends
     * a JavaScript reverse route.
     */
    private static final Pattern WA = Pattern.compile("_wA\\(\\{method:\"(\\w+)\", url:(.*)\\}\\)$", Pattern.MULTILINE);
    /**
     * Matches an encoded parameter such as encodeURIComponent(…("id", x)) and keeps its name, so
     * that it can be replaced by the literal "p_id".
     */
    private static final Pattern PARAM = Pattern.compile("encodeURIComponent\\(.*?\\(\"(\\w+)\", \\w+\\)\\)");
    /**
     * Once parameters are literals, joining the contents of every quoted string yields the URL.
     */
    private static final Pattern LITERAL = Pattern.compile("\"([^\"]*)\"");

    /**
     * The router's documentation lists each route with its method, path pattern and controller
     * invocation, in the order of the routes file.
     */
    private final List<RouteDocumentation> docs = TestApp.get().injector().instanceOf(play.api.routing.Router.class).asJava().documentation();
    /**
     * A set, so a route reached by several reverse routes is counted once against docs.
     */
    private final Set<RouteDocumentation> reached = new HashSet<>();

    @Test
    public void everyReverseRouteReachesItsAction() throws Exception {
        List<Object> jsRouters = new ArrayList<>();
        for (String name : new String[] {"WSAccounts", "WSCapture", "WSDMS", "WSDocuments", "WSInvoices", "WSThirdParts"}) {
            // The generated Reverse classes take a function that gives the route prefix, which
            // RoutesPrefix.byNamePrefix supplies.
            jsRouters.add(Class.forName("controllers.javascript.Reverse" + name).getConstructor(scala.Function0.class)
                    .newInstance(RoutesPrefix.byNamePrefix()));
        }
        jsRouters.add(controllers.ws.template.routes.javascript.WSTemplate);
        jsRouters.add(controllers.ws.template.routes.javascript.WSThirdPartTemplate);
        for (Object router : jsRouters) {
            for (Method m : router.getClass().getDeclaredMethods()) {
                if (m.getReturnType() == JavaScriptReverseRoute.class) {
                    JavaScriptReverseRoute route = (JavaScriptReverseRoute) m.invoke(router);
                    Matcher wa = WA.matcher(route.f());
                    int found = 0;
                    for (; wa.find(); found++) {
                        StringBuilder url = new StringBuilder();
                        Matcher literal = LITERAL.matcher(PARAM.matcher(wa.group(2)).replaceAll("\"p_$1\""));
                        while (literal.find()) {
                            url.append(literal.group(1));
                        }
                        assertRoutedTo(wa.group(1), url.toString(), route.name());
                    }
                    // Each JavaScript route has to yield at least one _wA call, or the parsing
                    // above has missed it.
                    assertTrue(route.name(), found > 0);
                }
            }
        }
        OBObjectID id = new OBObjectID().bind("id", "5c0e9d4b2f8f3a1b2c3d4e5f");
        for (Object router : new Object[] {controllers.ws.template.routes.WSTemplate, controllers.ws.template.routes.WSThirdPartTemplate}) {
            for (Method m : router.getClass().getDeclaredMethods()) {
                if (m.getReturnType() == play.api.mvc.Call.class) {
                    Object[] args = new Object[m.getParameterCount()];
                    for (int i = 0; i < args.length; i++) {
                        // OBObjectID parameters get a well-formed id, because a bad one is refused
                        // before routing, as the last test shows; any other parameter becomes
                        // "p0", "p1", and so on.
                        args[i] = m.getParameterTypes()[i] == OBObjectID.class ? id : "p" + i;
                    }
                    Call call = (Call) m.invoke(router, args);
                    // For example, controllers.ws.template.ReverseWSTemplate becomes
                    // controllers.ws.template.WSTemplate, to which the method name is appended.
                    String controller = router.getClass().getName().replace(".Reverse", ".");
                    assertRoutedTo(call.method(), call.url(), controller + "." + m.getName());
                }
            }
        }
        // Every one of the 116 documented routes has to appear in reached, so a route that no
        // reverse route produces fails the test.
        assertEquals(116, docs.size());
        assertEquals("a route that no reverse route reaches", docs.size(), reached.size());
    }

    /** Play takes the first route whose method and path match. */
    private void assertRoutedTo(final String pMethod, final String pUrl, final String pAction) {
        for (RouteDocumentation doc : docs) {
            // Quoting turns the path into a literal, and each $name<regex> is swapped for its
            // regex between \E and \Q, so for example /a/$id<[^/]+> matches /a/p_id.
            String regex = Pattern.quote(doc.getPathPattern()).replaceAll("\\$\\w+<([^>]+)>", "\\\\E$1\\\\Q");
            if (doc.getHttpMethod().equals(pMethod) && pUrl.matches(regex)) {
                // Comparing up to "(" keeps one action name from passing as a prefix of another.
                assertTrue(pMethod + " " + pUrl + " reaches " + doc.getControllerMethodInvocation() + ", not " + pAction,
                        doc.getControllerMethodInvocation().startsWith(pAction + "("));
                reached.add(doc);
                return;
            }
        }
        throw new AssertionError("no route for " + pMethod + " " + pUrl);
    }

    @Test
    public void aBadObjectIdIsRefusedBeforeTheAction() {
        // "not-an-id" is not a valid ObjectId, and the request is answered with 400 and "not a
        // valid id".
        Result result = Helpers.route(TestApp.get(), new Http.RequestBuilder().method("GET").uri("/ws/corporate/getThirdPart/not-an-id"));
        assertEquals(400, result.status());
        assertTrue(TestApp.body(result).contains("not a valid id"));
    }
}
