/*
 * Tests a command-line converter from GPX waypoints to OSM XML by running it in a separate JVM and
 * checking its output files with XPath. Each test writes GPX files into a temporary folder, runs
 * the program there with the temp.xml template, and parses the resulting NAME.osm. The tests check
 * that waypoint names are turned into tags and that W: waypoints are joined into ways. They also
 * check that a way is split when its tags change, and that an unfinished way is dropped at the end
 * of a file.
 */
package osm.jp.osmtracker.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Runs the program as a user does, in a JVM of its own whose working directory is a temporary
 * folder, since NAME.osm is written into the working directory.
 */
public class Gpx2osmTest {
	/**
	 * Each test gets a fresh folder, which is deleted after the test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Resolved against the test JVM's working directory and made absolute, so the child JVM, which
	 * runs in another directory, still finds it.
	 */
	static final File TEMPLATE = new File("temp.xml").getAbsoluteFile();
	static final XPath XPATH = XPathFactory.newInstance().newXPath();

	@Test
	public void convertsNamedFiles() throws Exception {
		File dir = tmp.getRoot();
		write(dir, "a.gpx", "写真1", "Picture 2", "録音3", "Voice recording 4", "信号");
		write(dir, "b.gpx", "不明", "ポスト");
		// memo.txt is passed as an argument but never written; the test still requires exit status
		// zero.
		run(dir, TEMPLATE.getPath(), "a.gpx", "b.gpx", "memo.txt");

		Document a = read(new File(dir, "a.osm"));
		assertEquals("0.6", value(a, "/osm/@version"));
		// Only one of the five waypoints yields a node: the coordinates and time checked below
		// (35.4, 10:04) belong to index 4, the last name.
		assertEquals(1, list(a, "//node").size());
		// photo and voice waypoints use no id
		assertEquals("-1", value(a, "//node/@id"));
		// XPath concat joins the three attributes into one string for a single comparison.
		assertEquals("35.4 139.4 2026-12-01T10:04:00Z",
				value(a, "concat(//node/@lat, ' ', //node/@lon, ' ', //node/@timestamp)"));
		assertEquals("traffic_signals", value(a, "//node/tag[@k='highway']/@v"));
		assertEquals("survey 2026-12-01", value(a, "//node/tag[@k='source']/@v"));
		Document b = read(new File(dir, "b.osm"));
		assertEquals(1, list(b, "//node").size());
		assertEquals("post_box", value(b, "//node/tag[@k='amenity']/@v"));
	}

	@Test
	public void convertsEveryGpxInWorkingDirectory() throws Exception {
		File dir = tmp.getRoot();
		Files.copy(TEMPLATE.toPath(), new File(dir, "temp.xml").toPath());
		write(dir, "a.gpx", "信号");
		write(dir, "b.gpx", "自販機");
		run(dir);

		assertEquals("traffic_signals", value(read(new File(dir, "a.osm")), "//node/tag[@k='highway']/@v"));
		assertEquals("vending_machine", value(read(new File(dir, "b.osm")), "//node/tag[@k='amenity']/@v"));
	}

	@Test
	public void tracesWayThroughPlainNodes() throws Exception {
		Document d = convert("W:道路", "W:道路", "W:道路", "W:END");
		assertEquals(4, list(d, "/osm/node").size());
		assertEquals(1, list(d, "/osm/way").size());
		// Both lists are in document order, so the way refers to every node, in order.
		assertEquals(list(d, "/osm/node/@id"), list(d, "/osm/way/nd/@ref"));
		assertEquals(List.of("residential"), list(d, "/osm/way/tag[@k='highway']/@v"));
		assertEquals("survey 2026-12-01", value(d, "/osm/way/tag[@k='source']/@v"));
	}

	@Test
	public void splitsOnNewHighwayBridgeOrMissingTag() throws Exception {
		// Each row holds a waypoint name, an XPath relative to a way, and the value that way must
		// carry.
		String[][] cases = {
			{"W:歩道", "tag[@k='highway']/@v", "footway"},
			{"W:橋", "tag[@k='bridge']/@v", "yes"},
			{"W:一方通行", "tag[@k='oneway']/@v", "yes"},
		};
		for (String[] c : cases) {
			Document d = convert("W:道路", "W:道路", c[0], "W:END");
			List<String> ids = list(d, "/osm/node/@id");
			assertEquals(c[0], 2, list(d, "/osm/way").size());
			// ids 0 to 2 form the first way and ids 2 to 3 the second, so the node at index 2 ends
			// one way and starts the next.
			assertEquals(c[0], ids.subList(0, 3), list(d, "/osm/way[1]/nd/@ref"));
			assertEquals(c[0], ids.subList(2, 4), list(d, "/osm/way[2]/nd/@ref"));
			// A missing tag evaluates to "", so the first way must lack the value.
			assertNotEquals(c[0], c[2], value(d, "/osm/way[1]/" + c[1]));
			assertEquals(c[0], c[2], value(d, "/osm/way[2]/" + c[1]));
		}
		// leaving a bridge splits too
		Document d = convert("W:橋", "W:橋", "W:道路", "W:END");
		assertEquals(2, list(d, "/osm/way").size());
		assertEquals("", value(d, "/osm/way[2]/tag[@k='bridge']/@v"));
	}

