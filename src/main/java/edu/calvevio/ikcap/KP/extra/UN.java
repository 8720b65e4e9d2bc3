/*
 * Loads UN resolution votes from a CSV file and measures how differently two countries vote, as
 * the fraction of selected resolutions on which one voted 1 and the other did not. It then builds
 * a KP graph that links countries whose distance is within a threshold. main opens the KP window
 * with an empty graph, runs loadData (the file comes from the first argument if given), prints
 * statistics and builds the graph for time 4, type 4 and threshold 0.05. loadData must run first,
 * because every other computation reads countries and votes. The "set graph info" menu item lets
 * the user edit the graph fields and rebuild the graph.
 */
package edu.calvevio.ikcap.KP.extra;

import edu.calvevio.ikcap.KP.KP;
import edu.calvevio.ikcap.KP.KPJGraph;
import edu.calvevio.ikcap.KP.SettingsFrame;
import edu.calvevio.ikcap.KP.graph.KPGraph;
import edu.calvevio.ikcap.KP.graph.KPLink;
import edu.calvevio.ikcap.KP.graph.KPNode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

public class UN implements ActionListener {
	KP kp;

	/**
	 * Header row: column 0 is the resolution name, columns 1..nCountries are country names; data
	 * rows may end with type and time columns. The command line's first argument replaces it.
	 */
	String file = "C:/users/sample/projects/social networks/UN data complete 10_2_09.csv";
	String[] countries;
	/**
	 * Number of vote columns read from each data row; countries is indexed 1..nCountries because
	 * index 0 is the header of the name column.
	 */
	int nCountries = 191;
	List<Resolution> votes;
	/**
	 * A resolution type k from 1 to 4 is labelled types[k-1].
	 */
	static String[] types = { "ideol/cultural", "economic", "military",
			"political" };

	class Resolution {
		String name;
		HashMap<String, Integer> votes = new HashMap<String, Integer>();
		//vote of each country, keyed by country name
		int type;
		int time;

		/**
		 * Column 0 is the name, and columns 1..nCountries are parsed as votes keyed by the
		 * header's country names. Type and time are read from the last two columns only when a row
		 * has more than nCountries + 2 fields, for example 194 fields for 191 countries; otherwise
		 * both stay 0.
		 */
		Resolution(String[] votes) {
			name = votes[0];
			for (int i = 1; i <= nCountries; i++) {
				this.votes.put(countries[i], Integer.parseInt(votes[i]));
			}
			if (votes.length > nCountries + 2) {
				type = Integer.parseInt(votes[votes.length - 2]);
				time = Integer.parseInt(votes[votes.length - 1]);
			}
		}

		int vote(String country) {
			return votes.get(country);
		}

		/**
		 * Counts the countries where exactly one of the two resolutions has a vote of 1; all other
		 * vote codes count as alike. Votes of 1 and 2 differ, while votes of 2 and 3 do not.
		 */
		int distance(Resolution other) {
			int distance = 0;
			// This walks the countries that this resolution has votes for.
			for (String country : votes.keySet()) {
				if ((vote(country) == 1) != (other.vote(country) == 1))
					distance++;
			}
			return distance;
		}

		/**
		 * Passing -1 for time or type accepts any value of it, so satisfies(-1, 2) matches every
		 * type-2 resolution.
		 */
		boolean satisfies(int time, int type) {
			if (time != -1 && this.time != time || type != -1
					&& this.type != type)
				return false;
			else
				return true;
		}
	}

	public UN() {
		KP.setAWTImpls();
		kp = new KP(false, null, false);
		kp.graph = new KPJGraph();
		kp.kpgp.setGraph(kp.graph);
		initMenu();
	}

	void initMenu() {
		JMenu menu = new JMenu("UN");
		kp.mb.add(menu);
		JMenuItem item = new JMenuItem("set graph info");
		item.addActionListener(this);
		item.setActionCommand("set graph info");
		menu.add(item);
	}

