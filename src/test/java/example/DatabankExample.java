/*
 * Builds a CSV or JDBC data source from the command line, puts it in a minimal provider, context
 * and session, and prints the field names and up to COUNT records. The session is closed in a
 * finally block once reading ends. A STOP_USER looping mode can end the reading loop early through
 * DatabankStopUserException. Any failure prints its message and exits with status 1, and a wrong
 * number of arguments exits with status 2.
 */
package example;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import oracle.oats.common.databank.AbstractDatabankContext;
import oracle.oats.common.databank.AbstractDatabankProvider;
import oracle.oats.common.databank.AbstractDatabankSession;
import oracle.oats.common.databank.DatabankContext;
import oracle.oats.common.databank.DatabankException;
import oracle.oats.common.databank.DatabankProvider;
import oracle.oats.common.databank.DatabankRecord;
import oracle.oats.common.databank.DatabankStopUserException;
import oracle.oats.common.databank.DataSourceDefinition;
import oracle.oats.common.databank.UsageMode;
import oracle.oats.common.databank.datasource.DatabankDataSource;
import oracle.oats.common.databank.datasource.csv.CSVSourceDefinition;
import oracle.oats.common.databank.datasource.database.DatabasePassword;
import oracle.oats.common.databank.datasource.database.DatabaseSrcDefinition;
import oracle.oats.common.databank.datasource.database.QueryInfo;
import oracle.oats.common.databank.tools.DatabankTools;

/**
 * Reads a databank through a session and prints its field names and records.
 *
 * <pre>
 * DatabankExample FILE.csv [SELECTION [LOOPING [COUNT]]]
 * DatabankExample jdbc DRIVER URL USER PASSWORD SQL [SELECTION [LOOPING [COUNT]]]
 * </pre>
 */
public class DatabankExample {

	static class Provider extends AbstractDatabankProvider<Context> {
		Provider() {
			super("example");
		}
	}

	static class Context extends AbstractDatabankContext<Session> {
		Context(DatabankProvider provider) {
			super("example", provider);
		}
	}

	static class Session extends AbstractDatabankSession {
		Session(DatabankContext context, String path, UsageMode usage, DatabankDataSource source) throws DatabankException {
			super(context, "databank", path, usage, source, TimeUnit.SECONDS, 20);
		}
	}

	public static void main(String[] args) throws Exception {
		boolean jdbc = args.length > 0 && args[0].equals("jdbc");
		// Index of the first optional argument. With "jdbc" it comes after the five JDBC
		// arguments; otherwise it comes after the CSV path. For example, "jdbc D U N P SQL RANDOM"
		// gives first = 6, so args[6] is the selection mode.
		int first = jdbc ? 6 : 1;
		// Allows zero to three optional arguments after the required ones. A CSV run therefore
		// takes 1 to 4 arguments, and a JDBC run takes 6 to 9.
		if (args.length < first || args.length > first + 3) {
			System.err.println("usage: FILE.csv | jdbc DRIVER URL USER PASSWORD SQL, then [SELECTION [LOOPING [COUNT]]]");
			System.exit(2);
		}
		try {
			DataSourceDefinition definition;
			UsageMode usage;
			if (jdbc) {
				QueryInfo query = new QueryInfo();
				query.setDriver(args[1]);
				query.setUrl(args[2]);
				query.setUsername(args[3]);
				query.setPassword(args[4], DatabasePassword.EncryptMethod.PLAIN);
				query.setStatement(args[5]);
				// Hands this class's loader to the query for loading the driver class named in
				// args[1].
				query.setDriverClassLoader(DatabankExample.class.getClassLoader());
				definition = new DatabaseSrcDefinition(query);
				usage = new UsageMode(UsageMode.SourceType.DATABASE);
			} else {
				definition = new CSVSourceDefinition(args[0]);
				usage = new UsageMode(UsageMode.SourceType.FILE);
			}
			// valueOf throws IllegalArgumentException for an unknown mode name, and the outer
			// catch reports it and exits with 1.
			if (args.length > first)
				usage.setSelectionMode(UsageMode.SelectionMode.valueOf(args[first]));
			if (args.length > first + 1)
				usage.setLoopingMode(UsageMode.LoopingMode.valueOf(args[first + 1]));
			// Defaults to ten records. A non-numeric COUNT throws NumberFormatException, which
			// also ends in exit status 1.
			int count = args.length > first + 2 ? Integer.parseInt(args[first + 2]) : 10;

			DatabankDataSource source = DatabankTools.createDataSource(usage, definition, TimeUnit.SECONDS, 30);
			// A JDBC session has no databank file, so its path is null.
			Session session = new Session(new Context(new Provider()), jdbc ? null : args[0], usage, source);
			try {
				System.out.println(String.join(" | ", session.getFieldNames()));
				// Counts from 1 so each printed line carries the 1-based number of the record
				// read.
				for (int i = 1; i <= count; i++) {
					DatabankRecord record;
					try {
						record = session.getNextRecord();
					} catch (DatabankStopUserException e) {
						// STOP_USER: every record was handed out
						System.out.println(e.getMessage());
						break;
					}
					String[] values = new String[record.getFieldCount()];
					for (int f = 0; f < values.length; f++)
						values[f] = record.getString(f);
					System.out.println(i + ": " + String.join(" | ", Arrays.asList(values)));
				}
			} finally {
				session.close();
			}
		} catch (Exception e) {
			System.err.println(e.getMessage());
			System.exit(1);
		}
	}
}
