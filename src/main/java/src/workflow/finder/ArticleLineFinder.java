package src.workflow.finder;

import com.google.inject.Inject;
import com.drarotro.common.utils.Configuration;
import com.drarotro.easycapture.core.business.document.builder.DocIndexArticleLine;
import com.drarotro.easycapture.core.business.document.builder.TemplateEngine;
import com.drarotro.easycapture.core.business.document.builder.rules.expression.SearchConstraint;
import com.drarotro.easycapture.core.business.flatDetections.DetectionUnitSource;
import com.drarotro.easycapture.core.business.flatDetections.index.ArticleLineInfo;
import com.drarotro.easycapture.core.business.flatDetections.index.FakeIndexInfo;
import com.drarotro.easycapture.core.business.flatDetections.index.IndexInfo;
import com.drarotro.easycapture.core.model.docData.DocIndexes;
import com.drarotro.easycapture.core.model.physical.Rectangle;
import com.drarotro.easycapture.core.model.physical.RectangleUtils;
import com.drarotro.easycapture.core.model.rdocument.RDocument;
import com.drarotro.easycapture.core.model.rdocument.RPage;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * Builds article lines from the indexes matched on each page: every value of every doc index in
 * turn serves as the main value, and values of the other doc indexes that lie between its
 * neighbours above and below are combined with it, checked and deduplicated.
 */
public class ArticleLineFinder {

  /** Number of article lines above which the lines with the fewest values aligned with their marker are filtered out */
  public final int maxArticlesLineToFilter;

  /**
   *
   * @param configuration application configuration
   */
  @Inject
  private ArticleLineFinder(Configuration configuration) {
    // Defaults to 5000 when the key is not configured; the pruning in
    // filterArticleLinesByLeftAligment only starts once a page yields more lines than this.
    this.maxArticlesLineToFilter = configuration.getInt("app.engine.articleLinesFinder.maxLinesToFilter", 5000);
  }

  /**
   * Handle and calculate docIndexArticleLine (ie fill the list article line available for a document for an anchor rule)
   * @param pDocument The document to handle
   * @param docIndexArticleLine The doc index article line to fill
   * @return article line result
   */
  public List<ArticleLineInfo> handlingDocIndexArticleLines(RDocument pDocument, DocIndexArticleLine docIndexArticleLine) {
    Map<RPage, Map<String, DocIndexes>> nonSystemPagesIndexes = TemplateEngine.getIndexArticleLines(docIndexArticleLine, pDocument);
    // A null result from the template engine means no page has indexes for this rule, so an empty
    // list is returned rather than null.
    if (nonSystemPagesIndexes == null) {
      return new ArrayList<>();
    }
    List<ArticleLineInfo> articleLines = new ArrayList<>();
    for (Map.Entry<RPage, Map<String, DocIndexes>> indexesPerPages : nonSystemPagesIndexes.entrySet()) {
      articleLines.addAll(generatePageArticleLines(pDocument, docIndexArticleLine, indexesPerPages.getValue(), indexesPerPages.getKey()));
    }
    // Lines from all pages are collected first so that the ids assigned after sorting run across
    // the whole document, not per page.
    return orderArticleLinesPerPageAndHeight(articleLines);
  }

  /**
   * sorted article line per page and then per vertical average position of their respective index info
   * @param articleLines list of article lines to sort
   * @return article line sorted and unit number correlate with the index of the list
   */
  private List<ArticleLineInfo> orderArticleLinesPerPageAndHeight(List<ArticleLineInfo> articleLines) {
    List<ArticleLineInfo> tmpArticleLines = articleLines;
    // A null or empty input is returned as is, so null in gives null out.
    if (tmpArticleLines != null && !tmpArticleLines.isEmpty()) {
      //Sort line by their page number or by their height
      tmpArticleLines = tmpArticleLines.stream().sorted((a1, a2) -> {
        if (a1.getNumPage() == a2.getNumPage()) {
          return Double.compare(a1.getAverageVerticalPosition(), a2.getAverageVerticalPosition());
        } else {
          // Subtraction of page numbers is fine here because page numbers are small positive ints
          // and cannot overflow.
          return a1.getNumPage() - a2.getNumPage();
        }
      }).collect(Collectors.toList());
      // once the list is order, then set the id unit as the same of the index on the lineInfo ordered
      for (int i = 1; i <= tmpArticleLines.size(); i++) {
        // Ids are 1-based: the line at position 0 gets id 1, so id and list position always differ
        // by one.
        tmpArticleLines.get(i - 1).setIdUnit(i);
      }
    }
    return tmpArticleLines;
  }

