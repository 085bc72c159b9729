package src.workflow.finder;

import com.google.inject.Inject;
import com.drarotro.common.utils.Configuration;
import com.drarotro.common.utils.ListOperationUtils;
import com.drarotro.easycapture.core.business.document.builder.DocIndexArticleLine;
import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractor;
import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractorImpl;
import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractorSimpleGroup;
import com.drarotro.easycapture.core.business.document.builder.DocIndexGroupedExtractor;
import com.drarotro.easycapture.core.business.document.builder.ExtractIndexInfo;
import com.drarotro.easycapture.core.business.document.builder.TemplateEngine;
import com.drarotro.easycapture.core.business.flatDetections.DetectionUnitSource;
import com.drarotro.easycapture.core.business.flatDetections.IndexInfoSource;
import com.drarotro.easycapture.core.business.flatDetections.index.ArticleLineInfo;
import com.drarotro.easycapture.core.business.flatDetections.index.IndexInfo;
import com.drarotro.easycapture.core.model.docData.DocIndexes;
import com.drarotro.easycapture.core.model.physical.Point;
import com.drarotro.easycapture.core.model.physical.Rectangle;
import com.drarotro.easycapture.core.model.physical.RectangleUtils;
import com.drarotro.easycapture.core.model.rdocument.RDocument;
import com.drarotro.easycapture.core.model.rdocument.RPage;
import com.drarotro.easycapture.core.template.Template;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import src.workflow.finder.element.AOBElementToCombine;
import src.workflow.finder.element.OBElementToCombine;
import src.workflow.finder.element.OBGroupToCombine;

public class IndexesFinder {

	private final CombinationFinder combinationFinder;
	private final ArticleLineFinder articleLineFinder;
	// Need to define the maximum number of pages to interpret
	private final int maxPagesToInterpret;
	// Need to define the maximum result group limit, before we stop to do a
	// search on indexesGroup
	private final int maxResultGroupSearchLimit;
	// Above this size, combinations containing deduced values are removed
	private final int limitToRemoveDeduced;
	// The max size of a cartesian product done for a group
	private final int maxSizeOfCartesianWithoutAloneIndex;

	@Inject
	private IndexesFinder(Configuration configuration, CombinationFinder pCombinationFinder,
			ArticleLineFinder pArticleLineFinder) {
		this.combinationFinder = pCombinationFinder;
		this.articleLineFinder = pArticleLineFinder;
		this.maxPagesToInterpret = configuration.getInt("app.engine.indexFinder.maxPageNumberToInterpret", 10);
		this.maxResultGroupSearchLimit = configuration.getInt("app.engine.resultGroups.searchLimit", 1000);
		this.limitToRemoveDeduced = configuration.getInt("app.engine.valueDeduced.limitToRemove", 75000);
		this.maxSizeOfCartesianWithoutAloneIndex = configuration
				.getInt("app.engine.cartesianProduct.withoutAloneIndex.maxSize", 500000);
	}

	/**
	 * Return the list of all best indexesWithoutRules possible, using a single document
	 * 
	 * @param pDocument
	 * @param template
	 * @return
	 */
	public List<IndexInfo> getIndexesWithoutRules(RDocument pDocument, Template template) {
		List<RPage> rpages = getPagesToInterpret(pDocument);
		List<DocIndexes> compilation = getIndexesFromExtractors(template.getIndexesWithoutRulesOrGroup(), rpages);
		List<IndexInfo> indexInfos = new LinkedList<>();
		// get the nearest indexes if exist
		for (DocIndexes docindexes : compilation) {
			IndexInfo info = ExtractIndexInfo.extractNearestIndexInfo(rpages, docindexes);
			if (info == null) {
				info = docindexes.buildNullIndexInfo();
			}
			// format the text from the source value
			info.getValue().setText(docindexes.formatValue(info.getValue().getSourceValue()));
			indexInfos.add(info);
		}
		return indexInfos;
	}

