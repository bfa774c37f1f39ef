package com.talnora.android.followme.Template;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;

import org.junit.Test;

public class TemplateTest {

	private static final String LIST = "<!-- BEGIN: main --><h1>{TITLE}</h1>"
			+ "<!-- BEGIN: list --><ul><!-- BEGIN: row --><li>{NAME}</li><!-- END: row --></ul><!-- END: list -->"
			+ "<!-- BEGIN: empty -->never<!-- END: empty --><p>{MISSING}</p><!-- END: main -->";

	@Test
	public void variablesAreReplacedOnceAndNestedBlocksRepeatInPlaceWhileUnparsedOnesRenderEmpty() {
		Template tpl = new Template("<!-- BEGIN: main -->{A} and {B}, {lower}<!-- END: main -->");
		tpl.assign("A", "{B}");
		tpl.assign("B", "b$1\\");
		tpl.parse("main");
		assertEquals("{B} and b$1\\, {lower}", tpl.out());

		tpl = new Template(LIST);
		tpl.assign("TITLE", "People");
		for (String name : new String[] {"Ann", "Bob"}) {
			tpl.assign("NAME", name);
			tpl.parse("main.list.row");
		}
		tpl.parse("main.list");
		tpl.parse("main.nosuchblock");
		tpl.parse("main");
		assertEquals("<h1>People</h1><ul><li>Ann</li><li>Bob</li></ul><p></p>", tpl.out());
	}

	@Test
	public void parsingAParentResetsItsSubBlocksAndAReaderSourceRendersMainUnasked() throws Exception {
		Template tpl = new Template(LIST);
		tpl.assign("NAME", "Ann");
		tpl.parse("main.list.row");
		tpl.parse("main.list");
		tpl.parse("main.list");
		tpl.parse("main");
		assertEquals("<h1></h1><ul><li>Ann</li></ul><ul></ul><p></p>", tpl.out());

		// a Reader's source renders main without an explicit parse
		tpl = new Template(new StringReader("head <!-- BEGIN: main --><img src=\"{IMAGE}\"><!-- END: main --> tail"));
		tpl.assign("IMAGE", "a.png");
		assertEquals("<img src=\"a.png\">", tpl.out());
		assertEquals("<img src=\"a.png\">", tpl.out());
	}
}
