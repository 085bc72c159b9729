/*
 * Builds JavaScript reverse routes for the WSDMS actions under "ws/dms/". Each def returns the
 * action name with JavaScript source that builds the URL from the prefix, the separator from
 * _defaultPrefix and a fixed path. Any arguments are appended as encoded segments bound with the
 * String binder, and the method and url are handed to _wA. The prefix is by-name and is read again
 * on each call, so a changed prefix affects only source produced afterwards.
 */
import play.api.routing.JavaScriptReverseRoute
import play.api.mvc.PathBindable

package controllers.javascript {

  /**
   * All routes share the "ws/dms/" stem. Only three take path arguments, and each is encoded
   * separately.
   */
  class ReverseWSDMS(_prefix: => String) {

    /**
     * Returns "" when the prefix ends in "/", else "/". For example, "/dms-app" and "/dms-app/"
     * both lead to "/dms-app/ws/dms/...".
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * GET at a fixed path with no parameters. saveType is the POST route on the same stem.
     */
    def getDMSTypes: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.WSDMS.getDMSTypes",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/dms/getDMSTypes"})
        }
      """
    )
  
    /**
     * Shares the "ws/dms/folder" stem with getDMSItems. POST without a segment creates a folder,
     * while GET with a segment lists items.
     */
    def createDMSFolder: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.WSDMS.createDMSFolder",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/dms/folder"})
        }
      """
    )
  
    /**
     * Two segments in order id, then documentType. Swapping the arguments swaps the segments
     * silently.
     */
    def getDMSMetadatas: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.WSDMS.getDMSMetadatas",
      """
        function(id0,documentType1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/dms/getDMSMetadatas/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("id", id0)) + "/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("documentType", documentType1))})
        }
      """
    )
  
    /**
     * pFolder is encoded as a whole, so a nested folder path such as "a/b" travels as "a%2Fb" in
     * one segment.
     */
    def getDMSItems: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.WSDMS.getDMSItems",
      """
        function(pFolder0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/dms/folder/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("pFolder", pFolder0))})
        }
      """
    )
  
    /**
     * GET at a fixed path; the segment is spelled "checkConnexion" and must match exactly.
     */
    def checkConnexion: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.WSDMS.checkConnexion",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/dms/checkConnexion"})
        }
      """
    )
  
    /**
     * Reads with GET. saveDMSConfig writes with POST at its own segment.
     */
    def getDMSConfig: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.WSDMS.getDMSConfig",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/dms/getDMSConfig"})
        }
      """
    )
  
    /**
     * The argument is bound under the name "idBuyer", not "buyerId" as in the accounts routes.
     * That name is what the unbind function receives, and the value is escaped into one segment.
     */
    def getDocuments: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.WSDMS.getDocuments",
      """
        function(idBuyer0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/dms/getDocuments/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("idBuyer", idBuyer0))})
        }
      """
    )
  
    /**
     * GET at a fixed path with no parameters.
     */
    def getDMSUsers: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.WSDMS.getDMSUsers",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/dms/getDMSUsers"})
        }
      """
    )
  
    /**
     * POST to a fixed path. The configuration is not carried in the URL, since the function takes
     * no arguments.
     */
    def saveDMSConfig: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.WSDMS.saveDMSConfig",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/dms/saveDMSConfig"})
        }
      """
    )
  
    /**
     * POST to a fixed path with no parameters, paired with getDMSTypes on the same stem.
     */
    def saveType: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.WSDMS.saveType",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/dms/saveType"})
        }
      """
    )
  
  }


}
