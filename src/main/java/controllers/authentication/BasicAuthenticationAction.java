/*
 * Authenticates web-service requests with HTTP Basic credentials and a licensed client ID before
 * letting them reach the wrapped action. call decodes the Authorization header through
 * getUserInformations and looks the user up with the UserService. It then hands the user, clientID
 * and consoleID to checkLicenceAndUserInformation, which either answers 400/401 or stores the user
 * and clientID in ctx.args and runs the delegate. LightAuthenticationAction also uses both static
 * helpers, so the two actions share their null and error contracts.
 */
package controllers.authentication;

import com.google.inject.Inject;
import com.drarotro.common.LicenceResult;
import com.drarotro.common.SharedVariables;
import com.drarotro.easycapture.core.model.users.User;
import com.drarotro.easycapture.core.services.user.UserService;

import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import play.Logger;
import play.mvc.Action;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.With;

public class BasicAuthenticationAction extends Action.Simple
{
    private static final String AUTHORIZATION = "authorization";

    /**
     * Keys of the map built by getUserInformations; callers read the credentials back only through
     * these.
     */
    public static final String USERNAME = "USERNAME";
    public static final String PASSWORD = "PASSWORD";

    private final UserService userService;

    @Inject
    public BasicAuthenticationAction(final UserService pUserService)
    {
        this.userService = pUserService;
    }

    @With(CheckAction.class)
    @Override
    public CompletionStage<Result> call(final Http.Context ctx)
    {
        // Null means the header is absent, malformed or not "user:password"; every such case
        // ends as a bare 401.
        final Map<String, String> userInfos = getUserInformations(ctx);
        if (userInfos != null)
        {
            final String consoleID = ctx.request().header("consoleID").orElse("");
            final String clientID = ctx.request().header("clientID").orElse("");
            SharedVariables.cleanClientRegistered();
            
            // The user found here may be null; the licence check turns that into 401 INVALID_USER,
            // unless an empty clientID has already produced a 400.
            final User user = this.userService.checkUserAuthentication(userInfos.get(BasicAuthenticationAction.USERNAME), userInfos.get(BasicAuthenticationAction.PASSWORD));

            return checkLicenceAndUserInformation(ctx, clientID, consoleID, user, this.delegate);
        }
        return CompletableFuture.completedFuture(unauthorized());
    }

    /**
     * Check if the info are OK
     * 
     * @param  ctx
     * @param  clientID
     * @param  consoleID
     * @param  user
     * @param  delegate
     * 
     * @return
     */
    public static CompletionStage<Result> checkLicenceAndUserInformation(final Http.Context ctx, final String clientID, final String consoleID, final User user, final Action<?> delegate)
    {
        // The clientID is checked before the user, so an absent clientID header, which orElse
        // turns into an empty string, gives 400 even with valid credentials.
        if(clientID == null || clientID.isEmpty())
        {
            return CompletableFuture.completedFuture(badRequest("Bad Id : " + clientID));
        }
        else
        {
            // Starts as INVALID_USER so that a null user and a client ID failing
            // decryptAndVerifyClientID both end as 401 INVALID_USER; increaseNbClient is called
            // only when both checks pass.
            LicenceResult result = LicenceResult.INVALID_USER;
            if(user != null && SharedVariables.getInstance().decryptAndVerifyClientID(clientID, user))
            {
                result = SharedVariables.getInstance().increaseNbClient(clientID, consoleID, user);
            }

            switch (result)
            {
                case INVALID_LICENCE:
                    return CompletableFuture.completedFuture(unauthorized("INVALID_LICENCE"));
                case NO_LICENCE:
                    return CompletableFuture.completedFuture(unauthorized("NO_LICENCE"));
                case TOO_MANY_CONNECTION:
                    return CompletableFuture.completedFuture(unauthorized("TOO_MANY_CONNECTION"));
                case INVALID_USER:
                    return CompletableFuture.completedFuture(unauthorized("INVALID_USER"));
                case OK:
                    // Downstream controllers read the authenticated user and client ID from
                    // ctx.args under these keys, which are set only on the OK path, just before
                    // the delegate runs.
                    ctx.args.put("user", user);
                    ctx.args.put("clientID", clientID);
                    return delegate.call(ctx);
            }

            // Reached only for a LicenceResult constant the switch does not list, which is
            // answered as an invalid licence.
            return CompletableFuture.completedFuture(unauthorized("INVALID_LICENCE"));
        }
    }

    /**
     * Decode user authentication info
     * 
     * @param  ctx
     * 
     * @return
     */
    public static Map<String, String> getUserInformations(final Http.Context ctx)
    {
        final String authHeader = ctx.request().header(BasicAuthenticationAction.AUTHORIZATION).orElse("");
        if (authHeader.isEmpty())
        {
            return null;
        }

        String[] credString;

        try
        {
            // Drops the first six characters, the length of the "Basic " scheme prefix, whatever
            // they are; for "Basic abc" this leaves "abc". A header shorter than six characters
            // throws here and is caught below, as is a bad Base64 body.
            final String auth = authHeader.substring(6);

            final byte[] decodedAuth = Base64.getDecoder().decode(auth);

            // The user name ends at the first ':'; the password, which may hold ':', is the rest.
            credString = new String(decodedAuth, "ISO-8859-1").split(":", 2);
        }
        catch (final Exception e)
        {
            // Each decoding failure is logged with its stack trace and becomes null, so the caller
            // cannot tell a bad header from an absent one.
            Logger.error("Can not decode user authentication string", e);
            return null;
        }

        // A header without ':' gives one part and returns null.
        if ((credString == null) || (credString.length != 2))
        {
            return null;
        }

        final String username = credString[0];
        final String password = credString[1];

        if ((username == null) || (password == null))
        {
            return null;
        }

        final Map<String, String> result = new HashMap<>();
        result.put(BasicAuthenticationAction.USERNAME, username);
        result.put(BasicAuthenticationAction.PASSWORD, password);

        return result;
    }
}
