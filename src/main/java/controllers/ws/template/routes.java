/*
 * Holds static reverse-routing handles for the two template controllers. The Java handles build
 * call targets, and the nested javascript class holds the JavaScript reverse routers, each built
 * with the by-name route prefix.
 */
package controllers.ws.template;

import router.RoutesPrefix;

public class routes {
  
  public static final controllers.ws.template.ReverseWSTemplate WSTemplate = new controllers.ws.template.ReverseWSTemplate(RoutesPrefix.byNamePrefix());

  public static final controllers.ws.template.ReverseWSThirdPartTemplate WSThirdPartTemplate = new controllers.ws.template.ReverseWSThirdPartTemplate(RoutesPrefix.byNamePrefix());

  public static class javascript {
    
    public static final controllers.ws.template.javascript.ReverseWSTemplate WSTemplate = new controllers.ws.template.javascript.ReverseWSTemplate(RoutesPrefix.byNamePrefix());

    public static final controllers.ws.template.javascript.ReverseWSThirdPartTemplate WSThirdPartTemplate = new controllers.ws.template.javascript.ReverseWSThirdPartTemplate(RoutesPrefix.byNamePrefix());

  }

}