	@Test
	public void wayNodeJoinsOpenWayAndEndAloneWritesOnlyItsNode() throws Exception {
		Document d = convert("W:道路", "W:踏切", "W:END");
		assertEquals(list(d, "/osm/node/@id"), list(d, "/osm/way/nd/@ref"));
		assertEquals("level_crossing", value(d, "/osm/node[2]/tag[@k='railway']/@v"));

		// The leading W:END yields a node of its own, outside any way, so the way starts at the
		// second id.
		d = convert("W:END", "W:道路", "W:END");
		List<String> ids = list(d, "/osm/node/@id");
		assertEquals(3, ids.size());
		assertEquals(ids.subList(1, 3), list(d, "/osm/way/nd/@ref"));
	}

	@Test
	public void unfinishedWayDoesNotCarryIntoNextFile() throws Exception {
		File dir = tmp.getRoot();
		write(dir, "a.gpx", "W:道路", "W:道路");
		write(dir, "b.gpx", "W:道路", "W:END");
		run(dir, TEMPLATE.getPath(), "a.gpx", "b.gpx");

		// The way left open in a.gpx yields no way element.
		assertEquals(0, list(read(new File(dir, "a.osm")), "/osm/way").size());
		Document b = read(new File(dir, "b.osm"));
		assertEquals(list(b, "/osm/node/@id"), list(b, "/osm/way/nd/@ref"));
	}

	/** Converts one GPX file of the given waypoints with temp.xml. */
	Document convert(String... names) throws Exception {
		// Each call gets its own subfolder, so the loop above can convert several times in one
		// test.
		File dir = tmp.newFolder();
		write(dir, "t.gpx", names);
		run(dir, TEMPLATE.getPath(), "t.gpx");
		return read(new File(dir, "t.osm"));
	}

	/** Waypoint i lies at 35.i, 139.i, at 10:0i on 2026-12-01. */
	static void write(File dir, String fileName, String... names) throws Exception {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" version=\"1.1\">\n");
		for (int i = 0; i < names.length; i++) {
			// For i=3 this gives lat 35.3, lon 139.3 and minute 03; from i=10 the minute field
			// becomes 010.
			sb.append("<wpt lat=\"35." + i + "\" lon=\"139." + i + "\"><time>2026-12-01T10:0" + i
					+ ":00Z</time><name>" + names[i] + "</name></wpt>\n");
		}
		sb.append("</gpx>\n");
		// UTF-8 bytes match the encoding declared in the header, which the non-ASCII names need.
		Files.write(new File(dir, fileName).toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	static void run(File dir, String... args) throws Exception {
		// The directory or jar the program's classes were loaded from becomes the child's
		// classpath.
		File classes = new File(Gpx2osm.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
				"-cp", classes.getPath(), Gpx2osm.class.getName()));
		cmd.addAll(List.of(args));
		// stderr is merged into stdout, and the output is read before waitFor so the child cannot
		// block on a full pipe.
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		// The program's output is the failure message, shown if the exit status is not zero.
		assertEquals(out, 0, p.waitFor());
	}

	static Document read(File f) throws Exception {
		// The default factory is not namespace-aware, so unprefixed XPaths such as /osm/node
		// match.
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f);
	}

	static String value(Document d, String expr) throws Exception {
		// Returns the string value of the first match, or "" when nothing matches.
		return XPATH.evaluate(expr, d);
	}

	static List<String> list(Document d, String expr) throws Exception {
		NodeList nodes = (NodeList) XPATH.evaluate(expr, d, XPathConstants.NODESET);
		List<String> values = new ArrayList<>();
		for (int i = 0; i < nodes.getLength(); i++) {
			// For attribute nodes, the text content is the attribute value.
			values.add(nodes.item(i).getTextContent());
		}
		return values;
	}
}
