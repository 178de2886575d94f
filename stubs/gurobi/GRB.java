// Stand-in for Gurobi's Java API that solves with OR-Tools: the constants JokerCAKE uses.
package gurobi;

public class GRB {
	public static final char INTEGER = 'I';
	public static final int MINIMIZE = 1;
	public static final char GREATER_EQUAL = '>';
	public static final char EQUAL = '=';

	public enum DoubleParam { TimeLimit }

	public enum DoubleAttr { Start, X }
}