	/**
	 * Reads the header into countries, then takes data rows until end of file or the first empty
	 * line, skipping rows that contain "formula".
	 */
	void loadData() {
		try (Reader r = new FileReader(file)) {
			BufferedReader br = new BufferedReader(r);
			countries = br.readLine().split(",");
			String line;
			line = br.readLine();
			votes = new ArrayList<Resolution>(2200);
			while (line != null && line.length() > 0) {
				if (line.contains("formula")) {
					//ignore this line
				}
				else
					votes.add(new Resolution(line.split(",")));
				line = br.readLine();
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Counts resolutions by time and type in a 5 by 5 table, so every resolution's time and type
	 * must lie between 0 and 4.
	 */
	void printDataStatistics() {
		System.out.println(nCountries + " countries, " + votes.size()
				+ " resolutions");
		for (int i = 0; i < 3; i++)
			System.out.println(i + ": " + countries[i]);
		for (int i = 6; i > 0; i--)
			System.out.println(countries.length - i + ": "
					+ countries[countries.length - i]);

		int[][] bins = new int[5][5];
		for (int i = 0; i < bins.length; i++)
			for (int j = 0; j < bins[i].length; j++)
				bins[i][j] = 0;

		// Rows without type and time columns fall into bins[0][0], which the printout skips
		// because it starts at 1.
		for (Resolution r : votes)
			bins[r.time][r.type]++;
		System.out.println("Time/ " + types[0] + " " + types[1] + " "
				+ types[2] + " " + types[3]);
		for (int i = 1; i < bins.length; i++) {
			System.out.print(i);
			for (int j = 1; j < bins[i].length; j++) {
				System.out.print("       " + bins[i][j]);
			}
			System.out.println();
		}
	}

	//for a set of resolutions, set of countries and a distance measure between the countries, compute a distance table for the resolutions
	void resolutionDistanceTable(int time, int type) {
		// The first pass numbers the matching resolutions for the header line and counts them.
		String line = "";
		int resolutions = 0;
		System.out.print("      ");
		for (Resolution r : votes) {
			if (r.satisfies(time, type)) {
				line += resolutions + "." + r.name + " ";
				resolutions++;
			}
		}
		System.out.println("|" + line + "|");

		// A minDistance of -1 marks "not yet set". Pairs of a resolution with itself are left out
		// of the total, minimum and maximum.
		int totalDistance = 0, minDistance = -1, maxDistance = 0;
		for (Resolution row : votes) {
			if (row.satisfies(time, type)) {
				int distance;
				line = row.name + " ";
				for (Resolution col : votes) {
					if (col.satisfies(time, type)) {
						distance = row.distance(col);
						line += distance + " ";
						if (row != col) {
							totalDistance += distance;
							if (minDistance == -1 || distance < minDistance)
								minDistance = distance;
							if (distance > maxDistance)
								maxDistance = distance;
						}
					}
				}
				System.out.println(line);
			}
		}
		// The average is taken over ordered pairs, n(n-1) of them; three resolutions give 6 pairs.
		System.out.println(resolutions + " resolutions, ave dist "
				+ (((double) totalDistance) / (resolutions * (resolutions - 1)))
				+ ", min " + minDistance + ", max " + maxDistance);
	}

	//for a set of resolutions, set of countries and a distance measure between the countries, compute a distance table for the countries
	void countryDistanceTable(int time, int type) {
		//columns header
		for (int i = 1; i <= nCountries; i++)
			System.out.print(countries[i] + " ");
		System.out.println();
		double aveAveDist = 0;
		for (int i = 1; i <= nCountries; i++) {
			System.out.print(countries[i] + " ");
			double distance, aveDist = 0;
			for (int j = 1; j <= nCountries; j++) {
				distance = countryDistance(countries[i], countries[j], time,
						type);
				// Prints only the first three characters, so 0.1234 shows as "0.1".
				System.out.print(("" + distance).substring(0, 3) + " ");
				if (i != j)
					aveDist += distance;
			}
			aveAveDist += aveDist / (nCountries - 1);
			System.out.println(aveDist / (nCountries - 1));
		}
		System.out.println("Ave dist " + aveAveDist / (nCountries - 1));
	}

	/**
	 * Returns the fraction of matching resolutions on which the two countries differ; differing on
	 * 3 of 12 gives 0.25.
	 */
	double countryDistance(String country1, String country2, int time, int type) {
		int distance = 0, voteCount = 0;
		for (Resolution r : votes) {
			//if the resolution is of the right type
			if (r.satisfies(time, type)) {
				if ((r.vote(country1) == 1) != (r.vote(country2) == 1))
					distance++;
				voteCount++;
			}
		}
		return ((double) distance) / voteCount;
	}

	/**
	 * Number of strength levels a link can take between the threshold distance and distance 0.
	 */
	public int strengthIncrements = 10;
	public int graphType = 0;
	public int graphTime = 0;
	public double graphThresholdDistance = 0;

	void setGraph() {
		setGraph(graphTime, graphType, graphThresholdDistance);
	}

	/**
	 * Clears all existing links, ensures there is a node for each country, then adds a link in
	 * each direction between every pair within thresholdDistance. The i and j counters step
	 * through countries alongside the node iteration, so the graph's node order is taken to match
	 * the country order.
	 */
	void setGraph(int time, int type, double thresholdDistance) {
		KPGraph graph = kp.graph;
		//remove the old links
		if (graph.getNodes() != null) {
			for (KPNode from : graph.getNodes()) {
				if (from.getChildren() != null) {
					// Iterates over a copy so removeChild does not change the collection being
					// walked.
					List<KPLink> children = new ArrayList<KPLink>(from
							.getChildren());
					for (KPLink l : children) {
						from.removeChild(l.child);
					}
				}
			}
		}
		//make sure there is a node for every country
		for (int i = 1; i <= nCountries; i++) {
			graph.findOrAddNode(countries[i]);
		}
		double distance;
		int strength;
		int i = 1;
		graph.maxLinkStrengthSeen = 0;
		for (KPNode from : graph.getNodes()) {
			int j = 1;
			for (KPNode to : graph.getNodes()) {
				distance = countryDistance(countries[i], countries[j], time,
						type);
				if (i != j && distance <= thresholdDistance) {
					// Closer pairs get stronger links. With threshold 0.5 and distance 0.25: 0.25
					// * 10 / 0.5 = 5. A distance equal to the threshold gives 0, which is raised
					// to 1.
					strength = (int) Math.ceil((thresholdDistance - distance)
							* strengthIncrements / thresholdDistance);
					if (strength == 0)
						strength = 1;
					if (strength > graph.maxLinkStrengthSeen)
						graph.maxLinkStrengthSeen = strength;
					KPLink l = from.addChild(to, strength);
					l.addAttValue("time period", time);
					// type is a 1-based index into types; -1 stands for any type.
					l.addAttValue("type", type == -1 ? "any" : types[type - 1]);
					l.addAttValue("distance", distance);
				}
				j++;
			}
			i++;
		}
		graph.minLinkStrengthSeen = 1;
		kp.kpgp.setGraph(graph);
	}

	/**
	 * Distances cached by origin and then destination. getDistance expects both keys to have been
	 * stored by putDistance.
	 */
	HashMap<String, HashMap<String, Double>> distances = new HashMap<String, HashMap<String, Double>>();

	void putDistance(String origin, String destination, double distance) {
		if (!distances.containsKey(origin)) {
			distances.put(origin, new HashMap<String, Double>());
		}
		distances.get(origin).put(destination, distance);
	}

	double getDistance(String origin, String destination) {
		return distances.get(origin).get(destination).doubleValue();
	}

	public static void main(String[] args) {
		final UN un = new UN();
		if (args.length > 0)
			un.file = args[0];
		un.loadData();

		un.printDataStatistics();

		un.graphTime = 4;
		un.graphType = 4;
		un.graphThresholdDistance = 0.05;
		un.setGraph();
		SwingUtilities.invokeLater(new Runnable() {public void run() {un.kp.pack();un.kp.setVisible(true);}});
	}

	/**
	 * fields holds pairs of a label and the UN field it edits. The frame's apply rebuilds the
	 * graph from the current field values.
	 */
	public void actionPerformed(ActionEvent event) {
		if (event.getActionCommand().equals("set graph info")) {
			SettingsFrame sf = new SettingsFrame() {
				public void apply() {
					UN.this.setGraph();
				}
			};
			String[] fields = new String[] { "type", "graphType", "time",
					"graphTime", "threshold distance", "graphThresholdDistance" };
			sf.settings(this, fields, "Settings for graph");
		}

	}

}