  /**
   *
   * @param pDocument Document to calculated the article line
   * @param docIndexArticleLine DocIndex anchor rule who calculated the articleLine for
   * @param indexesPerPages current combination of the docindex article line
   * @param pPage current page of the page
   * @return list of the article generated per page
   */
  private List<ArticleLineInfo> generatePageArticleLines(RDocument pDocument, DocIndexArticleLine docIndexArticleLine, Map<String, DocIndexes> indexesPerPages, RPage pPage) {
    List<ArticleLineInfo> articleLinesPerPage = new ArrayList<>();
    List<DocIndexes> indexes = flattenResultList(indexesPerPages);
    // Each doc index maps to its values sorted by reading order, which the neighbour search and
    // subSet bounds below rely on.
    Map<DocIndexes, TreeSet<IndexInfo>> sortedSetIndexes = sortByVerticalPosition(indexes, pPage);
    // first Index, the main line
    for (Map.Entry<DocIndexes, TreeSet<IndexInfo>> mapIndexes : sortedSetIndexes.entrySet()) {
      DocIndexes docIndexes = mapIndexes.getKey();
      // Copied to a list so values can be reached by position; the up and down neighbours of the
      // main value are found by index offsets.
      List<IndexInfo> valuesOfIndex = new ArrayList<>(mapIndexes.getValue());
      for (int iPv = 0; iPv < valuesOfIndex.size(); iPv++) {
        articleLinesPerPage.addAll(generateIndexArticleCombination(pDocument, docIndexArticleLine, sortedSetIndexes, docIndexes, valuesOfIndex, iPv));
      }
    }
    // filter on the left alignment
    filterArticleLinesByLeftAligment(articleLinesPerPage);
    articleLinesPerPage.forEach(ArticleLineInfo::formatIndexInfo);
    return articleLinesPerPage;
  }

  /**
   * Generate article line for the doc index for the current main index (iPv)
   * @param pDocument Document to calculated the article line
   * @param docIndexArticleLine DocIndex anchor rule who calculated the articleLine for
   * @param sortedSetIndexes Every indexes index of the doc index article line ordered by vertical position
   * @param docIndexes Doc index of the current combination iterated
   * @param valuesOfIndex Values (but can contains markers) of the current iterated index article line iterated
   * @param iPv value index which is iterate by the caller (which is the main reference)
   * @return list of the article found for the current index article line (main index line)
   */
  private List<ArticleLineInfo> generateIndexArticleCombination(RDocument pDocument, DocIndexArticleLine docIndexArticleLine, Map<DocIndexes, TreeSet<IndexInfo>> sortedSetIndexes, DocIndexes docIndexes, List<IndexInfo> valuesOfIndex, int iPv) {
    List<ArticleLineInfo> articleLinesPage = new ArrayList<>();
    IndexInfo pv = valuesOfIndex.get(iPv);
    //We filtered the possible index line above or under the current main line, to filter all the starting/ending index per doc index
    Map<DocIndexes, List<IndexInfo>> filteredValues = filterIndexInSuspectedLineHeight(pDocument, sortedSetIndexes, docIndexes, valuesOfIndex, iPv, pv);
    //Create and build an HashMap cursor with the DocIndex list as the Key, and the end of each filtered valued of the DocIndex as the Value
    Map<DocIndexes, Integer> cursors = new HashMap<>();
    for (Map.Entry<DocIndexes, List<IndexInfo>> filteredValue : filteredValues.entrySet()) {
      if (!filteredValue.getValue().isEmpty()) {
        cursors.put(filteredValue.getKey(), filteredValue.getValue().size() - 1);
      }
    }
    boolean doWhile = true;
    // With no candidate in any other doc index there is no combination to build, so the main value
    // alone never becomes a line.
    if (cursors.isEmpty()) {
      doWhile = false;
    }

    while (doWhile) {

      // pour chaque possibilités
      // créer un objet article line info
      // le remplir
      // le vérifier

      ArticleLineInfo articleLineInfos = docIndexArticleLine.toArticleLineInfo(pv.getNumPage());
      // The main value always comes first in the line, followed by one candidate for each cursor.
      articleLineInfos.getIndexInfos().add(pv);
      for (Map.Entry<DocIndexes, Integer> cursIndex : cursors.entrySet()) {
        articleLineInfos.getIndexInfos().add(filteredValues.get(cursIndex.getKey()).get(cursIndex.getValue()));
      }
      if (checkArticleLine(docIndexArticleLine, articleLineInfos)) {
        articleLinesPage.add(articleLineInfos);
      }
      // Passage à la combinaison suivante : on décrémente le dernier curseur non nul
      // et on remet au maximum les curseurs épuisés ; fin quand le premier curseur est épuisé
      ArrayList<DocIndexes> keys = new ArrayList<>(cursors.keySet());
      // Odometer over the cursors, last key first: the last nonzero cursor is decremented and
      // exhausted ones are reset to their maximum. With two doc indexes of 2 and 3 candidates,
      // cursors go (1,2),(1,1),(1,0),(0,2),(0,1),(0,0), that is 6 combinations, ending when the
      // first key reaches 0 at a step where all later ones are already 0.
      for (int i = keys.size() - 1; i >= 0; i--) {
        DocIndexes docCurs = keys.get(i);
        // Relies on keys keeping the same order on every pass; a HashMap whose key set is not
        // modified meanwhile iterates in a stable order.
        if (i == 0 && cursors.get(docCurs) == 0) {
          doWhile = false;
          break;
        }
        if (cursors.get(docCurs) != 0) {
          cursors.replace(docCurs, cursors.get(docCurs) - 1);
          break;
        } else {
          cursors.replace(docCurs, filteredValues.get(docCurs).size() - 1);
        }
      }
    }
    return articleLinesPage;
  }

