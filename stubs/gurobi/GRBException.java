// Stand-in for Gurobi's Java API that solves with OR-Tools: the error its calls throw.
package gurobi;

public class GRBException extends Exception {
	public GRBException(String message) {
		super(message);
	}
}
