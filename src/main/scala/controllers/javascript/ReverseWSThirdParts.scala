/*
 * Builds Play JavaScriptReverseRoute values for the WSThirdParts actions under ws/corporate:
 * buyers, third parts, customized index zones and template sharing. Each def writes the by-name
 * _prefix and _defaultPrefix's separator into a JS string literal and appends fixed segments. For
 * each path parameter, it splices in that type's PathBindable javascriptUnbind function and wraps
 * the result in encodeURIComponent. getThirdPart alone binds an OBObjectID, which is why that
 * model is imported. Several routes share a URL and differ only in HTTP method, so the caller must
 * pick the function matching the intended action.
 */
import play.api.routing.JavaScriptReverseRoute
import play.api.mvc.PathBindable
import models.request.OBObjectID

package controllers.javascript {

  /**
   * _prefix is a by-name parameter, read again each time any route def below runs.
   */
  class ReverseWSThirdParts(_prefix: => String) {

    /**
     * Returns "" when _prefix ends with "/" and "/" otherwise: "/app" gives
     * "/app/ws/corporate/...", and "/" gives "/ws/corporate/...".
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * Sends a POST to ws/corporate/buyer with no path parameters, so the URL is fixed.
     */
    def editBuyerList: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.WSThirdParts.editBuyerList",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/corporate/buyer"})
        }
      """
    )
  
    /**
     * Five encoded segments follow getThirdPartAutocomplete/, in argument order. nbMax is unbound
     * with the String binder, like every other parameter here.
     */
    def getThirdPartAutocomplete: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.WSThirdParts.getThirdPartAutocomplete",
      """
        function(buyerId0,textToSearch1,nbMax2,searchMode3,docType4) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/corporate/getThirdPartAutocomplete/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("buyerId", buyerId0)) + "/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("textToSearch", textToSearch1)) + "/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("nbMax", nbMax2)) + "/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("searchMode", searchMode3)) + "/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("docType", docType4))})
        }
      """
    )
  
    /**
     * The fixed getThirdPartsByBuyer segment sits between the parameters: ("b1","20","2","inv")
     * gives ws/corporate/b1/20/2/getThirdPartsByBuyer/inv.
     */
    def getThirdPartByBuyer: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.WSThirdParts.getThirdPartByBuyer",
      """
        function(buyer0,limit1,page2,docType3) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/corporate/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("buyer", buyer0)) + "/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("limit", limit1)) + "/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("page", page2)) + "/getThirdPartsByBuyer/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("docType", docType3))})
        }
      """
    )
  
    /**
     * addThirdPart and addThirdParts are separate POST routes whose final segments differ only by
     * the trailing s.
     */
    def addThirdPart: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.WSThirdParts.addThirdPart",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/corporate/addThirdPart"})
        }
      """
    )
  
    /**
     * Uses the same ws/corporate/associatedTemplate URL as shareTemplates; this route sends DELETE
     * and that one POST.
     */
    def unshareTemplates: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.WSThirdParts.unshareTemplates",
      """
        function() {
          return _wA({method:"DELETE", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/corporate/associatedTemplate"})
        }
      """
    )
  
    /**
     * Builds ws/corporate/<id>/resetOneCustomizedIndexZone/<indexID>/<templateID>.
     * resetCustomizedIndexZone has the same shape without indexID.
     */
    def resetOneCustomizedIndexZone: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.WSThirdParts.resetOneCustomizedIndexZone",
      """
        function(id0,indexID1,templateID2) {
          return _wA({method:"PUT", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/corporate/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("id", id0)) + "/resetOneCustomizedIndexZone/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("indexID", indexID1)) + "/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("templateID", templateID2))})
        }
      """
    )
  
    /**
     * thirdPartID0 goes through PathBindable[OBObjectID]'s javascriptUnbind, so compiling this
     * needs an implicit binder for OBObjectID visible here. The JS emitted for that step is
     * whatever that binder defines.
     */
    def getThirdPart: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.WSThirdParts.getThirdPart",
      """
        function(thirdPartID0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/corporate/getThirdPart/" + encodeURIComponent((""" + implicitly[PathBindable[OBObjectID]].javascriptUnbind + """)("thirdPartID", thirdPartID0))})
        }
      """
    )
  
    /**
     * deleteBuyer and deleteThirdPart both send a PUT to ws/corporate/<value>/...; only the final
     * segment differs, delete versus deleteThirdPart.
     */
    def deleteBuyer: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.WSThirdParts.deleteBuyer",
      """
        function(id0) {
          return _wA({method:"PUT", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/corporate/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("id", id0)) + "/delete"})
        }
      """
    )
  
    /**
     * Passes the template id as one encoded segment after checkifShared/.
     */
    def checkifShared: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.WSThirdParts.checkifShared",
      """
        function(idTemplate0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/corporate/checkifShared/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("idTemplate", idTemplate0))})
        }
      """
    )
  
    /**
     * Its path segment is the lowercase getbuyers, distinct from getAllBuyers and from
     * getbuyer/<id> in getBuyer.
     */
    def getBuyers: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.WSThirdParts.getBuyers",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/corporate/getbuyers"})
        }
      """
    )
  
    /**
     * Appends the encoded id after getbuyer/, singular, unlike the parameterless getbuyers route.
     */
    def getBuyer: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.WSThirdParts.getBuyer",
      """
        function(id0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/corporate/getbuyer/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("id", id0))})
        }
      """
    )
  
    /**
     * Fixed URL with a POST. Any data for it has to come from the request the caller builds, since
     * this function takes no arguments.
     */
    def addThirdParts: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.WSThirdParts.addThirdParts",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/corporate/addThirdParts"})
        }
      """
    )
  
    /**
     * Builds ws/corporate/<id>/resetCustomizedIndexZone/<templateID> with a PUT, one segment
     * shorter than resetOneCustomizedIndexZone.
     */
    def resetCustomizedIndexZone: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.WSThirdParts.resetCustomizedIndexZone",
      """
        function(id0,templateID1) {
          return _wA({method:"PUT", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/corporate/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("id", id0)) + "/resetCustomizedIndexZone/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("templateID", templateID1))})
        }
      """
    )
  
    /**
     * POST to the associatedTemplate path that unshareTemplates hits with DELETE.
     */
    def shareTemplates: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.WSThirdParts.shareTemplates",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/corporate/associatedTemplate"})
        }
      """
    )
  
    /**
     * The argument is named ThirdPart0 and unbound with key "ThirdPart", capitalized unlike the
     * other keys here. Its encoded value precedes the fixed deleteThirdPart segment.
     */
    def deleteThirdPart: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.WSThirdParts.deleteThirdPart",
      """
        function(ThirdPart0) {
          return _wA({method:"PUT", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/corporate/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("ThirdPart", ThirdPart0)) + "/deleteThirdPart"})
        }
      """
    )
  
    /**
     * Although named as a getter, this route sends a POST to ws/corporate/sharedTemplate, a
     * different path from associatedTemplate.
     */
    def getSharedTemplate: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.WSThirdParts.getSharedTemplate",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/corporate/sharedTemplate"})
        }
      """
    )
  
    /**
     * GET to the fixed path ws/corporate/getAllBuyers, separate from the lowercase getbuyers route
     * used by getBuyers.
     */
    def getAllBuyers: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.WSThirdParts.getAllBuyers",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/corporate/getAllBuyers"})
        }
      """
    )
  
  }


}
