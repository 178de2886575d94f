/*
 * Builds a cyclic sequence over an alphabet whose length-k windows, with a joker at each template
 * '1' position standing for any letter, cover every k-mer at least as often as a count read from a
 * file. main reads one count per k-mer index. It can first build a sequence block by block, either
 * by greedy best gain or by random choice. With a positive time limit, it then models the task as
 * a Gurobi integer program over window types per template phase and rebuilds a sequence from the
 * solved counts with generateSeq. K-mers are encoded as base-|alphabet| integers with the first
 * character least significant, and the reverse complement mirrors each letter's position in the
 * alphabet.
 */
import gurobi.GRB;
import gurobi.GRBEnv;
import gurobi.GRBException;
import gurobi.GRBLinExpr;
import gurobi.GRBModel;
import gurobi.GRBVar;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Objects;
import java.util.Random;
import java.util.Vector;

public class JokerCAKE {
	
	
	
	/**
	 * Arguments are positional: the alphabet argument carries the joker as its last character, and
	 * mode 1 selects greedy, 0 skips the first stage and any other value picks blocks at random.
	 * The ILP result is written only when the time limit is positive.
	 */
	public static void main(String[] argv) throws IOException, GRBException {

		if (argv.length != 8) {
			System.out.println("Usage: java -jar JokerCAKE.java <template> <alphabet> <multi_file> <0/1 - noRC/RC> <time_limit> <0/1/2 - none/greedy/random> <output> <ILPoutput>");
			return;
		}
		String template = argv[0];
		int k = template.length();
		//////////////////	ALPHABET   ////////////////////////



		String alphabet = argv[1].substring(0, argv[1].length()-1);
		char joker = argv[1].charAt(argv[1].length()-1);

		String multi_file = argv[2];

		boolean rc = argv[3].compareTo("1")==0;

		int time_limit = Integer.parseInt(argv[4]);
		boolean greedy = argv[5].compareTo("1")==0;

		boolean none = argv[5].compareTo("0")==0;
				
		String output = argv[6];
		String ILPoutput = argv[7];
		
		// greedy consumes entries of this array, so the file is read again before the later
		// stages.
		int[] multi = readMultiFile(k, alphabet.length(), multi_file);
		
		String seq = none ? "" : greedy(template, alphabet, joker, multi, rc, greedy);

		multi = readMultiFile(k, alphabet.length(), multi_file);
		if (!none)
			System.out.println("Sequence length = " + seq.length() + 
				" " + seq.substring(0, Math.min(20, seq.length())) + "..." + seq.substring(Math.max(0, seq.length() - 20)) + " " + check(seq, multi, k, joker, alphabet, rc));
		
		BufferedWriter writer = new BufferedWriter(new FileWriter(output));
		writer.write(seq);
		writer.close();
		
		multi = readMultiFile(k, alphabet.length(), multi_file);

		String seq2 = "";


		if (time_limit > 0) {
			// Appending the first k-1 characters makes the ILP see the wrap-around windows of the
			// cyclic sequence; with no initial sequence it gets the empty one.
			seq2 = ILP(k, joker, alphabet, template, multi, time_limit, none ? seq : seq+seq.substring(0, k-1), rc);
			multi = readMultiFile(k, alphabet.length(), multi_file);
			System.out.println("Legth after ILP = " + seq2.length() + " " + check(seq2, multi, k, joker, alphabet, rc));

			BufferedWriter ILPwriter = new BufferedWriter(new FileWriter(ILPoutput));
			ILPwriter.write(seq2);
			ILPwriter.close();
		}

	}