	/**
	 * get all Restriction Index in order to finish the work
	 * 
	 * @param pDocument
	 * @param template
	 * @return
	 */
	public List<IndexInfo> getOtherIndexeFromRestriction(RDocument pDocument, Template template) {
		List<List<DocIndexExtractor>> groupSetOfExtractor = template.getSetOfExtracorsWithRules();
		List<RPage> rpages = getPagesToInterpret(pDocument);
		return groupSetOfExtractor.stream().flatMap(extractors -> getIndexesFromRestriction(rpages, extractors).stream())
				.collect(Collectors.toList());
	}

	/**
	 * Define pages to interpret, if document has more than
	 * maxPagesToInterpret pages, just interpret the first two and the last two
	 * pages
	 * 
	 * @param pDocument
	 * @return
	 */
	private List<RPage> getPagesToInterpret(RDocument pDocument) {
		if (pDocument == null) {
			return Collections.emptyList();
		}
		List<RPage> pagesToInterpret = new ArrayList<>();
		// Pages are numbered from 1. When the document has more than maxPagesToInterpret pages,
		// only the first two and last two are kept, e.g. 12 pages with the default 10 gives pages
		// 1, 2, 11 and 12. Pages the document returns as null are skipped.
		for (int i = 1; i <= pDocument.getNbPage(); i++) {
			// With a short document all pages pass the first test. Under 4 pages the first-two and
			// last-two ranges overlap, but each page is still added only once.
			if (pDocument.getNbPage() <= this.maxPagesToInterpret || i <= 2
					|| i > pDocument.getNbPage() - 2) {
				RPage rPage = pDocument.getPage(i);
				if (rPage != null) {
					pagesToInterpret.add(rPage);
				}
			}
		}
		return pagesToInterpret;
	}

	private List<IndexInfo> getIndexesFromRestriction(List<RPage> rpages, List<DocIndexExtractor> pExtractors) {
		return getIndexesFromRestriction(rpages, pExtractors, true);
	}

	private List<IndexInfo> getIndexesFromRestriction(List<RPage> rpages,
			List<DocIndexExtractor> pExtractors, boolean pInsertDeducedValue) {
		List<AOBElementToCombine> elementsToCombine = new LinkedList<>();
		// The last page is the highest numPage among the pages kept, not the document's page
		// count. With no pages it is 0, so only a page numbered 1 counts as first or last.
		int maxNumPage = rpages.stream().mapToInt(p -> p.numPage).max().orElse(0);
		List<DocIndexExtractorSimpleGroup> extractorSimpleGroups = ListOperationUtils
				.filterAndCastList(pExtractors.stream(), DocIndexExtractorSimpleGroup.class)
				.collect(Collectors.toList());
		List<DocIndexExtractorImpl> extractorAlones = ListOperationUtils
				.filterAndCastList(pExtractors.stream(), DocIndexExtractorImpl.class).collect(Collectors.toList());

		// find our group first
		for (DocIndexExtractorSimpleGroup groupIndex : extractorSimpleGroups) {
			List<DocIndexExtractorImpl> extractors = groupIndex.getDocIndexExtractorImplsActivated();
			List<List<IndexInfo>> resultGroupCartesian = new LinkedList<>();
			for (RPage page : rpages) {
				boolean firstOrLastPage = isFirstOrLastPage(maxNumPage, page);
				// Only first or last page are important to keep, for deduced
				// value (to avoid useless deduced indexes)
				if (firstOrLastPage || resultGroupCartesian.size() < maxResultGroupSearchLimit) {
					resultGroupCartesian.addAll(getPageCombinationForGroup(extractors,
							pInsertDeducedValue && firstOrLastPage, groupIndex.getMaxIterationNumber(), page));
				}
			}
			elementsToCombine.add(new OBGroupToCombine(resultGroupCartesian, groupIndex));
		}

		// now find our elements alones
		List<AOBElementToCombine> aloneIndexes = getIndexesFromExtractors(extractorAlones, rpages).stream()
				.map(doc -> new OBElementToCombine(doc, getExtractorFromList(extractorAlones, doc.getId())))
				.collect(Collectors.toList());
		elementsToCombine.addAll(aloneIndexes);
		// Do the final combination
		List<List<IndexInfo>> resultList = combinationFinder.getCombination(elementsToCombine, pInsertDeducedValue, false);
		// Get the best value of cartesian list
		return getBestResultList(resultList, pExtractors);
	}

