/*
 * Runs FuzzyAdjustedBCubed from start to end through main with standard output captured, and also
 * calls its computeAdjustedBCubed and fuzzyAgreement directly. Key files are written into a JUnit
 * temporary folder that is created for each test and removed after it.
 */
package edu.ucla.clustercomparison;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FuzzyAdjustedBCubedTest
{
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private static String runMain(String... args) throws Exception
  {
    // Swaps System.out for a buffer and restores it in finally, so a main that throws cannot leave
    // later tests writing into the buffer.
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream old = System.out;
    System.setOut(new PrintStream(out, true));
    try {
      FuzzyAdjustedBCubed.main(args);
    } finally {
      System.setOut(old);
    }
    return out.toString();
  }

  private static String row(String output, String term)
  {
    // \R matches any line break, so rows are found whatever line ending main prints; the tab after
    // the term keeps a longer term that starts with the same text from matching.
    for(String line : output.split("\\R"))
      if(line.startsWith(term + "\t")) return line;
    throw new AssertionError("no row for " + term + " in:\n" + output);
  }

  @Test
  public void scoresKeyFilesFromTheCommandLine() throws Exception
  {
    String bank = "bank.n b1 money\nbank.n b2 money\nbank.n b3 river\nbank.n b4 river\n";
    String plant = "plant.n p1 factory\nplant.n p2 factory\nplant.n p3 flora\nplant.n p4 flora\n";
    File gold = folder.newFile("gold.key");
    File test = folder.newFile("test.key");
    // The gold key holds both terms but the evaluated key holds only bank.n. So plant.n is
    // reported as unlabeled and scores 0, bank.n matches exactly and scores 1, and the all row
    // shows 0.5.
    Files.writeString(gold.toPath(), bank + "\n" + plant);
    Files.writeString(test.toPath(), bank);

    String output = runMain(gold.getPath(), test.getPath());

    assertTrue(output.contains("plant.n had no instances labeled in the evaluation key"));
    assertEquals("bank.n\t1.0\t1.0\t1.0", row(output, "bank.n"));
    assertEquals("plant.n\t0.0\t0.0\t0.0", row(output, "plant.n"));
    assertEquals("all\t0.5\t0.5\t0.5", row(output, "all"));
  }

  @Test
  public void printsUsageOnWrongArgumentCount() throws Exception
  {
    // Passing one argument instead of two makes main print only the usage line.
    assertEquals("java fuzzy-adjusted-bcubed.jar gold.key to-evaluate.key",
        runMain("gold.key").trim());
  }

  @Test
  public void adjustsScoresForChance() throws Exception
  {
    File gold = folder.newFile("gold.key");
    File test = folder.newFile("test.key");
    // Gold groups {i1,i2} and {i3,i4,i5}, while the test clusters x={i1,i3} and y={i2,i4,i5} cut
    // across them; the first two results are expected to fall below zero.
    Files.writeString(gold.toPath(), "t i1 a\nt i2 a\nt i3 b\nt i4 b\nt i5 b\n");
    Files.writeString(test.toPath(), "t i1 x\nt i2 y\nt i3 x\nt i4 y\nt i5 y\n");

    // a split worse than chance scores below 0
    double[] result = FuzzyAdjustedBCubed.computeAdjustedBCubed(
        KeyUtil.loadKey(gold.getPath()).get("t"), KeyUtil.loadKey(test.getPath()).get("t"));
    assertTrue(result[0] < 0.0);
    assertTrue(result[1] < 0.0);

    // one cluster for all carries no information, so its recall is about chance, i.e. 0
    Files.writeString(gold.toPath(), "t i1 a\nt i2 a\nt i3 b\nt i4 b\nt i5 c\nt i6 c\n");
    Files.writeString(test.toPath(), "t i1 x\nt i2 x\nt i3 x\nt i4 x\nt i5 x\nt i6 x\n");
    result = FuzzyAdjustedBCubed.computeAdjustedBCubed(
        KeyUtil.loadKey(gold.getPath()).get("t"), KeyUtil.loadKey(test.getPath()).get("t"));
    assertEquals(0.0, result[1], 0.1);
  }

  @Test
  public void fuzzyAgreementSumsOverSharedClustersOnly()
  {
    // Expects 0.8 for weight maps that share only cluster a, and exactly 0 when the two maps share
    // no cluster.
    assertEquals(0.8, FuzzyAdjustedBCubed.fuzzyAgreement(
        Map.of("a", 0.7, "b", 0.3), Map.of("a", 0.5, "c", 0.5)), 1e-9);
    assertEquals(0.0, FuzzyAdjustedBCubed.fuzzyAgreement(
        Map.of("a", 1.0), Map.of("b", 1.0)), 0.0);
  }
}
