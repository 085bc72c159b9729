/*
 * Builds every combination of index values that passes zone and expression rules, taking one
 * candidate per element from a list sorted by element count. The public entry sorts the elements,
 * prunes group and single candidates when their combined cartesian size reaches a configured
 * limit, and decides whether deduced values may be inserted. The private recursive getCombination
 * then walks the elements depth-first, copying the partial combination at each step, letting
 * groups recalculate combinations that hold deduced values and rebuilding deduced indexes at the
 * last step. The injected Configuration supplies both limits, while the caller's lists and their
 * candidate lists are changed in place.
 */
package src.workflow.finder;

import com.google.inject.Inject;
import com.drarotro.common.utils.Configuration;
import com.drarotro.common.utils.ListOperationUtils;
import com.drarotro.easycapture.core.business.document.builder.rules.expression.ARuleIndexExpression;
import com.drarotro.easycapture.core.business.document.builder.rules.expression.SearchConstraint;
import com.drarotro.easycapture.core.business.document.builder.rules.position.ARuleIndexZone;
import com.drarotro.easycapture.core.business.flatDetections.index.AIndexInfo;
import com.drarotro.easycapture.core.business.flatDetections.index.IndexInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import src.workflow.finder.element.AOBElementToCombine;
import src.workflow.finder.element.OBElementToCombine;
import src.workflow.finder.element.OBGroupToCombine;

public class CombinationFinder {
	
	/**
	 * Default ceiling on the product of element counts for deduced values to be allowed; the key
	 * "app.engine.valueDeduced.limitToAdd" overrides it.
	 */
	private static final int MAX_COMBINATION_LIMIT_TO_DEDUCEVALUES = 5000;
	/**
	 * Default threshold for the group product times the single-element product; at or above it,
	 * reduceGroupResultIfNecessary prunes candidates. The key
	 * "app.engine.cartesianProduct.withAloneIndex.maxSize" overrides it.
	 */
	private static final int DEFAULT_MAX_SIZE_CARTESIAN_WITH_ALONE_INDEX_PRODUCT = 500000;

	private final Configuration conf;
	
	@Inject
	private CombinationFinder(Configuration configuration) {
		this.conf = configuration;
	}
	
	/**
	 * Sorts the caller's list in place in ascending order of element count, so elements with fewer
	 * candidates sit at the outer levels of the recursion. It then returns each complete
	 * combination that passes the rules.
	 */
	public List<List<IndexInfo>> getCombination(List<AOBElementToCombine> sourceValues, boolean insertDeduceValues, boolean isGroupCalculation) {
		//Tri de sourceValues
		sourceValues.sort(Comparator.comparingInt(AOBElementToCombine::getElementNumber));
		
		//Keep only the groups of sourceValues
		List<OBGroupToCombine> groupToCombines = ListOperationUtils.filterAndCastList(sourceValues.stream(), OBGroupToCombine.class).collect(Collectors.toList());
		
		// Pruning only applies when at least one group is present.
		if(!groupToCombines.isEmpty())
			reduceGroupResultIfNecessary(sourceValues, groupToCombines);
		
		boolean canDeduceNormalValues = insertDeduceValues;
		// Deduced values are allowed only when the product of all positive element counts stays
		// under the limit. For example, counts 10, 20 and 30 give 6000, which exceeds the default
		// of 5000, so deduction is turned off. The product is taken as a double, so it can't wrap.
		if(canDeduceNormalValues) {
			double product = sourceValues.stream().mapToDouble(AOBElementToCombine::getElementNumber).filter(e -> e>0)
					.reduce(1, (product1, product2) -> product1 * product2);
			canDeduceNormalValues = product <= conf.getInt("app.engine.valueDeduced.limitToAdd", MAX_COMBINATION_LIMIT_TO_DEDUCEVALUES);
		}
		
		// Recursion starts at the first element with no partial combination and no deduced value
		// inserted yet.
		return getCombination(sourceValues, groupToCombines, canDeduceNormalValues, false, null, 0, isGroupCalculation);
	}
	
