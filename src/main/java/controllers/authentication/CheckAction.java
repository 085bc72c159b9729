/*
 * Guards each wrapped call against server-side faults. It first runs a database connection check,
 * then answers 500 with a JSON CaptureError if the JVM is not 64-bit or the MongoDB status is not
 * CONNECTED. Otherwise it passes the context to the delegate. The JVM check comes first, so a
 * 32-bit server reports that error even when MongoDB is also down.
 */
package controllers.authentication;

import com.drarotro.common.MongoDBStatus;
import com.drarotro.common.SharedVariables;
import com.drarotro.common.utils.MongoUtil;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import models.request.CaptureError;
import models.request.ERROR_TYPE;

import play.libs.Json;
import play.mvc.Action;
import play.mvc.Http;
import play.mvc.Result;

/**
 * Intercept all webservice call and check if server side any problem exists
 */
public class CheckAction extends Action.Simple
{
    @Override
    public CompletionStage<Result> call(final Http.Context ctx)
    {
        MongoUtil.getAppMongoDatabase().checkDbConnection();
        if (!SharedVariables.getInstance().isJvm64())
        {
            return CompletableFuture.completedFuture(internalServerError(Json.toJson(new CaptureError("Server jvm is not a 64 model, please correct environment and restart server", ERROR_TYPE.JVM_NOT_64))));
        }

        if (SharedVariables.getInstance().getMongodbStatus() != MongoDBStatus.CONNECTED)
        {
            return CompletableFuture.completedFuture(internalServerError(Json.toJson(new CaptureError("Can't connect to MongoDB", ERROR_TYPE.MONGODB_CONNEXION_REFUSED))));
        }

        return this.delegate.call(ctx);
    }
}
