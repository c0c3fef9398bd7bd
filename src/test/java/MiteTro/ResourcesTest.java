/*
 * Exercises TextResources, which reads numbered language files and answers lines by index, and
 * MathUtils' cosine table. A test that adds language files deletes them in a finally block, so the
 * other tests still count only two languages.
 */
package MiteTro;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

public class ResourcesTest {

	@Test
	public void languageFilesLoadAndTheChoiceLocks() {
		TextResources text = new TextResources();
		assertEquals(2, text.getLanguageCount());
		assertEquals("English", text.getString(0));
		assertEquals("Resume", text.getString(73));
		assertEquals("NULL", text.getString(74));
		assertEquals("NULL", text.getString(-1));
		text.setLanguage(1);
		assertEquals("italiano", text.getString(0));
		assertEquals("Riprendi", text.getString(73));
		// After loadLanguage a later setLanguage has no effect, so the Italian text chosen before
		// stays.
		text.loadLanguage();
		text.setLanguage(0);
		assertEquals("italiano", text.getString(0));
	}

	/** A third language file longer than the first, and a fourth shorter, with LF-only lines. */
	@Test
	public void laterLanguageFilesMayBeLongerShorterOrLfOnly() throws Exception {
		StringBuffer longer = new StringBuffer();
		for (int i = 0; i < 80; i++)
			longer.append("line ").append(i).append("\r\n");
		File third = resource("lang03.txt", longer.toString());
		File fourth = resource("lang04.txt", "\nSprache\n");
		try {
			TextResources text = new TextResources();
			assertEquals(4, text.getLanguageCount());
			// Although this file has 80 lines, index 74 still gives "NULL", so lookups stop where
			// the first file's lines end.
			text.setLanguage(2);
			assertEquals("line 73", text.getString(73));
			assertEquals("NULL", text.getString(74));
			text.setLanguage(3);
			// The leading newline makes an empty first line, and the final newline adds no line
			// after "Sprache".
			assertEquals("", text.getString(0));
			assertEquals("Sprache", text.getString(1));
			assertEquals("NULL", text.getString(2));
		} finally {
			third.delete();
			fourth.delete();
		}
	}

	/** Writes a file beside the test classes, where getResourceAsStream finds it. */
	static File resource(String name, String text) throws Exception {
		// The test classes' code-source location must be a directory for this to work; the text is
		// written as UTF-8.
		File file = new File(new File(ResourcesTest.class.getProtectionDomain().getCodeSource().getLocation().toURI()), name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
		return file;
	}

	@Test
	public void actionMenuTextsDifferInEachLanguage() {
		TextResources text = new TextResources();
		for (int language = 0; language < 2; language++) {
			text.setLanguage(language);
			// These six entries must all differ within each language; a failure names the language
			// and both indices.
			int[] items = {18, 19, 20, 21, 22, 25};
			for (int i = 0; i < items.length; i++)
				for (int j = i + 1; j < items.length; j++)
					if (text.getString(items[i]).equals(text.getString(items[j])))
						throw new AssertionError(language + ": " + items[i] + " and " + items[j]);
		}
	}

	@Test
	public void textFilesReadLineByLine() {
		String[] help = new TextResources().readLines("/game_help_en.txt");
		assertEquals("KEYS", help[0]);
		assertEquals("Press fire to go back.", help[help.length - 1]);
	}

	@Test
	public void cosineTableGivesHundredthsPerDegree() {
		MathUtils math = new MathUtils();
		math.loadLines("/tabella_cos.txt");
		// Values are hundredths of the cosine, so 60 degrees gives 50, and 360 answers the same as
		// 0.
		assertEquals(100, math.getValue(0));
		assertEquals(50, math.getValue(60));
		assertEquals(0, math.getValue(90));
		assertEquals(-100, math.getValue(180));
		assertEquals(0, math.getValue(270));
		assertEquals(100, math.getValue(360));
	}
}
