/*
 * Picks, from a list of candidate buyers, the one whose name, address, zip code and city best
 * match text on the document's first page, then attaches it to the document bean and saves that
 * bean. Each line of page one, and each word of that line, is scored against every buyer's fields
 * through the similarity service. A score is kept only above a per-field threshold and is stored
 * in one of five per-field lists held as instance fields. The kept scores are then summed per
 * buyer with per-field weights, and the highest total wins. The lists are reset at the start of
 * each search.
 */
package src.workflow.finder;

import com.google.inject.Inject;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDao;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.model.rdocument.RDocument;
import com.drarotro.easycapture.core.model.rdocument.RLine;
import com.drarotro.easycapture.core.model.rdocument.RPage;
import com.drarotro.easycapture.core.model.rdocument.RWord;
import com.drarotro.easycapture.core.services.corporate.BuyerService;
import com.drarotro.easycapture.core.services.external.SimilarityService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import play.Logger;

public class BuyerFinder {

  private final BuyerService buyerService;
  private final DocumentBeanDao docDao;
  private final SimilarityService similarityService;

  /**
   * Orders pairs by ascending similarity score.
   */
  private final Comparator<BuyerPair> comparator;

  /**
   * One list per compared field, rebuilt by every search that reaches the scoring step and read
   * afterwards by getBuyerByRateSimilarity.
   */
  private List<BuyerPair> buyerPairslevenshteinName;
  private List<BuyerPair> buyerPairslevenshteinAdress;
  private List<BuyerPair> buyerPairslevenshteinZipCode;
  private List<BuyerPair> buyerPairslevenshteinCity;
  private List<BuyerPair> buyerPairslevenshteinCityZipCode;

  @Inject
  public BuyerFinder(BuyerService buyerService, DocumentBeanDao documentBeanDao, SimilarityService similarityService) {
    this.buyerService = buyerService;
    this.docDao = documentBeanDao;
    this.similarityService = similarityService;
    this.comparator = Comparator.comparingDouble(o -> o.rateSimilarity);
  }

  /**
   * Returns null and saves nothing when no buyer is found; otherwise the buyer's templates are
   * completed before it is stored on the bean and the bean is saved.
   */
  public Buyer apply(RDocument rdocument, DocumentBean bean, List<Buyer> buyers) {
    Buyer corporate = findBuyer(buyers, rdocument);
    if (corporate != null) {
      buyerService.completeTemplatesBuyer(corporate);
      bean.setBuyer(corporate);
      docDao.save(bean);
      return corporate;
    }
    return null;
  }

  /**
   * Find the buyer to set to the Document
   * @param buyers Buyers to compare
   * @param rdocument document whose first page is compared with the buyers
   * @return The buyer who matches best.
   */
  private Buyer findBuyer(List<Buyer> buyers, RDocument rdocument) {
    if (buyers == null) {
      return null;
    }
    // A single candidate is returned without reading the document at all.
    if (buyers.size() == 1) {
      return buyers.get(0);
    }
    // An empty buyer list still reaches this point, leaves every list empty and ends with a null
    // result.
    this.buyerPairslevenshteinName = new LinkedList<>();
    this.buyerPairslevenshteinAdress = new LinkedList<>();
    this.buyerPairslevenshteinZipCode = new LinkedList<>();
    this.buyerPairslevenshteinCity = new LinkedList<>();
    this.buyerPairslevenshteinCityZipCode = new LinkedList<>();
    if (rdocument != null) {
      RPage firstPage = rdocument.getPage(1);
      if (firstPage != null) {
        for (Buyer corp : buyers) {
          // Both the whole line and each of its words are scored, so a field can match either a
          // full line or a single word.
          for (RLine extractedName : firstPage.getLines()) {
            calculateSimilarity(extractedName.text(), corp);
            for (RWord extractWord : extractedName.getElement()) {
              calculateSimilarity(extractWord.text(), corp);
            }
          }
        }
      }
    }
    sortPairsLists();
    return getBuyerByRateSimilarity();
  }

  private void sortPairsLists() {
    buyerPairslevenshteinName.sort(comparator);
    buyerPairslevenshteinAdress.sort(comparator);
    buyerPairslevenshteinZipCode.sort(comparator);
    buyerPairslevenshteinCity.sort(comparator);
    buyerPairslevenshteinCityZipCode.sort(comparator);
  }

