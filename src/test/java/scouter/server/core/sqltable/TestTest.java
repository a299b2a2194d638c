/*
 * Captures what the sqltable Test program prints to standard output, then checks that its first
 * line starts with SELECT and its last line names sticker_category_sticker.
 */
package scouter.server.core.sqltable;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class TestTest {
	@Test
	public void printsTheTablesOfItsSql() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			scouter.server.core.sqltable.Test.main(new String[0]);
		} finally {
			// This runs even if main throws, so later tests still print to the real console.
			System.setOut(out);
		}
		String[] lines = buf.toString().trim().split("\n");
		assertTrue(lines[0].startsWith("SELECT"));
		assertTrue(lines[lines.length - 1], lines[lines.length - 1].contains("sticker_category_sticker"));
	}
}
