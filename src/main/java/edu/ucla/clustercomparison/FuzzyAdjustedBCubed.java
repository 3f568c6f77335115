package edu.ucla.clustercomparison;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/******************************************************************************************
 * Implementation of the fuzzy extension of BCubed intended to address the problem of
 * comparing items that may fit in many clusters, each with some weight.
 * <p>
 * One of the core ideas in this extension is to compute the agreement between the
 * "weights" to each cluster two items may belong to; in some circumstances this
 * measure could be changed (e.g. to the dot product), so MAKE SURE you review the code to
 * assess whether it is appropriate in your setting.
 ******************************************************************************************/
public class FuzzyAdjustedBCubed
{
  /****************************************************************************************
   * Generates Fuzzy-Adjusted-BCubed scores
   ****************************************************************************************/
  public static void main(String[] args) throws Exception
  {
    // check args
    if (args.length != 2) {
      System.out.println("java fuzzy-adjusted-bcubed.jar gold.key to-evaluate.key");
      return;
    }
    
    // read in the contents of the gold key (term -> instance id -> cluster id -> weight)
    Map<String, Map<String, Map<String, Double>>> goldKey = KeyUtil.loadKey(args[0]);
    
    // read in the contents of the evaluation key
    Map<String, Map<String, Map<String, Double>>> testKey = KeyUtil.loadKey(args[1]);
    
    // process all data per entry
    Map<String, Double> termToAvgPrecision = new HashMap<String, Double>();
    Map<String, Double> termToAvgRecall = new HashMap<String, Double>();
    // Only terms present in the gold key are evaluated, so terms that appear only in the
    // evaluation key are ignored.
    for(Map.Entry<String, Map<String, Map<String, Double>>> e : goldKey.entrySet()) {
      String term = e.getKey();
      
      Map<String, Map<String, Double>> instanceToGoldRatings = e.getValue();
      Map<String, Map<String, Double>> instanceToTestRatings = testKey.get(term);
      if(instanceToTestRatings == null) {
        System.out.printf("%s had no instances labeled in the evaluation key%n", term);
        // A term missing from the evaluation key still enters the overall average with 0 precision
        // and 0 recall.
        termToAvgPrecision.put(term, 0.0); termToAvgRecall.put(term, 0.0);
        continue;
      }
      double[] result = computeAdjustedBCubed(instanceToGoldRatings, instanceToTestRatings);
      double avgPrecision = result[0];
      double avgRecall = result[1];
      
      termToAvgPrecision.put(term, avgPrecision);
      termToAvgRecall.put(term, avgRecall);
    }
    
    // report results
    double pSum = 0, rSum = 0;
    System.out.println("===================================================================");
    System.out.println("term\tprecision\trecall\tf-score");
    System.out.println("-------------------------------------------------------------------");
    for(Map.Entry<String, Double> e : termToAvgPrecision.entrySet()) {
      String term = e.getKey();
      double avgPrecision = e.getValue();
      // Both maps are filled for exactly the same terms, so this lookup always finds a value.
      double avgRecall = termToAvgRecall.get(term);
 
      // The guard keeps a term with precision and recall both 0 at an F-score of 0 instead of 0/0.
      double fScore = (avgPrecision+avgRecall) > 0
          ? 2*avgPrecision*avgRecall / (avgPrecision+avgRecall)
          : 0;
        
      System.out.println(term+"\t"+avgPrecision+"\t"+avgRecall+"\t"+fScore);
      pSum += avgPrecision;
      rSum += avgRecall;
    }
    System.out.println("-------------------------------------------------------------------");
    // This is a macro-average over terms, each term weighted equally regardless of its instance
    // count. An empty gold key divides by zero and prints NaN.
    double precision = pSum / termToAvgPrecision.size();
    double recall = rSum/ termToAvgPrecision.size();
    // The overall F-score is the harmonic mean of the averaged precision and recall, not the
    // average of the per-term F-scores.
    double fscore = (precision+recall) > 0 ? 2*precision*recall / (precision+recall) : 0;
    System.out.println("all\t"+precision+"\t"+recall+"\t"+fscore);
    System.out.println("===================================================================");
  }
  