	/**
	 * get the first extractor with the given id
	 * 
	 * @param pExtractors
	 * @param pIndexID
	 * @return
	 */
	private DocIndexExtractorImpl getExtractorFromList(List<DocIndexExtractorImpl> pExtractors, String pIndexID) {
		for (DocIndexExtractorImpl extractor : pExtractors) {
			if (extractor.getId().equals(pIndexID)) {
				return extractor;
			}
		}
		return null;
	}

	/**
	 * Get combination of result in a specifics page
	 * 
	 * @param pExtractors
	 * @param introduceCalculatedValues
	 * @param maxGroupIteration this value is used to calculate a quantity of security. use *just* for groups
	 * @param page
	 * @return
	 */
	private List<List<IndexInfo>> getPageCombinationForGroup(List<DocIndexExtractorImpl> pExtractors,
			boolean introduceCalculatedValues, int maxGroupIteration, RPage page) {
		List<AOBElementToCombine> tmpElementsToCombine = getIndexesFromExtractors(pExtractors, page).stream()
				.map(doc -> new OBElementToCombine(doc, getExtractorFromList(pExtractors, doc.getId())))
				.collect(Collectors.toList());

		List<List<IndexInfo>> listTemp = combinationFinder.getCombination(tmpElementsToCombine,
				introduceCalculatedValues, true);
		List<List<IndexInfo>> listCalcul = listTemp;
		// The growth check uses size to the power of the group's iteration count. For example, 20
		// combinations with 4 iterations gives 160000, which is above the default 75000, so
		// combinations holding a deduced value are dropped before the product.
		if (Math.pow(listTemp.size(), maxGroupIteration) > this.limitToRemoveDeduced) {
			listCalcul = listTemp.stream().filter(l -> l.stream().noneMatch(IndexInfo::isDeduced))
					.collect(Collectors.toList());
		}
		List<List<IndexInfo>> finalCartesianProduct = new LinkedList<>();
		// IMPORTANT : to have this kind of results, do the cartesian product
		// only if cartesian not too big, and having a indexGroup
		if (Math.pow(listCalcul.size(), maxGroupIteration) < this.maxSizeOfCartesianWithoutAloneIndex
				&& maxGroupIteration > 1) {
			finalCartesianProduct = flattenGroupProduct(ListOperationUtils.getCartesianProductOfList(listCalcul, 2,
					maxGroupIteration, this::isCartesianProductCombinationValid));
		}
		// Add all single results as well
		finalCartesianProduct.addAll(listTemp);
		return finalCartesianProduct;
	}

	/**
	 * Validate result of a small combination set (not bigger) 
	 * Do a small validation, to remove the maximum of combination no possible
	 * @param pCombination
	 * @return
	 */
	private boolean isCartesianProductCombinationValid(List<List<IndexInfo>> pCombination) {
		List<IndexInfo> flatCombination = pCombination.stream().flatMap(Collection::stream).collect(Collectors.toList());
		// A product is rejected if it holds two or more deduced values, or if the same IndexInfo
		// instance appears twice. The duplicate check compares references, not values.
		return flatCombination.stream().filter(ind -> ind.getSource() == IndexInfoSource.DEDUCED).count()
				< 2
				&& flatCombination.stream()
						.allMatch(indexInfo -> flatCombination.stream().filter(other -> indexInfo == other)
								.count() == 1);
	}