	/**
	 * Prints each k-mer whose cyclic occurrence counts differ between the two sequences; a k-mer
	 * absent from one side prints null there. Doubling lets windows wrap while the loop keeps one
	 * window per start, e.g. "ACG" with k=2 gives AC, CG, GA.
	 */
	public static void compare(String seq1, String seq2, int k) {
		HashMap<String, Integer> map1 = new HashMap<String, Integer>();
		HashMap<String, Integer> map2 = new HashMap<String, Integer>();
		seq1 = seq1 + seq1;
		seq2 = seq2 + seq2;

		for (int i = 0; i < seq1.length()/2; i++) {
			String kmer = seq1.substring(i, i + k);
			if (!map1.containsKey(kmer))
				map1.put(kmer, 0);
			map1.put(kmer, map1.get(kmer) + 1);
		}
		for (int i = 0; i < seq2.length()/2; i++) {
			String kmer = seq2.substring(i, i + k);
			if (!map2.containsKey(kmer))
				map2.put(kmer, 0);
			map2.put(kmer, map2.get(kmer) + 1);
		}

		String[] keys1 = map1.keySet().toArray(new String[0]);
		String[] keys2 = map2.keySet().toArray(new String[0]);

		for (int i = 0; i < keys1.length; i++)
			if (!Objects.equals(map1.get(keys1[i]), map2.get(keys1[i])))
				System.out.println(keys1[i] + " " + map1.get(keys1[i]) + " " + map2.get(keys1[i]));
		for (int i = 0; i < keys2.length; i++)
			if (!Objects.equals(map1.get(keys2[i]), map2.get(keys2[i])))
				System.out.println(keys2[i] + " " + map1.get(keys2[i]) + " " + map2.get(keys2[i]));
	}

	/**
	 * Returns true when the cyclic windows of seq, each joker expanded into every letter, reach
	 * multi[i] for each index i; with reverse, each expansion's reverse complement is counted too.
	 * Every window is expanded into alphabet^w k-mers, with w taken from the first window, so each
	 * window is expected to hold w jokers, as blocks from a periodic template do. seq must be at
	 * least k long.
	 */
	public static boolean check(String seq, int[] multi, int k, char joker, String alphabet, boolean reverse) {
		int num = (int)Math.pow(alphabet.length(), k);
		int[] count = new int[num];
		boolean rc = true;
		
		int w = seq.substring(0, k).length() - seq.substring(0, k).replace(joker+"", "").length();
		
		seq = seq+seq;
		for (int i = 0; i < seq.length()/2; i++) {
			for (int j = 0; j < Math.pow(alphabet.length(), w); j++) {
				String kmer = seq.substring(i, i+k);
				int c = j;
				for (int l = 0; l < k; l++) 
					if (kmer.charAt(l) == joker) {
						// Each joker takes the next base-|alphabet| digit of j, the first joker
						// least significant.
						kmer = kmer.substring(0, l)+alphabet.charAt(c%alphabet.length())+kmer.substring(l+1);
						c = c/alphabet.length();
					}
				
				count[getInt(kmer, alphabet)]++;
				if (reverse)
					count[getInt(getRC(kmer, joker, alphabet), alphabet)]++;
			}
		}
		
		for (int i = 0; i < count.length; i++)
			if (count[i] < multi[i])
				rc = false;
		return rc;
	}
	
	/**
	 * Appends one template-shaped k-character block at a time until the consumed required
	 * occurrences reach the sum of multi. A block adds exactly k new windows: curr without its
	 * first character, followed by the block. In greedy mode every content is scored with
	 * count(..., false), which leaves multi unchanged, and the first with the highest gain wins;
	 * otherwise a random content is taken. The chosen windows are then consumed, so multi ends
	 * decremented.
	 */
	public static String greedy(String template, 
							  String alphabet,
							  char joker,
							  int[] multi,
							  boolean rc, 
							  boolean greedy) {
		
		int k =  template.length();
		
		
		int sum = sum(multi);
		Random r = new Random();
		
		String curr = generate(0, joker, template, alphabet);
		int covered = count(getInts(k, curr, rc, joker, alphabet), multi, true);
		String seq = curr;
		
		int weight = weigh(template);
		
		while (covered < sum) {
			int max = 0;
			String maxTmp = "";
			if (greedy) {
				// One candidate per assignment of the non-joker positions.
				for (int i = 0; i < Math.pow(alphabet.length(), k - weight); i++) {
					String tmp = generate(i, joker, template, alphabet);
					int count = count(getInts(k, curr.substring(1) + tmp, rc, joker, alphabet), multi, false);
					if (count > max) {
						max = count;
						maxTmp = tmp;
					}
				}
			} else {
				maxTmp = generate(r.nextInt((int)Math.pow(alphabet.length(), k - weight)), joker, template, alphabet);
			}
			seq += maxTmp;
			covered += count(getInts(k, curr.substring(1) + maxTmp, rc, joker, alphabet), multi, true);
			curr = maxTmp;
		}
		
		return seq;
	}
	

