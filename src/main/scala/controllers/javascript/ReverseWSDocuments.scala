/*
 * Builds Play JavaScriptReverseRoute values, one per WSDocuments action, whose JavaScript source
 * turns browser-side calls into URLs and HTTP methods for the ws document, invoice and general
 * endpoints. Each def writes the by-name _prefix and the separator from _defaultPrefix into a JS
 * string literal, then appends a fixed path in the JS. For each path parameter, the JS runs the
 * value through that type's PathBindable javascriptUnbind function and encodeURIComponent. Routes
 * with no parameters produce one fixed URL. The defs share no state beyond _prefix, which is read
 * again every time any route def is called.
 */
import play.api.routing.JavaScriptReverseRoute
import play.api.mvc.PathBindable

package controllers.javascript {

  /**
   * _prefix is a by-name parameter, so each route def evaluates it twice, once directly and once
   * inside _defaultPrefix, and any change to its source shows up in later calls.
   */
  class ReverseWSDocuments(_prefix: => String) {

    /**
     * Picks the separator between _prefix and the route path: "/app" yields "/", giving
     * "/app/ws/...", while "/" yields "", giving "/ws/..." instead of "//ws/...".
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * The first argument is the dotted name under which Play's reverse router exposes this
     * function. In the second, each """" run ends the Scala literal with a quote inside, so the JS
     * reads url:"<prefix><sep>" + "ws/doc/sendFilesInPriority", with the prefix fixed when this
     * def runs.
     */
    def sendDocumentInPriority: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.WSDocuments.sendDocumentInPriority",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/doc/sendFilesInPriority"})
        }
      """
    )
  
    /**
     * id0 goes first through the String binder's javascriptUnbind function with key "id", then
     * through encodeURIComponent, so an id "a/b" becomes the single segment a%2Fb in
     * ws/invoice/a%2Fb/delete. This route issues a GET.
     */
    def deleteInvoice: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.WSDocuments.deleteInvoice",
      """
        function(id0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/invoice/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("id", id0)) + "/delete"})
        }
      """
    )
  
    /**
     * Same ws/invoice/<id> base as deleteInvoice, ending in the file segment instead of delete.
     */
    def getSourceFile: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.WSDocuments.getSourceFile",
      """
        function(id0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/invoice/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("id", id0)) + "/file"})
        }
      """
    )
  
    def rotateDocumentPage: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.WSDocuments.rotateDocumentPage",
      """
        function() {
          return _wA({method:"PUT", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/doc/rotateDocumentPage"})
        }
      """
    )
  
    def getLimitPosition: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.WSDocuments.getLimitPosition",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/general/getLimitPosition"})
        }
      """
    )
  
    def merge: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.WSDocuments.merge",
      """
        function() {
          return _wA({method:"PUT", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/doc/merge"})
        }
      """
    )
  
    def reinterpretDocument: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.WSDocuments.reinterpretDocument",
      """
        function() {
          return _wA({method:"PUT", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/invoices/reinterpretDocument"})
        }
      """
    )
  
    def getDocIndexType: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.WSDocuments.getDocIndexType",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/general/getDocIndexType"})
        }
      """
    )
  
    /**
     * The four arguments fill four encoded segments in argument order: ("b1","inv","new","total
     * due") gives ws/invoices/searchOnAllDocument/b1/inv/new/total%20due.
     */
    def searchTextOnAllDocument: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.WSDocuments.searchTextOnAllDocument",
      """
        function(buyer0,documentType1,state2,text3) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/invoices/searchOnAllDocument/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("buyer", buyer0)) + "/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("documentType", documentType1)) + "/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("state", state2)) + "/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("text", text3))})
        }
      """
    )
  
    def split: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.WSDocuments.split",
      """
        function() {
          return _wA({method:"PUT", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/doc/split"})
        }
      """
    )
  
    def reinterpretOneDocument: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.WSDocuments.reinterpretOneDocument",
      """
        function() {
          return _wA({method:"PUT", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/invoices/reinterpretOneDocument"})
        }
      """
    )
  
    /**
     * page is unbound through PathBindable[Int], the only non-String binder in this class, while
     * id still goes through the String one.
     */
    def regenerateOCRPage: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.WSDocuments.regenerateOCRPage",
      """
        function(id0,page1) {
          return _wA({method:"PUT", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/doc/regenerateOCRPage/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("id", id0)) + "/" + encodeURIComponent((""" + implicitly[PathBindable[Int]].javascriptUnbind + """)("page", page1))})
        }
      """
    )
  
    /**
     * id, page and area each become one encoded segment around the literal gettextfromarea
     * segment. Here page uses the String binder, not the Int binder used by regenerateOCRPage.
     */
    def getTextOfAreaFromDocument: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.WSDocuments.getTextOfAreaFromDocument",
      """
        function(id0,page1,area2) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/invoice/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("id", id0)) + "/gettextfromarea/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("page", page1)) + "/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("area", area2))})
        }
      """
    )
  
    /**
     * Builds ws/invoice/<id>/image/png/<page>, with both values encoded separately.
     */
    def getPngOfDocument: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.WSDocuments.getPngOfDocument",
      """
        function(id0,page1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/invoice/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("id", id0)) + "/image/png/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("page", page1))})
        }
      """
    )
  
    /**
     * Shares the ws/invoice base but takes no id, and sends a PUT to the fixed search-text path.
     */
    def searchTextInDocument: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.WSDocuments.searchTextInDocument",
      """
        function() {
          return _wA({method:"PUT", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/invoice/search-text"})
        }
      """
    )
  
  }


}