  /**
   * filter the index info of the other doc indexes between the first value above and the first value below the main index
   * which are not on the same line (or a dummy bound at the top or the bottom of the page)
   * @param pDocument Document to filter the possible article line rect
   * @param sortedSetIndexes Every indexes index of the doc index article line ordered by vertical position
   * @param docIndexes Doc index of the current combination iterated
   * @param valuesOfIndex Values (but can contains markers) of the current iterated index article line iterated
   * @param iPv value index which is iterate by the caller (which is the main reference)
   * @param pv Value index of the current main index to be iterate
   * @return filtered values of every other doc index
   */
  private Map<DocIndexes, List<IndexInfo>> filterIndexInSuspectedLineHeight(RDocument pDocument, Map<DocIndexes, TreeSet<IndexInfo>> sortedSetIndexes, DocIndexes docIndexes, List<IndexInfo> valuesOfIndex, int iPv, IndexInfo pv) {
    // Récupérer l'objet similaire à P0 sur la ligne au dessus
    IndexInfo indexUp = null;
    IndexInfo indexDown = null;
    // On traite les deux cas de façon indépendante
    if (iPv > 0) {
      // Walks upwards past values still on the main value's line, so indexUp ends on the first
      // value of the line above (or the topmost value if every earlier one shares the line).
      int iPvI = -1;
      while ((iPv + iPvI) >= 0
        && (indexUp == null || recIsAlmostOnSameLineUp(pv, indexUp))) {
        indexUp = valuesOfIndex.get(iPv + iPvI);
        iPvI--;
      }
    } else {
      // A fake bound with a default source serves as the top of the page when the main value is
      // the first one; it must sort before every real value in the TreeSet comparator.
      indexUp = new FakeIndexInfo(new DetectionUnitSource());
    }
    if (iPv < (valuesOfIndex.size() - 1)) {
      int iPvI = 1;
      while ((iPv + iPvI) < valuesOfIndex.size()
        && (indexDown == null || recIsAlmostOnSameLineDown(pv, indexDown))) {
        indexDown = valuesOfIndex.get(iPv + iPvI);
        iPvI++;
      }
    } else {
      // When the main value is the last one, the bound below is a fake rectangle at the page's
      // bottom edge (Y2) with X at 0, giving a sort key at or after every value on the page.
      indexDown = new FakeIndexInfo(new DetectionUnitSource("", new Rectangle(0.0, pDocument.getPage(pv.getNumPage()).getRectangle().getY2(), 0.0, 0.0), ""));
    }

    Map<DocIndexes, List<IndexInfo>> filteredValues = new HashMap<>();
    for (Map.Entry<DocIndexes, TreeSet<IndexInfo>> entry : sortedSetIndexes.entrySet()) {
      if (entry.getKey() != docIndexes) {
        // Both bounds are inclusive, so values on the line directly above and below can still pair
        // with the main value; the TreeSet comparator decides the range, so values sorting equal
        // to a bound are included.
        List<IndexInfo> subListAcceptableValues = new ArrayList<>(entry.getValue().subSet(indexUp, true, indexDown, true));
        filteredValues.put(entry.getKey(), filterValuesIfAlignedWithMarker(subListAcceptableValues));
      }
    }
    return filteredValues;
  }