	/**
	 * Expands each joker into every letter, giving alphabet^(jokers) strings with the first joker
	 * as the least significant digit; with joker N and alphabet "AC", "ANN" gives AAA, ACA, AAC,
	 * ACC.
	 */
	public static String[] getStrings(String str, char joker, String alphabet) {
		Vector<Integer> positions = new Vector<Integer>();
		
		for (int i = 0; i < str.length(); i++)
			if (str.charAt(i) == joker)
				positions.add(i);
		
		String[] strs = new String[(int) Math.pow(alphabet.length(), positions.size())];
		
		for (int i = 0; i < strs.length; i++) {
			strs[i] = "";
			int p = i;
			for (int j = 0; j < str.length(); j++)
				if (str.charAt(j) != joker) {
					strs[i] += str.charAt(j);
				} else {
					strs[i] += alphabet.charAt(p%alphabet.length());
					p = p/alphabet.length();
				}
		}
		
		return strs;		
	}

	/**
	 * For alphabet "ACGT", "CA" gives 1*1 + 0*4 = 1 and "AC" gives 4; every character must be in
	 * the alphabet.
	 */
	public static int getInt(String str, String alphabet) {
		int rc = 0;
		for (int i = 0; i < str.length(); i++)
			rc+= Math.pow(alphabet.length(), i)*alphabet.indexOf(str.charAt(i));
		
		return rc;
	}
	
	/**
	 * Lists the indices of all joker expansions of every window of str, followed, with rev, by
	 * those of its reverse complement. Duplicates are kept so count consumes one requirement per
	 * occurrence; a string shorter than k gives an empty array.
	 */
	public static int[] getInts(int k, String str, boolean rev, char joker, String alphabet) {
		Vector<Integer> ints = new Vector<Integer>();
		
		for (int i = 0; i < str.length() - k + 1; i++) {
			String[] strs = getStrings(str.substring(i, i + k), joker, alphabet);
			for (int j = 0; j < strs.length; j++)
				ints.add(getInt(strs[j], alphabet));
		}
		if (rev) {
			str = getRC(str, joker, alphabet);
			for (int i = 0; i < str.length() - k + 1; i++) {
				String[] strs = getStrings(str.substring(i, i + k), joker, alphabet);
				for (int j = 0; j < strs.length; j++)
					ints.add(getInt(strs[j], alphabet));
			}
		}
		
		int[] rc = new int[ints.size()];
		for (int i = 0; i < rc.length; i++)
			rc[i] = ints.get(i);
		
		return rc;
	}

	public static String getRC(String str, char joker, String alphabet) {
		String rc = "";
		for (int i = 0; i < str.length(); i++) {
			if (str.charAt(i) == joker)
				rc = joker + rc;
			else
				rc = getRC(str.charAt(i), alphabet) + rc;
		}
		
		return rc;
	}
	
	/**
	 * With "ACGT", A and T swap and so do C and G; in an odd-sized alphabet the middle letter maps
	 * to itself.
	 */
	public static char getRC(char c, String alphabet) {
		return alphabet.charAt(alphabet.length() - 1 - alphabet.indexOf(c));
	}
	
	/**
	 * Counts entries whose requirement was still positive when reached, decrementing as it goes,
	 * so multi[5]=1 with str {5,5} gives 1. With remove false the decrements are undone; with
	 * remove true requirements can drop below zero.
	 */
	public static int count(int[] str, int[] multi, boolean remove) {
		int count = 0;
		
		for (int i = 0; i < str.length; i++) {
			if (multi[str[i]] > 0)
				count++;
			multi[str[i]]--;
		}
		
		if (!remove)
			for (int i = 0; i < str.length; i++)
				multi[str[i]]++;
		
		return count;
	}
	