	/**
	 * check if page is the first or last page
	 * We only consider deduced value on the first or the last
	 * 
	 * @param maxNumPage
	 * @param page
	 * @return
	 */
	private boolean isFirstOrLastPage(int maxNumPage, RPage page) {
		// Page 1 counts as first even when it was not among the pages interpreted.
		return page.numPage == 1 || page.numPage == maxNumPage;
	}

	/**
	 * Compute all results, to find the one with the maximum of point
	 * 
	 * @param resultList
	 * @param pExtractors
	 */
	private List<IndexInfo> getBestResultList(List<List<IndexInfo>> resultList,
			List<DocIndexExtractor> pExtractors) {
		List<IndexInfo> bestResult = new ArrayList<>();
		// Starting at negative infinity ensures the first candidate is always taken, whatever its
		// score. When there are no candidates, the result is an empty list.
		double score = Double.NEGATIVE_INFINITY;
		for (List<IndexInfo> tmpResult : resultList) {
			double tmpScore = getResultScore(tmpResult, pExtractors);
			// The comparison is strict, so on a tie the earlier candidate wins.
			if (tmpScore > score) {
				bestResult = tmpResult;
				score = tmpScore;
			}
		}
		return bestResult;
	}

	/**
	 * give a score to the tmpresult
	 * 
	 * @param resultList
	 * @param pExtractors
	 * @return
	 */
	private double getResultScore(List<IndexInfo> resultList, List<DocIndexExtractor> pExtractors) {
		double negativePoint = 0;
		// We calculate a first time how many extractors are empty
		for (DocIndexExtractor extractor : pExtractors) {
			if (extractor instanceof DocIndexExtractorImpl && !haveValue(resultList, extractor)) {
				// A missing alone index costs 100000 and a group with no value at all costs 90000.
				// These outweigh any text-length bonus, so filling more extractors always ranks
				// first.
				negativePoint -= 100000;
			} else if (extractor instanceof DocIndexExtractorSimpleGroup) {
				boolean find = false;
				for (DocIndexExtractor extractorGroup : ((DocIndexExtractorSimpleGroup) extractor)
						.getDocIndexExtractors()) {
					if (haveValue(resultList, extractorGroup)) {
						find = true;
						break;
					}
				}
				if (!find) {
					negativePoint -= 90000;
				}
			}
		}
		// Get text length
		List<String> valueAlreadySeen = new ArrayList<>();
		for (IndexInfo i : resultList) {
			String text = i.getValue().getText();
			double valLenght = text != null ? text.length() : 0;
			// decrease drasticly if value already seen
			if (valLenght > 0 && valueAlreadySeen.contains(text)) {
				// A repeated non-empty text is penalised at 7 points per character instead of
				// earning 8. For example, a 10-character value seen twice scores +80 the first
				// time and -70 the second.
				negativePoint += (valLenght * -7);

			} else {
				if (valLenght > 0 && !valueAlreadySeen.contains(text)) {
					valueAlreadySeen.add(text);
				}
				if (i.isDeduced()) {
					// Deduced value can't be considerate with too many weight
					negativePoint += (-5000 + valLenght);
				} else {
					negativePoint += (valLenght * 8);
				}
			}
			// Add score depending on the marker distance (if find)
			negativePoint += getMarkerPoint(i);
		}
		return negativePoint;
	}

	/**
	 * return a value depending marker and detected point distance
	 * 
	 * @param i
	 * @return
	 */
	private double getMarkerPoint(IndexInfo i) {
		if (i.getValue().getRectangle() != null && !i.getValue().getRectangle().isNullRectangle()
				&& i.getMarker() != null && i.getMarker().getRectangle() != null
				&& !i.getMarker().getRectangle().isNullRectangle()) {
			Point centerValue = i.getValue().getRectangle().getCenter();
			Point centerMarker = i.getMarker().getRectangle().getCenter();
			List<Rectangle> rects = new ArrayList<>();
			rects.add(i.getValue().getRectangle());
			rects.add(i.getMarker().getRectangle());
			// Case in vertical
			if (RectangleUtils.isInCol(rects)) {
				double calculValue = centerValue.getX() > centerMarker.getX()
						? (centerValue.getX() - centerMarker.getX())
						: centerMarker.getX() - centerValue.getX();
				// The penalty grows with the distance up to 350, so it stays between 0 and -350.
				return Math.min(calculValue, 350) * -1;
			} else if (RectangleUtils.isInLine(rects)) {
				double calculValue = centerValue.getY() > centerMarker.getY()
						? centerValue.getY() - centerMarker.getY()
						: centerMarker.getY() - centerValue.getY();
				return Math.min(calculValue, 350) * -1;
			}
			// Case not in vertical or horizontal
			return -400;
		}
		// Case value or marker null
		return -500;
	}

