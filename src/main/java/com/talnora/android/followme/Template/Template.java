package com.talnora.android.followme.Template;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app's HTML template engine. A template holds nested named blocks, each one opened and closed
 * by an HTML comment; variables are written {NAME} (capitals, digits and underscores):
 *
 * <pre>
 * &lt;!-- BEGIN: main --&gt;
 * &lt;h1&gt;{NAME}&lt;/h1&gt;
 * &lt;ul&gt;&lt;!-- BEGIN: row --&gt;&lt;li&gt;{TEXT}&lt;/li&gt;&lt;!-- END: row --&gt;&lt;/ul&gt;
 * &lt;!-- END: main --&gt;
 * </pre>
 *
 * A variable keeps the value last given to assign() until it is assigned again; an unassigned one
 * renders empty, and a value is never scanned for variables itself. parse("main.row") renders
 * block row with the current values and appends the result to what row will put into main, so
 * parsing it again adds another row. Parsing a block puts what its sub-blocks have gathered where
 * they stand in its text, and empties them; a sub-block never parsed renders empty. out() gives
 * the text rendered for the top-level block main, parsing main first when nothing was rendered
 * for it yet. An END closes the innermost open block; text outside the top-level blocks is
 * dropped, and a path that names no block is ignored.
 */
public class Template {

	public interface GetTemplateListener {
		public void gotTemplate(Template tpl);
	}

	private static final Pattern TAG = Pattern.compile("<!--\\s*(BEGIN|END)\\s*:\\s*(\\w+)\\s*-->");
	private static final Pattern VAR = Pattern.compile("\\{([A-Z][A-Z0-9_]*)\\}");

	/**
	 * A block's text as literal Strings and sub-Blocks in order, its sub-blocks by name, and the
	 * text its parses have gathered.
	 */
	private static class Block {
		final ArrayList<Object> parts = new ArrayList<Object>();
		final HashMap<String, Block> blocks = new HashMap<String, Block>();
		final StringBuilder parsed = new StringBuilder();
	}

	private final Block root = new Block();
	private final HashMap<String, String> vars = new HashMap<String, String>();

	public Template(String source) {
		if (source == null) source = "";
		ArrayDeque<Block> open = new ArrayDeque<Block>();
		Block current = root;
		Matcher m = TAG.matcher(source);
		int pos = 0;
		while (m.find()) {
			current.parts.add(source.substring(pos, m.start()));
			pos = m.end();
			if (m.group(1).equals("BEGIN")) {
				Block block = new Block();
				current.parts.add(block);
				current.blocks.put(m.group(2), block);
				open.push(current);
				current = block;
			} else if (!open.isEmpty()) {
				current = open.pop();
			}
		}
		current.parts.add(source.substring(pos));
	}

	/**
	 * Reads the whole source from reader, then closes it.
	 */
	public Template(Reader reader) throws IOException {
		this(readAll(reader));
	}

	private static String readAll(Reader reader) throws IOException {
		StringBuilder text = new StringBuilder();
		char[] buffer = new char[4096];
		try {
			for (int n; (n = reader.read(buffer)) != -1; ) {
				text.append(buffer, 0, n);
			}
		} finally {
			reader.close();
		}
		return text.toString();
	}

	public void assign(String name, String value) {
		vars.put(name, value);
	}

	public void parse(String blockPath) {
		Block block = root;
		for (String name : blockPath.split("\\.")) {
			block = block.blocks.get(name);
			if (block == null) return;
		}
		StringBuilder out = block.parsed;
		for (Object part : block.parts) {
			if (part instanceof Block) {
				Block sub = (Block) part;
				out.append(sub.parsed);
				sub.parsed.setLength(0);
				continue;
			}
			String text = (String) part;
			Matcher m = VAR.matcher(text);
			int pos = 0;
			while (m.find()) {
				out.append(text, pos, m.start());
				String value = vars.get(m.group(1));
				if (value != null) out.append(value);
				pos = m.end();
			}
			out.append(text, pos, text.length());
		}
	}

	public String out() {
		Block main = root.blocks.get("main");
		if (main == null) return "";
		if (main.parsed.length() == 0) parse("main");
		return main.parsed.toString();
	}
}
