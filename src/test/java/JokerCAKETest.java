/*
 * Exercises JokerCAKE both end to end and piece by piece. run writes a demand file into a
 * temporary folder, calls main with eight arguments, and reads back the sequence file and, when
 * one was written, the ILP file. The helpers build demand arrays and window counts of cyclic
 * walks, which go straight into generateSeq, check and checkCoverage. Demands are indexed by
 * getInt codes over ALPHABET, and N is joined on only as the extra letter in main's alphabet
 * argument.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class JokerCAKETest {
	/**
	 * Four letters, so a demand array for k-mers has 4^k entries, 256 for k = 4.
	 */
	static final String ALPHABET = "ACGT";

	@TempDir
	Path dir;

	/** Writes the demands, runs main with them, and returns the output and the ILP output. */
	String[] run(String template, int[] multi, String rc, String time, String mode) throws Exception {
		StringBuilder lines = new StringBuilder();
		for (int i = 0; i < multi.length; i++)
			lines.append(multi[i]).append('\n');
		Files.writeString(dir.resolve("multi.txt"), lines);
		Path output = dir.resolve("out.txt");
		Path ILPoutput = dir.resolve("ilp.txt");
		// Arguments in order: template, alphabet with N, demand file, rc flag, time, mode,
		// sequence file, ILP file; the demand file holds one count per line in code order.
		JokerCAKE.main(new String[] {template, ALPHABET + "N", dir.resolve("multi.txt").toString(), rc, time, mode, output.toString(), ILPoutput.toString()});
		// The ILP file is read only when main created it; otherwise the second entry is null.
		return new String[] {Files.readString(output), Files.exists(ILPoutput) ? Files.readString(ILPoutput) : null};
	}

	static int[] every(int k) {
		int[] multi = new int[(int) Math.pow(ALPHABET.length(), k)];
		Arrays.fill(multi, 1);
		return multi;
	}

	static int[] only(int k, String... kmers) {
		int[] multi = new int[(int) Math.pow(ALPHABET.length(), k)];
		for (int i = 0; i < kmers.length; i++)
			multi[JokerCAKE.getInt(kmers[i], ALPHABET)] = 1;
		return multi;
	}

	static String printed(Runnable action) {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes));
		try {
			action.run();
		} finally {
			// Restored in finally so that a failing action cannot leave later tests printing into
			// the buffer.
			System.setOut(out);
		}
		return bytes.toString();
	}

	/** Window counts of closed walks, indexed as ILP counts its start. */
	static int[] windows(String template, String... walks) {
		int k = template.length();
		// num is 4 to the power of k minus weigh(template); count keeps one block of num entries
		// for each window offset p mod k.
		int num = (int) Math.pow(ALPHABET.length(), k - JokerCAKE.weigh(template));
		int[] count = new int[num * k];
		for (int i = 0; i < walks.length; i++) {
			// The first k-1 letters are appended so that windows wrap around: for template 0010
			// and walk AGNA, s is AGNAAGN, and its windows AGNA, GNAA, NAAG, AAGN lose their N and
			// go to blocks 0 to 3.
			String s = walks[i] + walks[i].substring(0, k - 1);
			for (int p = 0; p < s.length() - k + 1; p++)
				count[JokerCAKE.getInt(s.substring(p, p + k).replace("N", ""), ALPHABET) + num * (p % k)]++;
		}
		return count;
	}

	/** The k-mers that the windows of the cyclic walks cover, each demanded once. */
	static int[] covered(int k, String... walks) {
		int[] multi = new int[(int) Math.pow(ALPHABET.length(), k)];
		for (int i = 0; i < walks.length; i++) {
			// Same wrap as in windows; each code that getInts returns is set to 1, so a k-mer seen
			// twice is still demanded once.
			int[] ints = JokerCAKE.getInts(k, walks[i] + walks[i].substring(0, k - 1), false, 'N', ALPHABET);
			for (int j = 0; j < ints.length; j++)
				multi[ints[j]] = 1;
		}
		return multi;
	}

	@Test
	void greedyStartCovers() throws Exception {
		String seq = run("0010", every(4), "0", "0", "1")[0];
		assertTrue(JokerCAKE.check(seq, every(4), 4, 'N', ALPHABET, false));
		// The output length must be a multiple of k = 4, as for the cyclic part checked in
		// generateSeqSplicesAndAppendsClosedWalks.
		assertEquals(0, seq.length() % 4);
	}

	@Test
	void randomBlocksCover() throws Exception {
		String seq = run("0010", every(4), "0", "0", "2")[0];
		assertTrue(JokerCAKE.check(seq, every(4), 4, 'N', ALPHABET, false));
	}

	@Test
	void ILPAfterGreedyCoversAndIsNoLonger() throws Exception {
		// Time 5 lets the ILP run, and mode 1 gives a sequence to compare with; the ILP result
		// must cover every demand and be no longer.
		String[] seqs = run("0010", every(4), "0", "5", "1");
		assertTrue(JokerCAKE.check(seqs[1], every(4), 4, 'N', ALPHABET, false));
		assertTrue(seqs[1].length() <= seqs[0].length());
	}

	@Test
	void reverseComplementsCoverAShortSequence() throws Exception {
		int[] multi = only(4, "AACA", "CGCG", "GTAC");
		// rc 1 lets a k-mer be covered by its reverse complement, so check is called with true;
		// three demanded 4-mers must fit in fewer than 20 letters.
		String[] seqs = run("0010", multi, "1", "5", "1");
		assertTrue(seqs[0].length() < 20);
		assertTrue(JokerCAKE.check(seqs[0], multi, 4, 'N', ALPHABET, true));
		assertTrue(JokerCAKE.check(seqs[1], multi, 4, 'N', ALPHABET, true));
	}

	@Test
	void ILPWithoutStartCovers() throws Exception {
		int[] multi = only(4, "AAAA", "CCCC", "ACGT", "TGCA");
		// With mode 0, main writes an empty sequence file, and only the ILP output has to cover
		// the four demands.
		String[] seqs = run("0010", multi, "0", "5", "0");
		assertEquals("", seqs[0]);
		assertTrue(JokerCAKE.check(seqs[1], multi, 4, 'N', ALPHABET, false));
	}

	@Test
	void wrongArgumentCountPrintsUsageAndStops() {
		String out = printed(() -> {
			try {
				// Seven arguments, one short of run's eight; the checked exception is wrapped
				// because Runnable cannot throw it.
				JokerCAKE.main(new String[] {"0010", "ACGTN", "multi.txt", "0", "10", "1", "o.txt"});
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		assertTrue(out.startsWith("Usage:"));
	}

	@Test
	void generateSeqSplicesAndAppendsClosedWalks() {
		String[][] cases = {{"010", "GNCTNTCNT"}, {"00001", "AACCN", "GCACN"}, {"0010", "AGNA", "ATNC"}};
		for (int i = 0; i < cases.length; i++) {
			String template = cases[i][0];
			String[] walks = Arrays.copyOfRange(cases[i], 1, cases[i].length);
			int k = template.length();
			int[] count = windows(template, walks);
			String[] seq = new String[1];
			String out = printed(() -> seq[0] = JokerCAKE.generateSeq(count, 'N', template, ALPHABET));
			// The last k-1 letters are cut off as a repeat of the start, which leaves the cyclic
			// part that check reads with wrap-around.
			String cyclic = seq[0].substring(0, seq[0].length() - k + 1);
			// generateSeq must print nothing; the template serves as the failure message.
			assertEquals("", out, template);
			assertEquals(0, cyclic.length() % k, cyclic);
			assertTrue(JokerCAKE.check(cyclic, covered(k, walks), k, 'N', ALPHABET, false), cyclic);
		}
	}

	@Test
	void coverageRules() {
		// check reads the sequence cyclically: ACGT gives the 2-mers AC, CG, GT and the wrapped
		// TA, so AC and TA are covered but AA is not.
		assertTrue(JokerCAKE.check("ACGT", only(2, "AC", "TA"), 2, 'N', ALPHABET, false));
		assertFalse(JokerCAKE.check("ACGT", only(2, "AC", "AA"), 2, 'N', ALPHABET, false));

		String template = "0010";
		assertTrue(JokerCAKE.checkCoverage(windows(template, "AGNAATNC"), covered(4, "AGNAATNC"), 'N', ALPHABET, template + template));
		// The windows of AGNA alone, wrapped on themselves, fall short of the k-mers demanded by
		// the whole walk AGNAATNC.
		assertFalse(JokerCAKE.checkCoverage(windows(template, "AGNA"), covered(4, "AGNAATNC"), 'N', ALPHABET, template + template));
	}

	@Test
	void encodingAndCounting() {
		// The first letter is the lowest base-4 digit: CA is 1 + 0*4 = 1, and AC is 0 + 1*4 = 4.
		assertEquals(1, JokerCAKE.getInt("CA", ALPHABET));
		assertEquals(4, JokerCAKE.getInt("AC", ALPHABET));
		// The reverse of ACNG is GNCA; complementing its letters and keeping N gives CNGT.
		assertEquals("CNGT", JokerCAKE.getRC("ACNG", 'N', ALPHABET));

		int[] multi = {1, 0, 2, 0};
		assertEquals(2, JokerCAKE.count(new int[] {0, 0, 2, 1}, multi, false));
		// count must leave the demand array unchanged.
		assertTrue(Arrays.equals(new int[] {1, 0, 2, 0}, multi));
	}

	@Test
	void compareReportsDifferingCounts() {
		// compare counts k-mers cyclically: ACGT and GTAC both give AC, CG, GT and TA, so nothing
		// is printed.
		assertEquals("", printed(() -> JokerCAKE.compare("ACGT", "GTAC", 2)));
		String out = printed(() -> JokerCAKE.compare("AAC", "ACC", 2));
		// AAC has AA, AC, CA and ACC has AC, CC, CA, so only AA and CC differ, with null standing
		// for a missing count.
		assertTrue(out.contains("AA 1 null") && out.contains("CC null 1") && !out.contains("AC"), out);
	}
}
