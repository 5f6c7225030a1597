/*
 * The records of the WsMobService stand-in, read from its plain-text data file
 * (the format is described at the top of wsmobservice-data.txt).
 */
package wsmobservice;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class StandInData {
	record Doctor(int id, String name, String password, int dept, int worktype, String ntUser) {}
	record Lookup(int id, String description, String code) {}
	record DeptWorktype(int dept, int worktype) {}
	record Patient(String mrn, String lastName, String firstName, LocalDate birth, String address1, String address2,
			String city, String state, String zip, String homeNumber, String businessNumber, String ssn, String insurance) {}
	record Census(int id, int author, String mrn, int dept, boolean dictated) {}
	record Visit(int id, int author, String mrn, int dayOffset, String time, boolean dictated) {}

	String version = "";
	boolean censusEnabled;
	/** Operations answered with a SOAP fault, and those whose connection is closed without an answer. */
	final Set<String> fail = new HashSet<>();
	final Set<String> drop = new HashSet<>();
	final List<Doctor> doctors = new ArrayList<>();
	final List<Lookup> departments = new ArrayList<>();
	final List<Lookup> worktypes = new ArrayList<>();
	final List<DeptWorktype> deptWorktypes = new ArrayList<>();
	final Map<String, Patient> patients = new LinkedHashMap<>();
	final List<Census> census = new ArrayList<>();
	final List<Visit> schedule = new ArrayList<>();
	final List<String> appOptions = new ArrayList<>();
	final Map<String, String> clientSettings = new LinkedHashMap<>();

	static StandInData load(File file) throws IOException {
		StandInData data = new StandInData();
		String section = null;
		int lineNo = 0;
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			lineNo++;
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			if (line.startsWith("[") && line.endsWith("]")) {
				section = line.substring(1, line.length() - 1).trim().toLowerCase();
				continue;
			}
			String[] f = line.split("\\|", -1);
			for (int i = 0; i < f.length; i++) {
				f[i] = f[i].trim();
			}
			try {
				data.add(section, f, line);
			}
			catch (RuntimeException e) {
				throw new IOException(file + ":" + lineNo + ": " + e.getMessage() + ": " + line, e);
			}
		}
		return data;
	}

	private void add(String section, String[] f, String line) {
		if (section == null) {
			throw new IllegalArgumentException("row before any [section]");
		}
		switch (section) {
			case "server":
				need(f, 2);
				if (f[0].equalsIgnoreCase("version")) {
					version = f[1];
				}
				else if (f[0].equalsIgnoreCase("census")) {
					censusEnabled = f[1].equalsIgnoreCase("yes");
				}
				else if (f[0].equalsIgnoreCase("fail")) {
					fail.add(f[1]);
				}
				else if (f[0].equalsIgnoreCase("drop")) {
					drop.add(f[1]);
				}
				else {
					throw new IllegalArgumentException("unknown server key");
				}
				break;
			case "doctors":
				need(f, 6);
				doctors.add(new Doctor(num(f[0]), f[1], f[2], num(f[3]), num(f[4]), f[5]));
				break;
			case "departments":
				need(f, 3);
				departments.add(new Lookup(num(f[0]), f[1], f[2]));
				break;
			case "worktypes":
				need(f, 3);
				worktypes.add(new Lookup(num(f[0]), f[1], f[2]));
				break;
			case "deptworktypes":
				need(f, 2);
				deptWorktypes.add(new DeptWorktype(num(f[0]), num(f[1])));
				break;
			case "patients":
				need(f, 13);
				patients.put(f[0], new Patient(f[0], f[1], f[2], date(f[3]), f[4], f[5], f[6], f[7], f[8], f[9], f[10],
						f[11], f[12]));
				break;
			case "census":
				need(f, 5);
				census.add(new Census(num(f[0]), num(f[1]), f[2], num(f[3]), yes(f[4])));
				break;
			case "schedule":
				need(f, 6);
				if (!f[4].matches("\\d\\d:\\d\\d")) {
					throw new IllegalArgumentException("time must be HH:mm");
				}
				schedule.add(new Visit(num(f[0]), num(f[1]), f[2], num(f[3]), f[4], yes(f[5])));
				break;
			case "appoptions":
				appOptions.add(line);
				break;
			case "clientsettings":
				need(f, 2);
				clientSettings.put(f[0], f[1]);
				break;
			default:
				throw new IllegalArgumentException("unknown section [" + section + "]");
		}
	}

	Doctor doctor(int id) {
		for (Doctor d : doctors) {
			if (d.id() == id) {
				return d;
			}
		}
		return null;
	}

	private static void need(String[] f, int count) {
		if (f.length != count) {
			throw new IllegalArgumentException("expected " + count + " fields, found " + f.length);
		}
	}

	private static int num(String s) {
		try {
			return Integer.parseInt(s);
		}
		catch (NumberFormatException e) {
			throw new IllegalArgumentException("not a number: '" + s + "'");
		}
	}

	private static boolean yes(String s) {
		if (s.equalsIgnoreCase("y")) {
			return true;
		}
		if (s.equalsIgnoreCase("n")) {
			return false;
		}
		throw new IllegalArgumentException("expected y or n: '" + s + "'");
	}

	private static LocalDate date(String s) {
		try {
			return s.isEmpty() ? null : LocalDate.parse(s);
		}
		catch (DateTimeParseException e) {
			throw new IllegalArgumentException("date must be yyyy-MM-dd: '" + s + "'");
		}
	}
}