	/**
	 * Jokers go at '1' positions, and the digits of i fill the others in order. With alphabet
	 * "AC", template "010" and i=2, the result is A, joker, C. Only the low k-weight digits
	 * matter, so a phase-offset index gives the same block as its content.
	 */
	public static String generate(int i, char joker, String template, String alphabet) {
		String rc = "";
		String r = getString(template.length(), i, alphabet);
		int j = 0;
		
		for (int l = 0; l < template.length(); l++) {
			if (template.charAt(l) == '1') {
				rc += joker;
			} else {
				rc += r.charAt(j ++);
			}
		}
		return rc;
	}
	
	public static int weigh(String t) {
		int rc = 0;
		for (int i = 0; i < t.length(); i++) {
			if (t.charAt(i) == '1')
				rc++;
		}
		return rc;
	}
	
	public static int sum(int[] a) {
		int rc = 0;
		for (int i = 0; i < a.length; i++)
			rc += a[i];
		
		return rc;
	}
	
	/**
	 * k=3, i=5, alphabet "AC" gives "CAC".
	 */
	public static String getString(int k, int i, String alphabet) {
		String rc = "";
		for (int j = 0; j < k; j++) {
			rc += alphabet.charAt(i % alphabet.length());
			i /= alphabet.length();
		}
		return rc;
	}
	

	/**
	 * Line i holds the required count of k-mer index i; missing trailing lines leave zeros, and
	 * more than alphabet^k lines make the read throw.
	 */
	public static int[] readMultiFile(int k, int alphabet, String filename) throws IOException {
		int[] rc = new int[(int)Math.pow(alphabet, k)];
		int i = 0;
		String line;
		
		BufferedReader br = new BufferedReader(new FileReader(filename));
		while ((line = br.readLine()) != null)
			rc[i ++] = Integer.parseInt(line);
		br.close();
		
		return rc;
	}
	
	/**
	 * Rotates the template left by j and encodes kmer's characters at its solid positions;
	 * template "010", j=1 rotates to "100", so "ACG" keeps "CG".
	 */
	public static int getIntTemplate(String kmer, int j, String template, char joker, String alphabet) {
		String k = "";
		
		template = template.substring(j) + template.substring(0, j);
		
		for (int l = 0; l < template.length(); l++) {
			if (template.charAt(l) != '1')
				k += kmer.charAt(l);
		}
		
		return getInt(k, alphabet);
	}
	