  /**
   * Filter the list of index info, to filter if there are some value align with the marker. If there's some, we'll these
   * value only, else we keep the entire list
   * @param pList list of index info to be filtered
   * @return filtered list
   */
  private List<IndexInfo> filterValuesIfAlignedWithMarker(List<IndexInfo> pList) {
    List<IndexInfo> alignedValues;
    alignedValues = pList.stream()
      .filter(pairValue -> {
        // Values lacking a marker or a value cannot be aligned and are never kept by the alignment
        // filter.
        if (pairValue.getMarker() == null || pairValue.getValue() == null) {
          return false;
        }
        return RectangleUtils.isAlmostAligned(pairValue.getMarker().getRectangle(), pairValue.getValue().getRectangle());
      }).collect(Collectors.toList());
    if (!alignedValues.isEmpty()) {
      return alignedValues;
    }
    // When nothing is aligned, every candidate is kept, so the filter only narrows and never
    // empties a non-empty list.
    return pList;
  }

  /**
   * Calculate if the index before stands on the same line as the main index
   * @param pv main index
   * @param pvBefore index before the main index
   * @return true if the vertical center of pvBefore is greater than the Y1 of pv
   */
  private boolean recIsAlmostOnSameLineUp(IndexInfo pv, IndexInfo pvBefore) {
    // Missing rectangles count as not on the same line, which stops the upward walk at that value.
    if (pvBefore.getValue() == null || pvBefore.getValue().getRectangle() == null || pv.getValue() == null || pv.getValue().getRectangle() == null) {
      return false;
    } else {
      // Uses the page coordinate system where Y grows downward: a value above is on the same line
      // when its centre is below the main value's top edge.
      return pvBefore.getValue().getRectangle().getCenter().getY() > pv.getValue().getRectangle().getY1();
    }
  }

  /**
   * Calculate if the index after stands on the same line as the main index
   * @param pv main index
   * @param pvAfter index after the main index
   * @return true if the vertical center of pvAfter is lower than the Y2 of pv
   */
  private boolean recIsAlmostOnSameLineDown(IndexInfo pv, IndexInfo pvAfter) {
    if (pvAfter.getValue() == null || pvAfter.getValue().getRectangle() == null || pv.getValue() == null || pv.getValue().getRectangle() == null) {
      return false;
    } else {
      // Symmetric to the upward test: a value below shares the line when its centre is above the
      // main value's bottom edge.
      return pvAfter.getValue().getRectangle().getCenter().getY() < pv.getValue().getRectangle().getY2();
    }
  }

  /**
   * Should the filter filter more article line by increasing more intensively the minimum number of marker filtered ?
   * @param articleLineInfos current calculated article lines
   * @param nbMarkerToRemove number of markers which could be filtered
   * @return true if the filter should remove article line without one of these or more marker(s) on each line
   */
  private boolean shouldRemoveArticleLine(List<ArticleLineInfo> articleLineInfos, int nbMarkerToRemove) {
    // The second condition stops the pruning once no line has more aligned values than the
    // threshold, so a further pass could not leave any line standing.
    return articleLineInfos.size() > maxArticlesLineToFilter && articleLineInfos.stream().anyMatch(a -> a.getNbAlignedValueWithMarker() > nbMarkerToRemove);
  }