  /****************************************************************************************
   * Computes the extent to which two instances agree, given their cluster weight vectors;
   * the more different the vectors are, the lower their 'agreement' score will be
   * 
   * @param c1weights a map of {cluster -> weight} information for instance number 1
   * @param c2weights a map of {cluster -> weight} information for instance number 2
   * @return the summed agreement over the clusters shared by both instances
   ****************************************************************************************/
  static double fuzzyAgreement(Map<String, Double> c1weights, Map<String, Double> c2weights)
  {
    // find the clusters both instances belong to
    Set<String> clusters = new HashSet<String>(c1weights.keySet());
    // The intersection is taken on a copy, because removing from keySet() directly would delete
    // entries from the caller's map.
    clusters.retainAll(c2weights.keySet());
    // With no shared cluster the agreement is 0, and computeBCubed treats this as no agreement at
    // all.
    if(clusters.isEmpty()) return 0.0;
    double agreement = 0;
    // Each shared cluster adds a value in [0,1] when the weights lie in [0,1], so the total is not
    // capped at 1. For example, {a:0.7, b:0.3} against {a:0.5, c:0.5} shares only a and gives 1 -
    // 0.2 = 0.8; two identical weight maps over two clusters give 2.0.
    for(String c : clusters) {
      // find the distance between this particular cluster's weights
      Double w1 = c1weights.get(c);
      if(w1 == null) w1 = 0.0;
      Double w2 = c2weights.get(c);
      if(w2 == null) w2 = 0.0;
      
      // classic transformation from distance to agreement
      agreement += 1.0 - Math.abs(w1-w2);
    }
    
    // return the total agreement
    return agreement;
  }
  
  // running sums of pairwise fuzzy agreement, used to report averages
  static double gPairSum = 0;
  static double tPairSum = 0;
  static int numTestComps = 0;
  

