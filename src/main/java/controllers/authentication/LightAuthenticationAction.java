/*
 * Authenticates like BasicAuthenticationAction but lets a caller omit the clientID header. A
 * missing or empty one is replaced by an ID that SharedVariables generates for the user in the
 * WEBSERVICE context. The request then goes through the same shared licence check. Unlike the
 * basic action, it does not call cleanClientRegistered.
 */
package controllers.authentication;

import com.google.inject.Inject;
import com.drarotro.common.OBContext;
import com.drarotro.common.SharedVariables;
import com.drarotro.easycapture.core.model.users.User;
import com.drarotro.easycapture.core.services.user.UserService;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import play.mvc.Action;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.With;

public class LightAuthenticationAction extends Action.Simple
{
    private static final String AUTHORIZATION = "authorization";

    private final UserService userService;

    @Inject
    public LightAuthenticationAction(final UserService pUserService)
    {
        this.userService = pUserService;
    }

    @With(CheckAction.class)
    @Override
    public CompletionStage<Result> call(final Http.Context ctx)
    {
        final Map<String, String> userInfos = BasicAuthenticationAction.getUserInformations(ctx);
        if (userInfos != null)
        {
            // The user is looked up before the client ID because getGeneratedID takes the user as
            // an argument.
            final User user = this.userService.checkUserAuthentication(userInfos.get(BasicAuthenticationAction.USERNAME), userInfos.get(BasicAuthenticationAction.PASSWORD));

            String clientID = ctx.request().header("clientID").orElse("");
            final String consoleID = ctx.request().header("consoleID").orElse("");
            if(clientID == null || clientID.isEmpty())
            {
                // A generated ID still has to pass decryptAndVerifyClientID in the shared check,
                // and if it comes back empty the request gets 400.
                clientID = SharedVariables.getInstance().getGeneratedID(user, OBContext.WEBSERVICE);
            }


            return BasicAuthenticationAction.checkLicenceAndUserInformation(ctx, clientID, consoleID, user, this.delegate);
        }
        return CompletableFuture.completedFuture(unauthorized());
    }
}
