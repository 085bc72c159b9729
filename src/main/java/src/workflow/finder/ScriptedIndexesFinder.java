package src.workflow.finder;

import com.google.inject.Inject;
import com.drarotro.easycapture.core.business.document.builder.DocIndexArticleLine;
import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractor;
import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractorSimpleGroup;
import com.drarotro.easycapture.core.business.document.builder.DocIndexScriptExtractor;
import com.drarotro.easycapture.core.business.flatDetections.FlatDocumentIndexes;
import com.drarotro.easycapture.core.business.flatDetections.index.AIndexInfo;
import com.drarotro.easycapture.core.business.flatDetections.index.ArticleLineInfo;
import com.drarotro.easycapture.core.business.flatDetections.index.IndexInfo;
import com.drarotro.easycapture.core.services.scripting.ScriptService;
import com.drarotro.easycapture.core.template.Template;

import java.util.List;

/**
 * This class is responsible for calculation of scripted indexes
 */
public class ScriptedIndexesFinder {

  private final ScriptService scriptService;

  @Inject
  private ScriptedIndexesFinder(ScriptService pScriptService) {
    this.scriptService = pScriptService;
  }

  /**
   * It calculate all scripted indexes and return updated document indexes object
   *
   * @param pDocumentIndexes document indexes object
   * @return updated document indexes object
   */
  public FlatDocumentIndexes calculateScriptedIndexes(FlatDocumentIndexes pDocumentIndexes, Template template) {
    FlatDocumentIndexes documentIndexes = pDocumentIndexes;
    for (DocIndexScriptExtractor scriptExtractor : template.getScriptExtractors()) {
      if (scriptExtractor.getIsActivated()) {
        documentIndexes = calculateScriptIndex(template, documentIndexes, scriptExtractor);
      }
    }
    return documentIndexes;
  }

  /**
   * It calculate scripted index
   *
   * @param pDocumentIndexes document indexes object
   * @param scriptExtractor  scripted index
   * @return updated document indexes object
   */
  private FlatDocumentIndexes calculateScriptIndex(Template template, FlatDocumentIndexes pDocumentIndexes,
      DocIndexScriptExtractor scriptExtractor) {
    FlatDocumentIndexes documentIndexes = pDocumentIndexes;
    DocIndexExtractor parentExtractor = template.getExtractorOrParentExtractorByID(scriptExtractor.getId());

    if (parentExtractor != null) {
      // This is a reference comparison: the extractor is its own parent only when it sits at the
      // template root. A script extractor whose parent has any other type is ignored.
      if (parentExtractor == scriptExtractor) {
        documentIndexes = calculateRootIndex(documentIndexes, scriptExtractor);
      }
      else if (parentExtractor instanceof DocIndexExtractorSimpleGroup) {
        documentIndexes = calculateIndexInGroup(documentIndexes, scriptExtractor, (DocIndexExtractorSimpleGroup) parentExtractor);
      }
      else if (parentExtractor instanceof DocIndexArticleLine) {
        documentIndexes = calculateIndexInArticleLine(documentIndexes, scriptExtractor);
      }
    }
    return documentIndexes;
  }

  /**
   * It calculate root indexInfo and update a document index
   *
   * @param pDocumentIndexes document indexes object
   * @param extractor        scripted extractor
   * @return updated document indexes object
   */
  private FlatDocumentIndexes calculateRootIndex(FlatDocumentIndexes pDocumentIndexes,
      DocIndexScriptExtractor extractor) {

    IndexInfo generatedIndex = this.scriptService.evaluateScriptedIndex(extractor, pDocumentIndexes.getIndexInfos(), 0);
    if (generatedIndex != null) {
      pDocumentIndexes.addInfos(generatedIndex);
    }

    return pDocumentIndexes;
  }

  /**
   * It calculate indexes in group and update document indexes object
   *
   * @param pDocumentIndexes      document indexes object
   * @param pGroupExtractor group extractor
   * @return updated document indexes object
   */
  private FlatDocumentIndexes calculateIndexInGroup(FlatDocumentIndexes pDocumentIndexes,
      DocIndexScriptExtractor pExtractor, DocIndexExtractorSimpleGroup pGroupExtractor) {

    List<IndexInfo> indexes = pDocumentIndexes.getFlattenInfos();

    // The number of group rows is the largest idUnit among the group's extracted indexes. A group found
    // with one row keeps it at idUnit 0, where the script runs once; when none are found (-1) it is not run.
    int maxIdUnit = -1;
    for (DocIndexExtractor extractor : pGroupExtractor.getDocIndexExtractorImpls()) {
      int tmaxIdUnit = indexes.stream()
          .filter(indexInfo -> indexInfo.getId().equals(extractor.getId()))
          .mapToInt(AIndexInfo::getIdUnit)
          .max()
          .orElse(-1);
      if (tmaxIdUnit > maxIdUnit) {
        maxIdUnit = tmaxIdUnit;
      }
    }

    for (int i = maxIdUnit == 0 ? 0 : 1; i <= maxIdUnit; i++) {

      // The script is evaluated once per row, on that row's values; a row with nothing to compute gives no value.
      IndexInfo generatedIndex = this.scriptService.evaluateScriptedIndex(pExtractor, pDocumentIndexes.getIndexInfos(), i);
      if (generatedIndex != null) {
        pDocumentIndexes.addInfos(generatedIndex);
      }
    }

    return pDocumentIndexes;
  }

  /**
   * It calculate indexes in Article Line and update document indexes object
   *
   * @param pDocumentIndexes      document indexes object
   * @param pExtractor extractor
   * @return updated document indexes object
   */
  private FlatDocumentIndexes calculateIndexInArticleLine(FlatDocumentIndexes pDocumentIndexes,
      DocIndexScriptExtractor pExtractor) {
    for (ArticleLineInfo articleLine : pDocumentIndexes.getArticleLines()) {
      // Here the line's idUnit and id are passed to the script. The generated value is attached to
      // that article line, not to the document's root indexes.
      IndexInfo generatedIndex = this.scriptService.evaluateScriptedIndex(pExtractor, pDocumentIndexes.getIndexInfos(),
          articleLine.getIdUnit(), articleLine.getId());
      if (generatedIndex != null) {
        articleLine.addIndexInfo(generatedIndex);
      }
    }
    return pDocumentIndexes;
  }
}
