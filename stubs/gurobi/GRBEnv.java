// Stand-in for Gurobi's Java API that solves with OR-Tools: holds the log file and the time limit.
package gurobi;

public class GRBEnv {
	String logFile;
	double timeLimit = Double.POSITIVE_INFINITY;

	public GRBEnv(String logFile) {
		this.logFile = logFile;
	}

	public void set(GRB.DoubleParam param, double value) {
		// TimeLimit, in seconds, is the only parameter.
		timeLimit = value;
	}

	public void dispose() {
	}
}