	/**
	 * Shrinks candidate lists in place, in three stages, while the group product times the single
	 * product stays at or above the limit. First it drops group candidate lists holding a deduced
	 * index, then lists with high idUnit values, then the earliest pages. For example, a group
	 * product of 1000 and a single product of 600 give 600000, which reaches the default of
	 * 500000, so pruning starts.
	 */
	private void reduceGroupResultIfNecessary(List<AOBElementToCombine> sourceValues, List<OBGroupToCombine> groupToCombines) {
		//Keep only the single elements of sourceValues
		List<OBElementToCombine> elementToCombines = ListOperationUtils.filterAndCastList(sourceValues.stream(), OBElementToCombine.class).collect(Collectors.toList());
		
		// The single-element product is taken once here and reused by the first two stages, which
		// only touch groups.
		double product = getMaxCombinationIterationElement(elementToCombines);
		int maxSizeWithAloneIndex = conf.getInt("app.engine.cartesianProduct.withAloneIndex.maxSize", DEFAULT_MAX_SIZE_CARTESIAN_WITH_ALONE_INDEX_PRODUCT);
		
		//Suppression des values dedusible si trop important
		if(getMaxCombinationIterationGroup(groupToCombines) * product >= maxSizeWithAloneIndex) 
			groupToCombines.forEach(g -> g.getIndexes().removeIf(idxs -> idxs.stream().anyMatch(IndexInfo::isDeduced)));
		
		//Suppression des values des dernieres iteration si trop important
		if(getMaxCombinationIterationGroup(groupToCombines) * product >= maxSizeWithAloneIndex) {
			// Highest getMaxIteration over all groups; the caller ensures the list isn't empty, so
			// the orElse value isn't reached.
			int maxGroupIteration = groupToCombines.stream().mapToInt(OBGroupToCombine::getMaxIteration).max().orElse(0);
			// Lowers the idUnit cutoff one step at a time, but only while it stays above 1. With a
			// maximum of 4, lists with idUnit of 4 or more go first, then 3, then 2, so units
			// below 2 always survive this stage.
			while ( getMaxCombinationIterationGroup(groupToCombines) * product >= maxSizeWithAloneIndex && maxGroupIteration>1) {
				// Copied into an effectively final local so the lambda can capture it.
				int maxIteration = maxGroupIteration;
				groupToCombines.forEach(g -> g.getIndexes().removeIf(idxs -> idxs.stream().anyMatch(idx -> idx.getIdUnit() >= maxIteration)));
				maxGroupIteration--;
			}
			
			//Suppression des values des premieres page si trop important
			List<Integer> groupNbPage = groupToCombines.stream().flatMapToInt(c -> c.getIndexes().stream().flatMapToInt(i -> i.stream().mapToInt(AIndexInfo::getNumPage)))
					.distinct().sorted().boxed().collect(Collectors.toList());
			List<Integer> aloneNbPage = elementToCombines.stream().flatMapToInt(i -> i.getValues().stream().mapToInt(AIndexInfo::getNumPage)).distinct()
					.sorted().boxed().collect(Collectors.toList());
			// Each pass removes one earliest page from a list that still has more than one, so the
			// loop ends, and the last page of each kind is kept.
			while ( getMaxCombinationIterationGroup(groupToCombines) * getMaxCombinationIterationElement(elementToCombines) >= maxSizeWithAloneIndex
					&& (groupNbPage.size() > 1 || aloneNbPage.size() > 1)) {
				if(aloneNbPage.size() > 1) {
					int pageAlone = aloneNbPage.get(0);
					aloneNbPage.remove(0);
					// Because pages are consumed in ascending order, removing pages up to
					// pageAlone drops just that earliest remaining page.
					elementToCombines.forEach(e -> e.getValues().removeIf(v -> v.getNumPage() <= pageAlone));
				}
				
				// Recomputes the product after the single-element removal, so group pages are cut
				// only if it is still too large.
				if(groupNbPage.size() > 1 && getMaxCombinationIterationGroup(groupToCombines) * getMaxCombinationIterationElement(elementToCombines) >= maxSizeWithAloneIndex ) {
					int pageGroup = groupNbPage.get(0);
					groupNbPage.remove(0);
					groupToCombines.forEach(e -> e.getIndexes().removeIf(idxs -> idxs.stream().anyMatch(idx -> idx.getNumPage() <= pageGroup)));
				}
			}
		}
	}
	