	/**
	 * Variable c + p*num counts the windows at phase p, the template rotated left by p, whose
	 * non-joker content has index c, where num = alphabet^(k-weight). The minimized total of
	 * windows equals the cyclic length. A non-empty seq supplies the start solution and is
	 * expected to end with its own first k-1 characters.
	 */
	public static String ILP(int k, char joker, String alphabet, String template, int[] multi, int time, String seq, boolean reverse) throws GRBException {	
		int alphabetSize = alphabet.length();
		
		GRBEnv env = new GRBEnv("joker_" + k +"_"+ alphabetSize + ".log");
		env.set(GRB.DoubleParam.TimeLimit, time);
		GRBModel model = new GRBModel(env);

		int weight = weigh(template);
		
		// Create variables
		int num = (int)Math.pow(alphabetSize, k-weight); 
		int nume = num*k;
		int numv = (int)Math.pow(alphabetSize, k); 
		GRBVar[] kmers = model.addVars(nume, GRB.INTEGER);
		model.update();

		// Set objective: 
		GRBLinExpr expr = new GRBLinExpr();
		double[] coeffs = new double[nume];
		Arrays.fill(coeffs, 1.0);
		expr.addTerms(coeffs, kmers);
		model.setObjective(expr, GRB.MINIMIZE);

		int[] count = new int[nume];
		int offset = 0;

		// Dropping the jokers leaves the solid characters in the order getIntTemplate uses for the
		// phase held in offset.
		for (int i = 0; i < seq.length()-k+1; i++) {
			String kmer = seq.substring(i, i+k).replace(joker+"", "");
			count[getInt(kmer, alphabet)+num*offset]++;
			offset = (offset + 1) % k;
		}

		for (int i = 0; i < nume; i++) {
			kmers[i].set(GRB.DoubleAttr.Start, count[i]);
		}


		// Coverage: the windows at each phase whose solid characters match k-mer i each cover it,
		// and with reverse, so do those matching its reverse complement, so their sum must reach
		// multi[i].
		for (int i = 0; i < numv; i++) {
			expr = new GRBLinExpr();
			for (int j = 0; j < k; j++) {
				int ind = getIntTemplate(getString(k, i, alphabet), j, template, joker, alphabet) + j*num;
				expr.addTerm(1.0, kmers[ind]);
				if (reverse) {
					ind = getIntTemplate(getRC(getString(k, i, alphabet), joker, alphabet), j, template, joker, alphabet) + j*num;
					expr.addTerm(1.0, kmers[ind]);
				}
			}
			model.addConstr(expr, GRB.GREATER_EQUAL, multi[i], "cov" + i);
		}

		template = template + template;

		// Flow balance: for each content of the k-1 characters shared by phases j-1 and j%k, the
		// windows at phase j-1 ending in it must equal those at phase j%k starting with it. This
		// lets the counts be traced as closed walks.
		for (int j = 1; j < k + 1; j++) {
			String tkmer = template.substring(j, j+k-1);
			int w = weigh(tkmer);
			for (int i = 0; i < Math.pow(alphabetSize, k - 1 - w); i++) {
				expr = new GRBLinExpr();

				// A solid first character is the least significant digit, so the overlap index is
				// shifted up and each letter l added.
				if (template.charAt(j-1) != '1') {
					for(int l = 0; l < alphabetSize; l++) {
						expr.addTerm(1.0, kmers[l+alphabetSize*i+num*(j-1)]);
					}
				} else {
					expr.addTerm(1.0, kmers[i+num*(j-1)]);
				}
				// A solid last character is the most significant digit, worth alphabet^(k-w-1).
				if (template.charAt(j+k-1) != '1') {
					for(int l = 0; l < alphabetSize; l++) {
						expr.addTerm(-1.0, kmers[l*(int)Math.pow(alphabetSize,k-w-1)+i+num*(j%k)]);
					}
				} else {
					expr.addTerm(-1.0, kmers[i+num*(j%k)]);
				}
				model.addConstr(expr, GRB.EQUAL, 0.0, "seq" + i);
			}
		}

		


		model.update();
		model.optimize();

		double[] xvals = model.get(GRB.DoubleAttr.X, model.getVars());

		int[] count2 = new int[count.length];
			
		for (int j = 0; j < k; j++)
			for (int i = 0; i < num; i++) {
				count2[i + num * j] = (int) Math.round(xvals[i + num * j]);
			}
		
		
		 
		model.dispose();
		env.dispose();

		
		// generateSeq doubles the template itself.
		template = template.substring(0, template.length()/2);

		seq = generateSeq(count2, joker, template, alphabet);

		// The last k-1 characters repeat the first ones to close the cycle, so they are dropped.
		return seq.substring(0, seq.length()-k+1);
	}
	
	/**
	 * Tests coverage from window counts instead of a sequence, without reverse complements. The
	 * template must be doubled, since k is half its length. Index i gives phase i/num, and that
	 * window's expansions are credited count[i] times each.
	 */
	public static boolean checkCoverage(int[] count, int[] multi, char joker, String alphabet, String template) {
		int k = template.length()/2;
		
		int[] count2 = new int[(int) Math.pow(alphabet.length(), k)];
		
		for (int i = 0; i < count.length; i++) {
			int j = i/(count.length/k);
			String kmer = generate(i, joker, template.substring(j, j + k), alphabet);
			int[] covered = getInts(k, kmer, false, joker, alphabet);
			
			for (int l = 0; l < covered.length; l++)
				count2[covered[l]] += count[i];
		}
			
		for (int i = 0; i < count2.length; i++)
			if (count2[i] < multi[i])
				return false;
		
		return true;
	}
	
	
	