  /****************************************************************************************
   * Computes chance-adjusted Fuzzy-BCubed precision and recall, given the gold and the
   * test key
   * 
   * @param instanceToGoldRatings gold key
   * @param instanceToTestRatings test key
   ****************************************************************************************/
  public static double[] computeAdjustedBCubed(
      Map<String, Map<String, Double>> instanceToGoldRatings,  
      Map<String, Map<String, Double>> instanceToTestRatings)
  {
    // step 1: compute actual precision and recall
    double[] result = computeBCubed(instanceToGoldRatings, instanceToTestRatings);
    double avgPrecision = result[0];
    double avgRecall = result[1];
    
    // step 2: compute expected random precision and recall
    gPairSum = 0;
    tPairSum = 0;
    numTestComps = 0;
    double[] expectedResult = expectedHack(instanceToGoldRatings, instanceToTestRatings);
    double expectedAvgPrecision = expectedResult[0];
    double expectedAvgRecall = expectedResult[1];
    
    // When no pair was compared, numTestComps is 0 and both averages print as NaN.
    System.out.printf("Average gold FA: %f, test FA: %f%n", 
        gPairSum / numTestComps, tPairSum / numTestComps);
    System.out.printf("adjusted precision = (%f - %f) / (1 - %f)%n",
        avgPrecision, expectedAvgPrecision, expectedAvgPrecision);
    System.out.printf("adjusted recall = (%f - %f) / (1 - %f)%n",
        avgRecall, expectedAvgRecall, expectedAvgRecall);
    
    // Chance adjustment is (observed - expected) / (1 - expected). For example, observed 0.8 and
    // expected 0.6 give 0.2 / 0.4 = 0.5; a key scoring below chance gets a negative value. An
    // expected value of exactly 1.0 returns 0 instead of dividing by zero.
    return new double[]{
        (expectedAvgPrecision == 1.0) 
          ? 0.0 : (avgPrecision - expectedAvgPrecision) / (1-expectedAvgPrecision),
        (expectedAvgRecall == 1.0)
          ? 0.0 : (avgRecall - expectedAvgRecall) / (1-expectedAvgRecall)
    };
  }
  
  
  /****************************************************************************************
   * Computes the expected values for Fuzzy-BCubed precision and recall
   * 
   * @param instanceToGoldRatings gold key
   * @param instanceToTestRatings test key
   ****************************************************************************************/
  private static double[] computeExpectedBCubed(
      Map<String, Map<String, Double>> instanceToGoldRatings,  
      Map<String, Map<String, Double>> instanceToTestRatings)
  {
    // number of items in the key -- naive assumption: all items appear in all keys
    double n = instanceToGoldRatings.size();
    
    double fuzzyAgreementSum = 0.0;
    
    // count how many instances each cluster has in each key
    Counter<String> gClusterCounts = new Counter<String>();
    for(Map<String, Double> m : instanceToGoldRatings.values())
      gClusterCounts.countAll(m.keySet());
    Counter<String> tClusterCounts = new Counter<String>();
    for(Map<String, Double> m : instanceToTestRatings.values())
      tClusterCounts.countAll(m.keySet());
    
    // expectation heuristic: pick random weights based on the observed weights
    // first, compute the observed weights per cluster
    Map<String, List<Double>> gClusterWeights = new HashMap<String, List<Double>>();
    for(String gCluster : gClusterCounts.keySet())
      gClusterWeights.put(gCluster, new ArrayList<Double>());
    for(Map<String, Double> m : instanceToGoldRatings.values()) {
      for(Map.Entry<String, Double> e : m.entrySet())
        gClusterWeights.get(e.getKey()).add(e.getValue());
    }
    Map<String, List<Double>> tClusterWeights = new HashMap<String, List<Double>>();
    for(String tCluster : tClusterCounts.keySet())
      tClusterWeights.put(tCluster, new ArrayList<Double>());
    for(Map<String, Double> m : instanceToTestRatings.values()) {
      for(Map.Entry<String, Double> e : m.entrySet())
        tClusterWeights.get(e.getKey()).add(e.getValue());
    }
    
    // next, (based on the number of instances in each key) compute the expected
    // membership value for each cluster in each key
    Map<String, Double> expectedGweights = new HashMap<String, Double>();
    Map<String, Double> expectedTweights = new HashMap<String, Double>();
    for(Map.Entry<String, List<Double>> e : gClusterWeights.entrySet())
      expectedGweights.put(e.getKey(), expectedValue(e.getValue(), instanceToGoldRatings.size()));
    for(Map.Entry<String, List<Double>> e : tClusterWeights.entrySet())
      expectedTweights.put(e.getKey(), expectedValue(e.getValue(), instanceToTestRatings.size()));
      
    // naive assumption that the membership of the instances are the cluster's membership
    double goldFuzzyAgreement = fuzzyAgreement(expectedGweights, expectedGweights);
    double testFuzzyAgreement = fuzzyAgreement(expectedTweights, expectedTweights);
    
    System.out.printf("Expected g agreement: %f, t agreement: %f%n", 
        goldFuzzyAgreement, testFuzzyAgreement);
    
    // compute the probability of two items being in a cluster together in the gold
    double gProb = 1.0;
    for(Map.Entry<String, Integer> e : gClusterCounts.entrySet()) {
      int members = e.getValue();
      double firstInClusterProb = members / n;
      double secondInClusterProb = (members-1) / (n-1.0);
      double bothNotIn = 1.0 - (firstInClusterProb*secondInClusterProb);
      gProb *= bothNotIn;
    }
    gProb = 1.0 - gProb;
    System.out.printf("Expected probability of items paired in gold: %f%n", gProb);
    
    // compute the probability of two items being in a cluster together in the test
    double tProb = 1.0;
    for(Map.Entry<String, Integer> e : tClusterCounts.entrySet()) {
      int members = e.getValue();
      double firstInClusterProb = members / n;
      double secondInClusterProb = (members-1) / (n-1.0);
      double bothNotIn = 1.0 - (firstInClusterProb*secondInClusterProb);
      tProb *= bothNotIn;
    }
    tProb = 1.0 - tProb;
    System.out.printf("Expected probability of items paired in test: %f%n", tProb);
    
    double precisionSum = 0;
    double recallSum = 0;
    
    // for each cluster, estimate how many of its pairs are expected to share a cluster
    int pCount=0, rCount=0;
    for(Map.Entry<String, Integer> e : gClusterCounts.entrySet()) {      
      int gCount = e.getValue();
      int numPairs = gCount;
      
      // how many of the expected pairs will share the same cluster in the test?
      int expectedPairsSharingClusterInTest = (int)Math.round(numPairs*tProb);
      precisionSum += expectedPairsSharingClusterInTest *
        (Math.min(goldFuzzyAgreement, testFuzzyAgreement) / goldFuzzyAgreement);
      pCount += numPairs;
    }
    for(Map.Entry<String, Integer> e : tClusterCounts.entrySet()) {      
      int tCount = e.getValue();
      int numPairs = tCount;
      
      // how many of the expected pairs will share the same cluster in the gold?
      int expectedPairsSharingClusterInGold = (int)Math.round(numPairs*gProb);
      recallSum += expectedPairsSharingClusterInGold *
        (Math.min(goldFuzzyAgreement, testFuzzyAgreement) / testFuzzyAgreement);
      rCount += numPairs;
    }
    
    // compute expected precision and recall
    double precision = gProb * ((tProb*(n-1))/n) *
      (Math.min(goldFuzzyAgreement, testFuzzyAgreement) / goldFuzzyAgreement);
    System.out.printf("expected precision = %f * %f * (%f / %f) = %f%n",
        tProb, gProb, 
        Math.min(goldFuzzyAgreement, testFuzzyAgreement),
        goldFuzzyAgreement, precision);
    
    double recall = tProb * ((gProb*(n-1) / n)) *
      (Math.min(goldFuzzyAgreement, testFuzzyAgreement) / testFuzzyAgreement);
    System.out.printf("expected recall = %f * %f * (%f / %f) = %f%n",
        tProb, gProb, 
        Math.min(goldFuzzyAgreement, testFuzzyAgreement),
        testFuzzyAgreement, recall);
    return new double[]{precision, recall};
  }
  
