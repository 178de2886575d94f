// Stand-in for Gurobi's Java API that solves with OR-Tools: the model is built in an OR-Tools
// MPSolver with the CP-SAT backend, start values go to it as a hint.
package gurobi;

import com.google.ortools.Loader;
import com.google.ortools.linearsolver.MPConstraint;
import com.google.ortools.linearsolver.MPObjective;
import com.google.ortools.linearsolver.MPSolver;
import com.google.ortools.linearsolver.MPVariable;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;
import java.util.Vector;

public class GRBModel {
	static {
		Loader.loadNativeLibraries();
	}

	GRBEnv env;
	MPSolver solver = MPSolver.createSolver("CP_SAT");
	Vector<GRBVar> vars = new Vector<GRBVar>();
	MPSolver.ResultStatus status = MPSolver.ResultStatus.NOT_SOLVED;

	public GRBModel(GRBEnv env) {
		this.env = env;
	}

	public GRBVar[] addVars(int count, char type) {
		GRBVar[] rc = new GRBVar[count];
		for (int i = 0; i < count; i++) {
			rc[i] = new GRBVar(solver.makeVar(0.0, Double.POSITIVE_INFINITY, type == GRB.INTEGER, "x" + vars.size()));
			vars.add(rc[i]);
		}
		return rc;
	}

	public void update() {
		// Variables and constraints reach the solver as they are added.
	}

	public void setObjective(GRBLinExpr expr, int sense) {
		MPObjective objective = solver.objective();
		objective.clear();
		for (Map.Entry<GRBVar, Double> term : expr.terms.entrySet())
			objective.setCoefficient(term.getKey().var, term.getValue());
		objective.setOptimizationDirection(sense != GRB.MINIMIZE);
	}

	public void addConstr(GRBLinExpr expr, char sense, double rhs, String name) {
		// Any sense other than EQUAL becomes a >= bound here, unlike Gurobi, where LESS_EQUAL
		// gives an upper bound.
		MPConstraint constr = solver.makeConstraint(rhs, sense == GRB.EQUAL ? rhs : Double.POSITIVE_INFINITY, name);
		for (Map.Entry<GRBVar, Double> term : expr.terms.entrySet())
			constr.setCoefficient(term.getKey().var, term.getValue());
	}

	public void optimize() throws GRBException {
		Vector<GRBVar> started = new Vector<GRBVar>();
		for (int i = 0; i < vars.size(); i++)
			if (!Double.isNaN(vars.get(i).start))
				started.add(vars.get(i));
		MPVariable[] hintVars = new MPVariable[started.size()];
		double[] hintValues = new double[started.size()];
		for (int i = 0; i < hintVars.length; i++) {
			hintVars[i] = started.get(i).var;
			hintValues[i] = started.get(i).start;
		}
		solver.setHint(hintVars, hintValues);
		if (!Double.isInfinite(env.timeLimit))
			solver.setTimeLimit((long) (env.timeLimit * 1000));

		status = solver.solve();

		// Each optimize appends only one status line to the log, unlike Gurobi, which logs the
		// solver's full output.
		try (FileWriter log = new FileWriter(env.logFile, true)) {
			log.write("status " + status + " objective " + solver.objective().value() + "\n");
		} catch (IOException e) {
			throw new GRBException("Cannot write " + env.logFile + ": " + e.getMessage());
		}
	}

	public GRBVar[] getVars() {
		return vars.toArray(new GRBVar[0]);
	}

	public double[] get(GRB.DoubleAttr attr, GRBVar[] vars) throws GRBException {
		// Only X can be read in this stub; Gurobi serves other double attributes too.
		if (attr != GRB.DoubleAttr.X)
			throw new GRBException("Cannot get " + attr);
		if (status != MPSolver.ResultStatus.OPTIMAL && status != MPSolver.ResultStatus.FEASIBLE)
			throw new GRBException("No solution: " + status);
		double[] rc = new double[vars.length];
		for (int i = 0; i < vars.length; i++)
			rc[i] = vars[i].var.solutionValue();
		return rc;
	}

	public void dispose() {
		solver.delete();
	}
}
