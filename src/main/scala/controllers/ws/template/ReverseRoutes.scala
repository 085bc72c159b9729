// @GENERATOR:play-routes-compiler

import play.api.mvc.Call


package controllers.ws.template {

  /**
   * The prefix is a by-name parameter, so every route method reads it again when called. Each
   * method only builds a Call from an HTTP method and a URL; nothing is sent.
   */
  class ReverseWSTemplate(_prefix: => String) {

    /**
     * Supplies the separator between the prefix and the route path: "" when the prefix already
     * ends in "/", otherwise "/". A prefix of "/" gives "/ws/templates/...", "/app" gives
     * "/app/ws/templates/...", and an empty prefix gives "/ws/templates/...".
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * The String PathBindable unbinds each argument, and dynamicString escapes it as one path
     * segment, in argument order. With prefix "/", buyerID "b1" and parentID "p2" yield DELETE
     * /ws/templates/index/b1/p2.
     */
    def deleteIndexTemplate(buyerID:String, parentID:String): Call = {
      
      Call("DELETE", _prefix + { _defaultPrefix } + "ws/templates/index/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("buyerID", buyerID)) + "/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("parentID", parentID)))
    }
  
    def editTemplate(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "ws/templates/editTemplate")
    }
  
    /**
     * This has the same path as createIndexTemplate; only the method tells the two apart, PUT here
     * and POST there.
     */
    def editIndexTemplate(): Call = {
      
      Call("PUT", _prefix + { _defaultPrefix } + "ws/templates/index")
    }
  
    def getTemplateByThirdPart(idThirdPart:String, pTemplateParentID:String): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "ws/templates/getTemplateByThirdPart/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("idThirdPart", idThirdPart)) + "/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("pTemplateParentID", pTemplateParentID)))
    }
  
    def getGenericTemplates(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "ws/templates/getGenericTemplates")
    }
  
    def createIndexTemplate(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "ws/templates/index")
    }
  
    /**
     * An implicit PathBindable for OBObjectID must be in scope; it decides how the id is written
     * into the last segment.
     */
    def editIndexesToDisplay(templateID:models.request.OBObjectID): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "ws/templates/editIndexesToDisplay/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[models.request.OBObjectID]].unbind("templateID", templateID)))
    }
  
    def editTemplateField(): Call = {
      
      Call("PUT", _prefix + { _defaultPrefix } + "ws/templates/editTemplateField")
    }
  
    def getProgressionState(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "ws/templates/getProgressionState")
    }
  
    def resetTemplate(): Call = {
      
      Call("PUT", _prefix + { _defaultPrefix } + "ws/templates/resetTemplate")
    }
  
    /**
     * The four segments follow the argument order updateType, templateID, ownerID, parentID. All
     * four are Strings, so swapped arguments give a URL for a different template or owner with no
     * type error.
     */
    def addIndexToTemplate(updateType:String, templateID:String, ownerID:String, parentID:String): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "ws/templates/addIndexToTemplate/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("updateType", updateType)) + "/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("templateID", templateID)) + "/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("ownerID", ownerID)) + "/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("parentID", parentID)))
    }
  
    def forceResetProgression(): Call = {
      
      Call("PUT", _prefix + { _defaultPrefix } + "ws/templates/forceResetProgression")
    }
  
    def getGenericTemplateFromDocType(pDocType:String): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "ws/templates/getGenericTemplateFromDocType/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("pDocType", pDocType)))
    }
  
    def getBuyerTemplates(buyerID:String): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "ws/templates/getBuyerTemplates/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("buyerID", buyerID)))
    }
  
    /**
     * Segment order here is index, updateType, templateID, which differs from addIndexToTemplate,
     * where updateType comes first.
     */
    def removeIndexFromTemplate(index:String, updateType:String, templateID:String): Call = {
      
      Call("PUT", _prefix + { _defaultPrefix } + "ws/templates/removeIndexFromTemplate/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("index", index)) + "/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("updateType", updateType)) + "/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("templateID", templateID)))
    }
  
  }

  /**
   * Prefix handling matches ReverseWSTemplate; every route in this class sits under
   * ws/templates/thirdPart.
   */
  class ReverseWSThirdPartTemplate(_prefix: => String) {

    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    def getFromThirdPartType(thirdPartType:String): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "ws/templates/thirdPart/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("thirdPartType", thirdPartType)))
    }
  
    /**
     * Shares the path ws/templates/thirdPart/index/{templateID} with editIndex but uses DELETE and
     * adds an extractor segment. With prefix "/" and extractor "x", the URL ends in
     * /thirdPart/index/<id>/x.
     */
    def deleteIndex(templateID:models.request.OBObjectID, extractor:String): Call = {
      
      Call("DELETE", _prefix + { _defaultPrefix } + "ws/templates/thirdPart/index/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[models.request.OBObjectID]].unbind("templateID", templateID)) + "/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("extractor", extractor)))
    }
  
    def editIndex(templateID:models.request.OBObjectID): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "ws/templates/thirdPart/index/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[models.request.OBObjectID]].unbind("templateID", templateID)))
    }
  
  }


}
