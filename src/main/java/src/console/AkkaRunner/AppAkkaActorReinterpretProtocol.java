package src.console.AkkaRunner;

import akka.actor.Actor;

/**
 * Creation of the reinterpretation workers (AppAkkaActorReinterpret) by their manager.
 */
public class AppAkkaActorReinterpretProtocol {

    public interface Factory {
        Actor create(String key);
    }
}
