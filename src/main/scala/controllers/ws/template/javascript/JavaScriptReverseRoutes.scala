// @GENERATOR:play-routes-compiler

import play.api.routing.JavaScriptReverseRoute
import play.api.mvc.{ PathBindable }
import play.core.routing.{ ReverseRouteContext }


package controllers.ws.template.javascript {
  import ReverseRouteContext.empty

  /**
   * Each member pairs an action's dotted name with JavaScript function source in a
   * JavaScriptReverseRoute. The prefix is by-name, so it is read again each time a member is
   * evaluated, and its current value is written into the source text.
   */
  class ReverseWSTemplate(_prefix: => String) {

    /**
     * Uses the same separator rule as the Call-building routes: "" after a trailing slash,
     * otherwise "/".
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * The triple-quoted pieces end right after an opening JavaScript double quote, so the prefix
     * and separator land inside a JS string literal. With prefix "/app", the emitted code reads
     * url:"/app/" + "ws/templates/index/" + .... The inlined javascriptUnbind source is called
     * with the key and the value, and encodeURIComponent then escapes the result, including any
     * "/", so each value stays a single segment.
     */
    def deleteIndexTemplate: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.ws.template.WSTemplate.deleteIndexTemplate",
      """
        function(buyerID0,parentID1) {
          return _wA({method:"DELETE", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/templates/index/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("buyerID", buyerID0)) + "/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("parentID", parentID1))})
        }
      """
    )
  
    /**
     * A function with no arguments yields a fixed URL. The object handed to _wA holds only method
     * and url, with no body.
     */
    def editTemplate: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.ws.template.WSTemplate.editTemplate",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/templates/editTemplate"})
        }
      """
    )
  
    /**
     * PUT here and POST in createIndexTemplate share ws/templates/index, so the JS caller picks
     * the action only by choosing the function; the URL is the same.
     */
    def editIndexTemplate: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.ws.template.WSTemplate.editIndexTemplate",
      """
        function() {
          return _wA({method:"PUT", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/templates/index"})
        }
      """
    )
  
    /**
     * JS argument names carry a position suffix (idThirdPart0, pTemplateParentID1). The caller's
     * argument order maps straight onto the two segments in that order.
     */
    def getTemplateByThirdPart: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.ws.template.WSTemplate.getTemplateByThirdPart",
      """
        function(idThirdPart0,pTemplateParentID1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/templates/getTemplateByThirdPart/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("idThirdPart", idThirdPart0)) + "/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("pTemplateParentID", pTemplateParentID1))})
        }
      """
    )
  
    def getGenericTemplates: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.ws.template.WSTemplate.getGenericTemplates",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/templates/getGenericTemplates"})
        }
      """
    )
  
    def createIndexTemplate: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.ws.template.WSTemplate.createIndexTemplate",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/templates/index"})
        }
      """
    )
  
    /**
     * Uses the OBObjectID binder's javascriptUnbind, so the id's JavaScript form is whatever that
     * binder emits, which is then URI-encoded.
     */
    def editIndexesToDisplay: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.ws.template.WSTemplate.editIndexesToDisplay",
      """
        function(templateID0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/templates/editIndexesToDisplay/" + encodeURIComponent((""" + implicitly[PathBindable[models.request.OBObjectID]].javascriptUnbind + """)("templateID", templateID0))})
        }
      """
    )
  
    def editTemplateField: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.ws.template.WSTemplate.editTemplateField",
      """
        function() {
          return _wA({method:"PUT", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/templates/editTemplateField"})
        }
      """
    )
  
    def getProgressionState: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.ws.template.WSTemplate.getProgressionState",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/templates/getProgressionState"})
        }
      """
    )
  
    def resetTemplate: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.ws.template.WSTemplate.resetTemplate",
      """
        function() {
          return _wA({method:"PUT", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/templates/resetTemplate"})
        }
      """
    )
  
    /**
     * Four positional arguments map in order onto four segments: updateType, templateID, ownerID,
     * parentID. Each segment is unbound and encoded on its own.
     */
    def addIndexToTemplate: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.ws.template.WSTemplate.addIndexToTemplate",
      """
        function(updateType0,templateID1,ownerID2,parentID3) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/templates/addIndexToTemplate/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("updateType", updateType0)) + "/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("templateID", templateID1)) + "/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("ownerID", ownerID2)) + "/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("parentID", parentID3))})
        }
      """
    )
  
    def forceResetProgression: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.ws.template.WSTemplate.forceResetProgression",
      """
        function() {
          return _wA({method:"PUT", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/templates/forceResetProgression"})
        }
      """
    )
  
    /**
     * Whatever the String binder returns is URI-encoded before it is appended. A returned "a b"
     * becomes the segment a%20b after getGenericTemplateFromDocType/.
     */
    def getGenericTemplateFromDocType: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.ws.template.WSTemplate.getGenericTemplateFromDocType",
      """
        function(pDocType0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/templates/getGenericTemplateFromDocType/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("pDocType", pDocType0))})
        }
      """
    )
  
    def getBuyerTemplates: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.ws.template.WSTemplate.getBuyerTemplates",
      """
        function(buyerID0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/templates/getBuyerTemplates/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("buyerID", buyerID0))})
        }
      """
    )
  
    /**
     * Segment order is index, updateType, templateID, unlike addIndexToTemplate, which starts with
     * updateType.
     */
    def removeIndexFromTemplate: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.ws.template.WSTemplate.removeIndexFromTemplate",
      """
        function(index0,updateType1,templateID2) {
          return _wA({method:"PUT", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/templates/removeIndexFromTemplate/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("index", index0)) + "/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("updateType", updateType1)) + "/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("templateID", templateID2))})
        }
      """
    )
  
  }

  /**
   * This is the JavaScript side of the third-party template routes under ws/templates/thirdPart,
   * with the same prefix and separator handling as ReverseWSTemplate.
   */
  class ReverseWSThirdPartTemplate(_prefix: => String) {

    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    def getFromThirdPartType: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.ws.template.WSThirdPartTemplate.getFromThirdPartType",
      """
        function(thirdPartType0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/templates/thirdPart/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("thirdPartType", thirdPartType0))})
        }
      """
    )
  
    /**
     * Mixes binders: the first segment goes through the OBObjectID binder and the second through
     * the String binder, and each is encoded separately before being joined with "/".
     */
    def deleteIndex: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.ws.template.WSThirdPartTemplate.deleteIndex",
      """
        function(templateID0,extractor1) {
          return _wA({method:"DELETE", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/templates/thirdPart/index/" + encodeURIComponent((""" + implicitly[PathBindable[models.request.OBObjectID]].javascriptUnbind + """)("templateID", templateID0)) + "/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("extractor", extractor1))})
        }
      """
    )
  
    /**
     * The URL is the same as deleteIndex without the extractor segment, and it is sent with POST
     * instead of DELETE.
     */
    def editIndex: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.ws.template.WSThirdPartTemplate.editIndex",
      """
        function(templateID0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/templates/thirdPart/index/" + encodeURIComponent((""" + implicitly[PathBindable[models.request.OBObjectID]].javascriptUnbind + """)("templateID", templateID0))})
        }
      """
    )
  
  }


}