  /**
   * Filter the list articleLineInfos: reduce it when there are too many lines, then remove the lines sharing a value
   * rectangle with a better line
   * @param articleLineInfos list to filter
   */
  private void filterArticleLinesByLeftAligment(List<ArticleLineInfo> articleLineInfos) {
    HashSet<ArticleLineInfo> articleToRemove = new HashSet<>();
    if (articleLineInfos != null) {
      // while there are too many article lines, remove those with the fewest values aligned with their marker
      for (int nbMarkerToDelete = 0; shouldRemoveArticleLine(articleLineInfos, nbMarkerToDelete); nbMarkerToDelete++) {
        int deleteM = nbMarkerToDelete;
        articleLineInfos.removeIf(a -> a.getNbAlignedValueWithMarker() <= deleteM);
      }

      // Pairwise comparison of lines sharing a value rectangle for the same index id; only one of
      // each pair is marked and already marked lines are skipped, so a removed line cannot
      // eliminate others.
      for (int a1 = 0; a1 < articleLineInfos.size(); a1++) {
        ArticleLineInfo articleLineA1 = articleLineInfos.get(a1);
        if (articleLineA1.getIndexInfos() != null && !articleToRemove.contains(articleLineA1)) {
          for (IndexInfo i1 : articleLineA1.getIndexInfos()) {
            if (i1.getValue() == null || articleToRemove.contains(articleLineA1)) {
              continue;
            }
            for (int a2 = a1 + 1; a2 < articleLineInfos.size() && !articleToRemove.contains(articleLineA1); a2++) {
              ArticleLineInfo articleLineA2 = articleLineInfos.get(a2);
              if (articleToRemove.contains(articleLineA2)) {
                continue;
              }
              IndexInfo indexToCompare = articleLineA2.getIndexInfoByID(i1.getId());
              // Si les deux index visent le même terme
              if (indexToCompare == null || indexToCompare.getValue() == null) {
                continue;
              } else if (i1.getValue().getRectangle().equals(indexToCompare.getValue().getRectangle())) {
                // Ties are settled in order: more index infos wins, then more values aligned with
                // their marker, then the smaller average gap; on a full tie the earlier line A1 is
                // marked.
                if (articleLineA1.getIndexInfos().size() > articleLineA2.getIndexInfos().size()) {
                  articleToRemove.add(articleLineA2);
                } else if (articleLineA1.getIndexInfos().size() < articleLineA2.getIndexInfos().size()) {
                  articleToRemove.add(articleLineA1);
                } else if (articleLineA1.getNbAlignedValueWithMarker() < articleLineA2.getNbAlignedValueWithMarker()) {
                  articleToRemove.add(articleLineA1);
                } else if (articleLineA1.getNbAlignedValueWithMarker() > articleLineA2.getNbAlignedValueWithMarker()) {
                  articleToRemove.add(articleLineA2);
                } else if (articleLineA2.getAverageGap() > articleLineA1.getAverageGap()) {
                  articleToRemove.add(articleLineA2);
                } else {
                  articleToRemove.add(articleLineA1);
                }
              }
            }
          }
        }
      }
      // remove the article lines which share a value with a better one
      articleLineInfos.removeAll(articleToRemove);
    }
  }

  /**
   *
   * @param docIndexArticleLine DocIndex anchor rule who calculated the articleLine for
   * @param articleLineInfos article line who was created and to be filtered
   * @return true if the article line can be kept as a doc index info
   */
  private boolean checkArticleLine(DocIndexArticleLine docIndexArticleLine, ArticleLineInfo articleLineInfos) {
    // let's check if our fresh line seems consistent in its values :)
    return articleLineInfos.getAverageGap() != -1.0 && checkArticleLineRectangles(docIndexArticleLine, articleLineInfos)
      && checkArticleLineRules(docIndexArticleLine, articleLineInfos);
  }

  /**
   * Check if an article line pass is content well formatted regarding its rules
   * @param docIndexArticleLine DocIndex anchor rule who calculated the articleLine for
   * @param articleLineInfos article line who was created and to be filtered
   * @return true if the rules pass
   */
  private boolean checkArticleLineRules(DocIndexArticleLine docIndexArticleLine, ArticleLineInfo articleLineInfos) {
    return docIndexArticleLine.getDocIndexExtractorImplsActivated().stream()
      .allMatch(extractor -> extractor.isRuleValid(articleLineInfos.getIndexInfos(), false, false,
        (r) -> r.getSearchConstraint() != SearchConstraint.None));
  }