  /****************************************************************************************
   * Computes the expected value of a list of numbers; as these correspond here to observed
   * weights, simulate membership expectations
   ****************************************************************************************/
  private static double expectedValue(List<Double> observed, int size)
  {
    double sum = 0;
    for(double d : observed) {
      sum += d;
    }
    return sum / size;
  }


  /****************************************************************************************
   * Computes random precision and recall to estimate how well a random key does on key
   *
   * @param instanceToGoldRatings gold key
   * @param instanceToTestRatings test key
   ****************************************************************************************/
  private static double[] expectedHack(
      Map<String, Map<String, Double>> instanceToGoldRatings,
      Map<String, Map<String, Double>> instanceToTestRatings)
  {
    // number of times to shuffle the keys and compute the FuzzyBCubed score
    int n = instanceToGoldRatings.size() * 50;

    // sums of estimated precision and recall
    double pSum = 0, rSum = 0;

    // Every iteration runs the quadratic computeBCubed on freshly shuffled copies. For example, 20
    // instances mean 1000 shuffles. An empty gold key gives n = 0 and returns NaN for both values.
    for(int i=0; i<n; i++) {
      // shuffle the given keys
      Map<String, Map<String, Double>> g = shuffle(instanceToGoldRatings);
      Map<String, Map<String, Double>> t = shuffle(instanceToTestRatings);

      // evaluate the shuffled keys
      double pr[] = computeBCubed(g, t);
      pSum += pr[0];
      rSum += pr[1];
    }

    // return estimated precision and recall
    return new double[] {pSum/n, rSum/n};
  }
  
  
  /****************************************************************************************
   * Helper method: randomly shuffles the key m
   ****************************************************************************************/
  private static Map<String, Map<String, Double>> shuffle(
      Map<String, Map<String, Double>> m)
  {
    // map each attribute and dimension in the key to a index in a matrix
    Indexer<String> rows = new Indexer<String>();
    Indexer<String> cols = new Indexer<String>();
    for(Map.Entry<String, Map<String, Double>> e : m.entrySet()) {
      rows.index(e.getKey());
      for(String s : e.getValue().keySet())
        cols.index(s);
    }

    // create a matrix to hold the shuffled weights
    double mat[][] = new double[rows.size()][cols.size()];

    // populate the matrix
    for(Map.Entry<String, Map<String, Double>> e : m.entrySet()) {
      // The second index() call on keys already seen in the first pass is used as a lookup of
      // their row or column.
      int r = rows.index(e.getKey());
      for(Map.Entry<String, Double> e2 : e.getValue().entrySet()) {
        int c = cols.index(e2.getKey());
        mat[r][c] = e2.getValue();
      }
    }

    // do the shuffling; swapping needs at least two rows
    int nc = cols.size(), nr = rows.size();
    // The generator is unseeded, so the expected scores, and with them the adjusted scores, vary
    // slightly between runs.
    Random rand = new Random();
    // Swaps stay within one column. Each cluster's multiset of weights is therefore kept, while
    // the weights an instance holds across clusters are mixed. The count of 10000 swaps is fixed
    // whatever the key size. The nr > 1 guard is required because the loop that picks r2 would
    // never end with a single row.
    for(int i=0; nr > 1 && i<10000; i++) {
      // swap the weights of two random rows in a random column
      int r1 = rand.nextInt(nr), r2 = r1;
      while (r1 == r2) r2 = rand.nextInt(nr);
      int c = rand.nextInt(nc);
      double tmp = mat[r1][c];
      mat[r1][c] = mat[r2][c];
      mat[r2][c] = tmp;
    }

    // rewrite the shuffled weights as a map
    Map<String, Map<String, Double>> shuffled = new HashMap<String, Map<String, Double>>(m.size());
    for(int r=0; r<nr; r++) {
      String s1 = rows.find(r);
      Map<String, Double> vals = new HashMap<String, Double>();
      shuffled.put(s1, vals);
      for(int c=0; c<nc; c++) {
        String s2 = cols.find(c);
        // Only non-zero weights are written back, so a shuffled instance holds just the clusters
        // it was given and computeBCubed skips pairs that share none, as for the original keys.
        if(mat[r][c] != 0.0) vals.put(s2, mat[r][c]);
      }
    }

    // return the shuffled key
    return shuffled;
  }