	/**
	 * Add to the current result all indexes that have a defaultvalue if void
	 * 
	 * @param pBestResult
	 * @param template
	 * @return
	 */
	public List<IndexInfo> addDefaultValues(List<IndexInfo> pBestResult, Template template) {
		// This works on a copy, so the caller's list is not changed. It does, however, mutate the
		// IndexInfo objects that the list holds.
		List<IndexInfo> bestResult = pBestResult == null ? new ArrayList<>() : new ArrayList<>(pBestResult);
		if (template != null && template.getActiveExtractors() != null) {
			for (DocIndexExtractor extractor : template.getActiveExtractors()) {
				if (extractor instanceof DocIndexExtractorImpl) {
					DocIndexExtractorImpl ext = (DocIndexExtractorImpl) extractor;
					applyDefaultValueIfNeeded(bestResult, ext);
				}
				if (extractor instanceof DocIndexGroupedExtractor) {
					DocIndexGroupedExtractor ext = (DocIndexGroupedExtractor) extractor;
					if (ext.getDocIndexExtractorImplsActivated() != null) {
						for (DocIndexExtractorImpl extS : ext.getDocIndexExtractorImplsActivated()) {
							applyDefaultValueIfNeeded(bestResult, extS);
						}
					}
				}
			}
		}
		return bestResult;
	}

	private void applyDefaultValueIfNeeded(List<IndexInfo> bestResult, DocIndexExtractorImpl ext) {
		if (ext.haveDefaultValue()) {
			IndexInfo valueFound = findValueFromExtractor(bestResult, ext);
			if (valueFound == null) {
				// The placeholder uses id unit -1 and source NONE. It is added before the default
				// is computed, so it stays in the result even if the default turns out empty.
				valueFound = ext.buildIndexInfo(-1, IndexInfoSource.NONE, new DetectionUnitSource(), null);
				// Important here to add it on the result list, because that
				// will be use after
				bestResult.add(valueFound);
			}
			if (valueFound.valueEmpty()) {
				// use the default value
				String valueStr = ext.getDefaultValue(bestResult);
				// A null or empty default leaves the value empty and keeps its current source.
				if (valueStr != null && !valueStr.isEmpty()) {
					valueFound.setSource(IndexInfoSource.DEFAULT_VALUE);
					valueFound.setValue(new DetectionUnitSource(valueStr));
				}
			}
		}
	}

	/**
	 * check if the list have already a value with this extractor
	 * 
	 * @param resultList
	 * @param extractor
	 * @return
	 */
	private boolean haveValue(List<IndexInfo> resultList, DocIndexExtractor extractor) {
		IndexInfo infoFound = findValueFromExtractor(resultList, extractor);
		if (infoFound != null && !infoFound.valueEmpty()) {
			return true;
		}
		return false;
	}

	/**
	 * return the indexInfo from extractor
	 * 
	 * @param resultList
	 * @param extractor
	 * @return
	 */
	private IndexInfo findValueFromExtractor(List<IndexInfo> resultList, DocIndexExtractor extractor) {
		for (IndexInfo idx : resultList) { // NOSONAR
			// This returns the first entry with a matching id. For group results with several id
			// units, only the first one found is checked.
			if (idx.getId().equals(extractor.getId())) {
				return idx;
			}
		}
		return null;
	}