	/**
	 * Returns the product of positive element counts, as a double so it can't wrap, and ignores
	 * zeros. An empty list gives 1, so an absent group leaves the other factor unchanged.
	 */
	private double getMaxCombinationIterationGroup(List<OBGroupToCombine> groupToCombines) {
		return groupToCombines.stream().mapToDouble(AOBElementToCombine::getElementNumber).filter(e -> e>0)
				.reduce(1, (product1, product2) -> product1 * product2);
	}
	
	/**
	 * Same product as the group variant, for single elements; an empty list gives 1.
	 */
	private double getMaxCombinationIterationElement(List<OBElementToCombine> elementToCombines) {
		return elementToCombines.stream().mapToDouble(AOBElementToCombine::getElementNumber).filter(e -> e>0)
				.reduce(1, (product1, product2) -> product1 * product2);
	}
		
	/**
	 * Appends each candidate of the current element to a copy of startCombination, filters it with
	 * zone rules and group recalculation, and recurses. When deduction is allowed, it also tries a
	 * generated value for this element and a path that skips the element. Each of these two
	 * branches passes canDeduceValues as false, so any one path uses deduction at most once.
	 */
	private List<List<IndexInfo>> getCombination(List<AOBElementToCombine> sourceValues, List<OBGroupToCombine> groupToCombines, boolean canDeduceValues,
			boolean deduceValueInserted, List<IndexInfo> startCombination, int iElementToCombine, boolean isGroupCalculation) {
		// Reached only when sourceValues is empty, giving an empty result.
		if(iElementToCombine >= sourceValues.size())
			return Collections.emptyList();
		
		boolean isLastStep = iElementToCombine >= sourceValues.size() - 1;
		int iNextElement = iElementToCombine+1;

		List<List<IndexInfo>> finalCombination = new LinkedList<List<IndexInfo>>();
		AOBElementToCombine elementToCombine = sourceValues.get(iElementToCombine);
		// Rules come only from elements already placed, up to and including this one, but their ID
		// check runs against the IDs of all elements.
		List<AOBElementToCombine> subSourceValue = sourceValues.subList(0, iNextElement);
		List<String> indexIdsAvailable = getAvailableIDs(sourceValues);
		List<ARuleIndexExpression> ruleExpression = getApplicableExpressionRule(subSourceValue, indexIdsAvailable);
		List<ARuleIndexZone> ruleZone = getApplicableZoneRule(subSourceValue, indexIdsAvailable);
		
		// Each candidate gets its own copy of the prefix, so sibling branches never share a list.
		for (int i = 0; i < elementToCombine.getElementNumber(); i++) {			
			//Get start combination if exist or crate new one
			List<IndexInfo> combination = startCombination != null ? new ArrayList<IndexInfo>(startCombination) : new ArrayList<IndexInfo>();

			//Ajout d'une nouvelle combinaison
			elementToCombine.addElement(combination, i);
			
			//check rules
			if(checkRulesZone(combination, ruleZone)) {
				boolean recalculationGroupOk = true;
				//if deduced value recalcul value
				if(isCombinationContainDeducedValue(combination)) {
					// Each group rewrites the result of the previous one, so group order affects
					// the outcome.
					for (OBGroupToCombine g : groupToCombines) 
						combination = g.recalculateIndex(combination);
					
					//Verification des groupes
					for (OBGroupToCombine g : groupToCombines) 
						if(!checkRulesIndex(combination, g.getExpressionRules())) {
							recalculationGroupOk = false;
							break;
						}
				}
				
				if(recalculationGroupOk) {
					//Fin de la recursivite
					if(deduceValueInserted) {
						// Once a deduced value is in the path, expression rules are checked only
						// here, after calculDeducedIndex rebuilds the deduced indexes from the
						// full combination.
						if(isLastStep) {
							combination = calculDeducedIndex(sourceValues, combination);
							if(checkRulesIndex(combination, ruleExpression))
								finalCombination.add(combination);
						}
						else 
							//Recurrence
							finalCombination.addAll(getCombination(sourceValues, groupToCombines, false, true, combination, iNextElement, isGroupCalculation));
					}
					else if(checkRulesIndex(combination, ruleExpression)) {
						// Without deduced values, expression rules prune at every level, so
						// failing prefixes are never extended.
						if(isLastStep)
							finalCombination.add(combination);
						else {
							//Recurrence
							finalCombination.addAll(getCombination(sourceValues, groupToCombines, canDeduceValues, false, combination, iNextElement, isGroupCalculation));
						}
					}
				}
			}
		}
		
		//If canDeduceValues, create a new combination without evolution
		if(canDeduceValues && !deduceValueInserted) {
			// Adds a generated index built from the current prefix, lets groups recalculate, and
			// skips the result if an equal combination was already found.
			if(elementToCombine.canBeGenerated()) {
				//Get start combination if exist or crate new one
				List<IndexInfo> combination = startCombination != null ? new ArrayList<IndexInfo>(startCombination) : new ArrayList<IndexInfo>();
				
				//Ajout d'une nouvelle combinaison
				combination.add(((OBElementToCombine) elementToCombine).createIndexInfo(combination));
				
				//Recalcul des groupes
				for (OBGroupToCombine g : groupToCombines) 
					combination = g.recalculateIndex(combination);

				//TODO see if recalcul of all combination is better.
				if(!containAlreadyBestCombination(finalCombination, combination)) {
					if(isLastStep) {
						//check rules
						if(checkRulesIndex(combination, ruleExpression)) {
							finalCombination.add(combination);
						}
					}
					else {
						//Inserted deduced value
						finalCombination.addAll(getCombination(sourceValues, groupToCombines, false, true, combination, iNextElement, isGroupCalculation));
					}
				}
			}
		}
		
		// Skip branch: the prefix goes on unchanged. At the first element the prefix is null,
		// which makes both the duplicate check and the rule check return false.
		if(canDeduceValues && !isGroupCalculation) {
			if(!containAlreadyBestCombination(finalCombination, startCombination)) {
				if(isLastStep) {
					//check rules
					if(checkRulesIndex(startCombination, ruleExpression)) {
						finalCombination.add(startCombination);
					}
				}
				else {
					//Inserted deduced value
					finalCombination.addAll(getCombination(sourceValues, groupToCombines, false, true, startCombination, iNextElement, true));
				}
			}
		}
		
		return finalCombination;
	}