  private void calculateSimilarity(String pText, Buyer pBuyer) {
    String pTextLower = pText.toLowerCase();
    // Thresholds are strict lower bounds on the score: 0.95 for the zip code and 0.5 for every
    // other field.
    calculateSimilarity(buyerPairslevenshteinName, pBuyer, pTextLower, pBuyer.getName().toLowerCase(), 0.5);
    if (pBuyer.getAddress() != null) {
      // The address is compared as a whole and also as every run of three consecutive words.
      for (String pAdress : splitInStringList(pBuyer.getAddress(), 3)) {
        calculateSimilarity(buyerPairslevenshteinAdress, pBuyer, pTextLower, pAdress.toLowerCase(), 0.5);
      }
    }
    if (pBuyer.getZipCode() != null) {
      calculateSimilarity(buyerPairslevenshteinZipCode, pBuyer, pTextLower, pBuyer.getZipCode().toLowerCase(), 0.95);
    }
    if (pBuyer.getCity() != null) {
      calculateSimilarity(buyerPairslevenshteinCity, pBuyer, pTextLower, pBuyer.getCity().toLowerCase(), 0.5);
    }
    if (pBuyer.getCity() != null && pBuyer.getZipCode() != null) {
      calculateSimilarity(buyerPairslevenshteinCityZipCode, pBuyer, pTextLower, pBuyer.getZipCode().toLowerCase() + " " + pBuyer.getCity().toLowerCase(), 0.5);
    }
  }

  /**
   * The text is scored whole and as every run of five consecutive words; each fragment that scores
   * above minSimilarityRate becomes its own pair, so one buyer can collect several pairs per
   * field.
   */
  private void calculateSimilarity(List<BuyerPair> buyerList, Buyer pBuyer, String pText, String pBuyerText, double minSimilarityRate) {
    for (String pTextSplitted : splitInStringList(pText, 5)) {
      BuyerPair buyerPairlevenshtein = new BuyerPair(pBuyer, pTextSplitted);
      buyerPairlevenshtein.rateSimilarity = similarityService.calculateTextSimilarity(pTextSplitted, pBuyerText);
      if (buyerPairlevenshtein.rateSimilarity > minSimilarityRate) {
        buyerList.add(buyerPairlevenshtein);
      }
    }
  }

  /**
   * Returns the whole text followed by each window of nbWord consecutive space-separated words.
   * For example, "a b c d" with nbWord 3 gives "a b c d", "a b c" and "b c d". A text with fewer
   * than nbWord words gives only itself.
   */
  private List<String> splitInStringList(String text, int nbWord) {
    List<String> listResult = new ArrayList<>();
    listResult.add(text);
    final String[] listText = text.split(" ");
    for (int i = 0; i < listText.length - (nbWord - 1); i++) {
      String wordCombination = listText[i];
      for (int j = 1; j < nbWord; j++) {
        wordCombination += " " + listText[i + j];
      }
      listResult.add(wordCombination);
    }
    return listResult;
  }

  /**
   * Weights are 0.3 for name, 2 for address, 0.5 for zip code, 0.5 for city and 1 for the zip-city
   * pair. For example, a buyer with one name pair at 0.8 and one zip pair at 1.0 totals 0.8*0.3 +
   * 1.0*0.5 = 0.74.
   */
  private Buyer getBuyerByRateSimilarity() {
    HashMap<Buyer, Double> averageBuyer = new HashMap<>();
    fillAverageBuyer(averageBuyer, buyerPairslevenshteinName, 0.3);
    fillAverageBuyer(averageBuyer, buyerPairslevenshteinAdress, 2);
    fillAverageBuyer(averageBuyer, buyerPairslevenshteinZipCode, 0.5);
    fillAverageBuyer(averageBuyer, buyerPairslevenshteinCity, 0.5);
    fillAverageBuyer(averageBuyer, buyerPairslevenshteinCityZipCode, 1);
    Buyer resultBuyer = null;
    double rateOfBuyer = 0;
    for (Map.Entry<Buyer, Double> entry : averageBuyer.entrySet()) {
      Logger.debug("Average BUYER : " + entry.getKey().getName() + " - " + entry.getValue());
      // On equal totals the buyer seen first in HashMap iteration order is kept. With no kept
      // pairs the map is empty and null is returned.
      if (resultBuyer == null) {
        resultBuyer = entry.getKey();
        rateOfBuyer = entry.getValue();
        continue;
      }
      if (rateOfBuyer < entry.getValue()) {
        resultBuyer = entry.getKey();
        rateOfBuyer = entry.getValue();
      }
    }
    return resultBuyer;
  }

  private void fillAverageBuyer(HashMap<Buyer, Double> averageBuyer, List<BuyerPair> buyerPairs, double coef) {
    for (BuyerPair bp : buyerPairs) {
      averageBuyer.put(bp.buyer, averageBuyer.getOrDefault(bp.buyer, 0.0) + bp.rateSimilarity * coef);
    }
  }

  /**
   * Links one buyer to the text fragment it was scored against; rateSimilarity is assigned after
   * construction.
   */
  private class BuyerPair {
    public final Buyer buyer;
    public final String extractedBuyerName;
    public double rateSimilarity;

    public BuyerPair(Buyer buyer, String extractedBuyerName) {
      this.buyer = buyer;
      this.extractedBuyerName = extractedBuyerName;
    }
  }

}
