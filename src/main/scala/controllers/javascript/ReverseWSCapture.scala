/*
 * Builds JavaScript reverse routes for the WSCapture actions. Each def returns the action name
 * with the source of a JavaScript function that takes no arguments and passes a method and URL to
 * _wA. No route here appends a path segment, so every URL is the prefix, the separator from
 * _defaultPrefix and a constant path. The by-name prefix is the only shared input and is re-read
 * on every call.
 */
import play.api.routing.JavaScriptReverseRoute

package controllers.javascript {

  /**
   * Paths are split between "ws/general/" and "ws/capture/"; neither is derived from the
   * controller name. Several segments also differ from their method names, so each must be kept
   * exactly as written.
   */
  class ReverseWSCapture(_prefix: => String) {

    /**
     * Prefix "/app" gives "/" and URLs like "/app/ws/general/canValidate". Prefix "/app/" gives
     * "", which yields the same URL. An empty prefix gives "/", so URLs begin "/ws/".
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * GET on the "ws/general/" stem. setForbiddenCharProcess writes the same setting with PUT at a
     * sibling segment.
     */
    def getForbiddenCharProcess: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.WSCapture.getForbiddenCharProcess",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/general/getForbiddenCharProcess"})
        }
      """
    )
  
    /**
     * Reads with GET. The matching write is setStandardOutput, which uses PUT at its own segment.
     */
    def getStandardOutput: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.WSCapture.getStandardOutput",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/general/getStandardOutput"})
        }
      """
    )
  
    /**
     * PUT to a fixed path. No value is carried in the URL, since the function takes no arguments.
     */
    def setStandardOutput: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.WSCapture.setStandardOutput",
      """
        function() {
          return _wA({method:"PUT", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/general/setStandardOutput"})
        }
      """
    )
  
    /**
     * The path is "exportDBStatus" with capital "DB". Path matching is case-sensitive, so
     * "exportDbStatus" would not reach it; the same holds for exportDb's "exportDB".
     */
    def getExportDbStatus: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.WSCapture.getExportDbStatus",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/capture/exportDBStatus"})
        }
      """
    )
  
    /**
     * Lives under "ws/general/", not "ws/capture/". The stem must be chosen per route, as written
     * here.
     */
    def getApplicationMode: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.WSCapture.getApplicationMode",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/general/getApplicationMode"})
        }
      """
    )
  
    /**
     * The path segment is "getLicencesInfos", with an extra "s" the method name lacks.
     */
    def getLicenceInfos: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.WSCapture.getLicenceInfos",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/general/getLicencesInfos"})
        }
      """
    )
  
    /**
     * POST on the capture stem, with the segment spelled "exportDB". getExportDbStatus reads the
     * matching status at "exportDBStatus".
     */
    def exportDb: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.WSCapture.exportDb",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/capture/exportDB"})
        }
      """
    )
  
    /**
     * On the general stem with a capital "ID" in the segment. The similarly named getObjectID sits
     * on the capture stem.
     */
    def getMachineID: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.WSCapture.getMachineID",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/general/getMachineID"})
        }
      """
    )
  
    /**
     * GET on "ws/capture/", unlike getMachineID, which is on "ws/general/".
     */
    def getObjectID: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.WSCapture.getObjectID",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/capture/getObjectID"})
        }
      """
    )
  
    /**
     * GET on the capture stem. removeSession acts on sessions through a separate POST path.
     */
    def getSessions: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.WSCapture.getSessions",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/capture/getSessions"})
        }
      """
    )
  
    /**
     * PUT on the general stem. Licence data is read through getLicenceInfos, whose path is spelled
     * "getLicencesInfos".
     */
    def editLicence: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.WSCapture.editLicence",
      """
        function() {
          return _wA({method:"PUT", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/general/editLicence"})
        }
      """
    )
  
    /**
     * GET at a fixed general path with no parameters.
     */
    def getOutputMethod: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.WSCapture.getOutputMethod",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/general/getOutputMethod"})
        }
      """
    )
  
    /**
     * DELETE with no identifying segment, so the path alone selects the action.
     */
    def unRegisterClient: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.WSCapture.unRegisterClient",
      """
        function() {
          return _wA({method:"DELETE", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/general/unRegisterClient"})
        }
      """
    )
  
    /**
     * The method name does not appear in the path. The URL is "ws/capture/getServerInformation".
     */
    def getInfoServer: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.WSCapture.getInfoServer",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/capture/getServerInformation"})
        }
      """
    )
  
    /**
     * Uses POST, not DELETE, and adds no session segment, so the URL does not name the session.
     */
    def removeSession: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.WSCapture.removeSession",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/capture/removeSession"})
        }
      """
    )
  
    /**
     * GET at a fixed general path. The function takes no arguments.
     */
    def canValidate: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.WSCapture.canValidate",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/general/canValidate"})
        }
      """
    )
  
    /**
     * PUT counterpart of getForbiddenCharProcess, at the same stem with "set" in place of "get".
     */
    def setForbiddenCharProcess: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.WSCapture.setForbiddenCharProcess",
      """
        function() {
          return _wA({method:"PUT", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/general/setForbiddenCharProcess"})
        }
      """
    )
  
  }


}
