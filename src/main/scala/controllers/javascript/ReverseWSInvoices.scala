/*
 * Builds Play JavaScriptReverseRoute values for the WSInvoices actions: listing and counting
 * filtered documents, fetching, validating, template zones and locking. Each def writes the
 * by-name _prefix and _defaultPrefix's separator into a JS string, adds fixed segments, and passes
 * each parameter through its PathBindable javascriptUnbind function and encodeURIComponent.
 * lockDocument chooses its URL in the browser by comparing a string argument, rather than from
 * path parameters. Each def rebuilds its source on every call.
 */
import play.api.routing.JavaScriptReverseRoute
import play.api.mvc.{ PathBindable, JavascriptLiteral }

package controllers.javascript {

  /**
   * _prefix is a by-name parameter, so every access evaluates it again.
   */
  class ReverseWSInvoices(_prefix: => String) {

    /**
     * Returns "" when _prefix already ends with "/" and "/" otherwise, so the join before ws/
     * never doubles or drops the slash.
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * The JS function takes limit before page, but the URL puts page first: (20, 3, "b1", "inv",
     * "new") gives ws/invoices/3/20/b1/inv/new.
     */
    def listFiltredDocuments: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.WSInvoices.listFiltredDocuments",
      """
        function(limit0,page1,buyer2,documentType3,state4) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/invoices/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("page", page1)) + "/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("limit", limit0)) + "/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("buyer", buyer2)) + "/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("documentType", documentType3)) + "/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("state", state4))})
        }
      """
    )
  
    /**
     * Uses the same buyer, documentType and state filters as listFiltredDocuments, in the same
     * order but without paging, under ws/invoices/count/.
     */
    def countFiltredDocuments: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.WSInvoices.countFiltredDocuments",
      """
        function(buyer0,documentType1,state2) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/invoices/count/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("buyer", buyer0)) + "/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("documentType", documentType1)) + "/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("state", state2))})
        }
      """
    )
  
    /**
     * Fetches a single document by sending a PUT to ws/invoice/<id>.
     */
    def getDocument: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.WSInvoices.getDocument",
      """
        function(id0) {
          return _wA({method:"PUT", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/invoice/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("id", id0))})
        }
      """
    )
  
    /**
     * Same ws/invoice/<id> base as getDocument, with a trailing valide segment and a POST.
     */
    def valide: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.WSInvoices.valide",
      """
        function(id0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/invoice/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("id", id0)) + "/valide"})
        }
      """
    )
  
    /**
     * The six arguments map to six encoded segments after ws/invoice/template/, in argument order,
     * so thirdPart comes first and pTemplateID last.
     */
    def validateZone: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.WSInvoices.validateZone",
      """
        function(thirdPart0,index1,area2,searchZone3,typeZone4,pTemplateID5) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/invoice/template/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("thirdPart", thirdPart0)) + "/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("index", index1)) + "/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("area", area2)) + "/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("searchZone", searchZone3)) + "/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("typeZone", typeZone4)) + "/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("pTemplateID", pTemplateID5))})
        }
      """
    )
  
    /**
     * The JS compares action0 with ==, against JS literals that JavascriptLiteral[String] renders
     * from "LOCK" and "UNLOCK". LOCK sends a PUT to ws/invoices/lock and UNLOCK a PUT to
     * ws/invoices/unlock. Any other value, including lowercase "lock", matches neither branch, and
     * the function returns undefined without building a request.
     */
    def lockDocument: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.WSInvoices.lockDocument",
      """
        function(action0) {
        
          if (action0 == """ + implicitly[JavascriptLiteral[String]].to("LOCK") + """) {
            return _wA({method:"PUT", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/invoices/lock"})
          }
        
          if (action0 == """ + implicitly[JavascriptLiteral[String]].to("UNLOCK") + """) {
            return _wA({method:"PUT", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/invoices/unlock"})
          }
        
        }
      """
    )
  
  }


}