	/**
	 * Verify if at least one value of list contains deduced value
	 **/
	private boolean isCombinationContainDeducedValue(List<IndexInfo> combination) {
		for (IndexInfo idx : combination) 
			if(idx.isDeduced())
				return true;
		
		return false;
	}
	
	
	/**
	 * Concatenates the index IDs of all elements in order, keeping duplicates.
	 */
	private List<String> getAvailableIDs(List<AOBElementToCombine> sourceValues) {
		List<String> ids = new ArrayList<>(sourceValues.size());
		for (AOBElementToCombine elem : sourceValues) 
			ids.addAll(elem.getIndexIDs());
		
		return ids;
	}
	
	/**
	 * Collects expression rules only from single elements, since group rules are checked during
	 * recalculation. It skips rules whose constraint is None and rules that
	 * hasEnoughIndexToProcess rejects.
	 */
	private List<ARuleIndexExpression> getApplicableExpressionRule(List<AOBElementToCombine> sourceValues, List<String> indexIdsAvailable) {
		List<ARuleIndexExpression> rules = new ArrayList<>();
		for (AOBElementToCombine elem : sourceValues) {
			if(elem instanceof OBElementToCombine) {
				for (ARuleIndexExpression rule : elem.getExpressionRules()) {
					if(rule.getSearchConstraint() != SearchConstraint.None && rule.hasEnoughIndexToProcess(indexIdsAvailable))
						rules.add(rule);
				}
			}
		}
		
		return rules;
	}
	