	/**
	 * Walks from window to window, consuming one count per step and appending each window's last
	 * character. At a dead end the walk is spliced into total, and the next walk starts at a
	 * window of total with a continuation left, or else at any remaining count, appended with
	 * pads. Consumes count and prints counts left non-zero.
	 */
	public static String generateSeq(int[] count, char joker, String template, String alphabet) {
		String total = "";
		int index = 0;
		int i;

		int curr = -1;
		for (int l = 0; l < count.length && curr == -1; l++)
			if (count[l] > 0) {
				curr = l;
			}
		
		int k = template.length();
		int w = weigh(template);
		template = template+template;
		String rc = generate(curr, joker, template, alphabet).substring(0, k-1);
		int j = 0;

		int sum = sum(count);

		for (i = 0; i < sum; i++) {
			String kmer = generate(curr, joker, template.substring(j, j + k), alphabet);
			rc+=kmer.charAt(k-1);
			count[curr]-=1;

			char c=template.charAt(j);

			j = (j+1)%k;

			// The template is periodic, so leaving a solid character means the next window gains
			// one, picked by chooseNext. Leaving a joker keeps the same content, moved to the next
			// phase.
			if (c=='0') {
				curr = chooseNext(curr, j, k, w, count, alphabet.length());
			} else {
				curr = curr%(count.length/k) + count.length/k*j;
			}

			// Dead end: splice the finished walk into total.
			if (curr==-1 || count[curr]==0) {
				if (total.length()==0) {
					total=rc;
				} else if (index>-1) {
					// rc begins with the k-1 characters total has at index, so those are replaced
					// by the whole walk.
					total=total.substring(0, index)+rc+total.substring(index+k-1);
				} else {
					// A pad at phase k-1 before and after keeps the appended walk at phase 0 with
					// all its windows; total again ends with its first k-1 characters.
					char pad = template.charAt(k-1)=='1' ? joker : alphabet.charAt(0);
					total = total + pad + rc + pad + total.substring(0, k-1);
				}
				
				int r = 0;
				// Looks for a window of total, taken from phase 0, whose successor still has a
				// count; index points where that successor's k-1 shared characters begin.
				for (int l = 0; l < total.length()-k+1 && (curr==-1 || count[curr]==0); l++) {
					kmer = total.substring(l,l+k);

					index = l+1;
					curr = getInt(kmer.replace(joker+"", ""), alphabet)+count.length/k*r;

					c=template.charAt(r);

					r = (r+1)%k;

					if (c=='0') {
						curr = chooseNext(curr, r, k, w, count, alphabet.length());
					} else {
						curr = curr%(count.length/k) + count.length/k*r;
					}
				}

				if (curr>-1 && count[curr]>0) {
					j=r;
					rc = generate(curr, joker, template.substring(j, j + k), alphabet).substring(0, k-1);
				} else {
					index=-1;
					curr = -1;
					j = -1;
					// Starts a fresh walk at the first positive count, its phase being the index
					// divided by the per-phase size; index -1 makes its splice an append.
					for (int l = 0; l < count.length && curr == -1; l++)
						if (count[l] > 0) {
							curr = l;
							j = l/(count.length/k);
							index = -1;
							rc = generate(curr, joker, template.substring(j, j + k), alphabet).substring(0, k-1);
						}
				}
			}
		}
		if (index>-1) {
			total=total.substring(0, index)+rc+total.substring(index+k-1);
		} else if (sum(count)>0) {
			total = total + rc;
		}
		for (i = 0; i < count.length; i++)
			if (count[i] != 0)
				System.out.println("more than 0 " + i + " " + count[i]);
		
		return total;
	}
	
	/**
	 * Concatenates the strings in order with no overlap removed.
	 */
	public static String mergeCycles(Vector<String> cycles) {
		String rc = "";
		for (int i = 0; i < cycles.size(); i++) 
			rc+= cycles.get(i);
		return rc;
	}
	
	/**
	 * Drops the leaving least significant digit and tries each letter, last first, as the new most
	 * significant digit, returning the first index with a positive count or -1. With alphabet size
	 * 2 and k-w=3, content 5 shifts to 2, and letter 1 gives 2+4=6.
	 */
	public static int chooseNext(int curr, int j, int k, int w, int[] count, int alphabetSize) {
		int num = count.length/k;

		for (int i = alphabetSize-1; i >= 0; i--) {
			int ind = curr%num/alphabetSize + i*(int)Math.pow(alphabetSize,k-w-1) + num*j;
			if (count[ind]>0) {
				return ind;
			}
		}

		return -1;
	}

}