  /**
   * Check if an article line has more than 60% of the active captured indexes and if its values all have distinct rectangles
   * @param line DocIndex anchor rule who calculated the articleLine for
   * @param articleLine article line to validate
   * @return true if the line has enough index infos and no two values share the same (or a missing) rectangle
   */
  private boolean checkArticleLineRectangles(DocIndexArticleLine line, ArticleLineInfo articleLine) {
    // Strictly more than 60% of the active captured indexes are required: with 5 active indexes, 3
    // infos fail (3 > 3.0 is false) and 4 or more infos pass.
    if (line.getNBActiveCapturedIndex() * 0.6 < articleLine.getIndexInfos().size()) {
      List<IndexInfo> infos = articleLine.getIndexInfos();
      for (int i1 = 0; i1 < infos.size(); i1++) {
        for (int i2 = i1 + 1; i2 < infos.size(); i2++) {
          // Infos without a value are skipped, but a value without a rectangle rejects the whole
          // line.
          if (infos.get(i1).getValue() == null || infos.get(i2).getValue() == null) {
            continue;
          }
          if (infos.get(i1).getValue().getRectangle() == null) {
            return false;
          }
          if (infos.get(i2).getValue().getRectangle() == null) {
            return false;
          }
          if (infos.get(i1).getValue().getRectangle().equals(infos.get(i2).getValue().getRectangle())) {
            return false;
          }
        }
      }
      return true;
    }
    return false;
  }

  /**
   * Order index info by their vertical height and return the result into a map
   * @param pIndexes list of doc index to handle
   * @param pRPage RPage for sort the vertical height
   * @return map which associate each docIndexes with their list of index info order by vertical height
   */
  private Map<DocIndexes, TreeSet<IndexInfo>> sortByVerticalPosition(List<DocIndexes> pIndexes, RPage pRPage) {
    Map<DocIndexes, TreeSet<IndexInfo>> sortedSet = new HashMap<>();
    pIndexes.forEach(p -> {
      // Values whose sort key is equal count as duplicates in the TreeSet and only the first one
      // is kept; null rectangles all share key 0.
      TreeSet<IndexInfo> list = new TreeSet<>(Comparator.comparingDouble((pv -> calculVerticalPositionOfIndex(pRPage, pv))));
      list.addAll(p.toIndexInfos());
      sortedSet.put(p, list);
    });
    return sortedSet;
  }

  /**
   * Calculate the vertical position for one index info
   * @param pRPage page of the index
   * @param pv index info to be sort
   * @return sorting value
   */
  private double calculVerticalPositionOfIndex(RPage pRPage, IndexInfo pv) {
    if (pv == null || pv.getValue() == null || pv.getValue().getRectangle() == null || pRPage == null || pRPage.getRectangle() == null) {
      return 0;
    } else {
      // Reading-order key: Y1 scaled by the page width plus X1, so a higher line always sorts
      // first and values on the same Y sort left to right. On a 600-wide page, (x=50, y=10) gives
      // 6050 and (x=20, y=11) gives 6620.
      return pv.getValue().getRectangle().getY1() * pRPage.getRectangle().getX2() + pv.getValue().getRectangle().getX1();
    }
  }

  /**
   * Flatten map of doc index in a list for a length of the number of unique docIndexes contains into the map
   * @param nonSystemPagesIndexes map to flatten
   * @return flatten list
   */
  private List<DocIndexes> flattenResultList(Map<String, DocIndexes> nonSystemPagesIndexes) {
    List<DocIndexes> indexes = new ArrayList<>();
    for (DocIndexes currentIndex : nonSystemPagesIndexes.values()) {
      DocIndexes existingDocIndexes = null;
      // Merge the doc indexes sharing the same id
      for (DocIndexes docIndexesExisting : indexes) {
        // Doc indexes with the same id coming from different map keys are merged into the first
        // one seen, so each id appears once in the result.
        if (currentIndex.getId().equals(docIndexesExisting.getId())) {
          existingDocIndexes = docIndexesExisting;
        }
      }
      if (existingDocIndexes != null) {
        existingDocIndexes.addIndexes(currentIndex.getIndexes());
      } else {
        indexes.add(currentIndex);
      }
    }
    return indexes;
  }

}