	/**
	 * we have a list of already process cartesian list flatten to idUnit 1 to n
	 * We need to flatten it to 1 set of 1 (all elements on same idUnit) to 2
	 * set of 2 etc...
	 * 
	 * @param resultGroup
	 * @return
	 */
	private List<List<IndexInfo>> flattenGroupProduct(List<List<List<IndexInfo>>> resultGroup) {
		List<List<IndexInfo>> result = new ArrayList<>(resultGroup.size());
		for (List<List<IndexInfo>> firstStep : resultGroup) {
			int sizeOfSecondStep = 0;
			for (List<IndexInfo> info : firstStep) {
				sizeOfSecondStep += info.size();
			}
			List<IndexInfo> newList = new ArrayList<>(sizeOfSecondStep);
			// Each inner list in the product becomes one group row. Its cloned indexes get idUnit
			// 1, 2 and so on in product order; the originals are not changed.
			int idUnit = 1;
			for (List<IndexInfo> secondStep : firstStep) {
				List<IndexInfo> duplicatedIndex = new ArrayList<>(secondStep.size());
				for (IndexInfo thirdStep : secondStep) {
					IndexInfo newIndex = thirdStep.cloneIndex();
					newIndex.setIdUnit(idUnit);
					duplicatedIndex.add(newIndex);
				}
				newList.addAll(duplicatedIndex);
				idUnit++;
			}
			result.add(newList);
		}
		return result;
	}

	/**
	 * Exec all search for each indexes in pages
	 * 
	 * @param extractors
	 * @param rpages
	 * @return
	 */
	private List<DocIndexes> getIndexesFromExtractors(List<DocIndexExtractorImpl> extractors, List<RPage> rpages) {
		Map<RPage, List<DocIndexes>> nonSystemPagesIndexes = TemplateEngine.getIndexes(extractors, rpages);
		Map<String, DocIndexes> compilation = new HashMap<>();
		// When we have indexes composed for each page, we create a compilation
		// with using the first index found.
		for (RPage rpage : rpages) {
			List<DocIndexes> indexes = nonSystemPagesIndexes.get(rpage);
			// Every requested page must be a key in the TemplateEngine result, or this loop fails
			// on null.
			for (DocIndexes entry : indexes) {
				String key = entry.getId();
				// Indexes with the same id found on later pages are merged into the first page's
				// DocIndexes object. Page order therefore decides which object is kept, while the
				// output order follows HashMap order.
				if (compilation.containsKey(key)) {
					compilation.get(key).addIndexes(entry.getIndexes());
				} else {
					compilation.put(key, entry);
				}
			}
		}
		return new ArrayList<>(compilation.values());
	}

	private List<DocIndexes> getIndexesFromExtractors(List<DocIndexExtractorImpl> extractors, RPage page) {
		Map<RPage, List<DocIndexes>> nonSystemPagesIndexes = TemplateEngine.getIndexes(extractors, page);
		return (nonSystemPagesIndexes.get(page));
	}

	/**
	 * Get the detect ArticleLines
	 * 
	 * @param pDocument
	 * @return
	 */
	public List<ArticleLineInfo> getArticleLines(RDocument pDocument, Template template) {
		if (pDocument == null) {
			return new ArrayList<>();
		}
		List<DocIndexArticleLine> docIndexArticleLines = template.getExtractorByClass(DocIndexArticleLine.class)
				.stream().filter(o -> o.IsActivated() && o.IsCaptured()).collect(Collectors.toList());
		// This check never fires, because collect always returns a list. A null template, however,
		// fails earlier.
		if (docIndexArticleLines == null) {
			return new ArrayList<>();
		}
		List<ArticleLineInfo> finalList = new ArrayList<>();
		for (DocIndexArticleLine docIndexArticleLine : docIndexArticleLines) { // NOSONAR
			finalList.addAll(this.articleLineFinder.handlingDocIndexArticleLines(pDocument, docIndexArticleLine));
		}
		return finalList;
	}
}
