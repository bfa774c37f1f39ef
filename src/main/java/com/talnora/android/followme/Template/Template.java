package com.talnora.android.followme.Template;

import java.io.IOException;
import java.io.Reader;

/**
 * The app's HTML template engine: named blocks nested as "main.block.sub", {VARIABLE}s assigned
 * before a block is parsed, and the parsed output of "main".
 */
public class Template {

	public interface GetTemplateListener {
		void gotTemplate(Template template);
	}

	public Template(String source) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public Template(Reader reader) throws IOException {
		throw new UnsupportedOperationException("SKELETON");
	}

	public void assign(String name, String value) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public void parse(String blockPath) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public String out() {
		throw new UnsupportedOperationException("SKELETON");
	}
}
