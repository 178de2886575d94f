// Stand-in for Gurobi's Java API that solves with OR-Tools: a linear expression, whose
// coefficients add up when one variable is added more than once.
package gurobi;

import java.util.LinkedHashMap;

public class GRBLinExpr {
	LinkedHashMap<GRBVar, Double> terms = new LinkedHashMap<GRBVar, Double>();

	public void addTerm(double coeff, GRBVar var) {
		terms.merge(var, coeff, Double::sum);
	}

	public void addTerms(double[] coeffs, GRBVar[] vars) {
		for (int i = 0; i < vars.length; i++)
			addTerm(coeffs[i], vars[i]);
	}
}
