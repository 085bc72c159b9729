/*
 * Builds the JavaScript reverse routes for the accounting web-service actions under
 * "ws/accounts/". Each def returns a JavaScriptReverseRoute that pairs an action name with the
 * source text of a JavaScript function. That function joins the prefix, the separator from
 * _defaultPrefix and a fixed path, appends any arguments as encoded path segments, and passes
 * method and url to _wA. The only input shared by all routes is the by-name prefix, which is read
 * again each time a def runs, so the defs need no call order. The OBObjectID import serves only
 * getNbUnexportedEntriesFromBuyer.
 */
import play.api.routing.JavaScriptReverseRoute
import play.api.mvc.PathBindable
import models.request.OBObjectID

package controllers.javascript {

  /**
   * Every route's source is rebuilt on each call of its def. A changed prefix therefore shows up
   * only in JavaScript produced after the change.
   */
  class ReverseWSAccounts(_prefix: => String) {

    /**
     * Returns "" when _prefix already ends in "/", else "/". This way "/api" and "/api/" both
     * yield "/api/ws/accounts/...".
     */
    def _defaultPrefix: String = {
      // _prefix is a by-name parameter, so this reads it afresh on each call. An empty prefix does
      // not end in "/", so "/" is returned and URLs begin "/ws/accounts/". A prefix of "/" returns
      // "", which gives that same start instead of "//ws/accounts/".
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * exportBundle, exportBundleSuccess and exportBundleFailed are three separate POST paths with
     * no arguments. Picking the wrong one hits a different action even though the request looks
     * alike.
     */
    def exportBundleFailed: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.WSAccounts.exportBundleFailed",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/accounts/exportBundleFailed"})
        }
      """
    )
  
    /**
     * buyerId is bound here with the String binder, unlike getNbUnexportedEntriesFromBuyer, so the
     * two can render the same id differently.
     */
    def getAllFinancialPeriodFromBuyer: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.WSAccounts.getAllFinancialPeriodFromBuyer",
      """
        function(buyerId0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/accounts/getAllFinancialPeriodFromBuyer/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("buyerId", buyerId0))})
        }
      """
    )
  
    /**
     * The id is passed, under the name "id", to the String binder's JavaScript unbind function.
     * encodeURIComponent then escapes the result and appends it as one segment after
     * "deleteBundle/". A space in the unbound value becomes "%20" and a slash becomes "%2F", so
     * the value never splits into extra segments.
     */
    def deleteBundle: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.WSAccounts.deleteBundle",
      """
        function(id0) {
          return _wA({method:"DELETE", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/accounts/deleteBundle/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("id", id0))})
        }
      """
    )
  
    /**
     * Builds a POST to a fixed path, and the JavaScript function takes no parameters. Any
     * arguments a caller passes are ignored by the function, so no data from them reaches the URL.
     */
    def getCurrentBundle: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.WSAccounts.getCurrentBundle",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/accounts/getCurrentBundle"})
        }
      """
    )
  
    /**
     * The string "exportBundle" is the start of both "exportBundleSuccess" and
     * "exportBundleFailed". A search-and-replace on this segment would therefore also alter the
     * other two export paths.
     */
    def exportBundle: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.WSAccounts.exportBundle",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/accounts/exportBundle"})
        }
      """
    )
  
    /**
     * The path segment is the singular "getDefaultImportTemplate", not the method name. URL paths
     * match case- and letter-exactly, so the segment cannot be renamed to follow the method name
     * on its own.
     */
    def getDefaultImportTemplates: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.WSAccounts.getDefaultImportTemplates",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/accounts/getDefaultImportTemplate"})
        }
      """
    )
  
    /**
     * Same shape as getAllFinancialPeriodFromBuyer: one buyerId segment bound with the String
     * binder and escaped whole. It does not use the OBObjectID binder that
     * getNbUnexportedEntriesFromBuyer uses for the same parameter name.
     */
    def getAllLedgerFromBuyer: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.WSAccounts.getAllLedgerFromBuyer",
      """
        function(buyerId0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/accounts/getAllLedgerFromBuyer/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("buyerId", buyerId0))})
        }
      """
    )
  
    /**
     * Uses PUT, not POST, with no path argument. changeExportTemplateDefault has the same shape
     * for export templates, so a verb change made here alone would make the two pairs differ.
     */
    def changeImportTemplateDefault: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.WSAccounts.changeImportTemplateDefault",
      """
        function() {
          return _wA({method:"PUT", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/accounts/changeImportTemplateDefault"})
        }
      """
    )
  
    /**
     * Uses PathBindable[OBObjectID], so an implicit binder for that type must resolve at compile
     * time. Its javascriptUnbind, not the String one, decides how buyerId is written before
     * encoding.
     */
    def getNbUnexportedEntriesFromBuyer: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.WSAccounts.getNbUnexportedEntriesFromBuyer",
      """
        function(buyerId0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/accounts/getNbUnexportedEntriesFromBuyer/" + encodeURIComponent((""" + implicitly[PathBindable[OBObjectID]].javascriptUnbind + """)("buyerId", buyerId0))})
        }
      """
    )
  
    /**
     * One of several edit routes built as a POST to a fixed path with no JavaScript parameters.
     * Nothing about which period is edited appears in the URL.
     */
    def editFinancialPeriod: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.WSAccounts.editFinancialPeriod",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/accounts/editFinancialPeriod"})
        }
      """
    )
  
    /**
     * Segments follow argument order. ("b", "20", "3") gives "ws/accounts/getAccounts/b/20/3",
     * with limit before page.
     */
    def getAccounts: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.WSAccounts.getAccounts",
      """
        function(pBuyerId0,limit1,page2) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/accounts/getAccounts/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("pBuyerId", pBuyerId0)) + "/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("limit", limit1)) + "/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("page", page2))})
        }
      """
    )
  
    /**
     * Reads with GET at "getAccountingConfiguration". editAccountingConfiguration writes with POST
     * at its own segment, so read and write differ in both verb and path.
     */
    def getAccountingConfiguration: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.WSAccounts.getAccountingConfiguration",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/accounts/getAccountingConfiguration"})
        }
      """
    )
  
    /**
     * PUT at a fixed path with no parameters, matching changeImportTemplateDefault segment for
     * segment apart from "Export".
     */
    def changeExportTemplateDefault: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.WSAccounts.changeExportTemplateDefault",
      """
        function() {
          return _wA({method:"PUT", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/accounts/changeExportTemplateDefault"})
        }
      """
    )
  
    /**
     * Six segments in argument order, each encoded on its own. A search text such as "a/b c" stays
     * a single segment, because encodeURIComponent escapes both the slash and the space.
     */
    def getAccountAutocomplete: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.WSAccounts.getAccountAutocomplete",
      """
        function(buyerId0,textToSearch1,nbMax2,searchMode3,type4,page5) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/accounts/getAccountAutocomplete/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("buyerId", buyerId0)) + "/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("textToSearch", textToSearch1)) + "/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("nbMax", nbMax2)) + "/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("searchMode", searchMode3)) + "/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("type", type4)) + "/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("page", page5))})
        }
      """
    )
  
    /**
     * The name starts with "get", yet the method string emitted here is "POST", as in
     * getCurrentBundle. Code that chooses the verb from the name rather than from this route would
     * send the wrong one.
     */
    def getBundles: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.WSAccounts.getBundles",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/accounts/getBundles"})
        }
      """
    )
  
    /**
     * POST to the fixed "editAccounts" path with no parameters. Note the plural segment;
     * deleteAccounts and deleteAccount show how a one-letter difference selects another route.
     */
    def editAccounts: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.WSAccounts.editAccounts",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/accounts/editAccounts"})
        }
      """
    )
  
    /**
     * No buyer segment is appended here. getNbUnexportedEntriesFromBuyer is the variant that adds
     * one, and it binds it with the OBObjectID binder.
     */
    def getNbUnexportedEntries: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.WSAccounts.getNbUnexportedEntries",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/accounts/getNbUnexportedEntries"})
        }
      """
    )
  
    /**
     * Takes pBuyerId at "deleteAccounts/", while deleteAccount takes id at "deleteAccount/". The
     * paths differ by one letter, so the two are easy to swap.
     */
    def deleteAccounts: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.WSAccounts.deleteAccounts",
      """
        function(pBuyerId0) {
          return _wA({method:"DELETE", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/accounts/deleteAccounts/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("pBuyerId", pBuyerId0))})
        }
      """
    )
  
    /**
     * DELETE with an "id" segment, the same shape as deleteExportTemplate. Only the fixed segment
     * "deleteImportTemplate/" tells the two apart.
     */
    def deleteImportTemplate: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.WSAccounts.deleteImportTemplate",
      """
        function(id0) {
          return _wA({method:"DELETE", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/accounts/deleteImportTemplate/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("id", id0))})
        }
      """
    )
  
    /**
     * The segment is the singular "editExportTemplate", while the import counterpart is the plural
     * "editImportTemplates". Each must stay exactly as written, since the path is compared letter
     * for letter.
     */
    def editExportTemplate: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.WSAccounts.editExportTemplate",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/accounts/editExportTemplate"})
        }
      """
    )
  
    /**
     * The first argument handed to the unbind function is the parameter name, "type" here and
     * "pType" in getExportTemplates. Each must keep its own name.
     */
    def getImportTemplates: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.WSAccounts.getImportTemplates",
      """
        function(type0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/accounts/getImportTemplates/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("type", type0))})
        }
      """
    )
  
    /**
     * Reads one import template by a single "id" segment after "getImportTemplateById/". This
     * class has no by-id read for export templates.
     */
    def getImportTemplateById: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.WSAccounts.getImportTemplateById",
      """
        function(id0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/accounts/getImportTemplateById/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("id", id0))})
        }
      """
    )
  
    /**
     * GET at a fixed path; the generated function takes no parameters.
     */
    def getVariablesToBind: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.WSAccounts.getVariablesToBind",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/accounts/getVariablesToBind"})
        }
      """
    )
  
    /**
     * POST to a fixed path with no parameters, like the other edit routes in this class.
     */
    def editLedger: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.WSAccounts.editLedger",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/accounts/editLedger"})
        }
      """
    )
  
    /**
     * Uses PUT with a fixed path and no arguments, unlike the other delete routes in this class,
     * which use DELETE with an id segment.
     */
    def deleteAccountEntries: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.WSAccounts.deleteAccountEntries",
      """
        function() {
          return _wA({method:"PUT", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/accounts/deleteAccountEntries"})
        }
      """
    )
  
    /**
     * The segment is the plural "editImportTemplates", unlike the singular "editExportTemplate".
     */
    def editImportTemplates: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.WSAccounts.editImportTemplates",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/accounts/editImportTemplates"})
        }
      """
    )
  
    /**
     * The single argument is bound under the name "id" and placed after "deleteAccount/". The same
     * value sent through deleteAccounts would land at "deleteAccounts/" under the name "pBuyerId"
     * instead.
     */
    def deleteAccount: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.WSAccounts.deleteAccount",
      """
        function(id0) {
          return _wA({method:"DELETE", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/accounts/deleteAccount/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("id", id0))})
        }
      """
    )
  
    /**
     * The one argument is bound under the name "pType" and escaped into a single segment after
     * "getExportTemplates/".
     */
    def getExportTemplates: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.WSAccounts.getExportTemplates",
      """
        function(pType0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/accounts/getExportTemplates/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("pType", pType0))})
        }
      """
    )
  
    /**
     * POST with no arguments, one of the three export paths that start with "exportBundle".
     */
    def exportBundleSuccess: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.WSAccounts.exportBundleSuccess",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/accounts/exportBundleSuccess"})
        }
      """
    )
  
    /**
     * DELETE with the "id" segment after "deleteExportTemplate/". Its import counterpart differs
     * only in that fixed segment.
     */
    def deleteExportTemplate: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.WSAccounts.deleteExportTemplate",
      """
        function(id0) {
          return _wA({method:"DELETE", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/accounts/deleteExportTemplate/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("id", id0))})
        }
      """
    )
  
    /**
     * Both method name and path use the singular "getDefaultExportTemplate". For import, the
     * method getDefaultImportTemplates is plural but its path is singular.
     */
    def getDefaultExportTemplate: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.WSAccounts.getDefaultExportTemplate",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/accounts/getDefaultExportTemplate"})
        }
      """
    )
  
    /**
     * POST to a fixed path with no parameters. It is the write side paired with
     * getAccountingConfiguration's GET.
     */
    def editAccountingConfiguration: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.WSAccounts.editAccountingConfiguration",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/accounts/editAccountingConfiguration"})
        }
      """
    )
  
  }


}
