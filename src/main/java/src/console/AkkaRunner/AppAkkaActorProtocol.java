package src.console.AkkaRunner;

import akka.actor.Actor;

/**
 * Creation of the capture workers (AppAkkaActor) by their manager.
 */
public class AppAkkaActorProtocol {

    public interface Factory {
        Actor create(String key);
    }
}