  /****************************************************************************************
   * Returns the Fuzzy-BCubed score for the given keys. This is not adjusted for chance.
   * 
   * @param instanceToGoldRatings maps entries -> clusters -> weight; this is the gold key
   * @param instanceToTestRatings maps entries -> clusters -> weight; this is the test key
   * @return an array holding the precision and the recall
   ****************************************************************************************/
  private static double[] computeBCubed(
      Map<String, Map<String, Double>> instanceToGoldRatings,
      Map<String, Map<String, Double>> instanceToTestRatings)
  {
    double precisionSum = 0;
    double recallSum = 0;
    
    // for each instance this key deals with
    for(Map.Entry<String, Map<String, Double>> e : instanceToGoldRatings.entrySet()) {
      String instance1Id = e.getKey();
      
      // gather the clusters the instance belongs to in the gold and test keys
      Map<String, Double> i1goldRatings = e.getValue();
      Map<String, Double> i1testRatings = instanceToTestRatings.get(instance1Id);
      // An instance missing from the test key gets an empty map, so its test agreement is 0 and
      // each of its pairs counts as a full miss instead of throwing.
      if(i1testRatings == null) i1testRatings = Collections.emptyMap();
      
      // note that this is the set of gold clusters; this is the key one to check
      // to be sure this is a valid pair of instances to consider -- despite the name
      Set<String> i1clusters = i1goldRatings.keySet();
      
      // for each other gold instance, check if sharing a cluster
      int i1precisionCount = 0;
      double i1precisionSum = 0;
      for(Map.Entry<String, Map<String, Double>> e2 : instanceToGoldRatings.entrySet()) {
        // don't compare an instance to itself!
        if(instance1Id.equals(e2.getKey())) continue;
        
        // gather the clusters this second instance as well
        Set<String> i2clusters = e2.getValue().keySet();
        
        // if they don't share a cluster, keep moving
        if(Collections.disjoint(i1clusters, i2clusters))
          continue;
        
        // check if this second instance shares a cluster with our instance in the key
        Map<String, Double> i2goldRatings = e2.getValue();
        Map<String, Double> i2testRatings = instanceToTestRatings.get(e2.getKey());
        if(i2testRatings == null) i2testRatings = Collections.emptyMap();
        
        double goldFuzzyAgreement = fuzzyAgreement(i1goldRatings, i2goldRatings);
        double testFuzzyAgreement = fuzzyAgreement(i1testRatings, i2testRatings);
        
        // These statics accumulate over every call, which is why computeAdjustedBCubed resets
        // them.
        gPairSum += goldFuzzyAgreement; tPairSum += testFuzzyAgreement; numTestComps++;
        
        // The pair score min(g, t) / g lies in [0,1]. For example, gold 0.8 and test 0.5 give
        // 0.625, and any test agreement of at least 0.8 gives 1. A pair sharing gold clusters but
        // with gold agreement 0 (weights 1 and 0 on each shared cluster) adds nothing yet is still
        // counted below, which lowers the average.
        if(goldFuzzyAgreement > 0)
          i1precisionSum += Math.min(goldFuzzyAgreement, testFuzzyAgreement) / goldFuzzyAgreement;
        
        i1precisionCount++;
      }
      
      // compute precision -- recall is symmetric
      double i1precision = (i1precisionCount == 0) ? 0.0 : i1precisionSum / i1precisionCount;
      precisionSum += i1precision;
    }
    
    
    // for each instance this key deals with
    for(Map.Entry<String, Map<String, Double>> e : instanceToTestRatings.entrySet()) {
      String instance1Id = e.getKey();
      
      // gather the clusters the instance belongs to in the test and gold keys
      Map<String, Double> i1goldRatings = instanceToGoldRatings.get(instance1Id);
      Map<String, Double> i1testRatings = e.getValue();
      if(i1goldRatings == null) i1goldRatings = Collections.emptyMap();
      
      // this is the set of test clusters; note again that this is the key cluster to check
      // to be sure this is a valid pair of instances to consider -- despite the name
      Set<String> i1clusters = i1testRatings.keySet();
      // Test instances with no clusters are skipped entirely and add nothing to recallSum.
      if(i1clusters.isEmpty()) continue;
      
      // for each other test instance, check if sharing a cluster
      int i1recallCount = 0;
      double i1recallSum = 0;
      for(Map.Entry<String, Map<String, Double>> e2 : instanceToTestRatings.entrySet()) {
        // don't compare an instance to itself!
        if(instance1Id.equals(e2.getKey())) continue;
        
        // gather the clusters this second instance as well
        Set<String> i2clusters = e2.getValue().keySet();
        
        // if they don't share a cluster, keep moving
        if(Collections.disjoint(i1clusters, i2clusters))
          continue;
        
        // check if this second instance shares a cluster with our instance in the proposed key
        Map<String, Double> i2goldRatings = instanceToGoldRatings.get(e2.getKey());
        Map<String, Double> i2testRatings = e2.getValue();
        if(i2goldRatings == null) i2goldRatings = Collections.emptyMap();
        
        double goldFuzzyAgreement = fuzzyAgreement(i1goldRatings, i2goldRatings);
        double testFuzzyAgreement = fuzzyAgreement(i1testRatings, i2testRatings);
        
        if(testFuzzyAgreement > 0)
          i1recallSum += Math.min(goldFuzzyAgreement, testFuzzyAgreement) / testFuzzyAgreement;
        
        i1recallCount++;
      }
      
      // compute recall -- precision is symmetric
      double i1recall = (i1recallCount == 0) ? 0.0 : i1recallSum / i1recallCount;
      recallSum += i1recall;
    }
  
    // return the normalized precision and recall values
    double precision = precisionSum / instanceToGoldRatings.size(); 
    double recall = recallSum / instanceToGoldRatings.size();
    
    return new double[] {precision, recall};
  }
}