	/**
	 * Collects zone rules from single elements whose hasEnoughIndexToProcess accepts the available
	 * IDs, with no constraint filter.
	 */
	private List<ARuleIndexZone> getApplicableZoneRule(List<AOBElementToCombine> sourceValues, List<String> indexIdsAvailable) {
		List<ARuleIndexZone> rules = new ArrayList<>();
		for (AOBElementToCombine elem : sourceValues) {
			if(elem instanceof OBElementToCombine) {
				for (ARuleIndexZone rule : elem.getZoneRules()) {
					if(rule.hasEnoughIndexToProcess(indexIdsAvailable))
						rules.add(rule);
				}
			}
		}
		
		return rules;
	}

	/**
	 * Returns a new list in the same order, replacing each deduced index with one rebuilt by the
	 * single element of the same id. Each rebuild reads the original combination, not earlier
	 * replacements, and a deduced index with no matching element stays as it is.
	 */
	private List<IndexInfo> calculDeducedIndex(List<AOBElementToCombine> sourceValues, List<IndexInfo> combination) {
		List<IndexInfo> resultList = new ArrayList<>(combination.size());
		for (IndexInfo idx : combination) {
			IndexInfo idxToAdd = idx;
			
			if(idx.isDeduced()) {
				for (AOBElementToCombine elem : sourceValues) {
					if(elem instanceof OBElementToCombine && ((OBElementToCombine) elem).getId().equals(idx.getId())) {
						idxToAdd = ((OBElementToCombine) elem).createIndexInfo(combination);
						break;
					}
				}
			}
			
			resultList.add(idxToAdd);
		}
		
		return resultList;
	}
	
	/**
	 * True when any stored combination matches under compareCombinations.
	 */
	private boolean containAlreadyBestCombination(List<List<IndexInfo>> combinations, List<IndexInfo> newCombination) {
		for (List<IndexInfo> combination : combinations) {
			if(compareCombinations(combination, newCombination))
				return true;
		}
		
		return false;
	}

	/**
	 * Matches when sizes are equal and every index of the new list has a non-null formatted value
	 * present somewhere in the old one. Counts aren't compared, so values [a, a] match [a, b].
	 * Null lists never match, and two empty lists do.
	 */
	private boolean compareCombinations(List<IndexInfo> combination, List<IndexInfo> newCombination) {
		if(combination != null && newCombination != null && combination.size() == newCombination.size()) {
			for (IndexInfo idxA : newCombination) {
				boolean found = false;
				for (IndexInfo idxB : combination) {
					if((idxA.getFormattedValue() != null) && (idxA.getFormattedValue().equals(idxB.getFormattedValue()))) {
						found = true;
						break;
					}
				}
				
				if(!found)
					return false;
			}
		}
		else
			return false;
		
		return true;
	}

	/**
	 * A null or empty combination fails, a null rule list passes, and otherwise every rule must
	 * hold.
	 */
	private boolean checkRulesZone(List<IndexInfo> combination, List<ARuleIndexZone> rules) {
		if(combination == null || combination.isEmpty())
			return false;
		
		if(rules == null)
			return true;
		
		for (ARuleIndexZone rule : rules) {
			if(!rule.isRuleValid(combination))
				return false;
		}
		
		return true;
	}
	
	/**
	 * Same checks as the zone variant, applied to expression rules.
	 */
	private boolean checkRulesIndex(List<IndexInfo> combination, List<ARuleIndexExpression> rules) {
		if(combination == null || combination.isEmpty())
			return false;
		
		if(rules == null)
			return true;
		
		for (ARuleIndexExpression rule : rules) {
			if(!rule.isRuleValid(combination))
				return false;
		}
		
		return true;
	}
	
}
