// Stand-in for Gurobi's Java API that solves with OR-Tools: a variable and its start value.
package gurobi;

import com.google.ortools.linearsolver.MPVariable;

public class GRBVar {
	MPVariable var;
	double start = Double.NaN;

	GRBVar(MPVariable var) {
		this.var = var;
	}

	public void set(GRB.DoubleAttr attr, double value) throws GRBException {
		if (attr != GRB.DoubleAttr.Start)
			throw new GRBException("Cannot set " + attr);
		start = value;
	}
}
